package com.lanrira.studio.analysis.xml;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xalan.trace.GenerateEvent;
import org.apache.xalan.trace.SelectionEvent;
import org.apache.xalan.trace.TraceListener;
import org.apache.xalan.trace.TracerEvent;
import org.apache.xml.dtm.DTM;
import org.apache.xml.dtm.DTMIterator;

/**
 * This is an implementation of a trace listener, using Apache's Xalan tracer.
 * This implementation uses an XmlPositionResolver to resolve the position of XML elements.
 */
public class XalanPositionTracer implements TraceListener {
    private final transient Log logger = LogFactory.getLog(getClass());
    private final XmlPositionResolver positionResolver;
    /**
     * Set to false once the DTM lookup or a source locator fails. Every later event is then
     * ignored until reset.
     */
    private boolean active = true;
    /**
     * Looked up from the first element event and reused for every later one until reset.
     */
    private DTM dtm = null;
    
    /**
     * Creates a new trace listener instance.
     * 
     * @param positionResolver A position resolver used to translate the XML element position that is
     * retreived from the trace.
     */
    public XalanPositionTracer(XmlPositionResolver positionResolver) {
        this.positionResolver = positionResolver;
    }
    
    /**
     * Resets the state of this instance.
     */
    public void reset() {
        // Must run before tracing another transform. Otherwise a stale DTM or a disabled state
        // carries over.
        this.dtm = null;
        active = true;
    }
    
    /**
     * (non-Javadoc)
     * @see org.apache.xalan.trace.TraceListener#selected(org.apache.xalan.trace.SelectionEvent)
     */
    public void selected(SelectionEvent ev) throws TransformerException {
        // We are not interested in this event!
    }

    /**
     * (non-Javadoc)
     * @see org.apache.xalan.trace.TraceListener#generated(org.apache.xalan.trace.GenerateEvent)
     */
    public void generated(GenerateEvent ev) {
        // Event type 3 is the start of an element
        if ((ev.m_eventtype == 3) && (positionResolver != null) && (active)) {

            if (logger.isTraceEnabled())
                logger.trace("Handling start of element: " + (ev.m_name == null? "<unknown>": ev.m_name));
            
            // Check if we have a DTM
            if (dtm == null)
                findDtm(ev);
            
            if (dtm != null)
                handleElementGeneration(ev);
        }
    }
    
    /**
     * Postes the offset (of interest) to the position resolver.
     * @param ev Event representing the element in process.
     */
    private void handleElementGeneration(GenerateEvent ev) {
        assert dtm != null; 

        // Locates the source node being processed, not the generated output element. The posted
        // position is that of the input node.
        SourceLocator sourceLocator = dtm.getSourceLocatorFor(ev.m_processor.getCurrentNode());    
        if (sourceLocator != null) {
           int lineNumber = sourceLocator.getLineNumber();
           int columnNumber = sourceLocator.getColumnNumber();
           // A negative line or column means unknown. Such an element is skipped, but tracing
           // stays active.
           if ((lineNumber >= 0) && (columnNumber >= 0))
               positionResolver.postElementOffset(lineNumber, columnNumber);
           else {
               logger.warn("Failed to get line/column number");
           }
        } else {
            logger.warn("Failed to get source locator");
            // Unlike a bad line or column, a missing locator stops tracing. Later elements would
            // fail the same way.
            active = false;
        }
    }
    
    /**
     * Attempts to find the DTM that is used for the current node processing.
     */
    private void findDtm(GenerateEvent ev) {
        if (ev.m_processor != null) {
            DTMIterator nodeList = ev.m_processor.getContextNodeList();
            int currentNode = ev.m_processor.getCurrentNode();
            // A negative node handle means there is no current node to take the DTM from.
            if ((nodeList != null) && (currentNode >= 0))
                dtm = nodeList.getDTM(currentNode);
        }
        
        if (dtm == null) {
            logger.warn("Failed to get DTM");
            // Disabling avoids repeating the failed lookup and the warning on every element.
            active = false;
        } else {
            if (logger.isTraceEnabled())
                logger.trace("Got DTM successfully");
        }
    }

    /**
     * (non-Javadoc)
     * @see org.apache.xalan.trace.TraceListener#trace(org.apache.xalan.trace.TracerEvent)
     */
    public void trace(TracerEvent ev) {
        // We are not interested in this event!
    }
}

package com.lanrira.studio.analysis.xml;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin;
import com.lanrira.studio.core.repository.metamodel.xml.GenericMetamodelObjectPluginReader;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * reader for an xml based xslt transformation definition
 * the format of the xml is for example:
 * <xmlt:transform 
 * 	xslt="adatateasanalysis.xsl" 
 * 	calculate-positions="true" 
 *  source-provider="source-name" />
 *
 */
public class XmlTransformAnalysisPluginReader extends GenericMetamodelObjectPluginReader {
	// this should be a schema registry, a fixed namespace for all different metamodel
	// types.
	public static final String ELEMENT_TRANSFORM = "xmlt:transform";
	// the attribute of the extension that points to the actual xslt definition
	public static final String ATTR_XSLT = "xslt";
	// the attribute of the extension telling if we should calculate
	// element possitions in the transformer, if we do calculate then
	// it's slower but in return the user gets linking between file
	// parts and objects found
	public static final String ATTR_CALCULATE_POSITIONS = "calculate-positions";
	// the providder that will convert the file into a source so the transformation
	// can take place
	public static final String ATTR_SOURCE_PROVIDER = "source-provider";
	public static final String DEFAULT_SOURCE_PROVIDER = "default";
	
	private final transient Log logger = LogFactory.getLog(getClass());
	// map contains providers by name
	private Map<String, ITransformSourceProvider> sourceProviders = null; 

	public void setSourceProviders(Map<String, ITransformSourceProvider> sourceProviders) {
		this.sourceProviders = sourceProviders;
	}

	protected void completePluginCreation(IMetamodelObjectPlugin newPlugin, Element element,
										IMetamodelObject baseObject) {
		// Throws ClassCastException if the plugin is of any other type.
		XmlTransformAnalysisPlugin xmltPlugin = (XmlTransformAnalysisPlugin) newPlugin;
		ModelSaxAnalyzer analyzer = xmltPlugin.getAnalyzer();
		if( analyzer != null ) {
			// topmost repository to the analyzer so it knows where do we find content for object types
			analyzer.setMetamodelRepository( getMetamodelRepository() );
			// search for transform element
			NodeList childElements = element.getChildNodes();
			boolean wasSet = false;
			for (int index = 0; index < childElements.getLength(); index++) {
				Node currentNode = childElements.item(index);
				// Node names include the prefix as written, so only "xmlt:transform" in any case
				// matches. Only direct children are checked, and the first match wins.
				if( ELEMENT_TRANSFORM.equalsIgnoreCase( currentNode.getNodeName() ) ) {
					if( wasSet ) {
						logger.warn( "Metamodel error: xml transformation init: too many transform nodes, ignoring" );
					} else {
						setTransform( (Element) currentNode, xmltPlugin );
						wasSet = true;
					}
				}
			}
			if( !wasSet ) {
				logger.error( "Metamodel error: xml transformation init: no transform nodes" );
			}
		} else {
			logger.warn( "No analyzer in XSLT analysis plugin" );
		}
	}
	
	/**
	 * configures the XSLT plugin for the current transform element
	 * @param transformElement
	 * @param xmltPlugin
	 */
	private void setTransform( Element transformElement, XmlTransformAnalysisPlugin xmltPlugin ) {
		String xslt = transformElement.getAttribute( ATTR_XSLT );
		String calculatePositionsString = transformElement.getAttribute( ATTR_CALCULATE_POSITIONS );
		boolean calculatePositions = true;
		String sourceProviderName = transformElement.getAttribute( ATTR_SOURCE_PROVIDER );
		ITransformSourceProvider sourceProvider = null;
		// DOM getAttribute returns "" for a missing attribute, so the length test is the one that
		// catches an absent xslt.
		if( xslt == null || xslt.length() == 0 ) {
			logger.error( "Metamodel error: xml transformation init: xslt not given" );
		} else {
			// Only "false", in any case, disables positions. A missing, empty or any other value
			// keeps the default of true.
			if( Boolean.FALSE.toString().equalsIgnoreCase( calculatePositionsString ) ) {
				calculatePositions = false;
			}
			if( sourceProviderName == null || sourceProviderName.length() == 0 ) {
				sourceProviderName = DEFAULT_SOURCE_PROVIDER;
			}
			// sourceProviders must be set before any plugin is read, or this throws
			// NullPointerException.
			sourceProvider = sourceProviders.get( sourceProviderName );
			if( sourceProvider == null ) {
				logger.error( "Metamodel error: xml transformation init: source provider not found: " + sourceProviderName );
			} else {
				// we have all the needed information, init the plugin
				xmltPlugin.setCalculatePositions( calculatePositions );
				xmltPlugin.setSourceProvider( sourceProvider );
				if( !xmltPlugin.readXslt( xslt ) ) {
					logger.error( "Metamodel error: xml transformation init: failed to read xslt:  " + xslt );
				} else {
					if( logger.isDebugEnabled() ) {
						logger.debug( "Successfully initialized XML transform plugin from XSLT: " + xslt );
					}
				}
			}
		}
	}

	
}

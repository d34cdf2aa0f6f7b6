/*
 * Decides whether an XML stream belongs to a configured resource type by parsing it with SAX and
 * checking up to three optional criteria, all compared case-insensitively: an attribute value on
 * the root element matching schema, an external entity system id matching dtd, and the root
 * element name matching topElement. FcdHandler records which criteria were met during the parse.
 * detectResourceType returns resultingType only when every configured criterion was found.
 * Criteria left null are not checked, so with none set, any non-null stream yields resultingType.
 */
package com.lanrira.studio.core.metamodel.impl;

import com.lanrira.studio.core.metamodel.IResourceType;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlFileContectDetector implements IResourceContentDetector {
	private final Log logger = LogFactory.getLog(getClass());
	private String schema = null; 
	private String dtd = null;
	private String topElement = null;
	private IResourceType resultingType = null;
	
	public String getSchema() {
		return schema;
	}
	
	public void setSchema(String schema) {
		this.schema = schema;
	}
	
	public String getDtd() {
		return dtd;
	}
	
	public void setDtd(String dtd) {
		this.dtd = dtd;
	}
	
	public String getTopElement() {
		return topElement;
	}
	
	public void setTopElement(String topElement) {
		this.topElement = topElement;
	}
	
	public IResourceType getResultingType() {
		return resultingType;
	}
	
	public void setResultingType(IResourceType resultingType) {
		this.resultingType = resultingType;
	}

	/**
	 * Keeps the criteria references it was constructed with, so later setter calls on the detector
	 * do not change a handler already built.
	 */
	class FcdHandler extends DefaultHandler {
		private boolean firstElement = true;
		private String schema = null; 
		private String dtd = null;
		private String topElement = null;
		private boolean foundSchema = false;
		private boolean foundDtd = false;
		private boolean foundTopElement = false;

		public FcdHandler(String schema, String dtd, String topElement) {
			super();
			this.schema = schema;
			this.dtd = dtd;
			this.topElement = topElement;
		}

		public boolean isFoundSchema() {
			return foundSchema;
		}

		public boolean isFoundDtd() {
			return foundDtd;
		}

		public boolean isFoundTopElement() {
			return foundTopElement;
		}

		public void startElement (String uri, String localName,
								  String qName, Attributes attributes) 
			throws SAXException 
		{
			// Only the root element is examined; every later element returns at once.
			if (!firstElement) {
				return;
			}
			
			firstElement = false;
			
			if ((topElement != null) && topElement.equalsIgnoreCase(qName)) {
				foundTopElement = true;
			}
			
			if (schema != null) {
				// Scanning stops at the first matching value. Attribute names are not compared, so
				// a match on any root attribute counts.
				for (int index = 0; 
					(index < attributes.getLength()) && !foundSchema;
					index++) 
				{
					if (schema.equalsIgnoreCase(attributes.getValue(index))) {
						foundSchema = true;
					}
				}
			}
			
			super.startElement(uri, localName, qName, attributes);
		}
		
		/**
		 * The parser passes external entity ids here, including the DTD's system id, which is
		 * compared against dtd.
		 */
		public InputSource resolveEntity(String publicId, String systemId) 
			throws IOException, SAXException 
		{
			if ((dtd != null) && dtd.equalsIgnoreCase(systemId)) {
				foundDtd = true;
			}
			// external entities are never loaded, only their ids are inspected
			return new InputSource(new StringReader(""));
		}
        
	}
	
	public IResourceType detectResourceType(InputStream stream) {
		if (stream == null) {
			return null;
		}
		if (logger.isTraceEnabled()) logger.trace("Detect by contents: " + stream);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = null;
		FcdHandler handler = new FcdHandler(schema, dtd, topElement) ;
		try {
			saxParser = factory.newSAXParser();
			// The third argument is the system id used as the document's base. Parse errors are
			// caught below and only logged at trace level, so flags set before a failure still
			// count.
			saxParser.parse(stream, handler, "?");
		} catch (ParserConfigurationException e) {
			if (logger.isTraceEnabled()) logger.trace("Parsing XML file failed: ", e);
		} catch (SAXException e) {
			if (logger.isTraceEnabled()) logger.trace("Parsing XML file failed: ", e);
		} catch (IOException e) {
			if (logger.isTraceEnabled()) logger.trace("Parsing XML file failed: ", e);
		}
		// The stream is closed whatever the parse outcome, so callers cannot read it again.
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// For example, with dtd and topElement set and schema null, a document whose root name
		// matches but whose DTD id differs returns null; if both match, resultingType is returned.
		return (((schema != null) && !handler.isFoundSchema())
				|| ((dtd != null) && !handler.isFoundDtd())
				|| ((topElement != null) && !handler.isFoundTopElement())) ? null : resultingType;
	}

	@Override
    public String toString() {
		String result = "";
		
		result = 
			"[XmlFileContectDetector: " + super.toString() + 
			", schema: " + schema + 
			", dtd: " + dtd + 
			", topElement: " + topElement +
			", resultingType: " + (resultingType == null ? null : resultingType.getName()) +
			"]";
		
		return result;
	}
}

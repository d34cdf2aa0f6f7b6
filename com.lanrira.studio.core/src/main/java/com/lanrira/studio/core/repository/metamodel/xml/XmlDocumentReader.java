/*
 * Parses XML files into DOM documents with external general and parameter entities turned off, and
 * reports a file's modification time. Both parse overloads build a fresh factory and builder on
 * every call. They log any parse, I/O or configuration failure and return null instead of
 * throwing, so callers must check for null.
 */
package com.lanrira.studio.core.repository.metamodel.xml;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlDocumentReader {
	
	private final transient Log logger = LogFactory.getLog(getClass());

	public Document openDocument(String fileName) {
		Document doc = null;
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;

		try {
			factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();

			// This overload treats the string as a URI, not as a file path.
			doc = builder.parse(fileName);

		} catch (SAXException e) {
			logger.error("Failed reading file: " + fileName, e);
		} catch (IOException e) {
			logger.error("Failed reading file: " + fileName, e);
		} catch (ParserConfigurationException e) {
			logger.error("Failed reading file: " + fileName, e);
		}

		return doc;
	}
	
	public Document openDocument(File file) {
		Document doc = null;
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;

		try {
			factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();

			doc = builder.parse(file);

		} catch (SAXException e) {
			logger.error("Failed reading file: " + file.getAbsolutePath(), e);
		} catch (IOException e) {
			logger.error("Failed reading file: " + file.getAbsolutePath(), e);
		} catch (ParserConfigurationException e) {
			logger.error("Failed reading file: " + file.getAbsolutePath(), e);
		}

		return doc;
	}
	
	public Date getLastUpdate(String fileName) {
		try {
			// The name must be a file-scheme URI; surrounding whitespace is trimmed first. A URI
			// that File cannot take, such as one with another scheme, makes the File constructor
			// throw IllegalArgumentException, which is not caught here.
			URI uri = new URI(fileName.trim());
			File file = new File(uri);
			// A missing file gives null rather than a date built from the zero that lastModified
			// returns for it.
			return (file != null && file.exists()) ? new Date(file.lastModified()) : null;
		} catch (URISyntaxException e) {
			logger.error("Failed getting file update time: " + fileName, e);
			return null;
		}
	}

}

/*
 * Turns the file elements under a file-detector plugin element into detection rules on a
 * FileDetectorPlugin. completePluginCreation passes each file element to processOneElement. That
 * method normalises name, extension and prefix, asks processContentDetectors for XML detectors
 * built from nested xml-file elements, and then registers either the base object or each detector
 * under one rule. Every rule gets the same relevant-natures value, and the base object must be
 * both an IResourceType and an IResourceTypeControl because it is cast to each.
 */
package com.lanrira.studio.core.repository.metamodel.xml;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin;
import com.lanrira.studio.core.metamodel.IResourceType;
import com.lanrira.studio.core.metamodel.IResourceTypeControl;
import com.lanrira.studio.core.metamodel.impl.FileDetectorPlugin;
import com.lanrira.studio.core.metamodel.impl.IResourceContentDetector;
import com.lanrira.studio.core.metamodel.impl.XmlFileContectDetector;
import com.lanrira.studio.core.utils.UniqueList;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FileDetectorPluginReader extends GenericMetamodelObjectPluginReader{

	// File detector plugin attributes
	public static final String RELEVANT_NATURES_ATTR = "relevant-natures";
	
	// File detector plugin elements
	public static final String FILE_ELEMENT = "file";
	public static final String FILE_NAME_ATTR = "name";
	public static final String FILE_EXT_ATTR = "extension";
	public static final String FILE_PREF_ATTR = "prefix";
	public static final String FILE_CONTENT_TYPE_ATTR = "contentType";
	
	public static final String XML_FILE_ELEMENT= "xml-file";
	public static final String XML_SCHEMA_ATTR = "schema";
	public static final String XML_DTD_ATTR = "dtd";
	public static final String XML_TOP_ELEM_ATTR = "top-element";
	
	public static final char WILD_CARD_CHAR = '*';
	public static final char FILE_EXT_DELIM = '.';

	
	private final Log logger = LogFactory.getLog(getClass());

	@Override
	protected void completePluginCreation(IMetamodelObjectPlugin newPlugin, Element element, IMetamodelObject baseObject) {
		
		// Plugins handled by this reader must be FileDetectorPlugin instances, or this cast throws
		// ClassCastException.
		FileDetectorPlugin fileDetector = (FileDetectorPlugin)newPlugin;
		
		String relevantNatures = element.getAttribute(RELEVANT_NATURES_ATTR);
		// getElementsByTagName matches file elements at any depth below the plugin element, not
		// only direct children.
		NodeList elements = element.getElementsByTagName(FILE_ELEMENT);
		int elementsNum = elements.getLength();
		
		// Check for empty relevant natures
		if (relevantNatures!= null && relevantNatures.length() == 0){
			// DOM returns an empty string for an absent attribute, so the empty value is turned
			// into null before it is passed to every rule.
			relevantNatures = null;
		}

		//Read all files detection rules
		for (int index = 0; index < elementsNum; index++) {
			Element currentFileElement = (Element) elements.item(index);
			processOneElement(currentFileElement, fileDetector, baseObject, relevantNatures);		
		}
		
	}

	/**
	 * Returns null for a missing, empty or whitespace-only attribute, so callers need only a null
	 * check.
	 */
	private String getNonBlankAttribute(Element element, String attributeName){
		String result = element.getAttribute(attributeName);
		if (StringUtils.isBlank(result)){
			result = null;
		}
		return result;
	}
	
	protected void processOneElement(Element fileElement, FileDetectorPlugin fileDetector, IMetamodelObject baseObject, String relevantNatures) {
		// Get file definition details
		String name = getNonBlankAttribute(fileElement, FILE_NAME_ATTR);
		String extension = getNonBlankAttribute(fileElement, FILE_EXT_ATTR);
		String prefix = getNonBlankAttribute(fileElement, FILE_PREF_ATTR);
		String contentType = getNonBlankAttribute(fileElement, FILE_CONTENT_TYPE_ATTR);

		// The score is the chosen rule's score, plus the content score when content detectors
		// exist; it stays 0 when no rule applies.
		int score = 0;
		
		//Check the extension and prefix in the name
		if (name != null){
			
			//Check for extension in name
			int pointIndex = name.lastIndexOf(FILE_EXT_DELIM);
			// Example: in name build-*.xml the last dot is at index 7, so with no extension
			// attribute the extension becomes xml and the name becomes build-*. The name is cut at
			// the dot even when the extension attribute is used instead.
			if (pointIndex >= 0){
				
				if (extension == null){
					extension = name.substring(pointIndex+1);
				}
				else{
					logger.warn("Found extension attribute with an extension in file name, using attribute");
				}
				
				name = name.substring(0, pointIndex);
			}
			
			//Check for prefix in name
			pointIndex = name.indexOf(WILD_CARD_CHAR);
			// Continuing the example, the wildcard is at index 6, so the prefix becomes build- and
			// the name is dropped, and the prefix rule with extension xml applies below. When a
			// prefix attribute is present, the name keeps its wildcard.
			if (pointIndex >= 0){
				
				if (prefix == null){
					prefix = name.substring(0, pointIndex);
					name = null;
				}
				else{
					logger.warn("Found prefix attribute with an wildcard in file name, using attribute");
				}
			}
		}
		
		// Check for sub detectors (e.x. xml-file)
		List<IResourceContentDetector> detectors = processContentDetectors(fileElement, baseObject);
		// Rules are tried in the order prefix, exact name, extension, content type, and only the
		// first one set is registered, so each file element yields at most one rule.
		if (detectors == null){
			// Simply use baseObject as resource type if it is not a detector
			IResourceType resourceType = (IResourceType)baseObject;
	
			// Check order of rules
			if (prefix != null){
				fileDetector.addTypeForPrefix(relevantNatures, prefix, extension, resourceType);				
				score += IResourceType.DTSCORE_PREFIX;
			}
			else if (name != null){
				fileDetector.addTypeForExactName(relevantNatures, name, extension, resourceType);				
				score += IResourceType.DTSCORE_EXACT_NAME;
			}
			else if (extension != null){
				fileDetector.addTypeForExtension(relevantNatures, extension, resourceType);				
				score += IResourceType.DTSCORE_EXTENSION;
			}
			else if (contentType != null){
				fileDetector.addTypeForContentType(relevantNatures, contentType, resourceType);				
				score += 100;
			}
			else{
				logger.warn("no detection rules found");
			}
		}
		else{
			// The content score is added first, then the chosen rule's score; every detector is
			// registered under that same rule.
			score += IResourceType.DTSCORE_CONTENT;
			// In case that we have sub detectors add them to the plugin
			if (prefix != null){
				for (IResourceContentDetector detector : detectors){
					fileDetector.addTypeForPrefix(relevantNatures, prefix, extension, detector);
				}				
				score += IResourceType.DTSCORE_PREFIX;
			}
			else if (name != null){
				for (IResourceContentDetector detector : detectors){
					fileDetector.addTypeForExactName(relevantNatures, name, extension, detector);
				}				
				score += IResourceType.DTSCORE_EXACT_NAME;
			}
			else if (extension != null){
				for (IResourceContentDetector detector : detectors){
					fileDetector.addTypeForExtension(relevantNatures, extension, detector);
				}				
				score += IResourceType.DTSCORE_EXTENSION;
			}
			else if (contentType != null){
				for (IResourceContentDetector detector : detectors){
					fileDetector.addTypeForContentType(relevantNatures, contentType, detector);
				}				
				score += 100;
			}
			else{
				logger.warn("no detection rules found");
			}
		}
	
		// Set resource type detection score
		((IResourceTypeControl)baseObject).setDetectionScore(score);

	}

	/**
	 * Builds one XmlFileContectDetector per xml-file element at any depth below the file element,
	 * each with the base object as its resulting type. Returns null when there are no xml-file
	 * elements at all, which processOneElement takes as the cue to register the base object
	 * directly.
	 */
	protected List<IResourceContentDetector> processContentDetectors(Element fileElement, IMetamodelObject baseObject) {
		
		NodeList elements = fileElement.getElementsByTagName(XML_FILE_ELEMENT);
		int elementsNum = elements.getLength();
		if (elementsNum == 0){
			return null;
		}
		
		List<IResourceContentDetector> result = new UniqueList<IResourceContentDetector>();
		
		for (int index = 0; index < elementsNum; index++) {
			Element xmlFileElement = (Element) elements.item(index);
			
			String schema = getElementOrNull(xmlFileElement, XML_SCHEMA_ATTR);
			String dtd = getElementOrNull(xmlFileElement, XML_DTD_ATTR);
			String topElement = getElementOrNull(xmlFileElement, XML_TOP_ELEM_ATTR);
			
			// An xml-file element with none of the three attributes adds no detector and is only
			// logged.
			if (schema == null && dtd == null && topElement == null){
				logger.warn("No schema, dtd or top element found");
				continue;
			}

			// Prepare xml file detector
			XmlFileContectDetector detector = new XmlFileContectDetector();
			detector.setResultingType((IResourceType)baseObject);
			// Each detector gets only one criterion: schema takes precedence over dtd, and dtd
			// over top element.
			if (schema != null){
				detector.setSchema(schema);
			}
			else if (dtd != null){
				detector.setDtd(dtd);				
			}
			else if (topElement != null){
				detector.setTopElement(topElement);				
			}
			result.add(detector);
		}
		
		return result;
		
	}

	/**
	 * Unlike getNonBlankAttribute, only an empty string counts as missing here, so a
	 * whitespace-only value is kept.
	 */
	private String getElementOrNull(Element element, String attributeName) {
		String result = element.getAttribute(attributeName);
		if (result != null && result.length()>0){
			return result;
		}
		return null;
	}

}

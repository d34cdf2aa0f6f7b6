package com.lanrira.studio.core.repository.metamodel.xml;

import com.lanrira.studio.core.metamodel.IMetamodelObjectControl;
import com.lanrira.studio.core.repository.metamodel.IMetamodelBeansFactory;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepositoryRegistrar;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectTypeInfo;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectTypes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads metamodel objects from a document, one object type at a time, and hands each one to the
 * registrar.
 */
public class MetamodelXmlDocumentProcessor {

	private final Log logger = LogFactory.getLog(this.getClass());
	
	private IMetamodelRepositoryRegistrar metamodelRegistrar = null;
	
	private IMetamodelBeansFactory beansFactory = null;
	private MetamodelObjectTypes objectTypes = null;

	/**
	 * @param metamodelRegistrar the metamodelRegistrar to set
	 */
	public void setMetamodelRegistrar(
			IMetamodelRepositoryRegistrar metamodelRegistrar) {
		this.metamodelRegistrar = metamodelRegistrar;
	}

	/**
	 * @param beansFactory the beansFactory to set
	 */
	public final void setBeansFactory(IMetamodelBeansFactory beansFactory) {
		this.beansFactory = beansFactory;
	}

	/**
	 * @param objectTypes the objectTypes to set
	 */
	public void setObjectTypes(MetamodelObjectTypes objectTypes) {
		this.objectTypes = objectTypes;
		if (logger.isDebugEnabled()){
			logger.debug("Object type: " + objectTypes);
		}
	}

	/**
	 * Start xml processing 
	 * 
	 * @param doc
	 */
	public void processDocument(Document doc) {
		
		// Types are processed in the order getTypes returns them, and all elements of one type are
		// handled before the next type starts.
		for(MetamodelObjectTypeInfo typeInfo : objectTypes.getTypes()){
			processElementsByType(doc, typeInfo);
		}
	}

	/**
	 * Process all xml elements of a particular type
	 * 
	 * @param doc
	 * @param typeInfo
	 */
	private void processElementsByType(Document doc,
			MetamodelObjectTypeInfo typeInfo) {

		// Get all object by tag name
		NodeList elements = doc.getElementsByTagName(typeInfo.getElementName());
		
		// getElementsByTagName matches elements with the type's name at any depth in the document.
		int elementsNum = elements.getLength();

		// Prepare object readers
		typeInfo.getObjectReader().setBeansFactory(beansFactory);
		// The reader gets the factory and registrar for each type before any of its elements are
		// read, so a reader shared between types is set again each time.
		typeInfo.getObjectReader().setMetamodelRegistrar(metamodelRegistrar);
		
		// Read all objects
		for (int index = 0; index < elementsNum; index++) {
			Element element = (Element) elements.item(index);
			processElementByType(element, typeInfo);			
		}
	}

	/**
	 * This method specifies what to do with an xml element read for a specific model object type
	 * 
	 * @param element
	 * @param typeInfo
	 */
	private void processElementByType(Element element,
			MetamodelObjectTypeInfo typeInfo) {
		
		IMetamodelObjectControl newObject = null;

		// Read object name
		String objectName = element.getAttribute(IMetamodelObjectReader.NAME_ATTR);
		
		// Check for null or empty name (we can't register objects with no names)
		if (objectName == null || objectName.length() == 0){
			logger.error("Found object with no name");
			return;
		}
		
		// Check if we are allowed to register this object
		if (!metamodelRegistrar.canRegisterObject(objectName, typeInfo.getObjectType())){
			// Objects the registrar rejects are logged at info level and skipped without being
			// read.
			logger.info("Skipping unauthorized object: " + typeInfo.getObjectType().getDisplayName() + ":" + objectName);
			return;
		}
		
		// Prepare object info and create object
		newObject = typeInfo.getObjectReader().readObject(element, typeInfo);
		// A null result from the reader is dropped silently.
		if (newObject != null){
			metamodelRegistrar.registerObject(newObject);
		}
		
	}
}

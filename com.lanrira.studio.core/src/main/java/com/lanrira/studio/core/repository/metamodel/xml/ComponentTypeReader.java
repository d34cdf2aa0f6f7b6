/*
 * Reads component types, adding a path separator, name and path case sensitivity, and multiple
 * declarations on top of the shared attributes. The generic component type gets fixed defaults,
 * while other types take each setting from its attribute only when that attribute is present.
 */
package com.lanrira.studio.core.repository.metamodel.xml;

import com.lanrira.studio.core.metamodel.IComponentTypeControl;
import com.lanrira.studio.core.metamodel.IMetamodelObjectControl;

import org.w3c.dom.Element;

public class ComponentTypeReader extends AbstractMetamodelObjectReader {

	protected static final String PATH_SEPARATOR_ATTR = "path-separator";
	protected static final String CASE_SENSITIVE_NAME_ATTR = "case-sensitive-name";
	protected static final String CASE_SENSITIVE_PATH_ATTR = "case-sensitive-path";
	protected static final String MULTIPLE_DECLARATIONS_ATTR = "multiple-declarations";

	/**
	 * Generic defaults are case-sensitive name and path with no multiple declarations; no path
	 * separator is set here.
	 */
	@Override
	protected void completeGenericObjectCreation(IMetamodelObjectControl generic) {
		IComponentTypeControl genericComponentType = (IComponentTypeControl) generic;
		genericComponentType.setCaseSensitiveName(true);
		genericComponentType.setCaseSensitivePath(true);
		genericComponentType.setMultipleDeclarations(false);

	}

	@Override
	protected void completeObjectCreation(IMetamodelObjectControl newObject,
			Element element) {
		String attr;
		IComponentTypeControl newComponentType = (IComponentTypeControl) newObject;

		// hasAttribute is checked first because an absent attribute reads as an empty string.
		// Without the check, a missing flag would be set to false instead of keeping the object's
		// current value.
		if (element.hasAttribute(PATH_SEPARATOR_ATTR)) {
			attr = element.getAttribute(PATH_SEPARATOR_ATTR);
			if (attr != null) {
				newComponentType.setPathSeparator(attr);
			}
		}
		// Example: 'TRUE' or 'true' enables case sensitivity, while 'yes' or an empty value
		// disables it.
		if (element.hasAttribute(CASE_SENSITIVE_NAME_ATTR)) {
			attr = element.getAttribute(CASE_SENSITIVE_NAME_ATTR);
			if (attr != null) {
				newComponentType
						.setCaseSensitiveName(attr.equalsIgnoreCase("true"));
			}
		}
		if (element.hasAttribute(CASE_SENSITIVE_PATH_ATTR)) {
			attr = element.getAttribute(CASE_SENSITIVE_PATH_ATTR);
			if (attr != null) {
				newComponentType
						.setCaseSensitivePath(attr.equalsIgnoreCase("true"));
			}
		}
		if (element.hasAttribute(MULTIPLE_DECLARATIONS_ATTR)) {
			attr = element.getAttribute(MULTIPLE_DECLARATIONS_ATTR);
			if (attr != null) {
				newComponentType
						.setMultipleDeclarations(attr.equalsIgnoreCase("true"));
			}
		}
	}
}

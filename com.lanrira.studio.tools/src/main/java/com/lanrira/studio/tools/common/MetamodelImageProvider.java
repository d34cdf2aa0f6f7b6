package com.lanrira.studio.tools.common;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IModelObject;

/**
 * Image paths are resolved under icons/full/metamodel/ by metamodel object type.
 */
public class MetamodelImageProvider extends AbstractFileImageProvider {

	private static final String METAMODEL_IMAGE_PATH_PREFIX = "icons/full/metamodel/"; //$NON-NLS-1$
	
	/**
	 * Gets image code out of IModelObject, IMetamodelObject or
	 * MetamodelObjectTypeEnum
	 */
	public String getImageCode(Object object) {
		// The image code is the metamodel type's enum name. For any other kind of object it is
		// null.
		String result = null;
		
		if (object instanceof IModelObject) {
			result = ((IModelObject)object).getType().getObjectType().name();	
		} else if (object instanceof IMetamodelObject) {
			result = ((IMetamodelObject)object).getObjectType().name();	
		} else if (object instanceof MetamodelObjectTypeEnum) {
			result = ((MetamodelObjectTypeEnum)object).name();	
		} // end if
		
		return result;
	}

	
	/**
	 * Gets the default path prefix of all images manged by this provider
	 * Relative to the plugin root
	 */
	@Override
	protected String getImagePathPrefix() {
		return METAMODEL_IMAGE_PATH_PREFIX;
	}


} // end class

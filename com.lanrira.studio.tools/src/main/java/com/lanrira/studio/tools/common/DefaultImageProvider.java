package com.lanrira.studio.tools.common;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IModelObject;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Fallback provider. It recognises model and metamodel objects and uses the object type's enum
 * name as the code, but returns the generic unknown image for every code.
 */
public class DefaultImageProvider extends AbstractImageProvider {

	/** @see com.lanrira.studio.tools.common.IStaticImageProvider#getImageCode(java.lang.Object) */
	public String getImageCode(Object object) {
		if (object instanceof IModelObject) {
			return doGetImageCode((IModelObject) object);
		} else if (object instanceof IMetamodelObject) {
			return doGetImageCode((IMetamodelObject) object);
		} else {
			// not supported by this provider
			return null;
		}
	}
	
	/**
	 * The model object must have a type with an object type. The asserts check this only when
	 * assertions are enabled; otherwise a missing type fails on the return line.
	 */
	private String doGetImageCode(IModelObject modelObject) {

		// NOTE: Image code assigned by this provider is based on type of metamodel object.
		assert (modelObject != null);
		assert (modelObject.getType() != null);
		assert (modelObject.getType().getObjectType() != null);

		// Using the enum constant name gives each object type its own cache entry in the
		// repository.
		return modelObject.getType().getObjectType().name();
	}
	
	private String doGetImageCode(IMetamodelObject metamodelObject) {
		return (metamodelObject == null ? MetamodelObjectTypeEnum.ComponentType : metamodelObject.getObjectType())
				.name();

	}

	/** @see com.lanrira.studio.tools.common.IStaticImageProvider#getImageDescriptor(java.lang.String, com.lanrira.studio.tools.common.ImageSize) */
	public ImageDescriptor getImageDescriptor(String code, ImageSize size) {
		// return image with unknown object type
		return createUnknownImage(size);
	}
}

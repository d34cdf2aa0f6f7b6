/*
 * Declares one factory method that creates a model object control for a given metamodel type.
 */
package com.lanrira.studio.core.repository.model;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.model.IModelObjectControl;

public interface IModelBeansFactory {
	IModelObjectControl createObject(IMetamodelObject type);
}

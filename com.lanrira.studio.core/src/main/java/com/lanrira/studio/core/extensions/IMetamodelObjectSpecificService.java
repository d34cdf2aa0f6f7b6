/*
 * Lets a service name the metamodel object type it generally serves and test relevance per object.
 */
package com.lanrira.studio.core.extensions;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;

public interface IMetamodelObjectSpecificService {

    MetamodelObjectTypeEnum getGeneralRelevantType();

    boolean isRelevantFor(IMetamodelObject metamodelObject);
}

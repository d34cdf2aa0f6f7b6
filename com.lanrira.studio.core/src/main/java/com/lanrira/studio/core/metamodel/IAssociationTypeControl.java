/*
 * Association type joined with the writable metamodel-object control interface.
 */
package com.lanrira.studio.core.metamodel;

public interface IAssociationTypeControl extends IAssociationType, IMetamodelObjectControl {

}

/*
 * Writable side of a component type, adding setters for uniqueness, name and path case
 * sensitivity, and multiple declarations.
 */
package com.lanrira.studio.core.metamodel;

public interface IComponentTypeControl extends IComponentType, IMetamodelObjectControl {

    void setUnique(boolean aUnique);

    void setCaseSensitiveName(boolean aCaseSensitiveName);
    
    void setCaseSensitivePath(boolean aCaseSensitivePath);
    
    void setMultipleDeclarations(boolean aMultipleDeclarations);
}

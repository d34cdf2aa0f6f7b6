/*
 * Distinguishes resource, component and association metamodel objects, each with a short display
 * name.
 */
package com.lanrira.studio.core.metamodel;

import java.io.Serializable;

/**
 * A enumeration of the sub-types of IMetamodel Object.
 * 
 */
public enum MetamodelObjectTypeEnum implements Serializable {

    ResourceType("Resource"), ComponentType("Component"), AssociationType("Association");

    /**
     * Set only by the constructor and read by the getter.
     */
    private String displayName = null;

    private MetamodelObjectTypeEnum(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}

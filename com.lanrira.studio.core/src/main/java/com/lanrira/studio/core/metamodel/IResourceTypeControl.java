package com.lanrira.studio.core.metamodel;

/**
 * Mutable resource type. It adds only the detection score setter to the metamodel controls.
 */
public interface IResourceTypeControl extends IResourceType, IMetamodelObjectControl {

    /**
     * 
     * For NW Anlyst internal purposes only!
     * Sets detection score as ubyte
     * To get the detection score use getDetectionScore() method
     * 
     * @param aDetectionScore ubyte value of the detection score
     */
    public void setDetectionScore(int aDetectionScore);
}

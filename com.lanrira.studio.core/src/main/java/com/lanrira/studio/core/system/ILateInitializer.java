package com.lanrira.studio.core.system;

/**
 * Objects implementing this interface are supposed to perform some internal initialization
 * once the context of the system is loaded, but it has not finished.
 */
public interface ILateInitializer {

    /**
     * this method will perform the actual initialization.
     */
    public void performLateInitialization();

}

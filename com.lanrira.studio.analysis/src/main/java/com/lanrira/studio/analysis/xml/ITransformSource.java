package com.lanrira.studio.analysis.xml;

import javax.xml.transform.Source;

/**
 * This interface is essentially a wrapper to the transform source to allow using other
 * resources as a source for the transform.
 */
public interface ITransformSource {

    /**
     * Returns the XSL-T transformation source.
     */
    public Source getSrouce();
    
    /**
     * Closes the underlying resources.
     */
    public void close();
}

package com.lanrira.studio.analysis.xml;

import org.eclipse.core.resources.IFile;

/**
 * This interface provides a transformation source for the given file.
 */
public interface ITransformSourceProvider {

    /**
     * Returns the XSL-T transformation source for the given file.
     */
    public ITransformSource provideSourceForFile(IFile eclipseResource);
}

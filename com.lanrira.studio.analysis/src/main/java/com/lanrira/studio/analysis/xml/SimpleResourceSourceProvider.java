/*
 * Supplies XSL-T transform sources by wrapping an Eclipse file's content stream in a
 * StreamTransformSource; if the contents cannot be opened, it logs at debug level and returns
 * null, so callers must handle a null source.
 */
package com.lanrira.studio.analysis.xml;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class SimpleResourceSourceProvider implements ITransformSourceProvider {
    private final transient Log logger = LogFactory.getLog(getClass());

    public ITransformSource provideSourceForFile(IFile eclipseResource) {
        ITransformSource result = null;
        
        try {            
            result = new StreamTransformSource(eclipseResource.getContents());

        } catch (CoreException e) {
            if (logger.isDebugEnabled())
                logger.debug("Failed to open resource: " +eclipseResource.getFullPath().toPortableString(), e);
        }
        
        return result;
    }
}

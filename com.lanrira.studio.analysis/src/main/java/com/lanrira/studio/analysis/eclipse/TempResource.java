package com.lanrira.studio.analysis.eclipse;

import com.lanrira.studio.core.model.ITempResource;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;

/**
 * This class represents a reference to a temporary resource (e.g. one that needs not exist in the
 * project's scope. Although it is still bound to Eclipse instance (via the IResource instance),
 * it does not need to exist in the workspace.
 */
public class TempResource implements ITempResource {
    private static final Log logger = LogFactory.getLog(TempResource.class);

    private IResource eclipseResource = null;

    /**
     * Creataes a new temporary resource reference.
     * @param eclipseResource Reference to the underlying Eclipse resource.
     */
    public TempResource(IResource eclipseResource) {
        // Not checked for null. Every method dereferences it, so a null resource throws on first
        // use.
        this.eclipseResource = eclipseResource;
    }

    /**
     * Returns the resource's name (non-qualified).
     */
    public String getName() {
        return eclipseResource.getName();
    }    

    /**
     * Gets the full name of this resource.
     */
    public String getFullName() {
        eclipseResource.getName();
        // The portable form uses forward slashes whatever the platform, so the full name is stable
        // across operating systems.
        return eclipseResource.getFullPath().toPortableString();
    }

    /**
     * Retrieves the reference to the content of this resource, expressed in the form of an Input Stream.
     */
    public InputStream openInputStream() {
        // Returns null for anything that is not a file and on any failure. Callers must check for
        // null and close the stream they receive.
        InputStream result = null;

        try {            
            // Projects and folders have no contents, so only IFile is read.
            if (eclipseResource instanceof IFile)
                result = ((IFile)eclipseResource).getContents();

        } catch (Throwable t) {
            // Any failure, including unchecked ones, is logged and reported as null, never thrown.
            logger.warn("Failed to get content for resource: " + eclipseResource, t);
        }

        return result;
    }

    /**
     * Returns the content-type of this resource (as expressed by Eclipse).
     */
    public String getContentType() {
        // Null when the resource is not a file, Eclipse has no description or content type for it,
        // or the lookup fails. Otherwise it is the content type id.
        String result = null;

        try {            
            if (eclipseResource instanceof IFile) {
                IContentDescription contentDescription = ((IFile)eclipseResource).getContentDescription();

                if (contentDescription != null) {
                    IContentType contentType = contentDescription.getContentType();

                    if (contentType != null)
                        result = contentType.getId();
                }
            }

        } catch (Throwable t) {
            logger.warn("Failed to get content type for resource: " + eclipseResource, t);
        }

        return result;
    }
}

package com.lanrira.studio.tools.control;

import com.lanrira.studio.core.metamodel.IResourceType;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;

/** Locates resource model objects associated with resources opened in file editors.
 *
 */
public class ResourceModelObjectLocator implements
		IModelObjectLocator {

	private IMetamodelRepository metamodelRepository = null;
	private IResourceType genericResourceType = null;
	private IResource currentResource = null;
	private IFileEditorInput currentFileInput = null;
	private final transient Log logger = LogFactory.getLog (getClass ());
	
	/**
	 * Needs setMetamodelRepository called first. Until this runs, resolveCurrentResource resolves
	 * nothing new.
	 */
	public void init () {
		genericResourceType = (IResourceType) metamodelRepository.getGenericObject (MetamodelObjectTypeEnum.ResourceType);		
	}

	protected IMetamodelRepository getMetamodelRepository () {
		return metamodelRepository;
	}
	
	public void setMetamodelRepository (IMetamodelRepository metamodelRepository) {
		this.metamodelRepository = metamodelRepository;
	}

	/**
	 * Picks the object whose start is nearest at or before position, taking the later one on a
	 * tie. Example: position 100 with starts 40 and 70 gives distances 60 and 30, so the object at
	 * 70 wins. An empty list returns null.
	 */
	private IComponent findClosestObject (List<IComponent> resourceObjects, int position) {
		IComponent result = null;
		int resultDistance = 0;
		for (IComponent currObject : resourceObjects) {
			// the first object is the initial result
			if (result == null) {
				result = currObject;
				resultDistance = position - currObject.getSourceStartPosition ();
			} else {
				int currDistance = position - currObject.getSourceStartPosition ();
				// smaller distance
				// In case of equal distance take latest object  
				if (currDistance < resultDistance || currDistance == resultDistance) {
					result = currObject;
					resultDistance = currDistance;
				}
			}
		}
		return result;
	}
	
	/**
	 * Resolve whether there is clear current resource definition. If true, set the current resource and file. If false,
	 * leave as they are (previous values)
	 * @param editor
	 * @return the current resource, or null
	 */
	protected IResource resolveCurrentResource (IEditorPart editor) {
		IEditorInput editorInput = editor.getEditorInput ();
		
		// We handle files only 
		if (!(editorInput instanceof IFileEditorInput)) {
			return null;
		} else {
			IFileEditorInput fileInput = (IFileEditorInput) editorInput;
			// check if we have already which file to use and if the resource is active
			if (currentResource == null || !currentResource.isActive () || !fileInput.equals (currentFileInput)) {
				
				// Without the generic type, the cached file and resource stay as they were, and
				// the previous resource is returned.
				if (genericResourceType == null) {
					logger.debug ("Failed to locate resource for file: Generic resource type uninitialized");
				} else {
					currentFileInput = fileInput;
					IFile currentFile = fileInput.getFile ();
					IPath fullPath = currentFile != null ? currentFile.getFullPath () : null;
					// The lookup key is the workspace-relative portable path, or null when the
					// input has no file.
					currentResource = fullPath != null ? genericResourceType.getResource (fullPath.toPortableString ()) : null;
					// Do not accept inactive models
					if (currentResource != null && !currentResource.isActive ()) {
						currentResource = null;
					}
				}
			}
			return currentResource;
		}
	}
	
	public IResource findResource (IEditorPart editor) {
		IResource result = resolveCurrentResource (editor);
		return result;
	}

	/**
	 * Find object for position in resource and return the object at this position. However, if more than one object 
	 * are at that position, the closest (lower distance) object is returned. 
	 */
	public IComponent findSelectedComponet (IEditorPart editor, ITextSelection selection) {
		IResource resource = resolveCurrentResource (editor);
		if (resource != null) {
			List<IComponent> resourceObjects = resource.getDeclaredComponentsAt (selection.getOffset ());
			// A null or empty list means nothing is declared at the offset.
			if (resourceObjects == null || resourceObjects.size () == 0) {
				return null;
			} else if (resourceObjects.size () == 1) { 
				return resourceObjects.get (0);
			} else {
				// find object with least distance to offset  
				return findClosestObject (resourceObjects, selection.getOffset ());
			}
		} else {
			return null;
		}
	}
	
	public String[] getRelevantEditorIds () {
		throw new UnsupportedOperationException ();
	}
}

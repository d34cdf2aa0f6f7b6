package com.lanrira.studio.tools.control;

import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.utils.UniqueList;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Coordinates editor selections and analysis events for a workbench window.
 * The window's selection is monitored so changes in the editor selection get
 * resolved against the resource model and the registered listeners are then
 * notified.
 */
public class WorkbenchWindowController 
		implements
			ISelectionListener,
			IAnalysisListener {

	private final transient Log logger = LogFactory.getLog (getClass ());
	private IWorkbenchWindow window = null;
	private final List<IAnalysisListener> analysisListeners = new UniqueList<IAnalysisListener> ();
	private final List<IEditorSelectionListener> editorListeners = new UniqueList<IEditorSelectionListener> ();
	private IModelObjectLocator objectLocator = null;
	private IEditorPart lastSelectEditorPart = null;
	private IResource lastSelectedResource = null;
	private int lastSelectedPosition = 0;
	private boolean inAnalysis = false;
	private boolean enabled = true;
	private boolean dirty = false;
	
	/** The constructor, create the controller to work with the given workbench window
	 * 
	 * @param window
	 */
	public WorkbenchWindowController (IWorkbenchWindow window) {
		this.window = window;
		initWindowSelectionListener ();
	}

	/** Remove the selection listener from the window and detach from it.
	 */
	public void dispose () {
		if (window != null) {
			ISelectionService service = window.getSelectionService ();
			// Must match the post-selection registration made in initWindowSelectionListener.
			service.removePostSelectionListener (this);
			window = null;
		}
	}
	
	/**
	 * Used in the constructor to add a listener to selections in the workbench window,
	 * and to focus on the initially active editor.
	 */
	private void initWindowSelectionListener () {
		assert window != null;
		ISelectionService service = window.getSelectionService ();
		service.addPostSelectionListener (this);
		// This runs later on the UI thread, after the constructor returns. By then a locator set
		// right after construction is in place, which focusOnEditorPosition asserts.
		Display.getDefault ().asyncExec (new Runnable () {
			public void run () {
				IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench ().getActiveWorkbenchWindow ();
				if (activeWorkbenchWindow != null) {
					IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage ();
					if (activePage != null) {
						IEditorPart activeEditor = activePage.getActiveEditor ();
						if (activeEditor != null) {
							if (logger.isTraceEnabled ()) {
								logger.trace ("Focusing on initial editor: " + activeEditor.getTitle ());
							}
							// check if we have a text selection and use this in focusing, otherwise focus on the editor only
							ISelection selection = activePage.getSelection ();
							if (selection instanceof ITextSelection) {
								focusOnEditorSelection (activeEditor, (ITextSelection) selection);
							} else {
								focusOnEditor (activeEditor);
							}
						}
					}
				}
			}
		});
	}
	
	public IWorkbenchWindow getWindow () {
		return window;
	}
	
	public void setObjectLocator (IModelObjectLocator objectLocator) {
		this.objectLocator = objectLocator;
	}
	
	public void setEnabled (boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean addListener (IWorkbenchListener listener) {
		boolean result = false;
		if (logger.isTraceEnabled ()) {
			logger.trace ("Adding listener " + listener + ", inAnalysis? " + inAnalysis);
		}
		if (listener instanceof IAnalysisListener) {
			// The result is true if either list accepted the listener.
			result |= analysisListeners.add ((IAnalysisListener) listener);
			// A listener that joins mid-analysis is told about the analysis already in progress.
			if (inAnalysis) {
				((IAnalysisListener) listener).analysisStarted ();
			}
		}
		if (listener instanceof IEditorSelectionListener) {
			result |= editorListeners.add ((IEditorSelectionListener) listener);
			// Check if there is a current selection, if so, let the listener know
			if (lastSelectEditorPart != null) {
				// This replays the last position to every editor listener, not only the new one.
				focusOnEditorPosition (lastSelectEditorPart, lastSelectedPosition);
			}
		}
		return result;
	}
	
	public boolean removeListener (IWorkbenchListener listener) {
		boolean result = false;
		if (listener instanceof IAnalysisListener) {
			result |= analysisListeners.remove (listener);
		}
		if (listener instanceof IEditorSelectionListener) {
			result |= editorListeners.remove (listener);
		}
		// A listener found in neither list only triggers a warning.
		if (!result) {
			logger.warn ("Listener was removed, but not found in listeners list: " + listener);
		}
		return result;
	}
	
	/** Invoked by the platform due to selecting on some workbench part. We monitor only for editor changes,
	 * and ignoring workbench parts which are not editors.
	 */
	public void selectionChanged (IWorkbenchPart part, ISelection selection) {
		if (enabled) {
			if (part instanceof IEditorPart) {
				// Ask first if we have a text selection, if yes use this, if no, use only editor
				if (selection != null && selection instanceof ITextSelection) {
					focusOnEditorSelection ((IEditorPart) part, (ITextSelection) selection);
				} else {
					focusOnEditor ((IEditorPart) part);
				}
			}
		}
	}

	/**
	 * Invoke focus without indicating selection on the editor - it will be resolved to offset zero
	 * @param editor
	 */
	public void focusOnEditor (IEditorPart editor) {
		if (editor != null) {
			focusOnEditorPosition (editor, 0);
		} else {
			logger.warn ("focusOnEditor with null editor, ignoring");
		}
	}
	
	/**
	 * Invoke focus on position at the controlled window. The editor text selection is the driving element.
	 * @param editor
	 * @param selection
	 */
	public void focusOnEditorSelection (IEditorPart editor, ITextSelection selection) {
		if (editor != null) {
			// A null selection is treated as offset 0.
			focusOnEditorPosition (editor, selection == null ? 0 : selection.getOffset ());
		} else {
			logger.warn ("focusOnEditor with null editor, ignoring");
		}
	}
	
	/**
	 * Invoke focus on position at the controlled window. The editor is the driving element and offset is part of it
	 * @param editor
	 * @param position
	 */
	private void focusOnEditorPosition (IEditorPart editor, final int position) {
		assert editor != null;
		assert objectLocator != null;
		boolean hasListeners = hasActiveEditorListeners ();
		if (logger.isTraceEnabled ()) {
			logger.trace ("focusOnEditorPosition, enabled: " + enabled + ", inAnalysis: " + inAnalysis + ", hasListeners: " + hasListeners + ", editor: "
					+ editor.getTitle () + ", position: " + position);
		}
		if (enabled && hasListeners) {
			// No dispatch happens during analysis. The request is only flagged, and
			// analysisFinished replays the last recorded editor and position.
			if (inAnalysis) {
				if (logger.isTraceEnabled ()) {
					logger.trace ("focusOnEditorPosition during analysis, ignoring for now...");
				}
				dirty = true;
			} else {
				// if changed editor, clear previous selection
				if (editor == null || editor != lastSelectEditorPart) {
					lastSelectedResource = null;
				} 
				// if last resource does not exist, find one from the given editor. else, 
				// refresh it to its latest object
				if (lastSelectedResource == null && editor != null && editor.getEditorInput () != null) {
					lastSelectedResource = findResourceFromEditor (editor);
				} else if (lastSelectedResource != null) {
					// For the same editor, the cached resource is swapped for its latest model
					// object rather than looked up again.
					lastSelectedResource = (IResource) lastSelectedResource.getLatestObject ();
				}
				final IEditorSelectionListener.ResourceState resourceState = checkResourceState (editor);
				if (logger.isTraceEnabled ()) {
					logger.trace ("focusOnEditorPosition dispatching to listeners, lastSelectedResource: " + lastSelectedResource);
				}
				// Listeners run on the UI thread, and this call blocks until all of them have been
				// notified.
				Display.getDefault ().syncExec (new Runnable () { 
					public void run () {
						for (IEditorSelectionListener listener : editorListeners) {
							listener.editorSelectionChanged (lastSelectedResource, position, resourceState);
						}
					}
				});
			}
		} else {
			// When disabled or when no listener is listening, the cache is cleared so the next
			// dispatch resolves the resource again.
			lastSelectedResource = null;
		}
		// These are recorded in every branch, including during analysis, so replays use the most
		// recent editor and position.
		lastSelectEditorPart = editor;
		lastSelectedPosition = position;
	}

	/**
	 * True if at least one editor listener reports isListening.
	 */
	private boolean hasActiveEditorListeners () {
		boolean result = false;
		for (IEditorSelectionListener listener : editorListeners) {
			if (listener.isListening ()) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/** Find the corresponding resource for the editor. This basically uses the objectLocator field.
	 * 
	 * @param editor
	 * @return
	 */
	private IResource findResourceFromEditor (IEditorPart editor) {
		IResource result = objectLocator.findResource (editor);
		return result;
	}
	
	/** Get the resource state represented by the editor. Wrapped exceptions. 
	 * @param editor
	 * @return
	 */
	private IEditorSelectionListener.ResourceState checkResourceState (IEditorPart editor) {
		// The state stays Unknown when there is no editor, no file input, a CoreException or any
		// other failure.
		IEditorSelectionListener.ResourceState result = IEditorSelectionListener.ResourceState.Unknown;
		try {
			if (editor != null) {
				// Unsaved changes take precedence over problem markers.
				if (editor.isDirty ()) {
					result = IEditorSelectionListener.ResourceState.Dirty;
				} else {
					Object fileEditorInput = editor.getEditorInput ().getAdapter (FileEditorInput.class);
					if (fileEditorInput instanceof FileEditorInput) {
						IFile resourceFile = ((FileEditorInput) fileEditorInput).getFile ();
						if (resourceFile != null) {
							try {
								// Only markers on the file itself count, because the depth is
								// zero.
								int maxSeverty = resourceFile.findMaxProblemSeverity (IMarker.PROBLEM, true, org.eclipse.core.resources.IResource.DEPTH_ZERO);
								if (maxSeverty >= IMarker.SEVERITY_ERROR) {
									result = IEditorSelectionListener.ResourceState.Errors;
								} else {
									result = IEditorSelectionListener.ResourceState.Clean;
								}
							} catch (CoreException ce) {
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			logger.warn ("Failed to get resource state", t);
		}
		return result;
	}

	public void analysisFinished () {
		if (logger.isTraceEnabled ()) {
			logger.trace ("analysisFinished, inAnalysis: " + inAnalysis + ", dirty: " + dirty + ", lastSelectedResource: " + lastSelectedResource);
		}
		// Cleared before the replay so focusOnEditorPosition dispatches instead of flagging dirty
		// again.
		inAnalysis = false;
		window.getShell ().getDisplay ().syncExec (new Runnable () {
			public void run () {
				if (dirty) {
					// Forces the replay to resolve the resource from the editor instead of reusing
					// a possibly outdated object.
					lastSelectedResource = null;
					if (lastSelectEditorPart != null) {
						focusOnEditorPosition (lastSelectEditorPart, lastSelectedPosition);
					}
					dirty = false;
				}
				for (IAnalysisListener listener : analysisListeners) {
					listener.analysisFinished ();
				}
				// Cleared again so the next focus resolves the resource afresh.
				lastSelectedResource = null;
			}
		});
	}

	public void analysisStarted () {
		if (logger.isTraceEnabled ()) {
			logger.trace ("analysisStarted, inAnalysis: " + inAnalysis);
		}
		// Set before notifying, so listeners added meanwhile also receive analysisStarted through
		// addListener.
		inAnalysis = true; 
		window.getShell ().getDisplay ().syncExec (new Runnable () {
			public void run () {
				for (IAnalysisListener listener : analysisListeners) {
					listener.analysisStarted ();
				}
			}
		});
	}

	/** Meant to refresh the windows for the given editor, for example, after update in model semantics
	 * 
	 */
	public void refresh () {
		if (logger.isTraceEnabled ()) {
			logger.trace ("refresh, lastSelectEditorPart: " + lastSelectEditorPart);
		}
		// Nothing is replayed until an editor has been focused at least once.
		if (lastSelectEditorPart != null) {
			focusOnEditorPosition (lastSelectEditorPart, lastSelectedPosition);
		}
	}
	
}

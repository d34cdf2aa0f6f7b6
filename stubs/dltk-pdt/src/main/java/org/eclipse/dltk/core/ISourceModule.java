// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.core;

import org.eclipse.core.resources.IFile;

/** A PHP source file. */
public interface ISourceModule extends IModelElement {

	IFile getFile();

	/** True while an open editor holds changes of the file that are not saved. */
	boolean hasUnsavedChanges();

	/** The saved contents of the file. */
	char[] getSourceAsCharArray();

	IScriptProject getScriptProject();
}

// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.core;

import org.eclipse.core.runtime.IPath;

public interface IModelElement {

	IModelElement getParent();

	/** The workspace path of the element. */
	IPath getPath();
}

// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.util;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Finds the file of an include path among the workspace files: an absolute path as a workspace
 * or file-system location, else relative to the current directory, the script directory, then
 * the project root.
 */
public class PHPSearchEngine {

	private PHPSearchEngine() {
	}

	/** The file found as a ResourceResult, else null. */
	public static Result<?, ?> find(String path, String currentWorkingDir, String currentScriptDir, IProject currentProject) {
		final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		final IPath includePath = new Path(path.replace('\\', '/'));
		if (includePath.isAbsolute()) {
			IFile file = root.getFileForLocation(includePath);
			if (file == null || !file.exists()) {
				file = existingFile(root.findMember(includePath));
			}
			return file == null ? null : new ResourceResult(file);
		}
		final String[] bases = { currentWorkingDir, currentScriptDir, currentProject == null ? null : currentProject.getFullPath().toString() };
		for (final String base : bases) {
			if (base != null) {
				final IFile file = existingFile(root.findMember(new Path(base).append(includePath)));
				if (file != null) {
					return new ResourceResult(file);
				}
			}
		}
		return null;
	}

	private static IFile existingFile(IResource resource) {
		return resource instanceof IFile && resource.exists() ? (IFile) resource : null;
	}

	/** A search result: the file found (C: the kind of container searched). */
	public static class Result<C, F> {
		private final F file;

		public Result(F file) {
			this.file = file;
		}

		public F getFile() {
			return file;
		}
	}

	public static class ResourceResult extends Result<IContainer, IFile> {
		public ResourceResult(IFile file) {
			super(file);
		}
	}
}

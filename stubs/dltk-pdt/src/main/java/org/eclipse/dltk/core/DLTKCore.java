// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.core;

import java.io.InputStreamReader;
import java.io.Reader;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/** Model entry point: PHP files (by extension) become source modules. */
public class DLTKCore {

	private static final String[] PHP_EXTENSIONS = { "php", "php3", "php4", "php5", "phtml", "inc" };

	private DLTKCore() {
	}

	/** A source module for a PHP file, else null. */
	public static IModelElement create(IResource resource) {
		// Only files with an extension in the list give an element, and anything else gives null.
		// DLTK, by contrast, also makes elements for projects and folders, and it picks source
		// files by content type and build path rather than by extension.
		if (resource instanceof IFile) {
			for (final String extension : PHP_EXTENSIONS) {
				if (extension.equalsIgnoreCase(resource.getFileExtension())) {
					return new SourceModule((IFile) resource);
				}
			}
		}
		return null;
	}

	private static class Element implements IModelElement {
		protected final IResource resource;

		Element(IResource resource) {
			this.resource = resource;
		}

		public IModelElement getParent() {
			final IContainer parent = resource.getParent();
			return parent instanceof IProject ? new ScriptProject((IProject) parent) : parent == null ? null : new Element(parent);
		}

		public IPath getPath() {
			return resource.getFullPath();
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + " " + getPath();
		}
	}

	private static class ScriptProject extends Element implements IScriptProject {
		ScriptProject(IProject project) {
			super(project);
		}

		public IProject getProject() {
			return (IProject) resource;
		}
	}

	private static class SourceModule extends Element implements ISourceModule {
		SourceModule(IFile file) {
			super(file);
		}

		public IFile getFile() {
			return (IFile) resource;
		}

		public boolean hasUnsavedChanges() {
			final ITextFileBuffer buffer = FileBuffers.getTextFileBufferManager().getTextFileBuffer(resource.getFullPath(), LocationKind.IFILE);
			return buffer != null && buffer.isDirty();
		}

		public char[] getSourceAsCharArray() {
			try (Reader reader = new InputStreamReader(getFile().getContents(true), getFile().getCharset())) {
				final StringBuilder sb = new StringBuilder();
				final char[] chunk = new char[8192];
				for (int n = reader.read(chunk); n >= 0; n = reader.read(chunk)) {
					sb.append(chunk, 0, n);
				}
				return sb.toString().toCharArray();
			} catch (final Exception e) {
				throw new IllegalStateException("Cannot read " + resource.getFullPath(), e);
			}
		}

		public IScriptProject getScriptProject() {
			return new ScriptProject(resource.getProject());
		}
	}
}

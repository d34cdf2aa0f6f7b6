// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.typeinference.context;

import org.eclipse.dltk.ast.declarations.ModuleDeclaration;
import org.eclipse.dltk.core.ISourceModule;
import org.eclipse.dltk.ti.IContext;

/** The top level of a file. */
public class FileContext implements IContext {

	private final ISourceModule sourceModule;
	private final ModuleDeclaration rootNode;

	public FileContext(ISourceModule sourceModule, ModuleDeclaration rootNode) {
		this.sourceModule = sourceModule;
		this.rootNode = rootNode;
	}

	public ISourceModule getSourceModule() {
		return sourceModule;
	}

	public ModuleDeclaration getRootNode() {
		return rootNode;
	}
}

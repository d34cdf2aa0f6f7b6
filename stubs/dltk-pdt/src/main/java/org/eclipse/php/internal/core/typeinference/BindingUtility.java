// Stand-in for DLTK/PDT, written from the callers in 001_studio (not from DLTK or PDT source).
package org.eclipse.php.internal.core.typeinference;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.core.ISourceModule;

/** Holds a module and its tree; the callers only construct it. */
public class BindingUtility {

	private final ISourceModule sourceModule;
	private final ASTNode rootNode;

	public BindingUtility(ISourceModule sourceModule, ASTNode rootNode) {
		this.sourceModule = sourceModule;
		this.rootNode = rootNode;
	}

	public ISourceModule getSourceModule() {
		return sourceModule;
	}

	public ASTNode getRootNode() {
		return rootNode;
	}
}

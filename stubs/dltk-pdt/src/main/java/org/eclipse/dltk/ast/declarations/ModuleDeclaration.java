// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.ast.declarations;

import java.util.List;

import org.eclipse.dltk.ast.ASTNode;

/** The root of a file: its top-level statements. */
public class ModuleDeclaration extends ASTNode {

	private final List<ASTNode> statements;

	public ModuleDeclaration(int length, List<ASTNode> statements) {
		super(0, length);
		this.statements = statements;
	}

	public List<ASTNode> getStatements() {
		return statements;
	}

	@Override
	protected List<? extends ASTNode> getTraversedChildren() {
		return statements;
	}

	@Override
	protected boolean endvisitAfterFalse() {
		return false;
	}
}

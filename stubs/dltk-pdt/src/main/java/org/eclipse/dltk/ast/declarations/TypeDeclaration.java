// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.ast.declarations;

import java.util.List;

import org.eclipse.dltk.ast.ASTNode;

/** A type with its body statements. */
public abstract class TypeDeclaration extends Declaration {

	private final List<ASTNode> body;

	protected TypeDeclaration(int start, int end, String name, int modifiers, List<ASTNode> body) {
		super(start, end, name, modifiers);
		this.body = body;
	}

	public List<ASTNode> getBody() {
		return body;
	}

	@Override
	protected List<? extends ASTNode> getTraversedChildren() {
		return body;
	}

	@Override
	protected boolean endvisitAfterFalse() {
		return false;
	}
}

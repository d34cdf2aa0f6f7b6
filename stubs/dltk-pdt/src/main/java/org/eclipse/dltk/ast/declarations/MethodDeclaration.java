// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.ast.declarations;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.dltk.ast.ASTNode;

/** A function or method: arguments and body (null when abstract). */
public abstract class MethodDeclaration extends Declaration {

	private final List<? extends ASTNode> arguments;
	private final List<ASTNode> body;

	protected MethodDeclaration(int start, int end, String name, int modifiers, List<? extends ASTNode> arguments, List<ASTNode> body) {
		super(start, end, name, modifiers);
		this.arguments = arguments;
		this.body = body;
	}

	public List<? extends ASTNode> getArguments() {
		return arguments;
	}

	public List<ASTNode> getBody() {
		return body;
	}

	@Override
	protected List<? extends ASTNode> getTraversedChildren() {
		final List<ASTNode> result = new ArrayList<ASTNode>(arguments);
		if (body != null) {
			result.addAll(body);
		}
		return result;
	}

	@Override
	protected boolean endvisitAfterFalse() {
		return false;
	}
}

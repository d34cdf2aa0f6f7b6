// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.expressions.Expression;

/** Stand-in internal: any other expression (operators, arrays, closures...) with its parts. */
public class GroupExpression extends Expression {

	private final String kind;
	private final List<ASTNode> children;

	public GroupExpression(int start, int end, String kind, List<ASTNode> children) {
		super(start, end);
		this.kind = kind;
		this.children = children;
	}

	public String getKind() {
		return kind;
	}

	public List<ASTNode> getChildren() {
		return children;
	}

	@Override
	protected List<? extends ASTNode> getTraversedChildren() {
		return children;
	}

	@Override
	public String toString() {
		return kind + "[" + sourceStart() + "," + sourceEnd() + "]";
	}
}

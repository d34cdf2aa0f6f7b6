// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.Collections;
import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.expressions.Expression;

public class CloneExpression extends Expression {

	private final Expression expr;

	public CloneExpression(int start, int end, Expression expr) {
		super(start, end);
		this.expr = expr;
	}

	public Expression getExpr() {
		return expr;
	}

	@Override
	protected List<? extends ASTNode> getTraversedChildren() {
		return Collections.singletonList(expr);
	}
}

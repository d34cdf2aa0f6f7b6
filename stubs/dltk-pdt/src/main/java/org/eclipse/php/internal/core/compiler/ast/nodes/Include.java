// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.Collections;
import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.expressions.Expression;

/** include, include_once, require or require_once (the type) of an expression. */
public class Include extends Expression {

	private final Expression expr;
	private final String type;

	public Include(int start, int end, Expression expr, String type) {
		super(start, end);
		this.expr = expr;
		this.type = type;
	}

	public Expression getExpr() {
		return expr;
	}

	public String getType() {
		return type;
	}

	@Override
	protected List<? extends ASTNode> getTraversedChildren() {
		return Collections.singletonList(expr);
	}
}

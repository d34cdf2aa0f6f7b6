// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.Arrays;
import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.expressions.Expression;

public class InstanceOfExpression extends Expression {

	private final Expression expr;
	private final Expression className;

	public InstanceOfExpression(int start, int end, Expression expr, Expression className) {
		super(start, end);
		this.expr = expr;
		this.className = className;
	}

	public Expression getClassName() {
		return className;
	}

	@Override
	protected List<? extends ASTNode> getTraversedChildren() {
		return Arrays.asList(expr, className);
	}
}

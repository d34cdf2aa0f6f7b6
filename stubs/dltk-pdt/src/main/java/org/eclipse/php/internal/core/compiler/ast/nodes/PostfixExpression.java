// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.Collections;
import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.expressions.Expression;

/** $x++ or $x--. */
public class PostfixExpression extends Expression {

	private final Expression variable;

	public PostfixExpression(int start, int end, Expression variable) {
		super(start, end);
		this.variable = variable;
	}

	public Expression getVariable() {
		return variable;
	}

	@Override
	protected List<? extends ASTNode> getTraversedChildren() {
		return Collections.singletonList(variable);
	}
}

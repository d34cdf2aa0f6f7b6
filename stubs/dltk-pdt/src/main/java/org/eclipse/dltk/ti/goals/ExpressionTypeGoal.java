// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.ti.goals;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ti.IContext;

/** The type of an expression within a context. */
public class ExpressionTypeGoal {

	private final IContext context;
	private final ASTNode expression;

	public ExpressionTypeGoal(IContext context, ASTNode expression) {
		this.context = context;
		this.expression = expression;
	}

	public IContext getContext() {
		return context;
	}

	public ASTNode getExpression() {
		return expression;
	}
}

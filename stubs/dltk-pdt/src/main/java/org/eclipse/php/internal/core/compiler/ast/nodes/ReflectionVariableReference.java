// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.Collections;
import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.expressions.Expression;

/** A name computed at run time: $$x, ${expr}, or the member of $o->$x. */
public class ReflectionVariableReference extends Expression {

	private final Expression expression;

	public ReflectionVariableReference(int start, int end, Expression expression) {
		super(start, end);
		this.expression = expression;
	}

	@Override
	protected List<? extends ASTNode> getTraversedChildren() {
		return Collections.singletonList(expression);
	}
}

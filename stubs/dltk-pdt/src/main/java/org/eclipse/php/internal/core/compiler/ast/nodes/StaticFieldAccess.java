// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.Arrays;
import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.expressions.Expression;

/** A::$f: the field is a VariableReference with its "$". */
public class StaticFieldAccess extends Expression implements StaticDispatch {

	private final Expression dispatcher;
	private final Expression field;

	public StaticFieldAccess(int start, int end, Expression dispatcher, Expression field) {
		super(start, end);
		this.dispatcher = dispatcher;
		this.field = field;
	}

	public Expression getDispatcher() {
		return dispatcher;
	}

	public Expression getField() {
		return field;
	}

	@Override
	protected List<? extends ASTNode> getTraversedChildren() {
		return Arrays.asList(dispatcher, field);
	}
}

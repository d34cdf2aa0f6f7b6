// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.Arrays;
import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.expressions.Expression;

/** $o->f: the field is a SimpleReference without "$", or a ReflectionVariableReference for $o->$f. */
public class FieldAccess extends Expression implements Dispatch {

	private final Expression dispatcher;
	private final Expression field;

	public FieldAccess(int start, int end, Expression dispatcher, Expression field) {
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

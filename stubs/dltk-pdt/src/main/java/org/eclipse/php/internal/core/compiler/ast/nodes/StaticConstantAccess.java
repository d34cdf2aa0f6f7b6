// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.Arrays;
import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.expressions.Expression;
import org.eclipse.dltk.ast.references.ConstantReference;

/** A::C. */
public class StaticConstantAccess extends Expression implements StaticDispatch {

	private final Expression dispatcher;
	private final ConstantReference constant;

	public StaticConstantAccess(int start, int end, Expression dispatcher, ConstantReference constant) {
		super(start, end);
		this.dispatcher = dispatcher;
		this.constant = constant;
	}

	public Expression getDispatcher() {
		return dispatcher;
	}

	public ConstantReference getConstant() {
		return constant;
	}

	@Override
	protected List<? extends ASTNode> getTraversedChildren() {
		return Arrays.asList(dispatcher, constant);
	}
}

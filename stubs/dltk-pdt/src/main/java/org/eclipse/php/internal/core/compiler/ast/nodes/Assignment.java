// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.Arrays;
import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.expressions.Expression;

/** variable op value, with op one of =, +=, .= ... */
public class Assignment extends Expression {

	private final Expression variable;
	private final String operator;
	private final Expression value;

	public Assignment(int start, int end, Expression variable, String operator, Expression value) {
		super(start, end);
		this.variable = variable;
		this.operator = operator;
		this.value = value;
	}

	public Expression getVariable() {
		return variable;
	}

	public String getOperator() {
		return operator;
	}

	public Expression getValue() {
		return value;
	}

	@Override
	protected List<? extends ASTNode> getTraversedChildren() {
		return Arrays.asList(variable, value);
	}
}

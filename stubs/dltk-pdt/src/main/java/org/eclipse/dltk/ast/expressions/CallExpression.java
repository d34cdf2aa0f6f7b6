// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.ast.expressions;

import java.util.Arrays;
import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.references.SimpleReference;

/** A call: receiver (null for a plain function call), called name and arguments. */
public class CallExpression extends Expression {

	private final ASTNode receiver;
	private final SimpleReference callName;
	private final CallArgumentsList args;

	public CallExpression(int start, int end, ASTNode receiver, SimpleReference callName, CallArgumentsList args) {
		super(start, end);
		this.receiver = receiver;
		this.callName = callName;
		this.args = args;
	}

	public ASTNode getReceiver() {
		return receiver;
	}

	public SimpleReference getCallName() {
		return callName;
	}

	public String getName() {
		return callName.getName();
	}

	public CallArgumentsList getArgs() {
		return args;
	}

	@Override
	protected List<? extends ASTNode> getTraversedChildren() {
		return Arrays.asList(receiver, callName, args);
	}
}

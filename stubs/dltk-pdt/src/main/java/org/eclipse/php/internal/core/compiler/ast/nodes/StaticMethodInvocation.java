// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import org.eclipse.dltk.ast.expressions.CallArgumentsList;
import org.eclipse.dltk.ast.expressions.CallExpression;
import org.eclipse.dltk.ast.expressions.Expression;
import org.eclipse.dltk.ast.references.SimpleReference;

/** A::foo(...). */
public class StaticMethodInvocation extends CallExpression implements StaticDispatch {

	public StaticMethodInvocation(int start, int end, Expression receiver, SimpleReference callName, CallArgumentsList args) {
		super(start, end, receiver, callName, args);
	}

	public Expression getDispatcher() {
		return (Expression) getReceiver();
	}
}

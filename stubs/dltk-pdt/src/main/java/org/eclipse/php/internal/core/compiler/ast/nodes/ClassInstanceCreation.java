// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.Arrays;
import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.expressions.CallArgumentsList;
import org.eclipse.dltk.ast.expressions.Expression;

/** new A(...); the class name is a reference or an expression such as a variable. */
public class ClassInstanceCreation extends Expression {

	private final Expression className;
	private final CallArgumentsList ctorParams;

	public ClassInstanceCreation(int start, int end, Expression className, CallArgumentsList ctorParams) {
		super(start, end);
		this.className = className;
		this.ctorParams = ctorParams;
	}

	public Expression getClassName() {
		return className;
	}

	@Override
	protected List<? extends ASTNode> getTraversedChildren() {
		return Arrays.asList(className, ctorParams);
	}
}

// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.expressions.CallArgumentsList;
import org.eclipse.dltk.ast.expressions.CallExpression;
import org.eclipse.dltk.ast.references.SimpleReference;

/** foo(...) (no receiver) or $object->foo(...). */
public class PHPCallExpression extends CallExpression {

	public PHPCallExpression(int start, int end, ASTNode receiver, SimpleReference callName, CallArgumentsList args) {
		super(start, end, receiver, callName, args);
	}
}

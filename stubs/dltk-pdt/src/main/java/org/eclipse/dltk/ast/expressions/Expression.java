// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.ast.expressions;

import org.eclipse.dltk.ast.ASTNode;

public abstract class Expression extends ASTNode {

	protected Expression(int start, int end) {
		super(start, end);
	}
}

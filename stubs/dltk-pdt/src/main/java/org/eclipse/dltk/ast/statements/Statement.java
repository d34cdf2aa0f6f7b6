// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.ast.statements;

import org.eclipse.dltk.ast.ASTNode;

public abstract class Statement extends ASTNode {

	protected Statement(int start, int end) {
		super(start, end);
	}
}

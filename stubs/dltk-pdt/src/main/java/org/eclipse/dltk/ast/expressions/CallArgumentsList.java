// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.ast.expressions;

import java.util.List;

import org.eclipse.dltk.ast.ASTListNode;
import org.eclipse.dltk.ast.ASTNode;

public class CallArgumentsList extends ASTListNode {

	public CallArgumentsList(int start, int end, List<? extends ASTNode> args) {
		super(start, end, args);
	}
}

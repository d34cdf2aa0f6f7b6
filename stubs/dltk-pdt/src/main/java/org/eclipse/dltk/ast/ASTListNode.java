// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.ast;

import java.util.ArrayList;
import java.util.List;

public class ASTListNode extends ASTNode {

	private final List<ASTNode> childs;

	public ASTListNode(int start, int end, List<? extends ASTNode> childs) {
		super(start, end);
		this.childs = new ArrayList<ASTNode>(childs);
	}

	public List<ASTNode> getChilds() {
		return childs;
	}

	@Override
	protected List<? extends ASTNode> getTraversedChildren() {
		return childs;
	}
}

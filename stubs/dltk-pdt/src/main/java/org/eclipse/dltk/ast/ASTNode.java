// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.ast;

import java.util.Collections;
import java.util.List;

/**
 * A node with its source range: start offset and end offset (exclusive), both 0-based.
 * traverse calls endvisit after the children; declaration blocks (module, type, method) call it
 * only when visit returned true, every other node calls it always.
 */
public abstract class ASTNode {

	private final int start;
	private final int end;

	protected ASTNode(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int sourceStart() {
		return start;
	}

	public int sourceEnd() {
		return end;
	}

	/** Children in source order, for traversal. */
	protected List<? extends ASTNode> getTraversedChildren() {
		return Collections.emptyList();
	}

	protected boolean endvisitAfterFalse() {
		return true;
	}

	public void traverse(ASTVisitor visitor) throws Exception {
		final boolean visitChildren = visitor.visit(this);
		if (visitChildren) {
			for (final ASTNode child : getTraversedChildren()) {
				if (child != null) {
					child.traverse(visitor);
				}
			}
		}
		if (visitChildren || endvisitAfterFalse()) {
			visitor.endvisit(this);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + start + "," + end + "]";
	}
}

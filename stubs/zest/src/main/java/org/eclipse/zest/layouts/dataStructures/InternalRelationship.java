// Stand-in for Zest 1.x: org.eclipse.zest.layouts.dataStructures.InternalRelationship, written from the callers in com.lanrira.studio.tools.
package org.eclipse.zest.layouts.dataStructures;

/**
 * A directed relationship between two nodes being laid out.
 */
public class InternalRelationship {
	private final InternalNode source;
	private final InternalNode destination;

	public InternalRelationship(InternalNode source, InternalNode destination) {
		this.source = source;
		this.destination = destination;
	}

	public InternalNode getSource() {
		return source;
	}

	public InternalNode getDestination() {
		return destination;
	}
}

// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.ast.references;

import org.eclipse.dltk.ast.expressions.Expression;

/** A name as written; toString gives the name. */
public class SimpleReference extends Expression {

	private final String name;

	public SimpleReference(int start, int end, String name) {
		super(start, end);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}

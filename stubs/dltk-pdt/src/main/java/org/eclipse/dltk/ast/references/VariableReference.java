// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.ast.references;

/** A variable; the name keeps its "$". */
public class VariableReference extends SimpleReference {

	public VariableReference(int start, int end, String name) {
		super(start, end, name);
	}
}

// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.ast.references;

public class TypeReference extends SimpleReference {

	public TypeReference(int start, int end, String name) {
		super(start, end, name);
	}
}

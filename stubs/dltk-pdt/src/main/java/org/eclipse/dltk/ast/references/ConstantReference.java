// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.ast.references;

/** A bare name used as a value, such as FOO or true. */
public class ConstantReference extends SimpleReference {

	public ConstantReference(int start, int end, String name) {
		super(start, end, name);
	}
}

// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import org.eclipse.dltk.ast.references.TypeReference;

/** A class or function name; the namespace part ("A\B" of "A\B\C") is null for plain names. */
public class FullyQualifiedReference extends TypeReference {

	private final String namespace;

	public FullyQualifiedReference(int start, int end, String name, String namespace) {
		super(start, end, name);
		this.namespace = namespace;
	}

	public String getNamespace() {
		return namespace;
	}
}

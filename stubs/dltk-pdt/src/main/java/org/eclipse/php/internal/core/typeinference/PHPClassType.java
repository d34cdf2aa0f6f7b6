// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.typeinference;

import org.eclipse.dltk.ti.types.IEvaluatedType;

/** A class or interface, by name (case-insensitive). */
public class PHPClassType implements IEvaluatedType {

	private final String typeName;

	public PHPClassType(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeName() {
		return typeName;
	}

	public boolean subtypeOf(IEvaluatedType type) {
		return type instanceof PHPClassType && typeName.equalsIgnoreCase(type.getTypeName());
	}

	@Override
	public String toString() {
		return typeName;
	}
}

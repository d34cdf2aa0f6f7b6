// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.evaluation.types;

import org.eclipse.dltk.ti.types.IEvaluatedType;

/** A primitive type, such as string or number. */
public class SimpleType implements IEvaluatedType {

	private final String name;

	public SimpleType(String name) {
		this.name = name;
	}

	public String getTypeName() {
		return name;
	}

	public boolean subtypeOf(IEvaluatedType type) {
		return type instanceof SimpleType && name.equals(type.getTypeName());
	}
}

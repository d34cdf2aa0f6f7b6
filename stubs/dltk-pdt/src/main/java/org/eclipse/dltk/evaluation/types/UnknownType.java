// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.evaluation.types;

import org.eclipse.dltk.ti.types.IEvaluatedType;

public class UnknownType implements IEvaluatedType {

	public static final UnknownType INSTANCE = new UnknownType();

	private UnknownType() {
	}

	public String getTypeName() {
		return "unknown";
	}

	public boolean subtypeOf(IEvaluatedType type) {
		return false;
	}
}

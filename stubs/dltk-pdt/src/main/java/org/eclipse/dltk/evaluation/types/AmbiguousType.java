// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.evaluation.types;

import org.eclipse.dltk.ti.types.IEvaluatedType;

/** One of several types, when the value may come from different places. */
public class AmbiguousType implements IEvaluatedType {

	private final IEvaluatedType[] possibleTypes;

	public AmbiguousType(IEvaluatedType[] possibleTypes) {
		this.possibleTypes = possibleTypes;
	}

	public IEvaluatedType[] getPossibleTypes() {
		return possibleTypes;
	}

	public String getTypeName() {
		final StringBuilder sb = new StringBuilder();
		for (final IEvaluatedType type : possibleTypes) {
			sb.append(sb.length() == 0 ? "" : "|").append(type.getTypeName());
		}
		return sb.toString();
	}

	public boolean subtypeOf(IEvaluatedType type) {
		return false;
	}
}

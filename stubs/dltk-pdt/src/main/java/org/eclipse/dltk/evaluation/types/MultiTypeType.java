// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.evaluation.types;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.dltk.ti.types.IEvaluatedType;

/** A declared union of types, such as "@return A|B". */
public class MultiTypeType implements IEvaluatedType {

	private final List<IEvaluatedType> types = new ArrayList<IEvaluatedType>();

	public void addType(IEvaluatedType type) {
		types.add(type);
	}

	public List<IEvaluatedType> getTypes() {
		return types;
	}

	public String getTypeName() {
		final StringBuilder sb = new StringBuilder();
		for (final IEvaluatedType type : types) {
			sb.append(sb.length() == 0 ? "" : "|").append(type.getTypeName());
		}
		return sb.toString();
	}

	public boolean subtypeOf(IEvaluatedType type) {
		return false;
	}
}

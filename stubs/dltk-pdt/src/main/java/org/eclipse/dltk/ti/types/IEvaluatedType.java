// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.ti.types;

public interface IEvaluatedType {

	String getTypeName();

	boolean subtypeOf(IEvaluatedType type);
}

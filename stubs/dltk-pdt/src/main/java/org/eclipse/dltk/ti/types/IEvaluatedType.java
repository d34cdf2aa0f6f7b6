// Stand-in for DLTK/PDT, written from the callers in 001_studio (not from DLTK or PDT source).
package org.eclipse.dltk.ti.types;

public interface IEvaluatedType {

	String getTypeName();

	boolean subtypeOf(IEvaluatedType type);
}

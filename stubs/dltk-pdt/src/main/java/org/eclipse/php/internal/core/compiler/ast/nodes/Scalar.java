// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import org.eclipse.dltk.ast.expressions.Expression;

/** A literal; string values keep their quotes as written. */
public class Scalar extends Expression {

	public static final int TYPE_INT = 0;
	public static final int TYPE_REAL = 1;
	public static final int TYPE_STRING = 2;

	private final int scalarType;
	private final String value;

	public Scalar(int start, int end, String value, int scalarType) {
		super(start, end);
		this.value = value;
		this.scalarType = scalarType;
	}

	public int getScalarType() {
		return scalarType;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}

// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.ast.declarations;

import org.eclipse.dltk.ast.statements.Statement;

/** A named declaration with its modifiers. */
public abstract class Declaration extends Statement {

	public static final int AccPublic = 1;
	public static final int AccPrivate = 2;
	public static final int AccProtected = 4;
	public static final int AccStatic = 8;
	public static final int AccFinal = 16;
	public static final int AccAbstract = 32;

	private final String name;
	private final int modifiers;

	protected Declaration(int start, int end, String name, int modifiers) {
		super(start, end);
		this.name = name;
		this.modifiers = modifiers;
	}

	public String getName() {
		return name;
	}

	public boolean isPrivate() {
		return (modifiers & AccPrivate) != 0;
	}

	public boolean isProtected() {
		return (modifiers & AccProtected) != 0;
	}

	public boolean isStatic() {
		return (modifiers & AccStatic) != 0;
	}

	public boolean isFinal() {
		return (modifiers & AccFinal) != 0;
	}

	public boolean isAbstract() {
		return (modifiers & AccAbstract) != 0;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + name + "[" + sourceStart() + "," + sourceEnd() + "]";
	}
}

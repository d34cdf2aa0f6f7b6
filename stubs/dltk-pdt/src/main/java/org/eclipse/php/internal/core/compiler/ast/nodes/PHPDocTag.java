// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.references.SimpleReference;

/**
 * One @param, @return or @var tag: its types as TypeReference nodes ("A|B" gives two) and, for
 * @param and @var, the variable as a VariableReference.
 */
public class PHPDocTag extends ASTNode {

	public static final int PARAM = 5;
	public static final int RETURN = 6;
	public static final int VAR = 12;

	private final int tagKind;
	private final SimpleReference[] references;

	public PHPDocTag(int start, int end, int tagKind, SimpleReference[] references) {
		super(start, end);
		this.tagKind = tagKind;
		this.references = references;
	}

	public int getTagKind() {
		return tagKind;
	}

	public SimpleReference[] getReferences() {
		return references;
	}
}

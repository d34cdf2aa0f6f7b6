// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.declarations.TypeDeclaration;

public class NamespaceDeclaration extends TypeDeclaration {

	private final boolean bracketed;

	public NamespaceDeclaration(int start, int end, String name, boolean bracketed, List<ASTNode> body) {
		super(start, end, name, 0, body);
		this.bracketed = bracketed;
	}

	public boolean isBracketed() {
		return bracketed;
	}
}

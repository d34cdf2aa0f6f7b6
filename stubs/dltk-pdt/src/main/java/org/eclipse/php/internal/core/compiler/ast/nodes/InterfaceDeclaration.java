// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.List;

import org.eclipse.dltk.ast.ASTListNode;
import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.declarations.TypeDeclaration;

public class InterfaceDeclaration extends TypeDeclaration {

	private final ASTListNode superClasses;
	private final PHPDocBlock doc;

	public InterfaceDeclaration(int start, int end, String name, ASTListNode superClasses, List<ASTNode> body, PHPDocBlock doc) {
		super(start, end, name, 0, body);
		this.superClasses = superClasses;
		this.doc = doc;
	}

	/** The extended interfaces, as TypeReference nodes. */
	public ASTListNode getSuperClasses() {
		return superClasses;
	}

	public PHPDocBlock getPHPDoc() {
		return doc;
	}
}

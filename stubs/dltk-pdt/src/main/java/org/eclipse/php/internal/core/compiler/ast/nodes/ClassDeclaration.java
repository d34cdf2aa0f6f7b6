// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.Collection;
import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.declarations.TypeDeclaration;
import org.eclipse.dltk.ast.references.TypeReference;

public class ClassDeclaration extends TypeDeclaration {

	private final TypeReference superClass;
	private final List<TypeReference> interfaces;
	private final PHPDocBlock doc;

	public ClassDeclaration(int start, int end, String name, int modifiers, TypeReference superClass, List<TypeReference> interfaces, List<ASTNode> body, PHPDocBlock doc) {
		super(start, end, name, modifiers, body);
		this.superClass = superClass;
		this.interfaces = interfaces;
		this.doc = doc;
	}

	public TypeReference getSuperClass() {
		return superClass;
	}

	public Collection<TypeReference> getInterfaceList() {
		return interfaces;
	}

	public PHPDocBlock getPHPDoc() {
		return doc;
	}
}

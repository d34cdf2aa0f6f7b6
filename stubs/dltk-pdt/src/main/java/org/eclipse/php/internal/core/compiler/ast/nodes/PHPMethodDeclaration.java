// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.declarations.MethodDeclaration;

/** A function, or a method when inside a type. */
public class PHPMethodDeclaration extends MethodDeclaration {

	private final List<FormalParameter> arguments;
	private final PHPDocBlock doc;

	public PHPMethodDeclaration(int start, int end, String name, int modifiers, List<FormalParameter> arguments, List<ASTNode> body, PHPDocBlock doc) {
		super(start, end, name, modifiers, arguments, body);
		this.arguments = arguments;
		this.doc = doc;
	}

	@Override
	public List<FormalParameter> getArguments() {
		return arguments;
	}

	public PHPDocBlock getPHPDoc() {
		return doc;
	}
}

// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.declarations.ModuleDeclaration;

/** A parsed PHP file, with the syntax errors found (parsing stops at the first one). */
public class PHPModuleDeclaration extends ModuleDeclaration {

	private final List<String> errors;

	public PHPModuleDeclaration(int length, List<ASTNode> statements, List<String> errors) {
		super(length, statements);
		this.errors = errors;
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}
}

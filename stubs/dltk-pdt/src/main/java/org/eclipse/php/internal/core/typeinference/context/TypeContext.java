// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.typeinference.context;

import org.eclipse.dltk.ast.declarations.ModuleDeclaration;
import org.eclipse.dltk.ast.declarations.TypeDeclaration;
import org.eclipse.dltk.core.ISourceModule;

/** The body of a class or interface (null for a global function's context). */
public class TypeContext extends FileContext {

	private final TypeDeclaration typeDeclaration;

	public TypeContext(ISourceModule sourceModule, ModuleDeclaration rootNode, TypeDeclaration typeDeclaration) {
		super(sourceModule, rootNode);
		this.typeDeclaration = typeDeclaration;
	}

	public TypeDeclaration getTypeDeclaration() {
		return typeDeclaration;
	}
}

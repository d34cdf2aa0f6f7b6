// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.typeinference.context;

import org.eclipse.dltk.ast.declarations.MethodDeclaration;
import org.eclipse.dltk.ast.declarations.ModuleDeclaration;
import org.eclipse.dltk.ast.declarations.TypeDeclaration;
import org.eclipse.dltk.core.ISourceModule;

/** The body of a function or method. */
public class MethodContext extends TypeContext {

	private final MethodDeclaration methodDeclaration;

	public MethodContext(ISourceModule sourceModule, ModuleDeclaration rootNode, TypeDeclaration typeDeclaration, MethodDeclaration methodDeclaration) {
		super(sourceModule, rootNode, typeDeclaration);
		this.methodDeclaration = methodDeclaration;
	}

	public MethodDeclaration getMethodDeclaration() {
		return methodDeclaration;
	}
}

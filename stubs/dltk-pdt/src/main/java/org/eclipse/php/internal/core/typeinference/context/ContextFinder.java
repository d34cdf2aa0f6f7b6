// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.typeinference.context;

import java.util.Stack;

import org.eclipse.dltk.ast.declarations.MethodDeclaration;
import org.eclipse.dltk.ast.declarations.ModuleDeclaration;
import org.eclipse.dltk.ast.declarations.TypeDeclaration;
import org.eclipse.dltk.core.ISourceModule;
import org.eclipse.dltk.ti.IContext;
import org.eclipse.php.internal.core.compiler.ast.visitor.PHPASTVisitor;

/**
 * Walks a module keeping the stack of enclosing contexts (file, type, method). A context is
 * pushed before visitGeneral sees its node, and popped at endvisit, or at once when visitGeneral
 * skips the node.
 */
public abstract class ContextFinder extends PHPASTVisitor {

	protected Stack<IContext> contextStack = new Stack<IContext>();
	private final ISourceModule sourceModule;
	private ModuleDeclaration rootNode;
	private final Stack<TypeDeclaration> typeStack = new Stack<TypeDeclaration>();

	public ContextFinder(ISourceModule sourceModule) {
		this.sourceModule = sourceModule;
	}

	public abstract IContext getContext();

	@Override
	public boolean visit(ModuleDeclaration node) throws Exception {
		rootNode = node;
		return enter(new FileContext(sourceModule, node), node);
	}

	@Override
	public boolean endvisit(ModuleDeclaration node) throws Exception {
		contextStack.pop();
		return true;
	}

	@Override
	public boolean visit(TypeDeclaration node) throws Exception {
		typeStack.push(node);
		final boolean result = enter(new TypeContext(sourceModule, rootNode, node), node);
		if (!result) {
			typeStack.pop();
		}
		return result;
	}

	@Override
	public boolean endvisit(TypeDeclaration node) throws Exception {
		typeStack.pop();
		contextStack.pop();
		return true;
	}

	@Override
	public boolean visit(MethodDeclaration node) throws Exception {
		return enter(new MethodContext(sourceModule, rootNode, typeStack.isEmpty() ? null : typeStack.peek(), node), node);
	}

	@Override
	public boolean endvisit(MethodDeclaration node) throws Exception {
		contextStack.pop();
		return true;
	}

	private boolean enter(IContext context, org.eclipse.dltk.ast.ASTNode node) throws Exception {
		contextStack.push(context);
		final boolean result = visitGeneral(node);
		if (!result) {
			contextStack.pop();
		}
		return result;
	}
}

package com.lanrira.studio.analysis.eclipse.pdt;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ti.IContext;

/**
 * Resolves PHP expression nodes to type names.
 */
public interface IPdtResolver {

	/**
	 * Returns the type name of the expression within the given inference context.
	 */
	String resolveExpressionNodeToTypeName(ASTNode expressionNode, IContext context);

	/**
	 * Releases what the resolver holds (its worker thread).
	 */
	void dispose();
}

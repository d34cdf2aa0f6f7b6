// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.visitor;

import org.eclipse.dltk.ast.ASTVisitor;
import org.eclipse.dltk.ast.declarations.MethodDeclaration;
import org.eclipse.dltk.ast.declarations.TypeDeclaration;
import org.eclipse.dltk.ast.expressions.Expression;
import org.eclipse.dltk.ast.references.ConstantReference;
import org.eclipse.dltk.ast.references.VariableReference;
import org.eclipse.dltk.ast.statements.Statement;
import org.eclipse.php.internal.core.compiler.ast.nodes.Assignment;
import org.eclipse.php.internal.core.compiler.ast.nodes.ClassDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.ClassInstanceCreation;
import org.eclipse.php.internal.core.compiler.ast.nodes.CloneExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.ConstantDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.FieldAccess;
import org.eclipse.php.internal.core.compiler.ast.nodes.Include;
import org.eclipse.php.internal.core.compiler.ast.nodes.InstanceOfExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.InterfaceDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.NamespaceDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPCallExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPFieldDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPMethodDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.PostfixExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.PrefixExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.StaticConstantAccess;
import org.eclipse.php.internal.core.compiler.ast.nodes.StaticFieldAccess;
import org.eclipse.php.internal.core.compiler.ast.nodes.StaticMethodInvocation;

/**
 * Typed overloads for the PHP nodes. Each default goes to the overload of its DLTK kind, so
 * visitGeneral still sees the node. Dispatch is by the node's exact class (ASTVisitor.visit(ASTNode)).
 */
public class PHPASTVisitor extends ASTVisitor {

	public boolean visit(ClassDeclaration s) throws Exception {
		return visit((TypeDeclaration) s);
	}

	public boolean endvisit(ClassDeclaration s) throws Exception {
		return endvisit((TypeDeclaration) s);
	}

	public boolean visit(InterfaceDeclaration s) throws Exception {
		return visit((TypeDeclaration) s);
	}

	public boolean endvisit(InterfaceDeclaration s) throws Exception {
		return endvisit((TypeDeclaration) s);
	}

	public boolean visit(NamespaceDeclaration s) throws Exception {
		return visit((TypeDeclaration) s);
	}

	public boolean endvisit(NamespaceDeclaration s) throws Exception {
		return endvisit((TypeDeclaration) s);
	}

	public boolean visit(PHPMethodDeclaration s) throws Exception {
		return visit((MethodDeclaration) s);
	}

	public boolean endvisit(PHPMethodDeclaration s) throws Exception {
		return endvisit((MethodDeclaration) s);
	}

	public boolean visit(PHPFieldDeclaration s) throws Exception {
		return visit((Statement) s);
	}

	public boolean endvisit(PHPFieldDeclaration s) throws Exception {
		return endvisit((Statement) s);
	}

	public boolean visit(ConstantDeclaration s) throws Exception {
		return visit((Statement) s);
	}

	public boolean endvisit(ConstantDeclaration s) throws Exception {
		return endvisit((Statement) s);
	}

	public boolean visit(Include s) throws Exception {
		return visit((Expression) s);
	}

	public boolean endvisit(Include s) throws Exception {
		return endvisit((Expression) s);
	}

	public boolean visit(InstanceOfExpression s) throws Exception {
		return visit((Expression) s);
	}

	public boolean visit(ClassInstanceCreation s) throws Exception {
		return visit((Expression) s);
	}

	public boolean visit(CloneExpression s) throws Exception {
		return visit((Expression) s);
	}

	public boolean visit(PHPCallExpression s) throws Exception {
		return visit((Expression) s);
	}

	public boolean visit(StaticMethodInvocation s) throws Exception {
		return visit((Expression) s);
	}

	public boolean visit(Assignment s) throws Exception {
		return visit((Expression) s);
	}

	public boolean visit(VariableReference s) throws Exception {
		return visit((Expression) s);
	}

	public boolean visit(ConstantReference s) throws Exception {
		return visit((Expression) s);
	}

	public boolean visit(FieldAccess s) throws Exception {
		return visit((Expression) s);
	}

	public boolean visit(StaticFieldAccess s) throws Exception {
		return visit((Expression) s);
	}

	public boolean visit(StaticConstantAccess s) throws Exception {
		return visit((Expression) s);
	}

	public boolean visit(PostfixExpression s) throws Exception {
		return visit((Expression) s);
	}

	public boolean visit(PrefixExpression s) throws Exception {
		return visit((Expression) s);
	}
}

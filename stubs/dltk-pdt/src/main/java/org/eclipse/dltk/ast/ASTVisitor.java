// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.ast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.dltk.ast.declarations.MethodDeclaration;
import org.eclipse.dltk.ast.declarations.ModuleDeclaration;
import org.eclipse.dltk.ast.declarations.TypeDeclaration;
import org.eclipse.dltk.ast.expressions.Expression;
import org.eclipse.dltk.ast.statements.Statement;

/**
 * Visitor base. visit(ASTNode)/endvisit(ASTNode) pick the overload whose parameter type is the
 * node's own class, or else its nearest superclass, among the public overloads of the visitor.
 * The overloads of the kinds below fall back to visitGeneral/endvisitGeneral.
 */
public class ASTVisitor {

	private static final Map<String, Method> OVERLOADS = new ConcurrentHashMap<String, Method>();

	public boolean visitGeneral(ASTNode node) throws Exception {
		return true;
	}

	public void endvisitGeneral(ASTNode node) throws Exception {
	}

	/**
	 * Picks a public overload by the node's runtime class through reflection, trying the nearest
	 * superclass first, and caches it per visitor class, name and node class. DLTK's own
	 * visit(ASTNode) only calls visitGeneral, and there each node reaches its typed overload
	 * through its own traverse.
	 */
	public boolean visit(ASTNode node) throws Exception {
		final Method method = findOverload("visit", node.getClass());
		return method == null ? visitGeneral(node) : (Boolean) invoke(method, node);
	}

	public boolean endvisit(ASTNode node) throws Exception {
		final Method method = findOverload("endvisit", node.getClass());
		if (method == null) {
			endvisitGeneral(node);
			return true;
		}
		return (Boolean) invoke(method, node);
	}

	public boolean visit(ModuleDeclaration s) throws Exception {
		return visitGeneral(s);
	}

	public boolean endvisit(ModuleDeclaration s) throws Exception {
		endvisitGeneral(s);
		return true;
	}

	public boolean visit(TypeDeclaration s) throws Exception {
		return visitGeneral(s);
	}

	public boolean endvisit(TypeDeclaration s) throws Exception {
		endvisitGeneral(s);
		return true;
	}

	public boolean visit(MethodDeclaration s) throws Exception {
		return visitGeneral(s);
	}

	public boolean endvisit(MethodDeclaration s) throws Exception {
		endvisitGeneral(s);
		return true;
	}

	public boolean visit(Statement s) throws Exception {
		return visitGeneral(s);
	}

	public boolean endvisit(Statement s) throws Exception {
		endvisitGeneral(s);
		return true;
	}

	public boolean visit(Expression s) throws Exception {
		return visitGeneral(s);
	}

	public boolean endvisit(Expression s) throws Exception {
		endvisitGeneral(s);
		return true;
	}

	private Method findOverload(String name, Class<?> nodeClass) {
		final String key = getClass().getName() + "#" + name + "#" + nodeClass.getName();
		Method result = OVERLOADS.get(key);
		if (result == null) {
			for (Class<?> c = nodeClass; c != null && c != ASTNode.class && result == null; c = c.getSuperclass()) {
				try {
					result = getClass().getMethod(name, c);
				} catch (final NoSuchMethodException e) {
					// try the superclass
				}
			}
			if (result == null) {
				return null;
			}
			result.setAccessible(true);
			OVERLOADS.put(key, result);
		}
		return result;
	}

	private Object invoke(Method method, ASTNode node) throws Exception {
		try {
			return method.invoke(this, node);
		} catch (final InvocationTargetException e) {
			final Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw (Error) cause;
		}
	}
}

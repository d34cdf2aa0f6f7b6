// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.Collections;
import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.declarations.Declaration;
import org.eclipse.dltk.ast.expressions.Expression;

/** One constant of a "const" statement (in a class or at top level). */
public class ConstantDeclaration extends Declaration {

	private final Expression constantValue;
	private final PHPDocBlock doc;

	public ConstantDeclaration(int start, int end, String name, Expression constantValue, PHPDocBlock doc) {
		super(start, end, name, 0);
		this.constantValue = constantValue;
		this.doc = doc;
	}

	public Expression getConstantValue() {
		return constantValue;
	}

	public PHPDocBlock getPHPDoc() {
		return doc;
	}

	@Override
	protected List<? extends ASTNode> getTraversedChildren() {
		return Collections.singletonList(constantValue);
	}
}

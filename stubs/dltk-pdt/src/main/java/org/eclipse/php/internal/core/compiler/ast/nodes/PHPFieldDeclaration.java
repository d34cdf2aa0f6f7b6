// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.Collections;
import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.declarations.Declaration;
import org.eclipse.dltk.ast.expressions.Expression;

/** One field of a field statement; the name keeps its "$". Fields with no access modifier are public. */
public class PHPFieldDeclaration extends Declaration {

	private final Expression variableValue;
	private final PHPDocBlock doc;

	public PHPFieldDeclaration(int start, int end, String name, int modifiers, Expression variableValue, PHPDocBlock doc) {
		super(start, end, name, modifiers);
		this.variableValue = variableValue;
		this.doc = doc;
	}

	public Expression getVariableValue() {
		return variableValue;
	}

	public PHPDocBlock getPHPDoc() {
		return doc;
	}

	@Override
	protected List<? extends ASTNode> getTraversedChildren() {
		return Collections.singletonList(variableValue);
	}
}

// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.Collections;
import java.util.List;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.declarations.Declaration;
import org.eclipse.dltk.ast.expressions.Expression;
import org.eclipse.dltk.ast.references.TypeReference;

/** A parameter; the name keeps its "$". */
public class FormalParameter extends Declaration {

	private final TypeReference parameterType;
	private final Expression initialization;

	public FormalParameter(int start, int end, String name, TypeReference parameterType, Expression initialization) {
		super(start, end, name, 0);
		this.parameterType = parameterType;
		this.initialization = initialization;
	}

	public TypeReference getParameterType() {
		return parameterType;
	}

	@Override
	protected List<? extends ASTNode> getTraversedChildren() {
		return Collections.singletonList(initialization);
	}
}

// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.typeinference;

import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.core.ISourceModule;

/** The callers only construct it. */
public class BindingUtility {

	public BindingUtility(ISourceModule sourceModule, ASTNode rootNode) {
	}
}

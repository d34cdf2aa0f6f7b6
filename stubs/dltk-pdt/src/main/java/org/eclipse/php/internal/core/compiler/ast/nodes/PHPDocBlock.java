// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.nodes;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.dltk.ast.ASTNode;

/** A "/** ... *&#47;" comment with its tags. */
public class PHPDocBlock extends ASTNode {

	private final List<PHPDocTag> tags;

	public PHPDocBlock(int start, int end, List<PHPDocTag> tags) {
		super(start, end);
		this.tags = tags;
	}

	public PHPDocTag[] getTags(int kind) {
		final List<PHPDocTag> result = new ArrayList<PHPDocTag>();
		for (final PHPDocTag tag : tags) {
			if (tag.getTagKind() == kind) {
				result.add(tag);
			}
		}
		return result.toArray(new PHPDocTag[result.size()]);
	}
}

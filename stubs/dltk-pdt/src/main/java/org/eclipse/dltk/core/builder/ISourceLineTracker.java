// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.core.builder;

public interface ISourceLineTracker {

	/** The 0-based line of the offset. */
	int getLineNumberOfOffset(int offset);
}

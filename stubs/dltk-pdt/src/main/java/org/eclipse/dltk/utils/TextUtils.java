// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.dltk.core.builder.ISourceLineTracker;

public class TextUtils {

	private TextUtils() {
	}

	/** Lines end at "\n", "\r\n" or "\r". */
	public static ISourceLineTracker createLineTracker(char[] source) {
		final List<Integer> starts = new ArrayList<Integer>();
		starts.add(0);
		for (int i = 0; i < source.length; i++) {
			if (source[i] == '\n' || (source[i] == '\r' && (i + 1 == source.length || source[i + 1] != '\n'))) {
				starts.add(i + 1);
			}
		}
		final int[] lineStarts = new int[starts.size()];
		for (int i = 0; i < lineStarts.length; i++) {
			lineStarts[i] = starts.get(i);
		}
		return new ISourceLineTracker() {
			public int getLineNumberOfOffset(int offset) {
				final int index = Arrays.binarySearch(lineStarts, offset);
				return index >= 0 ? index : -index - 2;
			}
		};
	}
}

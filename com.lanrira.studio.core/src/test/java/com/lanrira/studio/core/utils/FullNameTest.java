/*
 * Checks how FullName splits a full name at the last separator into a name and a path, keeping the
 * separator at the end of the path. It also checks that no separator, a null separator or char 0
 * leaves the whole string as the name and an empty path.
 */
package com.lanrira.studio.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class FullNameTest {

	@Test
	public void splitsAtTheLastSeparatorAndKeepsItInThePath() {
		// The last "." in "a.b.c" is at index 3, giving name "c" and path "a.b."; the
		// two-character separator "::" splits the same way.
		assertArrayEquals(new String[] {"c", "a.b."}, FullName.splitName("a.b.c", "."));
		assertArrayEquals(new String[] {"m", "\\Foo::"}, FullName.splitName("\\Foo::m", "::"));
		FullName fullName = FullName.fromFullNameAndSeparator("/proj/src/a.txt", "/");
		assertEquals("a.txt", fullName.getName());
		assertEquals("/proj/src/", fullName.getPath());
		assertEquals("/proj/src/a.txt", fullName.getFullName());
	}

	@Test
	public void withoutSeparatorTheWholeNameIsTheNameAndThePathIsEmpty() {
		assertArrayEquals(new String[] {"abc", ""}, FullName.splitName("abc", "/"));
		// With a null separator the "/" is not treated as one, so "a/b" stays whole.
		assertArrayEquals(new String[] {"a/b", ""}, FullName.splitName("a/b", null));
		assertArrayEquals(new String[] {"a.b", ""}, FullName.splitNameUsingChar("a.b", (char) 0));
		assertFalse(FullName.fromFullNameAndSeparator("abc", "/").hasPath());
	}
}

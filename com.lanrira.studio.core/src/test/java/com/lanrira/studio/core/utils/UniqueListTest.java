/*
 * Checks UniqueList, which rejects equal elements, and IdentityUniqueList, which rejects only the
 * same instance, through the List interface. The tests cover add and addAll results, streams,
 * indexOf, listIterator from an index, subList, and removal by index and by iterator.
 */
package com.lanrira.studio.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import org.junit.Test;

public class UniqueListTest {

	@Test
	public void rejectsEqualElementsInEveryState() {
		UniqueList<String> list = new UniqueList<String>();
		assertTrue(list.add("a"));
		// new String("a") is a distinct instance equal to "a", so the list rejects it by equals.
		assertFalse(list.add(new String("a")));
		assertTrue(list.add("b"));
		assertFalse(list.add("b"));
		// addAll returns false because every element is already present, and the order stays a, b.
		assertFalse(list.addAll(Arrays.asList("a", "b")));
		assertEquals(Arrays.asList("a", "b"), list.stream().collect(Collectors.toList()));
		assertTrue(list.remove("a"));
		assertEquals(1, list.size());
		assertEquals(0, list.indexOf("b"));
	}

	@Test
	public void identityListKeepsEqualButDistinctElements() {
		IdentityUniqueList<String> list = new IdentityUniqueList<String>();
		String a = "a";
		assertTrue(list.add(a));
		assertFalse(list.add(a));
		// The identity list accepts an equal but distinct instance, so it holds two elements.
		assertTrue(list.add(new String("a")));
		assertEquals(2, list.size());
		assertEquals(2, list.stream().count());
	}

	@Test
	public void listIteratorStartsAtTheGivenIndex() {
		for (List<String> list : Arrays.<List<String>>asList(new UniqueList<String>(), new IdentityUniqueList<String>())) {
			list.addAll(Arrays.asList("x", "y", "z"));
			// listIterator(2) over x, y, z is positioned before z, and z is the last element.
			ListIterator<String> iterator = list.listIterator(2);
			assertSame("z", iterator.next());
			assertFalse(iterator.hasNext());
		}
	}

	@Test
	public void removingDownToOneOrNoneGoesBackToTheCompactStates() {
		// Each list kind is emptied twice, first by index from the end and then through its
		// iterator, and must report empty both times.
		for (List<String> list : Arrays.<List<String>>asList(new UniqueList<String>(), new IdentityUniqueList<String>())) {
			list.addAll(Arrays.asList("x", "y"));
			// An empty range such as subList(1, 1) must give an empty view.
			assertTrue(list.subList(1, 1).isEmpty());
			list.remove(1);
			assertEquals("x", list.toArray(new String[0])[0]);
			list.remove(0);
			assertTrue(list.isEmpty());
			list.addAll(Arrays.asList("x", "y"));
			for (Iterator<String> iterator = list.iterator(); iterator.hasNext();) {
				iterator.next();
				iterator.remove();
			}
			assertTrue(list.isEmpty());
		}
	}
}

/*
 * Holds distinct non-null elements as both a List and a Set, keeping storage compact by state:
 * nothing when empty, the element itself when single, a List once two or more are added. Each
 * operation switches on state; add moves up from empty to single to list, and removals call
 * checkListSize to fall back to single or empty. In single state membership is decided by
 * reference (==), while in list state the List's contains, indexOf and remove compare with equals.
 * Index-based insertion, removeAll and retainAll throw UnsupportedOperationException.
 */
package com.lanrira.studio.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * List and Set implementation holding unique elements.
 * The elements in the list can NOT be null (for simplicity). 
 * An empty list is stored internally as null, a single element is stored directly.
 */
public class IdentityUniqueList<E> implements Set<E>, List<E> {
	
	/**
	 * Read only together with state: null, an E, or a List<E>; the setTo methods change both at
	 * once so they stay in step.
	 */
	protected Object storage = null;
	protected State state = State.empty;
	
	protected void setToEmpty() {
		storage = null;
		state = State.empty;
	}

	protected void setToSingle(E element) {
		storage = element;
		state = State.single;
	}
	
	protected void setToList(E element1, E element2) {
		List<E> newList = new ArrayList<E>(2);
		newList.add(element1);
		newList.add(element2);
		setToList(newList);
	}
	
	protected void setToList(List<E> list) {
		storage = list;
		state = State.list;
	}
	
	protected List<E> getStorageList() {
		// The casts are unchecked; the asserts, active only with -ea, are the only guard that
		// state matches storage.
		assert state==State.list;
		return (List<E>)storage;
	}

	protected E getStorageElement() {
		assert state==State.single;
		return (E)storage;
	}
	
	/**
	 * Keeps a shrinking list from staying in list state with fewer than two elements: size 0 drops
	 * to empty, size 1 stores the remaining element directly.
	 */
	protected void checkListSize() {
		assert state==State.list;
		List<E> list = getStorageList();
		int size = list.size();
		if (size == 0)
			setToEmpty();
		else if (size == 1)
			setToSingle(list.get(0));
	}
	
	// Set

	public boolean add(E element) {
		if (element == null)
			throw new NullPointerException("Nulls not allowed as members in UniqueList");
		// Null is rejected first, so storage == null still means empty. Example: adding a, then b,
		// then a again goes empty, single(a), list [a,b], and the last call returns false without
		// changing anything.
		switch (state) {
		case empty:
			setToSingle(element);
			return true;
		case single:
			if (storage == element) {
				return false;
			} else {
				setToList(getStorageElement(), element);
				return true;
			}
		default: {
			List<E> list = getStorageList();
			if (list.contains(element))
				return false;
			list.add(element);
			return true;
		}
		}
	}
	
	public boolean addAll(Collection<? extends E> elements) {
		if (elements == null || elements.size()==0)
			return false;
		if (elements.size() == 1)
			return add(elements.iterator().next());
		else {
			// Keep the previous state to restore it if adding fails
			Object prevStorage = null;
			State prevState = state;
			if (state == State.list) {
				// The list is copied because add changes it in place; empty and single storage is
				// only replaced, never changed, so keeping the reference is enough. Example: from
				// [a,b], addAll([c, null]) adds c, then add(null) throws and storage is restored
				// to a copy of [a,b].
				prevStorage = new ArrayList<E>(getStorageList());
			} else {
				prevStorage = storage;
			}
			try {
				boolean result = false;
				// |= rather than || keeps adding after the first success and reports whether any
				// element was new.
				for (E element : elements)
					result |= add(element);
				return result;
			} catch (RuntimeException re) {
				storage = prevStorage;
				state = prevState;
				throw re;
			}
		}
	}
	
	public void clear() {
		setToEmpty();
	}
	
	public boolean contains(Object object) {
		if (object == null)
			throw new NullPointerException("Nulls not allowed as members in UniqueList");
		switch (state) {
		case empty:
			return false;
		case single:
			if (object == storage)
				return true;
			else
				return false;
		default:
			return getStorageList().contains(object);
		}
	}

	public boolean containsAll(Collection<?> objects) {
		for (Object element : objects)
			if (!contains(element))
				return false;
		return true;
	}

	public boolean isEmpty() {
		if (state == State.empty)
			return true;
		else
			return false;
	}

	public Iterator<E> iterator() {
		switch (state) { 
		case empty:
			// A null element makes SingleObjectIterator start with hasNext false, giving an empty
			// iterator.
			return new SingleObjectIterator<E>(null);
		case single:
			return new SingleObjectIterator<E>(getStorageElement());
		default: {
			// Removing through the iterator ends in checkListSize, as remove() does.
			final List<E> list = getStorageList();
			final Iterator<E> listIterator = list.iterator();
			return new Iterator<E>() {
				public boolean hasNext() {
					return listIterator.hasNext();
				}

				public E next() {
					return listIterator.next();
				}

				public void remove() {
					listIterator.remove();
					// The check waits for the end of iteration so the list being walked stays the
					// storage while hasNext and next still use it; the identity test skips it if
					// storage has already been replaced.
					if (storage == list && !listIterator.hasNext())
						checkListSize();
				}
			};
		}
		}
	}

	public boolean remove(Object object) {
		if (object == null)
			throw new NullPointerException("Nulls not allowed as members in UniqueList");
		switch (state) {
		case empty:
			return false;
		case single:
			if (object == storage) {
				setToEmpty();
				return true;
			} else
				return false;
		default:
			// List.remove drops the first equal element; checkListSize runs only on success.
			boolean removed = getStorageList().remove(object);
			if (removed) {
				checkListSize();
			}
			return removed;
		}
	}

	public boolean removeAll(Collection<?> collection) {
		throw new UnsupportedOperationException();
	}

	public boolean retainAll(Collection<?> collection) {
		throw new UnsupportedOperationException();
	}

	public int size() {
		switch (state) {
		case empty:
			return 0;
		case single:
			return 1;
		default:
			return getStorageList().size();
		}
	}

	public Object[] toArray() {
		switch (state) {
		case empty:
			return new Object[0];
		case single:
			return new Object[] {storage};
		default:
			return getStorageList().toArray();
		}
	}

	public <T> T[] toArray(T[] array) {
		if (array == null)
			throw new NullPointerException();
		switch (state) {
		case empty:
			return array;
		case single:
			try {
				// A zero-length array is grown to length 1 with Arrays.copyOf, keeping its
				// component type; a longer array gets the element at 0 and null at 1, marking the
				// end as the Collection contract asks.
				if (array.length < 1) {
					// Simple and quick
					T[] result = java.util.Arrays.copyOf(array, 1);
					result[0] = (T)getStorageElement();
					return result;
				} else {
					array[0] = (T)getStorageElement();
					if (array.length > 1) {
						array[1] = null;
					}
					return array;
				}
			} catch (ClassCastException e) {
				throw new ArrayStoreException("UniqueList:toArray Type mismatch");
			}
		default:
			return getStorageList().toArray(array);
		}
	}
	
	// List 
	
	public void add(int index, E element) {
		throw new UnsupportedOperationException();
	}

	public boolean addAll(int index, Collection<? extends E> c) {
		throw new UnsupportedOperationException();
	}

	public E get(int index) {
		switch (state) {
		case empty:
			throw new IndexOutOfBoundsException();
		case single:
			if (index == 0)
				return getStorageElement();
			else
				throw new IndexOutOfBoundsException();
		default:
			return getStorageList().get(index);
		}
	}

	public int indexOf(Object o) {
		if (o == null)
			throw new NullPointerException("Nulls not allowed as members in UniqueList");
		switch (state) {
		case empty:
			return -1;
		case single:
			if (storage == o)
				return 0;
			else
				return -1;
		default:
			return getStorageList().indexOf(o);
		}
	}

	public int lastIndexOf(Object o) {
		if (o == null)
			throw new NullPointerException("Nulls not allowed as members in UniqueList");
		switch (state) {
		case empty:
			return -1;
		case single:
			if (storage == o)
				return 0;
			else
				return -1;
		default:
			return getStorageList().lastIndexOf(o);
		}
	}

	public ListIterator<E> listIterator() {
		switch (state) { 
		case empty:
			return new SingleObjectIterator<E>(null);
		case single:
			return new SingleObjectIterator<E>(getStorageElement());
		default:
			return getStorageList().listIterator();
		}
	}

	public ListIterator<E> listIterator(int index) {
		switch (state) { 
		case empty:
			return new SingleObjectIterator<E>(null);
		case single:
			if (index == 0)
				return new SingleObjectIterator<E>(getStorageElement());
			throw new IndexOutOfBoundsException();
		default:
			return getStorageList().listIterator(index);
		}
	}

	public E remove(int index) {
		switch (state) {
		case empty:
			throw new IndexOutOfBoundsException();
		case single:
			if (index == 0) {
				E result = getStorageElement();
				setToEmpty();
				return result;
			} else
				throw new IndexOutOfBoundsException();
		default:
			E removedElement = getStorageList().remove(index);
			checkListSize();
			return removedElement;
		}
	}

	public E set(int index, E element) {
		if (element == null)
			throw new NullPointerException("Nulls not allowed as members in UniqueList");
		switch (state) {
		case empty:
			throw new IndexOutOfBoundsException();
		case single:
			if (index == 0) {
				E prev = getStorageElement();
				// Only one element exists, so no duplicate check is needed and state stays single.
				storage = element;
				return prev;
			} else 
				throw new IndexOutOfBoundsException();
		default: {
			List<E> list = getStorageList();
			int existing = list.indexOf(element);
			// Putting an element back at its own index is allowed; in [a,b,c], set(0, c) finds c
			// at 2 and throws, while set(2, c) succeeds.
			if (existing != -1 && existing != index)
				throw new IllegalArgumentException("Duplicates not allowed as members in UniqueList");
			return list.set(index, element);
		}
		}
	}

	public List<E> subList(int fromIndex, int toIndex) {
		switch (state) {
		case empty:
			throw new IndexOutOfBoundsException();
		case single:
			// Valid ranges are (0,0) and (1,1), giving an empty list, and (0,1), giving a list
			// with the element.
			if (fromIndex >= 0 && fromIndex <= toIndex && toIndex <= 1) {
				List<E> result = new IdentityUniqueList<E>();
				if (toIndex > fromIndex)
					result.add(getStorageElement());
				return result;
			} else
				throw new IndexOutOfBoundsException();
		default: 
			if (fromIndex == toIndex) {
				List<E> result = new IdentityUniqueList<E>();
				// checks the range only
				getStorageList().subList(fromIndex, toIndex);
				return result;
			}
			IdentityUniqueList<E> result = new IdentityUniqueList<E>();
			// The result wraps a subList view, so it shares elements with this list and stays in
			// list state even for a one-element range; structural changes to this list afterwards
			// make the view throw ConcurrentModificationException when used.
			result.setToList(getStorageList().subList(fromIndex, toIndex));
			return result;
		}
	}

	// Extensions
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("{UniqueList: ");
		if (storage == null)
			result.append("-- empty --");
		else if (storage instanceof List) {
			List<E> col = getStorageList();
			for (E element : col)
				result.append(element).append(" ");
		} else {
			result.append(storage);
		}
		result.append("}");
		return result.toString();
	}
	
	// Inner classes
	
	protected enum State {
		empty,
		single,
		list
	}
	
	private class SingleObjectIterator<IE> implements ListIterator<IE> {
		
		/**
		 * currentElement null marks an empty iterator; atElement true means the cursor is before
		 * the element.
		 */
		IE currentElement = null;
		boolean atElement = true;
		
		protected SingleObjectIterator(IE element) {
			this.currentElement = element;
			this.atElement = element != null;
		}

		public boolean hasNext() {
			return atElement;
		}

		public IE next() {
			if (atElement) {
				atElement = false;
				return currentElement;
			}
			else
				throw new NoSuchElementException();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public void add(IE element) {
			throw new UnsupportedOperationException();
		}

		public boolean hasPrevious() {
			// Once next has returned the element, previous moves back before it; nextIndex and
			// previousIndex then report 1 and 0, and 0 and -1 before.
			return !atElement && currentElement != null;
		}

		public int nextIndex() {
			return atElement ? 0 : 1;
		}

		public IE previous() {
			if (atElement || currentElement == null)
				throw new NoSuchElementException();
			atElement = true;
			return currentElement;
		}

		public int previousIndex() {
			return atElement ? -1 : 0;
		}

		public void set(IE element) {
			throw new UnsupportedOperationException();
		}
		
	}

	/**
	 * Both Set and List give a default spliterator; this list is ordered and distinct.
	 */
	public java.util.Spliterator<E> spliterator() {
		// Spliterators.spliterator(Collection, int) reads this list's size and iterator.
		return java.util.Spliterators.spliterator(this, java.util.Spliterator.ORDERED | java.util.Spliterator.DISTINCT);
	}
}

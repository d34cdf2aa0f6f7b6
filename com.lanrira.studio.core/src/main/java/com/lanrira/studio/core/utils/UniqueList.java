package com.lanrira.studio.core.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A UniqueList class that is a both a collection and a list and which cannot
 *    contain duplicates or nulls.
 * It is smart about storage, storing 0 elements without needing a backing store,
 *    storage 1 element without a backing store, and 2+ using an internal list as... 
 *    the internal list.
 * @param <E> - the element type - must extend Object
 */
public class UniqueList<E> implements Set<E>, List<E> {

    // ===================================================================================================================== 
    // Element Storage Types and mechanism
    // ===================================================================================================================== 

    /**
     * State indicates the storage type and is represented by an enum
     */
    protected enum State {
        /**
         * The state, not the storage type, decides how storage is read. Storage is null only in
         * this state.
         */
        empty, // no elements - no memory allocated
        single, // a single element is in the list and stored in the storage variable
        list // a list of elements is stored in the storage variable & retrieved as a list using getStorageList()
    }

    /**
     * The storage mechanism where, depending on the state, either a single element 
     *   or a list of elements is stored
     */
    protected Object storage = null;

    /**
     * The list state
     */
    protected State state = State.empty;

    // ===================================================================================================================== 
    // Storage Accessor methods
    // ===================================================================================================================== 

    /**
     * Sets the internal state to empty
     */
    protected void setToEmpty() {
        this.storage = null;
        this.state = State.empty;
    }

    /**
     * Sets the internal state to a single element
     * @param element - the element
     */
    protected void setToSingle(E element) {
        this.storage = element;
        this.state = State.single;
    }

    /**
     * Sets the internal state to a list of 2 (this method is called when an add is done
     *   to a list with only a single element)
     * @param element1 - element in single state, will be first element in list
     * @param element2 - element to be added to the list
     */
    protected void setToList(E element1, E element2) {
        // Capacity 2 because the list starts with exactly the single element and the new one.
        List<E> newList = new ArrayList<E>(2);
        newList.add(element1);
        newList.add(element2);

        setToList(newList);
    }

    /**
     * Sets the internal state to a list, the passed list becoming the list wrapper
     * @param value - the list to use as the list wrapper
     */
    protected void setToList(List<E> value) {
        this.storage = value;
        this.state = State.list;
    }

    /**
     * Accessor for the list wrapper
     * @return list wrapper
     */
    @SuppressWarnings({ "cast", "unchecked" })
    protected List<E> getStorageList() {
        // Callers must check the state first. The cast is unchecked, so reading in the wrong state
        // would surface as a ClassCastException elsewhere.
        assert this.state == State.list;

        return (List<E>) storage;
    }

    /**
     * Accessor for the single element
     * @return the element
     */
    @SuppressWarnings({ "cast", "unchecked" })
    protected E getStorageElement() {
        // Callers must check the state first. In single state storage is never null, because add()
        // rejects nulls.
        assert this.state == State.single;

        return (E) storage;
    }

    /**
     * This is called when a removal of an element from a backing store occurs, to handle pruning
     *   to the most efficient storage mechanism...
     */
    protected void checkListSize() {
        // Only valid in list state, right after an element was removed from the backing list.
        assert this.state == State.list;
        List<E> list = getStorageList();
        int size = list.size();
        if (size == 0) {
            this.setToEmpty();
        }
        else if (size == 1) {
            // Collapsing keeps the rule that list state always holds two or more elements.
            // isEmpty() and toString() read only the state or storage, so an empty list in list
            // state would not look empty.
            this.setToSingle(list.get(0));
        }
    }

    // ===================================================================================================================== 
    // Overwridden Collection methods
    // ===================================================================================================================== 

    /**
     * Adds an element to the backing store
     * @param element - the element to be added
     * @return was the element added?
     */
    public boolean add(E element) {
        if (element == null) {
            // Nulls are rejected because a null storage marks the empty state and
            // SingleObjectIterator treats a null element as no element.
            throw new NullPointerException("Nulls not allowed as members in UniqueList");
        }

        // Work based on the state

        switch(state) {
            case empty:
                // Empty, simply store as a single element
                this.setToSingle(element);
                return true;

            case single:
                // Single element, if they are the same, don't add, if not add
                E singleElement = getStorageElement();
                // The stored element's equals decides duplication. An equal element returns false
                // and the list stays single. Otherwise the stored element becomes index 0 and the
                // new one index 1.
                if (this.storage.equals(element)) {
                    return false;
                }
                this.setToList(singleElement, element);
                return true;

            // The default label falls through to list handling, so any state other than empty or
            // single is read as a list.
            default:
            case list:
                // A list, go ahead and add if doesn't contain in the list.
                List<E> list = getStorageList();
                if (list.contains(element)) {
                    return false;
                }
                else {
                    list.add(element);
                    return true;
                }
        }
    }

    /**
     * Adds all the elements in a given collection to the BackingStore.  
     *   Note: only items not already there are added
     * @param collection - collection sources of elements to add
     * @return whether any changes were made as a result of the add operation
     */
    public boolean addAll(Collection<? extends E> collection) {
        // A null collection is treated like an empty one and changes nothing.
        if (collection == null || collection.size() == 0) {
            return false;
        }

        // As add can be done as one-at-a-time, as a special case
        // If only one destination, treat as a normal add - NOTE: as add handles uniqueness, don't need to
        //   explicitly test it, as it would take the same amount of effort to find out if the element
        //   is a duplicate as to do the add...
        if (collection.size() == 1) {
            // A null sole element throws NullPointerException from add() and leaves the list
            // unchanged.
            return add(collection.iterator().next());
        }

        // If not equal, need to check for duplicates one-at-a-time & copy-in.

        Object prevStorage = null;
        State prevState = this.state;
        if (this.state == State.list) {
            // To reset, only a new list is needed
            prevStorage = new ArrayList<E>(getStorageList());
        }
        else {
            // Either empty, or single - only need to save the storage
            prevStorage = this.storage;
        }

        // Now add all the source elements one-at-a-time...
        try {
            boolean result = false;
            for (E element : collection) {
                // Using |= keeps the loop going past duplicates. The result is true if at least
                // one element was new.
                result |= add(element);
            }
            return result;
        }
        catch (RuntimeException re) {
            // On error, "undo" additions by resetting content
            this.storage = prevStorage;
            this.state = prevState;
            throw re;
        }
    }

    /**
     * Clears the internal storage
     */
    public void clear() {
        setToEmpty();
    }

    /**
     * Tests if the contents of this list contains the specified object
     * @param o - the element to test for equality in the list
     * @return true if this list contains the element
     */
    public boolean contains(Object o) {
        // A null argument throws NullPointerException instead of returning false, as in add() and
        // remove().
        if (o == null) {
            throw new NullPointerException("Nulls not allowed as members in UniqueList");
        }

        switch(state) {
            case empty:
                // no content, by definition will not be deemed to contain anything
                return false;

            case single:
                // A single instance, just test it
                return o.equals(storage);

            default:
            case list:
                // Delegate to the the contains call for java.util.List
                return getStorageList().contains(o);
        }

    }
    /**
     * Tests whether the backing store contains all of the specified targets in the collection
     * @param collection - source of target elements to compare to
     * @return whether all of the target elements in collection are in the backing store
     */
    public boolean containsAll(Collection<?> collection) {
        // An empty collection gives true. A null element throws NullPointerException through
        // contains().
        for (Object element : collection) {
            if (!contains(element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Is there anything in this list?
     * @return if there is nothing in this list
     */
    public boolean isEmpty() {
        // Can only be true for empty status
        if (this.state == State.empty) {
            // This relies on the state alone, so removals must go through checkListSize() to leave
            // list state when the list empties.
            return true;
        }
        return false;
    }

    /**
     * Iterator for the contents of the list, all state types are accomodated
     * @return an iterator for the contents
     */
    public Iterator<E> iterator() {
        // Return a specific iterator based on the instance state...
        switch (state) {
            case empty:
                // For empty, use a single object iterator with a null value
                return this.new SingleObjectIterator<E>(null);

            case single:
                // There is a single element - use a single object iterator
                return this.new SingleObjectIterator<E>(getStorageElement());

            default:
            case list:
                // A list of objects - return the list's iterator, wrapped so removals prune storage
                return checkedListIterator(getStorageList());
        }
    }

    /**
     * Wraps the backing list's iterator so that removing through it ends in checkListSize()
     * @param list - the backing list
     * @return an iterator over the backing list
     */
    private Iterator<E> checkedListIterator(final List<E> list) {
        final Iterator<E> it = list.iterator();
        return new Iterator<E>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public E next() {
                return it.next();
            }

            public void remove() {
                it.remove();
                if (storage == list && !it.hasNext()) {
                    checkListSize();
                }
            }
        };
    }

    /**
     * Removes the element from the list (if it exists) - performing "cleanup" as appropraite
     * @param o - the candidate element to remove
     */
    public boolean remove(Object o) {
        if (o == null) {
            throw new NullPointerException("Nulls not allowed as members in UniqueList");
        }

        switch(state) {
            case empty:
                // don't need to clean up
                return false;

            case single:
                // Can just clear if the same
                if (o.equals(storage)) {
                    setToEmpty();
                    return true;
                }
                else {
                    return false;
                }

            default:
            case list:
                boolean removed = getStorageList().remove(o);
                // Went to a list, may be empty or set.
                if (removed == true) {
                    // For example, removing one of two elements leaves single state holding the
                    // other one.
                    checkListSize();
                }

                return removed;
        }
    }

    /**
     * UnsupportedOperation
     */
    public boolean removeAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * UnsupportedOperation
     */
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
            case list:
                return getStorageList().size();
        }
    }

    public Object[] toArray() {
        switch (state) {
            case empty:
                return new Object[0];

            case single:
                // A new one-element array is returned each call, so writing to it does not touch
                // this list.
                return new Object[] { storage };

            default:
            case list:
                return getStorageList().toArray();
        }
    }

    /**
     * Copies the contents into the passed array, or a new array if it has no room
     */
    @SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] destinationArray) {
        if (destinationArray == null) {
            // As expected in Collection
            throw new NullPointerException();
        }

        switch(state) {
            case empty:
                // Just return the passed array
                return destinationArray;

            case single:
                // Copy single
                try {
                    // A zero-length array is replaced by a new array of the same component type,
                    // of length one, holding the element.
                    if (destinationArray.length < 1) {
                        // If empty create
                        T[] result = (T[]) Array.newInstance(destinationArray.getClass().getComponentType(), 1);
                        result[0] = (T) this.getStorageElement();
                        return result;
                    }
                    else {
                        // Otherwise, point the value to the single content
                        destinationArray[0] = (T) this.getStorageElement();
                        if (destinationArray.length > 1) {
                            // As the Collection.toArray contract asks, the slot after the last
                            // element is set to null when the array has room.
                            destinationArray[1] = null;
                        }
                        return destinationArray;
                    }
                }
                catch(ClassCastException e) {
                    throw new ArrayStoreException("UniqueList:toArray Type mismatch");
                }
            default:
            case list:
                return getStorageList().toArray(destinationArray);
        }


    }

    // ===================================================================================================================== 
    // Overridden List methods
    // ===================================================================================================================== 

    public void add(int index, E element) {
        throw new UnsupportedOperationException();
    }

    public boolean addAll(int index, Collection<? extends E> collection) {
        throw new UnsupportedOperationException();
    }

    public E get(int index) {
        switch(state) {
            case empty:
                throw new IndexOutOfBoundsException();

            case single:
                // Only index 0 exists in single state. Any other index throws, matching the list's
                // size of 1.
                if (index == 0) {
                    return getStorageElement();
                }
                throw new IndexOutOfBoundsException();

            default:
            case list:
                return getStorageList().get(index);
        }
    }

    public int indexOf(Object o) {
        if (o == null) {
            throw new NullPointerException("Nulls not allowed as members in UniqueList");
        }
        
        switch(state) {
            case empty:
                // empty can't contain anything so any list won't contain
                return -1;
                
            case single:
                // storage is non-null in single state, so calling equals on it cannot throw.
                return (this.storage.equals(o) ? 0 : -1);
                
            default:
            case list:
                return getStorageList().indexOf(o);
        }
    }

    public int lastIndexOf(Object o) {
        if (o == null) {
            throw new NullPointerException("Nulls not allowed as members in UniqueList");
        }
        
        switch(state) {
            case empty:
                // empty can't contain anything so any list won't contain
                return -1;
                
            case single:
                return (this.storage.equals(o) ? 0 : -1);
                
            default:
            case list:
                return getStorageList().lastIndexOf(o);
        }
    }

    public ListIterator<E> listIterator() {
        switch (state) {
            case empty:
                // For empty, use a single object iterator with a null value
                return this.new SingleObjectIterator<E>(null);

            case single:
                // There is a single element - use a single object iterator
                return this.new SingleObjectIterator<E>(getStorageElement());

            default:
            case list:
                // A list of objects - simply return the list's iterator
                return getStorageList().listIterator();
        }
    }

    public ListIterator<E> listIterator(int index) {
        switch(state) {
            case empty:
                // Return single object iterator with no elements in list
                return this.new SingleObjectIterator<E>(null);
            case single:
                // Return single object iterator with array if index = 0, else index out of bounds...
                if (index == 0) {
                    return this.new SingleObjectIterator<E>(getStorageElement());
                }
                else {
                    throw new IndexOutOfBoundsException();
                }
            default:
            case list:
                // list case delegate to list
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
                }
                else {
                    throw new IndexOutOfBoundsException();
                }
                
            default:
            case list:
                E removedElement = getStorageList().remove(index);
                checkListSize();
                return removedElement;
        }
    }

    public E set(int index, E element) {
        if (element == null) {
            throw new NullPointerException("Nulls not allowed as members in UniqueList");
        }

        switch(state) {
            case empty:
                throw new IndexOutOfBoundsException();

            case single:
                if (index == 0) {
                    E prev = getStorageElement();
                    this.storage = element;  // don't have to change state, single handles it for any element.
                    return prev;
                }
                else {
                    throw new IndexOutOfBoundsException();
                }

            default:
            case list:
                List<E> list = getStorageList();
                int existing = list.indexOf(element);
                if (existing != -1 && existing != index) {
                    throw new IllegalArgumentException("Duplicates not allowed as members in UniqueList");
                }
                return list.set(index, element);
        }
    }

    /**
     * Returns a new UniqueList that is a subset of the full thing.
     * Equal indexes give an empty list.
     */
    public List<E> subList(int leftIndex, int rightIndex) {
        switch (state) {
            case empty:
                // Throw index out of bounds, not a valid case!
                throw new IndexOutOfBoundsException();

            case single:
                // Can only be a single element UniqueList in single state, and only if 0, 0 or 0, 1 passed
                if (leftIndex == 0 && (rightIndex == 0 || rightIndex == 1)) {
                    List<E> result = new UniqueList<E>();
                    if (rightIndex == 1) {
                        result.add(getStorageElement());
                    }
                    return result;
                }
                else {
                    // An error!
                    throw new IndexOutOfBoundsException();
                }

            default:
            case list:
                // Equal indexes give a new empty list. The backing list's subList() checks the
                // range.
                if (leftIndex == rightIndex) {
                    getStorageList().subList(leftIndex, rightIndex);
                    return new UniqueList<E>();
                }
                else {
                    // As delegated call to a java.util.List, user must pass the "limit" index
                    UniqueList<E> result = new UniqueList<E>();
                    // The result wraps the backing list's subList view, as List.subList defines
                    // it, so changes through either list show in the other. rightIndex is
                    // exclusive: (1, 3) gives elements 1 and 2.
                    result.setToList(this.getStorageList().subList(leftIndex, rightIndex));
                    return result;
                }
        }
    }

    // ===================================================================================================================== 
    // An iterator to iterate on a single element - no remove, add or set support
    // ===================================================================================================================== 

    /**
     * An iterator to iterate on a single element - no remove, add or set support
     * @param <IE> the type of element
     */
    private class SingleObjectIterator<IE> implements ListIterator<IE> {
        IE currentElement = null;
        /**
         * true means the cursor is before the element (index 0). false means it is past it (index
         * 1).
         */
        boolean atElement = true;

        /**
         * Constructor, hold onto the element
         * @param element - the single element the iterator is to return.
         */
        protected SingleObjectIterator(IE element) {
            this.currentElement = element;
            // A null element starts past the end, so next() throws NoSuchElementException straight
            // away.
            atElement = (element != null);
        }

        /**
         * Has data?
         */
        public boolean hasNext() {
            return atElement;
        }

        /**
         * Returns next data, else exception...
         */
        public IE next() {
            if (atElement) {
                atElement = false;
                return currentElement;
            }
            throw new NoSuchElementException();
        }

        /**
         * Not supported
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Not supported
         */
        public void add(IE element) {
            throw new UnsupportedOperationException();
        }

        /**
         * Have previous element?
         */
        public boolean hasPrevious() {
            return !atElement && currentElement != null;
        }

        /**
         * Next index in iterator
         */
        public int nextIndex() {
            // Gives 0 before the element and 1 after it, matching the ListIterator index
            // convention.
            return (atElement ? 0 : 1);
        }

        /**
         * Gets previous...
         */
        public IE previous() {
            if (atElement || currentElement == null) {
                throw new NoSuchElementException();
            }
            else {
                atElement = true;
                return currentElement;
            }
        }

        /**
         * Previous goes to -1 (not a real index)
         */
        public int previousIndex() {
            // Gives -1 before the element, as ListIterator requires at the start of a list.
            return (atElement ? -1 : 0);
        }

        /**
         * unsupported
         */
        public void set(IE element) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Dump out the contents of the list as a string in the form:
     * {UniqueList: }... 
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("{UniqueList: ");
        // This checks storage rather than state. A List is printed element by element, each
        // followed by a space, for example "{UniqueList: a b }".
        if (this.storage == null) {
            result.append("-- empty --");
        }
        else if (this.storage instanceof List) {
            for (Iterator<E> it = getStorageList().iterator(); it.hasNext(); ) {
                E element = it.next();
                result.append(element).append(" ");
            }
        }
        else {
            result.append(this.storage);
        }
        result.append("}");
        return result.toString();
    }

    /**
     * Both Set and List give a default spliterator; this list is ordered and distinct.
     */
    public java.util.Spliterator<E> spliterator() {
        return java.util.Spliterators.spliterator(this, java.util.Spliterator.ORDERED | java.util.Spliterator.DISTINCT);
    }
}

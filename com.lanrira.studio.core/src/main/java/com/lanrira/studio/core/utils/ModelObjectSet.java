/*
 * Set of model objects kept in insertion order in an ArrayList, where two objects count as the
 * same when getId returns the same int. add, contains and remove scan the whole list linearly;
 * retainAll throws UnsupportedOperationException.
 */
package com.lanrira.studio.core.utils;

import com.lanrira.studio.core.model.IModelObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

@SuppressWarnings("serial")
public class ModelObjectSet<M extends IModelObject> implements Set<M> {
	
    private static final long serialVersionUID = -6339042273438164120L;
    private final ArrayList<M> data;
    
    public ModelObjectSet() {
    	data = new ArrayList<M>();
    }

    public ModelObjectSet(int initialSize) {
    	data = new ArrayList<M>(initialSize);
    }
    
    /**
     * Returns the live backing list, not a copy; elements added through it skip add's id check.
     */
    public ArrayList<M> getData() {
		return data;
	}
    
	public boolean add(M modelObject) {
		boolean result = false;
		// Null is ignored and reported as false; an object whose id is already held is not added,
		// even if it is a different instance. Example: with ids 4 and 9 held, adding another
		// object with id 9 returns false.
		if (modelObject != null) {
			int newId = modelObject.getId();
			boolean found = false;
			for (IModelObject element : data) {
				if (element.getId() == newId) {
					found = true;
					break;
				}
			}
			if (!found) {
				result = data.add(modelObject);
			}
		}
		return result;
	}

	public boolean addAll(Collection<? extends M> modelObjects) {
		boolean result = false;
		for (M modelObject : modelObjects) {
			result |= add(modelObject);
		}
		return result;
	}

	public void clear() {
		data.clear();
	}

	public boolean contains(Object o) {
		boolean result = false;
		// Objects that are not model objects are never contained.
		if (o instanceof IModelObject) {
			int searchedId = ((IModelObject)o).getId();
			for (IModelObject element : data) {
				if (element.getId() == searchedId) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public boolean containsAll(Collection<?> objects) {
		boolean result = false;
		// A null collection gives false and an empty one true; &= checks every element even after
		// a miss.
		if (objects != null) {
			result = true;
			for (Object object : objects) {
				result &= contains(object);
			}
		}
		return result;
	}

	public boolean isEmpty() {
		return data.isEmpty();
	}

	public Iterator<M> iterator() {
		return data.iterator();
	}

	public boolean remove(Object object) {
		boolean result = false;
		if (object instanceof IModelObject) {
			int searchedId = ((IModelObject)object).getId();
			// index counts the elements passed, so on a match it points at the first element with
			// that id, which is then removed by position.
			int index = 0;
			for (IModelObject element : data) {
				if (element.getId() == searchedId) {
					result = true;
					break;
				}
				index ++;
			}
			if (result) {
				data.remove(index);
			}
		}
		return result;
	}

	public boolean removeAll(Collection<?> objects) {
		boolean result = false;
		if (objects != null) {
			for (Object object : objects) {
				result |= remove(object);
			}
		}
		return result;
	}

	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	public int size() {
		return data.size();
	}

	public Object[] toArray() {
		return data.toArray();
	}

	public <T> T[] toArray(T[] a) {
		return data.toArray(a);
	}
	
	
}

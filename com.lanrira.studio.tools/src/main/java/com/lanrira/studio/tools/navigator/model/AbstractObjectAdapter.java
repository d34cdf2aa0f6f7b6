/*
 * Supplies shared behaviour for navigator adapters that wrap one model object. Titles, image and
 * source range come from a pluggable label provider, and visual data is disposed together with the
 * adapter. The hierarchy level is derived from the parent chain and cached until the parent or own
 * level changes. Associated objects, supplied by subclasses, can be walked depth-first with all
 * their sub-objects through SubObjectsIterator, either copied into a list or read lazily. Equality
 * and matching compare the adapter class and the wrapped object.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.tools.common.IDisposable;
import com.lanrira.studio.tools.control.SourceRange;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;

import org.eclipse.swt.graphics.Image;

public abstract class AbstractObjectAdapter implements IObjectAdapter, INavigatorObject,
		IHierarchicalObjectAdapter {

	/**
	 * Marks calculatedLevel as not yet computed.
	 */
	protected static final int NO_LEVEL = -999;

	/**
	 * Iterator over items associated with provided navigator object and its sub-objects.
	 *
	 */
	protected static class SubObjectsIterator implements Iterator<INavigatorObject> {

		/**
		 * Open iterators with the innermost list on top; a list is pushed only when non-empty and
		 * popped once exhausted, so every stacked iterator has an element left and hasNext only
		 * tests for an empty stack.
		 */
		Stack<Iterator<INavigatorObject>> iterators = new Stack<Iterator<INavigatorObject>>();

		public SubObjectsIterator(INavigatorObject mainObject) {
			if (mainObject != null) {
				// The main object's associated objects are the starting points; the main object
				// itself is never returned.
				pushList(mainObject.getAssociatedObjects());
			}
		}

		private void pushList(List<? extends INavigatorObject> objects) {
			if (objects != null && !objects.isEmpty()) {
				// The cast lets lists of any INavigatorObject subtype share one stack; their
				// iterators are only read.
				iterators.push((Iterator<INavigatorObject>) objects.iterator());
			}
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			return !iterators.isEmpty();
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		public INavigatorObject next() {
			INavigatorObject result = null;
			if (iterators.isEmpty()) {
				throw new NoSuchElementException();
			}
			Iterator<INavigatorObject> currIterator = iterators.peek();
			assert currIterator.hasNext();
			// The exhausted iterator is popped before the item's sub-objects are pushed, so
			// children come right after their parent and before its later siblings: for A with
			// sub-objects A1 and A2 and a sibling B, the order is A, A1, A2, B.
			result = currIterator.next();
			if (!currIterator.hasNext()) {
				iterators.pop();
			}
			pushList(result.getSubObjects());
			return result;
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		public void remove() {
			// Removal is not supported by this read-only walk.
			throw new UnsupportedOperationException();
		}

	}

	protected Object object = null;

	// Parent object questionably set for all adapters. 
	private IHierarchicalObjectAdapter parentObject = null;

	// Level of the adapter in the hierarchy, used when there is no parent object. 
	protected int level = 0;

	// Calculated hierarchy level. Invalid if the 'parentObject' is changed.
	private int calculatedLevel = NO_LEVEL;
			
	protected IObjectLabelProvider labelProvider = null;

	protected Object visualData = null;

	protected boolean selected = false;

	/**
	 * Either argument may be null; isValid then reports false for a null object, and the title,
	 * image and source range getters return null without a label provider.
	 */
	protected AbstractObjectAdapter(Object object, IObjectLabelProvider labelProvider) {
		this.object = object;
		this.labelProvider = labelProvider;
	}

	public Object getObject() {
		return object;
	}

	public String[] getTitles(DisplayRoleEnum displayRole) {
		if (labelProvider == null) {
			return null;
		}
		return labelProvider.getTitles(displayRole, this);
	}

	public int getLevel() {
		if (calculatedLevel == NO_LEVEL) {
			// A root uses its own level and a child uses one more than its parent; for example, a
			// root set to 0 gives its child 1 and its grandchild 2. The cache is cleared only by
			// setLevel or setParentObject on this adapter.
			calculatedLevel = (parentObject == null) ? level : 1 + parentObject.getLevel();
		}
		return calculatedLevel;
	}

	public void setLevel(int level) {
		// The own level counts only when there is no parent, hence the assertion.
		assert parentObject == null;
		this.level = level;
		calculatedLevel = NO_LEVEL;
	}

	public Image getImage() {
		if (labelProvider == null)
		{
			return null;
		}
		return labelProvider.getImage(this);
	}

	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Object getVisualData() {
		return visualData;
	}
	public void setVisualData(Object visualData) {
		this.visualData = visualData;
	}

	public void dispose() {
		// Visual data is disposed only when it implements IDisposable, but the reference is
		// dropped in every case.
		if (visualData instanceof IDisposable) {
			((IDisposable)visualData).dispose();
		}
		visualData = null;
	}

	public void setLabelProvider(IObjectLabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	public SourceRange getSourceRange() {
		if (labelProvider == null)
		{
			return null;
		}
		return labelProvider.getSourceRange(this);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("<").append(getClass().getSimpleName()).append(" for object: ")
			.append(object).append(">");
		return result.toString();
	}

	public List<? extends INavigatorObject> getAssociatedObjectsWithSubObjects() {
		List<INavigatorObject> result = null;
		List<? extends INavigatorObject> hierarchcalList = getAssociatedObjects();
		// Returns null rather than an empty list when there are no associated objects; otherwise
		// the list holds the associated objects and all their sub-objects in depth-first order.
		if (hierarchcalList == null || hierarchcalList.isEmpty()) {
			return result;
		} else {
			result = new LinkedList<INavigatorObject>();
			Iterator<? extends INavigatorObject> iterator = new SubObjectsIterator(this);
			// Copy entire list of result of next method
			// NOTE: this may not be very good idea, since it will be affect with lazy fetched objects
			while (iterator.hasNext()) {
				result.add(iterator.next());
			}
			return result;
		}
	}

	public Iterator<INavigatorObject> getAssociatedObjectsHierarchyIterator() {
		Iterator<INavigatorObject> result = null;
		List<? extends INavigatorObject> hierarchcalList = getAssociatedObjects();
		if (hierarchcalList == null || hierarchcalList.isEmpty()) {
			// A shared empty iterator instead of null, so the result can always be looped over.
			result = EMPTY_ITERATOR;
		} else {
			result = new SubObjectsIterator(this);
		}
		return result;
	}

	/**
	 * Stateless, so one instance serves every adapter.
	 */
	private static final Iterator<INavigatorObject> EMPTY_ITERATOR = new Iterator<INavigatorObject>() {

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public INavigatorObject next() {
			throw new NoSuchElementException();
		}

		public boolean hasNext() {
			return false;
		}
	};

	@Override
	public boolean equals(Object obj) {
		// Identity first; otherwise both must be of exactly the same class and wrap equal objects,
		// so adapters of different subclasses around one object are never equal.
		boolean result = super.equals(obj);
		if (!result) {
			result = obj != null && obj.getClass() == this.getClass();
			if (result) {
				Object myObject = getObject();
				Object otherObject = ((AbstractObjectAdapter)obj).getObject();
				result = myObject == null ? 
						otherObject == null : myObject.equals(otherObject);
			}
		}
		
		return result;
	}

	@Override
	public int hashCode() {
		// Model objects are equal by id and have no matching hashCode, so only the classes that
		// equals requires to match are hashed.
		Object myObject = getObject();
		// Adapters of one class wrapping objects of one class all share a hash value.
		return getClass().hashCode() * 31 + (myObject == null ? 0 : myObject.getClass().hashCode());
	}

	/**
	 * Asserts whether underlying object is still valid.
	 */
	public boolean isValid() {
		// assume valid unless main object is null.
		if (object != null) {
			// Only a null wrapped object makes the adapter invalid here.
			return true;
		} else {
			return false;
		}
	}

	public IHierarchicalObjectAdapter getParentObject() {
		return parentObject;
	}

	public void setParentObject(IHierarchicalObjectAdapter parentObject) {
		this.parentObject = parentObject;
		// Invalidates the cached level of this adapter only, not of its descendants.
		calculatedLevel = NO_LEVEL;
	}

	public void addSubObject(IObjectAdapter subObject) {
		// Callers get UnsupportedOperationException unless a subclass overrides this.
		throw new UnsupportedOperationException();
	}

	/**
	 * Adapters that fetch associations lazily override this to report a pending fetch.
	 */
	public boolean requiresAsyncFetch() {
		return false;
	}

	public boolean isRecoverable() {
		return false;
	}

	public INavigatorObject recover() {
		return null;
	}

	public boolean matchesObject(INavigatorObject anotherObject) {
		boolean result = true;
		// Different adapter classes never match.
		if (anotherObject == null || getClass() != anotherObject.getClass()) {
			result = false;
		} else {
			Object otherObject = ((AbstractObjectAdapter)anotherObject).object;
			// Identical wrapped objects, including two nulls, match at once; a single null or
			// differing object classes never match.
			if (object != otherObject) {
				if (otherObject == null || object == null || object.getClass() != otherObject.getClass()) {
					result = false;
				} else {
					// Otherwise the subclass decides; the default doMatchMainObject returns false,
					// so two distinct objects match only when a subclass says so.
					result = doMatchMainObject(otherObject);
				}
			}
		}
		return result;
	}

	protected boolean doMatchMainObject(Object otherObject) {
		return false;
	}
	
}

/*
 * Supplies a JFace structured viewer with a flat array built from the current input's associated
 * objects, each followed depth-first by its sub-objects. The array is built once per input and
 * cached. inputChanged and dispose both dispose the cached elements and the input itself before
 * clearing them, so the next getElements call builds a fresh array.
 */
package com.lanrira.studio.tools.navigator.model;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class NavigatorContentProvider implements IStructuredContentProvider {

	transient private final Log logger = LogFactory.getLog(getClass());

	private INavigatorObject currentInput = null;

	private Object[] currentInputElements = null;

	public Object[] getElements(Object inputElement) {
		// Elements come from currentInput, not from inputElement, and the result stays cached
		// until changeInput or disposeElements clears it.
		if (currentInputElements == null) {
			currentInputElements = generateElements(inputElement);
		}
		return currentInputElements;
	}

	public Object[] generateElements(Object inputElement) {
		if (currentInput == null) {
			return new INavigatorObject[0];
		}
		List<INavigatorObject> hierarchcalList = (List<INavigatorObject>) currentInput
				.getAssociatedObjects();
		if (hierarchcalList == null || hierarchcalList.isEmpty()) {
			return new INavigatorObject[0];
		}
		List<INavigatorObject> flatList = new LinkedList<INavigatorObject>();
		flattenList(hierarchcalList, flatList);
		Object resultArray[] = new Object[flatList.size()];
		flatList.toArray(resultArray);
		return resultArray;
	}

	private void flattenList(List<INavigatorObject> hierarchcalList,
			List<INavigatorObject> flatList) {
		for (INavigatorObject object : hierarchcalList) {
			// A node's sub-objects are visited only after the node itself is added, giving
			// parent-then-children order such as A, A1, A2, B.
			if (flatList.add(object)) {
				List<INavigatorObject> subObjects = (List<INavigatorObject>) object
						.getSubObjects();
				if (subObjects != null && !subObjects.isEmpty()) {
					flattenList(subObjects, flatList);
				}
			}
		}
	}

	public void dispose() {
		disposeElements();
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// changing selection - dispose
		if (newInput instanceof INavigatorObject) {
			INavigatorObject newNavigatorObject = (INavigatorObject) newInput;
			// Passing the same object again keeps the cached elements and does not dispose the
			// current input.
			if (newNavigatorObject != currentInput) {
				viewer.setSelection(null);
				changeInput(newNavigatorObject);
			}
		} else if (newInput == null) {
			changeInput(null);
		} else {
			if (logger.isWarnEnabled()) {
				logger.warn("inputChanged: wrong type of input: " + newInput);
			}
		}
	}

	private void changeInput(INavigatorObject newNavigatorObject) {
		// Disposal must run before the new input is assigned, because disposeElements also
		// disposes and nulls currentInput.
		disposeElements();
		currentInput = newNavigatorObject;
		currentInputElements = null;
	}

	private void disposeElements() {
		if (currentInputElements != null) {
			for (Object element : this.currentInputElements) {
				((INavigatorObject) element).dispose();
			}
			currentInputElements = null;
		}
		if (currentInput != null) {
			currentInput.dispose();
			currentInput = null;
		}
	}

}

package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.navigator.model.INavigatorObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Instances of this class represent the valid path of actively selected elements inside the navigator.
 * 
 * Utility class used to store input for all views / columns in the view part; with the parent-view first in the list.
 */
public class NavigatorInput {
	private List<INavigatorObject> elements = null;

	public NavigatorInput() {
		elements = new LinkedList<INavigatorObject>();
	}

	public NavigatorInput(int size) {
		elements = new ArrayList<INavigatorObject>(size);
	}

	/**
	 * Keeps only the leading run of panes that can be added. It stops at the first pane that is
	 * hidden or has no input. It also stops if the first input is not recoverable.
	 */
	public NavigatorInput(List<NavigatorPane> panes) {
		elements = new ArrayList<INavigatorObject>(panes.size());
		for (NavigatorPane currPane : panes) {
			if (!addInputFromView(currPane))
				break;
		}
	}

	/**
	 * Returns false when nothing was added, which ends the loop in the list constructor.
	 */
	public boolean addInputFromView(NavigatorPane pane) {
		boolean result = false;
		assert (pane != null);

		if (pane.isVisible()) {
			INavigatorObject inputElement = pane.getInputElement();

			if (inputElement != null) {
				/**
				 * Because we have to have the first element always recoverable, we  don't add empty elements if they are not
				 * recoverable
				 */
				if (elements.isEmpty()) {
					if (inputElement.isRecoverable())
						result = elements.add(inputElement);
				} else
					result = elements.add(inputElement);
			}
		}

		return result;
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public INavigatorObject getRecoveredFirstElement() {
		INavigatorObject result = null;
		if (!elements.isEmpty()) {
			INavigatorObject firstElement = elements.get(0);
			assert firstElement.isRecoverable();
			// Returns the recovered object rather than the stored one, or null when there are no
			// elements.
			result = firstElement.recover();
		}
		return result;
	}

	public INavigatorObject getSelectedElementForView(int viewIndex) {
		INavigatorObject result = null;

		// The selection shown in view i is the input of view i+1. For example, with 3 elements,
		// views 0 and 1 get elements 1 and 2, and view 2 gets null.
		if ((viewIndex >= 0) && (viewIndex < elements.size() - 1))
			result = elements.get(viewIndex + 1);

		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		if (isEmpty())
			sb.append("{NavigatorInput, empty}");
		else
			sb.append("{NavigatorInput: ").append(elements).append("}");

		return sb.toString();
	}
}

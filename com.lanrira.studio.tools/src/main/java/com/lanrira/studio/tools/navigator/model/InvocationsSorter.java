/*
 * Sorts the passed list in place and returns that same list, so callers see the new order; every
 * element must be an ILocatableAdapter or the comparator's cast throws.
 */
package com.lanrira.studio.tools.navigator.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts outgoing invocation associations so they would appear by order in the
 * code of the caller.
 */
public class InvocationsSorter extends AbstractObjectOrganizer {

	@Override
	protected List<? extends IObjectAdapter> organizeObjects(
			List<? extends IObjectAdapter> objects) {
		Collections.sort(objects, new Comparator<IObjectAdapter>() {

			public int compare(IObjectAdapter obj1, IObjectAdapter obj2) {
				ILocatableAdapter adapter1 = (ILocatableAdapter) obj1;
				ILocatableAdapter adapter2 = (ILocatableAdapter) obj2;
				// Resources are compared by id first, and only adapters from different resources
				// fall back to ordering by full name.
				if(adapter1.getSourceResource().getId() != adapter2.getSourceResource().getId()) {
					return adapter1.getSourceResource().getFullName().
							compareTo(adapter2.getSourceResource().getFullName());
				}
				// Within one resource, start positions 40 and 12 give 28, so the adapter at 12
				// sorts first.
				return adapter1.getSourceStartPosition() -
				  adapter2.getSourceStartPosition();
			}
		});
		return objects;
	}

}

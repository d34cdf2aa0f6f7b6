/*
 * Orders component adapters by source start position, then by name, then by type name.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.model.IComponent;

import java.util.Comparator;

public class ComponentsInResourceSorter extends AbstractObjectSorter {

	@Override
    protected Comparator<IObjectAdapter> createComparator() {
	    return new Comparator<IObjectAdapter>(){

			@Override
            public int compare(IObjectAdapter o1, IObjectAdapter o2) {
	            int result = 0;
	            if(o1 instanceof ComponentAdapter && o2 instanceof ComponentAdapter){
					IComponent comp1 = ((ComponentAdapter) o1).getComponent();
					IComponent comp2 = ((ComponentAdapter) o2).getComponent();

					// For example, starts 40 and 12 give 28, so the second component sorts first.
					result = comp1.getSourceStartPosition() - comp2.getSourceStartPosition();
					
					if(result == 0){
						result = comp1.getName().compareTo(comp2.getName());
					}

					if(result == 0){
						result = comp1.getType().getName().compareTo(comp2.getType().getName());
					}
				}
				else{
					// A pair that is not two component adapters is logged and compares as equal.
					logger.error("Sorting wrong type of objects: " + o1 + ", " + o2);
				}

	            return result;
            }};
    }
}

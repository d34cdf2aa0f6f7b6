/*
 * Sorts adapter lists in place with a comparator that each subclass supplies once, when the sorter
 * is constructed.
 */
package com.lanrira.studio.tools.navigator.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractObjectSorter extends AbstractObjectOrganizer {
    
    private Comparator<IObjectAdapter> comperator = null;
    
    public AbstractObjectSorter() {
        // This runs inside the superclass constructor, before subclass field initializers, so
        // createComparator must not rely on subclass fields.
        comperator = createComparator();
    }
    
    /**
     * Creates the comparator to use for this sorter.
     * @return a comparator object
     */
    protected abstract Comparator<IObjectAdapter> createComparator();

    @Override
    public List<? extends IObjectAdapter> organizeObjects(List<? extends IObjectAdapter> objects) {
        Collections.sort(objects, comperator);
        return objects;
    }

}

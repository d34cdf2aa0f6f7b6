/*
 * Orders association adapters by the full name of the component each one shows.
 */
package com.lanrira.studio.tools.navigator.model;

import java.util.Comparator;

public class AssociationsSorter extends AbstractObjectSorter
{
    private class AssociationAdapterComperator implements Comparator<IObjectAdapter>
    {

	public int compare(IObjectAdapter o1, IObjectAdapter o2)
	{
	    if (o1 instanceof AssociationAdapter && o2 instanceof AssociationAdapter)
	    {
                String name1 = ((AssociationAdapter)o1).getComponent().getFullName();
                String name2 = ((AssociationAdapter)o2).getComponent().getFullName();
                // Plain String.compareTo, so the order is case-sensitive: "B" sorts before "a".
                return name1.compareTo(name2);
	    }
	    // Any pair that is not two association adapters is logged and reported as equal (0).
	    logger.error("Sorting wrong type of objects: " + o1 + ", " + o2);
	    return 0;
	}
    }
    
    @Override
    protected Comparator<IObjectAdapter> createComparator()
    {
	return new AssociationAdapterComperator();
    }
}

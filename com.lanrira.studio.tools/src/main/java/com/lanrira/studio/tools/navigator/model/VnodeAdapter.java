/*
 * Holds a navigator node's child adapters and decides, by comparing their count with a threshold,
 * whether they appear as sub-objects under the node or as associated objects. The threshold is 3
 * unless the navigator menu's show-sub-nodes-in-pane option is off or unset, in which case it is
 * 0. getAssociatedObjects and getSubObjects never both return the list. On the first access the
 * organizer runs once and child levels and parents are assigned once. matchesObject compares
 * counts and then the associated children pair by pair.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;
import com.lanrira.studio.tools.navigator.view.NavigatorMenu;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Adapter verifying associations to organize them into sub-objects or associated objects.
 * <p>Objects (set using {@link #setAssociatedObjects(List)}) are treated as sub-objects while their
 * count does not exceed the threshold (3 by default), otherwise as associated objects. When showing
 * sub-nodes in pane is not enabled, the threshold is 0.
 */
public class VnodeAdapter 
	extends AbstractObjectAdapter
	implements IVnodeAdapter
{

    protected List<? extends IObjectAdapter> associatedObjects = null; 
    
    /**
     * Kept apart from the list size because the two-argument setter may give a different count; it
     * alone drives the threshold decision.
     */
    protected int associatedObjectsCount = 0;

    private int subObjectsThreshold = 3;
    
    /**
     * Used on the first organized access and then cleared, so organizing happens once.
     */
    private IObjectOrganizer objectOrganizer = null;

    /**
     * Ensures levels and parents are assigned only once, even if the list is fetched repeatedly.
     */
    private boolean objectsLevelSet = false;

    
    protected VnodeAdapter(Object object, 
            IObjectLabelProvider labelProvider)
    {
        super(object, labelProvider);
        
        // With the option off, any nonzero count exceeds the threshold, so the children become
        // associated objects.
        if (!showSubObjectsEnabled()) {
            subObjectsThreshold = 0;
        }
    }

    
    public void setObjectOrganizer(IObjectOrganizer objectOrganizer)
    {
        this.objectOrganizer = objectOrganizer;
    }
    
    
    
    protected void setAssociatedObjects(List<? extends IObjectAdapter> associatedObjects, int associatedObjectsCount)
    {
        this.associatedObjects = associatedObjects;
        this.associatedObjectsCount = associatedObjectsCount;
    }

    
    protected void setAssociatedObjects(List<? extends IObjectAdapter> associatedObjects)
    {
        // A null list counts as 0, which puts it on the sub-object side.
        setAssociatedObjects(associatedObjects, 
                associatedObjects == null? 0: associatedObjects.size());
    }
    
    
    protected void addAssociationObject(IObjectAdapter addedObject)
    {
        if (associatedObjects == null) {
            // The first addition creates the list; a list set earlier is added to directly, so it
            // must accept additions.
            associatedObjects = new LinkedList<IObjectAdapter>();
            associatedObjectsCount = 0;
        }
        ((List<IObjectAdapter>) associatedObjects).add(addedObject);
        associatedObjectsCount ++;
    }
    
    
    
    protected void setSubObjectsThreshold(int subObjectsThreshold)
    {
        // The option is read at call time, and a requested threshold is ignored while it is off.
        if (!showSubObjectsEnabled()) {
            this.subObjectsThreshold = 0;
        }
        else {
            this.subObjectsThreshold = subObjectsThreshold;
        }
    }

    
    protected boolean showSubObjectsEnabled()
    {
        boolean result = false;
        Boolean showSubNodesInPane = NavigatorMenu.isShowSubNodesInPane();
        // An unset option counts as disabled.
        if (showSubNodesInPane != null) {
            result = showSubNodesInPane.booleanValue();
        }
        return result;
    }


    private List<? extends INavigatorObject> getOrganizedAssociatedObjects()
    {
        if (objectOrganizer != null) {
            // The scenario follows the threshold, for example 5 children with threshold 3 uses
            // AssociatedObjects.
            associatedObjects = objectOrganizer.organizeObjects(associatedObjects, 
                    hasAssociatedObjects()? IObjectOrganizer.UsageScenario.AssociatedObjects: IObjectOrganizer.UsageScenario.SubObjects);
            objectOrganizer = null;
        }

        if (!objectsLevelSet && associatedObjects != null) {
            boolean hasSubObjects = hasSubObjects();
            // Sub-objects go one level deeper and associated objects one level shallower: at level
            // 2 with threshold 3, two children get level 3 and this node as parent, while five
            // children get level 1 and no parent.
            int newLevel = getLevel() + (hasSubObjects? 1: -1);
            for (IObjectAdapter object: associatedObjects) {
                object.setLevel(newLevel);
                if (hasSubObjects && object instanceof IHierarchicalObjectAdapter) {
                    ((IHierarchicalObjectAdapter) object).setParentObject(this);
                }
            }
            objectsLevelSet = true;
        }

        return associatedObjects;
    }
    
    
    public List<? extends INavigatorObject> getAssociatedObjects()
    {
        return hasAssociatedObjects()? getOrganizedAssociatedObjects(): null;
    }

    
    public List<? extends INavigatorObject> getSubObjects()
    {
        List<? extends INavigatorObject> result = hasAssociatedObjects()? null: getOrganizedAssociatedObjects();
        return result;
    }

    
    public int getAssociatedObjectsCount()
    {
        return associatedObjectsCount;
    }
    

    public boolean hasAssociatedObjects()
    {
        // Strictly greater, so with 3 children and threshold 3 they count as sub-objects.
        if (associatedObjectsCount > subObjectsThreshold) return true;
        return false;
    }

    
    public boolean hasSubObjects()
    {
        // The exact complement of hasAssociatedObjects, so exactly one of the two is true.
        if (associatedObjectsCount <= subObjectsThreshold) return true;
        return false;
    }


	public boolean isLazyLoading()
	{
		return false;
	}


	@Override
	public boolean equals(Object obj)
	{
		// Identity equality only
		if (this == obj) {
			return true;
		}
		return false;
	}

    @Override
    public boolean isValid()
    {
        // Any invalid child makes the whole node invalid; a null list adds no condition.
        boolean result = super.isValid();
        if (result && associatedObjects != null) {
            for (IObjectAdapter objectAdapter: associatedObjects) {
                if (!objectAdapter.isValid()) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }


    @Override
    public boolean matchesObject(INavigatorObject anotherObject)
    {
        boolean result = super.matchesObject(anotherObject);
        if (result) {
            VnodeAdapter otherVnodeAdapter = (VnodeAdapter) anotherObject;
            // Counts are compared first, and children are compared only when both counts are
            // nonzero.
            result = otherVnodeAdapter.associatedObjectsCount == associatedObjectsCount;
            if (result && associatedObjectsCount > 0) {
                result = doMatchObjectsAssociatedObjects(otherVnodeAdapter);
            }
        }
        return result;
    }


    protected boolean doMatchObjectsAssociatedObjects(VnodeAdapter otherVnodeAdapter)
    {
        boolean result = true;
        
        // These calls trigger organizing on both adapters and return null when the children are
        // sub-objects, so two sub-object nodes match here without comparing children.
        List<? extends INavigatorObject> thisAssociatedObject = getAssociatedObjects();
        List<? extends INavigatorObject> otherAssociatedObjects = otherVnodeAdapter.getAssociatedObjects();
        
        if (thisAssociatedObject != null) {
            if (otherAssociatedObjects == null) {
                return false;
            }
            Iterator<? extends INavigatorObject> myIterator = thisAssociatedObject.iterator();
            Iterator<? extends INavigatorObject > otherIterator = otherAssociatedObjects.iterator();
            
            while (myIterator.hasNext() && otherIterator.hasNext()) {
                INavigatorObject myNext = myIterator.next();
                INavigatorObject otherNext = otherIterator.next();
                
                if (!myNext.matchesObject(otherNext)) {
                    result = false;
                    break;
                }
            }
        
            if (result) {
                // Lists of different lengths do not match even if their common prefix does.
                result = myIterator.hasNext() == otherIterator.hasNext();
            }
        
            return result;
        }
        
        result = otherAssociatedObjects == null;
        return result;
    }
	
	
    
}

/*
 * Shared machinery for location-aware providers. It sorts components and associations by their
 * source span, builds adapters for the associations declared at a caret location, caches one label
 * provider per association type, and falls back to position 0 when no component covers the
 * location. NO_LABEL_PROVIDER is a sentinel meaning "no title for this association type".
 * Subclasses compare against it by identity and skip such associations entirely.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.ILocatableModelObject;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.tools.navigator.view.ComponentLabelProvider;
import com.lanrira.studio.tools.navigator.view.IAssociationTypeNameProvider;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for location aware associations handing
 */
public class ResourceLocationAssociationsProvider extends
		ResourceAssociationsProvider {
	
	/**
	 * Orders by start position ascending, breaks ties by end position descending, then multiplies
	 * by direction. For A [10,50], B [10,30] and C [20,25], direction 1 gives A, B, C (outermost
	 * first) and direction -1 gives C, B, A (innermost first). The assertion expects both objects
	 * to come from the same resource.
	 */
	private class LocationComparator implements Comparator<ILocatableModelObject> {
		private final int direction;
		
		private LocationComparator(int direction) {
			this.direction = direction;
		}
		@Override
		public int compare(ILocatableModelObject o1, ILocatableModelObject o2) {
			assert o1.getSourceResource() == o2.getSourceResource();
			int result = o1.getSourceStartPosition() - o2.getSourceStartPosition();
			return direction * ((result != 0) ? result : (o2.getSourceEndPosition() - o1.getSourceEndPosition())); 
		}
		
	}
	
	/**
	 * Identity matters: only this instance means "hide the association", even though it is an
	 * ordinary ComponentLabelProvider.
	 */
	protected static final  IObjectLabelProvider NO_LABEL_PROVIDER = new ComponentLabelProvider();
	
	protected IAssociationTypeNameProvider associationTypeNameProvider = null;
	protected IObjectOrganizer componentsOrganizer = null;
	/**
	 * Components are sorted outermost first, so the last element is the innermost component at the
	 * location.
	 */
	protected final LocationComparator componentsComparator = new LocationComparator(1);
	/**
	 * Associations are sorted innermost first, so the first adapter selected is the most specific
	 * one.
	 */
	protected final LocationComparator associationsComparator = new LocationComparator(-1);
	
	/**
	 * Per provider instance; it also caches the sentinel, so each association type is resolved at
	 * most once.
	 */
	private final Map<IAssociationType, IObjectLabelProvider> labelProvidersPerType = new HashMap<IAssociationType, IObjectLabelProvider>();

	public void setAssociationTypeNameProvider(IAssociationTypeNameProvider associationTypeNameProvider) {
		this.associationTypeNameProvider = associationTypeNameProvider;
	}
	
	public void setComponentsOrganizer(IObjectOrganizer componentsOrganizer) {
		this.componentsOrganizer = componentsOrganizer;
	}
	
	/**
	 * Because results are cached, setting a different associationTypeNameProvider after a type was
	 * first looked up does not change that type's label.
	 */
	protected IObjectLabelProvider getLabelProvider(IAssociationType associationType) {
		IObjectLabelProvider result = labelProvidersPerType.get(associationType);
		if (result == null) {
			result = doGetLabelProvider(associationType);
			assert result != null;
			labelProvidersPerType.put(associationType, result);
		}
		return result;
	}
	
	/**
	 * A real provider appears only when the component label provider is a ComponentLabelProvider
	 * and the name provider supplies an outbound title. It is a clone with the title as prefix and
	 * full names on, so the shared component provider is never modified. Every other case yields
	 * the sentinel.
	 */
	private IObjectLabelProvider doGetLabelProvider(IAssociationType associationType) {
		IObjectLabelProvider result = null;
		
	    IObjectLabelProvider componentLabelProvider = getComponentLabelProvider();
		if (componentLabelProvider instanceof ComponentLabelProvider) {
			if (associationTypeNameProvider != null) {
				String title = associationTypeNameProvider.getTitleForAssociationType(associationType, AssociationDirection.Outbound);
				if (title != null) {
					result = ((ComponentLabelProvider)componentLabelProvider).clone();
					((ComponentLabelProvider)result).setPreName(title);
					((ComponentLabelProvider)result).setFullName(true);
				}
			}
		}
		if (result == null)
			result = NO_LABEL_PROVIDER;
		return result;
	}
	
	/**
	 * Sorts the list returned by the resource in place. It keeps only associations whose type has
	 * a label provider and selects the first kept adapter. It returns null, not an empty list,
	 * when none are kept.
	 */
	protected List<IObjectAdapter> getAssociatedComponentsAdaptersStraight(IResource resource, int location) {
		List<IObjectAdapter> result = null;
		List<IAssociation> associations = resource.getDeclaredAssociationsAt(location);
		if (associations != null) {
			if (! associations.isEmpty()) {
				Collections.sort(associations, associationsComparator);
				for(IAssociation association: associations) {
					IComponent toComponent = association.getToComponent();
					IObjectLabelProvider associationLabelProvider = getLabelProvider(association.getAssociationType());
					if (associationLabelProvider != NO_LABEL_PROVIDER) {
						IObjectAdapter adapter = createComponentAdapter(toComponent, association, associationLabelProvider);
						if (result == null) {
							result = new ArrayList<IObjectAdapter>(associations.size());
							adapter.setSelected(true);
						}
						result.add(adapter);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Get the components at the location. If no components found at location, try to provide component at position 0
	 * @param resource
	 * @param location
	 * @return
	 */
	protected List<IComponent> getComponentsAtLocation(IResource resource, int location) {
		// The position-0 fallback can itself return null or an empty list, so callers still check
		// both.
		List<IComponent> result = resource.getDeclaredComponentsAt(location);
		if ((result == null) || (result.size() == 0))
			result = resource.getDeclaredComponentsAt(0);
		return result;
	}

}

/*
 * Builds the navigator subtree for a component from presentation definitions. Definitions come
 * either from one main list or from separate outgoing and incoming lists. Initialization sets them
 * up against the metamodel repository and sorts them by order. The filter selected in the filters
 * manager narrows them to the active set. getAssociatedObjects gathers the component's inbound and
 * outbound associations, lets modifiers reshape them, and turns each active definition's matches
 * into a vnode or into line adapters under one ComponentAdapter. Filter events that arrive before
 * initialize are queued and replayed at its end. The same definitions also supply filter group
 * descriptors and association-type titles.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.tools.filter.Filter;
import com.lanrira.studio.tools.filter.IFilterChangedListener;
import com.lanrira.studio.tools.filter.IFiltersManager;
import com.lanrira.studio.tools.filter.IFiltersProvider;
import com.lanrira.studio.tools.filter.PresentaionGroupDescriptor;
import com.lanrira.studio.tools.navigator.view.AssociationLabelProvider;
import com.lanrira.studio.tools.navigator.view.IAssociationTypeNameProvider;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 
 * Component associations provider. Use presentation definitions to determine type of nodes (Linenodes or vnodes),
 * and then use hierarchy organizers to organize the sub-objects into sub-vnodes.
 *
 */
public class ComponentAssociationsProvider extends
		AbstractObjectAssociationsProvider implements IFilterChangedListener, 
		IFiltersProvider, IAssociationTypeNameProvider {

    /**
     * Incoming definitions, used only when the main associations list is not set; initialize marks
     * each one Inbound and appends it after the outgoing ones.
     */
    private List<AbstractAssociationPresentationDefinition> incomingAssociations = null;
    /**
     * Outgoing definitions, used only when the main associations list is not set; initialize marks
     * each one Outbound.
     */
    private List<AbstractAssociationPresentationDefinition> outgoingAssociations = null;
    /**
     * Main definition list; when set before initialize it takes precedence and each entry keeps
     * its own direction, otherwise initialize builds it from the outgoing and incoming lists;
     * after initialize it is sorted and is what filters select from.
     */
    private List<AbstractAssociationPresentationDefinition> associations = null;
    
    /**
     * Source of the selected filter, read lazily when the active definitions are first needed.
     */
    private IFiltersManager filtersManager = null;
    /**
     * Makes the setup block of initialize run once, and decides whether filter events are applied
     * at once or queued.
     */
    private boolean initialized = false;
    
    /**
     * Filter received before initialize; it is applied at the end of initialize and then cleared.
     */
    private Filter queuedSelectedFilter = null;
	/**
	 * Modifiers applied, in list order, to each component's associations before any definition
	 * sees them.
	 */
	private List<IComponentAssociationsModifier> associationsModifiers = null;
	
    public void setIncomingAssociations(List<AbstractAssociationPresentationDefinition> incomingAssociations) {
        this.incomingAssociations = incomingAssociations;
    }

    public void setOutgoingAssociations(List<AbstractAssociationPresentationDefinition> outgoingAssociations) {
        this.outgoingAssociations = outgoingAssociations;
    }
    
    public void setAssociations(List<AbstractAssociationPresentationDefinition> associations) {
        this.associations = associations;
    }
    
    public void setFiltersManager(IFiltersManager filtersManager) {
        this.filtersManager = filtersManager;
        // Subscribing here means filter events can arrive before initialize; the two listener
        // methods queue them until then.
        filtersManager.addListener(this);
    }
    
    public void setAssociationsModifiers(List<IComponentAssociationsModifier> associationsModifiers) {
        this.associationsModifiers = associationsModifiers;
    }
    
    @Override
    public void initialize() {

        // This runs on every call; only the block below is guarded by the initialized flag.
        super.initialize();
       
        if (!initialized) {
            initialized = true;
            
            // Without a repository, initialized still becomes true but no definition is set up or
            // sorted, and associations stays as it was set, possibly null.
            if (metamodelRepository != null) {
                if(associations != null) { // associations has higher precedence 
                	initializeByMainAssociations();
                }
                else{
                	initializeByInboundOutboundAssociations();
                }

                // Ascending by getOrder, for example orders 3, 1, 2 become 1, 2, 3; the tree and
                // the filter groups follow this order.
                sortAssociations();
            }
            
            // The queued filter is replayed only here, because selecting definitions from a filter
            // needs the associations list built above.
            if (queuedSelectedFilter != null) {
                selectedFilterChanged(queuedSelectedFilter);
                queuedSelectedFilter = null;
            }
        }
    }

    /**
     * Sorts in place, so the list object given to setAssociations is itself reordered;
     * Collections.sort is stable, so equal orders keep outgoing-before-incoming placement.
     */
    private void sortAssociations() {
        Collections.sort(associations, new Comparator<AbstractAssociationPresentationDefinition>() {

            @Override
            public int compare(AbstractAssociationPresentationDefinition apd1,
                            AbstractAssociationPresentationDefinition apd2) {
                return apd1.getOrder() - apd2.getOrder();
            }

        });
    }
    
    private void initializeByInboundOutboundAssociations() {
        associations = new ArrayList<AbstractAssociationPresentationDefinition>();
        
        if(outgoingAssociations != null) {
        	for(AbstractAssociationPresentationDefinition def : outgoingAssociations) {
        		
        		// The direction is forced by which list the definition came from, overriding any
        		// direction it already had.
        		def.setDirection(AssociationDirection.Outbound);
        		
        		def.initializeUsing(metamodelRepository);

        		associations.add(def);
        	}
        }
        
        if(incomingAssociations != null) {

        	for(AbstractAssociationPresentationDefinition def : incomingAssociations) {
        		
        		def.setDirection(AssociationDirection.Inbound);
        		
        		def.initializeUsing(metamodelRepository);
        		
        		associations.add(def);
        	}
        }
	}

    /**
     * Definitions keep their own direction; one with none is logged and treated as Inbound so that
     * ComponentAssociations.getAssociations and the filter groups can still place it.
     */
    private void initializeByMainAssociations() {
        for (AbstractAssociationPresentationDefinition def : associations) {
                
                def.initializeUsing(metamodelRepository);
                
                if(def.getDirection() == null) {
                	logger.error("AbstractAssociationPresentationDefinition with unknown direction encountered: " + def);
                	def.setDirection(AssociationDirection.Inbound);
                }
        }
	}

    private PresentaionGroupDescriptor createGroupDescriptor(AbstractAssociationPresentationDefinition apd) {
        PresentaionGroupDescriptor result = null;
        
        // The signature becomes the group key that filters later answer through
        // getPresentationGroupStatus; the direction is passed as its enum name, such as "Inbound".
        result = new PresentaionGroupDescriptor(apd.getSignature(), apd.getDisaplyName(),
                        apd.getDirection().name(), apd.getFromComponentsDescription(),
                        apd.getToComponentsDescription(), apd.getAssociationsDescription());
        
        return result;
    }

    private IObjectLabelProvider componentLabelProvider = null;
    
	public void setComponentLabelProvider(IObjectLabelProvider componentLabelProvider) {
		this.componentLabelProvider = componentLabelProvider;
	}
	
    /**
     * Returns a one-element list holding a ComponentAdapter whose sub-objects are the vnode and
     * line adapters from the active definitions; returns null for a non-IComponent object or when
     * anything, even an Error, is thrown.
     */
    @Override
    public List<IObjectAdapter> getAssociatedObjects(IObjectAdapter mainObject) {
        List<IObjectAdapter> results = null;
       
        long start = System.currentTimeMillis();
        
        try {
	        if (mainObject.getObject() instanceof IComponent) {
	            IComponent mainComponent = (IComponent) mainObject.getObject();
	            
	            results = new ArrayList<IObjectAdapter>();
	
	            ComponentAdapter mainAdapter = new ComponentAdapter(mainComponent, null, componentLabelProvider);
	            
	            ComponentAssociations associationsForComponent = getAssociationsForComponent(mainComponent);
	            
	            // The active definitions are built lazily on first use, from the selected filter
	            // if there is one, else the full list.
	            if(activeAssociations == null) {
	                refreshActiveAssociations();
	            }
	
	            // When the component has neither list, no definition runs, even a contributing
	            // one, and the result is the bare main adapter.
	            if (associationsForComponent.hasAnyAssociations()) {
	                for (AbstractAssociationPresentationDefinition apd : activeAssociations) {
	                    List<IAssociation> relevantAssociations = associationsForComponent.getAssociations(apd.getDirection());
	                    // A contributing definition runs even with no associations in its
	                    // direction, in which case it receives a null list.
	                    if (relevantAssociations != null || apd.isContributingAssociations()) {
	                        handleAssociationsForDefinition(apd, mainComponent, relevantAssociations, results);
	                    }
	                }
	            }
	            
	            // The generated adapters are moved under the main adapter, and the same list is
	            // then reused to return only that adapter.
	            if (!results.isEmpty()) {
	            	
	                for (IObjectAdapter objectAdapter : results) {
	                    mainAdapter.addSubObject(objectAdapter);
	                }
	                
	                results.clear();
	            }
	            
	            results.add(mainAdapter);
	        }
        }catch(Throwable t) {
        	logger.error("Failed to get associations", t);
        	results = null;
        }
        
        // Elapsed milliseconds are logged only at trace level.
        if(logger.isTraceEnabled()) {
        	logger.trace("getAssociatedObjects took: \t\t" + (System.currentTimeMillis() - start));
        }
        
        return results;
    }
    
    /**
     * Holds one component's inbound and outbound association lists, each null when the component
     * has none, so modifiers can edit them before definitions read them.
     */
    public static class ComponentAssociations {
    	
		protected List<IAssociation> inboundAssociations = null;
    	protected List<IAssociation> outboundAssociations = null;
    	
		public ComponentAssociations(IComponent mainComponent) {
			inboundAssociations = mainComponent.getAssociations(AssociationDirection.Inbound);
        	outboundAssociations = mainComponent.getAssociations(AssociationDirection.Outbound);
		}

		/**
		 * True when either list exists, even if it is empty.
		 */
		protected boolean hasAnyAssociations() {
			if(inboundAssociations == null && outboundAssociations == null) {
    			return false;
    		}
			return true;
		}

		/**
		 * Returns the held list itself, possibly null; any direction other than Inbound or
		 * Outbound throws.
		 */
		public List<IAssociation> getAssociations(AssociationDirection direction) {
			List<IAssociation> result = null;
			
			switch(direction) {
            case Inbound:
                result = inboundAssociations;
                break;
            case Outbound:
                result = outboundAssociations;
                break;
            default:
                throw new UnsupportedOperationException("Unknown direction encountered: " + direction);
			}
			return result;
		}
		
		/**
		 * Where this side has no list, the other side's list object is adopted as is, so both then
		 * share it; otherwise the other side's entries are appended.
		 */
		public void add(ComponentAssociations otherComponentAssociations) {
			if(inboundAssociations == null) {
				inboundAssociations = otherComponentAssociations.inboundAssociations;
			}
			else if(otherComponentAssociations.inboundAssociations != null){
				inboundAssociations.addAll(otherComponentAssociations.inboundAssociations);
			}
			
			if(outboundAssociations == null) {
				outboundAssociations = otherComponentAssociations.outboundAssociations;
			}
			else if(otherComponentAssociations.outboundAssociations != null){
				outboundAssociations.addAll(otherComponentAssociations.outboundAssociations);
			}			
		}

		/**
		 * A missing list is created with room for the incoming entries; an existing one, which may
		 * be the list obtained from the component in the constructor, is appended to.
		 */
		public void add(List<IAssociation> associations, AssociationDirection direction) {
			List<IAssociation> targetList = null;
			
			switch(direction) {
            case Inbound:
            	if(inboundAssociations == null) {
            		inboundAssociations = new ArrayList<IAssociation>(associations.size());
            	}
            	
                targetList = inboundAssociations;
                break;
            case Outbound:
            	if(outboundAssociations == null) {
            		outboundAssociations = new ArrayList<IAssociation>(associations.size());
            	}
            	
                targetList = outboundAssociations;
                break;
            default:
                throw new UnsupportedOperationException("Unknown direction encountered: " + direction);
			}
			targetList.addAll(associations);
		}

		/**
		 * Each existing list is replaced by a new one without that type, so the lists the
		 * component returned are not altered.
		 */
		public void removeAssociationsOfType(IAssociationType associationType) {
			if(inboundAssociations != null) {
				inboundAssociations = filterAssociationsOfType(associationType, inboundAssociations);
			}
			
			if(outboundAssociations != null) {
				outboundAssociations = filterAssociationsOfType(associationType, outboundAssociations);
			}
		}

		private List<IAssociation> filterAssociationsOfType(IAssociationType associationType, List<IAssociation> associations) {
			List<IAssociation> result = new ArrayList<IAssociation>(associations.size());
			for(IAssociation association : associations) {
				// Types are compared by identity, not by equals.
				if(association.getAssociationType() != associationType ) {
					result.add(association);
				}
			}
			
			return result;
		}

    }
    
    /**
     * Hook for reshaping a component's associations; modifyAssociations is called only when
     * isRelevantFor returns true.
     */
    public interface IComponentAssociationsModifier {
    	boolean isRelevantFor(IComponent component);
		void modifyAssociations(IComponent mainComponent, ComponentAssociations componentAssociations);
    }

	/**
	 * Modifiers run in list order, each seeing the changes of the ones before it.
	 */
	protected ComponentAssociations getAssociationsForComponent(IComponent mainComponent) {
		ComponentAssociations result = new ComponentAssociations(mainComponent);
		
		if(associationsModifiers != null) {
			for(IComponentAssociationsModifier associationsModifier : associationsModifiers) {
				if(associationsModifier.isRelevantFor(mainComponent)) {
					associationsModifier.modifyAssociations(mainComponent, result);
				}
			}		
		}
		else return result;

		return result;
	}
    
	private void handleAssociationsForDefinition(AbstractAssociationPresentationDefinition definition, IComponent mainComponent, List<IAssociation> currAssociations, List<IObjectAdapter> results) {

        // Definitions not relevant for the component add nothing; with matches, showVnodeFor
        // chooses between one grouping vnode and one line adapter per association.
        if (definition.isRelevantFor(mainComponent)) {
            List<IAssociation> matchingAssociations = definition.findMatchingAssociations(
                            mainComponent, currAssociations);
            if (matchingAssociations != null && !matchingAssociations.isEmpty()) {
            	
                if (definition.showVnodeFor(matchingAssociations)) {
                    results.add(handleVnodeCreation(definition, mainComponent, matchingAssociations));
                }
                else {
                    List<IObjectAdapter> lindeObjects = handleLineObjectsCreation(
                                    definition.getLineTitle(), definition.getDirection(),
                                    matchingAssociations);
                    results.addAll(lindeObjects);
                }
            }
        }
	}

	/**
	 * Makes one adapter per association in input order, all sharing the label provider and
	 * direction.
	 */
	private List<IObjectAdapter> handleLineObjectsCreation(AssociationLabelProvider labelProvider, 
			AssociationDirection direction, List<IAssociation> currAssociations) {
		
		List<IObjectAdapter> results =  new ArrayList<IObjectAdapter>(currAssociations.size());
		
		for (IAssociation association : currAssociations) {
			IObjectAdapter adapter = createAssociationAdapter(labelProvider, direction, association);
            results.add(adapter);
        }
		return results;
	}

	protected IObjectAdapter createAssociationAdapter(AssociationLabelProvider labelProvider,
			AssociationDirection direction, IAssociation association) {
		// This provider is passed along as the association-type name provider.
		return new AssociationAdapter(association, direction, this, labelProvider);
	}

    /**
     * The vnode's children are labelled with the vnode title too; the organizer, when present, and
     * the sub-object threshold come from the definition.
     */
    private IObjectAdapter handleVnodeCreation(AbstractAssociationPresentationDefinition definition, IComponent mainComponent, List<IAssociation> currAssociations) {
        List<IObjectAdapter> subObjects = handleLineObjectsCreation(definition.getVnodeTitle(), definition.getDirection(), currAssociations);
 
        if(subObjects == null) {
        	return null;
        }
        
        AssociationVnodeAdapter result = new AssociationVnodeAdapter(subObjects, definition.getVnodeTitle());
        
        if (definition.getHierarchyOrganizer() != null) {
        	result.setObjectOrganizer(definition.getHierarchyOrganizer());
        }
        
        result.setSubObjectsThreshold(definition.getVnodeSubObjectsThreshold());
        
        return result;
    }
    
	/**
	 * Definitions currently shown: null until first use, the same object as associations when no
	 * filter applies, or a separate filtered list.
	 */
	private List<AbstractAssociationPresentationDefinition> activeAssociations = null;
	
    /**
     * With a selected filter the list is rebuilt from it; with none, an existing filtered list is
     * kept, and the full list is used only when nothing was built yet.
     */
    private void refreshActiveAssociations() {
        if (filtersManager != null) {
            Filter filter = filtersManager.getSelectedFilter();
            if (filter != null) {
                refreshActiveAssociationsFromFilter(filter);
            }
        }

        if (activeAssociations == null) {
            activeAssociations = associations;
        }

    }

	/**
	 * Keeps the definitions whose signature the filter enables, in associations order; for example
	 * A, B, C with only B disabled gives A, C.
	 */
	private void refreshActiveAssociationsFromFilter(Filter filter) {
        // never clear the shared associations list itself
        if (activeAssociations == null || activeAssociations == associations) {
            activeAssociations = new ArrayList<AbstractAssociationPresentationDefinition>(
                            associations.size());
        }
        else {
            activeAssociations.clear();
        }

        for (AbstractAssociationPresentationDefinition definition: associations) {
            if (filter.getPresentationGroupStatus(definition.getSignature())) {
                activeAssociations.add(definition);
            }
        }
    }
    
    @Override
    public void filterListChanged() {
        if (initialized ) {
            refreshActiveAssociations();
        }
        else {
            queuedSelectedFilter = filtersManager.getSelectedFilter();
        }
    }

    @Override
    public void selectedFilterChanged(Filter selectedFilter) {
        if (initialized) {
            refreshActiveAssociationsFromFilter(selectedFilter);
        }
        else {
            this.queuedSelectedFilter = selectedFilter;
        }
    }

    @Override
    public void setDelayFilterChanges(boolean value) {
    }

    @Override
    public List<PresentaionGroupDescriptor> provideFilterGroups() {
        List<PresentaionGroupDescriptor> result = null;
        
        if (associations == null) {
            initialize();
        }

        if (associations != null) {
            result = new ArrayList<PresentaionGroupDescriptor>(associations.size());
            
            for (AbstractAssociationPresentationDefinition apd : associations) {
                if (apd.getDirection() == AssociationDirection.Inbound) {
                    PresentaionGroupDescriptor descriptor = createGroupDescriptor(apd);

                    result.add(descriptor);
                }
            }
            
            for (AbstractAssociationPresentationDefinition apd : associations) {
                if (apd.getDirection() == AssociationDirection.Outbound) {
                    PresentaionGroupDescriptor descriptor = createGroupDescriptor(apd);

                    result.add(descriptor);
                }
            }
        }
        else {
            // Reached when no definitions exist even after initialize, for example with no
            // repository and no main list.
            logger.info("No associations found, no filters groups available");
            result = new ArrayList<PresentaionGroupDescriptor>(0);
        }

        return result;
    }

    @Override
    public String getTitleForAssociationType(IAssociationType associationType, AssociationDirection direction) {

		String result = null;

		for (AbstractAssociationPresentationDefinition presentationDefinition : associations) {
			if ((presentationDefinition.getDirection() == direction)
					&& (presentationDefinition instanceof AssociationPresentationDefinition)) {
				AssociationPresentationDefinition apd = (AssociationPresentationDefinition) presentationDefinition;
				if (apd.matchesAssociationType(associationType)) {

					AssociationLabelProvider lineTitle = presentationDefinition.getLineTitle();
					if (lineTitle != null) {
						result = lineTitle.getTitle();
					}

					if (result == null) {
						AssociationLabelProvider vnodeTitle = presentationDefinition.getVnodeTitle();
						if (vnodeTitle != null) {
							result = vnodeTitle.getTitle();
						}
					}
					
					// A matching definition without any title does not stop the search; later
					// definitions are still tried.
					if(result != null) {
						break;
					}
				}
			}
		}

		return result;
    }

}

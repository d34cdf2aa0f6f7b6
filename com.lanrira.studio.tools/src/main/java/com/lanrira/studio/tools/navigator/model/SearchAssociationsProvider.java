package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.ComponentKey;
import com.lanrira.studio.core.model.FullTextSearchKey;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.TypeMatch;
import com.lanrira.studio.core.repository.model.db.AssociationsForComponentQueryKey;
import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider of associations for model search. Based on search term analyzes available objects and 
 * returns list of adapters containing objects that {@link #verifyComponent(IModelObject) cleaned from doubles} 
 */
public class SearchAssociationsProvider
    extends AbstractObjectAssociationsProvider
{

    private IObjectAssociationsProvider associationsProvider = null;

    private IObjectLabelProvider labelProvider = null;

    private IObjectOrganizer hierarchyOrganizer = null;


    public void setAssociationsProvider(IObjectAssociationsProvider associationsProvider)
    {
        this.associationsProvider = associationsProvider;
    }


    public void setLabelProvider(IObjectLabelProvider labelProvider)
    {
        this.labelProvider = labelProvider;
    }


    public void setHierarchyOrganizer(IObjectOrganizer hierarchyOrganizer)
    {
        this.hierarchyOrganizer = hierarchyOrganizer;
    }



    @Override
    public List<? extends IObjectAdapter> getAssociatedObjects(IObjectAdapter mainObject)
    {
        List<IObjectAdapter> results = null;
        // Only a SearchAdapter carries a search term. Any other main object is logged and yields
        // null, not an empty list.
        if (mainObject instanceof SearchAdapter) {
            String searchTerm = ((SearchAdapter) mainObject).getSearchTerm();
            results = createAdaptersForSearchTerm(searchTerm);
            // A null result (nothing found) skips organizing, so callers must accept null.
            if (results != null && hierarchyOrganizer != null) {
                results = (List<IObjectAdapter>) hierarchyOrganizer.organizeObjects(results, IObjectOrganizer.UsageScenario.SubObjects);
            }
        }
        else {
            logger.warn("Wrong type of object found: " + mainObject);
        }
        return results;
    }


    private List<IObjectAdapter> createAdaptersForSearchTerm(String searchTerm)
    {
        List<IObjectAdapter> results = null;

        FullTextSearchKey searchKey = 
            new FullTextSearchKey(MetamodelObjectTypeEnum.ComponentType, searchTerm);
        
        // The limit is read on every search, so a changed preference applies to the next search.
        int maxResults = Activator.getDefault().getPreferenceStore().getInt("com.lanrira.studio.tools..search.maxResults");
        searchKey.setMaxResults(maxResults);

        List<? extends IModelObject> retreivedComponents = metamodelRepository.
            getGenericObject(MetamodelObjectTypeEnum.ComponentType).
            retreiveModelObjects(searchKey);

        if (retreivedComponents == null || retreivedComponents.isEmpty()) {
            // No components returned on search
            // Nothing to do
        }
        else {
            // Capacity is the retrieved count, because verification can only drop components.
            results = new ArrayList<IObjectAdapter>(retreivedComponents.size());
            long beforeTime = System.currentTimeMillis();
            for (IModelObject component: retreivedComponents) {
                if (verifyComponent(component)) {
                    results.add(createAdapter((IComponent) component)); 
                }
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Verification complete for " + retreivedComponents.size() + " components, time: " + (System.currentTimeMillis() - beforeTime));
            }
        }
                
        return results;
    }

    
    /**
     * Verification steps:
     * <p><ul><li>
     * Declaration status (Virtual is omitted if component of Real also exists)
     * <li>Location (if exists ignore otherwise check if has at least one association)
     * </ul>
     * 
     * <p>This method allows for found object to be excluded from results of model search. 
     * 
     * @param modelObject object verified might be of any type, but analyzed only if 
     * expected type ({@link IComponent component}).
     * 
     * @return true if object satisfies verification criteria
     */
    private boolean verifyComponent(IModelObject modelObject)
    {
        // Objects that are not components pass unchanged, since no rule applies to them.
        boolean result = true;
        if (modelObject instanceof IComponent) {
            // Apply type specific rules
            IComponent component = (IComponent) modelObject;        
            IComponentType componentType = component.getComponentType();

            // A virtual declaration is dropped only when its type allows multiple declarations and
            // at least one real declaration with the same name and path exists. This way each
            // component appears once.
            if (component.getDeclarationStatus() == IComponent.DeclarationStatus.Virtual
                    && componentType.isMultipleDeclarations()) {
                // Check if real for virtual is available
                // TODO: The query could be limited to find just one real for virtual
                // TODO: Query could find component with any of declaration status, then filter data
                int realCount = countRealsForVirtual(component, componentType);
                if (realCount > 0) {
                    result = false;
                }
            }

            // Components with a source resource always stay. One without a source resource is kept
            // only if it has at least one association.
            if (result && component.getSourceResource() == null) {
                // Check associations count
                int associations = countAssociations(component);
                result = associations > 0;
            }
        }
        return result;
    }


    private int countRealsForVirtual(IComponent component, IComponentType componentType)
    {
        int result = 0;
        
        // Looks up real declarations with this name and path, using TypeMatch.EqualOrBelow against
        // this component type.
        ComponentKey key = new ComponentKey(componentType, component.getName(), component.getPath());
        key.setDeclarationStatus(IComponent.DeclarationStatus.Real);
        key.setTypeMatch(TypeMatch.EqualOrBelow);
        result = key.retreiveModelObjectsCount();
        return result;
    }


    private int countAssociations(IComponent component)
    {
        int result = 0;
        AssociationsForComponentQueryKey key = new AssociationsForComponentQueryKey(component);
        result = key.retreiveModelObjectsCount();
        return result;
    }


    private IHierarchicalObjectAdapter createAdapter(IComponent component)
    {
        // Every result adapter shares this provider's associations and label providers. Either may
        // still be null if its setter was not called.
        return new ComponentAdapter(component, 
            associationsProvider, labelProvider);
    }


}

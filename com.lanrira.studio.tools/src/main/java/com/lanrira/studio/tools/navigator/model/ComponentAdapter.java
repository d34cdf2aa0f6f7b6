/*
 * Wraps a component as a hierarchical navigator node that caches its associations and, when the
 * component is replaced, rebuilds itself around the latest version with the same providers.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

public class ComponentAdapter extends ModelObjectAdapter implements IHierarchicalObjectAdapter {

    /**
     * Accepts a plain model object so cloneForObject can pass the latest object without a cast;
     * getComponent later casts it to IComponent, so callers must pass a component.
     */
    protected ComponentAdapter(IModelObject component, IObjectAssociationsProvider associatedObjectsProvider,
            IObjectLabelProvider objectLabelProvider) {
        super(component, associatedObjectsProvider, objectLabelProvider);
    }

    /**
     * Creates a new instance of ComponentAdapter
     *
     * @param component the component to represent
     * @param associatedObjectsProvider a {@link com.lanrira.studio.tools.navigator.model.IObjectAssociationsProvider} object.
     * @param objectLabelProvider the objectLabelProvider to use for this object
     */
    public ComponentAdapter(IComponent component, IObjectAssociationsProvider associatedObjectsProvider,
            IObjectLabelProvider objectLabelProvider) {
        this((IModelObject)component, associatedObjectsProvider, objectLabelProvider);
    }

    public IComponent getComponent() {
        return (IComponent)object;
    }
    
    @Override
    protected boolean isCachingAssociations() {
        return true;
    }
    
    @Override
    protected ModelObjectAdapter cloneForObject(IModelObject latestObject) {
        // This is only checked with assertions enabled; otherwise a non-component is stored and
        // fails at the next getComponent call.
        assert latestObject instanceof IComponent;
        return new ComponentAdapter(latestObject, associationsProvider, labelProvider);
    }
}

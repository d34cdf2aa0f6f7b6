package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.core.extensions.IMetamodelObjectSpecificService;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.system.ILateInitializer;
import com.lanrira.studio.tools.extensions.AbstractToolsServiceDiscoverer;
import com.lanrira.studio.tools.navigator.model.DisplayRoleEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pluggable component name provider. This service does the following:
 * <p/>
 * <li> Searches available plug-ins for an implementation of {@link IComponentNameProvider}
 *      that is relevant for the metamodel type of the component. 
 * <li> If found, asks that provider for the name or path of the component. 
 * <li> If none is found, uses the display name or display path of the component. 
 * <p/>
 * The chosen provider is cached per metamodel type.
 */
public class PluggableComponentNameProvider 
	extends AbstractToolsServiceDiscoverer<IComponentNameProvider> 
	implements IComponentNameProvider, ILateInitializer {

	/**
	 * Keyed by metamodel type. The fallback provider is cached as well, so each type is resolved
	 * once.
	 */
	private final Map<IMetamodelObject, IComponentNameProvider> servicesPerTypeCache = new HashMap<IMetamodelObject, IComponentNameProvider>();

	// -------------------------------------------------------------------------
	// BasicComponentNameProvider class
	// -------------------------------------------------------------------------
	
	private class BasicComponentNameProvider implements IComponentNameProvider {
		// -------------------------------------------------------------------------
		// IComponentNameProvider operations
		// -------------------------------------------------------------------------
		public String getComponentName(DisplayRoleEnum displayRole, IComponent component) {
			return component.getDisplayName();		
		}
		public String getComponentPath(DisplayRoleEnum displayRole, IComponent component) {
			return component.getDisplayPath();		
		}
	}

	/**
	 * Used when no discovered provider is relevant; returns the component's display name and path.
	 */
	private final IComponentNameProvider BASIC_SERVICE = new BasicComponentNameProvider();
	
	// -------------------------------------------------------------------------
	// IComponentNameProvider operations
	// -------------------------------------------------------------------------
	
	public String getComponentName(DisplayRoleEnum displayRole, IComponent component) {
		return getServiceFor(component.getType()).getComponentName(displayRole, component);
	}
	
	public String getComponentPath(DisplayRoleEnum displayRole, IComponent component) {
		return getServiceFor(component.getType()).getComponentPath(displayRole, component);
	}
	
	// -------------------------------------------------------------------------
	// Template method implementation
	// -------------------------------------------------------------------------
	
	@Override
	protected Class<IComponentNameProvider> getServiceClass() {
		return IComponentNameProvider.class;
	}

	/**
	 * Every discovered service is cast to IMetamodelObjectSpecificService, and one that is not
	 * throws ClassCastException. The loop does not stop at a match, so the last relevant service
	 * wins: with A and B both relevant, B is used.
	 */
	private IComponentNameProvider getServiceFor(IMetamodelObject metamodelObject) {
		IComponentNameProvider result = servicesPerTypeCache.get(metamodelObject);
		if (result == null) {
			List<IComponentNameProvider> allServices = getServices();
			for (IComponentNameProvider service : allServices) {
				if (((IMetamodelObjectSpecificService) service).isRelevantFor(metamodelObject)) {
					result = service;
				}
			}
			if (result == null) {
				result = BASIC_SERVICE;
			}
			servicesPerTypeCache.put(metamodelObject, result);
		}
		return result;
	}

	// -------------------------------------------------------------------------
	// ILateInitializer implementation
	// -------------------------------------------------------------------------
	
	public void performLateInitialization() {
		// Service discovery runs here at late initialization, not at construction.
		init();
	}
	
}

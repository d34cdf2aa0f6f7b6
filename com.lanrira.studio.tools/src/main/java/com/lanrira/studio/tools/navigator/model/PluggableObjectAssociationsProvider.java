package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.extensions.IMetamodelObjectSpecificService;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.tools.extensions.AbstractToolsServiceDiscoverer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of IObjectAssociationsProvider, that uses an open-ended
 * implementation of the actual fetching of objects from the model. This
 * implementation is part of the Tools plug-ins extension framework.
 * 
 */
public class PluggableObjectAssociationsProvider extends
		AbstractToolsServiceDiscoverer<IObjectAssociationsProvider> implements
		IObjectAssociationsProvider {

	private MetamodelObjectTypeEnum targetType = null;

	private boolean initialized = false;

	/**
	 * Always true, so init() never runs discovery; it runs on the first getAssociatedObjects call.
	 */
	private final boolean lazyInit = true;

	/**
	 * Cache for the relevant services for each metamodel object.
	 */
	private final Map<IMetamodelObject, IObjectAssociationsProvider> servicesPerTypeCache = new HashMap<IMetamodelObject, IObjectAssociationsProvider>();

	/**
	 * Cached for types with no relevant service, so the search is not repeated. It returns null,
	 * the same as having no results.
	 */
	private static final IObjectAssociationsProvider NO_SERVICE = new IObjectAssociationsProvider() {

		public List<? extends IObjectAdapter> getAssociatedObjects(
				IObjectAdapter mainObject) {
			return null;
		}

	};

	/**
	 * Injection method - sets the relevant type.
	 * 
	 * @param targetType
	 */
	public void setTargetType(MetamodelObjectTypeEnum targetType) {
		this.targetType = targetType;
	}

	/**
	 * We want lazy initialization.
	 */
	@Override
	public void init() {
		if (!lazyInit) {
			super.init();
		}
	}

	/**
	 * We delegate the relevancy filter to the services themselves, which means
	 * that each service should implement IMetamodelObjectSpecificService.
	 */
	@Override
	protected boolean checkService(IObjectAssociationsProvider service) {
		// Services that are not IMetamodelObjectSpecificService are rejected here. This is what
		// keeps the cast in getServiceFor valid.
		boolean result = super.checkService(service);
		if (result) {
			if (service instanceof IMetamodelObjectSpecificService) {
				MetamodelObjectTypeEnum serviceRelevantType = ((IMetamodelObjectSpecificService) service)
						.getGeneralRelevantType();
				result = (serviceRelevantType == targetType);
				if (result && logger.isTraceEnabled()) {
					logger.trace("Found relevant service for " + targetType
							+ ": " + service);
				}
			} else {
				logger
						.warn("checkService failed, service does not implement IMetamodelObjectSpecificService");
				result = false;
			}
		}
		return result;
	}

	protected Class<IObjectAssociationsProvider> getServiceClass() {
		return IObjectAssociationsProvider.class;
	}

	/**
	 * get the associated objects from the relevant applicative service.
	 */
	public List<? extends IObjectAdapter> getAssociatedObjects(
			IObjectAdapter mainObject) {
		List<? extends IObjectAdapter> results = null;
		// The flag is set before super.init() runs, so discovery is attempted only once.
		if (!initialized) {
			initialized = true;
			super.init();
		}
		// Objects that are not model objects yield null.
		if (mainObject.getObject() instanceof IModelObject) {
			IModelObject modelObject = (IModelObject) mainObject.getObject();
			results = doGetAssociatedObjects(mainObject, modelObject);
		}
		return results;
	}

	private List<? extends IObjectAdapter> doGetAssociatedObjects(
			IObjectAdapter mainObject, IModelObject modelObject) {
		List<? extends IObjectAdapter> results = null;

		IMetamodelObject metamodelObject = modelObject.getType();
		
		IObjectAssociationsProvider service = getServiceFor(metamodelObject);
		if(service != null) {
			results = service.getAssociatedObjects(mainObject);
		}
		return results;
	}

	/**
	 * Get the plug-in that was relevant to a model object, and put it in the
	 * cache.
	 * 
	 * NOTE: If no plug-in is relevant to this metamodel object, NO_SERVICE is
	 * cached and returned.
	 * 
	 * @param metamodelObject
	 * @return
	 */
	private IObjectAssociationsProvider getServiceFor(
			IMetamodelObject metamodelObject) {
		IObjectAssociationsProvider result = servicesPerTypeCache.get(metamodelObject);
		if(result == null) {
			List<IObjectAssociationsProvider> allServices = getServices();
			// The loop does not stop at the first match, so the last relevant service in list
			// order wins.
			for (IObjectAssociationsProvider service : allServices) {
				if(((IMetamodelObjectSpecificService)service).isRelevantFor(metamodelObject)) {
					result = service;
				}
			}
			if(result == null) {
				result = NO_SERVICE;
			}
			// The cache is a HashMap, so lookups rely on the metamodel object's equals and
			// hashCode.
			servicesPerTypeCache.put(metamodelObject, result);
		}
		return result;
	}

}

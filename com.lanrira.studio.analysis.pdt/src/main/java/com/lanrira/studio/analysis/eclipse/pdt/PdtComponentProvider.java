/*
 * Binds each ComponentType, AssociationType and ResourceType enum constant to the metamodel object
 * of the same full name, then creates or looks up components and associations through those bound
 * metamodel objects. setMetamodelRepository has to run before performLateInitialization, and that
 * has to run before any provide method; a constant that found no metamodel object stays unbound
 * and its provide calls return null. The full-name overloads split the name with
 * FullName.splitName and the type's own path separator, while the short-name overloads pass the
 * parts through. Both kinds of call meet in the private do-methods, which reject missing parts and
 * set display values.
 */
package com.lanrira.studio.analysis.eclipse.pdt;

import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.IResourceType;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IAssociationControl;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IComponentControl;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.TypeMatch;
import com.lanrira.studio.core.model.UpdateTypeEnum;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.core.system.ILateInitializer;
import com.lanrira.studio.core.utils.FullName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PDT implementation of the component provider.
 * Provides a high-level interface for getting or creating components from PDT elements programatically.
 */
public class PdtComponentProvider implements IPdtComponentProvider, ILateInitializer {
	protected final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Stays null until the setter runs; the lookups in performLateInitialization dereference it,
	 * so the setter must come first.
	 */
	private IMetamodelRepository metamodelRepository = null;

	public void setMetamodelRepository(IMetamodelRepository metamodelRepository) {
		this.metamodelRepository = metamodelRepository;
	}
	
	/**
	 * Each of the three passes looks up one enum's constants independently, so a failed lookup in
	 * one pass does not stop the others.
	 */
	public void performLateInitialization() {
		initializeComponents();
		initializeAssociations();
		intializeResources();
	}

	private void initializeComponents() {
		for (ComponentType componentType : ComponentType.values()) {
			IMetamodelObject metamodelObject = metamodelRepository.getObject(MetamodelObjectTypeEnum.ComponentType, componentType.getFullName());
			// instanceof is also false for a null lookup result, so a missing or wrongly typed
			// metamodel object only logs a warning and leaves the constant unbound.
			if (metamodelObject instanceof IComponentType) {
				componentType.setMetamodelObject((IComponentType)metamodelObject);
			}
			else {
				logger.warn("Failed to find metamodel component type for " + componentType.getFullName());
			}
		}
	}
	
	private void initializeAssociations() {
		for (AssociationType associationType : AssociationType.values()) {
			IMetamodelObject metamodelObject = metamodelRepository.getObject(MetamodelObjectTypeEnum.AssociationType, associationType.getFullName());
			if (metamodelObject instanceof IAssociationType) {
				associationType.setMetamodelObject((IAssociationType)metamodelObject);
			}
			else {
				logger.warn("Failed to find metamodel association type for " + associationType.getFullName());
			}
		}
	}
	
	private void intializeResources() {
		for (ResourceType resourceType : ResourceType.values()) {
			IMetamodelObject metamodelObject = metamodelRepository.getObject(MetamodelObjectTypeEnum.ResourceType, resourceType.getFullName());
			if (metamodelObject instanceof IResourceType) {
				resourceType.setMetamodelObject((IResourceType)metamodelObject);
			}
			else {
				logger.warn("Failed to find metamodel resource type for " + resourceType.getFullName());
			}
		}
	}

	@Override
	public IAssociationControl provideAssociation(AssociationType associationType, IComponent from, IComponent to, IResource sourceResource) {
		IAssociationControl association = null;
		// Null when the association type was not bound during late initialization; the method then
		// returns null without logging.
		IAssociationType associationMetamodel = associationType.getMetamodelObject();
		if (associationMetamodel != null) {
			// Every association is provided with the AnalyzeDeclarations update type, whatever the
			// caller is doing.
			association = associationMetamodel.provideAssociation(from, to, sourceResource, UpdateTypeEnum.AnalyzeDeclarations);
		}
		return association;
	}

	@Override
	public IComponentControl provideOwnedComponent(ComponentType componentType, String fullName, IResource resource, int position) {
		IComponentControl component = null;
		// A null full name is logged and yields null; the metamodel is never consulted.
		if (fullName == null) {
			logger.warn("Trying to create a component with no name, type: " + componentType);
		}
		else {
			IComponentType componentTypeMetamodel = componentType.getMetamodelObject();
			if (componentTypeMetamodel != null) {
				// Element 0 of the split result is passed as the short name and element 1 as the
				// path, in the parameter order of doProvideOwnedComponent.
				String[] pathAndName = FullName.splitName(fullName, componentTypeMetamodel.getPathSeparator());
				component = doProvideOwnedComponent(componentType, componentTypeMetamodel, pathAndName[0], pathAndName[1], resource, position);
			}
		}
		return component;
	}
	
	@Override
	public IComponentControl provideOwnedComponent(ComponentType componentType, String shortName, String path, IResource resource, int position) {
		IComponentControl component = null;
		IComponentType componentTypeMetamodel = componentType.getMetamodelObject();
		if (componentTypeMetamodel != null) {
			String separator = componentTypeMetamodel.getPathSeparator();
			// Makes the path end with the separator: with separator "/", path "a/b" becomes "a/b/"
			// and "a/b/" is kept. A null path is left as is and is rejected in
			// doProvideOwnedComponent.
			if (path != null && !path.endsWith(separator)) {
				path += separator;
			}
			component = doProvideOwnedComponent(componentType, componentTypeMetamodel, shortName, path, resource, position);
		}
		return component;
	}

	@Override
	public IComponent provideRelatedComponent(ComponentType componentType, String fullName, TypeMatch match) {
		IComponent component = null;
		if (fullName == null) {
			logger.warn("Trying to create a component with no name, type: " + componentType);
		}
		else {
			IComponentType componentTypeMetamodel = componentType.getMetamodelObject();
			if (componentTypeMetamodel != null) {
				String[] pathAndName = FullName.splitName(fullName, componentTypeMetamodel.getPathSeparator());
				component = doProvideRelatedComponent(componentType, componentTypeMetamodel, pathAndName[0], pathAndName[1], match);
			}
		}
		return component;
	}
	
	@Override
	public IComponent provideRelatedComponent(ComponentType componentType, String shortName, String path, TypeMatch match) {
		IComponent component = null;
		IComponentType componentTypeMetamodel = componentType.getMetamodelObject();
		if (componentTypeMetamodel != null) {
			// Unlike the owned overload, the path is passed on without appending a trailing
			// separator.
			component = doProvideRelatedComponent(componentType, componentTypeMetamodel, shortName, path, match);
		}
		return component;
	}
	
	private IComponentControl doProvideOwnedComponent(ComponentType componentType, IComponentType componentTypeMetamodel, String shortName, String path, IResource resource, int position) {
		IComponentControl component = null;
		// An empty short name is rejected, but an empty path is accepted because only null is
		// checked for the path.
		if (shortName == null || shortName.length() == 0 || path == null || resource == null) {
			logger.warn("Trying to create a component with no name/path/resource, type: " + componentType);
		}
		else {
			component = componentTypeMetamodel.provideOwnedComponent(shortName, path, resource, position);
			if (component != null) { // should always be true, unless there was an error inside the code
				// The display path is overwritten on every call, so the latest owned declaration's
				// path wins.
				component.setDisplayPath(path);
			}
		}
		return component;
	}
	
	private IComponent doProvideRelatedComponent(ComponentType componentType, IComponentType componentTypeMetamodel, String shortName, String path, TypeMatch match) {
		IComponent component = null;
		if (shortName == null || shortName.length() == 0 || path == null) {
			logger.warn("Trying to get a component with no name or path, type: " + componentType);
		}
		else {
			// Names starting with "$" are excluded only when assertions are enabled; otherwise
			// they pass through.
			assert !shortName.startsWith("$");
			
			component = componentTypeMetamodel.provideRelatedComponent(shortName, path, match);
			if (component != null) { // should always be true, unless there was an error inside the code
				// With assertions enabled, a type allowing multiple declarations must come back as
				// a Virtual component. The casts below require the returned component to implement
				// IComponentControl.
				assert !component.getComponentType().isMultipleDeclarations() || component.getDeclarationStatus() == IComponent.DeclarationStatus.Virtual;
				((IComponentControl)component).setDisplayNameIfEmpty(shortName);
				((IComponentControl)component).setDisplayPathIfEmpty(path);
			}
		}
		return component;
	}
}

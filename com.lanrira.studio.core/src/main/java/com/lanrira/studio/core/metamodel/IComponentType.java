/*
 * Metamodel type for components: it reports name and path case sensitivity and whether multiple
 * declarations are allowed, looks up a component by name, and provides related components by
 * qualified name or search path, or owned components tied to a resource, optionally with a parent
 * name and offset.
 */
package com.lanrira.studio.core.metamodel;

import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IComponentControl;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.TypeMatch;

public interface IComponentType extends IMetamodelObject {

    boolean isCaseSensitiveName();

    boolean isCaseSensitivePath();

    public boolean isMultipleDeclarations();

    IComponent getComponent(String componentName);

    IComponent provideRelatedComponent(String fullyQualifiedName);

    IComponent provideRelatedComponent(String componentName, String searchPath);

    IComponent provideRelatedComponent(String componentName, String searchPath, TypeMatch prefereTypeMatch);

    IComponentControl provideOwnedComponent(String componentName, IResource resource);

    IComponentControl provideOwnedComponent(String componentName, IResource resource, int offset);

    IComponentControl provideOwnedComponent(String componentName, String parentFullyQualifiedName, IResource resource);

    IComponentControl provideOwnedComponent(String componentName, String parentFullyQualifiedName, IResource resource, int offset);

}

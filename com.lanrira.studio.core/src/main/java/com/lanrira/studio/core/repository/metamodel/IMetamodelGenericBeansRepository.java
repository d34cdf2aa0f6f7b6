/*
 * Looks up beans by name, with a separate check for whether one exists.
 */
package com.lanrira.studio.core.repository.metamodel;

public interface IMetamodelGenericBeansRepository {
	public abstract Object getBean(String beanName);
	public abstract boolean hasBean(String beanName);
}

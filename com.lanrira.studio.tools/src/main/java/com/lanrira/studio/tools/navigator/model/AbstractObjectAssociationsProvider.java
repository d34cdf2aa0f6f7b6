/*
 * Holds the metamodel repository and the logger shared by association providers; the repository
 * stays null until set.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides common attributes of associations providers.
 * 
 *
 */
public abstract class AbstractObjectAssociationsProvider implements IObjectAssociationsProvider {

	protected final transient Log logger = LogFactory.getLog(getClass());

	protected IMetamodelRepository metamodelRepository = null;

	public void setMetamodelRepository(IMetamodelRepository metamodelRepository) {
		this.metamodelRepository = metamodelRepository;
	}

	/**
	 * Empty here, so an overriding subclass loses nothing by not calling super.
	 */
	public void initialize() {
	}

}

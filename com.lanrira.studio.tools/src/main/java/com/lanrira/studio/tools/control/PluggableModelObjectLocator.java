/*
 * Combines the discovered IModelObjectLocator services into one locator that dispatches by editor
 * ID. init maps each editor ID to the first service that claims it and builds the list of all
 * handled IDs. The find methods then forward to the service registered for the editor's site ID
 * and return null for editors that no service claims. init has to run before the find methods or
 * getRelevantEditorIds give useful results.
 */
package com.lanrira.studio.tools.control;

import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.tools.extensions.AbstractToolsServiceDiscoverer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorPart;

public class PluggableModelObjectLocator extends AbstractToolsServiceDiscoverer<IModelObjectLocator> implements IModelObjectLocator {
	
	/**
	 * The first service to claim an ID keeps it; later services claiming the same ID are logged
	 * and skipped.
	 */
	private final Map<String,IModelObjectLocator> servicesByEditorId = new HashMap<String,IModelObjectLocator>(); 

	private String[] relevantEditorIds = null;
	
	@Override
	public void init() {
		super.init();
		
		List<IModelObjectLocator> foundServices = getServices();
		
		if( foundServices != null ) {
			for (IModelObjectLocator service : foundServices ) {
				for (String id : service.getRelevantEditorIds()) {
					if( servicesByEditorId.get(id) != null ) {
						logger.warn( "Duplicate editor ID found: " + id );
					}
					else {
						servicesByEditorId.put( id, service );
					}
				}
			}
			
			Set<String> allIds = servicesByEditorId.keySet();
			// Copies the map keys in HashMap iteration order, so the order of the IDs is not
			// fixed.
			relevantEditorIds = new String[ allIds.size() ];
			allIds.toArray(relevantEditorIds);
			
			if( logger.isTraceEnabled() ) {
				logger.trace("Found ModelObjectLocator services for IDs: " + ArrayUtils.toString(relevantEditorIds)  );
			}
		}
		else {
			logger.info( "No ModelObjectLocator services found" );
			// When no services are found the array is empty, so callers can iterate it without a
			// null check.
			relevantEditorIds = new String[0];
		}
	}

	@Override
	protected Class<IModelObjectLocator> getServiceClass() {
		return IModelObjectLocator.class;
	}

	/* (non-Javadoc)
	 * @see com.lanrira.studio.tools.control.IModelObjectLocator#findResource(org.eclipse.ui.IEditorPart)
	 */
	@Override
	public IResource findResource(IEditorPart editor) {
		IResource result = null;
		
		// Dispatches on the editor site's ID, the same key used when init built the map.
		IModelObjectLocator service = servicesByEditorId.get( editor.getSite().getId() );
		if( service != null ) {
			result = service.findResource(editor);
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see com.lanrira.studio.tools.control.IModelObjectLocator#findSelectedComponet(org.eclipse.ui.IEditorPart, org.eclipse.jface.text.ITextSelection)
	 */
	@Override
	public IComponent findSelectedComponet(IEditorPart editor, ITextSelection selection) {
		IComponent result = null;

		IModelObjectLocator service = servicesByEditorId.get( editor.getSite().getId() );
		if( service != null ) {
			result = service.findSelectedComponet(editor, selection);
		}
		
		return result;
	}

	/**
	 * Returns null until init has run.
	 */
	public String[] getRelevantEditorIds() {
		return this.relevantEditorIds;
	}

}

package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.core.system.ILateInitializer;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

import java.util.LinkedList;
import java.util.List;

/**
 * Group sequence of paths and non-paths. Search for repeating sequences of
 * components with the same paths and group them by the path.
 */
public class PathGrouper extends AbstractObjectOrganizer implements
		ILateInitializer {

	private String pathComponentType = null;
	private IComponentType pathComponent = null;
	private IObjectLabelProvider pathLabelProvider = null;
	private IObjectLabelProvider nodeLabelProvider = null;
	private IMetamodelRepository metamodelRepository = null;

	public void setPathComponentType(String pathComponentType) {
		this.pathComponentType = pathComponentType;
	}

	public void setPathLabelProvider(IObjectLabelProvider pathLabelProvider) {
		this.pathLabelProvider = pathLabelProvider;
	}

	public void setNodeLabelProvider(IObjectLabelProvider nodeLabelProvider) {
		this.nodeLabelProvider = nodeLabelProvider;
	}

	public void setMetamodelRepository(
			IMetamodelRepository metamodelRepository) {
		this.metamodelRepository = metamodelRepository;
	}

	/**
	 * If the type name or the repository is missing, or the lookup fails, an error is logged and
	 * organizeObjects later returns its input unchanged.
	 */
	public void initialize() {
		if (pathComponentType != null && metamodelRepository != null) {
			pathComponent = (IComponentType) metamodelRepository.getObject(
					MetamodelObjectTypeEnum.ComponentType, pathComponentType);
		}
		if (pathComponent == null) {
			logger
					.error("Path component could not be resolved. pathComponentType = "
							+ pathComponentType);
		}
	}

	/**
	 * Runs of consecutive ComponentAdapters with equal paths collapse into one PathVnodeAdapter,
	 * and a lone component stays as it is. Non-components are added at once and do not break a
	 * run. Example: A(p1), X, B(p1), C(p2) gives X, group[A,B], C.
	 */
	@Override
	public List<? extends IObjectAdapter> organizeObjects(
			List<? extends IObjectAdapter> objects) {
		if(pathComponent == null) {
			// not initialized
			logger.warn("pathComponent not initialized.");
			return objects;
		}
		List<IObjectAdapter> result = new LinkedList<IObjectAdapter>();
		ComponentAdapter prevObject = null;
		List<ComponentAdapter> currList = null;
		for (IObjectAdapter objectAdapter : objects) {
			if (objectAdapter instanceof ComponentAdapter) {
				ComponentAdapter currObject = (ComponentAdapter) objectAdapter;
				if (prevObject == null) {
					// if this is the first object
					prevObject = currObject;
					continue;
				}
				// Paths are compared with equals, so the held component's path must not be null.
				if (prevObject.getComponent().getPath().equals(
						currObject.getComponent().getPath())) {
					// if this object has the same path as the previous one
					// (or the previous one is the first in a list)
					if (currList == null) {
						currList = new LinkedList<ComponentAdapter>();
						// the first two objects in the list
						currList.add(prevObject);
						currList.add(currObject);
					} else {
						// not the first repeting object in a row
						currList.add(currObject);
					}
				} else {
					// new path or end of group with the same path.
					if (currList != null) {
						// this object ends the previous group (if exists)
						result.add(createPathNode(currList));
						// After a group is emitted, the current object starts the next run.
						currList = null;
					} else {
						// not a path group, just add the object to the results list
						result.add(prevObject);
					}
					// start a new list
					prevObject = currObject;
				}
			} else {
				// not a component. just add to the results list.
				result.add(objectAdapter);
			}
		}
		// The loop never emits the last run or the last held component itself, so it is flushed
		// here.
		if(currList != null) {
			result.add(createPathNode(currList));
		} else if(prevObject != null) {
			result.add(prevObject);
		}
		return result;
	}

	/**
	 * The path is taken from the first member, since all members share it. The members switch to
	 * the node label provider.
	 */
	private IObjectAdapter createPathNode(List<ComponentAdapter> currList) {
		String path = currList.get(0).getComponent().getPath();
		VnodeAdapter result = new PathVnodeAdapter(pathComponent, path, pathLabelProvider);
		result.setSubObjectsThreshold(Integer.MAX_VALUE);
		result.setAssociatedObjects(currList);
		for (ComponentAdapter componentAdapter : currList) {
			componentAdapter.setLabelProvider(nodeLabelProvider);
		}
		return result;
	}

	public void performLateInitialization() {
		initialize();
	}

}

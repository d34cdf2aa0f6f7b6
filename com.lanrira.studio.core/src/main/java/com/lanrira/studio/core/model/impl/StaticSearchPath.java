package com.lanrira.studio.core.model.impl;

import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.ISearchPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A fixed search path: a main resource (best score) and extra resources (a lower positive
 * score), all by full name. The names are copied, so later changes to the given collection do
 * not affect it.
 */
public class StaticSearchPath implements ISearchPath {

	private static final long serialVersionUID = -3349023713452365032L;

	/** The score of the extra resources: in the path, below the main resource. */
	public static final int EXTRA_RESOURCE_SCORE = MAX_SCORE / 2;

	private final String mainResourceFullName;

	private final Set<String> extraResourceFullNames;

	public StaticSearchPath(String mainResourceFullName, Collection<String> extraResourceFullNames) {
		this.mainResourceFullName = mainResourceFullName;
		this.extraResourceFullNames = new HashSet<String>(extraResourceFullNames);
	}

	public int getResourceScore(IResource resource) {
		return (resource == null) ? NOT_IN_PATH_SCORE : getResourceScore(resource.getFullName());
	}

	public int getResourceScore(String resourceFullName) {
		if (resourceFullName == null) {
			return NOT_IN_PATH_SCORE;
		}
		if (resourceFullName.equals(mainResourceFullName)) {
			return MAX_SCORE;
		}
		return extraResourceFullNames.contains(resourceFullName) ? EXTRA_RESOURCE_SCORE : NOT_IN_PATH_SCORE;
	}

	/**
	 * @return the components whose source resource is in the path, in their given order (never
	 *         null)
	 */
	public List<IComponent> filterComponents(List<IComponent> components) {
		List<IComponent> result = new ArrayList<IComponent>();
		if (components != null) {
			for (IComponent component : components) {
				if (getResourceScore(component.getSourceResource()) > NOT_IN_PATH_SCORE) {
					result.add(component);
				}
			}
		}
		return result;
	}
}

package com.lanrira.studio.core.model;

import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.utils.FullName;

public class ResourceKey extends DistinctModelObjectKey {

	// Special variant of the generic distinct key, dedicated to the resources,
	// Which can be searched for by path prefix
	boolean pathPrefix = false;

	/**
	 * Sets only the general type: the id stays 0 and no name or path is set. Until a name or path
	 * is set, the key has nothing to narrow the match.
	 */
	public ResourceKey() {
		setGeneralType(MetamodelObjectTypeEnum.ResourceType);
	}

	public ResourceKey(FullName fullName) {
		super(MetamodelObjectTypeEnum.ResourceType, fullName);
	}

	public ResourceKey(int id) {
		super(MetamodelObjectTypeEnum.ResourceType, id);
	}

	public boolean isPathPrefix() {
		return pathPrefix;
	}

	public void setPathPrefix(boolean pathPrefix) {
		this.pathPrefix = pathPrefix;
	}

	public static ResourceKey searchByPathPrefix(String pathPrefix) {
		ResourceKey result = new ResourceKey();
		// For example, prefix "src/" matches the paths "src/a.txt" and "src/x/b.txt" but not
		// "lib/src/c.txt".
		result.setPath(pathPrefix);
		result.setPathPrefix(true);
		return result;
	}

	@Override
	public boolean matchesNamePath(String compareName, String comparePath) {
		if (!isPathPrefix()) { // Normal compare
			return super.matchesNamePath(compareName, comparePath);
		}
		// The compared path has to start with the given path; no name is expected in prefix mode
		assert name == null;
		// A null prefix matches every path. With a prefix set, comparePath must be non-null or
		// startsWith throws NullPointerException.
		return (path == null ? true : comparePath.startsWith(path));
	}
}

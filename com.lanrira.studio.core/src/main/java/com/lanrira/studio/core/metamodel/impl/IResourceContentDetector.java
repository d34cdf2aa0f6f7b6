/*
 * Contract for choosing a resource type by reading a stream's contents.
 */
package com.lanrira.studio.core.metamodel.impl;

import com.lanrira.studio.core.metamodel.IResourceType;

import java.io.InputStream;

public interface IResourceContentDetector {
	
	public IResourceType detectResourceType(InputStream inputStream);

}

/*
 * Represents a resource type in the metamodel. It finds resources by full name or by path prefix,
 * and provideResource creates one when the lookup by name finds none. Names are split with "/" as
 * the path separator, which the constructor sets. The detection score can only grow, and setting a
 * parent raises it to the parent's score plus DTSCORE_DECENDANT. A cached flag records whether any
 * analysis plugin asks for two passes, and addPlugin recomputes it on each call.
 */
package com.lanrira.studio.core.metamodel.impl;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin;
import com.lanrira.studio.core.metamodel.IResourceAnalysisPlugin;
import com.lanrira.studio.core.metamodel.IResourceType;
import com.lanrira.studio.core.metamodel.IResourceTypeControl;
import com.lanrira.studio.core.metamodel.MetamodelObjectPluginTypeEnum;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.IResourceControl;
import com.lanrira.studio.core.model.ResourceKey;
import com.lanrira.studio.core.utils.FullName;

import java.util.List;

public class GenericResourceType extends GenericMetamodelObject implements IResourceType, IResourceTypeControl {
	private static final long serialVersionUID = 5060894978604506442L;
	private int detectionScore = 0;
	private boolean requiresTwoPassAnalysis = false;
	
	public GenericResourceType() {
		super();
		// Set here so that getResource and provideResource split full names on "/" from the start.
		this.setPathSeparator("/");
	}
	
	@Override
	public MetamodelObjectTypeEnum getObjectType() {
		return MetamodelObjectTypeEnum.ResourceType;
	}

	@Override
	public IResourceType getParent() {
		return (IResourceType)super.getParent();
	}
	
	@Override
	public void setParent(IMetamodelObject parent) {
		super.setParent(parent);
		// A null parent leaves the score unchanged. A non-null parent must be an IResourceType or
		// the cast fails. Because setDetectionScore only raises the value, a score already above
		// the parent's plus the increment is kept.
		if(parent != null)
			this.setDetectionScore(((IResourceType)parent).getDetectionScore() + IResourceType.DTSCORE_DECENDANT);
	}
	
	public int getDetectionScore() {
		return detectionScore;
	}

	public void setDetectionScore(int detectionScore) {
		// Lower or equal values are ignored. For a current score of 5, setting 3 leaves 5 and
		// setting 7 gives 7.
		if(this.detectionScore < detectionScore)
			this.detectionScore = detectionScore;
	}

	public IResource getResource(String fullName) {
		ResourceKey keyData = 
			new ResourceKey(FullName.fromFullNameAndSeparator(fullName, this.getPathSeparator()));

		return (IResource)retreiveModelObject(keyData);
	}

	public IResourceControl provideResource(String fullName) {
		// The cast assumes the found resource also implements IResourceControl.
		IResourceControl result = (IResourceControl)getResource(fullName);
		
		if (result == null) {
			// Only the full name is set on the new object in this method.
			result = (IResourceControl)createModelObject();
			result.setFullName(fullName);
		}
		
		return result;
	}

	public List<IResource> getResourcesByPathPrefix(
	        String pathPrefix) {
		ResourceKey keyData = ResourceKey.searchByPathPrefix(pathPrefix);
		return (List<IResource>)retreiveModelObjects(keyData);
	}

	public boolean requiresTwoPassAnalysis() {
		return requiresTwoPassAnalysis;
	}

	@Override
	public void addPlugin(IMetamodelObjectPlugin plugin) {
		super.addPlugin(plugin);
		
		// Recomputed after each addition so that requiresTwoPassAnalysis stays a plain field read.
		this.requiresTwoPassAnalysis = checkRequiresTwoPassAnalysis(); 
	}

	private boolean checkRequiresTwoPassAnalysis() {
		boolean result = false;
		List<? extends IMetamodelObjectPlugin> analysisPlugins = 
			getPluginsOfType(MetamodelObjectPluginTypeEnum.Analysis);
		// getPluginsOfType returns null when no analysis plugin is registered; a null and an empty
		// list both give false.
		if ((analysisPlugins != null) && !analysisPlugins.isEmpty()) {
			for (IMetamodelObjectPlugin plugin : analysisPlugins) {
				// Analysis plugins that are not IResourceAnalysisPlugin are skipped. The first one
				// asking for two passes ends the search.
				if ((plugin instanceof IResourceAnalysisPlugin) 
                        && 
                        ((IResourceAnalysisPlugin)plugin).requiresTwoPassAnalysis())
                {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}

	@Override
	public String toString() {
		String result = "";

		result = "[GenericResourceType: " + super.toString() + "]";
		return result;
	}
}

/*
 * A vnode of component-typed children shown under a fixed group title, with a threshold of 10000
 * and sub-object display always enabled.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

public class ComponentsGroupVnodeAdapter extends VnodeAdapter  {

	private final String groupTitle;

	public ComponentsGroupVnodeAdapter(String groupTitle, IObjectLabelProvider labelProvider) {
		super(MetamodelObjectTypeEnum.ComponentType, labelProvider);
		
		this.groupTitle = groupTitle;
		
		setSubObjectsThreshold(10000);
	}

	@Override
	protected boolean showSubObjectsEnabled() {
		return true;
	}
	
	public String getGroupTitle() {
		return groupTitle;
	}
}

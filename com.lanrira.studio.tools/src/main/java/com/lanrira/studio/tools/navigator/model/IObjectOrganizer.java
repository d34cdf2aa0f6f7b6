/*
 * Rearranges a flat adapter list, such as into a hierarchy, and says through isRelevantTo which
 * usage scenarios it applies to.
 */
package com.lanrira.studio.tools.navigator.model;

import java.util.List;

public interface IObjectOrganizer {
	
	public enum UsageScenario
	{
		All,
		SubObjects,
		AssociatedObjects,			
	};

	public abstract List<? extends IObjectAdapter> organizeObjects(List<? extends IObjectAdapter> flatList, UsageScenario usageScenario);
		

	public boolean isRelevantTo(UsageScenario usageScenario);

}

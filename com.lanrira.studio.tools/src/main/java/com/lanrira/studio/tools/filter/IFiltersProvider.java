/*
 * Service contract for supplying the presentation groups that filters toggle.
 */
package com.lanrira.studio.tools.filter;

import java.util.List;

public interface IFiltersProvider {
	public List<PresentaionGroupDescriptor> provideFilterGroups();
}

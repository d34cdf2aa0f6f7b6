/*
 * Chains organizers so each one's output becomes the next one's input, in list order; with none
 * set, the input list is returned unchanged.
 */
package com.lanrira.studio.tools.navigator.model;

import java.util.List;

public class CompoundObjectOrganizer implements IObjectOrganizer {

	private List<IObjectOrganizer> organizers = null;
	
	public CompoundObjectOrganizer() {}
	
	public void setOrganizers(List<IObjectOrganizer> organizers) {
		this.organizers = organizers;
	}

	@Override
	public boolean isRelevantTo(UsageScenario scenario) {
		return true;
	}

	@Override
	public List<? extends IObjectAdapter> organizeObjects(List<? extends IObjectAdapter> objects, UsageScenario scenario) {
		List<? extends IObjectAdapter> result = objects;

		if(organizers != null) {
			for(IObjectOrganizer organizer : organizers) {
				result = organizer.organizeObjects(result, scenario);
			}
		}
		
		return result;
	}

}

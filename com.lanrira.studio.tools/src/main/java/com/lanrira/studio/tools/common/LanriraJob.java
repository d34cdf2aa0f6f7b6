package com.lanrira.studio.tools.common;

import org.eclipse.core.runtime.jobs.Job;

public abstract class LanriraJob extends Job {
	
	
	public LanriraJob(String name) {
		super(name);
	}


	@Override
	public boolean belongsTo(Object family) {
		boolean result = false;
		
		// Every LanriraJob belongs to this family, so they can be joined or cancelled together.
		if (family.equals("com.lanrira.studio.tools")) {
			result = true;
		} else {
			result = super.belongsTo(family);
		} // end if

		return result;
	}
	
} // end class

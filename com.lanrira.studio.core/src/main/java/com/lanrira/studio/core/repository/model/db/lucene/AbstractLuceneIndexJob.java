package com.lanrira.studio.core.repository.model.db.lucene;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.jobs.Job;

public abstract class AbstractLuceneIndexJob extends Job {
	
	protected final Log logger = LogFactory.getLog(getClass());

	protected final LuceneIndex luceneIndex;
	
	/**
	 * Runs as a system job rather than a user job, at short priority.
	 */
	public AbstractLuceneIndexJob(String name, LuceneIndex luceneIndex) {
		super(name);
		this.luceneIndex = luceneIndex;
		setUser(false);
		setPriority(Job.SHORT);
	}

	/**
	 * The family must not be null. Jobs also belong to "com.lanrira.studio.tools", so they can be
	 * found or cancelled as a group.
	 */
	public boolean belongsTo(Object family) {
		
		boolean result = false;
		
		if (family.equals("com.lanrira.studio.tools")) {
			result = true;
		} else {
			result = super.belongsTo(family);
		}
		
		return result;
	}
}

/*
 * Runs as a daemon, waits ten seconds, then schedules a fresh IndexVerificationJob every 80
 * seconds until interrupted. An interrupt during the first wait is ignored, while one during a
 * later wait stops the loop.
 */
package com.lanrira.studio.core.repository.model.db.lucene;

public class IndexVerificationThread extends Thread {

	private static final int INTERVAL = 80000;
	private static final int INITIAL_DELAY = 10000; // ten seconds
	private static final String JOB_NAME = "lanriRa Index Verifier (%s)";
	
	private final LuceneIndex luceneIndex;
	private final boolean full;
	
	public IndexVerificationThread(LuceneIndex luceneIndex, boolean full) {
		
		super(String.format(JOB_NAME, full ? "full" : "light"));
		this.luceneIndex = luceneIndex;
		this.full = full;
		setDaemon(true);
	}
	
	@Override
	public void run() {

		try {
			Thread.sleep(INITIAL_DELAY);
		} catch (InterruptedException e) {
			// no problem, we'll continue regardless
		}
		
		while (!isInterrupted()) {
			
			new IndexVerificationJob(luceneIndex, full).schedule();

			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				break;
			}
		}
		
	}
}

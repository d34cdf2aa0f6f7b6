/*
 * Gathers hits over several query passes and keeps each document only the first time it is seen.
 * It adds a bonus that shrinks with each pass, so hits from earlier passes rank above later ones.
 * Callers call advanceToNextIteration between passes.
 */
package com.lanrira.studio.core.repository.model.db.lucene;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.search.TopDocCollector;

public class IterativeTopDocCollector extends TopDocCollector {
	private static final Log logger = LogFactory.getLog(IterativeTopDocCollector.class);
	private static final int MAX_ITERATIONS = 10;

	/**
	 * Holds document ids seen in any pass and is never cleared, so a document keeps its earliest
	 * pass's bonus.
	 */
	private final Set<Integer> addedDocs = new HashSet<Integer>();
	private int iteration = 0;
	private String iterationDescription = null;
	private final float weightBoost;

	public IterativeTopDocCollector(int numHits, float weightBoost) {
		super(numHits);
		this.weightBoost = weightBoost;
	}

	public void setIterationDescription(String iterationDescription) {
		this.iterationDescription = iterationDescription;
	}

	public void advanceToNextIteration() {
		iteration++;
	}

	@Override
	public void collect(int doc, float score) {
		if (!addedDocs.contains(doc)) {
			addedDocs.add(doc);
			// The bonus is (MAX_ITERATIONS - iteration) * weightBoost. For example, pass 2 with a
			// boost of 0.5 adds 4, so a score of 1.2 becomes 5.2. Past ten passes the bonus turns
			// negative.
			float negativeIteration = MAX_ITERATIONS - iteration;
			float newScore = score + negativeIteration * weightBoost;
			if (logger.isTraceEnabled()) {
				logger.trace("Collected doc: " + doc + ", original score: " + score + ", iteration: " + iterationDescription + "(" + iteration + "), new score: " + newScore);
			}
			super.collect(doc, newScore);
		}
	}
}

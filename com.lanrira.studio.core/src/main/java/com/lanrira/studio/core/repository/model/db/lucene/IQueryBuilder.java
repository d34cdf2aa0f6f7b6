/*
 * Builds Lucene queries for a full-text search key; each container yields a current query and can
 * advance through further iterations, each with its own description.
 */
package com.lanrira.studio.core.repository.model.db.lucene;

import com.lanrira.studio.core.model.FullTextSearchKey;

import org.apache.lucene.search.Query;

public interface IQueryBuilder {

	void initialize(LuceneIndex luceneIndex);

	IQueryContainer buildQueryContainer(FullTextSearchKey fullTextSearchKey);

	public interface IQueryContainer {

		FullTextSearchKey getFullTextSearchKey();

		Query getCurrentQuery();

		boolean advanceToNextIteration();

		String getCurrentIterationDescription();
	}

}

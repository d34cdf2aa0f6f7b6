/*
 * Checks a Lucene index against the database rows returned by the index's reindex query and
 * reports differences as warnings without repairing them. run opens a reader into the indexReader
 * field, which the helpers then share, and first compares counts. Only a count mismatch or full
 * mode triggers the per-document pass. That pass maps each live document's KEY to NAME and removes
 * each database row's key from the map, reporting missing keys and name mismatches. Whatever keys
 * remain are then reported as excess. Any error ends the job quietly with only a trace message.
 */
package com.lanrira.studio.core.repository.model.db.lucene;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.springframework.jdbc.core.RowCallbackHandler;

public class IndexVerificationJob extends AbstractLuceneIndexJob {

	private static final String JOB_NAME = "lanriRa Indexing Verification";
	
	/**
	 * The reindex query is wrapped as a subquery, so a query Q becomes SELECT COUNT(1) FROM (Q).
	 */
	private static final String COUNT_SQL = "SELECT COUNT(1) FROM (%s)";
	
	private final boolean full;
	private IndexReader indexReader;
	
	public IndexVerificationJob(LuceneIndex luceneIndex, boolean full) {
		super(JOB_NAME, luceneIndex);
		this.full = full;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		logger.trace("Starting index verification");
		
		try {
		
			indexReader = luceneIndex.getIndexReader();
			if (indexReader == null) {
				logger.info("Index verification aborted: no reader");
			} else {
				
				boolean sizeVerified = verifyIndexSize();
				// Full mode forces the per-document pass even when the counts agree.
				if (full || !sizeVerified) {
					verifyIndexDocuments();
				}
			}
		
		} catch (Throwable t) {
			
			if (logger.isTraceEnabled()) {
				logger.trace("Index verification inomplete: " + t);
			}
		}
		
		// The status depends only on cancellation, so a caught failure still ends with OK.
		return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
	}
	
	private boolean verifyIndexSize() {
		
		boolean result = false;
		
		String countSql = String.format(COUNT_SQL, // no need for params, always parameterless
				luceneIndex.getReindexQuery());
		int dbCount = luceneIndex.getSimpleJdbcTemplate().queryForInt(countSql);
		// Live documents are slots minus deletions; for example, maxDoc 120 with 20 deleted gives
		// 100 to compare with the row count.
		int indexCount = indexReader.maxDoc() - indexReader.numDeletedDocs();
		
		if (dbCount == indexCount) {
			
			result = true;
			logger.trace("Index verification: size verification successful ("
					+ indexCount + " docs)");
			
		} else {
		
			logger.warn("Index verification FAILED: size mismatch (docs: "
					+ indexCount + ", db count: " + dbCount + ")");
		}
		
		return result;
	}
	
	private void verifyIndexDocuments() throws CorruptIndexException, IOException {
		
		Map<String, String> docsMap = buildDocsMap();
		queryAndRemoveMatches(docsMap);
		handleExcessDocs(docsMap);
	}
	
	private Map<String, String> buildDocsMap() throws CorruptIndexException, IOException {
		
		int docsCount = indexReader.maxDoc() - indexReader.numDeletedDocs();
		Map<String, String> result = new HashMap<String, String>(docsCount);
		
		for (int i=0; i<indexReader.maxDoc(); i++) {
			
			if (!indexReader.isDeleted(i)) {
			
				Document currDoc = indexReader.document(i);
				
				String key = currDoc.get("KEY");
				String name = currDoc.get("NAME");
				// Documents that share a KEY collapse into one entry, with the later NAME winning.
				result.put(key, name);
			}
		}
		
		return result;
	}

	private void queryAndRemoveMatches(final Map<String, String> docsMap) {
		
		luceneIndex.getJdbcTemplate().query(luceneIndex.getReindexQuery(), new RowCallbackHandler() {

			public void processRow(ResultSet rs) throws SQLException {

				String key = rs.getString("KEY");
				String name = rs.getString("NAME");
				
				String currentName = docsMap.get(key);
				if (currentName == null) {

					logger.warn("Index verification FAILED: Key missing in index - key: "
							+ key + ", db name: " + name);

				} else {

					// Removing matched keys leaves only index-only documents for handleExcessDocs.
					// A key that occurs twice in the database is reported missing on its second
					// row, because its entry is already gone.
					docsMap.remove(key);
					if (!name.equals(currentName)) {

						logger.warn("Index verification FAILED: Name mistmatch - key: "
								+ key
								+ ", index name: "
								+ currentName
								+ ", db name: " + name);
					}
				}
			}
		});
	}
	
	private void handleExcessDocs(Map<String, String> docsMap) {
		
		if (!docsMap.isEmpty()) {
			
			for (String key : docsMap.keySet()) {
				
				String name = docsMap.get(key);
				logger.warn("Index verification FAILED: Key missing in database (excess) - key: "
						+ key + ", index name: " + name);
			}
		} else if (logger.isTraceEnabled()) {
			
			logger.trace("No excess documents found");
		}
	}
	
}

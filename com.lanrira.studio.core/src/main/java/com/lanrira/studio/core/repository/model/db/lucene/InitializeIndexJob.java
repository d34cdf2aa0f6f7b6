/*
 * Replaces the index writer of a LuceneIndex and, when asked, rebuilds the index from the
 * database. While holding the index's lock, run closes the writer the index currently holds,
 * clears it, opens a new one on the index directory and publishes it, even if that is null.
 * Opening first tries the existing index and creates a new one when its files are not found. On
 * any other failure it deletes the directory and tries once more. With reindex set, every document
 * is deleted and committed, each row of the reindex query is added, and the index is then
 * optimized and committed.
 */
package com.lanrira.studio.core.repository.model.db.lucene;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.LockObtainFailedException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.springframework.jdbc.core.RowCallbackHandler;

public class InitializeIndexJob extends AbstractLuceneIndexJob {

	private static final String JOB_NAME = "lanriRa Indexing Initialization";
	
	private final File directory;
	private IndexWriter indexWriter = null;
	
	private final boolean reindex;
	
	public InitializeIndexJob(LuceneIndex luceneIndex, boolean reindex) {
		
		super(JOB_NAME, luceneIndex);
		this.reindex = reindex;
		directory = luceneIndex.getDirectory();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		if (logger.isTraceEnabled()) {
			logger.trace("Starting index initialization");
		}
		
		try {
			
			// Taking the index's current writer into the field lets closeCurrentWriter close it
			// before the new one is opened.
			indexWriter = luceneIndex.getIndexWriter();
	
			// The 15 units are 1 for closing, 9 for opening, 3 for deleting and 2 for the first
			// commit.
			monitor.beginTask("preparing index", 15);
			
			synchronized(luceneIndex) {
				
				closeCurrentWriter();
				// Clearing first means a failed open leaves the index with null rather than a
				// closed writer.
				luceneIndex.setIndexWriter(null);
				
				monitor.worked(1);
				
				initIndexWriter(true);
				luceneIndex.setIndexWriter(indexWriter);
				
				monitor.worked(9);
				
				if (indexWriter != null) {
					
					if (reindex) {
						indexWriter.deleteAll();
						monitor.worked(3);

						// Commits the deletion before the rebuild starts, so it is on disk even if
						// adding rows later fails.
						indexWriter.commit();
						monitor.worked(2);
						
						doReindex(monitor);
						
						optimizeAndCommit(monitor);
					}
					
					if (logger.isTraceEnabled()) {
						logger.trace("Index initialization complete");
					}
	
				} else {
					logger.warn("Failed to initialize indexWriter for index, full text search disabled");
				}
			}
		
		} catch (Throwable t) {
			// Any failure is logged and returned as an ERROR status rather than propagated to the
			// job framework.
			logger.error("Index initialization failed: " + t, t);
			monitor.done();
			return new Status(IStatus.ERROR, InitializeIndexJob.class.getName(),
					"Index initialization failed", t);
		}
		
		monitor.done();
		
		return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
	}

	/**
	 * Optimize and commit failures are only traced, so the job can still end with OK.
	 */
	private void optimizeAndCommit(IProgressMonitor monitor) {
		monitor.beginTask("optimizing index", 10);
		try {
			indexWriter.optimize();
		} catch (Throwable t) {
			if (logger.isTraceEnabled()) {
				logger.trace("Failed to optimize index", t);
			}
		}

		monitor.beginTask("writing index changes", 10);
		try {
			indexWriter.commit();
		} catch (Throwable t) {
			if (logger.isTraceEnabled()) {
				logger.trace("Failed to commit index", t);
			}
		}
	}
	
	/**
	 * The flag is true only on the first call; hardReindex passes false, so the directory is wiped
	 * at most once per run and the recursion stops. If both attempts fail, indexWriter stays null.
	 */
	private void initIndexWriter(boolean tryHardResetOnFailure) {
		
		assert(directory != null);
		
		try {
		
			if (logger.isTraceEnabled()) {
				logger.trace("Initializing index writer");
			}
			
			try {
				indexWriter = createIndex(false);
			} catch (FileNotFoundException e) {
				indexWriter = createIndex(true); // create from scratch
			}
			
		} catch (Throwable t) {
			
			if (logger.isTraceEnabled()) {
				logger.trace("Index problem encountered, hard reset and reindex will be invoked. Cause: "
						+ t.toString());
			}
			
			if (tryHardResetOnFailure) {
				hardReindex();
			}
		}
	}
	
	private IndexWriter createIndex(boolean fromScratch) throws CorruptIndexException,
			LockObtainFailedException, IOException {
		
		// Passing true as the create flag starts an empty index, replacing any existing one; field
		// length is capped at LuceneIndex.MAX_FIELD_LENGTH.
		return new IndexWriter(directory, luceneIndex.getAnalyzer(), fromScratch,
				new IndexWriter.MaxFieldLength(LuceneIndex.MAX_FIELD_LENGTH));
	}
	
	private void closeCurrentWriter() {
		
		if (indexWriter != null) {
		
			try {
				indexWriter.close();
			} catch (Throwable t) {
				if (logger.isTraceEnabled()) {
					logger.trace("Failed to close previous index writer", t);
				}
			}
			
			indexWriter = null;
		}
	}
	
	private void hardReindex() {
		
		try {

			if (logger.isTraceEnabled()) {
				logger.trace("Deleting index directory "
						+ directory.toString());
			}
			FileUtils.deleteDirectory(directory);
			FileUtils.forceMkdir(directory);

			// Guards that the path really is a directory before reopening; this IOException is
			// logged at info like the others.
			if (!directory.isDirectory()) {
				throw new IOException("Failed to create index directory");
			}

			initIndexWriter(false);

		} catch (IOException e) {
			logger.info("Faild to init index directory while trying to reindex", e);
		}
	}
	
	private void doReindex(final IProgressMonitor monitor) {
		
		// Without a reindex query nothing is added, and the index stays empty after the deletion
		// above.
		if (luceneIndex.getReindexQuery() == null) {
			logger.error("Failed to reindex database, no reindex query");
		} else {
			
			// -1 is IProgressMonitor.UNKNOWN, since the row count is not known beforehand; each
			// row then reports one unit.
			monitor.beginTask("reindexing existing model", -1);
			long start = System.currentTimeMillis();

			luceneIndex.getJdbcTemplate().query(luceneIndex.getReindexQuery(),
					new RowCallbackHandler() {
					
						public void processRow(ResultSet rs) throws SQLException {
			
							LuceneIndex.DocumentData data = new LuceneIndex.DocumentData();
							
							data.key = rs.getString("KEY");
							data.id = rs.getInt("ID");
							data.name = rs.getString("NAME");
							// The lowercased name uses the default locale and needs NAME to be
							// non-null.
							data.lowerName = data.name.toLowerCase();
							data.path = rs.getString("PATH");
							data.generalType = rs.getInt("GEN_TYPE");
							data.type = rs.getInt("TYPE");
							data.weight = rs.getFloat("WEIGHT");
							
							luceneIndex.addData(data);
							monitor.worked(1);
						}
					});

			// Elapsed time is logged in milliseconds.
			logger.info("Finished reindexing model, total time: "
					+ (System.currentTimeMillis() - start));
		}
	}

}

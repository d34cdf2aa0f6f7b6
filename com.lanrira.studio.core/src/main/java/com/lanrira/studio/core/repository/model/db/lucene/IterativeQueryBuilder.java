/*
 * Builds a series of ever looser Lucene queries from one full-text search key. A container made
 * for each key walks the Iteration constants in declaration order. Each step derives a term from
 * the raw search term or from terms that earlier steps stored. It adds a general-type clause to
 * that term and parses it with either the case-keeping NAME parser or the lower-casing LOWER_NAME
 * parser. Steps whose term is null, empty or unparsable are skipped. Later steps read terms that
 * earlier ones stored, so the constant order matters. initialize must run before any container
 * advances, because the parsers are builder state shared by all containers.
 */
package com.lanrira.studio.core.repository.model.db.lucene;

import com.lanrira.studio.core.model.FullTextSearchKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;

public class IterativeQueryBuilder implements IQueryBuilder {
	private static final char WILDCARD_SINGLE = '?';
	private static final char WILDCARD_MANY = '*';

	private final Log logger = LogFactory.getLog(this.getClass());

	private QueryParser parser = null;
	private QueryParser lowerParser = null;

	public void initialize(LuceneIndex luceneIndex) {
		parser = new QueryParser(Version.LUCENE_29, "NAME", luceneIndex.getAnalyzer());
		parser.setAllowLeadingWildcard(true);
		// Wildcard terms on NAME keep their case, while the LOWER_NAME parser lower-cases its
		// wildcard terms.
		parser.setLowercaseExpandedTerms(false);
		lowerParser = new QueryParser(Version.LUCENE_29, "LOWER_NAME", luceneIndex.getAnalyzer());
		lowerParser.setAllowLeadingWildcard(true);
		lowerParser.setLowercaseExpandedTerms(true);
	}

	public IQueryContainer buildQueryContainer(FullTextSearchKey key) {
		return new IterativeQueryContainer(key);
	}

	/**
	 * Search term variants tried in order: the cleaned term with a trailing wildcard, the same term with a wildcard
	 * inserted before each inner upper case letter (only when such letters exist), lower case copies of both, and
	 * finally a variant with a leading wildcard and its lower case copy. Iterations that yield no term are skipped.
	 */
	private enum Iteration {
		First {
			@Override
			protected String buildTerm(IterativeQueryContainer iqc, String originalTerm) {
				// Keeps identifier characters and '?', collapses adjacent '*' into one and drops
				// every other character, then ends the term with '*'. For example, "Foo Bar"
				// becomes "FooBar*" with camelCount 1, because the leading capital is not counted.
				StringBuilder result = new StringBuilder(originalTerm.length());
				char[] charArray = originalTerm.toCharArray();
				char prevChar = 0;
				char currentChar = 0;
				int numUpper = 0;
				boolean foundNonWildcard = false;
				for (char element : charArray) {
					prevChar = currentChar;
					currentChar = element;
					if (Character.isJavaIdentifierPart(currentChar)) {
						if (Character.isUpperCase(currentChar) && foundNonWildcard) {
							numUpper++;
						}
						foundNonWildcard = true;
						result.append(currentChar);
					} else if (currentChar == WILDCARD_MANY) {
						// prevChar is the previous raw character, including dropped ones, so only
						// directly adjacent asterisks collapse.
						if (prevChar != WILDCARD_MANY) {
							result.append(currentChar);
						}
					} else if (currentChar == WILDCARD_SINGLE) {
						result.append(currentChar);
					}
				}

				// Empty or wildcard-only input yields "", which buildQuery treats as no term.
				if (!foundNonWildcard) {
					result = null;
				} else if (currentChar != WILDCARD_MANY) {
					result.append(WILDCARD_MANY);
				}
				// Second reads this count, so First must run before it in the same container.
				iqc.camelCount = numUpper;
				return result == null ? "" : result.toString();
			}
		},
		Second {
			@Override
			protected String buildTerm(IterativeQueryContainer iqc, String originalTerm) {
				// With no inner capitals, this variant would just repeat First's term.
				if (iqc.camelCount == 0) {
					return null;
				}

				StringBuilder result = new StringBuilder(originalTerm.length());
				String currentTerm = null;
				// Starts from First's term when First produced a query, and otherwise from the raw
				// search term.
				TermQuery firstQuery = iqc.getTermQuery(First);
				if (firstQuery != null) {
					currentTerm = firstQuery.getTerm();
				}
				if (currentTerm == null) {
					currentTerm = originalTerm;
				}
				char[] charArray = currentTerm.toCharArray();
				boolean foundNonWildcard = false;
				for (char currentChar : charArray) {
					boolean seperator = true;
					// A wildcard resets the flag, so a capital right after a wildcard gets no
					// extra '*'. For example, "FooBar*" becomes "Foo*Bar*".
					if (currentChar == WILDCARD_MANY || currentChar == WILDCARD_SINGLE) {
						foundNonWildcard = false;
						seperator = false;
					}
					if (seperator) {
						if (Character.isUpperCase(currentChar) && foundNonWildcard) {
							result.append(WILDCARD_MANY);
						}
						foundNonWildcard = true;
					}
					result.append(currentChar);
				}
				return result == null ? "" : result.toString();
			}
		},
		FirstLower {
			@Override
			protected String buildTerm(IterativeQueryContainer iqc, String originalTerm) {
				return copyLowerTerm(iqc, First);
			}

			@Override
			protected QueryParser getCurrentParser(IterativeQueryContainer iqc) {
				return iqc.getLowerParser();
			}
		},
		SecondLower {
			@Override
			protected String buildTerm(IterativeQueryContainer iqc, String originalTerm) {
				return copyLowerTerm(iqc, Second);
			}

			@Override
			protected QueryParser getCurrentParser(IterativeQueryContainer iqc) {
				return iqc.getLowerParser();
			}
		},
		Third {
			@Override
			protected String buildTerm(IterativeQueryContainer iqc, String originalTerm) {
				// Prefers Second's term, so "Foo*Bar*" becomes "*Foo*Bar*". When Second was
				// skipped, "FooBar*" becomes "*FooBar*".
				String result = null;
				TermQuery termQuery = iqc.getTermQuery(Second);
				if (termQuery == null) {
					termQuery = iqc.getTermQuery(First);
				}
				if (termQuery != null) {
					result = WILDCARD_MANY + termQuery.getTerm();
				}
				return result;
			}
		},
		ThirdLower {
			@Override
			protected String buildTerm(IterativeQueryContainer iqc, String originalTerm) {
				return copyLowerTerm(iqc, Third);
			}

			@Override
			protected QueryParser getCurrentParser(IterativeQueryContainer iqc) {
				return iqc.getLowerParser();
			}
		},
		Final {
			@Override
			public String buildTerm(IterativeQueryContainer iqc, String originalTerm) {
				return null;
			}

			@Override
			public Iteration nextIteration() {
				return null;
			}

			@Override
			protected boolean isFinal() {
				return true;
			}
		};

		protected Iteration nextIteration() {
			// Final must stay the last constant so that ordinal() + 1 stays in range for every
			// other step.
			return values()[ordinal() + 1];
		}

		protected TermQuery buildQuery(IterativeQueryContainer iqc) {
			TermQuery result = null;
			String term = buildTerm(iqc, iqc.term);
			if (term != null && term.length() > 0) {
				try {
					// The complement is appended after the term, for example "FooBar* AND
					// GEN_TYPE:3". A parse failure is logged at trace level and leaves result
					// null, so the step is skipped.
					Query query = getCurrentParser(iqc).parse(term + iqc.complement);
					result = new TermQuery(term, query);
				} catch (ParseException e) {
					iqc.getLogger().trace("Failed to parse query: " + iqc.term, e);
				}
			}
			return result;
		}

		protected QueryParser getCurrentParser(IterativeQueryContainer iqc) {
			return iqc.getParser();
		}

		protected abstract String buildTerm(IterativeQueryContainer iqc, String originalTerm);

		protected String copyLowerTerm(IterativeQueryContainer iqc, Iteration originalIteration) {
			String result = null;
			TermQuery termQuery = iqc.getTermQuery(originalIteration);
			if (termQuery != null) {
				result = termQuery.getTerm().toLowerCase();
			}
			return result;
		}

		protected boolean isFinal() {
			return false;
		}
	}

	protected static class TermQuery {
		private final String term;
		private final Query query;

		protected TermQuery(String term, Query query) {
			this.term = term;
			this.query = query;
		}

		protected String getTerm() {
			return term;
		}

		protected Query getQuery() {
			return query;
		}
	}

	protected class IterativeQueryContainer implements IQueryContainer {
		private final FullTextSearchKey searchKey;
		private Iteration currentIteration = null;
		/**
		 * Holds one slot per Iteration, indexed by ordinal. Only steps that produced a query fill
		 * their slot, and later steps read those slots.
		 */
		private final TermQuery[] termQueries = new TermQuery[Iteration.values().length];
		private final String term;
		private final String complement;
		protected int camelCount = 0;

		public IterativeQueryContainer(FullTextSearchKey searchKey) {
			this.searchKey = searchKey;
			term = searchKey.getSearchTerm();
			// Filters hits on the ordinal of the key's general type.
			complement = " AND GEN_TYPE:" + searchKey.getGeneralType().ordinal();
		}

		public FullTextSearchKey getFullTextSearchKey() {
			return searchKey;
		}

		/**
		 * Returns null until the first advance, and then the query of the step most recently
		 * reached.
		 */
		public Query getCurrentQuery() {
			Query result = null;
			if (currentIteration != null) {
				TermQuery currentTermQuery = termQueries[currentIteration.ordinal()];
				if (currentTermQuery != null) {
					result = currentTermQuery.getQuery();
				}
			}
			return result;
		}

		/**
		 * Moves to the next step and recurses past steps that build no query. It returns true once
		 * a query is stored, or false on reaching Final. From the first call, First runs, then
		 * Second is skipped when camelCount is 0, and so on.
		 */
		public boolean advanceToNextIteration() {
			boolean result = false;
			if (currentIteration == null) {
				currentIteration = Iteration.values()[0];
			} else {
				currentIteration = currentIteration.nextIteration();
			}
			if (currentIteration.isFinal()) {
				result = false;
			} else {
				TermQuery currentTermQuery = currentIteration.buildQuery(this);
				if (currentTermQuery == null) {
					result = advanceToNextIteration();
				} else {
					termQueries[currentIteration.ordinal()] = currentTermQuery;
					result = true;
				}
			}
			return result;
		}

		protected QueryParser getParser() {
			return IterativeQueryBuilder.this.parser;
		}

		protected QueryParser getLowerParser() {
			return IterativeQueryBuilder.this.lowerParser;
		}

		protected Log getLogger() {
			return IterativeQueryBuilder.this.logger;
		}

		protected TermQuery getTermQuery(Iteration iteration) {
			return termQueries[iteration.ordinal()];
		}

		public String getCurrentIterationDescription() {
			// Before the first advance there is no step, so "Unknown" is reported.
			String result = null;
			if (currentIteration != null) {
				result = currentIteration.name();
			} else {
				result = "Unknown";
			}
			return result;
		}
	}
}

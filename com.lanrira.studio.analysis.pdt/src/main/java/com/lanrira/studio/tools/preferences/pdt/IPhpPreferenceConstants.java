/*
 * Holds the preference key, its default and the page id for PHP analysis. The key is
 * "com.lanrira.studio.tools.pdt.analysis.comments", and its default is true.
 */
package com.lanrira.studio.tools.preferences.pdt;

public interface IPhpPreferenceConstants {

	static final String PREF_PREFIX = "com.lanrira.studio.tools.pdt.";
	
	static final String PREF_ANALYSIS_COMMENTS = PREF_PREFIX + "analysis.comments";
	static final boolean VALUE_ANALYSIS_COMMENTS_DEFAULT = true;
	
	static final String PAGE_PHP_ANALYSIS = "com.lanrira.studio.tools.preferences.pdt.analysis";
}

package com.lanrira.studio.tools.preferences;

public interface IPreferenceConstants {

	/**
	 * These strings are the names under which values are stored, so changing one leaves earlier
	 * saved settings unread.
	 */
	static final String PREF_PREFIX = "com.lanrira.studio.tools.";

	/**
	 * PREF_PREFIX already ends with a dot, so this key is stored as
	 * "com.lanrira.studio.tools..search.maxResults".
	 */
	static final String PREF_SEARCH_MAX_RESULTS = PREF_PREFIX + ".search.maxResults";
	static final String PREF_SEARCH_STARTUP_REINDEX = PREF_PREFIX + ".search.startupReindex";

	static final String PREF_DONT_SHOW_WELCOME = PREF_PREFIX + "user.dontShowWelcome";
	static final String PREF_LAST_RELEASE_NOTES_SHOWN = PREF_PREFIX + "user.lastReleaseNotesShown";

	static final String PAGE_NAVIGATOR = "com.lanrira.studio.tools.preferences.NavigatorPreferencePage";

	static final String PREF_NAVIGATOR_PREFIX = "com.lanrira.studio.tools.navigator.";
	public final static String PREF_NAVIGATOR_SHOW_SUBNODES_IN_PANE = PREF_NAVIGATOR_PREFIX + "showSubNodesInPane";
	public final static String PREF_NAVIGATOR_RESOURCE_ASSOCIATIONS_MODE = PREF_NAVIGATOR_PREFIX + "resourceAssociationsMode";
	public final static String PREF_NAVIGATOR_RELEVANT_SHOW_ONLY_CONTAINED = PREF_NAVIGATOR_PREFIX + "relevant.cotainedOnly";
	public final static String PREF_NAVIGATOR_RELEVANT_SHOW_GROUPED = PREF_NAVIGATOR_PREFIX + "relevant.grouped";

	/* prefix for all analysis related preferences */
	public static final String PREF_PREFIX_ANALYSIS = "com.lanrira.studio.tools.analysis.";
	/* should we automatically add lanrira to all projects? */
	public static final String PREF_ANALYSIS_AUTO_ENABLE = PREF_PREFIX_ANALYSIS + "autoEnable";
	/* should we check the timestamps of all resources in the workspace */
	public static final String PREF_ANALYSIS_STARTUP_REFRESH = PREF_PREFIX_ANALYSIS + "startupRefresh";
	/* should we remove projects from the list once they are closed. */
	public static final String PREF_ANALYSIS_REMOVE_CLOSED_PROJECTS = PREF_PREFIX_ANALYSIS + "removeClosedProjects";

	/**
	 * These action ids also serve as boolean preference keys, and PreferencesInitializer defaults
	 * both to true.
	 */
	public static final String PREF_SYNC_ACTION_NAV2EDIT_ID = "com.lanrira.studio.tools.actions.linkNavigatorToEditor";
	public static final String PREF_SYNC_ACTION_EDIT2NAV_ID = "com.lanrira.studio.tools.actions.linkEditorToNavigator";

	/**
	 * Stored as "com.lanrira.studio.tools.logging". The per-logger key is the logger prefix plus the
	 * logger name, as built in LoggingPreferencePage.
	 */
	static final String PREF_LOGGING = PREF_PREFIX + "logging";
	static final String PREF_LOGGING_LOGGER_PREFIX = PREF_LOGGING + ".logger.";
	static final String PREF_LOGGING_DEFAULT_LEVEL = PREF_LOGGING + ".defaultLevel";
	static final String PREF_LOGGING_OUTPUT_STDOUT = PREF_LOGGING + ".output.stdout";
	static final String PREF_LOGGING_OUTPUT_FILE = PREF_LOGGING + ".output.file";
	static final String PREF_LOGGING_OUTPUT_FILE_LOCATION = PREF_LOGGING + ".output.file.location";

	public static final String PREF_FILTER_PREFIX = "com.lanrira.studio.tools.filter.";
	public static final String PREF_FILTER_ALL = PREF_FILTER_PREFIX + "all";
	public static final String PREF_FILTER_SELECTED = PREF_FILTER_PREFIX + "selected";
	/**
	 * Ends with a dot, so further key parts are appended directly.
	 */
	public static final String PREF_FILTER_VIEW_MODE_PREFIX = PREF_FILTER_PREFIX + "viewMode.";
	public static final String PAGE_FILTERS = "com.lanrira.studio.tools.preferences.FiltersPreferencePage";

	public final static String PREF_TIPS_ENABLE = PREF_PREFIX + "tips.enable";
	public final static String PREF_TIPS_LAST_SHOWN = PREF_PREFIX + "tips.lastShown";
	static final String PREF_TIPS_SHOWN = PREF_PREFIX + "tips.shown";

	public final static String PREF_ISSUE_DONT_SHOW = PREF_PREFIX + "issue.dontShow";

	public final static String PREF_CPU_THROTTLE = PREF_PREFIX + "cpuThrottle.";

}

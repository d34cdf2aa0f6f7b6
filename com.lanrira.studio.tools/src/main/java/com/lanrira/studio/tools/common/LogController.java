package com.lanrira.studio.tools.common;

import com.lanrira.studio.tools.Activator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Builds the log4j setup once, at construction: from a file named by a system property, or else
 * from plugin preferences written out as a generated properties file.
 */
public class LogController {


	/* ======= Inner Classes ======= */

	
	private enum LogLevel {
		Trace,
		Debug,
		Info,
		Warn,
		Error,
		/**
		 * Default means "no own level, inherit the root level". It is never written to the file,
		 * so anything that could reach the file must be filtered out beforehand.
		 */
		Default {

			@Override
			protected boolean isDefault() {
				return true;
			}

			@Override
			protected String toFileValue() {
				throw new UnsupportedOperationException("Default cannot be written to the file");
			}} // end Default

		;

		/**
		 * Matches ignoring case, so "debug" and "DEBUG" both give Debug. Returns null for null or
		 * unknown text.
		 */
		private static LogLevel fromPrefsString(String level) {
			LogLevel result = null;
			
			for (LogLevel value : values()) {
				if (value.name().equalsIgnoreCase(level)) {
					result = value;
					break;
				} // end if
			} // end for()
			
			return result;
		}

		protected String toPrefsValue() {
			return name();
		}

		protected String toFileValue() {
			// log4j level names are upper case, e.g. Warn is written as "WARN".
			return name().toUpperCase();
		}

		protected static List<String> toPrefsStringList() {
			List<String> result = new ArrayList<String>(values().length);
			
			for (LogLevel level : values()) {
				result.add(level.toPrefsValue());
			} // end for()
			return result;
			
		}

		protected boolean isDefault() {
			return false;
		}
		
	} // end class


	protected static class LogDescriptor {

		/* ======= Private Static Fields ======= */
		private static final String LOG_PACKAGES_DELIMITER = ",";
		/**
		 * Short names get this prefix, e.g. "core" becomes "com.lanrira.studio.core".
		 */
		private static final String LANRIRA_PREFIX = "com.lanrira.studio.";
		/**
		 * A plain startsWith test, so any token beginning with these letters is kept exactly as
		 * written.
		 */
		private static final String[] NON_LANRIRA_PREFIX = {"com", "org"};


		/* ======= Private Instance Fields ======= */	

		private final String name;
		private final List<String> packages;
		private LogLevel level = null;



		/* ======= Constructors ======= */
		protected LogDescriptor(String name, String packagesString) {
			this.name = name;
			this.packages = readPackages(packagesString);
		}


		/* ======= Private Implementation ======= */
		private List<String> readPackages(String packagesString) {
			List<String> result = new ArrayList<String>(1);
			// StringTokenizer skips empty tokens, so ",," adds nothing. Spaces are not trimmed and
			// stay part of the name.
			StringTokenizer tokenizer = new StringTokenizer(packagesString, LOG_PACKAGES_DELIMITER);
			String currPackage = null;
			while (tokenizer.hasMoreTokens()) {
				currPackage = tokenizer.nextToken();
				if (isLanriraPrefix(currPackage)) {
					currPackage = LANRIRA_PREFIX + currPackage;
				} // end if
				result.add(currPackage);
			} // end while()

			return result;
		}


		/* ======= Private Implementation ======= */
		private boolean isLanriraPrefix(String currPackage) {
			boolean result = true;
			for (String prefix : NON_LANRIRA_PREFIX) {
				if (currPackage.startsWith(prefix)) {
					result = false;
					break;
				} // end if
			} // end for
			
			return result;
		}


		/* ======= Getters & Setters ======= */
		protected List<String> getPackages() {
			return this.packages;
		}
		protected String getName() {
			return this.name;
		}
		public LogLevel getLevel() {
			return level;
		}
		public void setLevel(LogLevel level) {
			this.level = level;
		}
	} // end class




	/* ======= Private Statics ======= */

	private static final String LOG_SETTINGS_PROPERTY = "com.lanrira.studio.tools.common.log.settings";
	private static final String LOG_OVERRIDE_PROPERTY = "com.lanrira.studio.tools.common.log.override";
	
	private static final String LANRIRA_LOG_DIRECTORY = "lanrira-log";
	private static final String LOG_CONFIG_FILE = "lanrira-log-configuration.properties";
	
	
	/* ======= Statics (Private) Customize Log Category Here ======= */

	// Each category consists of a display name and a comma separated list of packages.
	// Packages not starting with "com" or "org" are prefixed with "com.lanrira.studio."
	private final LogDescriptor[] DEFAULT_LOG_DESCRIPTORS = new LogDescriptor[] { 
			new LogDescriptor("Core",	 				"core"),
			new LogDescriptor("Model-Repository",	 	"core.repository.model"),
			new LogDescriptor("Database", 				"core.repository.db,core.repository.metamodel.db,core.repository.model.db"),
			new LogDescriptor("Indexing", 				"core.repository.model.db.lucene,tools.navigator.model.SearchAssociationsProvider"),
			new LogDescriptor("Analysis",	 			"analysis"),
			new LogDescriptor("Java-JDT-Analysis",	 	"analysis.eclipse.jdt"),
			new LogDescriptor("PHP-PDT-Analysis", 		"analysis.eclipse.pdt,tools.control.pdt,tools.navigator.model.pdt,tools.navigator.view.pdt"),
			new LogDescriptor("Build-Coordinator", 		"tools.analyzer.AnalysisCoordinator"),
			new LogDescriptor("Tools",			 		"tools"),
			new LogDescriptor("Navigator",			 	"tools.navigator"),
			new LogDescriptor("Visualizer",			 	"tools.visualizer"),
			new LogDescriptor("System-Info",		 	"tools.system"),
			new LogDescriptor("Web-Services",		 	"tools.webservices"),
			new LogDescriptor("Spring",			 		"org.springframework"),
		};
	
	
	// Default level of the logging configuration
	private static final LogLevel DEFAULT_LOG_LEVEL = LogLevel.Warn;
	
	// Default output mode, whether or not to print to std.out. Default = true
	private static final boolean DEFAULT_OUTPUT_STDOUT = true;
	
	// Default output mode, whether or not to print to log file. Default = false
	private static final boolean DEFAULT_OUTPUT_FILE = false;
	
		
	
	/* ======= Private Instance Fields ======= */


	private Log logger = null;

	// Default level to be used unless specific settings are available
	private LogLevel defaultLevel = DEFAULT_LOG_LEVEL;
	
	// Complete logging definitions
	private LogDescriptor[] logDescriptors = null;
	
	// Names of the logging components of interest
	private String[] logNames = null;
	
	private boolean outputStdout = false;
	private boolean outputFile = false;
	private String outputFileLocation = null;

	
	// Plugin preferences store to read from
	private IPreferenceStore prefStore = null;
	
	
	
	/* ======= Constructors & Initializers ======= */

	public LogController() {
		
		// Any failure is only printed to stderr, so a logging problem never stops the caller from
		// creating the controller.
		try {
			this.logger = LogFactory.getLog(getClass());
			// A settings file given by system property wins; preferences are consulted only when
			// it is absent or unreadable.
			File configFile = getConfigFromProperties();
			
			if (configFile == null) {
				configFile = createConfigByPreferences();
			} // end if
			
			if (configFile != null) {
				PropertyConfigurator.configure(configFile.toURL());
				this.logger = LogFactory.getLog(getClass());
			} // end if
			
			if (logger.isTraceEnabled()) {
				logger.trace("LogController initializing complete");
			} // end if

		} catch (Throwable t) {
			System.err.println("Failed to initialize lanriRa logging: " + t);
			t.printStackTrace(System.err);
		} // end try-catch
	}


	/**
	 * Returns null when the property is unset or the file is missing or unreadable.
	 */
	private File getConfigFromProperties() {
		File result = null;
		
		// Check for a settings file given by system property
		String settingsFileName = System.getProperty(LOG_SETTINGS_PROPERTY);
		if (settingsFileName != null) {
			result = new File(settingsFileName);
			if (result.exists() && result.canRead()) {
				if (logger.isTraceEnabled()) {
					logger.trace("Log settings override by property to file: " + settingsFileName);
				} // end if
			} else {
				logger.warn("Found unreadable file in properties: " + settingsFileName);  //$NON-NLS-1$
				result = null;
			} // end if
		} // end if
		
		return result;
	}


	private File createConfigByPreferences() {
		prefStore = Activator.getDefault().getPreferenceStore();
		if (logger.isTraceEnabled()) {
			logger.trace("LogController initializing..."); //$NON-NLS-1$
		} // end if
		
		// Order matters: defaults need logNames from the descriptors, and reading needs the
		// defaults so that absent keys fall back to them.
		initLogDescriptors();
		initPreferencesDefaults();
		readPreferences();
		
		// Preferences are no longer needed once read
		prefStore = null;
		
		File configFile = createLogConfigFile();

		return configFile;
	}


	/**
	 * Creates and initializes the structure of the log descriptors
	 */
	private void initLogDescriptors() {
		// This array is per instance, and every level is reset to Default before preferences are
		// read.
		this.logDescriptors = DEFAULT_LOG_DESCRIPTORS;
		this.logNames = new String[logDescriptors.length];
		
		// Initialize all to default and save logger names
		for (int i = 0; i < logDescriptors.length; i++) {
			logDescriptors[i].setLevel(LogLevel.Default);
			this.logNames[i] = logDescriptors[i].getName();
		} // end for()
	}


	private void initPreferencesDefaults() {
		prefStore.setDefault("com.lanrira.studio.tools.logging.defaultLevel", DEFAULT_LOG_LEVEL.toPrefsValue());
		prefStore.setDefault("com.lanrira.studio.tools.logging.output.stdout", DEFAULT_OUTPUT_STDOUT);
		prefStore.setDefault("com.lanrira.studio.tools.logging.output.file", DEFAULT_OUTPUT_FILE);
		prefStore.setDefault("com.lanrira.studio.tools.logging.output.file.location", getDefaultFileLocation());
		
		initPreferencesDefaultsLoggers();

	}


	/**
	 * For each of the log components defines a key according to template:
	 * com.lanrira.studio.tools.logging.logger.<loggerName>
	 * and sets it to the Default level
	 */
	private void initPreferencesDefaultsLoggers() {
		String prefsDefaultValue = LogLevel.Default.toPrefsValue();

		for (String logName : logNames) {
			this.prefStore.setDefault("com.lanrira.studio.tools.logging.logger." + logName, prefsDefaultValue);
		} // end for
	}


	/**
	 * Tries the temp dir, then the plugin state location, then the workspace, and appends
	 * "lanrira-log", e.g. "/tmp" becomes "/tmp/lanrira-log".
	 */
	private String getDefaultFileLocation() {
		String result = null;
		// Try first system temp
		result = System.getProperty("java.io.tmpdir");
		
		if (result == null) {
			// Try plugin state location
			result = Activator.getDefault().getStateLocation().toOSString();
		} // end if
		
		if (result == null) {
			// Try last resort
			result = Platform.getLocation().toOSString();
		} // end if
		
		// Populate with lanrira default directory name
		if (result != null) {
			result += (File.separator + LANRIRA_LOG_DIRECTORY);
		} // end if

		result = new File(result).getAbsolutePath();

		return result;
	}
	

	private void readPreferences() {
		LogLevel newDefaultLevel = readLevelFromPreferences("com.lanrira.studio.tools.logging.defaultLevel");
		// The root needs a concrete level, so Default or an unreadable value keeps Warn.
		if ((newDefaultLevel != null) && !newDefaultLevel.isDefault()) {
			this.defaultLevel = newDefaultLevel;	
		} // end if
		
		this.outputStdout = prefStore.getBoolean("com.lanrira.studio.tools.logging.output.stdout");
		this.outputFile = prefStore.getBoolean("com.lanrira.studio.tools.logging.output.file");
		this.outputFileLocation = prefStore.getString("com.lanrira.studio.tools.logging.output.file.location");
		
		// In case preferences are somehow corrupt
		if (this.outputFileLocation == null) {
			this.outputFileLocation = getDefaultFileLocation();
		} // end if
		
		readPreferencesLoggers();
	}


	private void readPreferencesLoggers() {
		
		for (LogDescriptor descriptor : this.logDescriptors) {
			LogLevel level = readLevelFromPreferences("com.lanrira.studio.tools.logging.logger." + descriptor.getName());
			// A missing or unknown value leaves the descriptor at Default.
			if (level != null) {
				descriptor.setLevel(level);
			} // end if
		} // end for()
	}


	private LogLevel readLevelFromPreferences(String propertyName) {
		LogLevel result = null;
		
		String level = this.prefStore.getString(propertyName);
		// Empty text counts as unset and is not warned about; only unknown non-empty text is
		// warned about.
		if ((level != null) && (level.length() > 0)) {
			result = LogLevel.fromPrefsString(level);
			if (result == null) {
				logger.warn("Failed to read log level from preferences, propertyName: " + propertyName + ", level: " + level); //$NON-NLS-1$
				
			} // end if
		} // end if
		return result;
	}


	/**
	 * This method creates the actual configuration file
	 * By log4j standard we put logs in format "log4j.<KEY>=<VALUE>"
	 * - for first group of logs we put category.<PERFIX>=<VALUE>
	 * - for root logger we put rootCategory=<LEVEL>[,[<APPENDER_NAME>][,....]
	 * - for appenders we put appender.<APPENDER_NAME>=<CLASS>
	 * - (for each of) appender properties we put: appender.<APPENDER_NAME>.<PROPERTY>=<VALUE>, 
	 * 		like appender.file.Append=true
	 */
	private File createLogConfigFile() {
		File result = null;
		
		try {
			result = initializeLogConfigFile();
			if (result != null) {
				writeLogConfigFile(result);
			} // end if
			
		} catch (IOException e) {
			logger.warn("Failed to create log configuration file", e); //$NON-NLS-1$
		} // end try-catch
		
		return result;
	}


	/**
	 * Prefers the plugin state directory and replaces any old file there. On any failure it falls
	 * back to a new temp file, so a result is returned unless createTempFile throws.
	 */
	private File initializeLogConfigFile() throws IOException {
		File result = null;

		// Try first to create within the plugin state directory
		try {
			File dir = Activator.getDefault().getStateLocation().append(LANRIRA_LOG_DIRECTORY).toFile();
			FileUtils.forceMkdir(dir);
			result = new File(dir, LOG_CONFIG_FILE);
			if (result.exists()) {
				result.delete();
			} // end if
				
			if (!result.createNewFile()) {
				result = null;
			} // end if
			
		} catch (Throwable t) {
			if (logger.isTraceEnabled()) {
				logger.trace("Failed to create config file in plugin state directory, going for temp", t);
			} // end if
		} // end try-catch
		
		// If failed, let's go to temp
		if (result == null) {
			result = File.createTempFile(LOG_CONFIG_FILE, null);
		} // end if
		
		// Return the File
		return result;
	}
	
	
	/**
	 * rootCategory names the appenders by the same outputStdout/outputFile flags that decide below
	 * which appender blocks get written, so the two always agree.
	 */
	private void writeLogConfigFile(File file) throws IOException {
		FileOutputStream fos = null;
		PrintWriter out = null;
		
		try {
			fos = new FileOutputStream(file);
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(fos)));

			writeDefaultLogger(out);
			out.println();
			writeAllLoggers(out);
			out.println();

			if (this.outputStdout) {
				writeStdoutAppender(out);
				out.println();
			} // end if

			if (this.outputFile) {
				writeFileAppender(out);
				out.println();
			} // end if
			
			if (logger.isTraceEnabled()) {
				logger.trace("Wrote log config file to: " + file);
			} // end if
			
		} finally {
			if (out != null) {
				out.close();
				out = null;
			} // end if
			
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// Silent exception
				} // end try-catch
				fos = null;
			} // end if
		} // end try-finally			
	}

	
	/**
	 * Writes root logger properties:
	 * - rootCategory=<LEVEL>[,[<APPENDER_NAME>][,....]
	 */
	private void writeDefaultLogger(PrintWriter out) throws IOException {
		writeProperty(out, "rootCategory", getLevelFileString(this.defaultLevel)); //$NON-NLS-1$
	}


	/**
	 * E.g. Warn with both outputs gives "WARN,stdout,file". With both off it gives just "WARN",
	 * with no appender.
	 */
	private String getLevelFileString(LogLevel level) {
		StringBuilder sb = new StringBuilder(level.toFileValue());
		
		// Add log appenders
		if (this.outputStdout) {
			sb.append(",").append("stdout"); //$NON-NLS-1$ //$NON-NLS-2$
		} // end if
		if (this.outputFile) {
			sb.append(",").append("file"); //$NON-NLS-1$ //$NON-NLS-2$
		} // end if
		
		return sb.toString();
	}


	private void writeAllLoggers(PrintWriter out) throws IOException {
		for (LogDescriptor descriptor : this.logDescriptors) {
			// Categories left at Default are not written, so they follow rootCategory.
			if (!descriptor.getLevel().isDefault()) {
				writeLogger(out, descriptor);
			} // end if
		} // end for

		// Override by system property
		writeOverrideProperties(out);
	}


	/**
	 * The property is "/"-separated: "key-Level" sets that level, and a bare "key" means Trace.
	 * E.g. "com.a-Debug/com.b" gives category.com.a=DEBUG and category.com.b=TRACE. Keys get no
	 * prefix.
	 */
	private void writeOverrideProperties(PrintWriter out) throws IOException {
		String overrideProperty = System.getProperty(LOG_OVERRIDE_PROPERTY);
		if ((overrideProperty == null) || (overrideProperty.length() <= 0)) {
			return;
		} // end if
		
		StringTokenizer tokenizer = new StringTokenizer(overrideProperty, "/");
		while (tokenizer.hasMoreTokens()) {
			String currentProp = tokenizer.nextToken();
			if ((currentProp == null) || (currentProp.length() <=  0)) {
				continue;
			} // end if
			
			String key = null;
			LogLevel value = null;
			// Splits at the first "-". An entry starting with "-" gets no key and is reported as
			// illegal.
			int delimIndex = currentProp.indexOf("-");
			if (delimIndex > 0) {
				// Split String into key-value pair
				key = currentProp.substring(0, delimIndex);
				String level = currentProp.substring(delimIndex + 1);
				value = LogLevel.fromPrefsString(level);
			} else if (delimIndex < 0) {
				// Treat as class name only, set value to Trace
				key = currentProp;
				value = LogLevel.Trace;
			} // end if
			
			if ((key != null) && (value != null) && !value.isDefault()) {
				writeProperty(out, "category." + key, value.toFileValue()); //$NON-NLS-1$

				logger.info("Log settings override: class: " + key + ", value: " + value.name());	
			} else {
				logger.error("Illigel log override property: " + currentProp);				
			} // end if
		
		} // end while()
	}


	/**
	 * Writes:
	 * category.NAME=VALUE
	 */
	private void writeLogger(PrintWriter out, LogDescriptor descriptor) throws IOException {
		// Each package of the descriptor gets its own category line at the same level.
		String levelFileString = descriptor.getLevel().toFileValue();
		List<String> packages = descriptor.getPackages();
		for (String currPackage : packages) {
			writeProperty(out, "category." + currPackage, levelFileString); //$NON-NLS-1$
		} // end for
	}


	private void writeStdoutAppender(PrintWriter out) throws IOException {
		assert(this.outputStdout);
		writeProperty(out, "appender.stdout", "org.apache.log4j.ConsoleAppender"); //$NON-NLS-1$
		writeProperty(out, "appender.stdout.Target", "System.out"); //$NON-NLS-1$
		writeProperty(out, "appender.stdout.layout", "org.apache.log4j.PatternLayout"); //$NON-NLS-1$
		// Shows the level and thread, then the class name without its package.
		writeProperty(out, "appender.stdout.layout.ConversionPattern", "[%p/%t] %C{1} - %m%n"); //$NON-NLS-1$
	}


	private void writeFileAppender(PrintWriter out) throws IOException {
		writeProperty(out, "appender.file", "org.apache.log4j.RollingFileAppender"); //$NON-NLS-1$
		writeProperty(out, "appender.file.File", getLogFilename()); //$NON-NLS-1$
		writeProperty(out, "appender.file.Append", "true"); //$NON-NLS-1$
		// Rolls at 10MB and keeps up to 20 older files.
		writeProperty(out, "appender.file.MaxBackupIndex", "20"); //$NON-NLS-1$
		writeProperty(out, "appender.file.MaxFileSize", "10MB"); //$NON-NLS-1$
		writeProperty(out, "appender.file.layout", "org.apache.log4j.PatternLayout"); //$NON-NLS-1$
		writeProperty(out, "appender.file.layout.ConversionPattern", "[%p/%t] %C{1} - %m%n"); //$NON-NLS-1$
	}


	private String getLogFilename() {
		String result = null;
		
		File logFile = new File(this.outputFileLocation, "lanrira.log");
		// Backslash is an escape in properties files, so Windows paths are doubled, e.g. C:\tmp
		// becomes C:\\tmp.
		result = logFile.getAbsolutePath().replace("\\", "\\\\");		
		

		return result;
	}


	/**
	 * Outputs "log4j.<KEY>=<VALUE>"
	 */
	private void writeProperty(PrintWriter out, String key, String value) throws IOException {
		out.println("log4j." + key + "=" + value);
	}



	/* ======= Getters & Setters ======= */
	
	public String[] getLogNames() {
		// Null unless the configuration was built from preferences.
		return this.logNames;
	}
	
	public List<String> getLogLevels() {
		// Includes "Default" alongside the real levels.
		return LogLevel.toPrefsStringList();
	}
	
} // end class

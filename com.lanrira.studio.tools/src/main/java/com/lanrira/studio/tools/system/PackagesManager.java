/*
 * Builds a list of packages from installed OSGi bundles whose symbolic name starts with a fixed
 * prefix, and from matching plugin jars next to this bundle's jar. Only names that have their own
 * key in the packages resource bundle are kept. The constructor reads the packages and computes a
 * runnable status from bundle states. initPackagesLicense must then attach licenses from user
 * infos and compute the valid status, and updatePackagesLicense can merge one more user info
 * later. preShowIntro and postShowSysInfo read these statuses and per-package checks to choose
 * which dialogs to open, all sharing the package list, both statuses and the pending-changes flag.
 */
package com.lanrira.studio.tools.system;

import com.lanrira.studio.core.system.IUserInfo;
import com.lanrira.studio.core.system.SystemStatus;
import com.lanrira.studio.tools.Activator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.window.IShellProvider;
import org.osgi.framework.Bundle;

public class PackagesManager implements IToolsPackagesManager {

	private final Log logger = LogFactory.getLog(getClass());
	private static final String REFERENCE_FILE_PREFIX = "reference:file:";
	/**
	 * Matched against bundle symbolic names, and as a wildcard prefix against jar file names in
	 * the plugins folder.
	 */
	private static final String RELEVANT_BUNDLES_PREFIX = "com.lanrira";
	private final List<PackageInfo> packages = new ArrayList<PackageInfo>();
	/**
	 * Set by initRunnables during construction and derived from bundle states only.
	 */
	private PackagesStatus runnableStatus = null;
	/**
	 * Null until initPackagesLicense or updatePackagesLicense runs, so hasValidPackages returns
	 * false before then.
	 */
	private PackagesStatus validStatus = null;
	/**
	 * Set by addLicense when a merged user info changes a package's license; nothing in this class
	 * resets it.
	 */
	private boolean pendingChanges = false;

	/**
	 * Returns null for a missing key instead of throwing. Both the package-membership test in
	 * shouldReadPackage and attribute reads depend on that null.
	 */
	private static class PackagesStrings {

		private static final String BUNDLE_NAME = "com.lanrira.studio.tools.system.packages";

		/**
		 * Loaded once, when the nested class is first used; if the bundle cannot be found, that
		 * first use fails with an initialization error.
		 */
		private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
				.getBundle(BUNDLE_NAME);

		public static String getString(String key) {
			try {
				return RESOURCE_BUNDLE.getString(key);
			} catch (MissingResourceException e) {
				return null;
			}
		}
	}

	/**
	 * Summarises how many packages pass a check. AllOk and SomeOk mean at least one passes and
	 * count as operational. The NoneOk values tell a single package apart from many, and NoneFound
	 * means the list is empty.
	 */
	private enum PackagesStatus {
		AllOk(true), SomeOk(true), NoneOkSingle(false), NoneOkMany(false), NoneFound(
				false);

		boolean operational;

		private PackagesStatus(boolean operational) {
			this.operational = operational;
		}

		protected boolean isOperational() {
			return operational;
		}
	}

	/**
	 * License state of one package, derived from its chosen user info by getPackagesLicenseStatus;
	 * only Ok is operational.
	 */
	protected enum PackagesLicenseStatus {
		
		None(false), Expired(false), Wrong(false), Ok(true);
		
		boolean operational;
		private static PackagesLicenseStatus[] erroneousValuesBySeverity;

		static {
			// The order handed to callers of getErroneousValuesBySeverity is Wrong, Expired, None,
			// with Ok left out.
			PackagesLicenseStatus[] erroneousValues = { Wrong, Expired, None };
			erroneousValuesBySeverity = erroneousValues;
		}
		
		private PackagesLicenseStatus(boolean operational) {
			this.operational = operational;
		}
		
		protected boolean isOperational() {
			return operational;
		}
		
		/**
		 * Returns the same array instance each time, so a write by one caller is seen by all
		 * others.
		 */
		public static PackagesLicenseStatus[] getErroneousValuesBySeverity() {
			return erroneousValuesBySeverity;
		}
	}
	
	/**
	 * Holds one package's id, its display name from the resource bundle, whether its bundle state
	 * allows running, and which user info licenses it. As an inner class it uses the outer logger
	 * and sets the outer pendingChanges flag.
	 */
	protected class PackageInfo {

		private static final String ATTRIBUTE_NAME = "name";
		protected static final String ATTRIBUTE_DEPENDENCIES = "dependencies";

		private String id = null;
		private String name = null;
		private boolean valid = false;
		private boolean runnable = false;
		/**
		 * Null until initLicense runs; isLicensed treats null as false.
		 */
		private Boolean licensed = null;
		/**
		 * The matching user info with the best system status, or null when none matched.
		 */
		private IUserInfo userInfo = null;

		public PackageInfo(Bundle bundle) {
			// valid is assigned only after the try, so any exception while reading leaves the
			// package invalid, and readPackage then drops it.
			boolean validResult = false;
			try {
				id = bundle.getSymbolicName();
				name = getAttribute(ATTRIBUTE_NAME);
				validResult = id != null && name != null;
				runnable = validResult ? checkRunnable(bundle) : false;
			} catch (Throwable t) {
				logger.error("Failed to read package configuration", t);
			}
			valid = validResult;
		}

		/**
		 * Used for plugin jars found on disk, which have no Bundle. runnable therefore stays
		 * false, and such packages never count toward the runnable or valid status.
		 */
		public PackageInfo(String pluginName) {
			boolean validResult = false;
			try {
				id = pluginName;
				name = getAttribute(ATTRIBUTE_NAME);
				validResult = id != null && name != null;
				runnable = false;
			} catch (Throwable t) {
				logger.error("Failed to read package configuration", t);
			}
			valid = validResult;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public IUserInfo getUserInfo() {
			return userInfo;
		}
		
		private boolean checkRunnable(Bundle bundle) {
			// resolved, starting and active bundles count as runnable
			boolean result = false;
			if (bundle != null) {
				// A state not listed here leaves the result false.
				switch (bundle.getState()) {
				case Bundle.UNINSTALLED:
				case Bundle.INSTALLED:
					result = false;
					break;
				case Bundle.RESOLVED:
				case Bundle.STARTING:
				case Bundle.ACTIVE:
					result = true;
					break;
				case Bundle.STOPPING:
					result = false;
					break;
				}
			}
			return result;
		}

		protected String getAttribute(String argumentName) {
			// For example, id "com.lanrira.x" and "name" look up the key "com.lanrira.x.name". Returns
			// null when the key is absent.
			String result = PackagesStrings.getString(id + "." + argumentName);
			if (result == null) {
				logger.warn("Failed to read argument: " + argumentName + ", for package: " + id);
			}
			return result;
		}

		protected boolean isValid() {
			return valid;
		}

		protected boolean isRunnable() {
			return runnable;
		}

		protected boolean isLicensed() {
			return licensed == null ? false : licensed;
		}

		/**
		 * Clears the license and user info, then offers each user info in list order. A null or
		 * empty list leaves the package unlicensed.
		 */
		protected void initLicense(List<IUserInfo> userInfos) {
			licensed = false;
			userInfo = null;
			if (userInfos != null) {
				for (IUserInfo currUserInfo : userInfos) {
					addOneUserInfo(currUserInfo);
				}
			}
		}

		private void addOneUserInfo(IUserInfo currUserInfo) {
			
			// A user info matches when its LangPack data for this id reads true, ignoring case;
			// otherwise the type-based fallback is tried.
			Object data = currUserInfo.getData(LANG_PACK, new Object[] { id });
			boolean match = data != null
					&& data.toString().equalsIgnoreCase(Boolean.TRUE.toString());
			if (!match) {
				match = checkLicenseRetroFit(currUserInfo);
			}
			if (match) {
				SystemStatus currentSystemStatus = currUserInfo.getSystemStatus();
				// The first match is always taken. A later match replaces it only when its system
				// status is strictly better, and licensed then follows whether that status is
				// operational.
				if (userInfo == null
						|| currentSystemStatus.isBetterThan(userInfo
								.getSystemStatus())) {
					userInfo = currUserInfo;
					licensed = currentSystemStatus.isOperational(); 
				}
			}
		}

		/**
		 * Merges one extra user info without losing an earlier license; licensed is cleared first,
		 * so true afterwards means the new info won. Example: licensed by A, and B does not match,
		 * so licensed and userInfo are restored to A with no pending change. If the package was
		 * unlicensed and B matched with a non-operational status, userInfo still changes and a
		 * pending change is recorded.
		 */
		protected void addLicense(IUserInfo extraUserInfo) {
			//see if it's really added
			boolean wasLicensed = licensed;
			IUserInfo prevUserInfo = userInfo;
			licensed = false;
			addOneUserInfo(extraUserInfo);
			if (licensed) {
				//Better license (including status)
				assert (userInfo != null);
				pendingChanges = true;
			} else if (wasLicensed) {
				//previously licensed
				licensed = true;
				assert (prevUserInfo != null);
				userInfo = prevUserInfo;
			} else if (prevUserInfo != userInfo) {
				pendingChanges = true;
			}
		}

		/**
		 * Fallback match on the user info's type text. A type containing PHP is checked first and
		 * covers two fixed ids. Types containing Java, Full or FULL, or exactly TRIAL, cover one
		 * id. A null or empty type matches nothing.
		 */
		private boolean checkLicenseRetroFit(IUserInfo userInfo) {
			boolean result = false;
			String type = userInfo.getType();
			if (type == null || type.length() == 0) {
				result = false;
			} else if (type.contains("PHP")) {
				result = id.equals("com.nwiresoftware.lanrira.analysis.php.pdt")
				|| id.equals("com.nwiresoftware.lanrira.analysis.java.jdt");
			} else if (type.contains("Java") || type.contains("Full") || type.contains("FULL")
				|| type.equals("TRIAL")) { 
				result = id.equals("com.nwiresoftware.lanrira.analysis.java.jdt");
			}
			return result;
		}
		
		/**
		 * Checked in this order: no matching user info gives None, an operational status gives Ok,
		 * a status message containing expired gives Expired, and anything else gives Wrong.
		 */
		public PackagesLicenseStatus getPackagesLicenseStatus() {
			PackagesLicenseStatus result = null;
			if (userInfo == null) {
				result = PackagesLicenseStatus.None;
			} else if (userInfo.getSystemStatus().isOperational()) {
				result = PackagesLicenseStatus.Ok;
			} else if (userInfo.getSystemStatusMessage().contains("expired")) {
				result = PackagesLicenseStatus.Expired;
			} else {
				result = PackagesLicenseStatus.Wrong;
			}
			return result;
		}
		
		@Override
		public String toString() {
			return	 "PackageInfo ["
					+ (id != null ? "id=" + id + ", " : "")
					+ (name != null ? "name=" + name + ", " : "")
					+ (userInfo != null ? "userInfo=" + userInfo + ", " : "")
					+ (getPackagesLicenseStatus() != null ? "getPackagesLicenseStatus()=" + getPackagesLicenseStatus() + ", "
							: "") + "isLicensed()=" + isLicensed()
					+ ", isRunnable()=" + isRunnable() + ", isValid()="
					+ isValid() + "]";
		}
	}

	/**
	 * Reads packages at once, so the activator's bundle context must already be available.
	 */
	public PackagesManager() {
		readPackages();
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<PackageInfo> getPackages() {
		return packages;
	}

	public boolean hasRunnablePackage() {
		if (runnableStatus != null && runnableStatus.isOperational()) {
			return true;
		}
		return false;
	}

	/**
	 * Example: three packages with two runnable give SomeOk, one package with none runnable gives
	 * NoneOkSingle, and two with none runnable give NoneOkMany.
	 */
	private void initRunnables() {
		int packagesCount = packages.size();
		if (packagesCount == 0) {
			runnableStatus = PackagesStatus.NoneFound;
		} else {
			int okCount = 0;
			for (PackageInfo packageInfo : packages) {
				if (packageInfo.isRunnable()) {
					okCount++;
				}
			}
			if (okCount == 0) {
				if (packagesCount == 1) {
					runnableStatus = PackagesStatus.NoneOkSingle;
				} else {
					runnableStatus = PackagesStatus.NoneOkMany;
				}
			} else if (okCount < packagesCount) {
				runnableStatus = PackagesStatus.SomeOk;
			} else {
				runnableStatus = PackagesStatus.AllOk;
			}
		}
	}

	private void readPackages() {
		if (logger.isTraceEnabled()) {
			logger.trace("Reading packages - scanning bundles...");
		}
		
		// Bundles are read first, so a jar whose name prefix equals an already-read bundle id is
		// skipped as a duplicate by shouldReadPackage.
		readPackagesFromBundles();
		readPackagesFromFiles();

		if (logger.isTraceEnabled()) {
			logger.trace("Finished reading packaged, total: " + packages.size());
		}
		initRunnables();
	}
	
	private void readPackagesFromFiles() {
		try {
			// This tools bundle's location leads to the plugins folder, and only reference:file:
			// locations are handled. Any failure is logged at debug level and keeps the packages
			// already read from bundles.
			String location = Activator.getDefault().getBundle().getLocation();
			if (location != null && location.startsWith("reference:file:")) {
				location = StringUtils.substringAfter(location, "reference:file:");
				// A relative path is resolved against the raw path of the platform install
				// location.
				if (!location.startsWith(File.separator)) {
					location = Platform.getInstallLocation().getURL().toURI().getRawPath() + location;
				}
				File toolsJar = new File(location);
				File pluginsFolder = toolsJar.getParentFile();
				if (pluginsFolder.isDirectory()) {
					//this should be the folder
					File[] pluginJars = pluginsFolder.listFiles((java.io.FileFilter) new WildcardFileFilter(RELEVANT_BUNDLES_PREFIX + "*"));
					if (pluginJars != null) {
						for (File pluginJar : pluginJars) {
							if (pluginJar.isFile()) {
								readPackage(pluginJar);
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			logger.debug("Failed to read plugin jars", t);
		}
	}

	private void readPackage(File pluginJar) {
		String jarName = pluginJar.getName();
		// For example, "com.lanrira.foo_1.0.0.jar" gives "com.lanrira.foo". A name without "_" is kept
		// whole, including ".jar".
		String pluginName = StringUtils.substringBefore(jarName, "_");
		
		if (shouldReadPackage(pluginName)) {
			if (logger.isTraceEnabled()) {
				logger.trace("Reading package from plugin: " + pluginName);
			}
			PackageInfo packageInfo = new PackageInfo(pluginName);
			if (!packageInfo.isValid()) {
				logger.warn("Ignoring invalid package: " + packageInfo);
			} else {
				packages.add(packageInfo);
			}
		}
	}

	/**
	 * The id itself must be a key in the packages resource bundle, and no package already in the
	 * list may have the same id.
	 */
	private boolean shouldReadPackage(String packageId) {
		boolean result = true;
		if (PackagesStrings.getString(packageId) == null) {
			result = false;
		} else if (packages != null) {
			for (PackageInfo packageInfo : packages) {
				if (packageInfo.getId().equals(packageId)) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	private void readPackagesFromBundles() {
		//try read packages data from bundles:
		Bundle[] bundles = Activator.getDefault().getBundle().getBundleContext().getBundles();
		for (Bundle bundle : bundles) {
			// Only prefix-matching bundles go on to readPackage, which applies the resource bundle
			// key check.
			if (bundle.getSymbolicName().startsWith(RELEVANT_BUNDLES_PREFIX)) {
				readPackage(bundle);
			}
		}
		
	}

	private void readPackage(Bundle bundle) {
		if (shouldReadPackage(bundle.getSymbolicName())) {
			if (logger.isTraceEnabled()) {
				logger.trace("Reading package from bundle: " + bundle);
			}
			PackageInfo packageInfo = new PackageInfo(bundle);
			if (!packageInfo.isValid()) {
				logger.warn("Ignoring invalid package: " + packageInfo);
			} else {
				packages.add(packageInfo);
			}
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("Skipping bundle, not a package: " + bundle);
			}
		}
	}

	private static final String LANG_PACK = "LangPack";

	public boolean hasValidPackages() {
		if (validStatus != null && validStatus.isOperational()) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces every package's license with the best match among these user infos, then recomputes
	 * validStatus.
	 */
	public void initPackagesLicense(List<IUserInfo> userInfos) {
		for (PackageInfo packageInfo : packages) {
			packageInfo.initLicense(userInfos);
		}
		initValidPackages();
	}
	
	/**
	 * Merges one user info into each package through addLicense, which may set pendingChanges.
	 */
	public void updatePackagesLicense(IUserInfo userInfo) {
		for (PackageInfo packageInfo : packages) {
			packageInfo.addLicense(userInfo);
		}
		initValidPackages();
	}
	
	/**
	 * Counts like initRunnables, except that a package counts only when it is both licensed and
	 * runnable.
	 */
	private void initValidPackages() {
		int packagesCount = packages.size();
		if (packagesCount == 0) {
			validStatus = PackagesStatus.NoneFound;
		} else {
			int okCount = 0;
			for (PackageInfo packageInfo : packages) {
				if (packageInfo.isLicensed() && packageInfo.isRunnable()) {
					okCount++;
				}
			}
			if (okCount == 0) {
				if (packagesCount == 1) {
					validStatus = PackagesStatus.NoneOkSingle;
				} else {
					validStatus = PackagesStatus.NoneOkMany;
				}
			} else if (okCount < packagesCount) {
				validStatus = PackagesStatus.SomeOk;
			} else {
				validStatus = PackagesStatus.AllOk;
			}
		}
	}
	
	/**
	 * Shows the installation dialog whenever not all packages are runnable, including NoneFound.
	 * Returns true only when some package is runnable and no runnable package needs the license
	 * dialog. If one does, the system info dialog opens instead and false is returned.
	 */
	public boolean preShowIntro() {
		boolean result = false;
		if (runnableStatus != PackagesStatus.AllOk) {
			showInstallationIssuesDialog();
		}
		if (hasRunnablePackage()) {
			if (shouldShowLicenseIssuesDialog()) {
				SystemInfoDialog.openDefault();
			} else {
				result = true;
			}
		}
		return result;
	}

	private void showInstallationIssuesDialog() {
		InstallationIssuesDialog.openDefault(packages);
	}

	/**
	 * Only runnable packages are checked, stopping at the first one that needs the license dialog.
	 */
	private boolean shouldShowLicenseIssuesDialog() {
		boolean result = false;
		for (PackageInfo packageInfo : packages) {
			if (packageInfo.isRunnable() && LicenseIssuesDialog.shouldShowFor(packageInfo)) {
				result = true; //at least one package issue to display
				break;
			}
		}
		return result;
	}
	
	/**
	 * Only runnable packages are passed to the license dialog.
	 */
	public void postShowSysInfo(IShellProvider parentShell) {
		boolean shouldShow = shouldShowLicenseIssuesDialog();
		if (shouldShow) {
			List<PackageInfo> runnablePackages = new ArrayList<PackagesManager.PackageInfo>(packages.size());
			for (PackageInfo packageInfo : packages) {
				if (packageInfo.isRunnable()) {
					runnablePackages.add(packageInfo);
				}
			}
			if (runnablePackages.isEmpty()) {
				logger.warn("No runnable packages found to open a dialog");
			} else {
				LicenseIssuesDialog.openDefault(runnablePackages, parentShell);
			}
		}
		
	}

	public boolean hasPendingChanges() {
		return pendingChanges;
	}
	
	/**
	 * A null filter means that property is not checked. Returns null rather than an empty list
	 * when nothing matches. Example: (true, null) gives the ids of all runnable packages, licensed
	 * or not.
	 */
	public List<String> getPackageIds(Boolean isRunnale, Boolean isLicensed) {
		List<String> result = null;
		for (PackageInfo packageInfo : packages) {
			boolean match = true;
			if (isRunnale != null) {
				match &= (packageInfo.isRunnable() == isRunnale.booleanValue());
			}
			if (isLicensed != null) {
				match &= (packageInfo.isLicensed() == isLicensed.booleanValue());
			}
			if (match) {
				if (result == null) {
					result = new ArrayList<String>(packages.size());
				}
				result.add(packageInfo.getId());
			}
		}
		return result;
	}
}

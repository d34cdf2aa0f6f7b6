/*
 * Shows an HTML license-issues dialog for packages whose license status is erroneous, one dialog
 * per status group. openDefault(List) picks the most severe erroneous status present, opens a
 * dialog for the packages with that status and hands every other non-operational package on as
 * nextPackages. open() does not block, and then calls openDefault again on those leftovers, so the
 * groups are shown one after another in severity order. The chosen status names both the HTML file
 * and the "license.<id>.<status>" don't-show preference keys. fillHtmlTemplate fills the product
 * and user placeholders from the first package that has user info.
 */
package com.lanrira.studio.tools.system;

import com.lanrira.studio.core.system.IUserInfo;
import com.lanrira.studio.tools.system.PackagesManager.PackageInfo;
import com.lanrira.studio.tools.system.PackagesManager.PackagesLicenseStatus;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Point;

public class LicenseIssuesDialog extends AbstractIssuesDialog {
	
	private final static String UNKNOWN_VALUE = "Unknown"; //$NON-NLS-1$
	
	private final List<PackageInfo> packages;
	private final PackagesLicenseStatus licenseStatus;
	private final List<PackageInfo> nextPackages;
	private final IShellProvider shellProvider;
		
	/**
	 * Returns true only for an unlicensed package whose "license.<id>.<status>" key, the same form
	 * getShowIds builds, has not been marked as don't show.
	 */
	protected static boolean shouldShowFor(PackageInfo packageInfo) {
		boolean result = false;
		if (!packageInfo.isLicensed()) {
			String id = "license." + packageInfo.getId() + "." + packageInfo.getPackagesLicenseStatus().name(); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4
			result = !getDontShowPref(id);
		}
		return result;
	}
	
	/**
	 * Single-package variant: it opens for any non-null package whatever its status and hides the
	 * don't-show option; for null it opens nothing and returns OK.
	 */
	public static int openDefault(PackageInfo packageInfo, IShellProvider shellProvider) {
		int result = Window.OK;
		if (packageInfo != null) {
			List<PackageInfo> packages = new ArrayList<PackageInfo>(1);
			packages.add(packageInfo);
			LicenseIssuesDialog dialog = new LicenseIssuesDialog(shellProvider, packages, packageInfo.getPackagesLicenseStatus(), null);
			dialog.setSuppressDontShow(true);
			result = dialog.open();
		}
		return result;
	}

	public static int openDefault(List<PackageInfo> packages, IShellProvider shellProvider) {
		int result = Window.OK;
		if (packages != null) {
			List<PackageInfo> currentPackages = null;
			PackagesLicenseStatus currentStatus = null;
			List<PackageInfo> nextPackages = null;
			// Statuses are tried from most to least severe, and the first one held by any package
			// wins. For example, with packages at a mild and a severe status, the severe one
			// becomes currentStatus.
			for (PackagesLicenseStatus erroneousStatus : PackagesLicenseStatus.getErroneousValuesBySeverity()) {
				for (PackageInfo packageInfo : packages) {
					if (packageInfo.getPackagesLicenseStatus() == erroneousStatus) {
						currentStatus = erroneousStatus;
						break;
					}
				}
				if (currentStatus != null) {
					break;
				}
			}
			// If no package has an erroneous status, no dialog opens and OK is returned.
			if (currentStatus != null) {
				currentPackages = new ArrayList<PackageInfo>(1);
				for (PackageInfo packageInfo : packages) {
					PackagesLicenseStatus status = packageInfo.getPackagesLicenseStatus();
					// Operational packages are dropped; non-operational packages with a different
					// status are deferred to the chained dialog.
					if (!status.isOperational()) {
						if (status == currentStatus) {
							currentPackages.add(packageInfo);
						}
						else {
							if (nextPackages == null) {
								nextPackages = new ArrayList<PackageInfo>(1);
							}
							nextPackages.add(packageInfo);
						}
					}
				}
				LicenseIssuesDialog dialog = new LicenseIssuesDialog(shellProvider, currentPackages, currentStatus, nextPackages);
				result = dialog.open();
			}
		}
		return result;
	}
	
	/**
	 * With blocking off, super.open returns at once, so the chained dialog opens while this one is
	 * still visible; the result returned is that of the last dialog in the chain.
	 */
	@Override
	public int open() {
		int result = Window.CANCEL;
		setBlockOnOpen(false);
		result = super.open();
		if (nextPackages != null) {
			result = openDefault(nextPackages, shellProvider);
		}
		return result;
	}
	
	protected LicenseIssuesDialog(IShellProvider shellProvider, List<PackageInfo> packages, PackagesLicenseStatus licenseStatus, List<PackageInfo> nextPackages) {
		super(shellProvider);
		this.shellProvider = shellProvider;
		this.packages = packages;
		this.licenseStatus = licenseStatus;
		this.nextPackages = nextPackages;
	}
		
	@Override
	protected String getDialogTitle() {
		return "lanriRa License"; //$NON-NLS-1$
	}
	
	@Override
	protected String getHtmlFilename() {
		// For example, a status named ABC_DEF gives "license-issues-abc_def.html".
		return "license-issues-" + licenseStatus.name().toLowerCase() + ".html"; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	protected Point getBrowserSize() {
		return new Point(624, 415);
	}

	@Override
	protected String fillHtmlTemplate(String htmlBefore) {
		String result = super.fillHtmlTemplate(htmlBefore);
		// Runs after the base class has filled its own placeholders.
		result = result.replace("$products$", buildProductsString(packages)); //$NON-NLS-1$
		IUserInfo userInfo = getUserInfo();
		if (userInfo != null) {
			result = result.replace("$lic-name$", userInfo.getFullName()); //$NON-NLS-1$
			result = result.replace("$lic-email$", userInfo.getEmail()); //$NON-NLS-1$
			result = result.replace("$lic-organization$", userInfo.getOrganization()); //$NON-NLS-1$
			result = result.replace("$lic-type$", userInfo.getType()); //$NON-NLS-1$
			result = result.replace("$lic-status$", getStatus(userInfo)); //$NON-NLS-1$
		}
		else {			
			result = result.replace("$lic-name$", UNKNOWN_VALUE); //$NON-NLS-1$
			result = result.replace("$lic-email$", UNKNOWN_VALUE); //$NON-NLS-1$
			result = result.replace("$lic-organization$", UNKNOWN_VALUE);				 //$NON-NLS-1$
			result = result.replace("$lic-type$", UNKNOWN_VALUE); //$NON-NLS-1$
			result = result.replace("$lic-status$", UNKNOWN_VALUE); //$NON-NLS-1$
		}
		return result;
	}
	
	/**
	 * Display name of the system status, followed by ", " and the message when that message is
	 * non-empty.
	 */
	private String getStatus(IUserInfo userInfo) {
		StringBuilder sb = new StringBuilder(userInfo.getSystemStatus().getDisplayName());
		String message = userInfo.getSystemStatusMessage();
		if ((message != null) && (message.length() > 0)) {
			sb.append(", ").append(message); //$NON-NLS-1$
		}
		return sb.toString();
	}
	
	/**
	 * Takes the first non-null user info in list order.
	 */
	private IUserInfo getUserInfo() {
		IUserInfo result = null;
		if ((packages != null) && (!packages.isEmpty())) {
			for (PackageInfo packageInfo : packages) {
				result = packageInfo.getUserInfo();
				if (result != null) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * One key per package, all using this dialog's status; null when packages or status is null.
	 */
	@Override
	protected List<String> getShowIds() {
		List<String> result = null;
		if ((packages != null) && (licenseStatus != null)) {
			result = new ArrayList<String>(packages.size());
			for (PackageInfo info : packages) {
				String id = "license." + info.getId() + "." + licenseStatus.name(); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
				result.add(id);
			}
		}
		return result;
	}
}

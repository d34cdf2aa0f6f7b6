/*
 * Shows the installation issues page for a set of packages, which the constructor splits into
 * runnable and non-runnable lists. That split chooses one of three HTML pages and fills its
 * product-name, plural and dependency placeholders. The don't-show ids come from the failed
 * packages, or are a single general id when none failed, so the base class's preference check
 * always sees at least one id.
 */
package com.lanrira.studio.tools.system;

import com.lanrira.studio.tools.system.PackagesManager.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("restriction")
public class InstallationIssuesDialog extends AbstractIssuesDialog {

	/**
	 * Null rather than empty when no package matches; getHtmlFilename, getShowIds and the string
	 * builders treat null as none.
	 */
	private final List<PackageInfo> goodPackages;
	private final List<PackageInfo> badPackages;

	public static int openDefault(PackageInfo packageInfo,
			IShellProvider shellProvider) {
		int result = 0;
		List<PackageInfo> packages = null;

		if (packageInfo != null) {
			packages = new ArrayList<PackageInfo>(1);
			packages.add(packageInfo);
		}

		InstallationIssuesDialog dialog = new InstallationIssuesDialog(
				shellProvider, packages);

		// This entry opens the dialog whatever the stored don't-show preferences say, and open()
		// returns without waiting for the dialog to close.
		dialog.setSuppressDontShow(true);
		dialog.setBlockOnOpen(false);

		result = dialog.open();

		return result;
	}

	public static int openDefault(List<PackageInfo> packages) {
		int result = 0;

		// A null list shows nothing and returns 0.
		if (packages != null) {
			InstallationIssuesDialog dialog = new InstallationIssuesDialog(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getShell(), packages);
			result = dialog.open();
		}
		return result;
	}

	private InstallationIssuesDialog(IShellProvider shellProvider,
			List<PackageInfo> packages) {
		super(shellProvider);
		this.goodPackages = filterPackages(packages, true);
		this.badPackages = filterPackages(packages, false);
	}

	private InstallationIssuesDialog(Shell parentShell, List<PackageInfo> packages) {
		super(parentShell);
		this.goodPackages = filterPackages(packages, true);
		this.badPackages = filterPackages(packages, false);
	}

	private List<PackageInfo> filterPackages(List<PackageInfo> allPackages,
			boolean runnable) {
		List<PackageInfo> result = null;
		if (allPackages != null) {
			for (PackageInfo currPackage : allPackages) {
				// Each package lands in exactly one of the two lists, according to its isRunnable
				// flag.
				if (currPackage.isRunnable() == runnable) {
					if (result == null) {
						result = new ArrayList<PackageInfo>(1);
					}
					result.add(currPackage);
				}
			}
		}

		// Invariant: each resulting list is either null or non-empty.
		assert ((result == null) || !result.isEmpty());

		return result;
	}

	@Override
	protected String getDialogTitle() {
		return "lanriRa Installation";
	}

	@Override
	protected String getHtmlFilename() {
		String result = null;

		// Any runnable package selects the partial-success page, even when others failed. A null
		// or empty input selects the none-found page.
		if (goodPackages != null) {
			result = "installation-issues-some-ok.html";
		} else if (badPackages != null) {
			result = "installation-issues-none-ok.html";
		} else {
			result = "installation-issues-none-found.html";
		}

		return result;
	}

	@Override
	protected Point getBrowserSize() {
		return new Point(624, 410);
	}

	@Override
	protected String fillHtmlTemplate(String htmlBefore) {
		String result = super.fillHtmlTemplate(htmlBefore);
		result = result.replace("$ok-products$",
				buildProductsString(goodPackages));
		result = result.replace("$ok-products-plural$",
				buildPluralString(goodPackages));

		result = result.replace("$failed-products$",
				buildProductsString(badPackages));
		result = result.replace("$failed-products-plural$",
				buildPluralString(badPackages));

		result = result.replace("$product-dependencies$",
				buildProductDependenciesString());
		return result;
	}

	private String buildProductDependenciesString() {
		String result = null;
		if (badPackages == null) {
			result = "";
		} else {
			StringBuilder sb = new StringBuilder();

			if (badPackages.size() != 1) {
				for (PackageInfo currPackage : badPackages) {
					buildProductDependency(sb, currPackage);
				}
			} else {
				buildProductDependency(sb, badPackages.get(0));
			}

			result = sb.toString();
		}

		return result;
	}

	private void buildProductDependency(StringBuilder sb,
			PackageInfo packageInfo) {
		sb.append("<li>").append(packageInfo.getName()).append(" requires: ")
				.append(packageInfo.getAttribute("dependencies"))
				.append("</li>\n");
	}

	@Override
	protected List<String> getShowIds() {
		List<String> result = null;
		// One id per failed package, prefixed "installation.", so each failure can be silenced on
		// its own; the general id covers runs where nothing failed.
		if (badPackages != null) {
			result = new ArrayList<String>(badPackages.size());
			for (PackageInfo info : badPackages) {
				String id = "installation." + info.getId();
				result.add(id);
			}
		} else {
			result = new ArrayList<String>(1);
			result.add("installation.general");
		}

		return result;
	}

}

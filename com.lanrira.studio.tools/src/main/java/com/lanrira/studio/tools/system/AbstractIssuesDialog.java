/*
 * Base for browser dialogs that report issues and carry a "don't show again" checkbox, backed by
 * one workbench preference per id. Before opening, open() reads the preference for every id from
 * getShowIds() and skips the dialog when all of them are set. Clicking links in the page changes
 * an in-memory flag, and a successful close() writes that flag back to every id. Subclasses supply
 * the ids and the page, and use the shared helpers to render package names into the template.
 */
package com.lanrira.studio.tools.system;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.control.AbstractBrowserDialog;
import com.lanrira.studio.tools.system.PackagesManager.PackageInfo;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("restriction")
public abstract class AbstractIssuesDialog extends AbstractBrowserDialog {

	/**
	 * Current "don't show" state. It is seeded from preferences in checkShouldShow, changed by
	 * page links, written back in close() and rendered into the page as the checkbox's checked
	 * attribute.
	 */
	private boolean dontShow = false;
	/**
	 * When true, the dialog opens even if every id is marked as don't show.
	 */
	private boolean suppressDontShow = false;
	
	protected AbstractIssuesDialog(Shell parentShell) {
		super(parentShell);
	}

	public AbstractIssuesDialog(IShellProvider parentShell) {
		super(parentShell);
	}
	
	public void setSuppressDontShow(boolean suppressDontShow){
		this.suppressDontShow = suppressDontShow;
	}

	@Override
	protected void openLinkInExternalBrowser(String location) {
		try{
			// The three dontshow suffixes only change the flag and never leave the dialog; any
			// other non-empty location opens externally. A null or empty location is ignored.
			if (location!=null && 0<location.length()){
				if (location.endsWith("dontshow?dontshow=")){
					dontShow = false;
				}
				else if (location.endsWith("dontshow?")){
					dontShow = true;
				}
				else if (location.endsWith("dontshow")){
					dontShow = !this.dontShow;
				}
				else{
					super.openLinkInExternalBrowser(location);
				}
			}
			
			logger.trace("openLinkInExternalBrowser, location: " + location + ", dontShow: "+ this.dontShow);
		}catch(Throwable t){
			logger.info("Failed to handle location: " + location , t);
		}
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
	}
	
	@Override
	public int open() {
		// When the dialog is skipped, CANCEL_ID is returned and no window is created.
		int result = IDialogConstants.CANCEL_ID;
		if (checkShouldShow()){
			result = super.open();
		}
		
		return result;
	}

	private boolean checkShouldShow() {
		boolean result = true;
		List<String> showIds = getShowIds();
		if (showIds!=null){
			boolean allDontShow = true;
			for (String showId : showIds){
				// This is an AND over all ids, so ids a=true, b=false still show the dialog. An
				// empty list leaves allDontShow true and hides the dialog.
				allDontShow &= getDontShowPref(showId);
			}
			this.dontShow = allDontShow;
			result = !allDontShow;
		}
		
		if (suppressDontShow){
			result = true;
		}
		return result;
	}
	
	protected abstract List<String> getShowIds();

	protected static boolean getDontShowPref(String showId) {
		boolean result = false;
		String itemId = "com.lanrira.studio.tools.issue.dontShow." + showId;
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // With this default, an id that was never stored reads as false, so the dialog shows.
        store.setDefault(itemId, false);
        result = store.getBoolean(itemId);
		return result;
	}
	
	protected static void setDontShowPref(String showId, boolean value) {
		String itemId = "com.lanrira.studio.tools.issue.dontShow." + showId;
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        store.setValue(itemId, value);
	}

	@Override
	public boolean close() {
		boolean result = super.close();
		// Preferences are written only after a successful close, and every id gets the same value,
		// so one checkbox controls all of them.
		if (result){
			List<String> showIds = getShowIds();
			if (showIds!=null){
				for (String showId : showIds){
					setDontShowPref(showId, this.dontShow);
				}
			}
		}

		return result;
	}
	
	protected String buildPluralString(List<PackageInfo> packages) {
		return (packages!=null && 1<packages.size()) ? "s" : "";
	}

	protected String buildProductsString(List<PackageInfo> packages) {
		String result = null;
		if (packages == null){
			result = "";
		}else{
			StringBuilder sb = new StringBuilder();
			// Joins names English-style: [A, B, C] gives "A, B and C" and [A, B] gives "A and B".
			// An empty list sets maxElement to -1, skips the loop and yields "".
			if (packages.size()!=1){
				int maxElement = packages.size() - 1;
				for (int i = 0; i<=maxElement; i++){
					buildProductName(sb, packages.get(i));
					if (i!=maxElement){
						if ( (i+1)==maxElement ){
							sb.append(" and ");
						}
						else{
							sb.append(", ");
						}
					}
				}
			}
			else{
				buildProductName(sb, packages.get(0));
			}
			
			result = sb.toString();
		}
		
		return result;
	}
	
	private void buildProductName(StringBuilder sb, PackageInfo packageInfo){
		sb.append("<span style=\"color: #5F0E0B\">").append(packageInfo.getName()).append("</span>");
	}
	
	@Override
	protected String fillHtmlTemplate(String htmlBefore) {
		String result = super.fillHtmlTemplate(htmlBefore);
		result = result.replace("$dont-show$", dontShow ? "checked" : "");
		return result;
	}
}

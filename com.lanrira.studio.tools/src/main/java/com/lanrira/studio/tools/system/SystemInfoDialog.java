/*
 * Shows version, user info and package state in a three-column grid that fillInfo rebuilds from
 * scratch, and offers trial activation, full activation and manual loading of user info.
 * Activation builds a request in ActivationDialog, sends it from a background thread under a
 * progress dialog, and sorts the answer into user info, a URL to open by hand, or an error. Any
 * user info found goes through enterUserInfo, which hands it to the context and then to the
 * packages manager. It ends in either a restart, when the packages manager has pending changes, or
 * a refreshed grid.
 */
package com.lanrira.studio.tools.system;

import com.lanrira.studio.core.system.ILanriraContext;
import com.lanrira.studio.core.system.IUserInfo;
import com.lanrira.studio.core.system.UserInfoDecodingException;
import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.system.PackagesManager.PackageInfo;
import com.lanrira.studio.tools.webservices.IWebRegistrationServices;
import com.lanrira.studio.tools.webservices.ServiceException;
import com.lanrira.studio.tools.webservices.WebRegistrationServices;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Shows the installed version, the user info and the packages with their installation and licence
 * state, and lets the user activate: a trial or full activation builds a licence request (see
 * ActivationDialog) that is sent to the registration services, while Manual Load takes the user
 * info pasted by the user. Received or entered user info goes to the context, then to the packages
 * manager; when the licence changed, lanriRa is reloaded.
 */
public class SystemInfoDialog extends Dialog {

	/**
	 * Offsets from CLIENT_ID keep these ids clear of the standard dialog ids; buttonPressed
	 * dispatches on them and passes every other id to the superclass.
	 */
	private static final int ACTIVATE_TRIAL_ID = IDialogConstants.CLIENT_ID + 1;
	private static final int ACTIVATE_FULL_ID = IDialogConstants.CLIENT_ID + 2;
	private static final int MANUAL_LOAD_ID = IDialogConstants.CLIENT_ID + 3;

	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * Created in createDialogArea and reused for the dialog's lifetime; fillInfo and addRow need
	 * it to exist, and activate hands it to the registration services.
	 */
	private Composite infoComposite = null;

	protected SystemInfoDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Opens the dialog without blocking, then lets the packages manager show the licence issues on
	 * top of it.
	 */
	public static int openDefault() {
		SystemInfoDialog dialog = new SystemInfoDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		// Without blocking, open returns at once, so postShowSysInfo below runs while this dialog
		// is already visible.
		dialog.setBlockOnOpen(false);
		int result = dialog.open();
		IToolsPackagesManager packagesManager = Activator.getDefault().getPackagesManager();
		if (packagesManager != null) {
			packagesManager.postShowSysInfo(dialog);
		}
		return result;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(SystemInfoStrings.SystemInfo_Title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite outer = (Composite) super.createDialogArea(parent);
		infoComposite = new Composite(outer, SWT.NONE);
		infoComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		fillInfo();
		return outer;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, ACTIVATE_TRIAL_ID, SystemInfoStrings.SystemInfo_ButtonActivateTrial, false);
		createButton(parent, ACTIVATE_FULL_ID, SystemInfoStrings.SystemInfo_ButtonActivateFull, false);
		createButton(parent, MANUAL_LOAD_ID, SystemInfoStrings.SystemInfo_ButtonManualLoad, false);
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
		// A null packages manager also disables all three action buttons, leaving only Close.
		IToolsPackagesManager packagesManager = Activator.getDefault().getPackagesManager();
		// without a runnable package no request can be built and no user info can be taken
		boolean canActivate = packagesManager != null && packagesManager.hasRunnablePackage();
		getButton(ACTIVATE_TRIAL_ID).setEnabled(canActivate);
		getButton(ACTIVATE_FULL_ID).setEnabled(canActivate);
		getButton(MANUAL_LOAD_ID).setEnabled(canActivate);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		case ACTIVATE_TRIAL_ID:
			activate(false);
			break;
		case ACTIVATE_FULL_ID:
			activate(true);
			break;
		case MANUAL_LOAD_ID:
			manualLoad();
			break;
		default:
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * Rows of name and value: version, user info, then one row per package with a details link.
	 */
	private void fillInfo() {
		// Disposing the old children first lets enterUserInfo call fillInfo again without
		// duplicating rows.
		for (Control child : infoComposite.getChildren()) {
			child.dispose();
		}
		// Columns are name, value and details link; addMessage spans all three.
		infoComposite.setLayout(new GridLayout(3, false));
		addRow("Version:", Activator.getDefault().getLanriraVersion(), null);

		IToolsPackagesManager packagesManager = Activator.getDefault().getPackagesManager();
		if (packagesManager == null || !packagesManager.hasRunnablePackage()) {
			addMessage(SystemInfoStrings.SystemInfo_InstallationError);
		}

		IUserInfo userInfo = findUserInfo();
		if (userInfo == null) {
			addMessage(SystemInfoStrings.SystemInfo_PleaseRegisterMessage);
		} else {
			addRow("Name:", userInfo.getFullName(), null);
			addRow("E-mail:", userInfo.getEmail(), null);
			addRow("Organization:", userInfo.getOrganization(), null);
			addRow("Type:", userInfo.getType(), null);
			addRow("Status:", userInfo.getSystemStatusMessage(), null);
		}

		// Per-package rows appear only for the concrete PackagesManager, since getPackages is not
		// on the interface used here.
		if (packagesManager instanceof PackagesManager) {
			for (final PackageInfo packageInfo : ((PackagesManager) packagesManager).getPackages()) {
				String state = !packageInfo.isRunnable() ? "Not installed properly" : "License: " + packageInfo.getPackagesLicenseStatus();
				addRow(packageInfo.getName() + ":", state, packageInfo);
			}
		}
		infoComposite.layout(true);
	}

	private void addRow(String name, String value, final PackageInfo packageInfo) {
		new Label(infoComposite, SWT.NONE).setText(name);
		// Null or blank values show the unknown-info text instead of an empty cell.
		new Label(infoComposite, SWT.NONE).setText(StringUtils.isBlank(value) ? SystemInfoStrings.SystemInfo_UnknownInfo : value);
		// The link is created even without a package, so every row fills all three columns and the
		// grid stays aligned.
		Link link = new Link(infoComposite, SWT.NONE);
		if (packageInfo != null) {
			link.setText("<a>Details</a>");
			link.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (packageInfo.isRunnable()) {
						LicenseIssuesDialog.openDefault(packageInfo, SystemInfoDialog.this);
					} else {
						InstallationIssuesDialog.openDefault(packageInfo, SystemInfoDialog.this);
					}
				}
			});
		}
	}

	private void addMessage(String message) {
		Label label = new Label(infoComposite, SWT.WRAP);
		label.setText(message);
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
		gridData.widthHint = 450;
		label.setLayoutData(gridData);
	}

	/**
	 * The first operational user info, else the first one, else null.
	 */
	private IUserInfo findUserInfo() {
		IUserInfo result = null;
		ILanriraContext context = Activator.getDefault().getContext();
		List<IUserInfo> userInfos = context == null ? null : context.getUserInfo();
		if (userInfos != null) {
			for (IUserInfo userInfo : userInfos) {
				// Keeps the first entry and only replaces it by an operational one while the
				// current pick is not operational. For example, with [A not operational, B
				// operational, C operational], A is taken, then B replaces it, and C does not, so
				// B is returned.
				if (result == null || userInfo.getSystemStatus().isOperational() && !result.getSystemStatus().isOperational()) {
					result = userInfo;
				}
			}
		}
		return result;
	}

	/**
	 * Builds the licence request and sends it. The answer is user info between the markers, or the
	 * URL to call by hand; a refusal of the server comes as a ServiceException.
	 */
	private void activate(boolean full) {
		ActivationDialog activationDialog = new ActivationDialog(getShell(), full);
		// A cancelled dialog or one that produced no request ends activation without contacting
		// the services.
		if (activationDialog.open() != Window.OK || activationDialog.getEncodedLicenseRequest() == null) {
			return;
		}
		final String request = activationDialog.getEncodedLicenseRequest().toEncodedString();
		final Composite parent = infoComposite;
		// A one-element array carries the answer out of the anonymous runnable, which can only
		// capture final locals.
		final String[] answer = new String[1];
		try {
			// Forked (true) so the web call runs off the UI thread, and not cancellable (false),
			// so the user cannot abort the request midway.
			new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					try {
						IWebRegistrationServices services = new WebRegistrationServices();
						answer[0] = services.getUserInfoForLicenseRequest(parent, request, monitor);
					} catch (ServiceException e) {
						// Wrapping is needed because run only declares InvocationTargetException;
						// the cause is unwrapped again in the catch below.
						throw new InvocationTargetException(e);
					} finally {
						// Called in finally so the monitor ends whether the call returned or
						// threw.
						monitor.done();
					}
				}
			});
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			logger.info("Registration request failed", cause);
			if (cause instanceof ServiceException) {
				showError(SystemInfoStrings.RequestInfo_ErrorMessage + "\n" + cause.getMessage());
			} else {
				showError(SystemInfoStrings.RequestInfo_ErrorUnknown);
			}
			return;
		} catch (InterruptedException e) {
			// InterruptedException ends activation silently, without an error dialog.
			return;
		}

		// Order matters: marked user info wins, then an answer starting with "http" opens the
		// manual invocation dialog, then a blank answer is an unknown error, and any other text is
		// shown trimmed and cut to 500 characters.
		String userInfoText = extractUserInfo(answer[0]);
		if (userInfoText != null) {
			enterUserInfo(userInfoText);
		} else if (answer[0] != null && answer[0].startsWith("http")) {
			new ManualServiceInvocationDialog(getShell(), answer[0]).open();
		} else if (StringUtils.isBlank(answer[0])) {
			showError(SystemInfoStrings.RequestInfo_ErrorUnknown);
		} else {
			// a refusal page of the server
			showError(SystemInfoStrings.RequestInfo_ErrorMessage + "\n" + StringUtils.abbreviate(answer[0].trim(), 500));
		}
	}

	/**
	 * The text between the markers, or null when they are missing.
	 */
	private static String extractUserInfo(String text) {
		// substringBetween yields null when the text or either marker is missing. A blank result
		// also counts as missing, so "START  x  END" gives "x" but "START   END" gives null.
		String result = StringUtils.substringBetween(text, IWebRegistrationServices.START_LANRIRA_INFO,
				IWebRegistrationServices.END_LANRIRA_INFO);
		return StringUtils.isBlank(result) ? null : result.trim();
	}

	/**
	 * Takes user info pasted by the user (with or without the markers).
	 */
	private void manualLoad() {
		InputDialog inputDialog = new InputDialog(getShell(), SystemInfoStrings.SystemInfo_ButtonManualLoad,
				SystemInfoStrings.EnterInfo_Message, "", null) { //$NON-NLS-1$
			@Override
			protected int getInputTextStyle() {
				// Multi-line, wrapping input with a scroll bar, since pasted user info is long;
				// the text area below is made 120 pixels high.
				return SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL;
			}

			@Override
			protected Control createDialogArea(Composite parent) {
				Control result = super.createDialogArea(parent);
				((GridData) getText().getLayoutData()).heightHint = 120;
				return result;
			}
		};
		// Blank input is ignored; text without markers is passed on trimmed, as pasted.
		if (inputDialog.open() == Window.OK && !StringUtils.isBlank(inputDialog.getValue())) {
			String text = extractUserInfo(inputDialog.getValue());
			enterUserInfo(text != null ? text : inputDialog.getValue().trim());
		}
	}

	/**
	 * Hands the user info to the context (which checks and stores it), then to the packages manager;
	 * reloads lanriRa when the licences changed.
	 */
	private void enterUserInfo(String encodedUserInfo) {
		ILanriraContext context = Activator.getDefault().getContext();
		IToolsPackagesManager packagesManager = Activator.getDefault().getPackagesManager();
		// Checked again here because the context or packages manager may be missing even though
		// the buttons were enabled at creation.
		if (context == null || packagesManager == null || !packagesManager.hasRunnablePackage()) {
			showError(SystemInfoStrings.SystemInfo_InstallationError);
			return;
		}
		try {
			// Each user info returned by the context updates the package licences; a null list
			// updates nothing.
			List<IUserInfo> userInfos = context.enterEncodedUserInfo(encodedUserInfo);
			if (userInfos != null) {
				for (IUserInfo userInfo : userInfos) {
					packagesManager.updatePackagesLicense(userInfo);
				}
			}
		} catch (UserInfoDecodingException e) {
			logger.info("Invalid user info entered", e);
			showError(SystemInfoStrings.EnterInfo_ErrorInvalidContextException);
			return;
		} catch (IOException e) {
			logger.info("Failed to store user info", e);
			showError(SystemInfoStrings.EnterInfo_ErrorIOException);
			return;
		} catch (Throwable t) {
			logger.warn("Failed to enter user info", t);
			showError(SystemInfoStrings.EnterInfo_ErrorUnknown);
			return;
		}
		// The dialog is closed before restart is called; without pending changes the grid is
		// rebuilt and the shell repacked to fit the new rows.
		if (packagesManager.hasPendingChanges()) {
			MessageDialog.openInformation(getShell(), SystemInfoStrings.SystemInfo_RestartRequiredDialog,
					SystemInfoStrings.SystemInfo_RestartRequiredMessage);
			close();
			Activator.getDefault().restart();
		} else {
			fillInfo();
			getShell().pack();
		}
	}

	private void showError(String message) {
		MessageDialog.openError(getShell(), SystemInfoStrings.SystemInfo_Title, message);
	}
}

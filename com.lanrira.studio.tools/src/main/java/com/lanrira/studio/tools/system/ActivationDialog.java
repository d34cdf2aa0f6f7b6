/*
 * Collects activation input and turns it into an EncodedLicenseRequest. The dialog builds a
 * four-column form: either a license-key entry or a trial intro, then an opt-in checkbox that
 * enables the name, email and organization fields, and finally a link to the privacy dialog.
 * Pressing Activate validates the key and, when the user opted in, the email; only valid input
 * builds the request. The request is kept in a static field, read back through
 * getEncodedLicenseRequest and used to pre-fill the next instance. Cancel closes without building
 * anything.
 */
package com.lanrira.studio.tools.system;

import com.lanrira.studio.core.system.EncodedLicenseRequest;
import com.lanrira.studio.core.system.NetworkUtils;
import com.lanrira.studio.tools.Activator;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

@SuppressWarnings("restriction")
public class ActivationDialog  extends Dialog {
	/**
	 * Required start of a typed license key.
	 */
	private static final String LICENSE_KEY_PREFIX = "NW-";
	private static final String EMPTY_STRING = "";
	private final Log logger = LogFactory.getLog(getClass());
	/**
	 * Created in createActivationForm; every widget below is made through it, so it must exist
	 * before the form helpers run.
	 */
	private FormToolkit toolkit = null;
	private Button optinButton = null;

	//Widgets:
	private Label firstNameLabel = null;
	private Label emailLabel = null;
	private Label lastNameLabel = null;
	private Label orgLabel = null;

	private Text firstNameText = null;
	private Text emailText = null;
	private Text lastNameText = null;
	private Text orgText = null;


	/**
	 * Created only when enterLicense is true, and every use is guarded by that flag.
	 */
	private Text licenseText = null;

	private final boolean enterLicense;
	/**
	 * Static, so all instances share it: it outlives the dialog, hands the last built request to
	 * callers and pre-fills the next dialog. It is replaced only when a request is actually built.
	 */
	private static EncodedLicenseRequest resultElr = null;
	
	protected ActivationDialog(Shell parentShell, boolean enterLicense) {
		super(parentShell);
		this.enterLicense = enterLicense;
	}

	/**
	 * This function fills the contents of the dialog area.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		if (logger.isTraceEnabled()){
			logger.trace("Preparing info dialog");
		}
		
		parent.getShell().setText(SystemInfoStrings.ActivationDialog_Title);

		// The dialog's default area is kept, but all its spacing and margins are zeroed so the
		// form reaches the dialog's edges.
		Composite outer = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout)outer.getLayout();
		layout.numColumns = 1;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
		outer.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		createActivationForm(outer);
		return outer;
	}

	private void createActivationForm(Composite parent) {
		toolkit = new FormToolkit(parent.getDisplay());
		Form form = toolkit.createForm(parent);

		GridLayout layout = new GridLayout();
		// Four columns hold two label-and-text pairs per contact row, and full-width rows span all
		// four.
		layout.numColumns = 4;
		layout.horizontalSpacing = 15;
		layout.verticalSpacing = 20;
		layout.marginBottom = 10;
		layout.marginHeight = 10;
		layout.marginLeft = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;
		layout.marginWidth = 10;
		form.getBody().setLayout(layout);

		toolkit.paintBordersFor(form.getBody());
		// Either the license entry or the trial intro comes first, and each spans the whole row.
		if (enterLicense){
			createLicenseEntryForm(form);
		}
		else{
			createTrialIntro(form);
		}
		
		Label label = toolkit.createLabel(form.getBody(), SystemInfoStrings.ActivationDialog_TitleContactDetails, SWT.WRAP);
		label.setLayoutData(getFullHorizontalGridData());
		createContactForm(form);
	}

	private void createTrialIntro(Form form) {
		Label label = toolkit.createLabel(form.getBody(), SystemInfoStrings.ActivationDialog_TitleTrialIntro, SWT.WRAP);
		label.setLayoutData(getFullHorizontalGridData());
	}

	private void createLicenseEntryForm(Form form) {
		Label label = toolkit.createLabel(form.getBody(), SystemInfoStrings.ActivationDialog_TitleFullIntro, SWT.WRAP);
		label.setLayoutData(getFullHorizontalGridData());
		
		licenseText = toolkit.createText(form.getBody(), EMPTY_STRING, SWT.WRAP);
		GridData licenseTextGD = new GridData(GridData.FILL_BOTH);
		licenseTextGD.horizontalSpan = 4;
		// The key field spans all columns and two rows, with size hints that give it room for
		// wrapped text.
		licenseTextGD.verticalSpan = 2;
		licenseTextGD.widthHint = 450;
		licenseTextGD.heightHint = 40;
		licenseText.setLayoutData(licenseTextGD);
	}

	/**
	 * Full-row layout data whose 500-pixel width hint gives wrapping labels a fixed preferred
	 * width.
	 */
	private GridData getFullHorizontalGridData() {
		GridData result = new GridData(GridData.FILL_HORIZONTAL);
		result.horizontalSpan = 4;
		result.widthHint = 500;
		return result;
	}

	private void createContactForm(Form form) {
		createOptinButton(form);

		//First row:
		firstNameLabel = 
				toolkit.createLabel(form.getBody(), 
						SystemInfoStrings.ActivationDialog_ButtonFirsrName);
		firstNameText = toolkit.createText(form.getBody(), EMPTY_STRING);
		firstNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		lastNameLabel = 
				toolkit.createLabel(form.getBody(), 
						SystemInfoStrings.ActivationDialog_ButtonLastName);
		lastNameText = toolkit.createText(form.getBody(), EMPTY_STRING);
		lastNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		//Second row:
		emailLabel = 
				toolkit.createLabel(form.getBody(), 
						SystemInfoStrings.ActivationDialog_ButtonEmail);
		emailText = toolkit.createText(form.getBody(), EMPTY_STRING);
		emailText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		orgLabel=
				toolkit.createLabel(form.getBody(), 
						SystemInfoStrings.ActivationDialog_ButtonOrganization);
		orgText = toolkit.createText(form.getBody(), EMPTY_STRING);
		orgText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Pre-fills from the previous request, if one exists. Null values are skipped because
		// SWT's setText rejects null.
		if ( (resultElr!=null) ){
			if ( (resultElr.getFirstName()!=null) ){
				firstNameText.setText(resultElr.getFirstName());
			}
			if ( (resultElr.getLastName()!=null) ){
				lastNameText.setText(resultElr.getLastName());
			}
			if ( (resultElr.getEmail()!=null) ){
				emailText.setText(resultElr.getEmail());
			}
			if ( (resultElr.getOrganization()!=null)){
				orgText.setText(resultElr.getOrganization());
			}
			// licenseText exists only in license mode, hence the extra guard.
			if (enterLicense){
				if (resultElr.getLicenseCode()!=null){
					licenseText.setText(resultElr.getLicenseCode());
				}
			}
		}
		
		// Must run after all four labels and texts exist, since it touches each of them; it
		// applies the opt-in box's initial state.
		refreshEnableContactEntry();
		createPrivacyHyperlink(form);
	}

	private void createOptinButton(Form form) {
		optinButton = toolkit.createButton(form.getBody(), 
				SystemInfoStrings.ActivationDialog_ButtonOptin, 
				SWT.CHECK);
		// Opt-in starts checked, so the contact fields start out enabled.
		optinButton.setSelection(true);
		GridData optinButtonLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		optinButtonLayoutData.horizontalSpan = 4;
		optinButton.setLayoutData(optinButtonLayoutData);
		optinButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshEnableContactEntry();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				refreshEnableContactEntry();
			}
		});
	}

	private void refreshEnableContactEntry() {
		boolean enable = isOptinSelected();
		// Disabled fields get gray labels and enabled ones get black labels.
		Color textColor = enable ? getParentShell().getDisplay().getSystemColor(SWT.COLOR_BLACK) : 
			getParentShell().getDisplay().getSystemColor(SWT.COLOR_GRAY);

		firstNameText.setEnabled(enable);
		emailText.setEnabled(enable);
		lastNameText.setEnabled(enable);
		orgText.setEnabled(enable);

		firstNameLabel.setForeground(textColor);
		emailLabel.setForeground(textColor);
		lastNameLabel.setForeground(textColor);
		orgLabel.setForeground(textColor);
	}

	private void createPrivacyHyperlink(Form form) {
		Hyperlink showDataLink = toolkit.createHyperlink(form.getBody(), 
				SystemInfoStrings.ActivationDialog_DataDialogLink, 
				SWT.NONE);
		GridData linkLayoutData = new GridData();
		linkLayoutData.horizontalSpan = 4;
		linkLayoutData.grabExcessHorizontalSpace = false;
		showDataLink.setLayoutData(linkLayoutData);
		// The privacy dialog opens on mouse release; the other mouse events do nothing.
		showDataLink.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseUp(MouseEvent e) {
				ActivationDataDialog activationDataDialog = new ActivationDataDialog(getParentShell());
				activationDataDialog.open();
			}
		});
	}


	/**
	 * This is called to create buttons Ok/Cancel.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is labeled Activate, and buttonPressed intercepts it for validation.
		createButton(parent, OK, 
				SystemInfoStrings.ActivationDialog_ButtonActivate, 
				true);
		createButton(parent, CANCEL,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * This fuction is called when one of Ok/Cancel buttons is pressed.
	 * On OK the input is validated and the license request is built.
	 * Cancel is used to exit the dialogue
	 */
	protected void buttonPressed(int buttonId) {
		// Super is skipped only when validation fails, so the dialog stays open after the error
		// message. Cancel and a valid OK take the normal close path.
		boolean valid = true;
		if (buttonId == OK) {
			valid = validateInput();
			if (valid){
				createResultElr();
			}
		}
		if (valid){
			super.buttonPressed(buttonId);
		}
	}

	private void createResultElr() {
		//If user chose NOT to optin, only the product(s) details go into the request
		List <String> requestedPackageIds = null;
		// License mode and trial mode ask the packages manager for ids with different arguments.
		if (enterLicense){
			requestedPackageIds = Activator.getDefault().getPackagesManager().getPackageIds(null, null);
		}
		else{
			requestedPackageIds = Activator.getDefault().getPackagesManager().getPackageIds(true, false);
		}
		// With no package ids, no request is built and resultElr keeps its earlier value, possibly
		// null, yet the dialog still closes.
		if ( (requestedPackageIds == null) || (requestedPackageIds.isEmpty()) ){
			logger.warn("createResultElr failed to find any requestedPackageIds");
		}
		else{
			resultElr = new EncodedLicenseRequest();
			if (enterLicense){
				resultElr.setLicenseCode(verifyText(licenseText.getText()));
			}
			for (String packageId : requestedPackageIds){
				resultElr.addLangPack(packageId);
			}
	
			// Contact details are set only when the user opted in; otherwise the new request
			// carries just packages, the key and the MAC addresses.
			if (isOptinSelected()){
				resultElr.setEmail(verifyText(emailText.getText()));
				resultElr.setFirstName(verifyText(firstNameText.getText()));
				resultElr.setLastName(verifyText(lastNameText.getText()));
				resultElr.setOrganization(verifyText(orgText.getText()));
			}
	
			// A blank MAC address string becomes null through verifyText.
			resultElr.setMacAddress(verifyText(NetworkUtils.getMacAddressesAsString()));
		}
	}

	private boolean isOptinSelected() {
		return optinButton.getSelection();
	}

	private boolean validateInput() {
		boolean result = true;

		if (enterLicense){
			String license = licenseText.getText();
			// The raw, untrimmed text is checked, so "NW-1" passes while " NW-1" fails because of
			// its leading space.
			if ( (license==null) || ! license.startsWith(LICENSE_KEY_PREFIX) ){
				result = false;
				MessageDialog.openError(getShell(), 
						SystemInfoStrings.ActivationDialog_Title, 
						SystemInfoStrings.ActivationDialog_ErrorLicenseValidation);
			}
		}

		// Email is checked only if the key passed and contact entry is enabled, so at most one
		// error dialog appears per press.
		if ( result && isOptinSelected() ) {
			String email = verifyText(emailText.getText());
			if ( (email==null) || !checkValidEmail(email) ){
				result = false;
				MessageDialog.openError(getShell(), 
						SystemInfoStrings.ActivationDialog_Title, 
						SystemInfoStrings.ActivationDialog_ErrorEmailValidation);
			}
		}
		return result;
	}

	/**
	 * Trims and turns blank input into null, so empty and missing text are treated alike: "  "
	 * gives null and " a " gives "a".
	 */
	private String verifyText(String text) {
		String result = text;
		if (result!=null){
			result = result.trim();
			if (result.length()==0){
				result = null;
			}
		}
		return result;
	}
	public EncodedLicenseRequest getEncodedLicenseRequest(){
		return resultElr;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Control result = super.createButtonBar(parent);
		
		// The button bar and its parent are painted white.
		Color white = result.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		result.setBackground(white);
		parent.setBackground(white);
		
		return result;
	}

	private boolean checkValidEmail(String email) {
		boolean result = false;
		// split drops trailing empty parts, so "a@" yields one part and fails, and "a@b@c" yields
		// three and fails. "@b.c" yields two parts, but its blank name fails.
		String parts[] = email.split("@");
		if (parts.length==2){
			result = checkValidEmailName(verifyText(parts[0])) && checkValidEmailDomain(verifyText(parts[1]));
		}

		return result;
	}

	private boolean checkValidEmailDomain(String domain) {
		// The domain must be non-blank and contain a dot: "b.c" passes and "localhost" fails.
		boolean result = domain!=null;
		if (result){
			result = domain.contains(".");
		}

		return result;
	}

	private boolean checkValidEmailName(String name) {
		// The local part passes whenever it is non-blank after trimming.
		boolean result = name!=null;
		return result;
	}



}

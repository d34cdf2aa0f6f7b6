/*
 * Holds the user-facing texts for the system info, activation and related dialogs as public static
 * fields. Eclipse NLS fills them from the strings properties bundle when the class first loads.
 * NLS assigns each field from the key with exactly the field's name, so renaming a field means
 * renaming its key too.
 */
package com.lanrira.studio.tools.system;

import org.eclipse.osgi.util.NLS;

public class SystemInfoStrings extends NLS {
	
	private static final String BUNDLE_NAME = "com.lanrira.studio.tools.system.strings";

	static {
		// Runs once at class load. A field whose key is missing gets an NLS missing-message text
		// instead of null.
		NLS.initializeMessages(BUNDLE_NAME, SystemInfoStrings.class);
	}
	
	//SystemInfo
	
	public static String SystemInfo_Title;
		
	public static String SystemInfo_ButtonActivateTrial;
	public static String SystemInfo_ButtonActivateFull;
	public static String SystemInfo_ButtonBuyNow;
	public static String SystemInfo_ButtonManualLoad;
	public static String SystemInfo_UnknownInfo;
	public static String SystemInfo_PleaseRegisterMessage;
	public static String SystemInfo_InstallationError;
	public static String SystemInfo_RestartRequiredMessage;
	public static String SystemInfo_RegistrationServiceKey;
	public static String SystemInfo_RestartRequiredDialog;
	
	//RequestInfo
	
	public static String RequestInfo_Message;
	public static String RequestInfo_ErrorMessage;
	public static String RequestInfo_MailPattern;
	public static String RequestInfo_ErrorUnknown;
	
	//EnterInfo
	
	public static String EnterInfo_Message;
	public static String EnterInfo_ErrorInvalidContextException;	
	public static String EnterInfo_ErrorIOException;	
	public static String EnterInfo_ErrorUnknown;
	
	//FeatureDisabled
	
	public static String FeatureDisabled_Title;
	public static String FeatureDisabled_Message;
	
	//ManualInvoke
	
	public static String ManualInvoke_Title;
	public static String ManualInvoke_Message;
	
	//ActivationDataDialog
	
	public static String ActivationDataDialog_Title;
	
	//ActivationDialog
	
	public static String ActivationDialog_ButtonActivate;
	public static String ActivationDialog_ButtonEmail;
	public static String ActivationDialog_ButtonOptin;
	/**
	 * The lookup key is this field name spelled exactly as here, so the properties file must use
	 * the same spelling.
	 */
	public static String ActivationDialog_ButtonFirsrName;
	public static String ActivationDialog_ButtonOrganization;
	public static String ActivationDialog_ButtonLastName;
	public static String ActivationDialog_DataDialogLink;
	public static String ActivationDialog_TitleContactDetails;
	public static String ActivationDialog_TitleFullIntro;
	public static String ActivationDialog_TitleTrialIntro;
	public static String ActivationDialog_Title;
	public static String ActivationDialog_ErrorLicenseValidation;
	public static String ActivationDialog_ErrorEmailValidation;
}

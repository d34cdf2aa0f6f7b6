/*
 * Extends the core package-manager interface with five tool-side operations; one of them takes the
 * shell provider of a system-info dialog.
 */
package com.lanrira.studio.tools.system;

import com.lanrira.studio.core.system.IPackagesManager;
import com.lanrira.studio.core.system.IUserInfo;

import org.eclipse.jface.window.IShellProvider;

public interface IToolsPackagesManager extends IPackagesManager {

	boolean hasRunnablePackage();

	void updatePackagesLicense(IUserInfo userInfo);

	boolean preShowIntro();

	void postShowSysInfo(IShellProvider sysInfoDialog);
	
    boolean hasPendingChanges();
}

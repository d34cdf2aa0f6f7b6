package com.lanrira.studio.tests.tools;

import java.util.Arrays;
import java.util.List;

import com.lanrira.studio.core.system.IUserInfo;
import com.lanrira.studio.core.system.SystemStatus;

/**
 * Test-only user info (never shipped, never written to a file): the state the packages manager reads once a licence
 * was read, with the given status and "true" as LangPack data for the given package ids.
 */
public class LangPackUserInfo implements IUserInfo {

	private static final long serialVersionUID = 1L;

	private final SystemStatus status;

	private final List<String> packageIds;

	public LangPackUserInfo(SystemStatus status, String... packageIds) {
		this.status = status;
		this.packageIds = Arrays.asList(packageIds);
	}

	public SystemStatus getSystemStatus() {
		return status;
	}

	public SystemStatus getFeatureStatus(String featureId) {
		return status;
	}

	public String getSystemStatusMessage() {
		return "tests: " + status;
	}

	public String getFullName() {
		return "tests";
	}

	public String getEmail() {
		return null;
	}

	public String getOrganization() {
		return null;
	}

	public String getType() {
		return null;
	}

	public Object getData(String key, Object... arguments) {
		return "LangPack".equals(key) && arguments.length == 1 && packageIds.contains(arguments[0]) ? "TRUE" : null;
	}
}

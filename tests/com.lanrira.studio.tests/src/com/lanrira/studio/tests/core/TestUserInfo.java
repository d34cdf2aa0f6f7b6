package com.lanrira.studio.tests.core;

import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.system.IUserInfo;
import com.lanrira.studio.core.system.SystemStatus;

/**
 * Test-only user info (never shipped in a main bundle): the state the code reads once the licence check has passed,
 * so the tests begin behind that check. Operational; "true" for every metamodel object; the given Spring XML
 * location under "spring-beans".
 */
public class TestUserInfo implements IUserInfo {

	private static final long serialVersionUID = 1L;

	private final String springBeans;

	public TestUserInfo(String springBeans) {
		this.springBeans = springBeans;
	}

	public SystemStatus getSystemStatus() {
		return SystemStatus.Valid;
	}

	public SystemStatus getFeatureStatus(String featureId) {
		return SystemStatus.Valid;
	}

	public String getSystemStatusMessage() {
		return "tests";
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
		if ("spring-beans".equals(key)) {
			return springBeans;
		}
		return arguments.length == 1 && arguments[0] instanceof MetamodelObjectTypeEnum ? "true" : null;
	}
}

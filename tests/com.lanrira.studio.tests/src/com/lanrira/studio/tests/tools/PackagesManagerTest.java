package com.lanrira.studio.tests.tools;

import static com.lanrira.studio.core.system.SystemStatus.Disabled;
import static com.lanrira.studio.core.system.SystemStatus.Invalid;
import static com.lanrira.studio.core.system.SystemStatus.Temporary;
import static com.lanrira.studio.core.system.SystemStatus.Valid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanrira.studio.core.system.IUserInfo;
import com.lanrira.studio.tests.navigator.ToolsFixture;
import com.lanrira.studio.tools.system.PackagesManager;

/** The licence rules of the packages manager over the lanriRa bundles installed in the test host. */
public class PackagesManagerTest {

	private static final String XML = "com.lanrira.studio.analysis";

	private static final String JAVA = "com.lanrira.studio.analysis.jdt";

	// packages are the installed bundles listed in system/packages.properties (with name and dependencies);
	// without user info none is licensed
	@Test
	public void theListedBundlesArePackagesAndNoneIsLicensedWithoutUserInfo() throws Exception {
		PackagesManager manager = new PackagesManager();
		assertTrue(manager.hasRunnablePackage());
		assertFalse(manager.hasValidPackages());
		List<String> runnable = manager.getPackageIds(true, null);
		assertTrue(runnable.toString(), runnable.contains(XML) && runnable.contains(JAVA));
		assertFalse(runnable.contains("com.lanrira.studio.core"));
		for (Object info : manager.getPackages()) {
			assertNotNull(info.toString(), ToolsFixture.call(info, "getAttribute", "dependencies"));
		}
		manager.initPackagesLicense(new ArrayList<IUserInfo>());
		assertFalse(manager.hasValidPackages());
		assertNull(manager.getPackageIds(null, true));
		assertEquals(runnable, manager.getPackageIds(true, false));
	}

	// the matching user info with the best status decides, in any order; only an operational status licenses
	@Test
	public void theBestMatchingUserInfoDecidesTheLicence() {
		PackagesManager manager = new PackagesManager();
		manager.initPackagesLicense(List.<IUserInfo> of(new LangPackUserInfo(Valid, XML), new LangPackUserInfo(Disabled, XML, JAVA)));
		assertEquals(List.of(XML), manager.getPackageIds(true, true));
		assertTrue(manager.hasValidPackages());
		manager.initPackagesLicense(List.<IUserInfo> of(new LangPackUserInfo(Disabled, JAVA), new LangPackUserInfo(Temporary, JAVA)));
		assertEquals(List.of(JAVA), manager.getPackageIds(true, true));
		manager.initPackagesLicense(List.<IUserInfo> of(new LangPackUserInfo(Invalid, XML, JAVA)));
		assertNull(manager.getPackageIds(null, true));
		assertFalse(manager.hasValidPackages());
	}

	// an entered user info only adds: a worse one takes no licence away and changes nothing, a better one licenses
	// and leaves a change pending
	@Test
	public void anEnteredUserInfoOnlyAddsLicences() {
		PackagesManager manager = new PackagesManager();
		manager.initPackagesLicense(List.<IUserInfo> of(new LangPackUserInfo(Valid, XML)));
		manager.updatePackagesLicense(new LangPackUserInfo(Disabled, XML));
		assertEquals(List.of(XML), manager.getPackageIds(true, true));
		assertFalse(manager.hasPendingChanges());
		manager.updatePackagesLicense(new LangPackUserInfo(Valid, JAVA));
		List<String> licensed = manager.getPackageIds(true, true);
		assertTrue(licensed.toString(), licensed.size() == 2 && licensed.contains(XML) && licensed.contains(JAVA));
		assertTrue(manager.hasPendingChanges());
	}

	// the licence status a package shows: None without a matching user info, Ok, Expired (told by the status message)
	// or Wrong
	@Test
	public void theLicenceStatusOfAPackage() throws Exception {
		PackagesManager manager = new PackagesManager();
		IUserInfo expired = new LangPackUserInfo(Disabled, XML) {
			private static final long serialVersionUID = 1L;

			public String getSystemStatusMessage() {
				return "The licence expired";
			}
		};
		manager.initPackagesLicense(List.<IUserInfo> of(expired, new LangPackUserInfo(Invalid, JAVA)));
		assertEquals("Expired", status(manager, XML));
		assertEquals("Wrong", status(manager, JAVA));
		assertEquals("None", status(manager, "com.lanrira.studio.analysis.pdt"));
		manager.updatePackagesLicense(new LangPackUserInfo(Valid, XML));
		assertEquals("Ok", status(manager, XML));
	}

	private static String status(PackagesManager manager, String id) throws Exception {
		for (Object info : manager.getPackages()) {
			if (id.equals(ToolsFixture.call(info, "getId"))) {
				return String.valueOf(ToolsFixture.call(info, "getPackagesLicenseStatus"));
			}
		}
		return "not a package";
	}
}

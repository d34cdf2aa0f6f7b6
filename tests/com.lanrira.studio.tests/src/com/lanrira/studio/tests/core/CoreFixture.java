package com.lanrira.studio.tests.core;

import com.lanrira.studio.core.LanriraCorePlugin;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.core.repository.model.IModelRepository;
import com.lanrira.studio.core.system.IUserInfo;
import com.lanrira.studio.core.system.LanriraCustomBundleContext;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Builds the lanriRa Spring context the way LanriraApplicationContext.loadBeans does once the licence check passed,
 * but from an XML location given by the test: a LanriraCustomBundleContext marked as main, refreshed, then late
 * initialised. It reads no licence: the tests begin behind the licence check, with a test-only {@link TestUserInfo}
 * and every lanriRa bundle as a licensed package set on core's plug-in. One context is shared by all tests of a run
 * (they share one database and index); asking for another location closes the current one first.
 * <ul>
 * <li>{@link #CORE_CONTEXT}: core beans only (data source, repositories, index, metamodel readers).</li>
 * <li>{@link #MAIN_CONTEXT}: the main file a licence names, core plus the analysis and tools files it imports;
 * {@link #getBean(String)} reads from it.</li>
 * </ul>
 * Locations resolve through this test bundle, which requires the lanriRa bundles.
 */
public final class CoreFixture {

	public static final String CORE_CONTEXT = "classpath:com/lanrira/studio/core/lanrira-core-context.xml";

	public static final String MAIN_CONTEXT = "classpath:com/lanrira/studio/core/lanrira-context.xml";

	private static final String DOCUMENT_BUILDER_FACTORY = "javax.xml.parsers.DocumentBuilderFactory";

	private static LanriraCustomBundleContext context = null;

	private static String contextLocation = null;

	private CoreFixture() {
	}

	/**
	 * @return the shared context if one is loaded (the main one holds the core beans too), else the one built from
	 *         the core beans only
	 */
	public static synchronized LanriraCustomBundleContext core() throws Exception {
		return context != null ? context : get(CORE_CONTEXT);
	}

	/**
	 * @return the shared context built from the given location, built on first use
	 */
	public static synchronized LanriraCustomBundleContext get(String location) throws Exception {
		if (context != null && !location.equals(contextLocation)) {
			close();
		}
		if (context == null) {
			context = build(location);
			contextLocation = location;
		}
		return context;
	}

	/**
	 * The tools' start-up loads the system without a licence and clears the licence state: starts the tools bundle
	 * (when installed) and lets that load end, so that it runs before the state behind the licence is set.
	 */
	public static void awaitToolsStart() throws Exception {
		Bundle tools = Platform.getBundle("com.lanrira.studio.tools");
		if (tools != null) {
			tools.start();
			for (Job job : Job.getJobManager().find(null)) {
				if (job.getClass().getName().equals("com.lanrira.studio.tools.system.SystemLoader")) {
					job.join();
				}
			}
		}
	}

	private static LanriraCustomBundleContext build(String location) throws Exception {
		// core's activator provides the state location the XML points the database and the index into
		if (LanriraCorePlugin.getDefault() == null) {
			FrameworkUtil.getBundle(LanriraCorePlugin.class).start();
		}
		awaitToolsStart();
		// the tests begin behind the licence check: the state it leaves once passed (test-only, nothing is written)
		LanriraCorePlugin.getDefault().setUserInfo(List.<IUserInfo> of(new TestUserInfo(location)));
		// licensed packages: every lanriRa bundle for the main file; none for the core beans only (their metamodel
		// beans need the tools beans), so just core's and analysis' metamodel files are read
		List<String> packages = new ArrayList<String>();
		for (Bundle lanrira : FrameworkUtil.getBundle(LanriraCorePlugin.class).getBundleContext().getBundles()) {
			if (!CORE_CONTEXT.equals(location) && lanrira.getSymbolicName().startsWith("com.lanrira")) {
				packages.add(lanrira.getSymbolicName());
			}
		}
		LanriraCorePlugin.getDefault().setLicensedPackages(packages);
		Bundle bundle = FrameworkUtil.getBundle(CoreFixture.class);
		if (bundle.getBundleContext() == null) {
			bundle.start();
		}
		BundleContext bundleContext = bundle.getBundleContext();
		String dbf = System.getProperty(DOCUMENT_BUILDER_FACTORY);
		if (dbf != null) {
			System.clearProperty(DOCUMENT_BUILDER_FACTORY);
		}
		try {
			LanriraCustomBundleContext result = new LanriraCustomBundleContext(new String[] {location}, bundleContext);
			if (result.getParent() != null) {
				// a context built after another was marked as main gets that (now closed) context as parent
				result.setParent(null);
			}
			result.markAsMain();
			result.refresh();
			result.performLateInitialization();
			return result;
		} finally {
			if (dbf != null) {
				System.setProperty(DOCUMENT_BUILDER_FACTORY, dbf);
			}
		}
	}

	public static synchronized void close() {
		if (context != null) {
			try {
				context.destroy();
			} finally {
				context = null;
				contextLocation = null;
			}
		}
	}

	/**
	 * @return the shared context built from the main file
	 */
	public static LanriraCustomBundleContext main() throws Exception {
		return get(MAIN_CONTEXT);
	}

	/**
	 * @return a bean of the main context (core, analysis and tools beans)
	 */
	public static Object getBean(String name) throws Exception {
		return main().getBean(name);
	}

	/**
	 * @return the model repository of the core context
	 */
	public static IModelRepository modelRepository() throws Exception {
		return (IModelRepository) core().getBean("ModelRepository");
	}

	/**
	 * @return the metamodel repository of the core context
	 */
	public static IMetamodelRepository metamodelRepository() throws Exception {
		return (IMetamodelRepository) core().getBean("MetamodelRepository");
	}

	/**
	 * @return the metamodel type of that name, failing with the names that were read when it is missing
	 */
	public static IMetamodelObject type(MetamodelObjectTypeEnum generalType, String name) throws Exception {
		IMetamodelObject result = metamodelRepository().getObject(generalType, name);
		if (result == null) {
			throw new AssertionError("No " + generalType + " '" + name + "' in the metamodel; read: "
					+ metamodelRepository().getObjects(generalType));
		}
		return result;
	}
}

/*
 * Exercises the licensed analysis coordinator against real workspace projects that each hold an
 * Ant build.xml. Each test triggers analysis by adding the nature, editing a file, adding markers,
 * closing or deleting projects, or running commands and actions. It then polls the metamodel until
 * a resource or ant-target component appears or disappears. Setup enters the context, licenses
 * every runnable package and starts recording the names of successful jobs in done. Teardown
 * deletes the created projects, waits for the plug-in's jobs, and then drops the licence and
 * restores the preferences. Timing rests on settle, which joins the plug-in job family, and on
 * await, which polls for up to 30 seconds.
 */
package com.lanrira.studio.tests.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer;
import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer.AnalysisType;
import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.IResourceType;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.system.IUserInfo;
import com.lanrira.studio.core.system.SystemStatus;
import com.lanrira.studio.tests.Ui;
import com.lanrira.studio.tests.core.CoreFixture;
import com.lanrira.studio.tests.navigator.ToolsFixture;
import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.actions.RefreshModelAction;
import com.lanrira.studio.tools.actions.ReindexModelAction;
import com.lanrira.studio.tools.actions.ReloadModelAction;
import com.lanrira.studio.tools.actions.ResetModelAction;
import com.lanrira.studio.tools.analyzer.builder.LanriraEclipseNature;
import com.lanrira.studio.tools.analyzer.builder.ToggleNatureAction;
import com.lanrira.studio.tools.preferences.IPreferenceConstants;
import com.lanrira.studio.tools.system.PackagesManager;
import com.lanrira.studio.tools.util.PresetThrottlingMonitor;

/**
 * Behind the licence (the context built from the shipped Spring XML put into the tools plug-in, and its packages
 * licensed by a test-only user info; nothing is written), the analysis coordinator of that context analyses the
 * workspace: Ant build files in projects of the lanriRa nature.
 */
public class AnalysisCoordinatorTest {

	/**
	 * The %s slot takes extra targets; formatting with "" yields a file whose only target is
	 * compile, which every project starts with.
	 */
	private static final String BUILD_XML = "<?xml version=\"1.0\"?>\n<project name=\"p\" default=\"compile\">\n"
		+ "	<target name=\"compile\"/>\n%s</project>\n";

	private static final String DONT_SHOW_WELCOME = "com.lanrira.studio.tools.user.dontShowWelcome";

	/**
	 * A nature id written into the project description once the user disables the nature, checked
	 * by the Java project test.
	 */
	private static final String DISABLED = "com.lanrira.studio.tools.lanriraNatureDisabled";

	private static final String THROTTLE = "com.lanrira.studio.tools.commands.analysisThrottle";

	/**
	 * The plug-in's shared preference store; anything changed here persists into later tests
	 * unless back resets it.
	 */
	private final IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	/**
	 * Every project made by project(...) is recorded here so back can delete it.
	 */
	private final List<IProject> projects = new ArrayList<IProject>();

	/** The names of the jobs that ended well since the test began. */
	private final List<String> done = new CopyOnWriteArrayList<String>();

	/**
	 * Job-change callbacks arrive on job threads while the test reads done, which is why done is a
	 * copy-on-write list; only OK results are recorded.
	 */
	private final JobChangeAdapter jobs = new JobChangeAdapter() {
		public void done(IJobChangeEvent event) {
			if (event.getResult().isOK()) {
				done.add(event.getJob().getName());
			}
		}
	};

	@Before
	public void behindTheLicence() throws Exception {
		ToolsFixture.enterContext();
		ToolsFixture.call(ToolsFixture.field(Activator.getDefault(), "toolsContext"), "initWorkbenchController");
		PackagesManager packages = (PackagesManager) Activator.getDefault().getPackagesManager();
		// Every runnable package id gets a Valid LangPackUserInfo, whose getData answers "TRUE"
		// for the LangPack key of those ids.
		packages.initPackagesLicense(List.<IUserInfo> of(new LangPackUserInfo(SystemStatus.Valid,
			packages.getPackageIds(true, null).toArray(new String[0]))));
		// the refresh of the workspace waits for the welcome dialog
		store.setValue(DONT_SHOW_WELCOME, true);
		// Registered last, so done only holds jobs that ended after licensing.
		Job.getJobManager().addJobChangeListener(jobs);
	}

	@After
	public void back() throws Exception {
		// Removed first, so jobs caused by teardown are not recorded.
		Job.getJobManager().removeJobChangeListener(jobs);
		for (IProject project : projects) {
			project.delete(true, true, null);
		}
		// Waits for the jobs caused by the deletions while the packages are still licensed, and
		// only then drops the licence.
		settle();
		((PackagesManager) Activator.getDefault().getPackagesManager()).initPackagesLicense(new ArrayList<IUserInfo>());
		store.setToDefault(DONT_SHOW_WELCOME);
		store.setToDefault(IPreferenceConstants.PREF_ANALYSIS_REMOVE_CLOSED_PROJECTS);
	}

	// adding the nature queues the project (QueueAnalysisJob) but not its derived files; a changed file is analysed
	// again
	@Test
	public void theNatureAnalysesTheProjectAndAChangedFileIsAnalysedAgain() throws Exception {
		IProject project = project("lanrira-coordinator-nature");
		IFile build = project.getFile("build.xml");
		IFile derived = project.getFile("derived.xml");
		// The derived copy exists before the nature is added, so the initial analysis sees it and
		// must skip it.
		build.copy(derived.getFullPath(), true, null);
		derived.setDerived(true, null);
		addNature(project);
		await("the analysis of " + build, () -> target(build, "compile") != null);
		// Checked once build.xml is in the model, when the derived file would have been analysed
		// alongside it.
		assertFalse(resource(derived));
		build.setContents(new ByteArrayInputStream(String.format(BUILD_XML, "	<target name=\"extra\"/>\n")
			.getBytes(StandardCharsets.UTF_8)), true, false, null);
		await("the new target", () -> target(build, "extra") != null);
	}

	// of the marker changes only an error analyses the file again
	@Test
	public void onlyAnErrorMarkerAnalysesTheFileAgain() throws Exception {
		IProject project = project("lanrira-coordinator-markers");
		IFile build = project.getFile("build.xml");
		addNature(project);
		await("the analysis", () -> resource(build));
		settle();
		// Cleared after settle, so only jobs caused by the marker changes below can appear.
		done.clear();
		build.createMarker(IMarker.PROBLEM, Map.of(IMarker.SEVERITY, IMarker.SEVERITY_WARNING));
		// Gives the warning marker time to schedule any job before settle joins; without the pause
		// settle could return before such a job was queued.
		Thread.sleep(500);
		settle();
		assertFalse(done.toString(), done.contains("lanriRa Analysis"));
		build.createMarker(IMarker.PROBLEM, Map.of(IMarker.SEVERITY, IMarker.SEVERITY_ERROR));
		await("the analysis of the file with an error", () -> done.contains("lanriRa Analysis"));
	}

	// a project of a relevant kind (Java) is given the nature by the ToggleNatureJob and analysed; once the user
	// disables it (ToggleNatureAction) it leaves the model and is not enabled again
	@Test
	public void aJavaProjectIsEnabledAutomaticallyUntilTheUserDisablesIt() throws Exception {
		// Created with only the Java nature; the test never calls addNature, so the nature has to
		// come from the coordinator.
		IProject project = project("lanrira-coordinator-java", "org.eclipse.jdt.core.javanature");
		IFile build = project.getFile("build.xml");
		await("the nature", () -> project.hasNature(LanriraEclipseNature.NATURE_ID));
		await("the analysis", () -> target(build, "compile") != null);
		settle();
		ToggleNatureAction toggle = new ToggleNatureAction();
		toggle.selectionChanged(null, new StructuredSelection(project));
		// Toggles the nature of the selected project, which is the project passed in
		// selectionChanged.
		toggle.run(null);
		await("the disabled nature", () -> Arrays.asList(project.getDescription().getNatureIds()).contains(DISABLED));
		await("the removal", () -> !resource(build));
		build.setContents(new ByteArrayInputStream(String.format(BUILD_XML, "").getBytes(StandardCharsets.UTF_8)), true, false, null);
		// A fixed pause, because the test waits for nothing to happen: no automatic re-enable and
		// no re-analysis of the edited file.
		Thread.sleep(1000);
		settle();
		assertFalse(project.hasNature(LanriraEclipseNature.NATURE_ID));
		assertFalse(resource(build));
	}

	// ProjectRemoveJob: a deleted project leaves the model; a closed one only when the preference says so (and comes
	// back when reopened)
	@Test
	public void closedAndDeletedProjectsAreRemoved() throws Exception {
		IProject kept = project("lanrira-coordinator-closed");
		IProject removed = project("lanrira-coordinator-removed");
		addNature(kept);
		addNature(removed);
		await("the analysis", () -> resource(kept.getFile("build.xml")) && resource(removed.getFile("build.xml")));
		kept.close(null);
		settle();
		// Without the preference, a closed project keeps its resources in the model.
		assertTrue(resource(kept.getFile("build.xml")));
		kept.delete(true, true, null);
		await("the removal of the deleted project", () -> !resource(kept.getFile("build.xml")));
		store.setValue(IPreferenceConstants.PREF_ANALYSIS_REMOVE_CLOSED_PROJECTS, true);
		removed.close(null);
		await("the removal of the closed project", () -> !resource(removed.getFile("build.xml")));
		removed.open(null);
		await("the analysis of the reopened project", () -> resource(removed.getFile("build.xml")));
	}

	// a project deleted while the analysis job waits to run cancels that job; the removal and the analysis still run
	@Test
	public void aProjectDeletedWhileTheAnalysisWaitsIsRemovedAndTheAnalysisGoesOn() throws Exception {
		IProject changed = project("lanrira-coordinator-waiting");
		IProject removed = project("lanrira-coordinator-deleted");
		addNature(changed);
		addNature(removed);
		await("the analysis", () -> resource(changed.getFile("build.xml")) && resource(removed.getFile("build.xml")));
		settle();
		// Suspending holds back the jobs scheduled by the edit and the deletion; resuming in
		// finally keeps a failure from leaving every job suspended.
		Job.getJobManager().suspend();
		try {
			changed.getFile("build.xml").setContents(new ByteArrayInputStream(String.format(BUILD_XML,
				"	<target name=\"extra\"/>\n").getBytes(StandardCharsets.UTF_8)), true, false, null);
			removed.delete(true, true, null);
		} finally {
			Job.getJobManager().resume();
		}
		await("the removal", () -> !resource(removed.getFile("build.xml")));
		await("the analysis of the change", () -> target(changed.getFile("build.xml"), "extra") != null);
	}

	// the throttle command (a menu item per percentage) stores the throttle and applies it to running monitors
	@Test
	public void theThrottleCommandChangesTheThrottle() throws Exception {
		PresetThrottlingMonitor running = new PresetThrottlingMonitor(new NullProgressMonitor());
		// Picks a value different from the current one, so the first assertion proves a change: 25
		// becomes 75, anything else becomes 25.
		int percent = PresetThrottlingMonitor.getCpuThrottle() == 25 ? 75 : 25;
		try {
			throttle(String.valueOf(percent));
			assertEquals(percent, PresetThrottlingMonitor.getCpuThrottle());
			// For 25 percent the factor is (100 - 25) / 25 = 3.0; for 75 percent it is 25 / 75,
			// about 0.33, within the 0.01 tolerance.
			assertEquals((100.0 - percent) / percent, (Double) ToolsFixture.field(running, "factor"), 0.01);
			throttle("fast");
			// The "fast" parameter leaves the stored percentage as it was.
			assertEquals(percent, PresetThrottlingMonitor.getCpuThrottle());
		} finally {
			// The stored key is PREF_CPU_THROTTLE followed by "percent".
			store.setToDefault(IPreferenceConstants.PREF_CPU_THROTTLE + "percent");
		}
	}

	// Reset empties the model and analyses the nature projects again, Refresh analyses them again, Reindex and
	// Reload run on the model repository
	@Test
	public void theModelActionsRunTheirJobs() throws Exception {
		IProject project = project("lanrira-coordinator-actions");
		IFile build = project.getFile("build.xml");
		addNature(project);
		await("the analysis", () -> resource(build));
		// actions are refused while the analysis runs
		settle();
		IEclipseResourceAnalyzer analyzer = (IEclipseResourceAnalyzer) CoreFixture.getBean("ResourceAnalyzer");
		// Removing the project directly gives Refresh something to restore.
		analyzer.removeProject(new NullProgressMonitor(), project);
		assertFalse(resource(build));
		new RefreshModelAction().run(null);
		await("the refresh", () -> resource(build));

		// A file analysed outside the created projects; Reset drops it, so the finally block
		// analyses it again in initiate, process, finalize order.
		IFile outside = ToolsFixture.sample();
		assertTrue(resource(outside));
		try {
			new ResetModelAction().run(null);
			await("the reset", () -> !resource(outside));
			await("the analysis after the reset", () -> resource(build));
			settle();
		} finally {
			// the sample of the navigator tests is analysed once per run
			analyzer.initiateAnalysis(new NullProgressMonitor(), 1);
			analyzer.processResource(outside, AnalysisType.Refresh, 1);
			analyzer.finalizeAnalysis();
		}
		new ReindexModelAction().run(null);
		await("the reindex job", () -> done.contains("Rebuilding Search Index"));
		new ReloadModelAction().run(null);
		// Reload is not awaited, so the target must still be in the model right after the action
		// runs.
		assertNotNull(target(build, "compile"));
	}

	private IProject project(String name, String... natures) throws Exception {
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IProject project = workspace.getRoot().getProject(name);
		if (project.exists()) {
			// A leftover project from an earlier run is deleted, so creation always starts empty.
			project.delete(true, true, null);
		}
		// Batching creation, opening and the build.xml write in one workspace operation delivers
		// them as a single resource change; no natures given means none are set.
		workspace.run(monitor -> {
			IProjectDescription description = workspace.newProjectDescription(name);
			description.setNatureIds(natures);
			project.create(description, null);
			project.open(null);
			project.getFile("build.xml").create(new ByteArrayInputStream(String.format(BUILD_XML, "")
				.getBytes(StandardCharsets.UTF_8)), true, null);
		}, null);
		projects.add(project);
		return project;
	}

	private static void addNature(IProject project) throws Exception {
		IProjectDescription description = project.getDescription();
		String[] natures = description.getNatureIds();
		// Appends without checking for duplicates, so calling this twice would list the nature id
		// twice.
		String[] added = Arrays.copyOf(natures, natures.length + 1);
		added[natures.length] = LanriraEclipseNature.NATURE_ID;
		description.setNatureIds(added);
		project.setDescription(description, null);
	}

	private static boolean resource(IFile file) throws Exception {
		IResourceType generic = (IResourceType) CoreFixture.metamodelRepository().getGenericObject(MetamodelObjectTypeEnum.ResourceType);
		// Looks the file up by its portable full path, such as
		// "/lanrira-coordinator-nature/build.xml".
		return generic.getResource(file.getFullPath().toPortableString()) != null;
	}

	private static Object target(IFile file, String name) throws Exception {
		IComponentType type = (IComponentType) CoreFixture.type(MetamodelObjectTypeEnum.ComponentType, "ant-target");
		// The component id is path, "#", target name, such as
		// "/lanrira-coordinator-nature/build.xml#compile"; an absent target gives null.
		return type.getComponent(file.getFullPath().toPortableString() + "#" + name);
	}

	private static void throttle(String percentage) throws Exception {
		Ui.sync(() -> {
			ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
			Command command = commands.getCommand(THROTTLE);
			ParameterizedCommand parameterized = ParameterizedCommand.generateCommand(command,
				Map.of("com.lanrira.studio.tools.throttlePercentage", percentage));
			// Runs on the UI thread with the percentage as the command parameter, so the throttle
			// handler is invoked as a menu item would invoke it.
			return PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(parameterized, null);
		});
	}

	private static void settle() throws Exception {
		// The second join catches jobs that were scheduled by jobs finishing just as the first
		// join returned.
		Job.getJobManager().join(Activator.PLUGIN_ID, null);
		Thread.sleep(300);
		Job.getJobManager().join(Activator.PLUGIN_ID, null);
	}

	private static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// The condition is checked before the deadline, so it runs at least once, and any
		// exception it throws ends the wait.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(200);
		}
	}
}

package com.lanrira.studio.tests.navigator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;

import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer;
import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer.AnalysisType;
import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.IResourceType;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.system.ILanriraContext;
import com.lanrira.studio.core.system.IUserInfo;
import com.lanrira.studio.tests.Ui;
import com.lanrira.studio.tests.core.CoreFixture;
import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.DisplayRoleEnum;

/**
 * The tools plug-in behind the licence: the context built from the shipped Spring XML (CoreFixture) is put into the
 * tools plug-in (no licence is made or read), and a lanriRa view is built the way it is once the licence check
 * passed. The sample is an Ant build file analysed by the shipped ResourceAnalyzer.
 */
public final class ToolsFixture {

	public static final String BUILD_XML = "<?xml version=\"1.0\"?>\n"
		+ "<project name=\"demo\" default=\"dist\">\n"
		+ "	<property name=\"src\" value=\"src\"/>\n"
		+ "	<target name=\"compile\"/>\n"
		+ "	<target name=\"dist\" depends=\"compile\">\n"
		+ "		<antcall target=\"compile\"/>\n"
		+ "	</target>\n"
		+ "	<target name=\"clean\"/>\n"
		+ "	<target name=\"all\" depends=\"clean,dist\"/>\n"
		+ "</project>\n";

	private static IFile build = null;

	private ToolsFixture() {
	}

	/** The analysed sample build file (analysed once per run). */
	public static synchronized IFile sample() throws Exception {
		enterContext();
		// analysed again when the model was reset by another test in between
		if (build == null || component("ant-target", "dist") == null) {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("lanrira-tools-sample");
			if (project.exists()) {
				project.delete(true, true, null);
			}
			project.create(null);
			project.open(null);
			IFile file = project.getFile("build.xml");
			file.create(new ByteArrayInputStream(BUILD_XML.getBytes(StandardCharsets.UTF_8)), true, null);
			IEclipseResourceAnalyzer analyzer = (IEclipseResourceAnalyzer) CoreFixture.getBean("ResourceAnalyzer");
			analyzer.initiateAnalysis(new NullProgressMonitor(), 1);
			analyzer.processResource(file, AnalysisType.Refresh, 1);
			analyzer.finalizeAnalysis();
			build = file;
		}
		return build;
	}

	public static IResource modelResource() throws Exception {
		IResourceType generic = (IResourceType) CoreFixture.metamodelRepository().getGenericObject(MetamodelObjectTypeEnum.ResourceType);
		return generic.getResource(sample().getFullPath().toPortableString());
	}

	public static IComponent component(String typeName, String name) throws Exception {
		IComponentType type = (IComponentType) CoreFixture.type(MetamodelObjectTypeEnum.ComponentType, typeName);
		return type.getComponent("/lanrira-tools-sample/build.xml#" + name);
	}

	/** Puts the main context into the tools plug-in, as SystemLoader does after a good load. */
	public static synchronized void enterContext() throws Exception {
		waitFor("the tools plug-in loaded", () -> Activator.getDefault() != null && Activator.getDefault().isLoaded());
		CoreFixture.main();
		Object toolsContext = field(Activator.getDefault(), "toolsContext");
		Object current = field(toolsContext, "context");
		if (current == null || !current.getClass().getName().startsWith(ToolsFixture.class.getName())) {
			setField(toolsContext, "context", new ILanriraContext() {
				public void load(BundleContext bundleContext) {
				}

				public void unload() {
				}

				public Object getBean(String beanId) {
					try {
						return CoreFixture.getBean(beanId);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}

				public List<IUserInfo> getUserInfo() {
					return new ArrayList<IUserInfo>();
				}

				public List<IUserInfo> enterEncodedUserInfo(String twiceEncodedUserInfo) throws IOException {
					throw new IOException("not in tests");
				}

				public void stop() {
				}
			});
			call(toolsContext, "initWorkbenchController");
		}
		closeDialogs();
	}

	/** Closes the dialogs (e.g. the licence notice of the plug-in's start) that would cover the views. */
	public static void closeDialogs() throws Exception {
		Ui.sync(() -> {
			Shell main = PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null ? null
				: PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			for (Shell shell : Display.getCurrent().getShells()) {
				if (shell != main && !shell.isDisposed() && shell.isVisible()) {
					shell.close();
				}
			}
			return null;
		});
	}

	/** Shows the view without the licence check: the disabled notice that it shows is replaced by its content. */
	public static IViewPart openBehindLicence(final String viewId) throws Exception {
		enterContext();
		return Ui.sync(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
			IViewPart old = page.findView(viewId);
			if (old != null) {
				page.hideView(old);
			}
			IViewPart view = page.showView(viewId);
			Composite parent = (Composite) call(call(view.getSite(), "getModel"), "getWidget");
			for (Control child : parent.getChildren()) {
				child.dispose();
			}
			setField(view, "imageRepository", Activator.getBean("ImageRepository"));
			call(view, "createActivePartControl", parent);
			parent.layout(true, true);
			view.getViewSite().getActionBars().getToolBarManager().update(true);
			view.getViewSite().getActionBars().getMenuManager().updateAll(true);
			return view;
		});
	}

	/** The lines of a pane of the navigator, each indented by its level. */
	public static List<String> lines(Object pane) throws Exception {
		List<String> result = new ArrayList<String>();
		for (Object item : (List<?>) field(pane, "paneItems")) {
			INavigatorObject object = (INavigatorObject) call(item, "getElement");
			result.add("  ".repeat(object.getLevel()) + INavigatorObject.Title.toTitle(object.getTitles(DisplayRoleEnum.Navigator)));
		}
		return result;
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!Ui.sync(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	/** Waits for the jobs of the tools plug-in (fetches, image saving) and for the UI events they post. */
	public static void settle() throws Exception {
		Job.getJobManager().join(Activator.PLUGIN_ID, null);
		Thread.sleep(300);
		Ui.sync(() -> {
			while (Display.getCurrent().readAndDispatch()) {
				// drain
			}
			return null;
		});
	}

	/** A PNG of the workbench window, for the report. */
	public static void screenshot(String file) throws Exception {
		screenshot(null, file);
	}

	/** A PNG of the workbench window with the view (if any) maximised, for the report. */
	public static void screenshot(IViewPart view, String file) throws Exception {
		IWorkbenchPage page = view == null ? null : view.getSite().getPage();
		if (page != null) {
			Ui.sync(() -> {
				page.activate(view);
				page.setPartState(page.getReference(view), IWorkbenchPage.STATE_MAXIMIZED);
				return null;
			});
			Thread.sleep(1000);
		}
		Ui.sync(() -> {
			while (Display.getCurrent().readAndDispatch()) {
				// paint first
			}
			Shell shell = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			Image image = new Image(shell.getDisplay(), shell.getBounds().width, shell.getBounds().height);
			GC gc = new GC(shell.getDisplay());
			gc.copyArea(image, shell.getBounds().x, shell.getBounds().y);
			gc.dispose();
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] {image.getImageData()};
			loader.save(file, org.eclipse.swt.SWT.IMAGE_PNG);
			image.dispose();
			return null;
		});
		if (page != null) {
			Ui.sync(() -> {
				page.setPartState(page.getReference(view), IWorkbenchPage.STATE_RESTORED);
				return null;
			});
		}
	}

	public static Object field(Object target, String name) throws Exception {
		return findField(target.getClass(), name).get(target);
	}

	public static void setField(Object target, String name, Object value) throws Exception {
		findField(target.getClass(), name).set(target, value);
	}

	private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new NoSuchFieldException(name + " in " + type);
	}

	/** Calls a method of any visibility, found by its name and argument count. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(target, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new RuntimeException(e.getCause());
					}
				}
			}
		}
		throw new NoSuchMethodException(name + " in " + target.getClass());
	}
}

/*
 * Exercises the visualizer view part on the analysed Ant sample. The view is opened once for the
 * class; before each test the filter index is set to 0 and the adapter of target "dist" is sent
 * again, so each test starts from the same graph. Widget reads and simulated mouse events go
 * through Ui.sync, and private actions and fields of the view are reached by name through
 * ToolsFixture.field and call. After each change layoutDone waits before nodes are read. nodes()
 * sorts the node texts so comparisons don't depend on graph order, and edges() renders each
 * connection as "source -label-> destination".
 */
package com.lanrira.studio.tests.visualizer;

import static com.lanrira.studio.tests.navigator.ToolsFixture.call;
import static com.lanrira.studio.tests.navigator.ToolsFixture.field;
import static com.lanrira.studio.tests.navigator.ToolsFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanrira.studio.tests.Ui;
import com.lanrira.studio.tests.core.CoreFixture;
import com.lanrira.studio.tests.navigator.ToolsFixture;
import com.lanrira.studio.tools.common.IImageRepository;
import com.lanrira.studio.tools.navigator.model.AssociationVnodeAdapter;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;
import com.lanrira.studio.tools.navigator.view.AssociationLabelProvider;
import com.lanrira.studio.tools.navigator.model.IObjectAdapterCreator;
import com.lanrira.studio.tools.visualizer.view.VisualizerGraph;
import com.lanrira.studio.tools.visualizer.view.VisualizerSnapshot;
import com.lanrira.studio.tools.visualizer.view.VisualizerViewPart;

/**
 * The visualizer view on the analysed Ant sample, behind the licence: a component's node with its associated nodes
 * and labelled connections, expansion with undo/redo, focus, saving as PNG and the intro text.
 */
public class VisualizerViewTest {

	/**
	 * Shared by all tests; set once in openTheVisualizer.
	 */
	private static VisualizerViewPart view;

	@BeforeClass
	public static void openTheVisualizer() throws Exception {
		ToolsFixture.sample();
		view = (VisualizerViewPart) ToolsFixture.openBehindLicence(VisualizerViewPart.VIEW_ID);
	}

	/** As the navigator's "Open Visualization" sends its inputs: the adapter of target "dist". */
	@Before
	public void visualizeTheDistTarget() throws Exception {
		IObjectAdapterCreator creator = (IObjectAdapterCreator) CoreFixture.getBean("ComponentAdapterCreator");
		Ui.sync(() -> {
			((com.lanrira.studio.tools.filter.IFiltersManager) CoreFixture.getBean("FiltersManager")).setSelectedFilter(0);
			return null;
		});
		List<INavigatorObject> objects = new ArrayList<INavigatorObject>();
		objects.add(creator.createAdapter(ToolsFixture.component("ant-target", "dist")));
		Ui.sync(() -> {
			view.visualize(objects);
			return null;
		});
		layoutDone();
	}

	@Test
	public void aComponentIsShownWithItsAssociatedNodesAndLabelledConnections() throws Exception {
		// The node texts are sorted, so the order here is alphabetical, not the order of the
		// layout.
		assertEquals("[all, compile, demo, dist]", nodes().toString());
		// the two kinds between dist and demo share one connection, one line each
		assertTrue(edges().toString(), edges().contains("dist -Contained In\nUsed By-> demo"));
		assertTrue(edges().toString(), edges().contains("dist -Uses-> compile"));
		assertTrue(edges().toString(), edges().contains("dist -Used By-> all"));
		// The screenshot is only written to a file; nothing asserts on it.
		Thread.sleep(500);
		ToolsFixture.screenshot(view, "/tmp/lanrira-visualizer.png");
	}

	@Test
	public void doubleClickExpandsAndUndoRedoStepBackAndForth() throws Exception {
		// Expanding "all" adds its associated node "clean". Undo removes it and redo brings it
		// back, and run fails if either action is disabled.
		doubleClick("all");
		assertTrue(nodes().toString(), nodes().contains("clean"));
		run("undoAction");
		assertFalse(nodes().toString(), nodes().contains("clean"));
		run("redoAction");
		assertTrue(nodes().toString(), nodes().contains("clean"));
	}

	@Test
	public void focusCentresTheSelection() throws Exception {
		doubleClick("all");
		List<String> before = nodes();
		// A press and release at the node's centre selects it; the assertion requires that node
		// alone to be selected.
		mouse(SWT.MouseDown, "demo");
		mouse(SWT.MouseUp, "demo");
		assertEquals(Collections.singletonList(node("demo")), Ui.sync(() -> graph().getSelection()));
		run("focusAction");
		// the graph is rebuilt around the selected node: its associated nodes, a fresh undo history
		List<String> focused = nodes();
		assertTrue(before.toString(), before.contains("clean"));
		assertTrue(focused.toString(), focused.contains("demo") && focused.contains("Contains") && !focused.contains("clean"));
		// A rebuilt graph starts with no undo step.
		assertFalse(Ui.sync(() -> ((Action) field(view, "undoAction")).isEnabled()));
	}

	@Test
	public void saveWritesAPngHoldingTheGraph() throws Exception {
		File png = new File(System.getProperty("java.io.tmpdir"), "lanrira-saved-graph.png");
		// Deleted first, so a non-zero length can only come from this write.
		png.delete();
		assertTrue(Ui.sync(() -> ((Action) field(view, "saveAction")).isEnabled()));
		// as the save action does once its (native, modal) file dialog returned the file name
		Ui.sync(() -> {
			Object snapshot = new VisualizerSnapshot(view.getSite().getShell(), graph());
			ImageLoader loader = new ImageLoader();
			// getImageData and doSaveImage are called by name, with the image data placed in a
			// fresh loader.
			loader.data = (ImageData[]) call(snapshot, "getImageData");
			call(snapshot, "doSaveImage", png.getAbsolutePath(), loader);
			return null;
		});
		assertTrue(png.length() > 0);
		ImageData data = new ImageLoader().load(png.getAbsolutePath())[0];
		int width = Ui.sync(() -> graph().getContents().getSize().width);
		// The image must be at least half the graph's content width; a graph 800 pixels wide, for
		// example, passes from 400. The height must exceed 20.
		assertTrue(data.width + " vs " + width, data.width >= width / 2 && data.height > 20);
		TreeSet<Integer> colours = new TreeSet<Integer>();
		// Samples every third pixel in both directions. More than three distinct pixel values
		// means something besides the background was drawn.
		for (int x = 0; x < data.width; x += 3) {
			for (int y = 0; y < data.height; y += 3) {
				colours.add(data.getPixel(x, y));
			}
		}
		assertTrue("a drawn graph has more than a background: " + colours.size(), colours.size() > 3);
	}

	@Test
	public void anEmptySelectionShowsTheIntroText() throws Exception {
		Ui.sync(() -> {
			view.visualize(new ArrayList<INavigatorObject>());
			return null;
		});
		ToolsFixture.settle();
		// The graph's parent is a ScrolledComposite; for an empty input its content must be the
		// view's helpText control.
		Object content = Ui.sync(() -> ((ScrolledComposite) graph().getParent()).getContent());
		assertTrue(content == field(view, "helpText"));
	}

	@Test
	public void aNodeWithoutANameIsLabelledUnknown() throws Exception {
		// the five elements of "demo" under a node whose kind has no title: the titles hold only the count
		IObjectAdapterCreator creator = (IObjectAdapterCreator) CoreFixture.getBean("ComponentAdapterCreator");
		// The first associated object of project "demo", whose first AssociationVnodeAdapter
		// sub-object holds the elements it contains.
		INavigatorObject demo = creator.createAdapter(ToolsFixture.component("ant-project", "demo")).getAssociatedObjects().get(0);
		INavigatorObject contains = demo.getSubObjects().stream().filter(o -> o instanceof AssociationVnodeAdapter).findFirst().get();
		// A fresh provider given only the image repository labels the new vnode built from those
		// elements.
		AssociationLabelProvider untitled = new AssociationLabelProvider();
		untitled.setImageRepository((IImageRepository) CoreFixture.getBean("ImageRepository"));
		List<INavigatorObject> objects = new ArrayList<INavigatorObject>();
		objects.add(new AssociationVnodeAdapter(new ArrayList<IObjectAdapter>(contains.getAssociatedObjects().stream()
			.map(IObjectAdapter.class::cast).toList()), untitled));
		Ui.sync(() -> {
			view.visualize(objects);
			return null;
		});
		layoutDone();
		assertTrue(nodes().toString(), nodes().contains("(Unknown)") && nodes().contains("src"));
	}

	@Test
	public void aSaveErrorOffTheUiThreadIsShownInADialog() throws Exception {
		Object snapshot = Ui.sync(() -> new VisualizerSnapshot(view.getSite().getShell(), graph()));
		Shell[] before = Ui.sync(() -> graph().getDisplay().getShells());
		// as the "Save Image" job reports a failure, off the UI thread
		assertEquals("Failed to save image: IO Error", call(snapshot, "handleError", new IOException("disk full"), "save image"));
		// A one-element array lets the waiting lambda hand the found shell back.
		Shell[] dialog = new Shell[1];
		waitFor("the error dialog", () -> {
			for (Shell shell : graph().getDisplay().getShells()) {
				// Any visible shell absent from the earlier snapshot is taken as the dialog; if
				// several appear, the last one found wins.
				if (shell.isVisible() && !Arrays.asList(before).contains(shell)) {
					dialog[0] = shell;
				}
			}
			return dialog[0] != null;
		});
		Ui.sync(() -> {
			// Closed so the dialog does not stay open into later tests.
			dialog[0].close();
			return null;
		});
	}

	// ---- helpers

	private static VisualizerGraph graph() {
		return view.getGraphViewer().getGraphControl();
	}

	private static List<String> nodes() throws Exception {
		return Ui.sync(() -> {
			List<String> result = new ArrayList<String>();
			for (Object node : graph().getNodes()) {
				result.add(((GraphNode) node).getText());
			}
			Collections.sort(result);
			return result;
		});
	}

	private static List<String> edges() throws Exception {
		return Ui.sync(() -> {
			List<String> result = new ArrayList<String>();
			for (Object node : graph().getNodes()) {
				for (Object c : ((GraphNode) node).getSourceConnections()) {
					GraphConnection connection = (GraphConnection) c;
					result.add(((GraphNode) node).getText() + " -" + connection.getText() + "-> " + connection.getDestination().getText());
				}
			}
			return result;
		});
	}

	/**
	 * Fails the test with an AssertionError when no node has the given text.
	 */
	private static GraphNode node(String text) {
		for (Object node : graph().getNodes()) {
			if (text.equals(((GraphNode) node).getText())) {
				return (GraphNode) node;
			}
		}
		throw new AssertionError("no node " + text);
	}

	private static void doubleClick(String text) throws Exception {
		mouse(SWT.MouseDoubleClick, text);
		layoutDone();
	}

	private static void mouse(int type, String text) throws Exception {
		Ui.sync(() -> {
			GraphNode node = node(text);
			Point p = node.getFigure().getBounds().getCenter();
			// The figure's bounds are relative, so the centre is translated to absolute
			// coordinates before it is put into the event.
			node.getFigure().translateToAbsolute(p);
			Event event = new Event();
			event.x = p.x;
			event.y = p.y;
			// Button 1 makes the event a primary-button click.
			event.button = 1;
			graph().notifyListeners(type, event);
			return null;
		});
	}

	private static void run(String action) throws Exception {
		Ui.sync(() -> {
			Action a = (Action) field(view, action);
			// Asserting that the action is enabled makes a disabled action fail the test instead
			// of doing nothing.
			assertTrue(action + " enabled", a.isEnabled());
			a.run();
			return null;
		});
		layoutDone();
	}

	private static void layoutDone() throws Exception {
		// Settles, pauses, then settles again so work queued during the pause also runs before the
		// graph is read.
		ToolsFixture.settle();
		Thread.sleep(300);
		ToolsFixture.settle();
		assertNotNull(graph());
	}
}

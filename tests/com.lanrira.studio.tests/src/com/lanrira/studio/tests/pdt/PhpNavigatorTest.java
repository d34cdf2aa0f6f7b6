/*
 * Drives the navigator view over an analysed PHP sample. Class setup analyses the sample project
 * and opens the view, and teardown removes the project; both share the static project and view
 * fields with the test. The test hands main.php to the view's editor-selection listener and reads
 * the outline lines of the first pane. It then sends a mouse-down to the grow line and reads the
 * associations of the second pane. Finally it resolves the elements behind those rows into targets
 * through PhpAnalysisTest.addTargets. Widget access goes through Ui.sync, while waiting polls pane
 * contents from the test thread.
 */
package com.lanrira.studio.tests.pdt;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanrira.studio.core.metamodel.IResourceType;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.tests.Ui;
import com.lanrira.studio.tests.core.CoreFixture;
import com.lanrira.studio.tests.navigator.ToolsFixture;
import com.lanrira.studio.tools.control.IEditorSelectionListener.ResourceState;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.ResourceAssociationsMode;
import com.lanrira.studio.tools.navigator.view.NavigatorPane;
import com.lanrira.studio.tools.navigator.view.NavigatorViewPart;

/**
 * The navigator view on the analysed PHP sample, behind the licence (ToolsFixture); leaves a screenshot in
 * /tmp/lanrira-php-navigator.png.
 */
public class PhpNavigatorTest {

	private static IProject project;
	private static NavigatorViewPart view;

	@BeforeClass
	public static void openTheNavigator() throws Exception {
		project = PhpAnalysisTest.analysedSample("lanrira-php-navigator");
		view = (NavigatorViewPart) ToolsFixture.openBehindLicence(NavigatorViewPart.VIEW_ID);
	}

	@AfterClass
	public static void removeSampleProject() throws Exception {
		PhpAnalysisTest.remove(project);
	}

	@Test
	public void aPhpFileShowsItsDeclarationsAndAFunctionItsCalls() throws Exception {
		IResourceType generic = (IResourceType) CoreFixture.metamodelRepository().getGenericObject(MetamodelObjectTypeEnum.ResourceType);
		final IResource main = generic.getResource("/lanrira-php-navigator/main.php");
		Ui.sync(() -> {
			// The mode is a static setting applied before the selection is fired, so the pane
			// built for main.php follows it; it is not restored afterwards.
			ResourceAssociationsMode.setCurrentViewMode(ResourceAssociationsMode.FullOutline);
			// Offset 0 and a clean state, as if an editor had just opened the file.
			view.getWorkbenchListner().editorSelectionChanged(main, 0, ResourceState.Clean);
			return null;
		});
		// The pane fills asynchronously, so the test polls for lines and then settles pending work
		// before it reads the final outline.
		ToolsFixture.waitFor("the first pane", () -> !ToolsFixture.lines(pane(0)).isEmpty());
		ToolsFixture.settle();
		List<String> outline = Ui.sync(() -> ToolsFixture.lines(pane(0)));
		// The leading whitespace makes the match indented entries only, such as "  grow(...)".
		assertTrue(outline.toString(), outline.stream().anyMatch(l -> l.matches("\\s+grow.*")));
		assertTrue(outline.toString(), outline.stream().anyMatch(l -> l.matches("\\s+SCALE.*")));

		// a click on grow(): its associations in the next pane
		Ui.sync(() -> {
			// Read by reflection; the row index in lines is taken to be the same as the index in
			// paneItems.
			List<?> items = (List<?>) ToolsFixture.field(pane(0), "paneItems");
			List<String> lines = ToolsFixture.lines(pane(0));
			for (int i = 0; i < lines.size(); i++) {
				// Every matching row is clicked, so two grow rows would each receive a mouse-down.
				if (lines.get(i).matches("\\s+grow.*")) {
					((Widget) items.get(i)).notifyListeners(SWT.MouseDown, new Event());
				}
			}
			return null;
		});
		// The second pane may not exist yet, so the null check comes before its lines are read.
		ToolsFixture.waitFor("the second pane", () -> pane(1) != null && !ToolsFixture.lines(pane(1)).isEmpty());
		ToolsFixture.settle();
		List<String> associations = Ui.sync(() -> ToolsFixture.lines(pane(1)));
		ToolsFixture.screenshot("/tmp/lanrira-php-navigator.png");
		assertTrue(associations.toString(), associations.stream().anyMatch(l -> l.matches("\\s+Uses.*")));
		// the PHP provider of the view: the call of the virtual Circle::unit() leads to its declaration
		List<String> targets = new ArrayList<String>();
		Ui.sync(() -> {
			List<INavigatorObject> shown = new ArrayList<INavigatorObject>();
			// Each row widget is unwrapped to its navigator element through a reflective
			// getElement call.
			for (Object item : (List<?>) ToolsFixture.field(pane(1), "paneItems")) {
				shown.add((INavigatorObject) ToolsFixture.call(item, "getElement"));
			}
			// Fills the outer targets list from inside the UI lambda, which is possible because
			// the list reference itself never changes.
			PhpAnalysisTest.addTargets(shown, targets);
			return null;
		});
		assertTrue(targets.toString(), targets.contains("Real \\circle::unit in /lanrira-php-navigator/lib/shapes.php"));
	}

	private static NavigatorPane pane(int index) throws Exception {
		// Returns null while no pane exists at that index, which the wait on the second pane
		// depends on.
		return Ui.sync(() -> view.getNavigatorComposite().getView(index));
	}
}

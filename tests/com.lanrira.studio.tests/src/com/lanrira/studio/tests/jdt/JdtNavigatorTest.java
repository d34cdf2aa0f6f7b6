/*
 * Runs the navigator view on the analysed Java sample. A caret placed in Circle.java's Java editor
 * must select the member in pane 0, and the associations must appear in pane 1. The test checks
 * those panes' lines and icons, and checks that a double click on a member opens the Java editor
 * at its line. setup builds its own sample project through JdtAnalysisTest.analysedSample, which
 * also sets the analyser that JdtAnalysisTest.remove uses at the end. Widget and editor calls go
 * through Ui.sync, while waitFor polls until the view has caught up.
 */
package com.lanrira.studio.tests.jdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanrira.studio.tests.Ui;
import com.lanrira.studio.tests.navigator.ToolsFixture;
import com.lanrira.studio.tools.common.DefaultImageProvider;
import com.lanrira.studio.tools.common.ImageSize;
import com.lanrira.studio.tools.navigator.model.DisplayRoleEnum;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.ResourceAssociationsMode;
import com.lanrira.studio.tools.navigator.view.NavigatorPane;
import com.lanrira.studio.tools.navigator.view.NavigatorViewPart;

/**
 * The navigator view on the analysed Java sample (JdtAnalysisTest), behind the licence (ToolsFixture), fed by the
 * Java editor through the workbench controller and the Java editor locator; leaves a screenshot in
 * /tmp/lanrira-java-navigator.png.
 */
public class JdtNavigatorTest {

	private static final String JAVA_EDITOR = "org.eclipse.jdt.ui.CompilationUnitEditor";
	/**
	 * Circle.java's text, used both for caret offsets and for the expected line of unit().
	 */
	private static final String CIRCLE = JdtAnalysisTest.SOURCES[3][1];

	private static IProject project;
	private static IFile circle;
	private static NavigatorViewPart view;

	@BeforeClass
	public static void openTheNavigator() throws Exception {
		// A different project name from JdtAnalysisTest's, so the two classes never delete each
		// other's project.
		project = JdtAnalysisTest.analysedSample("lanrira-jdt-navigator");
		circle = project.getFile("src/p/Circle.java");
		view = (NavigatorViewPart) ToolsFixture.openBehindLicence(NavigatorViewPart.VIEW_ID);
		Ui.sync(() -> {
			// The full outline puts every member of the file in pane 0, which the outline and
			// double-click checks rely on.
			ResourceAssociationsMode.setCurrentViewMode(ResourceAssociationsMode.FullOutline);
			return null;
		});
	}

	@AfterClass
	public static void removeSampleProject() throws Exception {
		// Editors on the sample's files are closed before the project is deleted.
		Ui.sync(() -> page().closeAllEditors(false));
		JdtAnalysisTest.remove(project);
	}

	// the caret in area() of the Java editor: the navigator shows the file's components with the JDT icons,
	// area() selected, and its associations in the next pane
	@Test
	public void theJavaEditorSelectionIsShownWithJavaIcons() throws Exception {
		// The offset of "touch();" is inside area(), so the navigator should select area().
		showInJavaEditor(CIRCLE.indexOf("touch();"), "area()");
		// The test waits for pane 1 to exist and have lines, because it is filled only after the
		// selection in pane 0.
		ToolsFixture.waitFor("the associations of area()", () -> pane(1) != null && !ToolsFixture.lines(pane(1)).isEmpty());
		Ui.sync(() -> {
			Display.getCurrent().setCursorLocation(0, 0); // no tool tip in the screenshot
			return null;
		});
		ToolsFixture.settle();
		List<String> outline = Ui.sync(() -> ToolsFixture.lines(pane(0)));
		List<String> associations = Ui.sync(() -> ToolsFixture.lines(pane(1)));
		ToolsFixture.screenshot("/tmp/lanrira-java-navigator.png");
		// Lines carry indentation for their level, so each line is trimmed before comparing with
		// the member name.
		for (String member : new String[] { "Circle", "r", "Circle(double)", "area()", "unit()" }) {
			assertTrue(member + " in " + outline, outline.stream().anyMatch(l -> l.trim().equals(member)));
		}
		// Pane 1 must list an Invokes association whose line names touch().
		assertTrue(associations.toString(), associations.stream().anyMatch(l -> l.matches("\\s*Invokes.*") && l.contains("touch()")));

		// every component gets its JDT icon, none the generic one; the public class the plain class icon
		ImageData generic = data(new DefaultImageProvider().getImageDescriptor("ComponentType", ImageSize.Small));
		ImageData javaClass = data((ImageDescriptor) JdtAnalysisTest.jdtImage("IMG_OBJS_CLASS"));
		Ui.sync(() -> {
			for (Object item : (List<?>) ToolsFixture.field(pane(0), "paneItems")) {
				INavigatorObject object = (INavigatorObject) ToolsFixture.call(item, "getElement");
				String title = INavigatorObject.Title.toTitle(object.getTitles(DisplayRoleEnum.Navigator));
				// Only objects at a level above 0 are checked against the generic icon.
				if (object.getLevel() > 0) {
					assertFalse(title, same(generic, object.getImage().getImageData()));
				}
				// Circle is public, so it must show exactly JDT's plain class icon.
				if (title.equals("Circle")) {
					assertTrue(title, same(javaClass, object.getImage().getImageData()));
				}
			}
			return null;
		});
	}

	@Test
	public void doubleClickOnAMethodOpensTheJavaEditorAtItsLine() throws Exception {
		// Selects unit() by placing the caret on its body, then closes all editors, so the double
		// click has to open a new one.
		showInJavaEditor(CIRCLE.indexOf("return new Circle"), "unit()");
		Ui.sync(() -> page().closeAllEditors(false));
		Ui.sync(() -> {
			List<?> items = (List<?>) ToolsFixture.field(pane(0), "paneItems");
			// paneItems and the pane's lines share indexes, so the index of the first "unit()"
			// line picks its widget.
			List<String> lines = ToolsFixture.lines(pane(0));
			((Widget) items.get(lines.indexOf(lines.stream().filter(l -> l.trim().equals("unit()")).findFirst().get())))
				.notifyListeners(SWT.MouseDoubleClick, new Event());
			return null;
		});
		// Waits until the active editor is the one on Circle.java, not just any editor.
		ToolsFixture.waitFor("the Java editor of Circle.java", () -> page().getActiveEditor() != null
			&& circle.equals(page().getActiveEditor().getEditorInput().getAdapter(IFile.class)));
		IEditorPart editor = Ui.sync(() -> page().getActiveEditor());
		assertEquals(JAVA_EDITOR, editor.getSite().getId());
		ITextSelection selection = Ui.sync(() -> (ITextSelection) editor.getEditorSite().getSelectionProvider().getSelection());
		assertEquals(CIRCLE.substring(0, CIRCLE.indexOf("public static Circle unit()")).chars().filter(c -> c == '\n').count(), selection.getStartLine());
	}

	// as a user: the file in the Java editor, the caret moved to the offset; waits until the navigator selects the member
	private static void showInJavaEditor(final int offset, final String member) throws Exception {
		Ui.sync(() -> {
			// With activate true, the editor becomes the active part, and its selection provider
			// moves the caret to the offset with an empty selection.
			IEditorPart editor = IDE.openEditor(page(), circle, JAVA_EDITOR, true);
			editor.getEditorSite().getSelectionProvider().setSelection(new TextSelection(offset, 0));
			return null;
		});
		ToolsFixture.waitFor(member + " selected in the navigator", () -> {
			// Pane 0 may not exist yet, and is treated as having no selection until it does.
			INavigatorObject selected = pane(0) == null ? null : pane(0).getSelectedNavigatorObject();
			return selected != null && member.equals(INavigatorObject.Title.toTitle(selected.getTitles(DisplayRoleEnum.Navigator)));
		});
	}

	private static IWorkbenchPage page() {
		// Uses the active page of the first workbench window.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	private static NavigatorPane pane(int index) throws Exception {
		// Returns null while the view has no pane at that index.
		return Ui.sync(() -> view.getNavigatorComposite().getView(index));
	}

	/**
	 * Creates an image from the descriptor on the UI thread and copies its data. The image is
	 * disposed in finally, even when getImageData throws.
	 */
	private static ImageData data(ImageDescriptor descriptor) throws Exception {
		return Ui.sync(() -> {
			Image image = descriptor.createImage();
			try {
				return image.getImageData();
			} finally {
				image.dispose();
			}
		});
	}

	private static boolean same(ImageData a, ImageData b) {
		// Two images are the same when size, pixel bytes and alpha bytes match; Arrays.equals is
		// also true when both alpha arrays are null.
		return a.width == b.width && a.height == b.height && Arrays.equals(a.data, b.data) && Arrays.equals(a.alphaData, b.alphaData);
	}
}

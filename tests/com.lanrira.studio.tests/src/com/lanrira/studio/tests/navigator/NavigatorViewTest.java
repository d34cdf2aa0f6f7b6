/*
 * Drives the navigator view on ToolsFixture's Ant sample as a user would. It reports editor
 * locations through the view's workbench listener, sends mouse events to pane items, toggles the
 * view's actions, and runs commands, the filter selector and the filters preference page. Before
 * each test, filter 0 and the full outline at offset 0 are set again, so every test starts with
 * pane 0 listing the whole file. Panes are indexed from 0, and a selection in pane n fills pane
 * n+1. A line of ToolsFixture.lines and the item in the pane's paneItems list are matched by their
 * shared index.
 */
package com.lanrira.studio.tests.navigator;

import static com.lanrira.studio.tests.navigator.ToolsFixture.BUILD_XML;
import static com.lanrira.studio.tests.navigator.ToolsFixture.call;
import static com.lanrira.studio.tests.navigator.ToolsFixture.field;
import static com.lanrira.studio.tests.navigator.ToolsFixture.lines;
import static com.lanrira.studio.tests.navigator.ToolsFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanrira.studio.tests.Ui;
import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.control.IEditorSelectionListener.ResourceState;
import com.lanrira.studio.tools.filter.Filter;
import com.lanrira.studio.tools.filter.IFiltersManager;
import com.lanrira.studio.tools.navigator.model.ResourceAssociationsMode;
import com.lanrira.studio.tools.navigator.view.NavigatorPane;
import com.lanrira.studio.tools.navigator.view.NavigatorViewPart;

/**
 * The navigator view on the analysed Ant sample, behind the licence: the editor location fills the first pane, a
 * selection lists the associations of the selected object in the next pane.
 */
public class NavigatorViewTest {

	private static NavigatorViewPart view;

	private static IFile build;

	@BeforeClass
	public static void openTheNavigator() throws Exception {
		// The sample is prepared before the view is opened behind the licence.
		build = ToolsFixture.sample();
		view = (NavigatorViewPart) ToolsFixture.openBehindLicence(NavigatorViewPart.VIEW_ID);
	}

	@Before
	public void allAssociationsAndTheWholeFile() throws Exception {
		Ui.sync(() -> {
			// theFilterSelectorChangesWhatThePanesShow and the filters page test change the
			// selected filter, so filter 0 is chosen again here.
			filters().setSelectedFilter(0);
			return null;
		});
		showLocation(ResourceAssociationsMode.FullOutline, 0);
	}

	@Test
	public void selectingAFileShowsItsComponentsInSourceOrder() throws Exception {
		// The file's path comes first, then each component indented by two spaces, in the order
		// they appear in build.xml.
		assertEquals(Arrays.asList("/lanrira-tools-sample/build.xml", "  demo", "  src", "  compile", "  dist", "  clean", "  all"), names(pane(0)));
	}

	@Test
	public void selectingAComponentShowsItsAssociationsGroupedAndSorted() throws Exception {
		// at the start tag of "dist" (smart focus, grouped as chosen on the navigator preference page): the
		// associations written there, in their group
		Activator.getDefault().getPreferenceStore().setValue("com.lanrira.studio.tools.navigator.relevant.grouped", true);
		// The offset is the start tag of the dist target, and smart focus is grouped for this
		// report.
		showLocation(ResourceAssociationsMode.RelevantComponentsGrouped, BUILD_XML.indexOf("<target name=\"dist\""));
		List<String> first = lines(pane(0));
		// Four lines are expected: a first line, the "Associations" group, and the two
		// associations written at that tag.
		assertEquals(first.toString(), 4, first.size());
		assertEquals("  Associations", first.get(1));
		assertTrue(first.toString(), first.get(2).matches("    Contained In .*demo") && first.get(3).matches("    Uses .*compile"));
		Activator.getDefault().getPreferenceStore().setValue("com.lanrira.studio.tools.navigator.relevant.grouped", false);

		showLocation(ResourceAssociationsMode.FullOutline, 0);
		// demo is the first component under the file.
		select(0, "  demo");
		// the five contained elements go under one node, sorted by name; the default target is a line
		List<String> second = lines(pane(1));
		// The five elements contained in demo are gathered under a single node that shows the
		// count.
		assertTrue(second.toString(), second.contains("  Contains (5)"));
		assertTrue(second.toString(), second.stream().anyMatch(l -> l.matches("  Uses .*dist.*")));
		select(1, "  Contains (5)");
		// Selecting that node lists the five in pane 2, sorted by name.
		assertEquals(Arrays.asList("Contains all", "Contains clean", "Contains compile", "Contains dist", "Contains src"), names(pane(2)));
		ToolsFixture.screenshot(view, "/tmp/lanrira-navigator.png");
	}

	@Test
	public void doubleClickOpensTheSourceAtTheLine() throws Exception {
		// Makes build.xml open in the plain text editor, whose selection provider gives an
		// ITextSelection.
		IDE.setDefaultEditor(build, "org.eclipse.ui.DefaultTextEditor");
		select(0, "  all");
		// The "Uses ... dist" line in pane 1 belongs to the associations of the selected "all".
		Object item = item(1, "Uses .*dist.*");
		Ui.sync(() -> { ((Widget) item).notifyListeners(SWT.MouseDoubleClick, new Event()); return null; });
		waitFor("the editor of build.xml", () -> build.equals(activeEditor() == null ? null : activeEditor().getEditorInput().getAdapter(IFile.class)));
		ITextSelection selection = Ui.sync(() -> (ITextSelection) activeEditor().getEditorSite().getSelectionProvider().getSelection());
		// The expected 0-based start line is the number of line breaks in BUILD_XML before the all
		// target.
		assertEquals(BUILD_XML.substring(0, BUILD_XML.indexOf("<target name=\"all\"")).chars().filter(c -> c == '\n').count(), selection.getStartLine());
		Ui.sync(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().closeAllEditors(false));
	}

	@Test
	public void linkButtonsAndSmartFocusToggle() throws Exception {
		Action editorToNavigator = (Action) field(view, "syncEditorToNavigatorAction");
		// Reads the starting state. Each action is toggled twice, so the view and the preference
		// store end up as they began.
		boolean linked = view.getWorkbenchListner().isSyncEnabled();
		toggle(editorToNavigator);
		assertEquals(!linked, view.getWorkbenchListner().isSyncEnabled());
		// The link state is also stored in the preference store, under the action's id.
		assertEquals(!linked, Activator.getDefault().getPreferenceStore().getBoolean(editorToNavigator.getId()));
		toggle(editorToNavigator);
		assertEquals(linked, view.getWorkbenchListner().isSyncEnabled());

		Action navigatorToEditor = (Action) field(view, "syncNavigatorToEditorAction");
		boolean reveals = navigatorToEditor.isChecked();
		toggle(navigatorToEditor);
		assertEquals(!reveals, Activator.getDefault().getPreferenceStore().getBoolean(navigatorToEditor.getId()));
		toggle(navigatorToEditor);

		Action smartFocus = (Action) field(view, "toggelSmartModeAction");
		// Unchecked first, so the first toggle turns smart focus on and the second turns it off.
		Ui.sync(() -> { smartFocus.setChecked(false); return null; });
		toggle(smartFocus);
		assertTrue(ResourceAssociationsMode.getCurrentViewMode() != ResourceAssociationsMode.FullOutline);
		toggle(smartFocus);
		assertEquals(ResourceAssociationsMode.FullOutline, ResourceAssociationsMode.getCurrentViewMode());
	}

	@Test
	public void searchListsMatchingComponentsAndNothingForAnEmptyQueryAndFocusClosesIt() throws Exception {
		// The search command opens a panel at the top of pane 0.
		Ui.sync(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
			.executeCommand("com.lanrira.studio.tools.command.navigatorSearch", null));
		waitFor("the search panel", () -> pane(0).getTopPanel() != null);
		Text input = (Text) field(pane(0).getTopPanel(), "textInput");
		type(input, "compile");
		waitFor("the search results", () -> lines(pane(0)).stream().anyMatch(l -> l.contains("compile")));
		// The results must leave out components that do not match, such as clean.
		assertFalse(lines(pane(0)).toString(), lines(pane(0)).stream().anyMatch(l -> l.contains("clean")));
		// An empty query must empty the pane. After settling, the pane is checked again, so a late
		// refresh that refills it still fails the test.
		type(input, "");
		waitFor("an empty pane", () -> lines(pane(0)).isEmpty());
		ToolsFixture.settle();
		assertTrue(lines(pane(0)).isEmpty());
		// Ctrl+4 (the focus command) closes the search and brings the navigator to the front
		Ui.sync(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
			.executeCommand("com.lanrira.studio.tools.commands.navigatorFocus", null));
		assertTrue(Ui.sync(() -> pane(0).getTopPanel() == null
			&& PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().getActivePart() == view));
	}

	@Test
	public void theFilterSelectorChangesWhatThePanesShow() throws Exception {
		// The filter is put back in finally, so a failed assertion does not leave Outbound Only
		// for later tests.
		try {
			selectOutboundOnlyAndLookAtDemo();
		} finally {
			Ui.sync(() -> {
				filters().setSelectedFilter(0);
				return null;
			});
		}
	}

	private static void selectOutboundOnlyAndLookAtDemo() throws Exception {
		select(0, "  demo");
		assertTrue(lines(pane(1)).contains("  Contains (5)"));
		Ui.sync(() -> {
			// A throwaway menu is filled by the view's filter selector and disposed at the end.
			// The matching item is selected before the Selection event is sent, as a click on it
			// would leave it.
			Menu menu = new Menu(view.getSite().getShell());
			((org.eclipse.jface.action.IContributionItem) field(view, "filterSelector")).fill(menu, 0);
			for (MenuItem item : menu.getItems()) {
				if ("Outbound Only".equals(item.getText())) {
					item.setSelection(true);
					item.notifyListeners(SWT.Selection, new Event());
				}
			}
			menu.dispose();
			return null;
		});
		assertEquals("Outbound Only", filters().getSelectedFilter().getDisplayName());
		// the panes are refreshed with the filter
		waitFor("the filtered pane", () -> !lines(pane(1)).isEmpty() && !lines(pane(1)).contains("  Contains (5)"));
		List<String> outbound = lines(pane(1));
		assertFalse(outbound.toString(), outbound.contains("  Contains (5)"));
		assertTrue(outbound.toString(), outbound.stream().anyMatch(l -> l.matches("  Uses .*dist.*")));
	}

	@Test
	public void theFiltersPageAddsEditsAndRemovesAFilterAndKeepsTheChoice() throws Exception {
		// Not blocking on open lets the test drive the dialog while it stays open.
		PreferenceDialog dialog = Ui.sync(() -> {
			PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(null, "com.lanrira.studio.tools.preferences.FiltersPreferencePage", null, null);
			d.setBlockOnOpen(false);
			d.open();
			return d;
		});
		Object page = dialog.getSelectedPage();
		// answer types "Mine" into the dialog that handleNewFilter opens and presses OK.
		answer("Mine", () -> call(page, "handleNewFilter"));
		Object group = Ui.sync(() -> filters().getPresentaionGroups().get(0));
		// Sets the first presentation group's status to false on the page, so the new filter hides
		// that group.
		Ui.sync(() -> call(page, "handleStatusEdit", group, false));
		// okPressed is the step that applies the page to the filters manager, so the checks come
		// after it.
		Ui.sync(() -> call(dialog, "okPressed"));
		Filter mine = filters().getFilters().stream().filter(f -> "Mine".equals(f.getDisplayName())).findFirst().orElse(null);
		assertNotNull(mine);
		assertFalse(mine.getPresentationGroupStatus(((com.lanrira.studio.tools.filter.PresentaionGroupDescriptor) group).getId()));
		// The new filter becomes the selected one and is saved under the preference key as its id.
		assertEquals("the choice is kept", mine.getId(), filters().getSelectedFilter().getId());
		assertEquals(mine.getId(), Activator.getDefault().getPreferenceStore().getInt("com.lanrira.studio.tools.filter.selected"));

		PreferenceDialog again = Ui.sync(() -> {
			PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(null, "com.lanrira.studio.tools.preferences.FiltersPreferencePage", null, null);
			d.setBlockOnOpen(false);
			d.open();
			return d;
		});
		Object page2 = again.getSelectedPage();
		// Deletes the selected filter, which is Mine at this point, and answers the confirmation
		// with OK.
		answer(null, () -> call(page2, "handleDeleteFilter"));
		Ui.sync(() -> call(again, "okPressed"));
		assertFalse(filters().getFilters().stream().anyMatch(f -> "Mine".equals(f.getDisplayName())));
		assertEquals(Window.OK, again.getReturnCode());
	}

	// ---- helpers

	private static IFiltersManager filters() {
		// The filters manager bean of the tools context, whose selection the view reads.
		return (IFiltersManager) Activator.getBean("FiltersManager");
	}

	private static NavigatorPane pane(int index) throws Exception {
		return Ui.sync(() -> view.getNavigatorComposite().getView(index));
	}

	/**
	 * Reads the pane's lines on the UI thread.
	 */
	private static List<String> names(NavigatorPane pane) throws Exception {
		return Ui.sync(() -> lines(pane));
	}

	/** As the workbench controller reports an editor location of the sample to the view. */
	private static void showLocation(ResourceAssociationsMode mode, int offset) throws Exception {
		// A null resource is reported first, so the sample location that follows is always a
		// change from the previous report.
		Ui.sync(() -> {
			ResourceAssociationsMode.setCurrentViewMode(mode);
			view.getWorkbenchListner().editorSelectionChanged(null, 0, ResourceState.Clean);
			view.getWorkbenchListner().editorSelectionChanged(ToolsFixture.modelResource(), offset, ResourceState.Clean);
			return null;
		});
		// The test waits for pane 0 to be filled, then settles, so later reads see the finished
		// pane.
		waitFor("the first pane", () -> !lines(pane(0)).isEmpty());
		ToolsFixture.settle();
	}

	/**
	 * Returns the widget of the first line that matches regex, either as is or after leading
	 * whitespace. If none matches, the AssertionError lists every line of the pane.
	 */
	private static Object item(int pane, String regex) throws Exception {
		return Ui.sync(() -> {
			List<?> items = (List<?>) field(pane(pane), "paneItems");
			List<String> lines = lines(pane(pane));
			for (int i = 0; i < lines.size(); i++) {
				if (lines.get(i).matches(regex) || lines.get(i).matches("\\s*" + regex)) {
					return items.get(i);
				}
			}
			throw new AssertionError("no '" + regex + "' in pane " + pane + ": " + lines);
		});
	}

	/** A click on the line of the pane; waits until the next pane shows what it selected. */
	private static void select(int pane, String line) throws Exception {
		// The line is quoted, so "  Contains (5)" matches literally and its brackets are not read
		// as a regex group.
		Object item = item(pane, java.util.regex.Pattern.quote(line));
		Ui.sync(() -> { ((Widget) item).notifyListeners(SWT.MouseDown, new Event()); return null; });
		// Waits until the next pane exists and has lines, then settles.
		waitFor("pane " + (pane + 1), () -> pane(pane + 1) != null && !lines(pane(pane + 1)).isEmpty());
		ToolsFixture.settle();
	}

	private static void toggle(Action action) throws Exception {
		Ui.sync(() -> {
			// Flips the checked state before run(), as a click on a toggle button does.
			action.setChecked(!action.isChecked());
			action.run();
			return null;
		});
	}

	private static void type(Text input, String text) throws Exception {
		Ui.sync(() -> {
			input.setText(text);
			return null;
		});
	}

	private static IEditorPart activeEditor() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().getActiveEditor();
	}

	/** Runs an action that opens a modal dialog and answers it: the text (if any), then OK / Yes. */
	private static void answer(String text, java.util.concurrent.Callable<Object> opener) throws Exception {
		// Remembers the shells open before the action. The action runs later on the UI thread,
		// because a modal dialog does not return until it is closed.
		Display display = PlatformUI.getWorkbench().getDisplay();
		final Shell[] before = Ui.sync(() -> display.getShells());
		display.asyncExec(() -> {
			try {
				opener.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		final Shell[] dialog = new Shell[1];
		waitFor("the dialog", () -> {
			for (Shell shell : display.getShells()) {
				// The dialog is the visible shell that was not open before. Its data is the JFace
				// window, whose text field and OK button are driven by reflection.
				if (shell.isVisible() && !Arrays.asList(before).contains(shell)) {
					dialog[0] = shell;
				}
			}
			return dialog[0] != null;
		});
		Ui.sync(() -> {
			Object window = dialog[0].getData();
			if (text != null) {
				((Text) call(window, "getText")).setText(text);
			}
			call(window, "buttonPressed", org.eclipse.jface.dialogs.IDialogConstants.OK_ID);
			return null;
		});
		// Waits for the dialog shell to be disposed, so the action has finished before the caller
		// checks its result.
		waitFor("the dialog closed", () -> dialog[0].isDisposed());
		ToolsFixture.settle();
	}
}

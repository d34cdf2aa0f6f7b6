/*
 * Opens the navigator view as the tools plug-in starts in the test host, with no licence. It
 * checks that the text of the view's widgets mentions "disabled" and "license", then hides the
 * view again.
 */
package com.lanrira.studio.tests.navigator;

import static org.junit.Assert.assertTrue;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.lanrira.studio.tests.Ui;
import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.navigator.view.NavigatorViewPart;

/** Without a licence (the plug-in as it starts in the test host) the navigator opens and says it is disabled. */
public class NavigatorDisabledTest {

	@Test
	public void withoutALicenceTheViewOpensAndSaysTheFeatureIsDisabled() throws Exception {
		// Waits until the plug-in reports itself loaded, so the view is not opened too early.
		ToolsFixture.waitFor("the tools plug-in loaded", () -> Activator.getDefault() != null && Activator.getDefault().isLoaded());
		ToolsFixture.closeDialogs();
		String text = Ui.sync(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
			IViewPart old = page.findView(NavigatorViewPart.VIEW_ID);
			// A view left open by another test is hidden first, so showView builds the view anew.
			if (old != null) {
				page.hideView(old);
			}
			IViewPart view = page.showView(NavigatorViewPart.VIEW_ID);
			// The view's widget is reached through its site's model by reflection, and its whole
			// tree is searched for text.
			Composite parent = (Composite) ToolsFixture.call(ToolsFixture.call(view.getSite(), "getModel"), "getWidget");
			String shown = texts(parent);
			page.hideView(view);
			return shown;
		});
		assertTrue(text, text.contains("disabled") && text.contains("license"));
	}

	private static String texts(Control control) {
		// Walks the tree depth first and joins the text of every Text widget. Other controls add
		// nothing themselves, but their children are still visited.
		String result = control instanceof Text ? ((Text) control).getText() : "";
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			result += texts(child);
		}
		return result;
	}
}

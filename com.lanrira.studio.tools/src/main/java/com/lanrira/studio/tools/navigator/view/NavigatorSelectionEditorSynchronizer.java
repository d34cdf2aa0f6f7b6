/*
 * Listens to navigator selection changes and, while syncing is on, asks the workbench controller
 * on the UI thread to reveal the selected object's source range. It remembers the last non-null
 * selection and its pane, so refresh, or re-enabling sync with refresh requested, can replay it.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.control.SourceRange;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;

import org.eclipse.swt.widgets.Display;

public class NavigatorSelectionEditorSynchronizer implements INavigatorSelectionListener, ISynchronizer {

    private Display display = null;

    private NavigatorPane lastSelectedPane = null;
    private INavigatorObject lastSelectedObject = null;

    /**
     * Syncing starts enabled.
     */
    private boolean syncEnabled = true;

    public NavigatorSelectionEditorSynchronizer(Display display) {
        this.display = display;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public void setSyncEnabled(boolean syncEnabled, boolean refreshIfNeeded) {
        boolean wasEnabled = this.syncEnabled;
        this.syncEnabled = syncEnabled;
        // A refresh happens only on a switch from off to on with refresh requested; enabling when
        // already on does nothing.
        if (refreshIfNeeded && !wasEnabled && syncEnabled) {
            refresh();
        }
    }

    public void refresh() {
        // Nothing is replayed before the first non-null selection has been seen.
        if (lastSelectedPane != null) {
            selectionChanged(lastSelectedPane, lastSelectedObject);
        }
    }

    public void selectionChanged(NavigatorPane selectedPane, INavigatorObject selectedObject) {
        // Null selections are ignored and the remembered selection is kept.
        if (selectedObject != null) {
            // The selection is remembered even while syncing is off, so re-enabling replays the
            // latest one.
            lastSelectedPane = selectedPane;
            lastSelectedObject = selectedObject;

            if (syncEnabled && selectedObject instanceof IObjectAdapter) {

                final SourceRange range = ((IObjectAdapter) selectedObject).getSourceRange();
                if (range != null) {
                    // The reveal is posted to the display given at construction and passes false,
                    // unlike the true used by a pane item's double click.
                    display.asyncExec(new Runnable() {
                        public void run() {
                            Activator.getWorkbenchController().focusOnSourceRange(range, false);
                        }
                    });
                }
            }
        }
    }
}

/*
 * Links analysis runs to the visualizer: when an analysis starts the action handler is disabled
 * and the toolbar refreshed, and when it finishes the handler is enabled again, the graph rebuilt
 * and the toolbar refreshed. The listener registers with the workbench controller on construction
 * and unregisters when the graph control is disposed.
 */
package com.lanrira.studio.tools.visualizer.view;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.control.IAnalysisListener;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;

public class VisualizerAnalysisListener implements IAnalysisListener 
{
	private final IVisualizerActionHandler actionHandler;
	private final VisualizerViewPart viewPart;

	public VisualizerAnalysisListener(IVisualizerActionHandler actionHandler, VisualizerViewPart viewPart)
	{
		this.actionHandler = actionHandler;
		this.viewPart = viewPart;
		initListener(viewPart);
	}

	private void initListener(VisualizerViewPart viewPart)
	{
		Activator.getWorkbenchController().addListener(this, viewPart.getViewSite());
		viewPart.getGraphViewer().getGraphControl().addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				dispose();
			}
		});
	}
	private void dispose()
	{
		Activator.getWorkbenchController().removeListener(this);
	}

	public void analysisFinished()
	{
		actionHandler.setEnabled(true);
		doRefresh(true);
	}

	public void analysisStarted()
	{
		actionHandler.setEnabled(false);
		doRefresh(false);
	}

    /**
     * Display.getCurrent() is non-null only on the SWT UI thread, so callers must be on it;
     * asyncExec runs the work after the current event, by which time setEnabled has taken effect.
     */
    private void doRefresh(final boolean refreshGraph)
	{
        Display.getCurrent().asyncExec(
    		new Runnable()
            {
    			public void run()
    			{
    				if (refreshGraph) actionHandler.refreshGraphContents();
                    viewPart.refreshToolbar();
    			}
    		}
        );
	}

	public void refresh()
	{
		doRefresh(true);
	}
}

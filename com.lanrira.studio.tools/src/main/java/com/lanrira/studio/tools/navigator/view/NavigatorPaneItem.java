/*
 * Draws one navigator object as a canvas row inside a NavigatorPane and turns mouse input on it
 * into pane actions. Painting and height measurement go to the supplied IObjectPainter. The pane,
 * reached as this widget's grandparent, supplies the row width and handles hover, focus and
 * selection. A single click on a valid object marks this item selected and fires a selection
 * change through the navigator composite, while a double click asks the workbench controller to
 * show the object's source range. Disposing the canvas also disposes the wrapped object.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.control.SourceRange;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class NavigatorPaneItem extends Canvas {

    private static final Log logger = LogFactory.getLog(NavigatorPaneItem.class);

    private IObjectPainter objectPainter = null;

    /**
     * The wrapped model object; it is asserted non-null on construction and disposed together with
     * this widget.
     */
    private INavigatorObject element = null;

    public NavigatorPaneItem(Composite parent, INavigatorObject element, IObjectPainter objectPainter) {
        super(parent, SWT.NONE);
        
        assert(element != null);
        this.objectPainter = objectPainter;

        this.element = element;
        // The element field must be assigned before this call, because the mouse listener created
        // there reads the element's source range in its constructor.
        initializeControl();

        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                doDispose();
            }
        });
    }

    private void initializeControl() {

        setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

        addListener(SWT.Paint, new Listener() {
            public void handleEvent(Event event) {
                // The painter is not null-checked here, so it must be non-null before the first
                // paint event arrives.
                objectPainter.paint(event, element);
            }
        });

        // The listener captures the source range once, here, so a range the element reports later
        // is not used by double clicks.
        addMouseListener(new PaneItemMouseListener(element));
        addMouseTrackListener(new PaneItemMouseTrackListener());
    }

    private class PaneItemMouseTrackListener implements MouseTrackListener {

        public void mouseEnter(MouseEvent e) {
            // Entering an item hands focus to the pane, since the item itself refuses focus in
            // setFocus.
            getPane().setFocus();
        }

        public void mouseExit(MouseEvent e) {
            getPane().hideHover();
        }

        public void mouseHover(MouseEvent e) {
            getPane().showHover(NavigatorPaneItem.this);
        }
    }

    private class PaneItemMouseListener implements MouseListener {

        /**
         * Stays null when the element is not an IObjectAdapter or reports no range; double clicks
         * then do nothing.
         */
        private SourceRange range = null;

        private PaneItemMouseListener(INavigatorObject element) {
            if (element instanceof IObjectAdapter) {
                range = ((IObjectAdapter) element).getSourceRange();
            }
        }

        public void mouseDoubleClick(MouseEvent e) {
            if (range != null) {
                // The editor navigation is deferred until the current mouse event has been
                // handled; it passes true, unlike the false passed by
                // NavigatorSelectionEditorSynchronizer.
                getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        Activator.getWorkbenchController().focusOnSourceRange(range, true);
                    }
                });
            }
        }

        public void mouseDown(MouseEvent e) {
            final INavigatorObject currElement = getElement();
            // Invalid objects are only logged; they are never selected and fire no event.
            if(currElement.isValid()) {
                getDisplay().syncExec(new Runnable() {
                    public void run() {
                        NavigatorPane pane = getPane();
                        // The pane can be disposed while the item still gets events, so selection
                        // is skipped in that case.
                        if(!pane.isDisposed()) {
                            pane.setSelectedPaneItem(NavigatorPaneItem.this);
                            pane.getNavigatorComposite().fireSelectionChanged(pane, currElement);
                        }
                    }
                });
            } else {
                logger.warn("Clicked on an inactive object: " + currElement);
            }
        }

        public void mouseUp(MouseEvent e) {
        }
    }

    public Point computeSize(int wHint, int hHint, boolean changed) {
        // Size hints are ignored: the width is always the pane's items width and the height is
        // what the painter needs at that width, for example Point(200, h) when the items width is
        // 200.
        int measuredHeight = objectPainter.measureHeight(element, getPane().getItemsWidth());
        Point result = new Point(getPane().getItemsWidth(), measuredHeight);
        
        return result;
    }

    private void doDispose() {
        if (element != null) {
            element.dispose();
        }
    }

    protected NavigatorPane getPane() {
        // Expects the item to sit in an intermediate composite whose parent is a NavigatorPane;
        // any other nesting fails the cast.
        return (NavigatorPane) getParent().getParent();
    }

    protected INavigatorObject getElement() {
        return element;
    }

    protected void setSelected(boolean selected) {
        // The painter reflects selection through the element, so the model flag is set first and
        // the repaint is skipped once the widget is disposed.
        element.setSelected(selected);
        if(!isDisposed()) {
            redraw();
        }
    }

    // pane items never take the focus themselves
    public boolean setFocus() {
        return false;
    }

    public boolean elementMatchesObject(INavigatorObject navigatorObject) {
        // Returns false when there is no element instead of delegating.
        return element != null ? element.matchesObject(navigatorObject) : false;
    }

    @Override
    public String toString() {
        return "NavigatorPaneItem [element=" + element + "]";
    }
}

/*
 * Lays out navigator panes side by side in one horizontally scrolling row, inside a
 * ScrolledComposite that the constructor builds as its parent, and swaps that container's content
 * between the row and a read-only help text. Panes are created on demand and never removed, and
 * pane 0 is always a NavigatorResourcePane. Requests made while the control is hidden are stored
 * in the dirty state and sizeDirty flag. The parent's next Paint event replays them, either
 * through the workbench listener's refresh or through recover, which rebuilds the pane chain from
 * a NavigatorInput snapshot.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.common.AssistanceUtils;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.util.IScroller;
import com.lanrira.studio.tools.util.SmoothScroller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

public class NavigatorComposite extends Composite {
	/**
	 * Resource name handed to AssistanceUtils.readTextFile with this object; the text read is then
	 * passed through fillKeyBindings.
	 */
	private static final String INTRO_TEXT_FILE = "intro-text.txt";

	private final transient Log logger = LogFactory.getLog(getClass());

	/**
	 * The list position is the column index of each pane; entries are only appended, by
	 * createViews.
	 */
	private final List<NavigatorPane> views = new ArrayList<NavigatorPane>(10);

	/**
	 * Starts at -1, so a first call to setVisibleViewCount with 0 still counts as a change and
	 * runs the full update.
	 */
	private int visibleViewCount = -1;
	private IScroller hScroller = null;

	/**
	 * Work deferred while hidden or disabled; the Paint listener applies it through
	 * refreshDirtyView.
	 */
	private DirtyState dirty = DirtyState.Clean;

	private boolean sizeDirty = false;

	private final List<INavigatorSelectionListener> selectionListeners = new ArrayList<INavigatorSelectionListener>(1);
	private StyledText helpText = null;

	/**
	 * While false, scrollToView and scrollToLastView do nothing, and setVisibleViewCount does not
	 * hide trailing panes.
	 */
	private boolean scrollEnabled = true;
	private final NavigatorFetcher fetcher;

	/**
	 * While true, recover only resets the dirty state; clearing the flag through setDelayRecover
	 * runs the skipped recover.
	 */
	private boolean delayRecover = false;

	private NavigatorWorkbenchListner workbenchListner = null;

	public NavigatorComposite(Composite parent, NavigatorFetcher fetcher) {
		// The super call needs its parent before this object exists, so the static createContainer
		// builds it; getContainer relies on the parent always being that ScrolledComposite.
		super(createContainer(parent), SWT.NONE);
		this.fetcher = fetcher;

		initializeControl();
	}

	private void initializeControl() {
		// Set the content of the container composite
		ScrolledComposite container = getContainer();
		// The row is set as content first; setShowHelpText(true) further down then swaps in the
		// help text and turns expansion on.
		container.setContent(this);

		// Set the layout of this composite
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);

		layout.wrap = false;
		layout.fill = false;
		layout.justify = false;
		// No wrap plus pack keeps every pane at its preferred width on a single row, so the
		// composite widens as panes are shown and the horizontal scrollbar spans them.
		layout.pack = true;

		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;

		layout.spacing = 0;

		setLayout(layout);

		container.addListener(SWT.Resize, new ResizeHandler());
		hScroller = SmoothScroller.getScroller(container);

		setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		initListeners();

		initHelpText();
		setShowHelpText(true);
	}

	private void initListeners() {

		getParent().addListener(SWT.Paint, new Listener() {
			public void handleEvent(Event event) {
				// Deferred work runs only once the parent paints, that is when the navigator is
				// actually on screen.
				if (sizeDirty) {
					refreshSize();
					sizeDirty = false;
				}
				if (dirty.isRequiresCleaning()) {
					refreshDirtyView();
				}
			}
		});

		getParent().addListener(SWT.MouseVerticalWheel, new Listener() {

			public void handleEvent(Event event) {
				// Cancels vertical wheel events on the container.
				event.doit = false;
			}
		});
	}

	private void initHelpText() {
		// Created as a child of the container rather than of this composite, so it can replace the
		// row as the container's content.
		helpText = new StyledText(getContainer(), SWT.V_SCROLL | SWT.READ_ONLY | SWT.WRAP);

		Color background = getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		helpText.setBackground(background);
		// A selection background equal to the background hides any selection in the help text.
		helpText.setSelectionBackground(background);
		String helpTextString = AssistanceUtils.readTextFile(this, INTRO_TEXT_FILE);
		helpTextString = fillHelpText(helpTextString);
		helpText.setText(helpTextString);
		helpText.setCaret(null);
		helpText.setCursor(null);
	}

	private String fillHelpText(String helpTextString) {
		String result = AssistanceUtils.fillKeyBindings(helpTextString);
		return result;
	}

	private static ScrolledComposite createContainer(Composite parent) {
		// Compose / scrolled composite
		ScrolledComposite result = new ScrolledComposite(parent, SWT.BORDER | SWT.H_SCROLL);
		SmoothScroller.initScroller(result);
		result.setAlwaysShowScrollBars(true);
		result.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		return result;
	}

	private ScrolledComposite getContainer() {
		return ((ScrolledComposite) this.getParent());
	}

	public void setWorkbenchListner(NavigatorWorkbenchListner workbenchListner) {
		this.workbenchListner = workbenchListner;
	}

	private void refreshSize() {
		if (isVisible()) {
			// Every pane gets the container's client-area height before pack, so pack computes the
			// widths from the new heights; visible panes then update their sliders against the new
			// layout.
			int panesHeight = getPanesHeight();

			for (Iterator<NavigatorPane> it = views.iterator(); it.hasNext();) {
				NavigatorPane pane = it.next();
				pane.setHeight(panesHeight);
			}

			this.pack();
			for (Iterator<NavigatorPane> it = views.iterator(); it.hasNext();) {
				NavigatorPane pane = it.next();
				if (pane.isVisible())
					pane.handleSliderSelection();
			}
		} else {
			// Hidden: the resize is replayed on the next Paint.
			sizeDirty = true;
		}
	}

	private void refreshDirtyView() {
		if (logger.isTraceEnabled())
			logger.trace("refreshDirtyView, dirty: " + dirty + ", visible: " + isVisible() + ", workbenchListner.syncEnabled: " + workbenchListner.isSyncEnabled());

		assert (isVisible());

		switch (dirty) {
		case Clean:
			// nothing to do
			logger.debug("refreshDirtyView invoked on a dirty view");
			break;
		// HardRefresh first clears pane 0's input, then falls through to the Refresh handling.
		case HardRefresh:
			// If HardRefresh, then we have to remove the input element from the resource pane
			getResourceView().setInputElement(null);
			// Note this is a fall through from previous "case"
		case Refresh:
			// With sync enabled the workbench listener refreshes; otherwise recover rebuilds the
			// panes from their current inputs.
			if (workbenchListner.isSyncEnabled())
				workbenchListner.refresh();
			else
				recover();
			break;
		case Recover:
			recover();
			break;
		default:
			throw new UnsupportedOperationException("Unknown case: " + dirty);
		}
	}

	protected int getPanesHeight() {
		return getContainer().getClientArea().height;
	}

	public NavigatorPane getView(int index) {
		// Grows with five spare panes past the requested index; for example, index 3 with 2 panes
		// creates panes 2 to 7, giving size 8.
		if (views.size() <= index) {
			createViews(index + 5);
			assert (views.size() > index);
		}

		return views.get(index);
	}

	NavigatorResourcePane getResourceView() {
		return (NavigatorResourcePane) getView(0);
	}

	private void createViews(int viewNumber) {
		assert (views.size() < viewNumber);

		// Continues from the current size, so each new pane's index equals its list position.
		for (int index = views.size(); index < viewNumber; index++) {
			NavigatorPane newView = createView(index);
			views.add(newView);
			assert (views.get(index) == newView);
		}
	}

	private NavigatorPane createView(int viewIndex) {
		NavigatorPane result = null;

		// Index 0 is the resource pane that getResourceView casts to.
		if (viewIndex == 0)
			result = new NavigatorResourcePane(this, viewIndex);
		else
			result = new NavigatorPane(this, viewIndex);

		// New panes start hidden until scrolling or input makes them visible.
		result.setVisible(false);
		return result;
	}

	public void setVisibleViewCount(int newVisibleViewCount) {
		if (isVisible()) {
			if (logger.isTraceEnabled())
				logger.trace("Setting view count, from " + visibleViewCount + " to " + newVisibleViewCount + ", scrollEnabled: " + scrollEnabled);

			if (visibleViewCount != newVisibleViewCount) {
				// A count of zero or less shows the help text only when pane 0 has no top panel.
				if (newVisibleViewCount > 0) {
					// Show the content containing our views
					setShowHelpText(false);
				} else {
					// Show the help text, if the first view has no top panel
					setShowHelpText(getView(0).getTopPanel() == null);
				}

				// For example, count 4 with 4 panes calls createViews(9), leaving 9 panes.
				if (newVisibleViewCount >= views.size()) {
					createViews(newVisibleViewCount + 5);
				}

				/**
				 * When scrolling is enabled, we have to hide every view after the one we need. In this case, the scrollTo call will actually bring it to the correct view. When it is not enabled - typically setting up the
				 * views - Views are not explicitly hidden.
				 */
				if (scrollEnabled) {
					// Panes 0 through the count stay as they are and later ones are hidden; for
					// count 3 panes 4 and above are hidden, and for count 0 all are hidden.
					int startingIndex = (newVisibleViewCount <= 0) ? 0 : newVisibleViewCount + 1;
					for (int viewIndex = startingIndex; viewIndex < views.size(); viewIndex++)
						views.get(viewIndex).setVisible(false);

					// refreshSize runs with scrollEnabled false, and the flag is restored
					// afterwards, so scrollToView below still acts.
					scrollEnabled = false;
					refreshSize();
					scrollEnabled = true;
				}

				visibleViewCount = newVisibleViewCount;
			}

			assert (visibleViewCount == newVisibleViewCount);

			// Count 3 focuses pane 2; count 0 gives -1, which scrolls to 0.
			scrollToView(newVisibleViewCount - 1); // Remember, it is zero base
		} else
			markDirty();
	}

	private void setShowHelpText(boolean showHelpText) {
		ScrolledComposite container = getContainer();
		Control targetContent = showHelpText ? helpText : this;

		// Reconfigures only on an actual swap; expansion is on for the help text so it fills the
		// viewport, and off for the row so it keeps its packed width and scrolls.
		if (container.getContent() != targetContent) {
			container.setContent(targetContent);
			container.setExpandHorizontal(showHelpText);
			container.setExpandVertical(showHelpText);
		}
	}

	private void scrollToView(int focusedView) {
		if (scrollEnabled) {
			if (logger.isTraceEnabled())
				logger.trace("Scrolling to " + focusedView);

			assert (focusedView < visibleViewCount);

			int newScrollValue = 0;
			// The target is the focused pane's right edge; for example, x=400 and width=200 give
			// 600.
			if (focusedView > 0) {
				Rectangle bounds = getView(focusedView).getBounds();
				newScrollValue = bounds.x + bounds.width;
			}

			hScroller.scroll(IScroller.Axis.Horizontal, IScroller.Side.Left, newScrollValue);
		}
	}

	protected void scrollToLastView() {
		if (scrollEnabled) {
			// Decrementing first makes the count differ from the stored value, so the call below
			// takes the change branch again (hide, resize) before it scrolls.
			visibleViewCount--;
			setVisibleViewCount(visibleViewCount + 1);
		}
	}

	protected void scrollToMax() {
		ScrollBar horizontalBar = getContainer().getHorizontalBar();
		// Programmatic setSelection sends no Selection event, so one with PAGE_UP detail is sent
		// to the scrollbar's listeners by hand.
		horizontalBar.setSelection(horizontalBar.getMaximum());

		Event event = new Event();
		event.detail = SWT.PAGE_UP;

		horizontalBar.notifyListeners(SWT.Selection, event);
	}

	protected int getScrollSelection() {
		return getContainer().getHorizontalBar().getSelection();
	}

	protected void markDirty() {
		// Clean becomes Refresh and Recover becomes HardRefresh; Refresh and HardRefresh stay as
		// they are.
		switch (dirty) {
		case Clean:
			dirty = DirtyState.Refresh;
			break;
		case Recover:
			dirty = DirtyState.HardRefresh;
			break;
		default:
			// Nothing to do
		}
	}

	/**
	 * Removes the dirty flag, so that it is not taken into consideration.
	 */
	protected void cancelDirty() {
		dirty = DirtyState.Clean;
	}

	protected boolean isDirty() {
		return dirty.isRequiresCleaning();
	}

	public void addSelectionListener(INavigatorSelectionListener listener) {
		selectionListeners.add(listener);
	}

	protected void fireSelectionChanged(NavigatorPane pane, INavigatorObject selectedObject) {
		for (Iterator<INavigatorSelectionListener> it = selectionListeners.iterator(); it.hasNext();) {
			INavigatorSelectionListener listener = it.next();
			listener.selectionChanged(pane, selectedObject);
		}
	}

	protected List<INavigatorObject> getInputObjects() {
		List<INavigatorObject> result = null;
		// Takes inputs from the first visibleViewCount panes and stops at the first pane with no
		// input.
		if (visibleViewCount > 0) {
			result = new ArrayList<INavigatorObject>(visibleViewCount);

			for (int viewIndex = 0; viewIndex < visibleViewCount; viewIndex++) {
				INavigatorObject currInputElement = views.get(viewIndex).getInputElement();
				if (currInputElement == null)
					break;

				result.add(currInputElement);
			}

			// Returns null, not an empty list, when no leading pane has input.
			if (result.size() == 0)
				result = null;
		}

		return result;
	}

	public void setScrollEnabled(boolean scrollEnabled) {
		if (this.scrollEnabled != scrollEnabled) {
			this.scrollEnabled = scrollEnabled;
		}
	}

	/**
	 * Enables or disables the navigator composite.
	 * <p>
	 * A disabled control does not send out events that result from user actions, and does not draw anything that would suggest that a user action will have any effect.
	 * </p>
	 * 
	 * @see #getEnabled()
	 */

	@Override
	public void setEnabled(boolean enabled) {
		// Propagates the state to every pane and the help text, with a dark-gray foreground on the
		// help text when disabled.
		super.setEnabled(enabled);
		for (Iterator<NavigatorPane> it = views.iterator(); it.hasNext();) {
			NavigatorPane view = it.next();
			view.setEnabled(enabled);
		}

		helpText.setEnabled(enabled);
		helpText.setForeground(enabled ? getDisplay().getSystemColor(SWT.COLOR_BLACK) : getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
	}

	public void recover() {
		// Hidden or disabled: Recover is recorded, and a later markDirty turns it into
		// HardRefresh.
		if (isVisible() && isEnabled()) {
			dirty = DirtyState.Clean;

			if (!delayRecover) {
				if (logger.isTraceEnabled()) {
					logger.trace("Recovering navigator input");
				}
				// A running fetch is cancelled and the workbench is asked to refresh before the
				// snapshot, but only when a listener is set.
				if (getFetcher().hasFetchPending()) {
					logger.warn("Recover invoked with a pending fetch");
					if (workbenchListner != null) {
						getFetcher().clearCurrentJob();
						workbenchListner.refresh();
					}
				}

				// Snapshots the current panes' inputs and applies them again starting from pane 0.
				setNavigatorInput(getNavigatorInput());
			}
		} else
			dirty = DirtyState.Recover;
	}

	private NavigatorInput getNavigatorInput() {
		return new NavigatorInput(views);
	}

	private void setNavigatorInput(NavigatorInput input) {
		if (!isEnabled())
			logger.warn("Setting input to a disabled navigator, ignoring");
		else {
			if (logger.isTraceEnabled())
				logger.trace("Setting navigator input to: " + input);

			// Scrolling is off while pane 0 receives its input and is back on before
			// scrollToLastView, which acts only when enabled.
			setScrollEnabled(false);

			INavigatorObject firstElement = input.getRecoveredFirstElement();
			// With no recoverable first element pane 0 is cleared; otherwise the whole input goes
			// along with the first element.
			if (firstElement == null)
				getView(0).setInputElement(null);
			else {
				getView(0).setInputElement(firstElement, input);
			}

			setScrollEnabled(true);
			scrollToLastView();
		}
	}

	public boolean isEmpty() {
		// Covers both 0 and the initial -1.
		if (visibleViewCount <= 0) {
			return true;
		}

		return false;
	}

	public void refreshPainters() {
		// Painters are refreshed first; recover then rebuilds the inputs.
		for (NavigatorPane pane : views) {
			pane.refreshPainter();
		}

		recover();
	}

	protected NavigatorFetcher getFetcher() {
		return fetcher;
	}

	protected void setDelayRecover(boolean value) {
		// Only a real change acts; turning the delay off runs the recover that was skipped.
		if (this.delayRecover != value) {
			this.delayRecover = value;
			if (!delayRecover) {
				recover();
			}
		}
	}

	private class ResizeHandler implements Listener {

		public void handleEvent(Event event) {
			refreshSize();
		}
	}

	/**
	 * Every state except Clean requires cleaning; isDirty and the Paint listener check this flag.
	 */
	private enum DirtyState {
		Clean(false), Refresh(true), Recover(true), HardRefresh(true);

		private boolean requiresCleaning;

		private DirtyState(boolean requiresCleaning) {
			this.requiresCleaning = requiresCleaning;
		}

		protected boolean isRequiresCleaning() {
			return requiresCleaning;
		}

	}

}

package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.common.AbstractLanriraComposite;
import com.lanrira.studio.tools.common.IImageRepository;
import com.lanrira.studio.tools.navigator.model.IAssociationAdapter;
import com.lanrira.studio.tools.navigator.model.IAssociationVnodeAdapter;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.util.IScroller;
import com.lanrira.studio.tools.util.ImageAnimator;
import com.lanrira.studio.tools.util.SmoothSlider;
import com.lanrira.studio.tools.util.SpinningWheelAnimator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Slider;

/**
 * This component is one pane (column) in the navigator.
 * 
 * note that every pane in the system has an associated pane that follows it up in the structure and
 * has the result of the current selection in this pane
 *
 * the Navigator pane is responsible for setting its contents based on the input, selection and user actions.
 * setting input and selection is done through the arity of methdos available here.
 * user actions (e.g scrolling, resizing, mouse hovering etc) are listend to and handled in this class.
 *
 */
public class NavigatorPane extends AbstractLanriraComposite {
	
	protected final transient Log logger = LogFactory.getLog(getClass());
	private static final int INITIAL_WIDTH = 200;	
	private static final int SLIDER_WIDTH = 15;
	private static final int ITEMS_GAP = 0;
	private static final int BORDER_GAP = 1;
	protected static final int PANE_MIN_SIZE = 100;
	private static final int SCROLL_FACTOR = 10;
	private static final String SASH_IMG = "etool16/sash";

	private IImageRepository imageRepository = null;
	
	private int vitemsWidth = INITIAL_WIDTH;
	private int vSliderWidth = SLIDER_WIDTH;
	private final NavigatorPaneResizer resizer;
	
	private INavigatorObject inputElement = null;
	private NavigatorPaneItem selectedPaneItem = null;
	protected List<NavigatorPaneItem> paneItems = null;
	
	private Slider vSlider = null;
	private IScroller scroller = null;		//used to scroll the slider
	private IObjectPainter objectPainter = null;
	private int viewIndex = -1;
	private NavigatorPane nextView = null;
	private NavigatorPane prevView = null;

	private Label vSash = null;
	private Cursor vSashCursor = null;
	private Composite itemsContainer = null;
	private Composite topPanel = null;
		
	//used to prevent 'go backs' of input setting in an async environment	
	private long lastSetInputTime = 0;
	
	private NavigatorItemHover hover = null;
	
	private ImageAnimator spinningWheelAnimator = null;

	/**
	 * Constructor for Navigator Pane
	 * 
	 * @param parent
	 * @param viewIndex
	 */
	public NavigatorPane(NavigatorComposite parent, int viewIndex) {
		super(parent, SWT.NONE);
		// The image repository is needed by setupSash during initializeControl, so it must be
		// fetched first.
		imageRepository = (IImageRepository) Activator.getBean("ImageRepository");
		
		this.viewIndex = viewIndex;
		initializeControl();
		
		this.resizer = new NavigatorPaneResizer(this);
	}
	
	private void initializeControl() {
		
		if (objectPainter == null) {
			objectPainter = new NavigatorObjectPainter(getDisplay());
		}
		
		paneItems = new ArrayList<NavigatorPaneItem>();
		
		// init the layout data to a row data
		RowData rowData = new RowData();
		setLayoutData(rowData);
		
		setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));		
		this.setLayout(new FormLayout());
		// The order matters. The slider's bottom attaches to the sash, and the container's right
		// side attaches to the slider, so each must exist before the next is laid out.
		setupSash();
		setupSlider();
		setupContainer();
		this.addMouseListener(new PaneMouseListener());
		this.addMouseTrackListener(new PaneMouseListener());
		
		this.addListener(SWT.MouseWheel, new Listener() {
			
			public void handleEvent(Event event) {
				scrollVSlider(event.count * SCROLL_FACTOR);
			}
			
		});
		
		
		this.addListener(SWT.Resize, new Listener() {
			
			public void handleEvent(Event event) {
				refreshSlider();
			}
			
		});
		
		spinningWheelAnimator = new SpinningWheelAnimator(this, "navigator");
		
	}

	
	private void setupContainer() {
		
		itemsContainer = new Composite(this, SWT.NONE);
		
		FormData formData = new FormData();
		formData.top = new FormAttachment(0);
		formData.left = new FormAttachment(0);
		// The items container ends BORDER_GAP before the slider's adjacent edge.
		formData.right = new FormAttachment(vSlider, -BORDER_GAP);
		formData.width = vitemsWidth;
		itemsContainer.setLayoutData(formData);
		itemsContainer.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		RowLayout rowLayout = new RowLayout();
		
		rowLayout.wrap = false;
		rowLayout.pack = true;
		rowLayout.justify = false;
		rowLayout.type = SWT.VERTICAL;
		rowLayout.marginLeft = ITEMS_GAP;
		rowLayout.marginTop = ITEMS_GAP;
		rowLayout.marginRight = ITEMS_GAP;
		rowLayout.marginBottom = ITEMS_GAP;
		rowLayout.spacing = ITEMS_GAP;
		
		itemsContainer.setLayout(rowLayout);
		
		itemsContainer.addListener(SWT.Resize, new Listener(){

			public void handleEvent(Event event) {
				refreshSlider();
			}
			
		});
		
	}

	private void setupSlider() {
		
		vSlider = new Slider(this, SWT.VERTICAL | SWT.NO_FOCUS);
	
		FormData formData = new FormData();
		formData.top = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		// The slider fills the height above the square sash at the bottom right.
		formData.bottom = new FormAttachment(vSash);
		vSlider.setLayoutData(formData);
		
		Point s = vSlider.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		// The real slider width from the platform replaces the default of SLIDER_WIDTH.
		vSliderWidth = s.x;
		vSash.setBackground(vSlider.getBackground());
		
		//the sash below the slider is a square as wide as the slider
		vSash.setSize(vSliderWidth, vSliderWidth);
		
		vSlider.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event e) {
				handleSliderSelection();
			}

		});	
		
		scroller = SmoothSlider.initScroller(this, null, vSlider);
		
	}

	/**
	 * gives focus to this pane when the mouse enters or hovers over it
	 *
	 */
	private class PaneMouseListener implements MouseListener, MouseTrackListener {

		public void mouseDoubleClick(MouseEvent e) {}
		public void mouseDown(MouseEvent e) {}
		public void mouseUp(MouseEvent e) {}
		public void mouseEnter(MouseEvent e) {
			NavigatorPane.this.setFocus();
		
		}
		public void mouseExit(MouseEvent e) {}
		public void mouseHover(MouseEvent e) {
			//on mouse hover acts just as setting focus to this pane
			NavigatorPane.this.setFocus();
		}

	}

	private void setupSash()
	{
		vSash = new Label(this, SWT.NONE);
		FormData fd = new FormData();
		fd.right = new FormAttachment(100);
		fd.bottom = new FormAttachment(100);
		vSash.setLayoutData(fd);
		Display d = getDisplay();
		vSashCursor = new Cursor(d, SWT.CURSOR_SIZEWE);
		vSash.setCursor(vSashCursor);
		Image img = imageRepository.getObjectImage(SASH_IMG);
		img.setBackground(d.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		vSash.setImage(img);

		SashMouseListener listener = new SashMouseListener();
		vSash.addListener(SWT.MouseDown, listener);
		vSash.addListener(SWT.MouseUp, listener);
		vSash.addListener(SWT.MouseMove, listener);
	}

	private class SashMouseListener implements Listener {

		private boolean isDragging = false;
		private Point initialCursorLocation = null;
		private int prevEventX = 0;
		private int initialScroll = 0;
		
		/**
		 * The resize mode is fixed at MouseDown. If a visible pane follows, this pane is resized
		 * plainly. Otherwise it is the last pane: the cursor location and scroll level are kept,
		 * and a non-null initialCursorLocation marks that mode during MouseMove.
		 */
		public void handleEvent(Event event) {
			switch (event.type) {
			case SWT.MouseDown: {
				// start dragging
				isDragging = true;
				
				//based on if this is the last pane or not determine
				//resize type
				NavigatorPane currNextView = getNextView();
				if (currNextView != null && currNextView.isVisible()) {
					initialCursorLocation = null;
					initialScroll = 0;
				}
				else {
					initialCursorLocation = getDisplay().getCursorLocation();
					//need to keep track of the original scroll level
					initialScroll = getNavigatorComposite().getScrollSelection();
				}
				prevEventX = 0;
				break;
			}
			case SWT.MouseUp: {
				isDragging = false;
				break;
			}
			case SWT.MouseMove: {
				if (isDragging) {

					// event.x is relative to the sash label, so dragging 12 pixels right from a
					// width of 200 asks for 212.
					int newWidth = getItemsWidth() + event.x;
					if (initialCursorLocation == null) {
						resizer.resizePaneTo(newWidth);
					}
					else {
						//handle last pane resize
						int currentScroll = getNavigatorComposite().getScrollSelection();
						// Once the composite has scrolled past its level at drag start, the last
						// applied delta is subtracted so only the new movement is added.
						if (currentScroll > initialScroll) {
							//subtract the prev change in order to only add in the new
							newWidth -= prevEventX;
						}
						
						
						resizer.resizeLastPaneTo(newWidth, initialCursorLocation);
						prevEventX = event.x;
					}
				}
				break;
			}
			}
		}
	}

	protected void doDispose() {
		if (vSashCursor != null)
			this.vSashCursor.dispose();
		vSashCursor = null;
		
		objectPainter.dispose();
	}

	/**
	 * Set the primary input for this pane
	 *
	 * the pane will use this input as the basis for building its contents
	 * 
	 * if the input requires an async fetch the pane will queue the fetch
	 * and show a spinning wheel until the data is ready
	 * 
	 * @param inputElement
	 */
	public void setInputElement (INavigatorObject inputElement) {
		setInputElement (inputElement, null, System.currentTimeMillis());
	}
	
	public void setInputElement (INavigatorObject inputElement, NavigatorInput input) {
		setInputElement (inputElement, input, System.currentTimeMillis());
	}
	
	
	/**
	 * the timestamp is used to prevent late setInputElement calls 
	 * that might revert the graph
	 * 
	 * can occur when clicking on two adjacent elements quickly (lazy input elements)
	 * 
	 * @param inputElement
	 * @param input
	 * @param precheck
	 */
	public synchronized void setInputElement (INavigatorObject inputElement, NavigatorInput input, long precheck) {
		
		
		// Calls stamped earlier than the last accepted one are dropped, so a slow lazy input
		// cannot overwrite a newer one. An equal stamp is still accepted.
		if (precheck < lastSetInputTime) {
			if (logger.isTraceEnabled()) {
				logger.trace(formatToLog("Ignoring setInputElement from earlier timestamp"));
			}
			return;
		}
		
		lastSetInputTime = precheck;
		
		if (logger.isTraceEnabled()) {
			logger.trace(formatToLog("Setting input to " + inputElement));
		}
		
		if (isDisposed()) {
			if (logger.isTraceEnabled()) {
				logger.trace(formatToLog("pane is disposed, ignoring set input"));
			}
		}
		else if (inputElement == null) {
			if (logger.isTraceEnabled()) {
				logger.trace(formatToLog("input element is null, clearing pane"));
			}
			setInputElementPrepareElements(null);
			setInputElementAdjustView();
			// clearContents has already reset the selection above, so this normally returns at the
			// identity check.
			setSelectedPaneItem(null);
		}
		else if (inputElement == this.inputElement) {
			
			//note - dont clear contents in this case
			
			if (logger.isTraceEnabled()) {
				logger.trace(formatToLog("input element is the same as current element, ignoring"));
			}
			
		}
		else if (inputElement.requiresAsyncFetch()) {
			if (logger.isTraceEnabled()) {
				logger.trace(formatToLog("Input elements posted for async fetch"));
			}
			spinningWheelAnimator.start();
		
			setInputElementPrepareElements(null);
			// The fetch is queued before the view is adjusted, so hasFetchPending() is already
			// true there. That keeps the pane visible, with the spinning wheel, while it is still
			// empty.
			queueAsyncFetch(inputElement, input);
			setInputElementAdjustView();
			setSelectedPaneItem(null);
		}
		else {
			
			if (logger.isTraceEnabled()) {
				logger.trace(formatToLog("Input elements ready, setting..."));
			}
			spinningWheelAnimator.stop();
		
			setInputElementPrepareElements(inputElement);
			
			setInputElementAdjustView();
			
			//re-select previous selection if this was a refilling of data
			if (input == null) {
				setSelectedPaneItem(null);
			}
			else {
				setSelectedPaneItemByInput(input);
			}
		}
	}
	
	
	private void setInputElementPrepareElements(INavigatorObject inputElement) {
		this.inputElement = inputElement;
		// If a selection existed, clearing it passes null down to the next pane, emptying the
		// chain to the right.
		clearContents();
		if (this.inputElement != null) {
			createContents();
		}
	}
	
	private void setInputElementAdjustView() {
		//noticed the a slider might lose its max value when setting selection on construction
		//this workarounds it
		vSlider.setSelection(0);
		
		//note - we check for paneItems contents since it is used later on
		boolean noItems = paneItems.isEmpty();
		
		//check if there's any pending async fetch (if so we are being called before our input element was set)
		boolean fetchPending = hasFetchPending();
		
		//note - current strategy for setting view - allow empty, invisible panes.
		//as soon as there's something to display or something to potentially display (this is ok)
		//we make our selves visible
		if (noItems && topPanel == null && (!fetchPending)) {
			getNavigatorComposite().setVisibleViewCount(viewIndex);
			refreshItems();
		}
		else {
			this.setVisible(true);
			// setVisible may not take effect. The composite is then marked dirty instead of
			// counting this pane.
			if (isVisible()) {	//we have the chance that becoming visible failed
				getNavigatorComposite().setVisibleViewCount(viewIndex + 1);
				refreshItems();
			}
			else {
				getNavigatorComposite().markDirty();
			}
		}	
	}

	private boolean hasFetchPending() {
		return getNavigatorComposite().getFetcher().hasFetchPending(this);
	}
	
	private void queueAsyncFetch(INavigatorObject newInputElement, NavigatorInput input) {
		getNavigatorComposite().getFetcher().queueAsyncFetch(this, newInputElement, input);
	}

	/**
	 * this is the main 'refresh' operation for the pane - basically it triggers 
	 * a full recalculation of the nodes and their position (both location and size)
	 * withign the pane.
	 * 
	 */
	protected void refreshItems()
	{
		// Zeroing the bounds before pack forces the container to take its freshly computed
		// preferred size.
		this.itemsContainer.setBounds(0, 0, 0, 0);
		itemsContainer.pack();
	}
	
	/**
	 * note that a Navigator pane must have its parent as a navigator composite
	 * 
	 * @return the parent as a Navigator composite
	 */
	protected NavigatorComposite getNavigatorComposite() {
		return (NavigatorComposite)this.getParent();
	}
	
	public INavigatorObject getInputElement() {
		return inputElement;
	}

	private void createContents() {

		List<? extends INavigatorObject> items = inputElement.getAssociatedObjectsWithSubObjects();
		
		if (items == null || objectPainter == null) {
			// With no items or no painter, the pane stays empty and its container stays hidden.
			return;
		}

		itemsContainer.setVisible(true);
		for (INavigatorObject item : items) {
			// Every item starts unselected; selection is applied afterwards through
			// setSelectedPaneItem.
			item.setSelected(false);
			paneItems.add(new NavigatorPaneItem(itemsContainer, item, objectPainter));
		}


	}

	private void clearContents() {		

		// Items already disposed, for example with their parent, are skipped.
		for (NavigatorPaneItem paneItem : paneItems) {
			if (!paneItem.isDisposed()) {
				paneItem.dispose();
			}
		}
		paneItems.clear();
	
		itemsContainer.setVisible(false);
		setSelectedPaneItem(null);
	}

	/**
	 * moves the items container to reflect the slider selection
	 */
	protected void handleSliderSelection() {
		int top = vSlider.getSelection();
		Point location = itemsContainer.getLocation();
		// Content is drawn below any top panel and shifted up by the scroll amount. A top panel 30
		// high and selection 50 put the container at y = -20.
		location.y = (topPanel == null?0:topPanel.getBounds().height) - top;
		itemsContainer.setLocation(location);
	}

	private void refreshSlider() {

		int paneHeight = this.getRowData().height;
		int containerHeight = this.itemsContainer.getBounds().height +
		(topPanel == null?0:topPanel.getBounds().height);
		
		// A row height of 0 means none was set, so the height shared by all panes is used.
		if (paneHeight == 0) {
			paneHeight = getNavigatorComposite().getPanesHeight();
		}
		
		// The slider maximum is the content height and the thumb is the visible height. With pane
		// 300 and content 500 the selection runs 0 to 200. The slider is disabled when everything
		// fits.
		if (paneHeight>0 && containerHeight>0) {
			vSlider.setMaximum(containerHeight);
			vSlider.setThumb(paneHeight);
			vSlider.setEnabled(paneHeight<containerHeight);
			handleSliderSelection();
		}
	}
	
	/**
	 * sets the selected navigator object, which will in turn trigger the update of the next view
	 * 
	 * also if elements are not visible will scroll to reflect the selected item
	 * 
	 * @param newSelectedPaneItem
	 */
	protected void setSelectedPaneItem(NavigatorPaneItem newSelectedPaneItem) {
		setSelectedPaneItem(newSelectedPaneItem ,null);
	}
	
	protected void setSelectedPaneItem(NavigatorPaneItem newSelectedPaneItem, NavigatorInput input) {
		
		if (isDisposed()) {
			return;
		}
		
		// The identity check ends the cascade. Clearing an already empty selection does not push
		// null into the next pane again.
		if (newSelectedPaneItem == selectedPaneItem) return;
		
		
		if (this.selectedPaneItem != null) {
			this.selectedPaneItem.setSelected(false);
		}
				
		this.selectedPaneItem = newSelectedPaneItem;
		
		if (this.selectedPaneItem != null) {
			this.selectedPaneItem.setSelected(true);
			
			//move the selection margine if required
			ensureVisibilityOfPaneItem(this.selectedPaneItem);
		}
		
		INavigatorObject selectedElement = selectedPaneItem == null?null:selectedPaneItem.getElement();
		// Every change of selection, including null, becomes the next pane's input. Passing input
		// lets that pane restore its own earlier selection in turn.
		getNextView().setInputElement(selectedElement, input);

		
	}

	/**
	 * scrolls the selected item INTO view.
	 */
	protected void ensureVisibilityOfSelectedItem() {
		if (selectedPaneItem != null) {
			ensureVisibilityOfPaneItem(selectedPaneItem);
		}		
	}
	
	private void ensureVisibilityOfPaneItem(NavigatorPaneItem paneItem) {
		if (this.isVisible()) {

			Rectangle maxVisibleBounds = paneItem.getBounds();
			int iy1 = maxVisibleBounds.y;
			int iy2 = maxVisibleBounds.y + maxVisibleBounds.height;
			
			// The visible range is selection to selection+thumb. With selection 100 and thumb 200,
			// an item spanning 280 to 320 scrolls the view to selection 120.
			int containerTop = vSlider.getSelection();
			int containerBot = containerTop+vSlider.getThumb();
			if (iy1<containerTop) {
				int newSelection = iy1;
				scroller.scroll(IScroller.Axis.Vertical, IScroller.Side.Up, newSelection);
			}
			else if (iy2>containerBot) {
				int newSelection = iy2-vSlider.getThumb();
				scroller.scroll(IScroller.Axis.Vertical, IScroller.Side.Down, newSelection);
			}
		}
	}

	protected NavigatorPane getNextView() {
		if (nextView == null) {
			// The next pane is looked up once and cached.
			nextView = getNavigatorComposite().getView(viewIndex+1);
		}
		return nextView;
	}
	
	public NavigatorPane getPrevView() {
		// Pane 0 has no previous pane and always returns null.
		if (prevView == null && viewIndex>0) {
			prevView = getNavigatorComposite().getView(viewIndex -1);
		}
		return prevView;
	}
	
	/**
	 * sets the selection for the current pane, triggers the refresh 
	 * of the next pane and moves the elements to reflect the current selection
	 * note - this method also handles async selection.
	 * 
	 * @param selectedElement
	 */
	public synchronized void setSelection(final INavigatorObject selectedElement) {
		if (logger.isTraceEnabled()) {
			logger.trace(formatToLog("Posting set selection, hasFetchPending: "+hasFetchPending()+", selection: "+selectedElement));
		}
		
		//always treat as post-fetch sequence, scheduling will take care of it later on
		addPostFetchJob(new Runnable() {
			public void run() {
				doSetSelection(selectedElement);
			}

		});
	}
	
	private void doSetSelection(INavigatorObject selectedElement) {
		NavigatorPaneItem foundElement = null;
		if (selectedElement!=null) {
			
			for (NavigatorPaneItem item : paneItems) {
				if (item.getElement().matchesObject(selectedElement)) {
					foundElement = item;
					break;
				}
			}
			
			if (foundElement == null) {
				logger.warn(formatToLog("Item not found for element: "+selectedElement));
			}
			else if (logger.isTraceEnabled()) {
				logger.trace(formatToLog("Setting selection to :"+selectedElement));
			}
		}
		
		final NavigatorPaneItem finalFoundElement = foundElement;
		// setSelectedPaneItem touches widgets, so it runs on the display thread. syncExec blocks
		// until it is done.
		getDisplay().syncExec(new Runnable() {
			public void run() {
				setSelectedPaneItem(finalFoundElement);
			}
		});
	}
	
	protected void addPostFetchJob(Runnable runnable) {
		getNavigatorComposite().getFetcher().addPostFetchJob(this, runnable);
	}

	public INavigatorObject getSelectedNavigatorObject () {
		INavigatorObject result = null;
		if (this.selectedPaneItem!=null) {
			result = this.selectedPaneItem.getElement();
		}
		return result;
	}
	
	 /**
	  * sets the pane item matching the input's selection for this view as the current
	  * selection
	  * 
	  * @param input
	  */
	private void setSelectedPaneItemByInput(NavigatorInput input) {
		// The previous selection for this view index is restored with the same input, so later
		// panes can restore theirs too.
		if (!paneItems.isEmpty()) {
			INavigatorObject prevSelection = input.getSelectedElementForView(viewIndex);
			
			if (prevSelection != null) {

				for (NavigatorPaneItem item : paneItems) {
					if (item.elementMatchesObject(prevSelection)) {
						setSelectedPaneItem(item, input);
						break;
					}
				}
			}
		}		
	}

	public void setObjectPainter(IObjectPainter objectPainter) {
		this.objectPainter  = objectPainter;
	}

	public int getViewIndex() {
		return this.viewIndex;
	}

	protected int getItemsWidth() {
		return this.vitemsWidth;
	}

	protected void setItemsWidth(int width) {
		
		this.vitemsWidth = width;
		
		((FormData) this.itemsContainer.getLayoutData()).width = this.vitemsWidth;
	}
	
	/**
	 * scrolls the pane contents using the slider
	 * @param delta
	 */
	protected void scrollVSlider(int delta) {
		// A positive wheel count lowers the selection. Three notches move the content by 30
		// pixels.
		vSlider.setSelection(vSlider.getSelection() - delta);
		handleSliderSelection();
	}

	
	/**
	 * enables/disables the pane together with its slider and sash
	 * @param status
	 */
	
	public void setEnabled(boolean status)
	{
		super.setEnabled(status);
		vSlider.setEnabled(status);
		vSash.setEnabled(status);
		if (!status) {
			spinningWheelAnimator.stop();
		}
	}

	private boolean validateItems() {
		for (NavigatorPaneItem item : paneItems) {
			INavigatorObject element = item.getElement();
			if (element == null) {
				logger.warn("Found paneItem with no element: "+item);
			}
			else if (!element.isValid()) {
				logger.warn("Found paneItem with invalid element: "+element);
			}
		}
		return true;
	}

	private RowData getRowData() {
		// initializeControl installs RowData, and setVisible and setHeight depend on it.
		assert (getLayoutData() instanceof RowData);
		return (RowData)getLayoutData();
	}

	public void setVisible(boolean orientalVisible) {
		super.setVisible(orientalVisible);
		// Hidden panes are excluded from the row layout, so they take no space.
		getRowData().exclude = !orientalVisible;
	}

		
	public void setHeight(int panesHeight) {
		this.getRowData().height = panesHeight;
	}

	public Composite getTopPanel() {
		return topPanel;
	}

	public void setTopPanel(Composite newTopPanel) {
		boolean refreshNeeded = false;
		//if we have a top panel we need to remove it
		if (topPanel != null) {
			removeTopPanel();
			refreshNeeded = true;
		}
		
		//keep this as two if block (the above one can disconnect just to replace with a new 'above one') 
		if (newTopPanel != null) {
			addTopPanel(newTopPanel);
			refreshNeeded = true;
			newTopPanel.pack();
		}
		if (refreshNeeded) {
			layout(true);
			refreshSlider();
		}
			
	}

	private void addTopPanel(Composite newTopPanel) {
		assert (newTopPanel != null);
		assert (topPanel == null);
		this.topPanel = newTopPanel;
		
		FormData vsliderFormData = (FormData) vSlider.getLayoutData();
		FormData containerFormData = (FormData) itemsContainer.getLayoutData();
		FormData panelFormData = new FormData();
		
		// Z-order only; the vertical position comes from the form attachments below.
		newTopPanel.moveAbove(itemsContainer);
		
		panelFormData.top = new FormAttachment(0);
		panelFormData.left = new FormAttachment(0);
		panelFormData.right = new FormAttachment(100);
		newTopPanel.setLayoutData(panelFormData);
		
		// The container and slider now begin below the panel instead of at the top of the pane.
		containerFormData.top = new FormAttachment(newTopPanel);
		vsliderFormData.top = new FormAttachment(newTopPanel);
	}

	private void removeTopPanel() {
		if (topPanel != null) {
			// forgotten before it is disposed: disposing the focused panel moves the focus back to this pane
			Composite removedPanel = topPanel;
			topPanel = null;
			if (!removedPanel.isDisposed()) {
				removedPanel.dispose();
			}
			
			FormData vsliderFormData = (FormData) vSlider.getLayoutData();
			FormData containerFormData = (FormData) itemsContainer.getLayoutData();
			// Without a top panel, the container and slider are attached to the top edge again.
			containerFormData.top = new FormAttachment(0);
			vsliderFormData.top = new FormAttachment(0);
		}
	}

	public boolean setFocus() {
		boolean result = false;
		if (!isDisposed()) {
			//if we have a top panel we first set focus on it
			if (topPanel != null) {
				result = topPanel.setFocus();
			}
			//then we set focus on us if we actually have nodes to select from
			else if (this.getItemsCount() > 0) {
				result = super.setFocus();
			}
			//we set focus to prev pane if we are empty
			else {
				NavigatorPane currPrevView = getPrevView();
				if (currPrevView != null) {
					result = currPrevView.setFocus();
				}
				else {
					//since we reached ourself - return false
					result = false;
				}
			}
		}			
		return result;
	}

	public int getItemsCount() {
		return this.paneItems.size();
	}

	public void refreshPainter() {
		if (objectPainter != null) {
			objectPainter.dispose();
			objectPainter = null;
		}
		objectPainter = new NavigatorObjectPainter(getDisplay());	
	}

	protected int getFirstItemOffset() {
		return (topPanel == null?0:topPanel.getBounds().height) - vSlider.getSelection();
	}

	protected void showHover(NavigatorPaneItem hoverItem) {
		
		// The mouse y is converted into item-container coordinates. If the reported item is not
		// under the cursor, the search walks to the neighbour in that direction until an item
		// contains it or the list ends.
		int mouse = toControl(getDisplay().getCursorLocation()).y - getFirstItemOffset();
		int from = hoverItem.getLocation().y;
		int to = from + hoverItem.getBounds().height;
		
		if (mouse > to) {
			NavigatorPaneItem nextItem = findNextItem(hoverItem);
			if (nextItem != null) {
				showHover(nextItem);
			}
		}
		else if (mouse < from) {
			NavigatorPaneItem prevItem = findPrevItem(hoverItem);
			if (prevItem != null) {
				showHover(prevItem);
			}
		}
		else {
			doShowHover(hoverItem);
		}
		
	}

	private NavigatorPaneItem findPrevItem(
			NavigatorPaneItem item) {
		NavigatorPaneItem result = null;
		boolean found = false;
		for (NavigatorPaneItem currItem : paneItems) {
			if (currItem == item) {
				found=true;
				break;
			}
			result = currItem;
		}
		// Returns null for the first item, or for an item not in this pane.
		return found?result:null;
	}

	private NavigatorPaneItem findNextItem(
			NavigatorPaneItem item) {
		NavigatorPaneItem result = null;
		boolean found = false;
		for (NavigatorPaneItem currItem : paneItems) {
			if (found) {
				result = currItem;
				break;
			}
			if (currItem == item) {
				found = true;
			}
		}
		// Returns null for the last item, or for an item not in this pane.
		return found?result:null;
	}

	private void doShowHover(NavigatorPaneItem hoverItem) {
		boolean showHover = true;
		if (hover != null && !hover.isDisposed()) {
			// The hover for the same item is kept rather than recreated.
			if (hover.getPaneItem() == hoverItem) {
				showHover = false;
			}
			else {
				hideHover();
			}
		}
		if (showHover) {
			hover = new NavigatorItemHover(hoverItem, this, objectPainter);			
		}
	}

	protected void hideHover() {
		if (hover != null) {
			if (!hover.isDisposed()) {
				hover.dispose();
			}
			hover = null;
		}	
	}

	protected void selectAssociation(final IAssociation association,
			final IComponent originComponent) {
		if (paneItems != null) {

			if (logger.isTraceEnabled()) {
				logger.trace(formatToLog("select association lookup, association: "+association));
			}
			
			
			INavigatorObject foundObject = null;
			boolean isVnode = false;
			if (association != null) {
				IAssociationType associationType = association.getAssociationType();
			
				// The association is outbound when the origin component is its source, and inbound
				// otherwise. Virtual nodes match on both type and direction.
				AssociationDirection direction = association.getFromComponent() == originComponent?
						AssociationDirection.Outbound:
						AssociationDirection.Inbound;
				
				for (NavigatorPaneItem currItem : paneItems) {
				
					INavigatorObject currentObject = currItem.getElement(); 	
					if (currentObject instanceof IAssociationAdapter) {
						if (association.equals(((IAssociationAdapter)currentObject).getAssociation())) {
							foundObject = currentObject;
							break;
						}
					}
					else if (currentObject instanceof IAssociationVnodeAdapter) {
						IAssociationVnodeAdapter avAdapter = (IAssociationVnodeAdapter) currentObject;
					
						if (associationType.equals(avAdapter.getObject()) &&
								direction == avAdapter.getDirection()) {
							foundObject = currentObject;
							//a virtual node was found - the lookup continues in the next view
							isVnode = true;
							break;
						}
					}
				}
			}
			
			setSelection(foundObject);
			// A virtual node only groups associations. After the next pane has fetched its
			// contents, the lookup repeats there.
			if (foundObject != null && isVnode) {
				addPostFetchJob(new Runnable() {

					public void run() {
						NavigatorPane.this.getNextView().selectAssociation(association, originComponent);
					}
					
				});
			}
		}
	}

	protected String formatToLog(String message) {
		return "Pane "+getViewIndex()+"> "+message;
	}
	
	public String toString() {
		return "{Navigator Pane, index: "+viewIndex+"}";
	}
	
}

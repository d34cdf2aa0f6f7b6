package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.common.AbstractLanriraComposite;
import com.lanrira.studio.tools.common.IImageRepository;
import com.lanrira.studio.tools.control.IAnalysisListener;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.IObjectAssociationsProvider;
import com.lanrira.studio.tools.navigator.model.SearchAdapter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

/**
 * The panel containing the UI components of the search panel. This panel is attached and strongly
 * related to the navigator pane.
 * 
 */
public class SearchPanel extends AbstractLanriraComposite implements IAnalysisListener {

	private static final String LABEL_ALT_TEXT = "Find:";
	private static final String LABEL_IMAGE = "etool16/magnifier";

	private final transient Log logger = LogFactory.getLog(this.getClass());
	
	/**
	 * An empty search adapter.
	 */
	private static final SearchAdapter EMPTY_SEARCH_ADAPTER = new SearchAdapter("", null, null);
	
	/**
	 * The objects provider.
	 */
	private IObjectAssociationsProvider objectsProvider = null;

	/**
	 * The label provider.
	 */
	private final IObjectLabelProvider labelProvider = null;
	
	
	/**
	 * The search label.
	 */
	private Label label = null;
	
	/**
	 * The text input.
	 */
	private Text textInput = null;

	/**
	 * The cursor shown over the text input.
	 */
	private Cursor textInputCursor = null;
	
	/**
	 * Caching the search adapters by search term.
	 */
	final private Map<String, SearchAdapter> searchAdapters = new HashMap<String, SearchAdapter>();
	
	/**
	 * @param parent The navigator pane hosting the panel.
	 * @param viewPart The view part containing the navigator pane.
	 */
	public SearchPanel(NavigatorPane parent, ViewPart viewPart) {
		super(parent, SWT.NONE);
		
		// Failures are logged, not thrown, so the panel can exist half-built. Controls must exist
		// before listeners attach to textInput. The panel must be the top panel before the initial
		// text is set.
		try {
			initializeProviders();
			initializeControl();
			initializeListeners(viewPart);
			parent.setTopPanel(this);
			adjustInitialSearch();
		} catch (Throwable t) {
			logger.warn("Failed to initialize search panel", t);
		}
	}
	
	/**
	 * Adjust the initial search by the input element of the containing parent. 
	 */
	private void adjustInitialSearch() {
		String prevTerm = null;
		INavigatorObject inputElement = getNavigatorPane().getInputElement();
		if (inputElement instanceof SearchAdapter) {
			SearchAdapter searchAdapter = (SearchAdapter)inputElement;
			prevTerm = searchAdapter.getOriginalTerm();
			// Falls back to the adapter's search term when no original term was recorded.
			if (prevTerm == null) {
				prevTerm = searchAdapter.getSearchTerm();
			}
		}
		
		// A pane input that is not a SearchAdapter is replaced by the empty search adapter.
		if (prevTerm == null) {
			clearSearch();
		} else {
			// setText fires the modify listener. It starts a new search only when this text
			// differs from the current adapter's search term.
			textInput.setText(prevTerm);
		}
	}

	/**
	 * Initializes the providers of the panel.
	 */
	private void initializeProviders() {
		objectsProvider = (IObjectAssociationsProvider)Activator.getBean("SearchAssociationsProvider");
	}
	
	/**
	 * Initializes the actual UI controls of the panel.
	 */
	private void initializeControl() {
		FormLayout formLayout = new FormLayout();
		formLayout.marginTop = 5;
		formLayout.marginBottom = 5;
		formLayout.marginWidth = 5;
		formLayout.marginHeight = 5;
		formLayout.spacing = 5;
		setLayout(formLayout);
		
		label = new Label(this, SWT.LEFT | SWT.HORIZONTAL);
		
		Image labelImage = null;
		// Without an image repository or the magnifier image, the label shows the text "Find:"
		// instead.
		IImageRepository imageRepository = (IImageRepository)Activator.getBean("ImageRepository");
		if (imageRepository != null) {
			labelImage = imageRepository.getObjectImage(LABEL_IMAGE);
		}
		
		if (labelImage != null) {
			label.setImage(labelImage);
		} else {
			label.setText(LABEL_ALT_TEXT);
		}
		

		FormData labelFormData = new FormData();
		label.setLayoutData(labelFormData);
		
		textInput = new Text(this, SWT.LEFT | SWT.HORIZONTAL | SWT.SEARCH);
		FormData textFormData = new FormData();
		// The text sits right of the label, stretches to the right and bottom edges, and is
		// vertically centred on the label.
		textFormData.left = new FormAttachment(label, 0, SWT.DEFAULT);
		textFormData.right = new FormAttachment(100, 0);
		textFormData.top = new FormAttachment(label, 0, SWT.CENTER);
		textFormData.bottom = new FormAttachment(100, 0);
		textInput.setLayoutData(textFormData);
		
		// The panel owns this cursor; doDispose releases it.
		textInputCursor = new Cursor(getDisplay(), SWT.CURSOR_IBEAM);
		textInput.setCursor(textInputCursor);
	}
	
	/**
	 * Initializes the listeners of the panel.
	 */
	private void initializeListeners(ViewPart viewPart) {
		addMouseTrackListener(new MouseTrackListener() {
			@Override
			public void mouseEnter(MouseEvent e) {
				// Mouse entry or hover moves keyboard focus to the text input, through the
				// overridden setFocus.
				setFocus();
			}
			
			@Override
			public void mouseExit(MouseEvent e) {
			}
			
			@Override
			public void mouseHover(MouseEvent e) {
				if (!isFocusControl()) {
					setFocus();
				}
			}
		});
		
		textInput.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String currentSearchString = textInput.getText();
				// Empty text clears the search. Text equal to the current search term is skipped,
				// so reapplying a term does not search again.
				if ((currentSearchString == null) || (currentSearchString.length() <= 0)) {
					clearSearch();
				} else if (!currentSearchString.equals(getCurrentSearchText())) {
					searchText(currentSearchString);
				}
			}
		});
		
		// Registers for analysis start and finish events; doDispose removes the registration.
		Activator.getWorkbenchController().addListener(this, viewPart.getViewSite());
	}
	

	/* (non-Javadoc)
	 * @see com.lanrira.studio.tools.common.AbstractLanriraComposite#doDispose()
	 */
	@Override
	protected void doDispose() {
		// Unregisters first, so no analysis event reaches a disposed panel.
		Activator.getWorkbenchController().removeListener(this);
		
		if (textInputCursor != null) {
			textInputCursor.dispose();
			textInputCursor = null;
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Control#setFocus()
	 */
	@Override
	public boolean setFocus() {
		return textInput.setFocus();
	}
	
	/**
	 * Searches a text.
	 * @param searchTerm The search term.
	 */
	private void searchText(String searchTerm) {
		if ((searchTerm == null) || (searchTerm.length() == 0)) {
			clearSearch();
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("Searching for text: " + searchTerm + ", fixed term: " + searchTerm);
			}
		
			SearchAdapter searchAdapter = createSearchAdapter(searchTerm);
			// Sets the original term on every call, including calls that return a cached adapter.
			searchAdapter.setOriginalTerm(searchTerm);
			getNavigatorPane().setInputElement(searchAdapter);
		}
	}
	
	/**
	 * @return the navigator pane that hosting the search panel.
	 */
	private NavigatorPane getNavigatorPane() {
		return (NavigatorPane)getParent();
	}
	
	/**
	 * Creates a new or gets a cached search adapter by the search term.
	 * @param searchTerm The search term
	 * @return The search adapter
	 */
	private SearchAdapter createSearchAdapter(String searchTerm) {
		// The cache is keyed by the exact term. It is emptied on analysisFinished, so adapters
		// built before a re-analysis are not reused.
		SearchAdapter result = searchAdapters.get(searchTerm);
		if (result == null) {
			result = new SearchAdapter(searchTerm, labelProvider, objectsProvider);
			searchAdapters.put(searchTerm, result);
		}
		return result;
	}
	
	/**
	 * Clear the search. Will reset the input element of the navigator pane.
	 */
	private void clearSearch() {
		getNavigatorPane().setInputElement(EMPTY_SEARCH_ADAPTER);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void analysisFinished() {
		setEnabled(true);
		searchAdapters.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void analysisStarted() {
		// The panel stays disabled from analysis start until analysis finishes.
		setEnabled(false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void refresh() {
	}	
	
	/**
	 * @return The current search text or null if there is no search text.
	 */
	private String getCurrentSearchText() {
		String result = null;
		INavigatorObject inputElement = getNavigatorPane().getInputElement();
		if (inputElement instanceof SearchAdapter) {
			SearchAdapter searchAdapter = (SearchAdapter)inputElement;
			result = searchAdapter.getSearchTerm();
		}
		return result;
	}
}

/*
 * Shows a borderless hover window under a navigator pane item, listing the object's icon and its
 * hover titles (prefix, path and name, postfix) as one styled text row each. The constructor
 * creates the tool shell, computes the display position below the item, and fills a two-column
 * grid with the icon cell and one text row per non-empty title. The shell is packed, moved and
 * shown only when at least one text row was added. Disposing the pane item disposes the hover, and
 * disposing the hover unhooks that listener from the item again.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.navigator.model.DisplayRoleEnum;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.INavigatorObject.Title;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class NavigatorItemHover extends Composite {

	final private NavigatorPaneItem m_paneItem;
	/**
	 * Cleared by the first dispose call so the whole shell is torn down once; any later call goes
	 * straight to Composite.dispose.
	 */
	private boolean m_shellActive = true;
	private int m_linesCount = 0;
	/**
	 * Set when an icon label took the first grid cell; checkIcon consumes it so the first text row
	 * sits beside the icon.
	 */
	private boolean m_iconAdded = false;
	
	private enum Line {
		
		first,
		
		@SuppressWarnings("unused")
		second,
		
		@SuppressWarnings("unused")
		third;
	}

	public NavigatorItemHover(NavigatorPaneItem paneItem, NavigatorPane pane, IObjectPainter painter) {
		// The shell must exist before the super call can run, so it is built by a static helper
		// that needs no instance state.
		super(createHoverShell(paneItem.getShell()), SWT.NONE);
		m_paneItem = paneItem;
		Point origin = findOrigin(paneItem, pane);
		initializeControl(m_paneItem.getElement(), painter, origin);
		// Disposing the pane item disposes this hover; the hover's own listener below removes this
		// one while the item is still alive, so a closed hover leaves nothing registered on the
		// item.
		final DisposeListener itemListener = new DisposeListener() {
		
			public void widgetDisposed(DisposeEvent e) {
				if (!isDisposed()) {
					dispose();
				}
			}
		};
		m_paneItem.addDisposeListener(itemListener);
		addDisposeListener(new DisposeListener() {
		
			public void widgetDisposed(DisposeEvent e) {
				if (!m_paneItem.isDisposed()) {
					m_paneItem.removeDisposeListener(itemListener);
				}
			}
		});
	}

	private Point findOrigin(NavigatorPaneItem paneItem, NavigatorPane pane) {
		Rectangle rcBounds = paneItem.getBounds();
		// x is one indent step past the item's own indent (level 0 gives INDENT_WIDTH, level 2
		// gives three times INDENT_WIDTH); y is the item's bottom edge plus the pane's first-item
		// offset; both are converted from pane to display coordinates.
		int x = (paneItem.getElement().getLevel() + 1) * IObjectPainter.INDENT_WIDTH;
		int y = rcBounds.y + pane.getFirstItemOffset() + rcBounds.height;
		Point result = pane.toDisplay(x, y);
		return result;
	}

	public NavigatorPaneItem getPaneItem() {
		return m_paneItem;
	}
	
	@Override
	public void dispose() {
		if (m_shellActive) {
			m_shellActive = false;
			getShell().dispose();
		} else {
			super.dispose();
		}
	}
	
	private static Shell createHoverShell(Shell parentShell) {
		// NO_FOCUS and TOOL keep the hover from taking keyboard focus, and ON_TOP keeps it above
		// the parent shell.
		Shell shell = new Shell(parentShell, SWT.NO_FOCUS | SWT.ON_TOP | SWT.TOOL);
		shell.setBackground(parentShell.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		FillLayout layout = new FillLayout();
		layout.marginWidth = 0;
		shell.setLayout(layout);
		return shell;
	}

	private void initializeControl(INavigatorObject navigatorObject, IObjectPainter painter, Point origin) {
		GridLayout layout = new GridLayout();
		// Left column holds the icon or an empty placeholder label, right column one StyledText
		// per text line.
		layout.numColumns = 2;
		layout.marginLeft = 0;
		layout.marginTop = 0;
		layout.marginRight = 2;
		layout.marginBottom = 2;
		layout.horizontalSpacing = IObjectPainter.ICON_TO_TEXT_GAP;
		layout.verticalSpacing = 2;
		setLayout(layout);
		setBackground(getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		initializeIcon(navigatorObject);
		initializeLabels(navigatorObject, painter);
		// An icon alone does not count as a line, so an object with no non-empty hover titles
		// leaves the shell hidden.
		if (m_linesCount == 0) {
			getShell().setVisible(false);
		} else {
			adjustBounds(origin);
			getShell().setVisible(true);
		}
	}
	
	private void initializeIcon(INavigatorObject navigatorObject) {
		Image img = navigatorObject.getImage();
		if (img != null) {
			Label m_iconLabel = new Label(this, SWT.NONE);
			m_iconLabel.setBackground(getBackground());
			m_iconLabel.setImage(img);
			m_iconAdded = true;
		}
	}

	private void initializeLabels(INavigatorObject navigatorObject, IObjectPainter painter) {
		String[] titles = navigatorObject.getTitles(DisplayRoleEnum.Hover);
		if(titles != null){
			// The cast requires the painter to be a NavigatorObjectPainter; the hover always uses
			// its plain, unselected styles.
			NavigatorObjectPainter.TextStyles styles = ((NavigatorObjectPainter)painter).getPlainTextStyles();
			String preName = Title.PreName.getTitle(titles);
			if (preName != null) {
				initializeSimpleStyle(Line.first, preName, styles.getDecorationsStyle());
			}
			String name = Title.ShortName.getTitle(titles);
			String path = Title.Path.getTitle(titles);
			// Name and path share the second row: either one alone gets its own style, both are
			// merged by initializeSecondLine, and neither adds no row.
			if (name != null && path == null) {
				initializeSimpleStyle(Line.second, name, styles.getNameStyle());
			} else if (name == null && path != null) {
				initializeSimpleStyle(Line.second, path, styles.getPathStyle());
			} else if (name != null && path != null) {
				initializeSecondLine(name, path, styles);
			}
			String postName = Title.PostName.getTitle(titles);
			if (postName != null) {
				initializeSimpleStyle(Line.third, postName, styles.getDecorationsStyle());
			}
		}
	}
	
	private void adjustBounds(Point origin) {
		Shell shell = getShell();
		// Packing first sizes the shell to its content, then it is moved so its top-left corner
		// sits at the origin.
		shell.pack();
		shell.setLocation(origin);
	}

	private void initializeSimpleStyle(Line line, String lineText, TextStyle style) {
		// Empty text adds no row and is not counted in m_linesCount.
		if(lineText.length() > 0){
			checkIcon();
			StyledText styledText = new StyledText(this, SWT.READ_ONLY);
			styledText.setBackground(getBackground());
			styledText.setText(lineText);
			StyleRange range = new StyleRange();
		    range.font = style.font;
		    range.foreground = style.foreground;
		    // The style's theme background is replaced by the hover's info color so the text
		    // blends with the window.
		    range.background = getBackground();
		    range.underline = style.underline;
		    range.metrics = style.metrics;
		    range.rise = style.rise;
		    range.start = 0;
		    range.length = lineText.length();
		    styledText.setStyleRange(range);
			m_linesCount++;
		}
	}
	
	private void initializeSecondLine(String name, String path, NavigatorObjectPainter.TextStyles styles) {
		// Example: path "a.b." and name "C" give the text "a.b.C", with the path style on offsets
		// 0 to 3 and the name style on the one character from offset 4.
		if(name.length() > 0 || path.length() > 0){
			checkIcon();
			StyledText styledText = new StyledText(this, SWT.READ_ONLY);
			styledText.setBackground(getBackground());
			styledText.setText(path + name);
			StyleRange[] ranges = new StyleRange[2];
			TextStyle textStyle = styles.getPathStyle();
		    ranges[0] = new StyleRange();
		    ranges[0].font = textStyle.font;
		    ranges[0].foreground = textStyle.foreground;
		    ranges[0].background = getBackground();
		    ranges[0].underline = textStyle.underline;
		    ranges[0].metrics = textStyle.metrics;
		    ranges[0].rise = textStyle.rise;
		    ranges[0].start = 0;
		    ranges[0].length = path.length();
			textStyle = styles.getNameStyle();
		    ranges[1] = new StyleRange();
	        ranges[1].font = textStyle.font;
		    ranges[1].foreground = textStyle.foreground;
		    ranges[1].background = getBackground();
	        ranges[1].underline = textStyle.underline;
	        ranges[1].metrics = textStyle.metrics;
	        ranges[1].rise = textStyle.rise;
	        ranges[1].start = ranges[0].length;
		    ranges[1].length = name.length();
		    ranges[1].background = getBackground();
		    styledText.setStyleRanges(ranges);
			m_linesCount++;
		}
	}
	
	private void checkIcon() {
		// The first text row takes the cell next to the icon; every other row, or every row when
		// there is no icon, gets an empty label so its StyledText lands in the second column.
		if (m_iconAdded) {
			m_iconAdded = false;
		} else {
			Label m_iconLabel = new Label(this, SWT.NONE);
			m_iconLabel.setBackground(getBackground());
		}
	}
	
}

/*
 * Measures and draws navigator entries as an icon followed by one styled title line. measureHeight
 * creates or updates a VisualItem attached to each navigator object and gives it the width left
 * after indent and icon; paint later draws that same item, so an element must be measured before
 * it is painted. Each VisualItem builds a TextLayout from prefix, path, short name and postfix
 * titles. It styles them with the plain or selected style set read from the current workbench
 * theme and shortens the path from its start with an ellipsis to fit. One GC on the display,
 * shared by all items, measures text widths until dispose.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.common.IDisposable;
import com.lanrira.studio.tools.common.ImageSize;
import com.lanrira.studio.tools.navigator.model.DisplayRoleEnum;
import com.lanrira.studio.tools.navigator.model.IAssociationAdapter;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.INavigatorObject.Title;
import com.lanrira.studio.tools.navigator.model.ModelObjectAdapter;

import java.util.StringTokenizer;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;

public class NavigatorObjectPainter implements IObjectPainter, IDisposable {

	private Display display = null;
	/**
	 * Used only for measuring text, with the plain name font set once, so path widths are measured
	 * in that font too.
	 */
	private GC gc = null;
	private int ellipsisExtent = 0;
	private TextStyles selectedStyles = null;
	private TextStyles plainStyles = null;
	private Color selectionBackgroundColor = null;
	
	private static final String ELLIPSIS = "...";

	public class TextStyles {

		private TextStyle nameStyle = null;
		private TextStyle decorationsStyle = null;
		private TextStyle pathStyle = null;

		protected TextStyle getNameStyle() {
			return nameStyle;
		}

		protected TextStyle getDecorationsStyle() {
			return decorationsStyle;
		}

		protected TextStyle getPathStyle() {
			return pathStyle;
		}

		protected void setNameStyle(Font font, Color foreground, Color background) {
			nameStyle = new TextStyle(font, foreground, background);
		}

		protected void setDecorationsStyle(Font font, Color foreground, Color background) {
			decorationsStyle = new TextStyle(font, foreground, background);
		}

		protected void setPathStyle(Font font, Color foreground, Color background) {
			pathStyle = new TextStyle(font, foreground, background);
		}
	}

	protected NavigatorObjectPainter(Display display) {
		this.display = display;
		selectionBackgroundColor = this.display.getSystemColor(SWT.COLOR_LIST_SELECTION);
		initializeStyles();
		initializeGC();
	}

	private void initializeGC() {
		gc = new GC(display);
		gc.setFont(plainStyles.getNameStyle().font);
		ellipsisExtent = gc.textExtent(ELLIPSIS, 0).x;
	}

	private void initializeStyles() {
		IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
		ITheme currentTheme = themeManager.getCurrentTheme();
		ColorRegistry colorRegistry = currentTheme.getColorRegistry();
		FontRegistry fontRegistry = currentTheme.getFontRegistry();
		plainStyles = initializeStyles(colorRegistry, fontRegistry, "plain");
		selectedStyles = initializeStyles(colorRegistry, fontRegistry, "selection");
	}

	/**
	 * Registry keys have the form "com.lanrira.studio.tools.navigator.view.font.plain.name". All
	 * three styles of a set share one background color.
	 */
	private TextStyles initializeStyles(ColorRegistry colorRegistry, FontRegistry fontRegistry, String id) {
		TextStyles result = new TextStyles();
		Color colBackground = colorRegistry.get(buildRegItemName("color", id, "background"));
		result.setNameStyle(fontRegistry.get(buildRegItemName("font", id, "name")), colorRegistry.get(buildRegItemName("color", id, "name")),
				colBackground);
		result.setPathStyle(fontRegistry.get(buildRegItemName("font", id, "path")), colorRegistry.get(buildRegItemName("color", id, "path")),
				colBackground);
		result.setDecorationsStyle(fontRegistry.get(buildRegItemName("font", id, "decoration")), colorRegistry.get(buildRegItemName("color", id, "decoration")),
				colBackground);
		return result;
	}

	private String buildRegItemName(String type, String id, String item) {
		return "com.lanrira.studio.tools.navigator.view." + type + "." + id + "." + item;
	}

	public TextStyles getSelectedTextStyles() {
		return selectedStyles;
	}

	public TextStyles getPlainTextStyles() {
		return plainStyles;
	}

	private class VisualItem implements IDisposable {

		private final String[] titles;
		private final Image image;
		private final TextLayout textLayout;
		/**
		 * Stays -1 until setWidth is called; checkDirty asserts a positive width.
		 */
		private int width = -1;
		/**
		 * A width or compression change marks the layout for a lazy rebuild; selectionDirty alone
		 * only reapplies styles.
		 */
		private boolean layoutDirty = true;
		private final int[] textSegments;
		private boolean selected = false;
		private boolean selectionDirty = true;
		/**
		 * Zero means the title widths have not been measured yet.
		 */
		private int totalExtent = 0;
		private int pathExtent = 0;
		private boolean compressPath = false;
		private String pathSeparator = ".";
		/**
		 * Path pieces from the uncompressed path, last piece first, each with its separator
		 * appended; pathElementsExtents holds their widths at the same indexes.
		 */
		private String[] pathElements = null;
		private int[] pathElementsExtents = null;

		private VisualItem(INavigatorObject navObject) {
			this.textLayout = new TextLayout(display);
			this.textSegments = new int[4];
			assert navObject.isValid();
			// Attaching itself to the object is how measureHeight and paint find this item on
			// later calls.
			navObject.setVisualData(this);
			titles = navObject.getTitles(DisplayRoleEnum.Navigator);
			image = navObject.getImage();
			selected = navObject.isSelected();
			// The separator comes from the model object's or component's type; other objects keep
			// the default ".".
			if (navObject instanceof ModelObjectAdapter) {
				pathSeparator = ((ModelObjectAdapter) navObject).getModelObject().getType().getPathSeparator();
			} else if (navObject instanceof IAssociationAdapter) { // AssociationRoles
				pathSeparator = ((IAssociationAdapter) navObject).getComponent().getType().getPathSeparator();
			}
		}

		protected void setWidth(int newWidth) {
			assert newWidth > 0;
			if (width != newWidth) {
				width = newWidth;
				textLayout.setWidth(newWidth);
				layoutDirty = true;
			}
		}

		protected Rectangle getTextBounds() {
			checkDirty();
			return textLayout.getBounds();
		}

		protected void setSelected(boolean newSelectionValue) {
			if (newSelectionValue != selected) {
				selected = newSelectionValue;
				selectionDirty = true;
			}
		}
		
		public void setCompressPath(boolean compressPath) {
			if (this.compressPath != compressPath) {
				this.compressPath = compressPath;
				layoutDirty = true;
			}
		}

		private void checkDirty() {
			assert width > 0;
			if (layoutDirty) {
				if(compressPath) {
					verifyPathLength();
				}
				constructTextLayout();
				layoutDirty = false;
				// Rebuilding sets new text, so styles are reapplied afterwards even when the
				// selection did not change.
				selectionDirty = true;
			}
			if (selectionDirty) {
				refreshTextStyles(selected ? selectedStyles : plainStyles);
				selectionDirty = false;
			}
		}

		private void verifyPathLength() {
			assert compressPath;
			// Extents and path pieces are computed once from the original titles, because
			// doCompressPath overwrites the Path title and measuring again would see the already
			// shortened path.
			if(totalExtent == 0){
				calculateTextExtents();
			}
			if (pathExtent > 0) {
				if(pathElements == null){
					buildPathElements();
				}
				doCompressPath();
			}
		}

		private void calculateTextExtents() {
			pathExtent = getWidth(Title.Path, titles, gc);
			totalExtent = pathExtent + getWidth(Title.PreName, titles, gc) + getWidth(Title.ShortName, titles, gc) + getWidth(Title.PostName, titles, gc);
		}

		public int getWidth(Title titlePart, String[] titles, GC gc) {
			String title = titles[titlePart.ordinal()];
			return title == null ? 0 : gc.textExtent(title, 0).x;
		}

		private void buildPathElements() {
			String path = Title.Path.getTitle(titles);
			// StringTokenizer treats each character of the separator as a delimiter; tokens are
			// stored from last to first, so path "a.b.c" with separator "." gives [c., b., a.].
			StringTokenizer st = new StringTokenizer(path, pathSeparator);
			int countTokens = st.countTokens();
			if(countTokens == 0){
				// A non-empty path made only of separator characters yields no tokens and is kept
				// whole as one element.
				if(path != null && path.length() > 0){
					pathElements = new String[] { path };
					pathElementsExtents = new int[] { gc.textExtent(path, 0).x };
				}else{
					pathElements = new String[0];
					pathElementsExtents = new int[0];
				}
			}else{
				pathElements = new String[countTokens];
				pathElementsExtents = new int[pathElements.length];
				for (int index = pathElements.length - 1; index >= 0; index--) {
					pathElements[index] = st.nextToken() + pathSeparator;
					pathElementsExtents[index] = gc.textExtent(pathElements[index], 0).x;
				}
			}
		}

		private void doCompressPath() {
			// Starts from the width of all non-path titles plus the ellipsis, then adds pieces
			// nearest the name while the sum stays below width. Example: width 100, other titles
			// 60, ellipsis 10, pieces of 15 each: c. gives 85 and is kept, b. gives 100 and stops
			// the loop, so the path becomes "...c.".
			int currentLength =  totalExtent - pathExtent + ellipsisExtent;
			int pathElementIndex = 0;
			StringBuilder sb = new StringBuilder();
			while(pathElementIndex < pathElementsExtents.length){
				currentLength += pathElementsExtents[pathElementIndex];
				if(currentLength >= width){
					break;
				}
				sb.insert(0, pathElements[pathElementIndex++]);
			}
			// The ellipsis is prefixed only when some pieces were dropped, though its width was
			// reserved in either case.
			if(pathElementIndex < pathElementsExtents.length){
				sb.insert(0, ELLIPSIS);
			}
			Title.Path.setTitle(titles, sb.toString());
		}

		private void refreshTextStyles(TextStyles currentStyles) {
			// Segment entries are inclusive end offsets: [0] ends the prefix and its following
			// space, or is -1 without a prefix; [1] ends the path; [2] ends the short name and its
			// following space; [3] is the text length.
			if (textSegments[0] >= 0) { // prefix
				textLayout.setStyle(currentStyles.getDecorationsStyle(), 0, textSegments[0]);
			}
			if (textSegments[0] + 1 <= textSegments[1]) { // path
				textLayout.setStyle(currentStyles.getPathStyle(), textSegments[0] + 1, textSegments[1]);
			}
			if (textSegments[1] + 1 <= textSegments[2]) { // short name
				textLayout.setStyle(currentStyles.getNameStyle(), textSegments[1] + 1, textSegments[2]);
			}
			if (textSegments[2] + 1 <= textSegments[3]) { // postfix
				textLayout.setStyle(currentStyles.getDecorationsStyle(), textSegments[2] + 1, textSegments[3]);
			}
		}

		private void constructTextLayout() {
			StringBuilder sb = new StringBuilder();
			String preName = Title.PreName.getTitleNotEmpty(titles);
			String path = Title.Path.getTitleNotEmpty(titles);
			String shortName = Title.ShortName.getTitleNotEmpty(titles);
			String postName = Title.PostName.getTitleNotEmpty(titles);
			// Example: prefix "<a>", path "x.", name "Foo", postfix "[1]" give "<a> x.Foo [1]",
			// with startName 4, pathEnd 6 and endName 10, so the segments become 3, 5, 9 and 13.
			int startName = 0, pathEnd = 0, endName = 0;
			boolean added = false;
			if (preName != null) {
				sb.append(preName);
				added = true;
				endName = startName = preName.length() + 1;
			}
			if (shortName != null) {
				if (added) {
					sb.append(' ');
				} else {
					added = true;
				}
				// The path is shown only together with a short name and is glued to it without a
				// space.
				if (path != null) {
					sb.append(path);
					endName += path.length();
					pathEnd = endName;
				}
				sb.append(shortName);
				endName += shortName.length() + 1;
			}
			if (postName != null) {
				if (added) {
					sb.append(' ');
				}
				sb.append(postName);
			}
			String finalTitle = sb.toString();
			textLayout.setText(finalTitle);
			if (startName > 1) { // prefix
				textSegments[0] = startName - 1;
			} else {
				textSegments[0] = -1;
			}
			// Without a path, the name style starts right after the prefix segment.
			if (endName > startName + 1) { // path and short title
				if (pathEnd > 0) {
					textSegments[1] = pathEnd - 1;
					textSegments[2] = endName - 1;
				} else {
					textSegments[1] = textSegments[0];
					textSegments[2] = endName - 1;
				}
			}
			textSegments[3] = finalTitle.length(); // postfix
		}

		public void dispose() {
			if (!textLayout.isDisposed()) {
				textLayout.dispose();
			}
		}

		public void drawIcon(GC gc, int x, int y) {
			if (image != null) {
				gc.drawImage(image, x, y);
			}
		}

		public void drawText(GC gc, int x, int y) {
			checkDirty();
			if (selected) {
				Color current = gc.getBackground();
				gc.setBackground(selectionBackgroundColor);
				Rectangle backgroundRect = textLayout.getBounds();
				assert backgroundRect.x == 0;
				assert backgroundRect.y == 0;
				// The rectangle is moved up and left by SELECTION_BG_GAP and grown by 4 pixels in
				// each dimension around the text.
				backgroundRect.x = x - SELECTION_BG_GAP; // seems to be taken as zero by layout
				backgroundRect.y = y - SELECTION_BG_GAP;
				backgroundRect.height = backgroundRect.height + 4;
				if (textLayout.getLineCount() == 1) {
					backgroundRect.width = textLayout.getLineBounds(0).width + 4; // layout width is set to maximum
				} else {
					backgroundRect.width = backgroundRect.width + 4;
				}
				gc.fillRectangle(backgroundRect);
				gc.setBackground(current);
			}
			textLayout.draw(gc, x, y);
		}
	}

	public int measureHeight(INavigatorObject element, int currentWidth) {
		// The first measurement creates the item with path compression on; later ones only refresh
		// its selection state.
		VisualItem vi = (VisualItem) element.getVisualData();
		if (vi == null) {
			vi = new VisualItem(element);
			vi.setCompressPath(true);
		} else {
			vi.setSelected(element.isSelected());
		}
		int offset = HORIZONTAL_GAP + element.getLevel() * INDENT_WIDTH;
		int xLoc = offset + ImageSize.Small.getWidth() + ICON_TO_TEXT_GAP;
		// The text width is what remains right of the indent, the small icon and the gap; Math.max
		// keeps it at 1 or more because setWidth asserts a positive width.
		vi.setWidth(Math.max(1, currentWidth - xLoc));
		Rectangle textSize = vi.getTextBounds();
		// Example: a text 15 pixels high beside a 16-pixel icon gives 2 + 16 = 18.
		int height = 2 + Math.max(textSize.height, ImageSize.Small.getHeight());
		return height;
	}

	public void paint(Event event, INavigatorObject element) {
		// Items of a disabled pane are drawn at alpha 120, which needs an advanced GC.
		boolean enabled = ((NavigatorPaneItem) event.widget).getParent().isEnabled();
		if (!enabled) {
			if (!event.gc.getAdvanced()) {
				event.gc.setAdvanced(true);
			}
			event.gc.setAlpha(120);
		}
		// Relies on measureHeight having attached a VisualItem to the element; paint never creates
		// one.
		VisualItem vi = (VisualItem) element.getVisualData();
		vi.setSelected(element.isSelected());
		int offset = HORIZONTAL_GAP + element.getLevel() * INDENT_WIDTH;
		vi.drawIcon(event.gc, offset, VERTICAL_GAP);
		int xLoc = offset + ImageSize.Small.getWidth() + ICON_TO_TEXT_GAP;
		vi.drawText(event.gc, xLoc, VERTICAL_GAP);
	}

	/**
	 * Releases only the shared measuring GC.
	 */
	public void dispose() {
		if (gc != null && !gc.isDisposed()) {
			gc.dispose();
		}
	}
}

// Stand-in for Zest 1.x: org.eclipse.zest.core.viewers.internal.ZoomManager, written from the callers in com.lanrira.studio.tools.
package org.eclipse.zest.core.viewers.internal;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScalableFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Zooms a scalable figure shown in a viewport. Zoom texts are percentages ("100%") or "Page", which
 * fits the figures on the pane's layers (with the origin) into the viewport; "Page" stays the zoom
 * text until another zoom is set.
 */
public class ZoomManager {
	public static final String FIT_PAGE = "Page";

	private static final String[] ZOOM_LEVELS = { FIT_PAGE, "25%", "50%", "75%", "100%", "150%", "200%", "400%" };
	private static final double MIN_ZOOM = 0.05;
	private static final double MAX_ZOOM = 10;
	private static final int PAGE_MARGIN = 10;

	private final ScalableFigure pane;
	private final Viewport viewport;
	private boolean fitPage = false;

	public ZoomManager(ScalableFigure pane, Viewport viewport) {
		this.pane = pane;
		this.viewport = viewport;
	}

	public static String[] getZoomLevelsAsText() {
		return ZOOM_LEVELS.clone();
	}

	public double getZoom() {
		return pane.getScale();
	}

	public void setZoom(double zoom) {
		fitPage = false;
		applyZoom(zoom);
	}

	public String getZoomAsText() {
		return fitPage ? FIT_PAGE : Math.round(getZoom() * 100) + "%";
	}

	/** "Page" or a percentage such as "150%" or "150"; other texts are ignored. */
	public void setZoomAsText(String text) {
		if (text == null) return;
		String zoomText = text.trim();
		if (FIT_PAGE.equalsIgnoreCase(zoomText)) {
			fitPage = true;
			applyZoom(getFitPageZoom());
			viewport.setViewLocation(0, 0);
			return;
		}
		if (zoomText.endsWith("%")) zoomText = zoomText.substring(0, zoomText.length() - 1).trim();
		try {
			setZoom(Double.parseDouble(zoomText) / 100);
		} catch (NumberFormatException e) {
			// not a zoom text
		}
	}

	/** The zoom at which the origin and all figures on the pane's layers fit into the viewport. */
	public double getFitPageZoom() {
		Rectangle extent = new Rectangle(0, 0, 0, 0);
		boolean empty = true;
		for (Object layer : pane.getChildren()) {
			for (Object child : ((IFigure) layer).getChildren()) {
				extent.union(((IFigure) child).getBounds());
				empty = false;
			}
		}
		Rectangle available = viewport.getClientArea();
		if (empty || available.width <= 0 || available.height <= 0) return 1;
		double width = extent.right() + PAGE_MARGIN;
		double height = extent.bottom() + PAGE_MARGIN;
		return Math.min(available.width / width, available.height / height);
	}

	private void applyZoom(double zoom) {
		pane.setScale(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
	}
}

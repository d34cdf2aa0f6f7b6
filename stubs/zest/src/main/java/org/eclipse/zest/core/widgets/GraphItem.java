// Stand-in for Zest 1.x: org.eclipse.zest.core.widgets.GraphItem, written from the callers in com.lanrira.studio.tools.
package org.eclipse.zest.core.widgets;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.IFigure;

/**
 * Common part of the items of a Graph: a text, keyed data slots and a disposed state.
 */
public abstract class GraphItem {
	private final Map<String, Object> data = new HashMap<String, Object>();
	private String text = "";
	private boolean disposed = false;

	public Object getData(String key) {
		return data.get(key);
	}

	public void setData(String key, Object value) {
		data.put(key, value);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	public boolean isDisposed() {
		return disposed;
	}

	/** Removes the item from its graph; a second call does nothing. */
	public void dispose() {
		if (!disposed) {
			disposed = true;
			release();
		}
	}

	/** Removes the item's figure and its references from the graph. */
	protected abstract void release();

	/** The figure that draws this item. */
	public abstract IFigure getFigure();

	/** Redraws the item after a change of its selection state. */
	abstract void refreshColors();

	public String toString() {
		return getClass().getSimpleName() + " {" + text + "}";
	}
}

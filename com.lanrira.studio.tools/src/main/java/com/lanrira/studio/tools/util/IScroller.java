package com.lanrira.studio.tools.util;

import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Slider;

/**
 * Scrolls a widget along an axis so that a content position comes to one side of the visible area.
 */
public interface IScroller {

	/**
	 * The scroll direction; picks the bar of that axis (which may be null).
	 */
	enum Axis {
		Horizontal, Vertical;

		public ScrollBar getScrollBar(ScrollBar horizontal, ScrollBar vertical) {
			return this == Horizontal ? horizontal : vertical;
		}

		public Slider getSlider(Slider horizontal, Slider vertical) {
			return this == Horizontal ? horizontal : vertical;
		}
	}

	/**
	 * The side of the visible area the position is scrolled to. Callers pass the wanted selection
	 * itself (Integer.MAX_VALUE means the end), so the position is the selection.
	 */
	enum Side {
		Left, Up, Down;

		public int positionToSelection(int position, ScrollBar scrollBar) {
			return position;
		}

		public int positionToSelection(int position, Slider slider) {
			return position;
		}
	}

	void scroll(Axis axis, Side side, int position);
}

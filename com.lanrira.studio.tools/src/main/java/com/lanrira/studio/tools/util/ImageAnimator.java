package com.lanrira.studio.tools.util;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Animates image frames (e.g. of an animated GIF) in the middle of a composite. The animation
 * appears only after the initial delay, so short operations show nothing. start and stop may be
 * called repeatedly and from any thread; null frames animate nothing.
 */
public class ImageAnimator {

	/** Frame delay used when a frame gives none, in millis. */
	private static final int DEFAULT_FRAME_DELAY = 100;

	private final Composite widget;
	private final ImageData[] frames;
	private Image[] images = null;
	private int frameIndex = 0;

	/** Incremented by each start and stop, so timers of an earlier run end themselves. */
	private int generation = 0;
	private PaintListener painter = null;

	public ImageAnimator(Composite widget, ImageData[] frames) {
		this.widget = widget;
		this.frames = frames;
		widget.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				generation++;
				disposeImages();
			}
		});
	}

	/**
	 * Millis between start and the first frame.
	 */
	public long getInitialDelay() {
		return 0;
	}

	public void start() {
		runInUI(new Runnable() {
			public void run() {
				generation++;
				if (frames != null && frames.length > 0) {
					frameIndex = 0;
					final int runGeneration = generation;
					widget.getDisplay().timerExec((int) getInitialDelay(), new Runnable() {
						public void run() {
							showFrame(runGeneration);
						}
					});
				}
			}
		});
	}

	public void stop() {
		runInUI(new Runnable() {
			public void run() {
				generation++;
				if (painter != null) {
					widget.removePaintListener(painter);
					painter = null;
					widget.redraw();
				}
			}
		});
	}

	private void showFrame(final int runGeneration) {
		if (runGeneration != generation || widget.isDisposed()) {
			return;
		}
		if (painter == null) {
			painter = new PaintListener() {
				public void paintControl(PaintEvent e) {
					paintFrame(e);
				}
			};
			widget.addPaintListener(painter);
		}
		widget.redraw();
		int delay = frames[frameIndex].delayTime * 10;
		widget.getDisplay().timerExec(delay > 0 ? delay : DEFAULT_FRAME_DELAY, new Runnable() {
			public void run() {
				if (runGeneration == generation) {
					frameIndex = (frameIndex + 1) % frames.length;
					showFrame(runGeneration);
				}
			}
		});
	}

	private void paintFrame(PaintEvent e) {
		if (images == null) {
			images = new Image[frames.length];
		}
		if (images[frameIndex] == null) {
			images[frameIndex] = new Image(widget.getDisplay(), frames[frameIndex]);
		}
		Rectangle area = widget.getClientArea();
		ImageData first = frames[0];
		int x = area.x + (area.width - first.width) / 2 + frames[frameIndex].x;
		int y = area.y + (area.height - first.height) / 2 + frames[frameIndex].y;
		e.gc.drawImage(images[frameIndex], x, y);
	}

	private void disposeImages() {
		if (images != null) {
			for (Image image : images) {
				if (image != null) {
					image.dispose();
				}
			}
			images = null;
		}
	}

	private void runInUI(Runnable runnable) {
		if (widget.isDisposed()) {
			return;
		}
		Display display = widget.getDisplay();
		if (Display.getCurrent() == display) {
			runnable.run();
		} else {
			display.asyncExec(new Runnable() {
				public void run() {
					if (!widget.isDisposed()) {
						runnable.run();
					}
				}
			});
		}
	}
}

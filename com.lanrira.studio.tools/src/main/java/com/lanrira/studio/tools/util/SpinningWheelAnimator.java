/*
 * Runs an ImageAnimator over the frames of a spinning-wheel GIF, which are loaded once into a
 * static array shared by all instances. Animators given a group id are tracked in a static map
 * from that id to the animators started in the group. start stops and forgets every started
 * animator in the group before adding itself, and stop on any member stops all of them. Animators
 * without a group start and stop on their own.
 */
package com.lanrira.studio.tools.util;

import com.lanrira.studio.tools.common.ToolsImageProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Composite;

public class SpinningWheelAnimator extends ImageAnimator {

    private static final Log logger = LogFactory.getLog(SpinningWheelAnimator.class);

    private static ImageData[] spinningWheelImageData = null;

    /**
     * ConcurrentHashMap keeps the map itself consistent; the lists inside it are read and changed
     * only inside blocks synchronized on the group id.
     */
    private static Map<String, List<SpinningWheelAnimator>> startedAnimators =
            new ConcurrentHashMap<String, List<SpinningWheelAnimator>> ();

    private final String groupId;

    public SpinningWheelAnimator(Composite widget, String groupId) {
        // The GIF frames are loaded once and then shared. A failed load is logged and passes null
        // image data.
        super(widget, getImageData());
        this.groupId = groupId;
        if (this.groupId != null) {
            initGroup ();
        }
    }

    public SpinningWheelAnimator(Composite widget) {
        this (widget, null);
    }

    private void initGroup () {
        assert groupId != null;
        // The check and the put run in one synchronized block, so an existing list for the id is
        // reused rather than replaced.
        synchronized (groupId) {
            List<SpinningWheelAnimator> currentList = startedAnimators.get(groupId);
            if (currentList == null) {
                currentList = new LinkedList<SpinningWheelAnimator>();
                startedAnimators.put(groupId, currentList);
            }
        }
    }

    /**
     * Re-declaring the protected makeImageFileURL in a nested class lets getImageData call it from
     * this package.
     */
    private static class MyToolsImageProvider extends ToolsImageProvider {
        @Override
        protected URL makeImageFileURL (String imageFileName, String extension) {
            return super.makeImageFileURL (imageFileName, extension);
        }
    }

    private static ImageData[] getImageData() {
        // A failed load leaves the field null, so the next construction tries to load again.
        if (spinningWheelImageData == null) {
            InputStream stream = null;
            try {
                final MyToolsImageProvider imageProvider = new MyToolsImageProvider ();
                final URL imageFileURL =
                        imageProvider.makeImageFileURL ("etool16/spinning-wheel", "gif");

                stream = imageFileURL.openStream();
                ImageLoader imageLoader = new ImageLoader();
                // ImageLoader.load returns one ImageData per GIF frame, which become the animation
                // frames.
                spinningWheelImageData = imageLoader.load(stream);
            } catch (Throwable t) {
                logger.warn("Failed to load spinning wheel image", t);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // the image data is already loaded or the failure was logged
                    }
                }
            }
        }
        return spinningWheelImageData;
    }

    @Override
    public long getInitialDelay() {
        // Value reported to ImageAnimator as the delay before animating.
        return 150;
    }

    /** {@inheritDoc}
     * Will stop other started animators in this group, if any.
     * @see ImageAnimator#start()
     */
    @Override
    public void start() {
        if (groupId != null) {
            // stop all other animators
            stopAllAnimatorsInGroup();
            addToStartedAnimators(); // has to be here, because my own stopAllAnimatorsInGroup()
        }                            // removes all animators from list
        super.start();
    }

    private void addToStartedAnimators () {
        synchronized (groupId) {
            List<SpinningWheelAnimator> currentList = startedAnimators.get(groupId);
            // The list is always present here because the constructor ran initGroup for the same
            // id.
            currentList.add (this);
        }
    }

    /** {@inheritDoc}
     * Will stop all animators in this group, if any.
     * @see ImageAnimator#stop()
     */
    @Override
    public void stop() {
        if (groupId != null) {
            // Once this animator has been started it is in the list, so stopping the group stops
            // it too.
            stopAllAnimatorsInGroup ();
        } else {
            super.stop();
        }
    }

    private void stopAllAnimatorsInGroup() {
        synchronized (groupId) {
            List<SpinningWheelAnimator> currentList = startedAnimators.get (groupId);
            for (SpinningWheelAnimator animator : currentList) {
                // doStop goes straight to ImageAnimator.stop; calling the overridden stop here
                // would re-enter this method and clear the list while it is being iterated.
                animator.doStop ();
            }
            // Clearing the list means a later start in the group does not stop animators that are
            // already stopped.
            currentList.clear ();
        }
    }

    private void doStop () {
        super.stop ();
    }
}

/*
 * Contract for views that display a selection of navigator objects.
 */
package com.lanrira.studio.tools.visualizer.view;

import com.lanrira.studio.tools.navigator.model.INavigatorObject;

import java.util.List;

public interface IObjectsVisualizer {
    void visualize(List<INavigatorObject> selection);
}

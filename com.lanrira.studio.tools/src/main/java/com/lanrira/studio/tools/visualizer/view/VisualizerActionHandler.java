/*
 * Builds and edits a Zest graph from navigator objects: setGraphContents and focusOnSelection
 * clear the graph and seed root nodes, and expanding a node adds its related objects as neighbour
 * nodes joined by connections. Each user expansion pushes an UndoExpandAction which, while it is
 * on top of the undo stack, collects the nodes and connections created plus a snapshot of earlier
 * node positions, so undo can dispose exactly those and restore the layout. lastFocus remembers
 * the seeded objects so refreshGraphContents can rebuild after the model changes. The enabled flag
 * gates every public method that changes contents, and listeners get the node count after each
 * change.
 */
package com.lanrira.studio.tools.visualizer.view;

import com.lanrira.studio.core.utils.UniqueList;
import com.lanrira.studio.tools.navigator.model.ComponentAdapter;
import com.lanrira.studio.tools.navigator.model.IHierarchicalObjectAdapter;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;
import com.lanrira.studio.tools.navigator.model.IResourceAdapter;
import com.lanrira.studio.tools.navigator.model.InvocationVnodeAdapter;
import com.lanrira.studio.tools.navigator.model.SearchAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.zest.core.viewers.internal.ZoomManager;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphItem;
import org.eclipse.zest.core.widgets.GraphNode;

public class VisualizerActionHandler implements IVisualizerActionHandler
{
	private static final String EXPAND_ACTION_TEXT = "Expand ";
	private final transient Log logger = LogFactory.getLog(getClass());
    /**
     * Zoom texts compared with ZoomManager's current text; "Page" is kept across layouts, "100%"
     * is forced on a full rebuild.
     */
    private static final String ZOOM_PAGE = "Page";
    private static final String ZOOM_100 = "100%";
    
    private VisualizerGraph graphControl = null;
    private ZoomManager zoomManager = null;
    private boolean enabled = true;
    private final IVisualizerGraphController graphController;
    private final IVisualizerGraphHighlighter graphHighlighter;
    /**
     * An action on the undo stack moves to redoActions when undone; both stacks are emptied
     * whenever the graph is cleared, because their actions hold nodes of the old graph.
     */
    private final Stack<UndoAction> undoActions = new Stack<UndoAction>();
    private final Stack<UndoAction> redoActions = new Stack<UndoAction>();
    /**
     * Objects used to seed the graph last time; null or empty means there is nothing to rebuild in
     * refreshGraphContents.
     */
    private List<INavigatorObject> lastFocus = null;
    private final List<IVisualizerGraphListener> listeners = new ArrayList<IVisualizerGraphListener>();;

    public VisualizerActionHandler(VisualizerGraphViewer graphViewer)
    {
        graphControl = graphViewer.getGraphControl();
        zoomManager = graphViewer.getZoomManager();
        // Layout is deferred so adding many nodes doesn't trigger a layout each time; refreshGraph
        // applies it once at the end.
        graphControl.setLayoutDeferred(true);
        graphHighlighter = new VisualizerGraphHighlighter(graphControl);
        graphController = new VisualizerGraphController(graphControl);
        graphControl.setPostLayoutListener(new Runnable()
        {
            public void run()
            {
                if (zoomManager != null)
                {
                    String zoom = zoomManager.getZoomAsText();
					// When the view is in fit-to-page zoom, setting "Page" again after layout
					// refits the zoom to the new node positions.
					if (ZOOM_PAGE.equals(zoom))
                    {
                        zoomManager.setZoomAsText(ZOOM_PAGE);
                    }
                }
            }
        });
    }
    
    public void addListener(IVisualizerGraphListener listener)
    {
        listeners.add(listener);
    }

    public void setGraphContents(final List<INavigatorObject> objects)
    {
        // Even when ignoring the call, listeners are notified with the current node count so their
        // state stays in step.
        if (graphControl.isDisposed())
        {
            logger.warn("Setting graph contents for a disposed graph, ignoring");
            fireGraphModified();
            return;
        }
        if (!enabled)
        {
            fireGraphModified();
            return;
        }
        
        // Clearing also empties both undo stacks, so nodes added while seeding are recorded by no
        // undo action and can't be undone.
        doClearGraph();
        
        // An empty list leaves the graph cleared and lastFocus unchanged.
        int size = objects.size();
        if (size == 0)
        {
            // Do nothing
        }
        else if (size == 1)
        {
            INavigatorObject firstElement = ensureValid(objects.get(0));
            if (firstElement != null)
            {
                lastFocus = new ArrayList<INavigatorObject>(1);
                lastFocus.add(firstElement);
                addFirstObject(firstElement, null);
            }
            else
            {
                lastFocus = null;
            }
            
        }
        else
        {
        	// lastFocus gets a new list rather than being mutated, so passing lastFocus itself as
        	// objects (as refreshGraphContents does) stays consistent while looping.
        	lastFocus = new ArrayList<INavigatorObject>(size);
            for (int i = 0; i < size; i++)
            {
                INavigatorObject currentObject = objects.get(i);
                INavigatorObject nextObject = (i + 1 < size) ? objects.get(i + 1) : null;
                
                // A resource immediately followed by a component is skipped in favour of that
                // component; for [R, C, X], R is dropped and C and X are processed.
                if ((currentObject instanceof IResourceAdapter) && (nextObject instanceof ComponentAdapter))
                {
                    continue;
                }
                
                INavigatorObject validElement = ensureValid(currentObject);
                if (validElement == null)
                {
                    continue;
                }
                
                lastFocus.add(validElement);
                // The first object that produces nodes becomes a root; if it adds none (a
                // SearchAdapter, or a resource without components) the next object is also treated
                // as a root.
                if (graphControl.getNodes().isEmpty())
                {
                    addFirstObject(validElement, null);
                }
                else
                {
                    // Later objects appear only if they or an ancestor are already in the graph;
                    // either way they are kept in lastFocus.
                    addConsequtiveObject(validElement);
                }
            }
        }
        
        refreshGraph(true);
        
        fireGraphModified();
    }

    private INavigatorObject ensureValid(INavigatorObject currentObject)
    {
        // Valid objects pass through unchanged; invalid ones are replaced by recover(), whose
        // result may be null, so callers check for null.
        return (currentObject == null) ? null : (currentObject.isValid()) ? currentObject : currentObject.recover();
    }
    
    private void fireGraphModified()
    {
        int nodesCount = graphControl.getNodes().size();
        for (IVisualizerGraphListener listener : listeners)
        {
            listener.graphModified(nodesCount);
        }
    }

    private void refreshGraph(boolean resetZoom)
    {
        graphControl.applyLayout();
        if (zoomManager != null)
        {
        	String zoom = zoomManager.getZoomAsText();
			if (resetZoom && !ZOOM_100.equals(zoom))
            {
                zoomManager.setZoomAsText(ZOOM_100);
            }
        }
    }

    /**
     * Returns whether the object ended up in the graph. If it isn't found and has a parent, the
     * parent is added recursively and expanded, which adds this object as a child, and the lookup
     * is retried. Example: O with parent P already shown unexpanded: the first lookup for O fails,
     * P is found and expanded, adding O, and O is then found and expanded. Returns false when no
     * ancestor is in the graph.
     */
    private boolean addConsequtiveObject(INavigatorObject navigatorObject)
    {
        boolean result = addConsequtiveObjectFlat(navigatorObject);
        
        if (!result && (navigatorObject instanceof IHierarchicalObjectAdapter))
        {
            IHierarchicalObjectAdapter parentObject = ((IHierarchicalObjectAdapter) navigatorObject).getParentObject();
            if (parentObject != null)
            {
                if (addConsequtiveObject(parentObject))
                {
                    result = addConsequtiveObjectFlat(navigatorObject);
                }
            }
        }
        
        return result;
    }
    
    private boolean addConsequtiveObjectFlat(INavigatorObject navigatorObject)
    {
        boolean result = false;
        
        // The cast requires an IObjectAdapter; any other object throws here.
        GraphNode nextNode = graphController.findNodeForObject((IObjectAdapter)navigatorObject);
        if (nextNode != null)
        {
            if (!graphController.isNodeExpanded(nextNode))
            {
                // Expansion without layout; setGraphContents applies layout once after all objects
                // are added. The check matters because doExpandNode asserts the node isn't
                // expanded yet.
                doExpandNode(nextNode, false);
            }
            result = true;
        }
        return result;
    }
    
    private void addFirstObject(INavigatorObject firstElement, Point point)
    {
        if (firstElement instanceof IResourceAdapter)
        {
            addResourceMainComponents((IResourceAdapter) firstElement);
        }
        else if (firstElement instanceof SearchAdapter)
        {
            // Do nothing
        }
        else
        {
            // point, when given, is the node's location before a refocus, so focusing keeps nodes
            // where the user saw them.
            GraphNode firstNode = addObject((IObjectAdapter)firstElement);
            if (point != null)
            {
                firstNode.setLocation(point.x, point.y);
            }
            doExpandNode(firstNode, false);
        }
    }

    /**
     * Pushes the main component of the resource to the graph control.
     * @param resourceAdapter The resource adapter to push
     */
    private void addResourceMainComponents(IResourceAdapter resourceAdapter)
    {
        List<? extends INavigatorObject> associatedObjects = resourceAdapter.getAssociatedObjects();
        if (associatedObjects == null || associatedObjects.isEmpty())
        {
            return;
        }
        addAssociatedObjects(associatedObjects);
    }

    /**
     * Components become expanded nodes, nested resources are descended through their sub-objects,
     * and anything else is only logged.
     */
    private void addAssociatedObjects(List<? extends INavigatorObject> associatedObjects)
    {
        for (INavigatorObject object : associatedObjects)
        {
            if (object instanceof ComponentAdapter)
            {
                GraphNode newNode = addObject((ComponentAdapter) object);
                if (newNode != null)
                {
                    doExpandNode(newNode, false);
                }
            }
            else if (object instanceof IResourceAdapter)
            {
                List<? extends INavigatorObject> subObjects = object.getSubObjects();
                if (subObjects != null)
                {
                    addAssociatedObjects(subObjects);
                }
            }
            else
            {
                logger.warn("Got non-ComponentAdapter from resource: " + object);
            }
        }
    }

    /**
     * Returns the existing node for the object, so each object is shown once; only newly created
     * nodes are recorded in the undo action on top of the stack, so undo disposes only what that
     * expansion created.
     */
    private GraphNode addObject(IObjectAdapter navigatorObject)
    {
        IObjectAdapter validObject = null;
        if (navigatorObject instanceof INavigatorObject)
        {
        	// Objects that are also navigator objects are validated or recovered before lookup, so
        	// the node is keyed by the current object.
        	validObject = (IObjectAdapter)ensureValid(navigatorObject);
        }
        else
        {
            validObject = navigatorObject;
        }
        
        GraphNode result = graphController.findNodeForObject(validObject);
        if (result == null)
        {
            result = graphController.createNode(validObject);
            UndoAction currentUndoAction = getCurrentUndoAction();
            if (currentUndoAction != null)
            {
                currentUndoAction.addNode(result);
            }
        }
        return result;
    }
    
    public void expandNode(GraphNode node)
    {
        expandNode(node, true);
        fireGraphModified();
    }

    /**
     * clearRedo is true for user expansions, since a new action invalidates the redo history; redo
     * passes false so remaining redo entries survive.
     */
    private void expandNode(GraphNode node, boolean clearRedo)
    {
        UndoAction action = null;
        try
        {
            if (!enabled || graphController.isNodeExpanded(node))
            {
                return;
            }
            
            if (clearRedo)
            {
                redoActions.clear();
            }
            
            // The action is created before expanding so its layout snapshot holds positions from
            // before the new nodes, and pushed first so addObject and addRelatedObject record into
            // it through getCurrentUndoAction.
            action = new UndoExpandAction(node);
            undoActions.push(action);
            
            doExpandNode(node, true);
        }
        // CHECKSTYLE:OFF
        catch (Throwable t)
        {
            // Failures are logged and not propagated; the partial expansion and its undo entry are rolled back.
            logger.error("Expand failed", t);
            // Rolls back only if the failed action is still on top, disposing whatever it had
            // recorded.
            if (action != null && !undoActions.isEmpty() && undoActions.peek() == action)
            {
                undoActions.pop();
                try
                {
                    action.undo();
                }
                catch (Throwable rollbackFailure)
                {
                    logger.error("Rolling back the failed expansion failed", rollbackFailure);
                }
            }
        }
        // CHECKSTYLE:ON
    }

    private void doExpandNode(GraphNode node, boolean applyLayout)
    {
        assert (!graphController.isNodeExpanded(node));
        if (logger.isTraceEnabled()) logger.trace("Expanding node: " + node);
        
        // Child objects depend on the node's type: a component contributes the sub-objects of its
        // single associated component, and nothing if it has zero or several associated objects or
        // the one is not a component; an invocation contributes its associated objects; others
        // contribute sub-objects, falling back to associated objects only when sub-objects is
        // null, not when it is empty.
        IObjectAdapter navigatorObject = graphController.getObjectAdapter(node);
        
        List<? extends INavigatorObject> addedObjects = null;
        if (navigatorObject instanceof ComponentAdapter)
        {
            List<? extends INavigatorObject> associated = navigatorObject.getAssociatedObjects();
            if ((associated != null) && (associated.size() == 1)) 
            {
                INavigatorObject firstItem = associated.get(0);
                if (firstItem instanceof ComponentAdapter)
                {
                    addedObjects = firstItem.getSubObjects();
                }
            }
        }
        else if (navigatorObject instanceof InvocationVnodeAdapter)
        {
            addedObjects = navigatorObject.getAssociatedObjects();
        }
        else
        {
            addedObjects = navigatorObject.getSubObjects();
            if (addedObjects == null)
            {
                addedObjects = navigatorObject.getAssociatedObjects();
            }
        }
        
        if (addedObjects != null && !addedObjects.isEmpty())
        {
            for (INavigatorObject addedObject : addedObjects)
            {
                if (addedObject instanceof IObjectAdapter)
                {
                    addRelatedObject(node, (IObjectAdapter) addedObject);
                }
                else
                {
                    logger.warn("Adding node of wrong type: " + addedObject);
                }
            }
        }
        
        // Marked expanded even when nothing was added, so the node isn't expanded again.
        graphController.setNodeExpanded(node, true);
        
        // Only user expansions lay out here; seeding lays out once at the end.
        if (applyLayout) refreshGraph(false);
        
        if (logger.isTraceEnabled()) logger.trace("Finished expanding node, total nodes in graph: " + graphControl.getNodes().size());
    }

    private void addRelatedObject(GraphNode sourceNode, IObjectAdapter addedObject)
    {
    	
        IObjectAdapter sourceNodeObject = graphController.getObjectAdapter(sourceNode);
        // A child equal to its parent would create a self-loop, so it is skipped.
        if(addedObject.equals(sourceNodeObject)) {
        	logger.error("Trying to add a node related to itself: " + addedObject);
        	return;
        }
  
        // Add node
        GraphNode newNode = addObject(addedObject);
        Point currLocation = newNode.getLocation();
        // Location (0, 0) is treated as not yet placed; the node starts at its parent's position
        // so layout grows it outward from there. An existing node that sits at the origin is moved
        // as well.
        if ((currLocation.x == 0) && (currLocation.y == 0))
        {
            currLocation = sourceNode.getLocation();
            newNode.setLocation(currLocation.x, currLocation.y);
        }
        
        // Add connection
        if (sourceNode == newNode)
        {
            if (logger.isTraceEnabled()) logger.trace("Skipping self connection in node: " + sourceNode);
        }
        else
        {
            GraphConnection newConnection = graphController.createConnection(sourceNode, newNode,addedObject);
            UndoAction currentUndoAction = getCurrentUndoAction();
            if (currentUndoAction != null)
            {
                currentUndoAction.addConnection(newConnection);
            }
        }
    }

    public void refreshSelectionHighlight()
    {
        List<GraphItem> selection = graphControl.getSelection();
        // Highlighting is rebuilt from scratch; only selected nodes are highlighted, and selected
        // connections are ignored.
        graphHighlighter.unhighlightAll();
        for (GraphItem selectedItem : selection)
        {
            if (selectedItem instanceof GraphNode)
            {
                graphHighlighter.highlightNodeConnections((GraphNode) selectedItem);
            }
        }
    }

    public void focusOnSelection()
    {
        if (!enabled)
        {
            return;
        }
        
        List<GraphItem> selection = graphControl.getSelection();
        if (selection == null || selection.size() <= 0)
        {
            return;
        }
        // add returns false for a duplicate object, so a location is kept only for new objects and
        // both lists stay index-aligned, which the assert below checks.
        List<INavigatorObject> objects = new UniqueList<INavigatorObject>();
        List<Point> originalLocations = new ArrayList<Point>();
        for (GraphItem graphItem : selection)
        {
            if (graphItem instanceof GraphNode)
            {
                INavigatorObject object = graphController.getObjectAdapter((GraphNode) graphItem);
                if (object != null && objects.add(object))
                {
                    originalLocations.add(((GraphNode) graphItem).getLocation());
                }
            }
        }
        if (objects != null && objects.size() > 0)
        {
            assert (objects.size() == originalLocations.size());
            // Each selected object becomes a root at its previous location, replacing the graph,
            // the undo history and lastFocus.
            doClearGraph();
            lastFocus = new ArrayList<INavigatorObject>();
            for (int index = 0; index < objects.size(); index++)
            {
                INavigatorObject validObject = ensureValid(objects.get(index));
                if (validObject != null)
                {
                    lastFocus.add(validObject);
                    addFirstObject(validObject, originalLocations.get(index));
                }
            }
            refreshGraph(true);
            fireGraphModified();
        }
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Unlike setGraphContents, a disposed or disabled graph returns here without notifying
     * listeners.
     */
    public void refreshGraphContents()
    {
        if (graphControl.isDisposed())
        {
            logger.warn("Setting graph contents for a disposed graph, ignoring");
            return;
        }
        if (!enabled)
        {
            return;
        }

        if (lastFocus != null && !lastFocus.isEmpty())
        {
            recoverLastFocus();
            // setGraphContents notifies listeners too, so this branch notifies them twice.
            setGraphContents(lastFocus);
        }
        else
        {
            doClearGraph();
        }
        
        fireGraphModified();
    }

    /**
     * Calls recover() on every entry, even valid ones, and stops at the first entry that can't be
     * recovered, dropping it and all later ones. Example: for [A, B, C] where B can't be
     * recovered, lastFocus becomes [A']. If the first fails, it becomes empty and the rebuild
     * clears the graph.
     */
    private void recoverLastFocus()
    {
        assert (lastFocus != null);
        assert (!lastFocus.isEmpty());
        
        if (logger.isTraceEnabled()) logger.trace("recoverLastFocus started, lastFocusSize: " + lastFocus.size());
        
        List<INavigatorObject> newFocus = new ArrayList<INavigatorObject>(lastFocus.size());
        for (INavigatorObject currentObject : lastFocus)
        {
            INavigatorObject recoveredObject = (currentObject != null) ? currentObject.recover() : null;
            if (recoveredObject == null)
            {
                break;
            }
            newFocus.add(recoveredObject);
        }
        
        lastFocus = newFocus;
        
        if (logger.isTraceEnabled()) logger.trace("recoverLastFocus finished, lastFocusSize: " + lastFocus.size());
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    private boolean canRedo()
    {
        return !redoActions.isEmpty();
    }

    private boolean canUndo()
    {
        return !undoActions.isEmpty();
    }

    /**
     * Returns the label of the next action, or null when none is available.
     */
    public String getRedoActionName()
    {
        return canRedo() ? redoActions.peek().getActionText() : null;
    }

    public String getUndoActionName()
    {
        return canUndo() ? undoActions.peek().getActionText() : null;
    }

    /**
     * The popped action re-expands its node through expandNode, which pushes a fresh action onto
     * the undo stack, so the popped one is dropped.
     */
    public void redo()
    {
        if (!enabled || !canRedo())
        {
            return;
        }
        UndoAction redoAction = redoActions.pop();
        redoAction.redo();
        fireGraphModified();
    }

    public void undo()
    {
        if (!enabled || !canUndo())
        {
            return;
        }
        
        // Undoing moves the action to the redo stack; a later user expansion empties that stack.
        UndoAction undoAction = undoActions.pop();
        undoAction.undo();
        redoActions.push(undoAction);
        
        fireGraphModified();
    }

    /**
     * History is cleared before the nodes go because its actions refer to them; selection is
     * cleared first so no highlight points at disposed items.
     */
    private void doClearGraph()
    {
        undoActions.clear();
        redoActions.clear();
        clearSelection();
        graphController.clearGraph();
    }

    private void clearSelection()
    {
        graphControl.setSelection(null);
        refreshSelectionHighlight();
    }
    
    /**
     * Returns the action on top of the undo stack, which collects new nodes and connections, or
     * null when nothing is being recorded.
     */
    private UndoAction getCurrentUndoAction()
    {
        UndoAction result = null;
        if (!undoActions.isEmpty())
        {
            result = undoActions.peek();
            assert (result != null);
        }
        return result;
    }
    
    /**
     * Records the nodes and connections created while it is on top of the undo stack, plus every
     * node's location at construction, so undo can remove exactly what was added and move the rest
     * back.
     */
    private abstract class UndoAction
    {
        private final List<GraphNode> addedNodes;
        private final List<GraphConnection> addedConnections;
        private final Map<GraphNode, Point> nodeLocations;
        
        private UndoAction()
        {
            addedNodes = new ArrayList<GraphNode>();
            addedConnections = new ArrayList<GraphConnection>();
            nodeLocations = new HashMap<GraphNode, Point>();
            
            saveLayout();
        }

        protected abstract String getActionText();

        private void saveLayout()
        {
            List<GraphNode> nodes = graphControl.getNodes();
            for (GraphNode node : nodes)
            {
                Point nodeLocation = node.getLocation();
                // A copy is stored instead of the returned Point, so the snapshot doesn't depend
                // on whether getLocation returns a shared object.
                Point locationCopy = new Point(nodeLocation.x, nodeLocation.y);
                nodeLocations.put(node, locationCopy);
            }
        }
        
        protected void addNode(GraphNode node)
        {
            addedNodes.add(node);
        }

        protected void addConnection(GraphConnection connection)
        {
            addedConnections.add(connection);
        }
        
        protected void undo()
        {
            // Selection is cleared before disposal so no disposed item stays selected or
            // highlighted.
            clearSelection();
            
            // Connections are disposed before their end nodes; items already disposed are skipped,
            // and the lists are emptied so a repeated undo disposes nothing again.
            for (GraphConnection connection : addedConnections)
            {
                if (!connection.isDisposed())
                {
                    connection.dispose();
                }
            }
            addedConnections.clear();
            
            for (GraphNode node : addedNodes)
            {
                if (!node.isDisposed())
                {
                    node.dispose();
                }
            }
            addedNodes.clear();
            
            restoreLayout();
        }

        private void restoreLayout()
        {
            // Only nodes present at construction have a saved location; any others keep their
            // current position.
            List<GraphNode> nodes = graphControl.getNodes();
            for (GraphNode node : nodes)
            {
                Point location = nodeLocations.get(node);
                if (location != null)
                {
                    node.setLocation(location.x, location.y);
                }
                else
                {
                    if (logger.isTraceEnabled()) logger.trace("**** Missing node location, failed to resotre layout");
                }
            }

            graphControl.redraw();
        }
        
        /**
         * The base redo only clears the selection; subclasses redo the actual change.
         */
        protected void redo()
        {
            clearSelection();
        }
    }
    
    private class UndoExpandAction extends UndoAction
    {
        private final GraphNode expandedNode;
        private final IObjectAdapter object;
        private final String text;
        
        /**
         * The object and label are read before expansion, so redo can find a replacement node by
         * object and the menu text doesn't depend on the node staying alive.
         */
        private UndoExpandAction(GraphNode expandedNode)
        {
            this.expandedNode = expandedNode;
            this.object = graphController.getObjectAdapter(expandedNode);
            this.text = expandedNode.getText();
        }
        
        @Override
        protected void undo()
        {
            // Cleared first so a later redo or user expansion can expand this node again.
            graphController.setNodeExpanded(expandedNode, false);
            super.undo();
            graphControl.setSelection(new GraphItem[] {expandedNode});
            refreshSelectionHighlight();
        }
        
        @Override
        protected void redo()
        {
            super.redo();
            GraphNode nodeToExpand = expandedNode;
            // The node is disposed when an earlier undo removed it: after expanding A (adding B)
            // then B, undoing both disposes B, and redoing A creates a new B node, which is found
            // here by its object.
            if (nodeToExpand.isDisposed())
            {
                nodeToExpand = graphController.findNodeForObject(object);
            }
            if (nodeToExpand != null)
            {
                expandNode(nodeToExpand, false);
                graphControl.setSelection(new GraphItem[] {nodeToExpand});
                refreshSelectionHighlight();
            }
        }

        @Override
        protected String getActionText()
        {
            return EXPAND_ACTION_TEXT + this.text;
        }
    }
}

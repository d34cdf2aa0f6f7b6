/*
 * Builds and looks up Zest graph nodes and connections for navigator object adapters on one
 * VisualizerGraph. Each node created here keeps its adapter in node data under the
 * navigator-object key, which getObjectAdapter and findNodeForObject read back, and it can also
 * hold an expanded flag under a second key. Connections between the same pair of nodes are reused,
 * so repeated calls merge their label text instead of drawing parallel edges. clearGraph disposes
 * every node and resets the selection.
 */
package com.lanrira.studio.tools.visualizer.view;

import com.lanrira.studio.tools.navigator.model.DisplayRoleEnum;
import com.lanrira.studio.tools.navigator.model.IAssociationAdapter;
import com.lanrira.studio.tools.navigator.model.IHierarchicalObjectAdapter;
import com.lanrira.studio.tools.navigator.model.INavigatorObject.Title;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;
import com.lanrira.studio.tools.navigator.model.IVnodeAdapter;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.Image;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;

public class VisualizerGraphController implements IVisualizerGraphController {
	private static final String NAVIGATOR_OBJECT_PROPERTY = "navigator-object";
	private static final String EXPANDED_PROPERTY = "expanded";

	private final transient Log logger = LogFactory.getLog(getClass());
	
	private final VisualizerGraph graphControl;
	
	public VisualizerGraphController(VisualizerGraph graphControl) {
		this.graphControl = graphControl;
	}
	
	@Override
	public GraphNode createNode(IObjectAdapter navigatorObject) {
		GraphNode result = doCreateNode(navigatorObject);
		assert result != null;
		return result;
	}

	private GraphNode doCreateNode(IObjectAdapter navigatorObject) {
		String[] titles = navigatorObject.getTitles(DisplayRoleEnum.Visualizer);
		Image image = navigatorObject.getImage();
		
		String path = Title.Path.getTitle(titles);
		
		// Try to get short name, otherwise combine pre- and post-name
		String name = Title.ShortName.getTitle(titles);
		
		if (name == null) {
			name = Title.PreName.getTitle(titles);
			
			String post = Title.PostName.getTitle(titles);
			
			// A PostName is appended only to an existing PreName, so PreName "get" and PostName
			// "items" give "get items". When PreName is missing the label falls back to
			// "(Unknown)" even if PostName is set.
			if (post != null && name != null) {
				name += (" " + post);
			}
			
			if (name == null) {
				name = "(Unknown)";
			}
		} else {
			// If there is path, concatenate to front of name
			if (path != null) {
				// The path is used only alongside a short name and is prepended with no separator,
				// so path "a.b." and short name "C" give "a.b.C".
				name = path + name;
			}
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("Creating new node: " + name);
		}

		GraphNode node = new GraphNode(graphControl, 20, name, image);
		// Storing the adapter lets the node be mapped back to its navigator object;
		// findNodeForObject relies on every graph node carrying one.
		node.setData(NAVIGATOR_OBJECT_PROPERTY, navigatorObject);
		
		return node;
	}

	@Override
	public GraphConnection createConnection(GraphNode sourceNode, GraphNode destinationNode, IObjectAdapter destinationObject) {
		// Only association adapters contribute a label, taken from their PreName; other
		// destinations yield null and leave a new connection unlabeled.
		String connectionDescription = getConnectionDescriptionFor(destinationObject);
		GraphConnection result = findConnection(sourceNode, destinationNode);
		
		if (result == null) {
			result = new GraphConnection(graphControl, 2, sourceNode, destinationNode);
		} else {
			// An existing edge from source to destination is reused and its text merged, so
			// existing "owns" plus new "uses" becomes "owns\nuses". Null or empty text is never
			// set, so a reused edge keeps its current label.
			connectionDescription = combineConnectionDescription(result.getText(), connectionDescription);
		}
		
		if (connectionDescription != null && connectionDescription.length() > 0) {
			result.setText(connectionDescription);
		}

		return result;
	}

	/**
	 * Scans only the source node's outgoing connections, compares destinations by identity, and
	 * returns the first match or null.
	 */
	private GraphConnection findConnection(GraphNode sourceNode, GraphNode destinationNode) {
		GraphConnection result = null;
		List<GraphConnection> sourceConnections = sourceNode.getSourceConnections();
		
		for (GraphConnection currentConnection : sourceConnections) {
			if (currentConnection.getDestination() == destinationNode) {
				result = currentConnection;
				break;
			}
		}
		
		return result;
	}

	private String getConnectionDescriptionFor(IObjectAdapter destinationObject) {
		String result = null;
		
		if (destinationObject instanceof IAssociationAdapter) {
			String[] titles = destinationObject.getTitles(DisplayRoleEnum.Visualizer);
			result = Title.PreName.getTitle(titles);
		}
		
		return result;
	}

	private String combineConnectionDescription(String existingDescription, String newDescription) {
		String result = existingDescription;
		
		if (newDescription != null && newDescription.length() != 0) {
			if (result != null && result.length() != 0) {
				// Skip if new description is already contained in the existing one
				if (result.indexOf(newDescription) < 0) {				
					// Because the check is a substring test, a new "own" is dropped when the text
					// already holds "owns". Each added label goes on its own line.
					result += "\n" + newDescription;
				}
			} else {
				result = newDescription;
			}
		}
		
		return result;
	}
	
	@Override
	public IObjectAdapter getObjectAdapter(GraphNode node) {
		IObjectAdapter result = (IObjectAdapter) node.getData(NAVIGATOR_OBJECT_PROPERTY);
		return result;
	}
	
	@Override
	public GraphNode findNodeForObject(IObjectAdapter navigatorObject) {
		GraphNode result = null;
	
		// An adapter without an underlying object never matches, so null is returned without
		// scanning. Otherwise the scan is linear over all graph nodes and stops at the first
		// match.
		if (navigatorObject.getObject() != null) {
			List<GraphNode> nodes = graphControl.getNodes();
		
			for (GraphNode graphNode : nodes) {
				IObjectAdapter nodeObject = getObjectAdapter(graphNode);
				assert nodeObject.getObject() != null;
				
				if (checkObjectsMatch(navigatorObject, nodeObject)) {
					result = graphNode;
					break;
				}
			}
		}
		
		return result;
	}

	private boolean checkObjectsMatch(IObjectAdapter navigatorObject, IObjectAdapter nodeObject) {
		boolean result = nodeObject.getObject().equals(navigatorObject.getObject()) 
				|| navigatorObject.matchesObject(nodeObject);
		
		// For an IVnodeAdapter, a match also needs the node's adapter to be an IVnodeAdapter with
		// an equal parent, so the same object under two parents gets two nodes. A null parent on
		// the searched adapter never matches.
		if (result && navigatorObject instanceof IVnodeAdapter) {
			if (nodeObject instanceof IVnodeAdapter) {
				IHierarchicalObjectAdapter navObjSource = ((IVnodeAdapter)navigatorObject).getParentObject();
				
				if (navObjSource != null) {
					IHierarchicalObjectAdapter nodeObjSource = 
							((IVnodeAdapter)nodeObject).getParentObject();
					
					result = navObjSource.equals(nodeObjSource);
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean isNodeExpanded(GraphNode node) {
		Boolean result = (Boolean) node.getData(EXPANDED_PROPERTY);
		return result == null ? false : result.booleanValue();
	}

	@Override
	public void setNodeExpanded(GraphNode node, boolean value) {
		node.setData(EXPANDED_PROPERTY, value);
	}

	@Override
	public void clearGraph() {
		if (logger.isTraceEnabled()) {
			logger.trace("Clearing graph");
		}
		
		// Create copy of node list since call to dispose() will remove from list (to avoid ConcurrentModificationException)
		List<GraphNode> nodes = graphControl.getNodes();
		GraphNode[] nodesCopy = new GraphNode[nodes.size()];
		nodes.toArray(nodesCopy);
		
		for (GraphNode graphNode : nodesCopy) {
			graphNode.dispose();
		}
		
		graphControl.setSelection(null);	// Explicitly clear
	}
}

package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.tools.navigator.view.AssociationLabelProvider;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract definition of various graphical presentation aspects of an association.
 * Descendants should implement methods that support their specific association type.
 * 
 *
 */
public abstract class AbstractAssociationPresentationDefinition {

	private static final char SIGNATURE_DELIMITER = '.';
	
	private static final String ANY_COMPONENT_TITLE = "Any Component";

	/**
	 * Strategies for showing a VNode. setShowVnode matches these names exactly and is
	 * case-sensitive.
	 */
	public enum VnodeCase {
		Always {
			@Override
			protected boolean showVnodeFor(List<IAssociation> associations, int vnodeThreshold) {
				return true;
			}
		},
		Never {
			@Override
			protected boolean showVnodeFor(List<IAssociation> associations, int vnodeThreshold) {
				return false;
			}
		},
		Threshold {
			@Override
			protected boolean showVnodeFor(List<IAssociation> associations, int vnodeThreshold) {
				// Strictly greater: with the default threshold of 2, two associations show no
				// VNode and three do.
				if (associations.size() > vnodeThreshold) {
					return true;
				} else {
					return false;
				}
			}
		};
		
		protected abstract boolean showVnodeFor(List<IAssociation> associations, int vnodeThreshold);
	} 

	/**
	 * The logger is named after the runtime subclass.
	 */
	protected final transient Log logger = LogFactory.getLog(getClass());

	// Component to filter association cross end on, text expression from metamodel definition file, optional.
	private String componentTypes = null;

	// Comparison used to filter components at the association cross end, optional.
	private TypeComparison componentTypeComparison = null;

	// Indicator that VNode should be shown for the association.
	private VnodeCase showVnode = VnodeCase.Threshold;

	// Number of sub-objects after which VNode is shown, optional.
	private int vnodeThreshold = 2;

	// Threshold of sub-objects for the VNode presentation, optional.
	private int vnodeSubObjectsThreshold = 3;

	// Title to show for an instance of the associations in case it is generated.
	private AssociationLabelProvider vnodeTitle = null;

	// Title to show when Line adapter is generated for this association.
	private AssociationLabelProvider lineTitle = null;

	// Organizer of the hierarchical list of associated objects.
	private IObjectOrganizer hierarchyOrganizer = null;

	// Display order in the Navigator's Association section.
	private int order = 0;

	private AssociationDirection direction = null;

	// Display name and id of the association.
	private String signature = null;

	/**
	 * Set type(s) of component(s) that satisfies association cross end
	 */
	public void setComponentTypes(String componentTypes) {
		this.componentTypes = componentTypes;
	}
	
	public void setComponentTypeComparison(TypeComparison componentTypeComparison) {
		this.componentTypeComparison = componentTypeComparison;
	}
	
	/**
	 * Set whether a VNode should be created for the association.
	 */
	public void setShowVnode(String showVnodeString) {
		try {
			// An unknown name throws IllegalArgumentException and falls back to Threshold below. A
			// null string makes valueOf throw NullPointerException, which is not caught here.
			showVnode = VnodeCase.valueOf(showVnodeString);
		} catch (IllegalArgumentException e) {
			showVnode = null;
		}
		if (showVnode == null) {
			logger.warn(new StringBuilder("Wrong showVnode value: ")
				.append(showVnodeString).append(", using default instead.").toString());
			showVnode = VnodeCase.Threshold;
		}
	}

	/**
	 * Set minimal number of sub-objects for VNode to be created for the association.
	 */
	public void setVnodeThreshold(int vnodeThreshold) {
		this.vnodeThreshold = vnodeThreshold;
	}

	/**
	 * Set maximal number of sub-objects shown even if VNode parameter 'showVnode' is false.
	 */
	public void setVnodeSubObjectsThreshold(int vnodeSubObjectsThreshold) {
		this.vnodeSubObjectsThreshold = vnodeSubObjectsThreshold;
	}

	public int getVnodeSubObjectsThreshold() {
		return vnodeSubObjectsThreshold;
	}

	/**
	 * Get object that knows how to return the title of VNode for the association.
	 */
	public AssociationLabelProvider getVnodeTitle() {
		return vnodeTitle;
	}

	public void setVnodeTitle(AssociationLabelProvider vnodeTitle) {
		this.vnodeTitle = vnodeTitle;
	}

	/**
	 * Get object that knows how to return the title of the Line for the association.
	 */
	public AssociationLabelProvider getLineTitle() {
		return lineTitle;
	}

	public void setLineTitle(AssociationLabelProvider lineTitle) {
		this.lineTitle = lineTitle;
	}

	public IObjectOrganizer getHierarchyOrganizer() {
		return hierarchyOrganizer;
	}

	public void setHierarchyOrganizer(IObjectOrganizer hierarchyOrganizer) {
		this.hierarchyOrganizer = hierarchyOrganizer;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
	
	public AssociationDirection getDirection() {
		return direction;
	}
	
	public void setDirection(AssociationDirection direction) {
		this.direction = direction;
	}
	
	/**
	 * Run this after all setters, including setDirection. An explicit componentTypeComparison wins
	 * over componentTypes. If neither is set, any type matches. Without a repository the signature
	 * is never built and getSignature returns null.
	 */
	public void initializeUsing(IMetamodelRepository metamodelRepository) {
		// Initialize component type comparison.
		if (componentTypes != null) {
			if (componentTypeComparison != null) {
				logger.warn("Both componentTypes and componentTypeComparison defined, using the later");
			} else {
				componentTypeComparison = new TypeComparison(
						MetamodelObjectTypeEnum.ComponentType, componentTypes);
			}
		} else {
			if (componentTypeComparison == null) {
				componentTypeComparison = TypeComparison.ANY_TYPE;
			}
		}
		if (metamodelRepository == null) {
			logger.error("No Metamodel Repository set.");
		} else {
        	// The comparison is initialized before the signature is built, because the signature
        	// includes the comparison's own signature.
        	componentTypeComparison.initializeUsing(metamodelRepository);
			initializeSignature();
		}
	}

	/**
	 * Initialize signature of this definition item.
	 * Signature should be unique and convey details Definition item in human understandable form.
	 */
	private void initializeSignature() {
		StringBuilder sb = new StringBuilder();
		// Direction must be set, or this throws NullPointerException. For Inbound the result is
		// "I." + associations signature + "." + comparison signature.
		sb.append(direction.name().charAt(0)).append(SIGNATURE_DELIMITER);
		sb.append(getAssociationsSignature()).append(SIGNATURE_DELIMITER);
		sb.append(componentTypeComparison.getSignature());
		signature = sb.toString();
		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder("Initialized signature: ").append(getSignature()).toString());
		}
	}

	/**
	 * Returns analysis type specific signature.
	 */
	protected abstract String getAssociationsSignature();

	/**
	 * Get display name and id of the association.
	 * An unique signature of the description based on parameters values, which can be used
	 * to collect unique instances of association defined by each description item.
	 */
	public String getSignature() {
		return signature;
	}

	/**
	 * Get a title that can be displayed to represent elements defined by this presentation item.
	 */
	public String getDisaplyName() {
		// The VNode title is preferred, then the line title. The result is null when neither gives
		// one.
		String result = null;
		if (vnodeTitle != null) {
			result = vnodeTitle.getTitle();
		}
		if (result == null && lineTitle != null) {
			result = lineTitle.getTitle();
		}
		return result;
	}

	/**
	 * Get description of components satisfying OutboundObject or InboundObject of the association.
	 */
	public String getToComponentsDescription() {
		// The type filter describes the far end. For Inbound that is the "from" side, and for any
		// other direction, including null, it is the "to" side.
		return direction == AssociationDirection.Inbound ?
			ANY_COMPONENT_TITLE : componentTypeComparison.getDescription();
	}

	/**
	 * Get one description of components that could be InboundObject superComponent of the association.
	 */
	public String getFromComponentsDescription() {
		return direction == AssociationDirection.Inbound ? 
			componentTypeComparison.getDescription() : ANY_COMPONENT_TITLE;
	}
	
	/**
	 * Get description of association objects that satisfy the representation elements
	 * represented by this item.
	 */
	public abstract String getAssociationsDescription();

	/**
	 * Returns whether VNode should be created for this kind of association.
	 */
	public boolean showVnodeFor(List<IAssociation> associations) {
		return showVnode.showVnodeFor(associations, vnodeThreshold); 
	}

	/**
	 * Returns whether this association should be presented for this component
	 * based on component type.
	 */
	public boolean isRelevantFor(IComponent component) {
		// Needs a non-null component type and a prior initializeUsing call; otherwise
		// componentTypeComparison may still be null.
		return matchesComponentType(component.getComponentType());
	}
	
	private boolean matchesComponentType(IComponentType componentType) {
		assert componentType != null;
		return componentTypeComparison.matchesType(componentType);
	}

	/**
	 * Get associations that match this presentation definitions.
	 */
	public abstract List<IAssociation> findMatchingAssociations(
			IComponent component, List<IAssociation> associations);

	/**
	 * Returns whether associations defined by this item contribute branches to the navigator tree.
	 */
	public boolean isContributingAssociations() {
		return false;
	}

	protected TypeComparison getComponentTypeComparison() {
		return componentTypeComparison;
	}

}

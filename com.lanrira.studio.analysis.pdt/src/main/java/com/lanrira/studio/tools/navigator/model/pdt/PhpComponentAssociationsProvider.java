/*
 * Supplies component associations for metamodel component types whose names start with "php-". It
 * replaces virtual targets of outbound associations with their resolved real component when the
 * resolver finds exactly one. In that case an AugmentedAssociationAdapter shows the real
 * component; every other case uses the superclass adapter. Base initialization runs only when
 * performLateInitialization is called.
 */
package com.lanrira.studio.tools.navigator.model.pdt;

import com.lanrira.studio.core.extensions.IMetamodelObjectSpecificService;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.system.ILateInitializer;
import com.lanrira.studio.tools.navigator.model.ComponentAssociationsProvider;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;
import com.lanrira.studio.tools.navigator.view.AssociationLabelProvider;

import java.util.List;

public class PhpComponentAssociationsProvider extends ComponentAssociationsProvider implements IMetamodelObjectSpecificService, ILateInitializer {
	
	/**
	 * Read only for outbound associations with a virtual target, and must be set before one of
	 * those is adapted.
	 */
	private IVirtualResolver virtualResolver = null;
	public void setVirtualResolver(IVirtualResolver virtualResolver)
	{
		this.virtualResolver = virtualResolver;
	}

	public MetamodelObjectTypeEnum getGeneralRelevantType() {
		return MetamodelObjectTypeEnum.ComponentType;
	}

	public boolean isRelevantFor(IMetamodelObject metamodelObject) {
		return metamodelObject.getName().startsWith("php-");
	}

	public void performLateInitialization() {
		super.initialize();
	}

	@Override
	protected IObjectAdapter createAssociationAdapter(
			AssociationLabelProvider labelProvider,
			AssociationDirection direction,
			IAssociation association) {
		IObjectAdapter result = null;
		
		IComponent toComponent = association.getToComponent();
		
		// Inbound associations never take the virtual path and always go to the superclass.
		if (direction == AssociationDirection.Outbound)
		{
			//May need to add a virtual "wrapper" element
			if (toComponent.getDeclarationStatus() == IComponent.DeclarationStatus.Virtual)
			{
				result = createVirtualTargetAdapter(labelProvider, association, toComponent);
			}
		}
		
		// Null here covers inbound associations, real targets, and virtual targets that did not
		// resolve to exactly one real component.
		if (result == null)
		{
			result = super.createAssociationAdapter(labelProvider, direction,
					association);
		}
		return result;
	}

	private IObjectAdapter createVirtualTargetAdapter(
			AssociationLabelProvider labelProvider, IAssociation association,
			IComponent toComponent) {
		IObjectAdapter result = null;
		List<IComponent> targetComponents = virtualResolver.resolveVirtualToReals(association, toComponent);
		if (targetComponents != null)
		{
			// Zero or several reals fall into the default branch and leave the result null. For
			// example, two reals mean the virtual target is shown as it is, through the
			// superclass.
			switch(targetComponents.size())
			{
			case 1:
				// The guard avoids building the trace string when trace logging is off.
				if (logger.isTraceEnabled())
				{
					logger.trace(new StringBuilder().append("Resolved virtual to single real:").append(targetComponents.get(0)).toString());
				}
				// This provider is passed as the associations provider, so the adapted real target
				// is expanded by the same PHP-specific logic.
				result = new AugmentedAssociationAdapter(association, targetComponents.get(0), this, labelProvider);
				break;
				
			default:
				break;
			}
		}
		return result;
	}

}

/*
 * Wraps an association as an adapter that always points outbound at a given target component,
 * which may differ from the association's own target. PhpComponentAssociationsProvider uses it to
 * show the single real component resolved from a virtual target.
 */
package com.lanrira.studio.tools.navigator.model.pdt;

import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.tools.navigator.model.AssociationAdapter;
import com.lanrira.studio.tools.navigator.model.IObjectAssociationsProvider;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

public class AugmentedAssociationAdapter extends AssociationAdapter {

	protected AugmentedAssociationAdapter(IAssociation association,
			IComponent targetComponent,
			IObjectAssociationsProvider associatedObjectsProvider,
			IObjectLabelProvider objectLabelProvider) {
		super(association, AssociationDirection.Outbound, targetComponent,
				associatedObjectsProvider, objectLabelProvider);

	}

}

/*
 * Extends adapter creation with a path for the component reached through an association, receiving
 * that leading association and optional providers.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

public interface ITargetComponentAdapterCreator extends IObjectAdapterCreator {
	IObjectAdapter createTargetComponentAdapter(IComponent targetComponent, IAssociation leadingAssociation, IObjectAssociationsProvider associationsProvider, IObjectLabelProvider labelProvider);
}

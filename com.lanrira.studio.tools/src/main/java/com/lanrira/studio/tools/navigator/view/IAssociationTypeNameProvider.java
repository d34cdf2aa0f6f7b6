package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.model.AssociationDirection;

/** Provides the title for an association type in a given association direction */
public interface IAssociationTypeNameProvider
{
	/**
	 * The direction is passed, so the same association type can get a different title for each
	 * direction.
	 */
	String getTitleForAssociationType(IAssociationType associationType, AssociationDirection direction);
}

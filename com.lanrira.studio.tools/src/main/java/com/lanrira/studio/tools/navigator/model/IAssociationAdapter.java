/*
 * Navigator node standing for one association, exposing the association and the components it
 * links.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;

public interface IAssociationAdapter extends IObjectAdapter {

	IAssociation getAssociation();

	IComponent getSourceComponent();

	IComponent getComponent();

}

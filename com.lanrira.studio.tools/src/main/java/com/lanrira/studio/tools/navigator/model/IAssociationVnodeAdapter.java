/*
 * Vnode adapter that additionally reports which association direction it represents.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.model.AssociationDirection;

public interface IAssociationVnodeAdapter extends IVnodeAdapter {

	AssociationDirection getDirection();

}

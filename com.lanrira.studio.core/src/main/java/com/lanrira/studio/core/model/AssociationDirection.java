/*
 * Turns a direction relative to a known component into an AssociationKey for searching. Inbound
 * puts the component at the key's to end and Outbound at the from end. The other end is left null
 * so it matches any component. reverse swaps the two directions.
 */
package com.lanrira.studio.core.model;

import com.lanrira.studio.core.metamodel.IAssociationType;

public enum AssociationDirection {
	Inbound {
		@Override public AssociationKey getAssociationSearchKey(IComponent connectedComponent) {
			return new AssociationKey(null, connectedComponent);
		}
		@Override public AssociationDirection reverse() { return Outbound; }

		// Same as the one-argument form, but it also fixes the association type of the key.
		@Override
        public AssociationKey getAssociationSearchKey(IComponent connectedComponent,
                IAssociationType associationType) {
			return new AssociationKey(associationType, null, connectedComponent);
		}
	},
	Outbound {
		@Override public AssociationKey getAssociationSearchKey(IComponent connectedComponent) {
			return new AssociationKey(connectedComponent, null);
		}
		@Override public AssociationDirection reverse() { return Inbound; }
		@Override public AssociationKey getAssociationSearchKey(IComponent connectedComponent,
                IAssociationType associationType) {
			return new AssociationKey(associationType, connectedComponent, null);
		}
	};
	
	public abstract AssociationKey getAssociationSearchKey(IComponent connectedComponent);
	public abstract AssociationKey getAssociationSearchKey(IComponent connectedComponent,
	        IAssociationType associationType);
	public abstract AssociationDirection reverse();
}

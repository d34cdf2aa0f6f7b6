/*
 * Metamodel type for associations between two components: it provides association controls linking
 * a source and a target component within a resource, optionally with an update kind, and reports
 * its category.
 */
package com.lanrira.studio.core.metamodel;

import com.lanrira.studio.core.model.IAssociationControl;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.UpdateTypeEnum;

public interface IAssociationType extends IMetamodelObject {

    IAssociationControl provideAssociation(IComponent fromComponent, IComponent toComponent, IResource resource);

    IAssociationControl provideAssociation(IComponent fromComponent, IComponent toComponent, IResource resource, UpdateTypeEnum update);

    AssociationCategory getAssociationCategory();

    public enum AssociationCategory {
        /**
         * Each category carries the type name string returned by getTypeName.
         */
        Unknown("#generic"), Extends("general-extends"), ContainedIn("general-contained-in"), Uses("general-uses"), Declares("general-declares");

        private final String typeName;

        private AssociationCategory(final String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }
    }
}

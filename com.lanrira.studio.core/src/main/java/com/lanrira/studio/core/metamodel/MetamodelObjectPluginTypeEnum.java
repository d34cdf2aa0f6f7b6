/*
 * Kinds of metamodel object plugin, used by getPluginsOfType lookups.
 */
package com.lanrira.studio.core.metamodel;

public enum MetamodelObjectPluginTypeEnum {

    Detection, Analysis, Display, Validation
}

/*
 * Scopes a metamodel object plugin may report through getPluginScope.
 */
package com.lanrira.studio.core.metamodel;

public enum MetamodelObjectPluginScopeEnum {

    Object, Metamodel, Other
}

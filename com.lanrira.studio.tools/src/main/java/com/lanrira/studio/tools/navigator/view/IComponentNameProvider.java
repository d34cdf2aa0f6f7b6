/*
 * Supplies a component's displayed name and its path, both of which may depend on the display
 * role.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.tools.navigator.model.DisplayRoleEnum;

public interface IComponentNameProvider
{
	String getComponentName(DisplayRoleEnum displayRole, IComponent component);
	String getComponentPath(DisplayRoleEnum displayRole, IComponent component);
}

/*
 * Three display roles: Navigator, Hover and Visualizer.
 */
package com.lanrira.studio.tools.navigator.model;

public enum DisplayRoleEnum {
	Navigator,
	Hover, 
	Visualizer
}

/*
 * Treats any String argument as its own image code; anything else, including null, yields null.
 */
package com.lanrira.studio.tools.common;

public class ToolsImageProvider extends AbstractFileImageProvider {

	public String getImageCode(Object object) {
		if (object instanceof String) {
			return (String)object;
		} // end if
		return null;
	}

}

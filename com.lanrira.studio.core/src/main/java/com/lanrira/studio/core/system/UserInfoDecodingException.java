/*
 * Checked exception with an optional message and no cause.
 */
package com.lanrira.studio.core.system;

public class UserInfoDecodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserInfoDecodingException() {
	}
	
	public UserInfoDecodingException(String string) {
		super(string);
	}

	

}

/*
 * Checked security exception for a rejected user password, built either from a message or from a
 * wrapped cause.
 */
package com.eltetia.security;

import java.security.GeneralSecurityException;

public class UserPasswordException extends GeneralSecurityException {

	private static final long serialVersionUID = -4101830640126392457L;
	public UserPasswordException(String message) {
        super(message);
    }

    public UserPasswordException(Throwable cause) {
        super(cause);
    }
}

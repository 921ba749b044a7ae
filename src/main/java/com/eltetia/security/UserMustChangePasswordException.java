/*
 * Unchecked exception without message or cause, so catchers can tell it only by type.
 */
package com.eltetia.security;

public class UserMustChangePasswordException extends RuntimeException {

	private static final long serialVersionUID = 542774960306355905L;
	public UserMustChangePasswordException() {
        super();
    }
}

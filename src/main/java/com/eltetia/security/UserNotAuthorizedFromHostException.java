/*
 * Unchecked exception with no message or cause, distinguished by its type alone.
 */
package com.eltetia.security;

public class UserNotAuthorizedFromHostException extends RuntimeException {

	private static final long serialVersionUID = 7985979865528983209L;
	public UserNotAuthorizedFromHostException() {
        super();
    }
}

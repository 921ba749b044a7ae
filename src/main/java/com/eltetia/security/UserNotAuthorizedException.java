/*
 * Unchecked exception, raised either bare or with a message saying why; no cause can be attached.
 */
package com.eltetia.security;

public class UserNotAuthorizedException extends RuntimeException {

	private static final long serialVersionUID = -522213609919717469L;
	public UserNotAuthorizedException() {
        super();
    }

    public UserNotAuthorizedException(String message) {
        super(message);
    }
}

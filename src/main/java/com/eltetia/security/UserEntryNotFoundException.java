/*
 * Unchecked exception with no message or cause; its type alone is the signal.
 */
package com.eltetia.security;

public class UserEntryNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 3896586934236917710L;
	public UserEntryNotFoundException() {
        super();
    }
}

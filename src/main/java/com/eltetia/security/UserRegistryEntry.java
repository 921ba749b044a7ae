/*
 * Serializable bean for a registry user's uid, name, display name and password. UserRegistryAccess
 * maps each property that has both a getter and a setter to a column of the same name. Null values
 * are left out of inserts and updates, and the password is written as its digest.
 */
package com.eltetia.security;

import java.io.Serializable;

/**
 * Attributes for registry user entry.
 */
public class UserRegistryEntry implements Serializable {

	private static final long serialVersionUID = 6280471835029458830L;
	private String uid;
	private String name;
	private String displayName;
	private String userPassword;

	public UserRegistryEntry() {
		super();
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	/**
	 * Only the display name is set, to empty, so an inserted entry carries a blank display name
	 * instead of omitting that column.
	 */
	public void init() {
		// The name stays unset: creating the entry gives a null name the uid.
		setDisplayName("");
	}
}

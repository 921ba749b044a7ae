/*
 * Holds one recorded access by a user: the uid, the host name and address it came from, the time,
 * a password-history number and a session id. Every field starts null and passes through plain
 * getters and setters with no checks or conversion.
 */
package com.eltetia.security;

import java.sql.Timestamp;

/**
 * Attributes for registry historic user access entry.
 */
public class HistUserAccessEntry implements RegistryEntry{
	private String uid;
	private String ipHostName;
	private String ipHostNumber;
	private Timestamp whenAccessed;
	/**
	 * Boxed like the other numbers here, so an unset value reads as null rather than 0.
	 */
	private Integer pwdHistory;
	private String userSessionId;
	public HistUserAccessEntry() {
		super();
	}
	
	public String getUid() {
		return uid;
	}

	
	public void setUid(String uid) {
		this.uid = uid;
	}

	
	public String getIpHostName() {
		return ipHostName;
	}

	
	public void setIpHostName(String ipHostName) {
		this.ipHostName = ipHostName;
	}

	
	public String getIpHostNumber() {
		return ipHostNumber;
	}

	
	public void setIpHostNumber(String ipHostNumber) {
		this.ipHostNumber = ipHostNumber;
	}

	
	public Timestamp getWhenAccessed() {
		return whenAccessed;
	}

	
	public void setWhenAccessed(Timestamp whenAccessed) {
		this.whenAccessed = whenAccessed;
	}

	
	public Integer getPwdHistory() {
		return pwdHistory;
	}

	
	public void setPwdHistory(Integer pwdHistory) {
		this.pwdHistory = pwdHistory;
	}

	
	public String getUserSessionId() {
		return userSessionId;
	}

	
	public void setUserSessionId(String userSessionId) {
		this.userSessionId = userSessionId;
	}

}

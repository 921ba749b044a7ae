/*
 * Combines one user's data with the realm policy it inherits from RealmEntry: identity and access
 * details, a roles string, a unique-attempts count and a full set of password-state fields.
 * Inherited realm and description are still trimmed and uppercased on read, and the day and second
 * helpers are available. The fields added here are returned exactly as set.
 */
package com.eltetia.security;

import java.sql.Timestamp;

public class UserRealmCredentialsEntry extends RealmEntry {
	/**
	 * These first four repeat HistUserAccessEntry's access fields. Values move between the two
	 * classes only when copied by hand.
	 */
	private String uid;
	private Timestamp whenAccessed;
	private String ipHostName;
	private String ipHostNumber;
	/**
	 * One String; nothing here splits or parses it.
	 */
	private String roles;
	/**
	 * Boxed, so an unset count reads as null.
	 */
	private Integer pwdUniqueAttempts;
	
	/**
	 * From here down the fields match UserAccessPasswordEntry one for one.
	 */
	private String userPassword;
	private Integer pwdAllowUserChange;
	private Integer pwdLockout;
	private Integer pwdLockoutDuration;
	private Integer pwdMustChange;
	private Integer pwdReset;
	private Timestamp pwdAccountLockedTime;
	private Timestamp pwdFailureTime;
	private Timestamp pwdChangedTime;
	/**
	 * Calls RealmEntry's default constructor, not init, so every field starts null. A later init
	 * fills only the inherited policy fields and leaves the ones declared here null.
	 */
	public UserRealmCredentialsEntry() {
		super();
	}
	

	
	public String getUid() {
		return uid;
	}


	
	public void setUid(String uid) {
		this.uid = uid;
	}


	
	public Timestamp getWhenAccessed() {
		return whenAccessed;
	}


	
	public void setWhenAccessed(Timestamp whenAccessed) {
		this.whenAccessed = whenAccessed;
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


	
	public String getRoles() {
		return roles;
	}


	
	public void setRoles(String roles) {
		this.roles = roles;
	}


	public Integer getPwdUniqueAttempts() {
		return pwdUniqueAttempts;
	}


	public void setPwdUniqueAttempts(Integer pwdUniqueAttempts) {
		this.pwdUniqueAttempts = pwdUniqueAttempts;
	}


	public String getUserPassword() {
		return userPassword;
	}


	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}


	public Integer getPwdAllowUserChange() {
		return pwdAllowUserChange;
	}


	public void setPwdAllowUserChange(Integer pwdAllowUserChange) {
		this.pwdAllowUserChange = pwdAllowUserChange;
	}


	public Integer getPwdLockout() {
		return pwdLockout;
	}


	public void setPwdLockout(Integer pwdLockout) {
		this.pwdLockout = pwdLockout;
	}


	public Integer getPwdLockoutDuration() {
		return pwdLockoutDuration;
	}


	public void setPwdLockoutDuration(Integer pwdLockoutDuration) {
		this.pwdLockoutDuration = pwdLockoutDuration;
	}


	public Integer getPwdMustChange() {
		return pwdMustChange;
	}


	public void setPwdMustChange(Integer pwdMustChange) {
		this.pwdMustChange = pwdMustChange;
	}


	public Integer getPwdReset() {
		return pwdReset;
	}


	public void setPwdReset(Integer pwdReset) {
		this.pwdReset = pwdReset;
	}


	public Timestamp getPwdAccountLockedTime() {
		return pwdAccountLockedTime;
	}


	public void setPwdAccountLockedTime(Timestamp pwdAccountLockedTime) {
		this.pwdAccountLockedTime = pwdAccountLockedTime;
	}


	public Timestamp getPwdFailureTime() {
		return pwdFailureTime;
	}


	public void setPwdFailureTime(Timestamp pwdFailureTime) {
		this.pwdFailureTime = pwdFailureTime;
	}


	public Timestamp getPwdChangedTime() {
		return pwdChangedTime;
	}


	public void setPwdChangedTime(Timestamp pwdChangedTime) {
		this.pwdChangedTime = pwdChangedTime;
	}
}

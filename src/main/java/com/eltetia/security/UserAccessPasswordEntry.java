/*
 * Holds a user's stored password and its policy state: Integer flags and counts for change,
 * lockout, must-change and reset, and Timestamps for the lock, the last failure and the last
 * change. All fields start null and pass through their getters and setters unchanged.
 */
package com.eltetia.security;

import java.sql.Timestamp;

/**
 * Its nine fields reappear with the same names and types in UserRealmCredentialsEntry, which does
 * not extend this class, so a field added or changed here must be repeated there.
 */
public class UserAccessPasswordEntry implements RegistryEntry {
	/**
	 * Kept exactly as set; nothing here hashes or checks it.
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

	public UserAccessPasswordEntry() {
		super();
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

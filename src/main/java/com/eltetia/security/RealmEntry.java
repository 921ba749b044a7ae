/*
 * Holds a realm's password policy: its name and description, expiry and grace settings, age
 * limits, failure and history limits, and the character-mix rules a password check can read. A new
 * instance has every field null, and init fills each one with a zero or blank default. Realm and
 * description are stored as given but returned trimmed and uppercased. Two helpers convert between
 * days and seconds using ONE_DAY from RegistryEntry.
 */
package com.eltetia.security;

public class RealmEntry implements RegistryEntry {
	private String realm;
	private String description; 
	//Password Expiration
	private Integer shadowExpireAge; //Expire passwords n number of days
	private Integer shadowInactive;// Allow security grace period (logins)
	/**
	 * The two ages are Long while the other numeric settings are Integer, so init and callers must
	 * pass Long values here.
	 */
	private Long pwdMaxAge;
	private Long pwdMinAge;
	private Integer pwdExpireWarning;
	private Integer pwdFailureCountInterval;
    /** The pwdHistory is a history of the user passwords. In 
	this history, the last pwdInHistory are encrypted and stored.
	By default, this attribute is 0.	
	**/
    private Integer pwdInHistory;
	/** Account lockout, specifies the maximum number of failed login attempts. 
	This variable determines if the user will be locked out of the system when the 
	failed login attempts have exceeded a predefined maximum.
	**/
	private Integer pwdMaxFailure;
    /** pwdMinLength indicates the minimum number of characters that must be in a 
	password.
	**/
	private Integer pwdMinLength;
	/**
	 * Treated as a flag: init sets it to FALSE, which is the Integer 0.
	 */
	private Integer pwdCheckQuality;
	private Integer pwdCheckMinLetters;
	private Integer pwdCheckMaxLetters;
	private Integer pwdCheckMinNumbers;
	private Integer pwdCheckMaxNumbers;
	private Integer pwdCheckMinSpecialChars;
	private Integer pwdCheckMaxSpecialChars;
	private Integer pwdCheckRepeatedChars;

	public String getRealm() {
		// Normalised on every read, not on write: a stored " sales " comes back as "SALES", while
		// null stays null.
		if (realm != null) {
			return realm.trim().toUpperCase();
		}
		else {
			return realm;
		}
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getDescription() {
		// Same read-time normalisation as getRealm, so a description also loses its lower case and
		// its outer spaces.
		if (description != null) {
			return description.trim().toUpperCase();
		}
		else {
			return description;
		}
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getShadowExpireAge() {
		return shadowExpireAge;
	}

	public void setShadowExpireAge(Integer shadowExpireAge) {
		this.shadowExpireAge = shadowExpireAge;
	}

	public Integer getShadowInactive() {
		return shadowInactive;
	}

	public void setShadowInactive(Integer shadowInactive) {
		this.shadowInactive = shadowInactive;
	}

	public Integer getPwdExpireWarning() {
		return pwdExpireWarning;
	}

	public void setPwdExpireWarning(Integer pwdExpireWarning) {
		this.pwdExpireWarning = pwdExpireWarning;
	}

	public Integer getPwdFailureCountInterval() {
		return pwdFailureCountInterval;
	}

	public void setPwdFailureCountInterval(Integer pwdFailureCountInterval) {
		this.pwdFailureCountInterval = pwdFailureCountInterval;
	}

	public Integer getPwdInHistory() {
		return pwdInHistory;
	}

	public void setPwdInHistory(Integer pwdInHistory) {
		this.pwdInHistory = pwdInHistory;
	}

	public Integer getPwdMaxFailure() {
		return pwdMaxFailure;
	}

	public void setPwdMaxFailure(Integer pwdMaxFailure) {
		this.pwdMaxFailure = pwdMaxFailure;
	}

	public Long getPwdMaxAge() {
		return pwdMaxAge;
	}

	public void setPwdMaxAge(Long pwdMaxAge) {
		this.pwdMaxAge = pwdMaxAge;
	}

	public Long getPwdMinAge() {
		return pwdMinAge;
	}

	public void setPwdMinAge(Long pwdMinAge) {
		this.pwdMinAge = pwdMinAge;
	}

	public Integer getPwdMinLength() {
		return pwdMinLength;
	}

	public void setPwdMinLength(Integer pwdMinLength) {
		this.pwdMinLength = pwdMinLength;
	}

	public Integer getPwdCheckQuality() {
		return pwdCheckQuality;
	}

	public void setPwdCheckQuality(Integer pwdCheckQuality) {
		this.pwdCheckQuality = pwdCheckQuality;
	}

	public Integer getPwdCheckMinLetters() {
		return pwdCheckMinLetters;
	}

	public void setPwdCheckMinLetters(Integer pwdCheckMinLetters) {
		this.pwdCheckMinLetters = pwdCheckMinLetters;
	}

	public Integer getPwdCheckMaxLetters() {
		return pwdCheckMaxLetters;
	}

	public void setPwdCheckMaxLetters(Integer pwdCheckMaxLetters) {
		this.pwdCheckMaxLetters = pwdCheckMaxLetters;
	}

	public Integer getPwdCheckMinNumbers() {
		return pwdCheckMinNumbers;
	}

	public void setPwdCheckMinNumbers(Integer pwdCheckMinNumbers) {
		this.pwdCheckMinNumbers = pwdCheckMinNumbers;
	}

	public Integer getPwdCheckMaxNumbers() {
		return pwdCheckMaxNumbers;
	}

	public void setPwdCheckMaxNumbers(Integer pwdCheckMaxNumbers) {
		this.pwdCheckMaxNumbers = pwdCheckMaxNumbers;
	}

	public Integer getPwdCheckMinSpecialChars() {
		return pwdCheckMinSpecialChars;
	}

	public void setPwdCheckMinSpecialChars(Integer pwdCheckMinSpecialChars) {
		this.pwdCheckMinSpecialChars = pwdCheckMinSpecialChars;
	}

	public Integer getPwdCheckMaxSpecialChars() {
		return pwdCheckMaxSpecialChars;
	}

	public void setPwdCheckMaxSpecialChars(Integer pwdCheckMaxSpecialChars) {
		this.pwdCheckMaxSpecialChars = pwdCheckMaxSpecialChars;
	}

	public Integer getPwdCheckRepeatedChars() {
		return pwdCheckRepeatedChars;
	}

	public void setPwdCheckRepeatedChars(Integer pwdCheckRepeatedChars) {
		this.pwdCheckRepeatedChars = pwdCheckRepeatedChars;
	}
	
	/**
	 * Sets all nineteen fields to non-null defaults, after which no getter here returns null. No
	 * constructor calls it, so a caller must.
	 */
	public void init() {
		this.setRealm(BLANK);
		this.setDescription(BLANK);
		this.setShadowExpireAge(ZERO);
		this.setShadowInactive(ZERO);
		this.setPwdCheckMaxLetters(ZERO);
		this.setPwdCheckMinLetters(ZERO);
		this.setPwdCheckMaxNumbers(ZERO);
		this.setPwdCheckMinNumbers(ZERO);
		this.setPwdCheckMaxSpecialChars(ZERO);
		this.setPwdCheckMinSpecialChars(ZERO);
		this.setPwdCheckQuality(FALSE);
		this.setPwdCheckRepeatedChars(ZERO);
		this.setPwdExpireWarning(ZERO);
		this.setPwdFailureCountInterval(ZERO);
		this.setPwdInHistory(ZERO);
		this.setPwdMaxFailure(ZERO);
		// ZERO is an Integer and the setter takes a Long, so its value is rewrapped as a Long 0.
		this.setPwdMaxAge(new Long(ZERO.longValue()));
		this.setPwdMinAge(new Long(ZERO.longValue()));
		this.setPwdMinLength(ZERO);
	}
	
	public Long daysToSeconds(Number days) {
		// Null in gives null out, for both conversions.
		if (days != null) {
			// intValue drops any fraction first, so 1.9 days counts as 1. An int times the long
			// ONE_DAY is computed in long, so 30 days gives 2592000 without int overflow.
			return new Long(days.intValue() * ONE_DAY);
		}
		else {
			return null;
		}
	}
	public Integer secondsToDays(Number seconds) {
		if (seconds != null) {
			// Long division truncates toward zero, so 90000 seconds gives 1 day and -90000 gives
			// -1. The quotient is parsed into an Integer through a string, which throws
			// NumberFormatException beyond the int range.
			return new Integer(Long.toString(seconds.longValue() / ONE_DAY));
		}
		else {
			return null;
		}
	}
}

/*
 * Constants inherited by each class that implements it: Integer flags and counts (FALSE and ZERO
 * are both 0, TRUE and ONE both 1), an empty string, and a minute, an hour and a day in seconds.
 */
package com.eltetia.security;

public interface RegistryEntry {
	//These attributes have management function in inheritance types.
	public static final Integer FALSE = new Integer("0");
	public static final Integer TRUE = new Integer("1");
	public static final Integer ZERO = new Integer("0");
	public static final Integer ONE = new Integer("1");
	public static final Integer TWO = new Integer("2");
	public static final String BLANK = "";
	public static final long ONE_MINUTE = 60L;
	public static final long ONE_HOUR = 3600L;
	public static final long ONE_DAY = 86400L;
	
	
}

/*
 * Hashes or encrypts password strings with Jasypt, in one of two modes that the constructor picks
 * once from the algorithm name. A name starting with "PBE" builds a reversible password-based
 * encryptor, which the two-argument encrypt and decrypt use. Any other name builds a one-way
 * digester with an RFC 2307 style prefix, which check and the one-argument encrypt use. The other
 * field stays null, so each method works only in its own mode.
 */
package com.eltetia.security;

import java.security.GeneralSecurityException;

import org.jasypt.digest.StandardStringDigester;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

public class SecurePasswordEncryptor {
	public static final String STRING_OUTPUT_TYPE_DEFAULT = "base64";
	public static final String STRING_OUTPUT_TYPE_HEXADECIMAL = "hexadecimal";

	private StandardPBEStringEncryptor encryptor;
	private StandardStringDigester digester;
	private String outputType;
	/**
	 * One digest pass. check rehashes with this count, so changing it stops stored digests from
	 * matching.
	 */
	private static final int DEFAULT_ITERATIONS = 1;

	public SecurePasswordEncryptor(
		String algorithm, String outputType, boolean salt)
		throws GeneralSecurityException {
		super();
		
		// Any name with this prefix gets the same fixed cipher, and the name itself is not used
		// again.
		if (algorithm.startsWith("PBE")) {
			this.encryptor = new StandardPBEStringEncryptor();
			this.encryptor.setAlgorithm(
				"PBEWithMD5AndDES");
			if (outputType != null) { 
				this.encryptor.setStringOutputType(outputType);
			}
			this.outputType = outputType;
		}
		else {
			this.digester = new StandardStringDigester();

			// Validate common errors when specifying algorithm
			this.digester.setAlgorithm(
				algorithm.equals("SHA") ? "SHA-1" : algorithm);
			
			/* 
			 * Establish the algorithm prefix for Jasypt in order to be RFC 2307 compliant.
			 */
			int i = algorithm.indexOf('-');
			// The prefix uses the name as passed, cut at any dash: "SHA-256" with salt gives
			// "{SSHA}", while the default "SHA" gives "{SHA}" even though the digest runs as
			// SHA-1.
			if (i > 0) {
				this.digester.setPrefix(new StringBuffer("{").append(salt ? "S" : "") 
					.append(algorithm.substring(0, i)).append("}").toString());
			}
			else {
				this.digester.setPrefix(new StringBuffer("{").append(salt ? "S" : "") 
					.append(algorithm).append("}").toString());
			}
			/* 
			 * Establish the number of iterations
			 */
			this.digester.setIterations(DEFAULT_ITERATIONS);
			/* 
			 * Establish the salt size, if required
			 */
			if (salt) {
				// The salt goes after the message before hashing and after the digest in the
				// output. The lenient check accepts stored salts of other sizes.
				this.digester.setSaltSizeBytes(8);
				this.digester.setInvertPositionOfSaltInMessageBeforeDigesting(true);
				this.digester.setInvertPositionOfPlainSaltInEncryptionResults(true);
				this.digester.setUseLenientSaltSizeCheck(true);
			} else {
				this.digester.setSaltSizeBytes(0);
			}
			
			/* 
			 * Establish the string output type, if given.
			 */
			if (outputType != null) { 
				this.digester.setStringOutputType(outputType);
			}
		}
	}
	
	public SecurePasswordEncryptor(String algorithm, String outputType) 
		throws GeneralSecurityException {
		this(algorithm, outputType, false);
	}
	
	public SecurePasswordEncryptor(String algorithm) 
		throws GeneralSecurityException {
		this(algorithm, null, false);
	}

	public SecurePasswordEncryptor() 
		throws GeneralSecurityException {
		this("SHA", null, false);
	}

    public boolean check(String string, String encryptedString)
		throws GeneralSecurityException {
		try {
			// Any failure is rethrown as GeneralSecurityException with only its message, so the
			// original type and stack are lost.
			return this.digester.matches(string, encryptedString);
		}
		catch (Exception e) {
			throw new GeneralSecurityException(e.getMessage());
		}
	}

	public String encrypt(String string) throws GeneralSecurityException {
		try {
			return this.digester.digest(string);
		}
		catch (Exception e) {
			throw new GeneralSecurityException(e.getMessage());
		}
	}

	public String encrypt(String string, String password) {
		// Renewing first lets each call use its own password. decrypt needs the same password and
		// output type that were used to encrypt.
		renewEncryptor();
		this.encryptor.setPassword(password);
		return this.encryptor.encrypt(string);
	}

	public String decrypt(String string, String password) {
		renewEncryptor();
		this.encryptor.setPassword(password);
		return this.encryptor.decrypt(string);
	}

	/**
	 * An encryptor takes its password only before its first use, so a used one is replaced by
	 * a new one with the same settings.
	 */
	private void renewEncryptor() {
		if (this.encryptor.isInitialized()) {
			this.encryptor = new StandardPBEStringEncryptor();
			this.encryptor.setAlgorithm(
				"PBEWithMD5AndDES");
			if (this.outputType != null) { 
				this.encryptor.setStringOutputType(this.outputType);
			}
		}
	}
}

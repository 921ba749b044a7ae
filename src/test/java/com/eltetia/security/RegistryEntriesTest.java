/*
 * Tests two helpers that callers use without the registry: SecurePasswordEncryptor digests, checks
 * and reversible encryption, and the comma-separated role slots of UserRegistryPasswordEntry.
 */
package com.eltetia.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Helpers that callers use directly.
 */
public class RegistryEntriesTest {

	@Test
	public void digestsCheckAndEncryptionRoundTrips() throws Exception {
		// The default encryptor is unsalted, so its digest of Secret1 is fixed and the expected
		// string can be written out in full.
		SecurePasswordEncryptor sha = new SecurePasswordEncryptor();
		String digest = sha.encrypt("Secret1");
		assertEquals("{SHA}LZt6PPRlsNvnTZkqiuFENJbHM7c=", digest);
		assertTrue(sha.check("Secret1", digest));
		assertFalse(sha.check("Secret2", digest));

		// This configuration yields {SSHA} digests that differ between two encryptions of the same
		// password, yet each one still checks.
		SecurePasswordEncryptor salted = new SecurePasswordEncryptor("SHA", null, true);
		String first = salted.encrypt("Secret1");
		assertTrue(first.startsWith("{SSHA}"));
		assertFalse(first.equals(salted.encrypt("Secret1")));
		assertTrue(salted.check("Secret1", first));

		SecurePasswordEncryptor sha256 = new SecurePasswordEncryptor("SHA-256", SecurePasswordEncryptor.STRING_OUTPUT_TYPE_HEXADECIMAL);
		assertTrue(sha256.check("Secret1", sha256.encrypt("Secret1")));

		// PBE is reversible: decrypting with the same key returns the plain text.
		SecurePasswordEncryptor pbe = new SecurePasswordEncryptor("PBE");
		assertEquals("Secret1", pbe.decrypt(pbe.encrypt("Secret1", "key"), "key"));
	}

	@Test
	public void rolesAreCommaSeparatedSlots() {
		UserRegistryPasswordEntry entry = new UserRegistryPasswordEntry();
		entry.init();
		assertEquals(RegistryEntry.TRUE, entry.getPwdAllowUserChange());
		assertFalse(entry.hasRole(0));
		// Slot 1 is empty and counts as no role. The test expects setRole to replace slot 2 but to
		// leave empty slot 1 empty, and an index past the end to read as empty.
		entry.setRoles("a,,c");
		assertEquals("c", entry.getRole(2));
		assertFalse(entry.hasRole(1));
		entry.setRole(2, "x");
		entry.setRole(1, "y");
		assertEquals("a,,x", entry.getRoles());
		assertEquals("", entry.getRole(5));
		// A null roles string leaves no role in any slot.
		entry.setRoles(null);
		assertFalse(entry.hasRole(0));
	}
}

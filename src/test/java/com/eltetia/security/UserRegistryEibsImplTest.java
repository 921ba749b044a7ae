/*
 * Exercises UserRegistryEibsImpl against freshly built in-memory databases. Each test starts from
 * realm IBS, with pwdMaxFailure 2 and pwdInHistory 1, and one user alice whose password is
 * Secret1. Results are checked through the registry or by plain SQL on its tables. Direct SQL also
 * sets states the API offers no setter for, such as an old pwdChangedTime or an expired lock.
 */
package com.eltetia.security;

import static com.eltetia.security.RegistryDatabase.REGISTRY;
import static com.eltetia.security.RegistryDatabase.execute;
import static com.eltetia.security.RegistryDatabase.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The registry as the application joins it: created with a realm, then initialized.
 */
public class UserRegistryEibsImplTest {
	private UserRegistryEibsImpl registry;
	private RealmEntry realm;

	/**
	 * The databases are reset before initialize binds to them, and the realm exists before the
	 * user is created, so alice is found in realm IBS. English makes the message assertions match.
	 */
	@Before
	public void setUp() throws Exception {
		RegistryDatabase.reset();
		registry = new UserRegistryEibsImpl("IBS");
		registry.initialize(REGISTRY, Locale.ENGLISH);
		realm = new RealmEntry();
		realm.init();
		realm.setRealm("ibs");
		realm.setPwdMaxFailure(new Integer(2));
		realm.setPwdInHistory(new Integer(1));
		registry.createRealm(realm);
		createUser("alice", "Secret1");
	}

	/**
	 * The password goes in clear; the registry stores a digest that SecurePasswordEncryptor
	 * checks.
	 */
	private UserRegistryEntry createUser(String uid, String password) throws Exception {
		UserRegistryEntry user = new UserRegistryEntry();
		user.init();
		user.setUid(uid);
		user.setUserPassword(password);
		registry.createUser(user);
		return user;
	}

	/**
	 * Inserts an access row for alice. The tests pair a session id with 0 for a success, and a
	 * null session with 1 for a failure; that count is stored in pwdHistory.
	 */
	private void access(String sessionId, int failed, String when) throws Exception {
		HistUserAccessEntry access = new HistUserAccessEntry();
		access.setUid("alice");
		access.setUserSessionId(sessionId);
		access.setPwdHistory(new Integer(failed));
		access.setWhenAccessed(Timestamp.valueOf(when));
		registry.insertAccessHistory(access);
	}

	/**
	 * Realm values come back upper-cased: created as ibs and fetched as IBS, and description bank
	 * reads BANK. pwdMaxAge, never set, reads 0. Days convert at 86400 seconds, so 2 days are
	 * 172800 seconds.
	 */
	@Test
	public void realmsAreCreatedReadUpdatedAndDeleted() throws Exception {
		RealmEntry stored = registry.getRealm("IBS");
		assertEquals(new Integer(2), stored.getPwdMaxFailure());
		assertEquals(new Long(0), stored.getPwdMaxAge());
		stored.setDescription("bank");
		registry.updateRealm(stored);
		assertEquals("BANK", registry.getRealm("IBS").getDescription());
		assertEquals(1, registry.getRealmEntries().size());
		registry.deleteRealm(stored);
		try {
			registry.getRealm("IBS");
			fail("deleted");
		} catch (UserEntryNotFoundException expected) {
		}
		assertEquals(new Long(172800), realm.daysToSeconds(new Integer(2)));
		assertEquals(new Integer(2), realm.secondsToDays(new Long(172800)));
	}

	/**
	 * Because init left the name null, it takes the uid, and creating the user writes one
	 * HISTPASSWD row. saveUser creates bob when he is absent and updates him on the second call.
	 * An empty pattern with limit 0 lists both users in order, while pattern b finds only bob.
	 */
	@Test
	public void usersAreCreatedWithDefaultsReadUpdatedAndDeleted() throws Exception {
		UserRegistryEntry probe = new UserRegistryEntry();
		probe.setUid("alice");
		UserRegistryEntry stored = registry.getUser(probe);
		assertEquals("alice", stored.getName());
		assertTrue(new SecurePasswordEncryptor().check("Secret1", stored.getUserPassword()));
		assertEquals("IBS", registry.getUserRealmCredentials("alice").getRealm());
		assertEquals("1", query("SELECT COUNT(*) FROM HISTPASSWD"));
		probe = new UserRegistryEntry();
		probe.setName("alice");
		assertEquals("alice", registry.getUser(probe).getUid());

		stored.setDisplayName("Alice Smith");
		stored.setUserPassword("Secret2");
		registry.updateUser(stored);
		assertEquals("Alice Smith", registry.getUserByName("alice").getDisplayName());
		registry.checkCredentials("alice", "Secret2");

		UserRegistryEntry bob = new UserRegistryEntry();
		bob.setUid("bob");
		bob.setUserPassword("Secret3");
		registry.saveUser(bob);
		bob.setDisplayName("Bob");
		registry.saveUser(bob);
		assertEquals("Bob", registry.getUserByName("bob").getDisplayName());
		assertEquals(Arrays.asList(new String[]{"alice", "bob"}), registry.getUsersNames("", 0));
		assertEquals(1, registry.getUsersEntries("b", 0).size());
		registry.deleteUser(stored);
		try {
			registry.getUser(stored);
			fail("deleted");
		} catch (UserEntryNotFoundException expected) {
		}
	}

	/**
	 * Only failures after the last successful access count. The failure before s1 is ignored and
	 * the one after it makes one, under pwdMaxFailure 2, so a wrong password is refused without
	 * lockout but stamps pwdFailureTime. After a second such failure, the next wrong password
	 * locks the account and even Secret1 is refused.
	 */
	@Test
	public void failuresSinceTheLastSuccessfulAccessLockTheAccount() throws Exception {
		assertEquals("alice", registry.checkCredentials("alice", "Secret1").getUid());
		access("s1", 0, "2026-01-01 10:00:00");
		access(null, 1, "2026-01-01 09:00:00");
		access(null, 1, "2026-01-01 10:01:00");
		try {
			registry.checkCredentials("alice", "wrong");
			fail("wrong password");
		} catch (UserPasswordException expected) {
		}
		assertEquals("0", query("SELECT \"pwdLockout\" FROM DIRUSERS"));
		assertNotNull(query("SELECT \"pwdFailureTime\" FROM DIRUSERS WHERE \"pwdFailureTime\" > TIMESTAMP '2000-01-01 00:00:00'"));

		access(null, 1, "2026-01-01 10:02:00");
		try {
			registry.checkCredentials("alice", "wrong");
			fail("wrong password");
		} catch (UserPasswordException expected) {
		}
		try {
			registry.checkCredentials("alice", "Secret1");
			fail("locked");
		} catch (UserPasswordException expected) {
			assertEquals("The account is locked", expected.getMessage());
		}

		// A lockout duration of 60 with the lock time two minutes back counts as expired. The
		// credentials overload then accepts Secret1, and pwdLockout reads 0 again.
		execute(REGISTRY, "UPDATE DIRUSERS SET \"pwdLockoutDuration\" = 60, \"pwdAccountLockedTime\" = DATEADD(MINUTE, -2, CURRENT_TIMESTAMP)");
		registry.checkCredentials(registry.getUserRealmCredentials("alice"), "Secret1");
		assertEquals("0", query("SELECT \"pwdLockout\" FROM DIRUSERS"));
	}

	/**
	 * Compares with the digest passed in, not the stored one, and returns the uid. Case counts, so
	 * secret1 fails.
	 */
	@Test
	public void checkPasswordComparesWithTheDigest() throws Exception {
		String digest = new SecurePasswordEncryptor().encrypt("Secret1");
		assertEquals("alice", registry.checkPassword("alice", "Secret1", digest));
		try {
			registry.checkPassword("alice", "secret1", digest);
			fail("wrong password");
		} catch (UserPasswordException expected) {
		}
	}

	/**
	 * A fresh user need not change the password. Setting pwdReset on the credentials object alone,
	 * without saving it, forces a change.
	 */
	@Test
	public void passwordMustChangeWhenResetOrTooOld() throws Exception {
		UserRealmCredentialsEntry credentials = registry.getUserRealmCredentials("alice");
		assertFalse(registry.mustChangePassword(credentials));
		credentials.setPwdReset(RegistryEntry.TRUE);
		assertTrue(registry.mustChangePassword(credentials));

		// pwdMaxAge 3600 against a password changed two hours back: 7200 seconds have passed, so a
		// change is required.
		execute(REGISTRY, "UPDATE REALMS SET \"pwdMaxAge\" = 3600");
		execute(REGISTRY, "UPDATE DIRUSERS SET \"pwdChangedTime\" = DATEADD(HOUR, -2, CURRENT_TIMESTAMP)");
		assertTrue(registry.mustChangePassword(registry.getUserRealmCredentials("alice")));
	}

	/**
	 * updatePassword clears pwdReset, pwdMustChange and, as the later checkCredentials shows, the
	 * lockout. With pwdInHistory 1, three updates leave two history entries. They still hold
	 * Secret3, refused with SP10, but no longer Secret1, which passes. With repeats capped at 2,
	 * the double e in Seecret1 is accepted.
	 */
	@Test
	public void updatePasswordClearsTheFlagsAndKeepsTheHistoryShort() throws Exception {
		execute(REGISTRY, "UPDATE DIRUSERS SET \"pwdReset\" = 1, \"pwdMustChange\" = 1, \"pwdLockout\" = 1");
		UserRealmCredentialsEntry credentials = registry.updatePassword("alice", "Secret2");
		assertEquals(RegistryEntry.FALSE, credentials.getPwdReset());
		assertFalse(registry.mustChangePassword(registry.getUserRealmCredentials("alice")));
		registry.checkCredentials("alice", "Secret2");
		registry.updatePassword("alice", "Secret3");
		registry.updatePassword("alice", "Secret4");
		assertEquals(2, registry.getUserPasswordHistory("alice").size());
		credentials = registry.getUserRealmCredentials("alice");
		assertEquals("SP10", registry.validatePassword(credentials, "Secret3").keySet().iterator().next());
		assertTrue(registry.validatePassword(credentials, "Secret1").isEmpty());
		execute(REGISTRY, "UPDATE REALMS SET \"pwdCheckQuality\" = 1, \"pwdCheckRepeatedChars\" = 2");
		assertTrue(registry.validatePassword(registry.getUserRealmCredentials("alice"), "Seecret1").isEmpty());
	}

	/**
	 * Pasword1! passes: nine characters, seven letters, one digit and one special, each within its
	 * range. Eleven letters, four digits and three specials each exceed a maximum (SPC3, SPC5,
	 * SPC7). Eight specials alone fall short on letters and digits and exceed the specials maximum
	 * (SPC4, SPC6, SPC7).
	 */
	@Test
	public void validatePasswordAppliesTheQualityRules() throws Exception {
		realm.setPwdCheckQuality(RegistryEntry.TRUE);
		realm.setPwdMinLength(new Integer(8));
		realm.setPwdCheckMinLetters(new Integer(2));
		realm.setPwdCheckMaxLetters(new Integer(10));
		realm.setPwdCheckMinNumbers(new Integer(1));
		realm.setPwdCheckMaxNumbers(new Integer(3));
		realm.setPwdCheckMinSpecialChars(new Integer(1));
		realm.setPwdCheckMaxSpecialChars(new Integer(2));
		assertTrue(registry.validatePassword(realm, "Pasword1!").isEmpty());
		Map errors = registry.validatePassword(realm, "aa1");
		assertEquals(new HashSet(Arrays.asList(new String[]{"SPC1", "SPC2", "SPC8"})), errors.keySet());
		assertEquals("The password is too short", errors.get("SPC1"));
		assertEquals(new HashSet(Arrays.asList(new String[]{"SPC3", "SPC5", "SPC7"})),
			registry.validatePassword(realm, "abcdefghijk1234!?!").keySet());
		assertEquals(new HashSet(Arrays.asList(new String[]{"SPC4", "SPC6", "SPC7"})),
			registry.validatePassword(realm, "!?!?!?!?").keySet());
		// A repeat limit of 2 allows aa but rejects aaa with SPC2. With quality checks off, even
		// aa passes.
		realm.setPwdCheckRepeatedChars(new Integer(2));
		assertTrue(registry.validatePassword(realm, "Paasword1!").isEmpty());
		assertEquals("SPC2", registry.validatePassword(realm, "Paaasword1!").keySet().iterator().next());
		realm.setPwdCheckQuality(RegistryEntry.FALSE);
		assertTrue(registry.validatePassword(realm, "aa").isEmpty());
	}

	/**
	 * With true, the s1 row is the last access despite a later failure; with false, it is that
	 * failure, with pwdHistory 1. An update given uid and session s1 shows up on the s1 row. A
	 * user with no history raises UserEntryNotFoundException.
	 */
	@Test
	public void accessHistoryGivesTheLastAccess() throws Exception {
		access("s1", 0, "2026-01-01 10:00:00");
		access(null, 1, "2026-01-01 11:00:00");
		assertEquals("s1", registry.getUserLastAccess("alice", true).getUserSessionId());
		assertEquals(new Integer(1), registry.getUserLastAccess("alice", false).getPwdHistory());

		HistUserAccessEntry update = new HistUserAccessEntry();
		update.setUid("alice");
		update.setUserSessionId("s1");
		update.setIpHostName("branch1");
		registry.updateAccessHistory(update);
		assertEquals("branch1", registry.getUserLastAccess("alice", true).getIpHostName());
		try {
			registry.getUserLastAccess("bob", false);
			fail("no access");
		} catch (UserEntryNotFoundException expected) {
		}
	}

	/**
	 * Groups and memberships go straight into DIRGROUPS and CNTRLBTH. Names are filtered by
	 * pattern, and lists come back sorted.
	 */
	@Test
	public void groupsAreListedForTheApplication() throws Exception {
		createUser("bob", "Secret3");
		execute(REGISTRY, "INSERT INTO DIRGROUPS VALUES ('admins', 'Administrators'), ('tellers', 'Tellers')");
		execute(REGISTRY, "INSERT INTO CNTRLBTH VALUES ('alice', 'admins'), ('alice', 'tellers'), ('bob', 'tellers')");
		assertEquals("Administrators", registry.getGroupByName("admins").get("displayName"));
		assertEquals(Arrays.asList(new String[]{"tellers"}), registry.getGroupsNames("t", 0));
		assertEquals(Arrays.asList(new String[]{"admins", "tellers"}), registry.getGroupsIdByUserId("alice"));
		assertEquals(Arrays.asList(new String[]{"alice", "bob"}), registry.getGroupUsers("tellers", 0));
	}
}

/*
 * Drives UserRegistryEibsWebSphere through the server's UserRegistry interface. setUp uses
 * UserRegistryEibsImpl to build realm IBS, users alice and bob (bob without a display name) and
 * two groups. It then creates the registry by class name and initializes it from properties naming
 * the realm, an admin user and password, and the registry datasource. The admin from the
 * properties acts as a user beside the database users, and an optional core datasource supplies
 * memberships.
 */
package com.eltetia.security;

import static com.eltetia.security.RegistryDatabase.CORE;
import static com.eltetia.security.RegistryDatabase.REGISTRY;
import static com.eltetia.security.RegistryDatabase.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import com.ibm.websphere.security.CertificateMapFailedException;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.UserRegistry;

/**
 * The registry as the application server joins it: created by class name, initialized with the
 * server's custom properties.
 */
public class UserRegistryEibsWebSphereTest {
	private UserRegistryEibsImpl facade;
	private UserRegistry registry;

	@Before
	public void setUp() throws Exception {
		RegistryDatabase.reset();
		facade = new UserRegistryEibsImpl("IBS");
		facade.initialize(REGISTRY, Locale.ENGLISH);
		RealmEntry realm = new RealmEntry();
		realm.init();
		realm.setRealm("IBS");
		facade.createRealm(realm);
		createUser("alice", "Alice Smith");
		createUser("bob", null);
		execute(REGISTRY, "INSERT INTO DIRGROUPS VALUES ('admins', 'Administrators'), ('tellers', 'Tellers')");
		execute(REGISTRY, "INSERT INTO CNTRLBTH VALUES ('alice', 'admins'), ('alice', 'tellers'), ('bob', 'tellers')");
		registry = start(properties(null));
	}

	/**
	 * Passwords follow the form uid-pwd, such as alice-pwd. A null display name lets tests see the
	 * fallback to the uid.
	 */
	private void createUser(String uid, String displayName) throws Exception {
		UserRegistryEntry user = new UserRegistryEntry();
		user.setUid(uid);
		user.setDisplayName(displayName);
		user.setUserPassword(uid + "-pwd");
		facade.createUser(user);
	}

	/**
	 * core is set only when given, so the default setup reads memberships from the registry
	 * datasource.
	 */
	private Properties properties(String core) {
		Properties props = new Properties();
		props.setProperty("realm", "IBS");
		props.setProperty("admin", "wasadmin");
		props.setProperty("pwd", "adminpwd");
		props.setProperty("registry", REGISTRY);
		if (core != null) {
			props.setProperty("core", core);
		}
		return props;
	}

	/**
	 * Reflective no-argument creation followed by initialize(Properties), as the server does it,
	 * so configuration errors surface from initialize.
	 */
	private UserRegistry start(Properties props) throws Exception {
		UserRegistry created = (UserRegistry) Class.forName("com.eltetia.security.UserRegistryEibsWebSphere").newInstance();
		created.initialize(props);
		return created;
	}

	/**
	 * Without a registry datasource, or with an admin but no password, initialize throws
	 * CustomRegistryException.
	 */
	@Test
	public void initializeTakesThePropertiesAndRefusesAnIncompleteConfiguration() throws Exception {
		assertEquals("IBS", registry.getRealm());
		Properties props = properties(null);
		props.remove("registry");
		try {
			start(props);
			fail("no registry datasource");
		} catch (CustomRegistryException expected) {
		}
		props = properties(null);
		props.remove("pwd");
		try {
			start(props);
			fail("admin without password");
		} catch (CustomRegistryException expected) {
		}
	}

	/**
	 * A datasource name bound to nothing passes initialize and fails only on first use, as
	 * CustomRegistryException.
	 */
	@Test
	public void listsReportAMissingDatasourceAsARegistryFailure() throws Exception {
		Properties props = properties(null);
		props.setProperty("registry", "jdbc/missing");
		UserRegistry broken = start(props);
		try {
			broken.getUsers("", 0);
			fail("no datasource");
		} catch (CustomRegistryException expected) {
		}
	}

	/**
	 * The admin is checked against the properties password, so alice's password fails for it. An
	 * unknown user and a wrong password fail too, each with PasswordCheckFailedException. A
	 * success leaves pwdLockout at 0.
	 */
	@Test
	public void checkPasswordChecksTheAdminAndTheRealmUsers() throws Exception {
		assertEquals("wasadmin", registry.checkPassword("wasadmin", "adminpwd"));
		assertEquals("alice", registry.checkPassword("alice", "alice-pwd"));
		assertEquals("0", RegistryDatabase.query("SELECT \"pwdLockout\" FROM DIRUSERS WHERE \"uid\" = 'alice'"));
		String[][] refused = {{"wasadmin", "alice-pwd"}, {"nobody", "x"}, {"alice", "wrong"}};
		for (int i = 0; i < refused.length; i++) {
			try {
				registry.checkPassword(refused[i][0], refused[i][1]);
				fail(refused[i][0]);
			} catch (PasswordCheckFailedException expected) {
			}
		}
	}

	/**
	 * The certificate's subject name serves as the uid: mapping fails with
	 * CertificateMapFailedException until a user with exactly that name exists.
	 */
	@Test
	public void mapCertificateNamesTheUserOfTheSubject() throws Exception {
		InputStream in = getClass().getResourceAsStream("/carol.pem");
		X509Certificate[] chain = {(X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in)};
		try {
			registry.mapCertificate(chain);
			fail("no such user yet");
		} catch (CertificateMapFailedException expected) {
		}
		createUser("CN=carol, O=Eltetia", null);
		assertEquals("CN=carol, O=Eltetia", registry.mapCertificate(chain));
	}

	/**
	 * The admin is listed alongside the database users in sorted order, even for pattern b, which
	 * it does not contain. Limit 1 returns only the first group, while 0 returns all.
	 */
	@Test
	public void getUsersAndGroupsFilterByPatternAndLimit() throws Exception {
		assertEquals(Arrays.asList(new String[]{"alice", "bob", "wasadmin"}), registry.getUsers("", 0).getList());
		assertEquals(Arrays.asList(new String[]{"bob", "wasadmin"}), registry.getUsers("b", 0).getList());
		assertEquals(Arrays.asList(new String[]{"admins"}), registry.getGroups("", 1).getList());
		assertEquals(Arrays.asList(new String[]{"tellers"}), registry.getGroups("t", 0).getList());
	}

	/**
	 * isValidUser also accepts the admin. bob's null display name falls back to his uid, and
	 * unknown names or ids raise EntryNotFoundException.
	 */
	@Test
	public void usersAreLookedUpByNameAndId() throws Exception {
		assertTrue(registry.isValidUser("alice"));
		assertTrue(registry.isValidUser("wasadmin"));
		assertFalse(registry.isValidUser("nobody"));
		assertEquals("alice", registry.getUniqueUserId("alice"));
		assertEquals("bob", registry.getUserSecurityName("bob"));
		assertEquals("Alice Smith", registry.getUserDisplayName("alice"));
		assertEquals("bob", registry.getUserDisplayName("bob"));
		try {
			registry.getUniqueUserId("nobody");
			fail("unknown user");
		} catch (EntryNotFoundException expected) {
		}
		try {
			registry.getUserSecurityName("nobody");
			fail("unknown user id");
		} catch (EntryNotFoundException expected) {
		}
	}

	/**
	 * A group's unique id and security name are its name, while display names come from DIRGROUPS.
	 */
	@Test
	public void groupsAreLookedUpByName() throws Exception {
		assertTrue(registry.isValidGroup("admins"));
		assertFalse(registry.isValidGroup("nobody"));
		assertEquals("tellers", registry.getUniqueGroupId("tellers"));
		assertEquals("Administrators", registry.getGroupDisplayName("admins"));
		assertEquals("admins", registry.getGroupSecurityName("admins"));
		try {
			registry.getGroupDisplayName("nobody");
			fail("unknown group");
		} catch (EntryNotFoundException expected) {
		}
		try {
			registry.getGroupSecurityName("nobody");
			fail("unknown group id");
		} catch (EntryNotFoundException expected) {
		}
	}

	/**
	 * Memberships come from CNTRLBTH in the registry datasource; the admin has the single group
	 * administrator.
	 */
	@Test
	public void membershipsComeFromTheRegistryJoins() throws Exception {
		assertEquals(Arrays.asList(new String[]{"admins", "tellers"}), registry.getGroupsForUser("alice"));
		assertEquals(Arrays.asList(new String[]{"alice", "bob"}), registry.getUsersForGroup("tellers", 0).getList());
		assertEquals(Arrays.asList(new String[]{"tellers"}), registry.getUniqueGroupIds("bob"));
		assertEquals(Arrays.asList(new String[]{"administrator"}), registry.getUniqueGroupIds("wasadmin"));
	}

	/**
	 * With core configured, memberships are read there: bob appears only in admins, and his
	 * tellers row in the registry datasource is not returned.
	 */
	@Test
	public void membershipsComeFromTheCoreDatasourceWhenConfigured() throws Exception {
		execute(CORE, "INSERT INTO CNTRLBTH VALUES ('bob', 'admins')");
		UserRegistry withCore = start(properties(CORE));
		assertEquals(Arrays.asList(new String[]{"admins"}), withCore.getGroupsForUser("bob"));
		assertEquals(Arrays.asList(new String[]{"admins"}), withCore.getUniqueGroupIds("bob"));
		assertEquals(Arrays.asList(new String[]{"bob"}), withCore.getUsersForGroup("admins", 0).getList());
	}
}

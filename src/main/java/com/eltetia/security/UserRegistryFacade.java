/*
 * Declares the data operations of the user registry: user and group lookups, user and realm
 * maintenance, access-history records and password checks. initialize takes a datasource name and
 * a locale. Single-entry lookups declare UserEntryNotFoundException for a missing entry, while
 * list queries take a name pattern and a limit. The interface constants are implicitly public
 * static final, and they hold the same keys as the registry and core properties read by the
 * WebSphere adapter.
 */
package com.eltetia.security;

import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface UserRegistryFacade {
	static String DB_REGISTRY = "registry";
	static String DB_CORE = "core";
	
	public void initialize(String dataSourceName, Locale locale);
	
	public Map getGroupByName(String name) throws SQLException, UserEntryNotFoundException;
	
	public UserRegistryEntry getUserByName(String name) throws SQLException, UserEntryNotFoundException;
	
	/**
	 * The argument is a partly filled entry used as the search key; the WebSphere adapter sets
	 * only its uid.
	 */
	public UserRegistryEntry getUser(UserRegistryEntry userRegistry) throws SQLException, UserEntryNotFoundException;
	
	public List getUsersNames(String pattern, int limit) throws SQLException;
	
	public void createUser(UserRegistryEntry userRegistry)
		throws SQLException;
	
	public void updateUser(UserRegistryEntry userRegistry)
		throws SQLException;
	
	public void deleteUser(UserRegistryEntry userRegistry)
		throws SQLException;
	public void insertAccessHistory( HistUserAccessEntry userAccess) throws SQLException;
	public void updateAccessHistory(HistUserAccessEntry userAccess) throws SQLException;
	public HistUserAccessEntry getUserLastAccess(String userId, boolean good) throws SQLException;
	public UserRealmCredentialsEntry checkCredentials(String userId, String password) throws UserPasswordException, GeneralSecurityException;
	/**
	 * This overload starts from realm credentials that are already loaded. The WebSphere adapter
	 * calls it with the result of getUserRealmCredentials, while the overload above takes a user
	 * id.
	 */
	public UserAccessPasswordEntry checkCredentials(UserRealmCredentialsEntry realmCredential, String password) throws UserPasswordException, GeneralSecurityException;
	
	public String checkPassword(String userId, String password, String realm)
		throws UserPasswordException, GeneralSecurityException;
	public UserRealmCredentialsEntry getUserRealmCredentials(String userId)
		throws SQLException, UserEntryNotFoundException;
	public List getUsersEntries(String pattern, int limit)
		throws SQLException, GeneralSecurityException;
	
	public UserRealmCredentialsEntry updatePassword(String userId, String password)
		throws SQLException;

	public Map validatePassword(RealmEntry realm, String password)
		throws SQLException, GeneralSecurityException;
	
	public List getRealmEntries() throws SQLException, GeneralSecurityException;
	public void createRealm(RealmEntry realmEntry)
		throws SQLException;
	public RealmEntry getRealm(String id)
		throws SQLException, UserEntryNotFoundException;
	public void updateRealm(RealmEntry realmEntry)
		throws SQLException;
	
	public boolean mustChangePassword(UserRealmCredentialsEntry realmCredential);
}

/*
 * Stores and checks user accounts, groups, realms, password history and access history in
 * relational tables over JDBC, using quoted column names and prepared statements throughout.
 * Public methods usually open a connection, delegate to a private overload that takes the
 * Connection so one connection can serve several steps, and close it in a finally block.
 * Connections come from data sources looked up through JNDI once per instance and shared across
 * instances in a static cache keyed by realm and JNDI name; an optional second source serves group
 * membership lookups. Password checks load a joined user-and-realm row, compare the stored
 * password, and write lockout and failure state back. Password changes reset that state and append
 * to a history that is trimmed to the realm's limit.
 */
package com.eltetia.security;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Rows are mapped to entry beans by matching each result column name to a bean property through
 * the inherited getPropertyDescriptors and set helpers, so a column only reaches a bean that has a
 * property of the same name. When admin is non-null, a user id or name equal to it is answered
 * from memory instead of from DIRUSERS.
 */
public class UserRegistryEibsImpl extends UserRegistryAccess implements UserRegistryFacade {
		
	/**
	 * Group rows are keyed and named by the same gid column, so FIELD_GROUPS_ID and
	 * FIELD_GROUPS_NAME select identical values.
	 */
	protected static final String TABLE_GROUPS = "DIRGROUPS";
	protected static final String FIELD_GROUPS_ID = "gid";
	protected static final String FIELD_GROUPS_NAME = "gid";
	
	protected static final String TABLE_USERS = "DIRUSERS";
	protected static final String FIELD_USERS_ID = "uid";
	protected static final String FIELD_USERS_NAME = "uid";
	
	/**
	 * CNTRLBTH is the membership link table: each row pairs a user id in BTHUSR with a group id in
	 * BTHGRP, and both the join SQL and the per-id membership queries read it.
	 */
	protected static final String TABLE_USER_GROUPS = "CNTRLBTH";
	protected static final String FIELD_USER_GROUPS_UID = "BTHUSR";
	protected static final String FIELD_USER_GROUPS_GID = "BTHGRP";
	
	/**
	 * Static, so every instance in the class loader shares the looked-up data sources, and
	 * Hashtable makes each get and put synchronized. Keys combine realm and JNDI name, so two
	 * instances with the same realm and name reuse one DataSource.
	 */
	private static final Hashtable dataSourceCache = new Hashtable();
	
	/**
	 * Defaults to IBS for the no-argument constructor. When non-null it adds a realm filter to
	 * name-based user lookups, and it names the realm whose history limit trims password history.
	 */
	protected String realm = "IBS";
	/**
	 * A lookup by this id or name returns a synthetic entry carrying this value and the password
	 * field, without touching the database.
	 */
	protected String admin;
	protected String password;
	
	/**
	 * uregJndiName is required and is set by initialize; coreJndiName is optional, and when its
	 * lookup fails every connection comes from the user registry source.
	 */
	protected String uregJndiName;
	protected String coreJndiName;
	
	/**
	 * Only non-null during a lookup in newConnection, which closes it and resets it to null after
	 * every call.
	 */
	private Context ic;
	private DataSource coreDataSource;
	/**
	 * Both sources are filled on the first successful newConnection call and kept for the life of
	 * the instance; coreDataSource stays null when no core name is set or its lookup fails.
	 */
	private DataSource uregDataSource;
	
	/**
	 * A null realm removes the realm filter from name-based lookups, and the cache key then uses
	 * the text null.
	 */
	public UserRegistryEibsImpl(String realm){		
		this.realm = realm;
	}
	
	public UserRegistryEibsImpl(){				
	}
	
	/**
	 * Always performs a fresh JNDI lookup and overwrites the cache entry; the InitialContext is
	 * created lazily here and closed by newConnection.
	 */
	private DataSource cacheDataSource(String key, String jndiName)
		throws NamingException {

		if (ic == null){
			ic = new InitialContext();
		}
		DataSource newDataSource = (DataSource)ic.lookup(jndiName);
		dataSourceCache.put(key, newDataSource);
		return newDataSource;
	}
	
	private DataSource getDataSource(String jndiName)
		throws NamingException {

		// Builds the cache key, for example realm IBS and name jdbc/users give IBS/jdbc/users;
		// String.valueOf turns a null realm into the text null.
		final String key = new StringBuffer(String.valueOf(realm)).append("/").append(jndiName).toString();
		// A miss falls through to a JNDI lookup, which stores its result for later callers and for
		// other instances.
		if (dataSourceCache.containsKey(key)){
			return (DataSource)dataSourceCache.get(key);
		}

		return cacheDataSource(key, jndiName);
	}
	
	/**
	 * Returns a connection for the given key. DB_CORE goes to the core source only if that source
	 * was found; every other key, and DB_CORE without a core source, gets the user registry
	 * source.
	 */
	protected Connection newConnection(String key){
		try {
			// Lookups run only while uregDataSource is unset, so after the first successful call
			// no JNDI work happens. If the registry lookup throws, the field stays null and the
			// next call tries again.
			if (uregDataSource == null){
				try {
					uregDataSource = getDataSource(uregJndiName);
					// A failed core lookup is swallowed, which sends the group queries to their
					// single-join SQL paths.
					if (coreJndiName != null){
						try {
							coreDataSource = getDataSource(coreJndiName);
						} catch (NamingException ne){
							//do nothing. coreJndiName is optional
						}
					}
				} finally {
					// ic is non-null only if a getDataSource call reached cacheDataSource; when
					// both names are already cached, no context is ever created.
					if (ic != null){
						ic.close();
					}
				}
			}
			
			// key.equals runs only when a core source exists, so a null key fails here only in
			// that case.
			if (coreDataSource != null && key.equals(DB_CORE)){
				return coreDataSource.getConnection();
			} else {
				return uregDataSource.getConnection();
			}
		} catch (Exception e){
			// Any naming or SQL failure, including a failing getConnection on the source, leaves
			// as an unchecked RuntimeException that wraps the cause.
			throw new RuntimeException(e);
		} finally {
			// Cleared on every call, even after a failure, so a later lookup starts with a new
			// InitialContext instead of the one closed above.
			ic = null;
		}
		
	}

	/**
	 * Only records the JNDI name. The lookup is deferred to the first connection request, so a
	 * wrong name surfaces then as a RuntimeException. A null locale keeps the inherited locale.
	 */
	public void initialize(String jndiName, Locale locale){
		uregJndiName = jndiName;
		if (locale != null){
			this.locale = locale;
		}
	}
	
	public void initialize(String jndiName){
		initialize(jndiName, null);
	}
	
	/**
	 * Treats a missing policy value as 0, which every rule check below reads as disabled.
	 */
	private int getInt(Integer i){
		if (i != null){
			return i.intValue();
		} else {
			return 0;
		}
	}
	
	//appends further statement parameters to the given ones
	private Object[] appendArgs(Object[] args, Object[] more){
		// Concatenates in order, for example SET args {a, b, c} plus {time, uid} give {a, b, c,
		// time, uid}. The order must match the placeholders: SET values first, WHERE values after.
		Object[] all = new Object[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return all;
	}
	
	//wraps a field name in double quotes
	private String getColumnName(String name){
		// A quoted identifier keeps its exact spelling, so the column is matched case-sensitively
		// in SQL; for example whenAccessed becomes "whenAccessed".
		return new StringBuffer("\"").append(name).append("\"").toString();
	}
	
	/**
	 * Lists users belonging to a group: DIRUSERS is joined to CNTRLBTH on uid = BTHUSR, then to
	 * DIRGROUPS on gid = BTHGRP, and filtered by the group's gid. The WHERE on G drops users with
	 * no matching group row.
	 */
	private String getUsersForGroupSql(){
		return new StringBuffer("SELECT * FROM ")
			.append(TABLE_USERS)
			.append(" U ")
			.append(" LEFT JOIN ")
			.append(TABLE_USER_GROUPS)
			.append(" I ON U.")
			.append(getColumnName(FIELD_USERS_ID))
			.append(" = I.")
			.append(getColumnName(FIELD_USER_GROUPS_UID))
			.append(" LEFT JOIN ")
			.append(TABLE_GROUPS)
			.append(" G ON G.")
			.append(getColumnName(FIELD_GROUPS_ID))
			.append(" = I.")
			.append(getColumnName(FIELD_USER_GROUPS_GID))
			.append(" WHERE G.")
			.append(getColumnName(FIELD_GROUPS_ID))
			.append(" = ?").toString();
	}
	
	/**
	 * Mirror of the query above: it finds the groups reached from one user id through CNTRLBTH. It
	 * is used only when no core data source exists.
	 */
	private String getGroupsForUserSql(){
		return new StringBuffer("SELECT * FROM ")
			.append(TABLE_GROUPS)
			.append(" G ")
			.append(" LEFT JOIN ")
			.append(TABLE_USER_GROUPS)
			.append(" I ON G.")
			.append(getColumnName(FIELD_GROUPS_ID))
			.append(" = I.")
			.append(getColumnName(FIELD_USER_GROUPS_GID))
			.append(" LEFT JOIN ")
			.append(TABLE_USERS)
			.append(" U ON U.")
			.append(getColumnName(FIELD_USERS_ID))
			.append(" = I.")
			.append(getColumnName(FIELD_USER_GROUPS_UID))
			.append(" WHERE U.")
			.append(getColumnName(FIELD_USERS_ID))
			.append(" = ?").toString();
	}
	
	/**
	 * Prefix search on uid through a LIKE placeholder; callers append %, so the pattern abc
	 * matches abc and abcd.
	 */
	private String getUsersSql(){
		return new StringBuffer("SELECT * FROM ")
			.append(TABLE_USERS)
			.append(" WHERE ")
			.append(getColumnName(FIELD_USERS_ID))
			.append(" LIKE ?").toString();
	}
	
	
	/**
	 * Return last access entry
	 */
	public HistUserAccessEntry getUserLastAccess(String uniqueUserId, boolean successful)
		throws SQLException {
		
		// The outer query keeps HISTACCESS rows whose whenAccessed equals the latest one found by
		// the subquery. Only the first returned row is mapped, and no row ends in
		// UserEntryNotFoundException.
		HistUserAccessEntry accessEntry = null;
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection();
			String sql = new StringBuffer("SELECT * FROM HISTACCESS ")
				.append("WHERE ")
				.append(getColumnName("whenAccessed"))
				.append(" IN (")
				.append("SELECT MAX(")
				.append(getColumnName("whenAccessed"))
				.append(") ")
				.append("\tFROM HISTACCESS WHERE ").toString();
			// With successful set, the subquery considers only rows that have a session id, so it
			// finds the newest access that produced a session; otherwise any access, failed or
			// not, counts.
			if (successful){
				sql = new StringBuffer(sql)
					.append(getColumnName("userSessionId")).append(" IS NOT NULL AND ").toString();
			}
			// Both branches end by closing the IN subquery, so the single placeholder is always
			// the uid.
			sql = new StringBuffer(sql)
				.append(getColumnName("uid"))
				.append(" = ?")
				.append(")").toString();
			ps = connection.prepareStatement(sql);
			ps.setString(1, uniqueUserId);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			if (rs.next()) {
				accessEntry = new HistUserAccessEntry();
				Map properties = getPropertyDescriptors(accessEntry);
				// Each column is matched to a bean property by name; the set helper receives
				// whatever properties.get returns, including for a column with no matching
				// property.
				for(int i=1; i<=md.getColumnCount(); i++){
					String cname = md.getColumnName(i);
					set(accessEntry, (PropertyDescriptor)properties.get(cname), rs.getObject(cname));
				}
			}
		} catch (IntrospectionException e) {
			// A bean introspection failure becomes unchecked, while SQL errors pass through as
			// SQLException.
			throw new RuntimeException(e);
		} finally {
			close(connection, ps);
		}
		if (accessEntry == null){
			throw new UserEntryNotFoundException();
		}
		
		return accessEntry;
	}

	
	/**
	 * Insert a new entry access to the registry instance
	 */
	public void insertAccessHistory(HistUserAccessEntry accessEntry)
		throws SQLException {
		
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection();
			final StringBuffer names = new StringBuffer();
			final StringBuffer values = new StringBuffer();
			// insertPrepareStatement fills names and values from the entry and returns the bound
			// values in the same column order, which keeps column names, placeholders and args
			// aligned.
			Object[] args = insertPrepareStatement(names, values, accessEntry);
			String sql = new StringBuffer("INSERT INTO HISTACCESS ")
				.append(" (").append(names)
				.append(") ")
				.append(" VALUES ")
				.append(" (").append(values).append(")").toString();
			ps = connection.prepareStatement(sql);
			executeUpdate(ps, args);
		} catch (Exception e){
			// Every failure, SQLException included, is rethrown unchecked.
			throw new RuntimeException(e); 
		} finally {
			close(connection, ps);
		}
	}
	
	/**
	 * Updates the access entries of a user in the registry instance
	 */
	public void updateAccessHistory(HistUserAccessEntry accessEntry)
		throws SQLException {
		
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection();
			final StringBuffer values = new StringBuffer();
			// Only the SET part produced by updatePrepareStatement comes from the entry, and its
			// values occupy the front of the argument array.
			Object[] args = updatePrepareStatement(values, accessEntry);
			// Targets the user's rows not flagged with pwdHistory '1', narrowed by session id and
			// host when those are set. Example: uid u1, session s9 and a null host give WHERE uid
			// = ? AND pwdHistory <> '1' AND userSessionId = ?, which binds the SET values, then
			// u1, then s9.
			final String sql = new StringBuffer("UPDATE HISTACCESS SET ")
				.append(values)
				.append(" WHERE ")
				.append(getColumnName("uid"))
				.append(" = ?")
				.append(" AND ")
				.append(getColumnName("pwdHistory"))
				.append(" <> '1'")
				.append((accessEntry.getUserSessionId() != null) ?
						new StringBuffer(" AND ")
						.append(getColumnName("userSessionId"))
						.append(" = ?").toString() : "")
				.append((accessEntry.getIpHostNumber() != null) ?
						new StringBuffer(" AND ")
						.append(getColumnName("ipHostNumber"))
						.append(" = ?").toString() : "")
				.toString();
			// Parameters are added under the same null checks and in the same order as the
			// optional clauses above; changing one without the other misaligns the placeholders.
			final List params = new ArrayList();
			params.add(accessEntry.getUid());
			if (accessEntry.getUserSessionId() != null){
				params.add(accessEntry.getUserSessionId());
			}
			if (accessEntry.getIpHostNumber() != null){
				params.add(accessEntry.getIpHostNumber());
			}
			ps = connection.prepareStatement(sql);
			executeUpdate(ps, appendArgs(args, params.toArray()));
		} catch (Exception e){
			throw new RuntimeException(e); 
		} finally {
			close(connection, ps);
		}
	}

	/**
	 * Returns a list of the passwords stored in a user's history.
	 * Returns an empty list, if not found.
	 */
	public List getUserPasswordHistory(String uniqueUserId) 
		throws SQLException, GeneralSecurityException {
		
		final List list = new ArrayList();
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection();
			// Rows come oldest first by whenChanged. The list holds the stored values written
			// through encryptPassword, not clear passwords, and validatePassword compares them
			// with checkPassword.
			final String sql = new StringBuffer("SELECT ")
				.append(getColumnName("userPassword"))
				.append(" FROM HISTPASSWD ")
				.append("WHERE ")
				.append(getColumnName("uid"))
				.append(" = ? ")
				.append("ORDER BY ")
				.append(getColumnName("whenChanged"))
				.toString();
			ps = connection.prepareStatement(sql);
			ps.setString(1, uniqueUserId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Object object = rs.getObject("userPassword");
				// Each value is converted to a String through the inherited convertToObject
				// helper.
				list.add(convertToObject(object, getClassName(String.class)));
			}
		} catch (Exception e) {
			// Any failure, from SQL or from conversion, is reported as GeneralSecurityException
			// with the original as cause; a user with no rows gets an empty list.
			throw new GeneralSecurityException(e.getMessage(), e);
		} finally {
			close(connection, ps);
		}
		return list;
	}
	
	/**
	 * Trims the password history before a new entry is added. It reads the realm's pwdInHistory,
	 * counts the user's rows, and removes the rows at the user's oldest whenChanged only when the
	 * limit is below the count.
	 */
	private void deleteLastPassword(Connection connection, String uniqueUserId, String realm)
		throws SQLException {
		
		PreparedStatement s = null;
		try {
			ResultSet rs = null;
			// Used when REALMS has no row for the realm; a SQL NULL in the column reads as 0
			// through ResultSet.getInt.
			int pwdInHistory = 5;
			s = connection.prepareStatement(
					new StringBuffer("SELECT ")
					.append(getColumnName("pwdInHistory"))
					.append(" ")
					.append("AS pwdInHistory ")
					.append("FROM ")
					.append("REALMS")
					.append(" WHERE ")
					.append(getColumnName("realm"))
					.append(" = ?").toString());
			s.setString(1, realm);
			try {
				rs = s.executeQuery();
				if (rs.next()) {
					pwdInHistory = rs.getInt("pwdInHistory");
				}
			} finally {
				// Each result set is closed before its statement, and before the next query reuses
				// rs.
				rs.close();
			}
			close(s);
			// s is nulled between statements so that the outer finally closes only a statement
			// that is still open.
			s = null;
			int found = 0;
			s = connection.prepareStatement(
				new StringBuffer("SELECT COUNT(*) FROM HISTPASSWD ")
				.append("WHERE ")
				.append(getColumnName("uid"))
				.append(" = ?").toString());
			s.setString(1, uniqueUserId);
			try {
				rs = s.executeQuery();
				if (rs.next()) {
					found = rs.getInt(1);
				}
			} finally {
				rs.close();
			}
			close(s);
			s = null;
			
			// Example with limit 5: at 5 rows nothing is removed and the insert makes 6; on the
			// next change 5 < 6 removes the oldest, and the insert brings the count back to 6. The
			// history therefore settles at the limit plus one row. A limit of 0 removes the oldest
			// whenever any row exists.
			if (pwdInHistory < found) {
				s = connection.prepareStatement(
					new StringBuffer("DELETE FROM HISTPASSWD ")
					.append("WHERE ")
					.append(getColumnName("whenChanged"))
					.append(" IN (")
					.append("SELECT MIN(")
					.append(getColumnName("whenChanged"))
					.append(") FROM HISTPASSWD ")
					.append("\tWHERE ")
					.append(getColumnName("uid")).append(" = ?")
					.append(")").toString());
				s.setString(1, uniqueUserId);
				s.execute();
			}
		} finally {
			if (s != null){
				close(s);
			}
		}
	}
	
	/**
	 * Trims first, then inserts the uid, the encryptPassword value and the current timestamp. All
	 * of this runs on the caller's connection, which this method does not close.
	 */
	private void insertPasswordHistory(Connection connection, String uniqueUserId, String userPassword)
		throws SQLException {
		
		PreparedStatement ps = null;
		try {
			deleteLastPassword(connection, uniqueUserId, realm);
			String sql = new StringBuffer("INSERT INTO HISTPASSWD (")
				.append(getColumnName("uid")).append(", ")
				.append(getColumnName("userPassword")).append(", ")
				.append(getColumnName("whenChanged"))
				.append(") ")
				.append(" VALUES ")
				.append(" (?, ?, ?)").toString();
			ps = connection.prepareStatement(sql);
			Object[] args = new Object[]{uniqueUserId, encryptPassword(userPassword), getTimestamp()};
			executeUpdate(ps, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			close(ps);
		}
	}

	/**
	 * Insert a new password entry to user's history
	 */
	public void insertPasswordHistory(String uniqueUserId, String userPassword)
		throws SQLException {
		
		// Opens its own connection, so when it is called from completeUser the history row is
		// written on a different connection from the user row.
		Connection connection = null;
		try {
			connection = getConnection();
			insertPasswordHistory(connection, uniqueUserId, userPassword);
		} finally {
			close(connection);
		} 
	}
	
	/**
	 * Sets a new password to user's
	 */
	public UserRealmCredentialsEntry updatePassword(String userSecurityName, String userPassword)
		throws SQLException {
		
		// Only the password is set here. Because it is non-null, updateUserCredentials fills in
		// the reset, must-change, changed-time and lockout defaults on this same entry.
		final UserAccessPasswordEntry passwordEntry = new UserAccessPasswordEntry();
		passwordEntry.setUserPassword(userPassword);
		
		Connection connection = null;
		try {
			connection = getConnection();
			// Loads by name with the realm filter, then updates by the uid found. A name with no
			// row throws UserEntryNotFoundException before anything is written.
			final UserRealmCredentialsEntry entry = getUserRealmCredentials(connection, userSecurityName);
			updateUserCredentials(connection, entry.getUid(), passwordEntry);
			// Copies the defaults just written back onto the loaded entry, so the caller sees the
			// new state without another read.
			entry.setPwdReset(passwordEntry.getPwdReset());
			entry.setPwdMustChange(passwordEntry.getPwdMustChange());
			entry.setPwdChangedTime(passwordEntry.getPwdChangedTime());
			entry.setPwdLockout(passwordEntry.getPwdLockout());
			entry.setPwdAccountLockedTime(passwordEntry.getPwdAccountLockedTime());
			
			return entry;
		} finally {
			close(connection);
		} 
	}
	
	/**
	 * Updates entry current password
	 */
	private void updateUserCredentials(Connection connection, String uniqueUserId, UserAccessPasswordEntry passwordEntry)
		throws SQLException {
		
		PreparedStatement ps = null;
		try {
			// A password change clears the reset, must-change and lockout flags, stamps the change
			// time, and sets the locked time to the epoch through Timestamp(0). It then appends to
			// history before DIRUSERS is updated. Without a password, only the entry's other
			// fields are written.
			if (passwordEntry.getUserPassword() != null){
				//set defaults
				passwordEntry.setPwdReset(UserAccessPasswordEntry.FALSE);
				passwordEntry.setPwdMustChange(UserAccessPasswordEntry.FALSE);
				passwordEntry.setPwdChangedTime(getTimestamp());
				passwordEntry.setPwdLockout(UserRealmCredentialsEntry.FALSE);
				passwordEntry.setPwdAccountLockedTime(new Timestamp(0));
				
				insertPasswordHistory(connection, uniqueUserId, passwordEntry.getUserPassword());
			}
			StringBuffer values = new StringBuffer();
			Object[] args = updatePrepareStatement(values, passwordEntry);
			// The SET values come first, then whenUpdated and uid fill the two trailing
			// placeholders.
			String sql = new StringBuffer("UPDATE DIRUSERS SET ")
				.append(values)
				.append(", ")
				.append(getColumnName("whenUpdated"))
				.append(" = ? ")
				.append("WHERE ")
				.append(getColumnName("uid"))
				.append(" = ?").toString();
			ps = connection.prepareStatement(sql);
			executeUpdate(ps, appendArgs(args, new Object[]{getTimestamp(), uniqueUserId}));
		} catch (Exception e) {
			// Every failure, including SQLException from the history insert, leaves unchecked.
			throw new RuntimeException(e);
		} finally {
			close(ps);
		}
	}

	/**
	 * Update entry's credentials information saving last password as an history record
	 */
	public void updateUserCredentials(String uniqueUserId, UserAccessPasswordEntry passwordEntry)
		throws SQLException {
		
		Connection connection = null;
		try {
			connection = getConnection();
			updateUserCredentials(connection, uniqueUserId, passwordEntry);
		} finally {
			close(connection);
		} 
	}
	
	/**
	 * Get a user password information from a specific user
	 */
	private UserRealmCredentialsEntry getUserRealmCredentials(Connection connection, String userSecurityName)
		throws SQLException, UserEntryNotFoundException {
		
		// Loads one DIRUSERS row together with its realm's password policy columns and a computed
		// pwdUniqueAttempts, which checkCredentials compares with pwdMaxFailure.
		UserRealmCredentialsEntry passwordEntry = null;
		PreparedStatement ps = null;
		try {
			// The H subquery counts, per uid, HISTACCESS rows with pwdHistory = 1 that are newer
			// than that uid's latest access with a session id. Example: a session at t1 followed
			// by three such rows gives pwdUniqueAttempts 3. A user with no session row, or no
			// newer rows, gets no H row, so the value is null and getInt reads it as 0.
			ps = connection.prepareStatement(new StringBuffer("SELECT U.*, R.")
				.append(getColumnName("pwdExpireWarning")).append(", ")
				.append("R.").append(getColumnName("pwdFailureCountInterval")).append(", ")
				.append("R.").append(getColumnName("pwdInHistory")).append(", ")
				.append("R.").append(getColumnName("pwdMaxFailure")).append(", ")
				.append("R.").append(getColumnName("pwdMaxAge")).append(", ")
				.append("R.").append(getColumnName("pwdMinAge")).append(", ")
				.append("R.").append(getColumnName("pwdMinLength")).append(", ")
				.append("R.").append(getColumnName("pwdCheckQuality")).append(", ")
				.append("R.").append(getColumnName("pwdCheckRepeatedChars")).append(", ")
				.append("R.").append(getColumnName("pwdCheckMinLetters")).append(", ")
				.append("R.").append(getColumnName("pwdCheckMaxLetters")).append(", ")
				.append("R.").append(getColumnName("pwdCheckMinNumbers")).append(", ")
				.append("R.").append(getColumnName("pwdCheckMaxNumbers")).append(", ")
				.append("R.").append(getColumnName("pwdCheckMinSpecialChars")).append(", ")
				.append("R.").append(getColumnName("pwdCheckMaxSpecialChars")).append(", ")
				.append("pwdUniqueAttempts").append(" ")
				.append("FROM ")
				.append("DIRUSERS").append(" U ")
				.append("LEFT JOIN REALMS R ON U.")
				.append(getColumnName("realm"))
				.append(" = R.")
				.append(getColumnName("realm"))
				.append(" ")
				.append("LEFT JOIN (SELECT H1.").append(getColumnName("uid"))
				.append(", COUNT(*) AS ").append("pwdUniqueAttempts").append(" ")
				.append("\t\tFROM HISTACCESS H1 ")
				.append("\t\tINNER JOIN (SELECT ")
				.append(getColumnName("uid")).append(", MAX(")
				.append(getColumnName("whenAccessed")).append(") AS ")
				.append("whenAccessed ")
				.append("\t\t\t\t\tFROM HISTACCESS ")
				.append("\t\t\t\t\tWHERE ")
				.append(getColumnName("userSessionId")).append(" IS NOT NULL GROUP BY ")
				.append(getColumnName("uid"))
				.append("\t\t\t\t\t) H2 ON H1.").append(getColumnName("uid"))
				.append(" = H2.").append(getColumnName("uid"))
				.append("\t\tWHERE H1.").append(getColumnName("whenAccessed"))
				.append(" > H2.").append("whenAccessed ")
				.append("\t\t\tAND H1.").append(getColumnName("pwdHistory"))
				.append(" = 1 ")
				.append("\t\tGROUP BY H1.").append(getColumnName("uid"))
				.append("\t\t) H ON U.").append(getColumnName("uid"))
				.append(" = H.").append(getColumnName("uid"))
				.append(" ")
				.append("WHERE U.")
				.append(getColumnName("uid"))
				.append(" = ?")
				.append((realm != null) ?
					new StringBuffer(" AND U.").append(getColumnName("realm"))
					.append(" = ?").toString() : "")
				.toString());
			// Placeholder 1 is always the name; placeholder 2 exists only when realm is set,
			// mirroring the optional clause.
			ps.setString(1, userSecurityName);
			if (realm != null){
				ps.setString(2, realm);
			}
			
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			if (rs.next()) {
				passwordEntry = new UserRealmCredentialsEntry();
				Map properties = getPropertyDescriptors(passwordEntry);
				for(int i=1; i<=md.getColumnCount(); i++){
					String cname = md.getColumnName(i);
					set(passwordEntry, (PropertyDescriptor)properties.get(cname), rs.getObject(cname));
				}
			}
		} catch (SQLException se) {
			// SQL errors pass through unchanged; other failures, such as introspection errors,
			// become unchecked.
			throw se;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			close(ps);
		}
		// A name with no row, or with no row in the current realm, ends in
		// UserEntryNotFoundException.
		if (passwordEntry == null){
			throw new UserEntryNotFoundException();
		}
		
		return passwordEntry;
	}
	
	/**
	 * Get a user password information from a specific user
	 */
	public UserRealmCredentialsEntry getUserRealmCredentials(String userSecurityName)
		throws SQLException, UserEntryNotFoundException {
		
		Connection connection = null;
		try {
			connection = getConnection();
			return getUserRealmCredentials(connection, userSecurityName);
		} finally {
			close(connection);
		} 
	}
	
	/**
	 * Receives single-character strings. parseInt accepts any Unicode decimal digit, while a lone
	 * + or - fails, so those signs count as special characters below.
	 */
	private boolean isNumber(String number){
		try {
			Integer.parseInt(number);
			return true;
		} catch (NumberFormatException nfe){
			return false;
		}
	}
	
	/**
	 * Validate a password against password rules checking the user password history
	 */
	public Map validatePassword(RealmEntry realmEntry, String userPassword)
		throws SQLException, GeneralSecurityException {
		
		// Returns a map from rule codes (SPC1 to SPC8, SP10) to messages; an empty map means the
		// password passed. The composition rules run only when pwdCheckQuality is positive, while
		// the history rule runs independently of it.
		Map errors = new HashMap();
		if (getInt(realmEntry.getPwdCheckQuality()) > 0){
			// Example: pwdMinLength 8 and a 6-character password give SPC1. A limit of 0 or null
			// skips the check.
			if (getInt(realmEntry.getPwdMinLength()) > 0 && 
				(getInt(realmEntry.getPwdMinLength()) > userPassword.length())){
				errors.put("SPC1", getMessage("error.security.password.length"));
			}
			
			//0 rejects any repeated character, a positive value N rejects a character repeated more
			//than N times in a row, a negative value skips the check
			int repeatedChars = getInt(realmEntry.getPwdCheckRepeatedChars());
			// Example for 0: aa, 11 or __ all match, because \w covers letters, digits and
			// underscore; repeated symbols such as !! are not caught.
			if (repeatedChars == 0){	
		        Pattern checkRegex = Pattern.compile("(\\w)\\1+");
		        Matcher regexMatcher = checkRegex.matcher(userPassword);
		        if (regexMatcher.find()){
		        	errors.put("SPC2", getMessage("error.security.password.repeated.chars"));
		        }
			} else if (repeatedChars > 0){
		        // With N = 2 the pattern is (\w)\1{2,}, a character followed by at least two
		        // copies of itself, so aa passes and aaa fails.
		        Pattern checkRegex = Pattern.compile(new StringBuffer("(\\w)\\1{")
		        	.append(repeatedChars).append(",}").toString());
		        Matcher regexMatcher = checkRegex.matcher(userPassword);
		        if (regexMatcher.find()){
		        	errors.put("SPC2", getMessage("error.security.password.repeated.chars"));
		        }
			}
			
			// Letters are counted with Character.isLetter, so accented and other Unicode letters
			// count too. Example: Ab1! has 2 letters, so a max of 1 gives SPC3 and a min of 3
			// gives SPC4.
			if ((getInt(realmEntry.getPwdCheckMinLetters()) > 0) || 
				(getInt(realmEntry.getPwdCheckMaxLetters()) > 0)){
				int count = 0;
				for (int i = 0; i < userPassword.length(); i++) {
					if (Character.isLetter(userPassword.charAt(i))) {
						count++;
					}
				}
				
				if (getInt(realmEntry.getPwdCheckMaxLetters()) > 0 &&
					getInt(realmEntry.getPwdCheckMaxLetters()) < count){
					errors.put("SPC3", getMessage("error.security.password.max.letters"));
				}
				
				if (getInt(realmEntry.getPwdCheckMinLetters()) > 0 &&
					getInt(realmEntry.getPwdCheckMinLetters()) > count){
					errors.put("SPC4", getMessage("error.security.password.min.letters"));
				}
			}
			
			if ((getInt(realmEntry.getPwdCheckMinNumbers()) > 0) || 
				(getInt(realmEntry.getPwdCheckMaxNumbers()) > 0)){
				// Digits are counted one character at a time through isNumber; Ab1! has 1 digit.
				int count = 0;
				for (int i = 0; i < userPassword.length(); i++) {
					if (isNumber(new StringBuffer().append(userPassword.charAt(i)).toString())) {
						count++;
					}
				}
				
				if (getInt(realmEntry.getPwdCheckMaxNumbers()) > 0 &&
					getInt(realmEntry.getPwdCheckMaxNumbers()) < count){
					errors.put("SPC5", getMessage("error.security.password.max.numbers"));
				}
				
				if (getInt(realmEntry.getPwdCheckMinNumbers()) > 0 &&
					getInt(realmEntry.getPwdCheckMinNumbers()) > count){
					errors.put("SPC6", getMessage("error.security.password.min.numbers"));
				}
			}
			
			
			if ((getInt(realmEntry.getPwdCheckMinSpecialChars()) > 0) || 
				(getInt(realmEntry.getPwdCheckMaxSpecialChars()) > 0)){
				// Anything that is neither a letter nor a digit counts as special, spaces
				// included; Ab1! has 1 special character.
				int count = 0;
				for (int i = 0; i < userPassword.length(); i++) {
					if (!Character.isLetter(userPassword.charAt(i)) &&
						!isNumber(new StringBuffer().append(userPassword.charAt(i)).toString())) {
						count++;
					}
				}
				
				if (getInt(realmEntry.getPwdCheckMaxSpecialChars()) > 0 &&
					getInt(realmEntry.getPwdCheckMaxSpecialChars()) < count){
					errors.put("SPC7", getMessage("error.security.password.max.special.chars"));
				}
				
				if (getInt(realmEntry.getPwdCheckMinSpecialChars()) > 0 &&
					getInt(realmEntry.getPwdCheckMinSpecialChars()) > count){
					errors.put("SPC8", getMessage("error.security.password.min.special.chars"));
				}
			}
		}
		
		// History is checked only when the realm keeps history and the caller passed a full
		// credentials entry, because that entry carries the uid. Each stored value is tried with
		// checkPassword: a value that does not throw marks reuse with SP10, and mismatches are
		// swallowed.
		if (getInt(realmEntry.getPwdInHistory()) > 0 && 
			(realmEntry instanceof UserRealmCredentialsEntry)){
			UserRealmCredentialsEntry credentialsEntry = (UserRealmCredentialsEntry)realmEntry;
			final List historyList = getUserPasswordHistory(credentialsEntry.getUid());
			for (final Iterator it = historyList.listIterator(); it.hasNext();) {
				try {
					String encryptedPassword = it.next().toString();
					checkPassword(credentialsEntry.getUid(), userPassword, encryptedPassword);
					errors.put("SP10", getMessage("error.security.password.in.history"));
				} catch (UserPasswordException upe){
					//password doesn't match this history entry
				}
			}
		}
		
		return errors;
	}
	
	/**
	 * Validate a password against password rules checking the user password history
	 */
	public Map validatePassword(UserRegistryEntry userEntry)
		throws SQLException, UserEntryNotFoundException, GeneralSecurityException {
		// Looks up credentials by the entry's name, which also applies the realm filter, then
		// validates the entry's password against that realm's policy and the user's history.
		return validatePassword(getUserRealmCredentials(userEntry.getName()), userEntry.getUserPassword());
	}
	
	/**
	 * Return true, if the password should be changed
	 */
	public boolean mustChangePassword(UserRealmCredentialsEntry entry) {		
		// A TRUE reset or must-change flag forces a change regardless of password age; null flags
		// count as not set.
		if ((entry.getPwdReset() != null && 
			(entry.getPwdReset().compareTo(UserRealmCredentialsEntry.TRUE) == 0)) || 
			(entry.getPwdMustChange() != null && 
			(entry.getPwdMustChange().compareTo(UserRealmCredentialsEntry.TRUE) == 0))) {
			return true;
		}
				
		// pwdMaxAge is in seconds, and 0 or null disables expiry. Example: a max age of 86400 and
		// a change made two days earlier give 172800 > 86400, so a change is required.
		long expiresTimeout = 0;
		if (entry.getPwdMaxAge() != null){
			expiresTimeout = entry.getPwdMaxAge().longValue();			
		}
		if (expiresTimeout > 0){
			// pwdChangedTime must be set whenever a max age is; the difference is in milliseconds
			// and is divided down to whole seconds.
			long expiresSeconds = (getTimestamp().getTime() - 
					entry.getPwdChangedTime().getTime()) / 1000;
			if (expiresSeconds > expiresTimeout){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Checks a user password against an encrypted password
	 */
	public String checkPassword(String userSecurityName, String password, String encryptedPassword)
		throws UserPasswordException, GeneralSecurityException {
		

		// A null stored password skips the comparison, so the check succeeds. Otherwise a mismatch
		// throws UserPasswordException with the localized message. The name is returned unchanged.
		if (encryptedPassword != null){
			if (!(new SecurePasswordEncryptor().check(password, encryptedPassword))){
				throw new UserPasswordException(getMessage("error.security.password"));
			}
		}
		
		return userSecurityName;	
	}

	
	/**
	 * Loads a user's realm credentials and checks the password against them
	 */
	public UserRealmCredentialsEntry checkCredentials(String userSecurityName, String password) 
		throws UserPasswordException, GeneralSecurityException {
		
		UserRealmCredentialsEntry credentialsEntry = null;
		try {
			// A missing user is turned into UserPasswordException, so callers see the same
			// exception type as for a wrong password. Other failures that are not security
			// exceptions become GeneralSecurityException.
			credentialsEntry = getUserRealmCredentials(userSecurityName);
			checkCredentials(credentialsEntry, password);
			
			return credentialsEntry;
		} catch (UserEntryNotFoundException unf){
			throw new UserPasswordException(unf);
		} catch (GeneralSecurityException gse){
			throw gse;
		} catch (Exception e){
			throw new GeneralSecurityException(e.getMessage(), e);
		} 
	}
	
	
	
	/**
	 * Checks a password against the realm credentials and records the attempt
	 */
	public UserAccessPasswordEntry checkCredentials(
			UserRealmCredentialsEntry credentialsEntry, String password) 
		throws UserPasswordException, GeneralSecurityException {

		// Checks the lockout, then the password, and always writes the resulting
		// UserAccessPasswordEntry back with updateUserCredentials: on failure before rethrowing,
		// on success before returning it.
		Timestamp currentTime = getTimestamp();
		int lockoutTimeout = getInt(credentialsEntry.getPwdLockoutDuration());
		// An expired lock is cleared on the loaded entry only, before the lockout test below.
		// Example: a duration of 300 and a lock set 301 seconds ago give 301 > 300, so the attempt
		// proceeds; at 300 seconds it is still locked. pwdAccountLockedTime must be set whenever a
		// duration is.
		if (lockoutTimeout > 0){
			long lockSeconds = (currentTime.getTime() - 
					credentialsEntry.getPwdAccountLockedTime().getTime()) / 1000;
			if (lockSeconds > lockoutTimeout){
				credentialsEntry.setPwdLockout(UserRealmCredentialsEntry.FALSE);
			} 
		}
		UserAccessPasswordEntry passwordEntry = new UserAccessPasswordEntry();
		try {
			try {
				// Any lockout value other than FALSE refuses the attempt without checking the
				// password, and the refusal is recorded as a failure below.
				if (credentialsEntry.getPwdLockout() != null && 
						credentialsEntry.getPwdLockout().compareTo(UserRealmCredentialsEntry.FALSE) != 0){
					throw new UserPasswordException(getMessage("error.security.password.lockout"));
				}
				checkPassword(credentialsEntry.getUid(), password, credentialsEntry.getUserPassword());
				//correct password entry
				passwordEntry.setPwdLockout(UserRealmCredentialsEntry.FALSE);
				// With no failure-count interval, a successful check resets the failure time to
				// the epoch.
				if (getInt(credentialsEntry.getPwdFailureCountInterval()) == 0){
					passwordEntry.setPwdFailureTime(new Timestamp(0));
				}
			} catch (UserPasswordException upe){
				//lock the account once the failure limit is reached
				if (getInt(credentialsEntry.getPwdMaxFailure()) > 0 && 
						(getInt(credentialsEntry.getPwdMaxFailure()) <= getInt(credentialsEntry.getPwdUniqueAttempts()))){
					// pwdUniqueAttempts was counted before this attempt. With pwdMaxFailure 3, the
					// lock is set on a failed attempt when three counted attempts are already
					// recorded; a max of 0 never locks.
					passwordEntry.setPwdAccountLockedTime(currentTime);
					passwordEntry.setPwdLockout(UserRealmCredentialsEntry.TRUE);
				}
				// The failure time is stamped on every rejected attempt, locked or not, and the
				// exception then goes on to the outer handler.
				passwordEntry.setPwdFailureTime(currentTime);
				throw upe;
			} catch (Exception e){
				// Any other failure during the check becomes GeneralSecurityException and is also
				// recorded by the outer handler.
				e.printStackTrace();
				throw new GeneralSecurityException("User credentials couldn't be updated", e);
			}
		} catch (Throwable t){
			//record the failed attempt before rethrowing
			try {
				// Persists the failure state first; if that write fails, its
				// GeneralSecurityException replaces the original exception.
				updateUserCredentials(credentialsEntry.getUid(), passwordEntry);
			} catch (Exception e){
				throw new GeneralSecurityException("User credentials couldn't be updated", e);
			}
			throw t;
		}
		try {
			// Success path: the FALSE lockout, and the reset failure time when set, are written
			// before the entry is returned.
			updateUserCredentials(credentialsEntry.getUid(), passwordEntry);
		} catch (Exception e){
			throw new GeneralSecurityException("User credentials couldn't be updated", e);
		}
		
		return passwordEntry;
	}
	
	/**
	 * Get a groups from database using its name
	 */
	private Map getGroupByName(Connection connection, String groupSecurityName)
		throws SQLException, UserEntryNotFoundException {
		
		// Returns the first matching group row as a map from column name to string value; no row
		// throws UserEntryNotFoundException.
		Map fields = null;
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(new StringBuffer("SELECT * FROM ")
					.append(TABLE_GROUPS)
					.append(" WHERE ")
					.append(getColumnName(FIELD_GROUPS_NAME))
					.append(" = ?").toString());
			ps.setString(1, groupSecurityName);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			if (rs.next()) {
				fields = new HashMap();
				for(int i=1; i<=md.getColumnCount(); i++){
					String cname = md.getColumnName(i);
					fields.put(cname, rs.getString(i));
				}
			}
		} finally {
			close(ps);
		}
		if (fields == null){
			throw new UserEntryNotFoundException();
		}
		
		return fields;
	}
	
	/**
	 * Get a groups from database using its name
	 */
	public Map getGroupByName(String groupSecurityName) 
		throws SQLException, UserEntryNotFoundException {
		
		Connection connection = null;
		try {
			connection = getConnection();
			return getGroupByName(connection, groupSecurityName);
		} finally {
			close(connection);
		} 
	}
	
	/**
	 * Returns entry from database
	 */
	public UserRegistryEntry getUser(UserRegistryEntry userEntry)
		throws SQLException, UserEntryNotFoundException {
		
		// Admin shortcut: returns a new in-memory entry with the configured password. The caller's
		// entry is replaced, not changed.
		if (userEntry.getUid() != null && userEntry.getUid().equals(admin)) {
			userEntry = new UserRegistryEntry();
			userEntry.setUid(admin);
			userEntry.setName(admin);
			userEntry.setDisplayName("administrator");
			userEntry.setUserPassword(password);
			return userEntry;
		}
		
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection();
			String where = null;
			// With a uid, the lookup is by uid alone. Without one, the name is bound to the same
			// uid column and, when realm is set, the realm is added as a second parameter.
			if (userEntry.getUid() != null) {
				where = new StringBuffer(getColumnName(FIELD_USERS_ID)).append(" = ?")
					.toString();
			} else {
				where = new StringBuffer(getColumnName(FIELD_USERS_ID)).append(" = ?")
					.append((realm != null) ?
						new StringBuffer(" AND ").append(getColumnName("realm"))
						.append(" = ?").toString() : "")
					.toString();
			}
			ps = connection.prepareStatement(new StringBuffer("SELECT * FROM ")
					.append(TABLE_USERS + " WHERE ").append(where)
					.toString());
			if (userEntry.getUid() != null) {
				ps.setString(1, userEntry.getUid());
			} else {
				ps.setString(1, userEntry.getName());
				if (realm != null) {
					ps.setString(2, realm);
				}
			}
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			// userEntry is reused for the result. It stays null when no row matches, which
			// triggers the not-found exception below; a match is built as a
			// UserRegistryPasswordEntry.
			userEntry = null;
			if (rs.next()) {
				userEntry = new UserRegistryPasswordEntry();
				Map properties = getPropertyDescriptors(userEntry);
				for(int i=1; i<=md.getColumnCount(); i++){
					String cname = md.getColumnName(i);
					set(userEntry, (PropertyDescriptor)properties.get(cname), rs.getObject(cname));
				}
			}
			
		} catch (SQLException se) {
			throw se;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			close(connection, ps);
		}
		if (userEntry == null){
			throw new UserEntryNotFoundException();
		}
		
		return userEntry;
	}
	
	/**
	 * Returns user from database
	 */
	protected UserRegistryEntry getUserByName(Connection connection, String userSecurityName)
		throws SQLException, UserEntryNotFoundException {
		
		UserRegistryEntry userEntry = null;
		// Same admin shortcut as getUser, keyed on the name; a null name throws
		// NullPointerException here.
		if (userSecurityName.equals(admin)) {
			userEntry = new UserRegistryEntry();
			userEntry.setUid(admin);
			userEntry.setName(admin);
			userEntry.setDisplayName("administrator");
			userEntry.setUserPassword(password);
			return userEntry;
		}
		
		PreparedStatement ps = null;
		try {
			// A lookup by name always applies the realm filter when realm is set, unlike getUser
			// with a uid.
			ps = connection.prepareStatement(new StringBuffer("SELECT * FROM ")
					.append(TABLE_USERS)
					.append(" WHERE ")
					.append(getColumnName(FIELD_USERS_ID))
					.append(" = ? ")
					.append((realm != null) ?
						new StringBuffer("AND ")
						.append(getColumnName("realm"))
						.append(" = ?").toString() : "")
					.toString());
			ps.setString(1, userSecurityName);
			if (realm != null) {
				ps.setString(2, realm);
			}
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			if (rs.next()) {
				userEntry = new UserRegistryPasswordEntry();
				Map properties = getPropertyDescriptors(userEntry);
				for(int i=1; i<=md.getColumnCount(); i++){
					String cname = md.getColumnName(i);
					set(userEntry, (PropertyDescriptor)properties.get(cname), rs.getObject(cname));
				}
			}
		} catch (SQLException se) {
			throw se;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			close(ps);
		}
		if (userEntry == null){
			throw new UserEntryNotFoundException();
		}
		
		return userEntry;
	}

	/**
	 * Returns user from database
	 */
	public UserRegistryEntry getUserByName(String userSecurityName)
		throws SQLException, UserEntryNotFoundException {
		
		Connection connection = null;
		try {
			connection = getConnection();
			return getUserByName(connection, userSecurityName);
		} finally {
			close(connection);
		} 
	}

	/**
	 * Confirms that the gid exists and returns the gid column itself, since group id and name
	 * share that column. Any failure becomes GeneralSecurityException, and no row becomes
	 * UserEntryNotFoundException.
	 */
	protected String getGroupSecurityName(Connection connection, String uniqueGroupId) 
		throws UserEntryNotFoundException, GeneralSecurityException {
		
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(new StringBuffer("SELECT * FROM ")
					.append(TABLE_GROUPS)
					.append(" WHERE ")
					.append(getColumnName(FIELD_GROUPS_ID))
					.append(" = ?").toString());
			ps.setString(1, uniqueGroupId);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getString(FIELD_GROUPS_ID);
			}
		} catch (Exception e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		} finally {
			close(ps);
		}
		throw new UserEntryNotFoundException();
	}
	
	/**
	 * Get a filtered group names list
	 */
	public List getGroupsNames(String pattern, int limit)
		throws SQLException {
		
		final List list = new ArrayList();
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection();
			ps = connection.prepareStatement(new StringBuffer("SELECT * FROM ")
					.append(TABLE_GROUPS)
					.append(" WHERE ")
					.append(getColumnName(FIELD_GROUPS_NAME))
					.append(" LIKE ?").toString());
			// The pattern is a prefix because % is appended. setMaxRows caps the rows, and a limit
			// of 0 means no cap under the JDBC contract.
			ps.setString(1, pattern + "%");
			ps.setMaxRows(limit);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				list.add(rs.getString(FIELD_GROUPS_NAME));
			}
		} finally {
			close(connection, ps);
		} 
		return list;
	}
	
	/**
	 * Returns realm entry and its parameters policy
	 */
	protected RealmEntry getRealm(Connection connection, String realm)
		throws SQLException, UserEntryNotFoundException {
		
		// The realm comes from the argument, not from the instance field, and columns map to
		// RealmEntry properties by name.
		RealmEntry realmEntry = null;
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(new StringBuffer("SELECT * FROM ")
					.append("REALMS")
					.append(" WHERE ")
					.append(getColumnName("realm"))
					.append(" = ?").toString());
			ps.setString(1, realm);
			
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			if (rs.next()) {
				realmEntry = new RealmEntry();
				Map properties = getPropertyDescriptors(realmEntry);
				for(int i=1; i<=md.getColumnCount(); i++){
					String cname = md.getColumnName(i);
					set(realmEntry, (PropertyDescriptor)properties.get(cname), rs.getObject(cname));
				}
			}
		} catch (IntrospectionException e) {
			throw new RuntimeException(e);
		} finally {
			close(ps);
		}
		if (realmEntry == null){
			throw new UserEntryNotFoundException();
		}
		
		return realmEntry;
	}
	
	/**
	 * Affects later lookups only; a uregDataSource that is already filled is not looked up again
	 * under the new realm's cache key.
	 */
	public void setRealm(String realm){
		this.realm = realm;
	}
	
	/**
	 * Returns a realm entry from database
	 */
	public RealmEntry getRealm(String realm)
		throws SQLException, UserEntryNotFoundException {
		
		Connection connection = null;
		try {
			connection = getConnection();
			return getRealm(connection, realm);
		} finally {
			close(connection);
		} 
	}
	
	/**
	 * Prefix search like getUsersNames, but it returns full UserRegistryEntry beans. A null
	 * pattern lists every user up to limit, and any failure becomes GeneralSecurityException.
	 */
	public List getUsersEntries(String pattern, int limit)
		throws SQLException, GeneralSecurityException {
		
		final List list = new ArrayList();
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection();
			ps = connection.prepareStatement(getUsersSql());
			ps.setString(1, ((pattern != null) ? pattern : "") + "%");
			ps.setMaxRows(limit);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				UserRegistryEntry userEntry = new UserRegistryEntry();
				Map properties = getPropertyDescriptors(userEntry);
				for(int i=1; i<=md.getColumnCount(); i++){
					String cname = md.getColumnName(i);
					set(userEntry, (PropertyDescriptor)properties.get(cname), rs.getObject(cname));
				}
				list.add(userEntry);
			}
		} catch (Exception e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		} finally {
			close(connection, ps);
		} 
		return list;
	}
	
	/**
	 * Get a filtered user names list
	 */
	public List getUsersNames(String pattern, int limit) 
		throws SQLException {
		
		final List list = new ArrayList();
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection();
			final String sql = getUsersSql();
			ps = connection.prepareStatement(sql);
			ps.setString(1, ((pattern != null) ? pattern : "") + "%");
			ps.setMaxRows(limit);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				list.add(rs.getString(FIELD_USERS_ID));
			}
			// admin is appended after the database rows, so the list can hold limit plus one
			// names, and admin is added whatever the pattern.
			if (admin != null) {
				list.add(admin);
			}
		} finally {
			close(connection, ps);
		} 
		return list;
	}
	
	/**
	 * Returns the group ids assigned to a user id
	 */
	public List getGroupsIdByUserId(String uniqueUserId)
		throws SQLException {
		
		List list = new ArrayList();
		// The admin id gets the single group administrator without a query; a null uniqueUserId
		// throws here.
		if (uniqueUserId.equals(admin)){
			list.add("administrator");
			return list;
		}
		
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			// Requests a connection with the DB_CORE key, the key that newConnection routes to the
			// core source when one exists.
			connection = getConnection(DB_CORE);
			ps = connection.prepareStatement(new StringBuffer("SELECT DISTINCT ")
					.append(getColumnName(FIELD_USER_GROUPS_GID))
					.append(" FROM ")
					.append(TABLE_USER_GROUPS)
					.append(" WHERE ")
					.append(getColumnName(FIELD_USER_GROUPS_UID))
					.append(" = ?")
					.toString());
			ps.setString(1, uniqueUserId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				list.add(rs.getString(FIELD_USER_GROUPS_GID));
			}
		} finally {
			close(connection, ps);
		}
		
		return list;
	}

	/**
	 * Returns the user ids assigned to a group id
	 */
	protected List getUniqueUserIds(String uniqueGroupId)
		throws SQLException {
		
		// Reverse of getGroupsIdByUserId: it returns distinct member uids for one gid, read
		// through the DB_CORE connection.
		List list = new ArrayList();
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(DB_CORE);
			ps = connection.prepareStatement(new StringBuffer("SELECT DISTINCT ")
					.append(getColumnName(FIELD_USER_GROUPS_UID))
					.append(" FROM ")
					.append(TABLE_USER_GROUPS)
					.append(" WHERE ")
					.append(getColumnName(FIELD_USER_GROUPS_GID))
					.append(" = ?")
					.toString());
			ps.setString(1, uniqueGroupId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				list.add(rs.getString(FIELD_USER_GROUPS_UID));
			}
		} finally {
			close(connection, ps);
		}
		
		return list;
	}
	
	/**
	 * Returns a list with many groups by its user name
	 */
	public List getUserGroupsNames(String userSecurityName)
		throws GeneralSecurityException {
		
		List list = new ArrayList();
		Connection connection = null;
		try {
			connection = getConnection();
			// coreDataSource is set only inside newConnection, so this branch depends on whether
			// the core lookup succeeded. With a core source, membership ids come from CNTRLBTH
			// over a separate DB_CORE connection and each gid is confirmed in DIRGROUPS. Without
			// one, a single join query on this connection does the work.
			if (coreDataSource != null){
				UserRegistryEntry userEntry = getUserByName(connection, userSecurityName);
				List uniqueGroupsIds = getGroupsIdByUserId(userEntry.getUid());
				for(final Iterator it = uniqueGroupsIds.listIterator(); it.hasNext();) {
					String groupId = (String)it.next();
					list.add(getGroupSecurityName(connection, groupId));
				}
			} else {
				PreparedStatement ps = null;	
				try {
					ps = connection.prepareStatement(getGroupsForUserSql());
					ps.setString(1, userSecurityName);
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						list.add(rs.getString(FIELD_GROUPS_NAME));
					}
				} finally {
					close(ps);
				}
			}
			
		} catch (Exception e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		} finally {
			close(connection);
		} 
		
		return list;
	}
	
	/**
	 * Returns a list with many users by group's name
	 */
	public List getGroupUsers(String groupSecurityName, int limit)
		throws GeneralSecurityException {
		
		List list = new ArrayList();
		Connection connection = null;
		try {
			connection = getConnection();
			if (coreDataSource != null){
				// Resolves the gid from the group row, then loads each member by uid through
				// getUser, which opens its own connection per member. An unknown group or member
				// ends in GeneralSecurityException.
				String uniqueGroupId = getGroupByName(connection, groupSecurityName).get(FIELD_GROUPS_ID).toString();
				List uniqueUserIds = getUniqueUserIds(uniqueGroupId);
				for(final Iterator it = uniqueUserIds.listIterator(); it.hasNext();) {
					String userId = (String)it.next();
					UserRegistryEntry userEntry = new UserRegistryEntry();
					userEntry.setUid(userId);
					list.add(getUser(userEntry).getName());
				}
			} else {
				PreparedStatement ps = null;	
				try {
					ps = connection.prepareStatement(getUsersForGroupSql());
					ps.setString(1, groupSecurityName);
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						list.add(rs.getString(FIELD_USERS_NAME));
					}
				} finally {
					close(ps);
				}
			}
			
		} catch (Exception e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		} finally {
			close(connection);
		} 
		
		return list;
	}
	
	/**
	 * Records the password in the user's history and defaults the name to the uid
	 */
	protected void completeUser(UserRegistryEntry userEntry)
		throws SQLException, UserEntryNotFoundException, GeneralSecurityException{
		
		// Runs before the user row is written, so a new password enters the trimmed history first.
		// A missing name defaults to the uid, so name lookups can find the user.
		if (userEntry.getUserPassword() != null){
			insertPasswordHistory(userEntry.getUid(), userEntry.getUserPassword());
		}
		
		if (userEntry.getName() == null){
			userEntry.setName(userEntry.getUid());
		}
	}
	
	/**
	 * Create a new registry entry into database
	 */
	public void createUser(UserRegistryEntry userEntry)
		throws SQLException {
		
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection();
			completeUser(userEntry);
			final StringBuffer names = new StringBuffer();
			final StringBuffer values = new StringBuffer();
			// realm is bound to the trailing placeholder that follows the entry's own columns.
			Object[] args = insertPrepareStatement(names, values, userEntry);
			String sql = new StringBuffer("INSERT INTO DIRUSERS (")
				.append(names).append(", ").append(getColumnName("realm"))
				.append(") ")
				.append(" VALUES ")
				.append(" (").append(values).append(", ?)").toString();
			ps = connection.prepareStatement(sql);
			executeUpdate(ps, args, realm);
		} catch (Exception e){
			throw new RuntimeException(e); 
		} finally {
			close(connection, ps);
		}
	}
	
	/**
	 * Also calls completeUser, so every update that carries a password adds a history row.
	 * whenUpdated and uid follow the SET values.
	 */
	public void updateUser(UserRegistryEntry userEntry)
		throws SQLException {
		
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection();
			completeUser(userEntry);
			final StringBuffer values = new StringBuffer();
			Object[] args = updatePrepareStatement(values, userEntry);
			final String sql = new StringBuffer("UPDATE DIRUSERS SET ")
				.append(values)
				.append(", ")
				.append(getColumnName("whenUpdated"))
				.append(" = ? ")
				.append("WHERE ")
				.append(getColumnName("uid"))
				.append(" = ?").toString();
			ps = connection.prepareStatement(sql);
			executeUpdate(ps, appendArgs(args, new Object[]{getTimestamp(), userEntry.getUid()}));
		} catch (Exception e){
			throw new RuntimeException(e); 
		} finally {
			close(connection, ps);
		}
	}
	
	/**
	 * Updates the entry in the database, or creates it when missing
	 */
	public void saveUser(UserRegistryEntry userEntry)
		throws SQLException {
		// Existence is checked with getUser, by uid when one is set or by name and realm
		// otherwise. Only UserEntryNotFoundException leads to createUser; other errors propagate.
		try {
			getUser(userEntry);
			updateUser(userEntry);
		} catch (UserEntryNotFoundException unf){
			createUser(userEntry);
		}
	}

	/**
	 * Delete a registry entry into database
	 */
	public void deleteUser(UserRegistryEntry userEntry)
		throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection();
			// Deletes by uid alone, with no realm filter.
			String sql = new StringBuffer("DELETE FROM DIRUSERS WHERE ")
				.append(getColumnName("uid"))
				.append(" = ?").toString();
			ps = connection.prepareStatement(sql);
			ps.setString(1, userEntry.getUid());
			ps.executeUpdate();
		} finally {
			close(connection, ps);
		}
	}
	
	/**
	 * Inserts a new realm
	 */
	public void createRealm(RealmEntry realmEntry)
		throws SQLException {
		
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection();
			final StringBuffer names = new StringBuffer();
			final StringBuffer values = new StringBuffer();
			Object[] args = insertPrepareStatement(names, values, realmEntry);
			// whenCreated is bound to the trailing placeholder with the current timestamp.
			String sql = new StringBuffer("INSERT INTO REALMS ")
				.append(" (").append(names).append(", ")
				.append(getColumnName("whenCreated"))
				.append(") ")
				.append(" VALUES ")
				.append(" (").append(values).append(", ?)").toString();
			ps = connection.prepareStatement(sql);
			executeUpdate(ps, args, getTimestamp());
		} catch (Exception e){
			throw new RuntimeException(e); 
		} finally {
			close(connection, ps);
		}	
	}

	/**
	 * Updates an existing realm
	 */
	public void updateRealm(RealmEntry realmEntry)
		throws SQLException {
		
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection();
			final StringBuffer values = new StringBuffer();
			Object[] args = updatePrepareStatement(values, realmEntry);
			// The SET values come first, then whenUpdated, then the realm key as the last
			// parameter.
			String sql = new StringBuffer("UPDATE REALMS SET ")
				.append(values)
				.append(", ")
				.append(getColumnName("whenUpdated"))
				.append(" = ?")
				.append(" WHERE ")
				.append(getColumnName("realm"))
				.append(" = ?").toString();
			ps = connection.prepareStatement(sql);
			executeUpdate(ps, appendArgs(args, new Object[]{getTimestamp(), realmEntry.getRealm()}));
		} catch (Exception e){
			throw new RuntimeException(e); 
		} finally {
			close(connection, ps);
		}		
	}

	/**
	 * Delete a realm from database
	 */
	public void deleteRealm(RealmEntry realmEntry)
		throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection();
			String sql = new StringBuffer("DELETE FROM REALMS ")
				.append(" WHERE ")
				.append(getColumnName("realm"))
				.append(" = ?").toString();
			ps = connection.prepareStatement(sql);
			ps.setString(1, realmEntry.getRealm());
			ps.executeUpdate();
		} finally {
			close(connection, ps);
		}
	}

	/**
	 * Loads every REALMS row as a RealmEntry; failures become GeneralSecurityException, and an
	 * empty table gives an empty list.
	 */
	public List getRealmEntries() 
		throws SQLException, GeneralSecurityException {
		
		final List list = new ArrayList();
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection();
			ps = connection.prepareStatement("SELECT * FROM REALMS");
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				RealmEntry realmEntry = new RealmEntry();
				Map properties = getPropertyDescriptors(realmEntry);
				for(int i=1; i<=md.getColumnCount(); i++){
					String cname = md.getColumnName(i);
					set(realmEntry, (PropertyDescriptor)properties.get(cname), rs.getObject(cname));
				}
				list.add(realmEntry);
			}
		} catch (Exception e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		} finally {
			close(connection, ps);
		} 
		return list;
	}
	
}

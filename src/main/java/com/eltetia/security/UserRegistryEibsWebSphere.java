/*
 * Adapts the inherited UserRegistryEibsImpl lookups to the WebSphere UserRegistry contract, so the
 * application server can authenticate users and resolve users and groups against the configured
 * datasource. initialize must run before the other calls. It copies the realm, admin, pwd,
 * registry and core properties into inherited fields and rejects a setup with no registry
 * datasource name. Each contract method delegates to an inherited lookup and translates its
 * failures: UserEntryNotFoundException becomes EntryNotFoundException, or false in the isValid
 * checks, and SQL or other errors become CustomRegistryException. The configured administrator is
 * checked against the pwd property rather than against stored credentials.
 */
package com.eltetia.security;

import com.ibm.websphere.security.CertificateMapFailedException;
import com.ibm.websphere.security.CertificateMapNotSupportedException;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.NotImplementedException;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.Result;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.security.cred.WSCredential;

import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;


public class UserRegistryEibsWebSphere extends UserRegistryEibsImpl implements UserRegistry {

	/**
	 * Constructor for UserRegistryEibsWebSphere.
	 */
	public UserRegistryEibsWebSphere(String realmName) {
		// Passes the realm name to the parent; initialize can still replace it from the realm
		// property.
		super(realmName);
	}
	public UserRegistryEibsWebSphere() {
		super();
	}
	
	/*
	 *@see com.ibm.websphere.security.UserRegistry#initialize(Properties)
	 */
	public void initialize(Properties props)
		throws CustomRegistryException, RemoteException {
			
		// With null properties every field keeps its earlier value, and only the datasource check
		// at the end applies.
		if (props != null){
			//Optional parameter: The realm name.
			if (props.getProperty("realm") != null ){
				realm = props.getProperty("realm");	
			}
			
			//Optional parameter: Administrator User.
			if (props.getProperty("admin") != null ){
				admin = props.getProperty("admin");	
			}
			
			//Optional parameter: Administrator password.
			if (props.getProperty("pwd") != null ){
				password = props.getProperty("pwd");	
			}
			
			//Mandatory parameter: registry data source name.
			if (props.getProperty("registry") != null ){
				uregJndiName = props.getProperty("registry");
			}
			//Core data source name.
			if (props.getProperty("core") != null ){
					coreJndiName = props.getProperty("core");
			}
			
			
			// An administrator without a password is refused at startup. A pwd with no admin is
			// accepted, but checkPassword then never compares against it, because no username
			// equals a null admin.
			if (admin != null && password == null){
				throw new CustomRegistryException("User Administrator password is missing");
			}


		}
	
		System.out.println(this.getClass().getName() + " initialize" );

		// This check sits outside the props block so that it also applies when initialize receives
		// null.
		if (uregJndiName==null) {
			throw new CustomRegistryException("User Registry datasource is missing");
		} 
	}

	/*
	 * @see com.ibm.websphere.security.UserRegistry#checkPassword(String, String)
	 */
	public String checkPassword(String username, String password) throws PasswordCheckFailedException, CustomRegistryException, RemoteException {
		// The admin comparison comes first, so a name equal to the admin property is never looked
		// up in the datasource, even if a stored user of that name exists.
		if (username.equals(admin)){
			System.out.println("Checking password for user administrator : " + getRealm() + "/" + admin);
			
			// A null on either side fails instead of matching, so two nulls can never count as
			// equal passwords.
			if (this.password == null || password == null){
				throw new PasswordCheckFailedException(getMessage("error.security.password"));
			}
			if (password.equals(this.password)){
				
				return username;
			}else {
				throw new PasswordCheckFailedException(getMessage("error.security.password"));
			}
		}



		// For every other user the check goes through the realm credentials.
		// UserEntryNotFoundException and UserPasswordException become a failed password check, and
		// any other exception from the lookup or the check becomes CustomRegistryException.
		try {
			// checkCredentials signals a mismatch by throwing; its return value is ignored, and
			// the caller gets back the name exactly as passed in.
			checkCredentials(getUserRealmCredentials(username), password);
			return username;
				
		} catch (UserEntryNotFoundException e) {
			throw new  PasswordCheckFailedException(e);
		} catch (UserPasswordException e) {
			throw new  PasswordCheckFailedException(e.getMessage(), e);
		} catch (Exception e){
			throw new CustomRegistryException(e.getMessage(),e);
		}
	}

	/*
	 * @see com.ibm.websphere.security.UserRegistry#createCredential(String)
	 */
	public WSCredential createCredential(String userSecurityName) throws NotImplementedException, EntryNotFoundException, CustomRegistryException, RemoteException {
		return null;
	}

	/*
	 * @see com.ibm.websphere.security.UserRegistry#getGroupDisplayName(String)
	 */
	public String getGroupDisplayName(String groupSecurityName) throws EntryNotFoundException, CustomRegistryException, RemoteException {
		try {
			// getGroupByName returns a column map, and the displayName value is turned into the
			// string the server shows.
			return (getGroupByName(groupSecurityName)).get("displayName").toString();
		} catch (UserEntryNotFoundException e) {
			throw new  EntryNotFoundException(e);
		} catch (SQLException e){
			throw new CustomRegistryException(e.getMessage(),e);
		}

	}

	/*
	 * @see com.ibm.websphere.security.UserRegistry#getGroupSecurityName(String)
	 */
	public String getGroupSecurityName(String uniqueGroupId)
		throws EntryNotFoundException, CustomRegistryException, RemoteException {
		
		Connection connection=null;
		
		try {
			// The connection is opened here and closed in finally, whether the two-argument lookup
			// returns or throws.
			connection = getConnection();
			return getGroupSecurityName(connection,uniqueGroupId);
			
		} catch (UserEntryNotFoundException e) {
			throw new  EntryNotFoundException(e);
		} catch (Exception e) {
			throw new CustomRegistryException(e.getMessage(), e);
		}finally {
			close(connection);
		}

		
		
	}


	/*
	 * @see com.ibm.websphere.security.UserRegistry#getRealm()
	 */
	public String getRealm() throws CustomRegistryException, RemoteException {

		return realm;
	}

	/*
	 * @see com.ibm.websphere.security.UserRegistry#getGroups(String, int)
	 */
	public Result getGroups(String pattern, int limit) throws CustomRegistryException, RemoteException {
		
		// Result wraps the list of names; pattern and limit go to the inherited query unchanged.
		Result r =new Result();
		
		try {
			r.setList(getGroupsNames(pattern,limit));
			return r;
		} catch (Exception e) {
			throw new CustomRegistryException(e.getMessage(),e);
		}

	}

	/**
	 * @see com.ibm.websphere.security.UserRegistry#getUniqueGroupId(String)
	 */
	public String getUniqueGroupId(String groupSecurityName) throws EntryNotFoundException, CustomRegistryException, RemoteException {
		
		try {
			// The gid column of the group row serves as the unique group id.
			return (getGroupByName(groupSecurityName)).get("gid").toString();
		} catch (UserEntryNotFoundException e) {
			throw new  EntryNotFoundException(e);
		} catch (SQLException e){
			throw new CustomRegistryException(e.getMessage(),e);
		}
	}

	/*
	 * @see com.ibm.websphere.security.UserRegistry#getUniqueUserId(String)
	 */
	public String getUniqueUserId(String userSecurityName) throws EntryNotFoundException, CustomRegistryException, RemoteException {
		try {
			// The entry's uid serves as the unique user id; getUserSecurityName maps it back to
			// the name.
			return getUserByName(userSecurityName).getUid();
		} catch (UserEntryNotFoundException e) {
			throw new  EntryNotFoundException(e);
		} catch (SQLException e){
			throw new CustomRegistryException(e.getMessage(),e);
		}
		
	}

	/**
	 * @see com.ibm.websphere.security.UserRegistry#getUserDisplayName(String)
	 */
	public String getUserDisplayName(String userSecurityName) throws EntryNotFoundException, CustomRegistryException, RemoteException {
		UserRegistryEntry entry;
		
		try {
			entry = getUserByName(userSecurityName);
		} catch (UserEntryNotFoundException e) {
			throw new  EntryNotFoundException(e);
		} catch (SQLException e){
			throw new CustomRegistryException(e.getMessage(),e);
		}
		String name = entry.getDisplayName();
		// An empty or null display name falls back to the user name, so an entry with display name
		// "" and name jdoe yields jdoe.
		if (name==null || name.equals("")) {
			name=entry.getName();
		}
		return name;
	}

	/**
	 * @see com.ibm.websphere.security.UserRegistry#getUserSecurityName(String)
	 */
	public String getUserSecurityName(String uniqueUserId) throws EntryNotFoundException, CustomRegistryException, RemoteException {
		UserRegistryEntry entry;
		try {
			// The lookup is done by uid: a blank entry carrying only the unique id is passed to
			// getUser as the search key, and the name of the returned entry is the security name.
			entry = new UserRegistryEntry();
			entry.setUid(uniqueUserId);
			entry = getUser(entry);
			return entry.getName();
		} catch (UserEntryNotFoundException e) {
			throw new  EntryNotFoundException(e);
		} catch (SQLException e){
			throw new CustomRegistryException(e.getMessage(),e);
		}
	}

	/**
	 * @see com.ibm.websphere.security.UserRegistry#getUsers(String, int)
	 */
	public Result getUsers(String pattern, int limit) throws CustomRegistryException, RemoteException {
		
		Result r =new Result();
		try {
			r.setList(getUsersNames(pattern, limit));
		} catch (Exception e) {
			throw new CustomRegistryException(e.getMessage(),e);
		}

		return r;	
	}

	/**
	 * @see com.ibm.websphere.security.UserRegistry#getUniqueGroupIds(String)
	 */
	public List getUniqueGroupIds(String uniqueUserId) throws EntryNotFoundException, CustomRegistryException, RemoteException {
		try {
			// Any exception here, including a missing user, is wrapped as CustomRegistryException,
			// so these lookups do not raise EntryNotFoundException themselves.
			return getGroupsIdByUserId(uniqueUserId);
		} catch (Exception e) {
			throw new CustomRegistryException(e.getMessage(),e);
		}
	}

	/**
	 * @see com.ibm.websphere.security.UserRegistry#getGroupsForUser(String)
	 */
	public List getGroupsForUser(String userName) throws EntryNotFoundException, CustomRegistryException, RemoteException {

		try {
			return getUserGroupsNames(userName);
		} catch (Exception e) {
			throw new CustomRegistryException(e.getMessage(),e);
		}

	}

	/*
	 * @see com.ibm.websphere.security.UserRegistry#getUsersForGroup(String, int)
	 */
	public Result getUsersForGroup(String groupSecurityName, int limit) throws NotImplementedException, EntryNotFoundException, CustomRegistryException, RemoteException {

		Result r =new Result();
		try {
			r.setList(getGroupUsers(groupSecurityName, limit));
		} catch (Exception e) {
			throw new CustomRegistryException(e.getMessage(),e);
		}
		
	
		return r;

	}

	/*
	 * @see com.ibm.websphere.security.UserRegistry#isValidGroup(String)
	 */
	public boolean isValidGroup(String securityName)  throws CustomRegistryException, RemoteException {
		System.out.println("On isValidGroup");
		try {
			Map entry = getGroupByName(securityName);
			
			// A group row that is found but has no gid value is still reported as not valid.
			if (entry.get("gid")!=null){
				return true;
			}
			
			return false;
		} catch (UserEntryNotFoundException e) {
			// A missing group is an ordinary false answer; only SQL failures propagate as errors.
			return false;
		} catch (SQLException e){
			throw new CustomRegistryException(e.getMessage(),e);
		}
		
	}

	/*
	 * @see com.ibm.websphere.security.UserRegistry#isValidUser(String)
	 */
	public boolean isValidUser(String securityName)  throws CustomRegistryException, RemoteException {
		System.out.println("On isValidUser");
		try {
			getUserByName(securityName);
			return true;
		} catch (UserEntryNotFoundException e) {
			return false;
		} catch (SQLException e){
			throw new CustomRegistryException(e.getMessage(),e);
		}
		
	}

	/**
	 * @see com.ibm.websphere.security.UserRegistry#mapCertificate(X509Certificate[])
	 */
	public String mapCertificate(X509Certificate[] chain) throws CertificateMapNotSupportedException, CertificateMapFailedException, CustomRegistryException, RemoteException {

		String userName = null;
		// Only the first certificate of the chain is mapped; the rest of the chain is not read.
		X509Certificate cert = chain[0];
		
		try {
			//Get the Subject Distinguished Name from the certificate
				userName = cert.getSubjectDN().getName();
		} catch (Exception ex) {
			throw new CertificateMapNotSupportedException(ex.getMessage(),ex);
		}
		// The subject DN string is used as the user name, so the user must be stored under that
		// full DN, for example CN=jdoe,O=Example, for the mapping to succeed. SQL errors inside
		// isValidUser surface as CustomRegistryException.
		if (!isValidUser(userName)){
			throw new CertificateMapFailedException("user: " + userName + " is not valid");
		}
		
		return userName;
	}



}

package com.eltetia.security;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Database access shared by the registry implementations: connections by datasource key,
 * mapping of entry beans to columns, password digests and localized messages.
 */
public abstract class UserRegistryAccess {

	private static final String MESSAGES = "com.eltetia.security.messages";
	private static final String PASSWORD_PROPERTY = "userPassword";

	protected Locale locale = Locale.getDefault();

	/**
	 * Returns a new connection to the datasource the key names
	 */
	protected abstract Connection newConnection(String key);

	/**
	 * Returns a connection to the registry datasource
	 */
	protected Connection getConnection() {
		return newConnection(UserRegistryFacade.DB_REGISTRY);
	}

	/**
	 * Returns a connection to the datasource the key names
	 */
	protected Connection getConnection(String key) {
		return newConnection(key);
	}

	protected void close(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			//nothing left to do with a connection that doesn't close
		}
	}

	protected void close(Statement statement) {
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			//nothing left to do with a statement that doesn't close
		}
	}

	protected void close(Connection connection, Statement statement) {
		close(statement);
		close(connection);
	}

	/**
	 * Returns the bean's writable properties by name. Names are found whatever their case,
	 * since databases hand column names back in their own case.
	 */
	protected Map getPropertyDescriptors(Object bean) throws IntrospectionException {
		Map properties = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		PropertyDescriptor[] descriptors = Introspector.getBeanInfo(bean.getClass(), Object.class)
			.getPropertyDescriptors();
		for (int i = 0; i < descriptors.length; i++) {
			if (descriptors[i].getReadMethod() != null && descriptors[i].getWriteMethod() != null) {
				properties.put(descriptors[i].getName(), descriptors[i]);
			}
		}
		return properties;
	}

	/**
	 * Writes a column value into the bean. A column without property is passed over.
	 */
	protected void set(Object bean, PropertyDescriptor descriptor, Object value) {
		if (descriptor != null) {
			try {
				descriptor.getWriteMethod().invoke(bean, new Object[]{
					convertToObject(value, getClassName(descriptor.getPropertyType()))});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected String getClassName(Class type) {
		return type.getName();
	}

	/**
	 * Converts a JDBC value to the named class, as numbers come back in the database's own type
	 */
	protected Object convertToObject(Object value, String className) {
		if (value == null || value.getClass().getName().equals(className)) {
			return value;
		}
		if (value instanceof Number && className.equals(getClassName(Integer.class))) {
			return Integer.valueOf(((Number) value).intValue());
		}
		if (value instanceof Number && className.equals(getClassName(Long.class))) {
			return Long.valueOf(((Number) value).longValue());
		}
		return value;
	}

	/**
	 * Returns the bean's non null values by property name, the password as its digest
	 */
	private Map getValues(Object bean) throws IntrospectionException, GeneralSecurityException {
		Map values = new TreeMap();
		for (Iterator it = getPropertyDescriptors(bean).values().iterator(); it.hasNext();) {
			PropertyDescriptor descriptor = (PropertyDescriptor) it.next();
			Object value;
			try {
				value = descriptor.getReadMethod().invoke(bean, new Object[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			if (value != null && descriptor.getName().equals(PASSWORD_PROPERTY)) {
				value = encryptPassword(value.toString());
			}
			if (value != null) {
				values.put(descriptor.getName(), value);
			}
		}
		return values;
	}

	/**
	 * Fills the column names and placeholders of an insert with the bean's non null values,
	 * and returns those values in the same order
	 */
	protected Object[] insertPrepareStatement(StringBuffer names, StringBuffer values, Object bean)
		throws IntrospectionException, GeneralSecurityException {

		Map fields = getValues(bean);
		for (Iterator it = fields.keySet().iterator(); it.hasNext();) {
			names.append("\"").append(it.next()).append("\"");
			values.append("?");
			if (it.hasNext()) {
				names.append(", ");
				values.append(", ");
			}
		}
		return fields.values().toArray();
	}

	/**
	 * Fills the assignments of an update with the bean's non null values, and returns those
	 * values in the same order
	 */
	protected Object[] updatePrepareStatement(StringBuffer values, Object bean)
		throws IntrospectionException, GeneralSecurityException {

		Map fields = getValues(bean);
		for (Iterator it = fields.keySet().iterator(); it.hasNext();) {
			values.append("\"").append(it.next()).append("\" = ?");
			if (it.hasNext()) {
				values.append(", ");
			}
		}
		return fields.values().toArray();
	}

	protected int executeUpdate(PreparedStatement ps, Object[] args) throws SQLException {
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps.executeUpdate();
	}

	protected int executeUpdate(PreparedStatement ps, Object[] args, Object last) throws SQLException {
		Object[] all = new Object[args.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = last;
		return executeUpdate(ps, all);
	}

	protected Timestamp getTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Returns the password digest that checkPassword checks against
	 */
	protected String encryptPassword(String password) throws GeneralSecurityException {
		return new SecurePasswordEncryptor().encrypt(password);
	}

	/**
	 * Returns the message of the key in the registry's locale
	 */
	protected String getMessage(String key) {
		return ResourceBundle.getBundle(MESSAGES, locale).getString(key);
	}
}

package com.eltetia.security;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * In-memory H2 databases built from the shipped schema file, bound in the naming service under
 * the JNDI names that the registry is initialized with.
 */
public class RegistryDatabase {
	public static final String REGISTRY = "jdbc/registry";
	public static final String CORE = "jdbc/core";

	/**
	 * Builds both databases anew
	 */
	public static void reset() throws Exception {
		reset(REGISTRY);
		reset(CORE);
	}

	private static void reset(String jndiName) throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setURL("jdbc:h2:mem:" + jndiName.replace('/', '_') + ";DB_CLOSE_DELAY=-1");
		new InitialContext().rebind(jndiName, dataSource);
		execute(jndiName, "DROP ALL OBJECTS");
		execute(jndiName, "RUNSCRIPT FROM 'classpath:/schema.sql'");
	}

	public static void execute(String jndiName, String sql) throws Exception {
		Connection connection = ((DataSource) new InitialContext().lookup(jndiName)).getConnection();
		try {
			connection.createStatement().execute(sql);
		} finally {
			connection.close();
		}
	}

	/**
	 * Returns the first column of the first row in the registry database, or null
	 */
	public static String query(String sql) throws Exception {
		Connection connection = ((DataSource) new InitialContext().lookup(REGISTRY)).getConnection();
		try {
			ResultSet rs = connection.createStatement().executeQuery(sql);
			return rs.next() ? rs.getString(1) : null;
		} finally {
			connection.close();
		}
	}
}

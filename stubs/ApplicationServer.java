/*
 * Stand-in for the application server (WebSphere Application Server, which can't be had here).
 * It does the server's part and no more: binds an H2 DataSource under each JNDI name of the
 * properties file in simple-jndi's naming service, creates the registry class named in the file
 * by name, calls initialize(Properties), then calls the UserRegistry method named on the command
 * line and prints what it returns, or the exception's class and message.
 *
 * Usage: java -cp CLASSPATH stubs/ApplicationServer.java PROPERTIES METHOD [ARGUMENT...]
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;

import com.ibm.websphere.security.Result;
import com.ibm.websphere.security.UserRegistry;

public class ApplicationServer {
	private static final String URL = ".url";
	private static final String DATA = ".data";

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		InputStream in = new FileInputStream(args[0]);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		for (Iterator it = props.stringPropertyNames().iterator(); it.hasNext();) {
			String name = (String) it.next();
			if (name.endsWith(URL)) {
				String jndiName = name.substring(0, name.length() - URL.length());
				bind(jndiName, props.getProperty(name), props.getProperty(jndiName + DATA));
			}
		}
		UserRegistry registry = (UserRegistry) Class.forName(props.getProperty("class"))
			.getDeclaredConstructor().newInstance();
		try {
			registry.initialize(props);
			System.out.println(format(call(registry, args[1], args)));
		} catch (InvocationTargetException e) {
			System.out.println(e.getCause().getClass().getName() + ": " + e.getCause().getMessage());
		} catch (Exception e) {
			System.out.println(e.getClass().getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Binds the database under its JNDI name, creating its tables and sample data the first time
	 */
	private static void bind(String jndiName, String url, String data) throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setURL(url);
		Connection connection = dataSource.getConnection();
		try {
			ResultSet rs = connection.createStatement().executeQuery(
				"SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'REALMS'");
			rs.next();
			if (rs.getInt(1) == 0) {
				connection.createStatement().execute("RUNSCRIPT FROM 'src/main/resources/schema.sql'");
				if (data != null) {
					connection.createStatement().execute("RUNSCRIPT FROM '" + data + "'");
				}
			}
		} finally {
			connection.close();
		}
		new InitialContext().rebind(jndiName, dataSource);
	}

	/**
	 * Calls the UserRegistry method of that name with the remaining arguments
	 */
	private static Object call(UserRegistry registry, String name, String[] args) throws Exception {
		Method[] methods = UserRegistry.class.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Class[] types = methods[i].getParameterTypes();
			if (methods[i].getName().equals(name) && types.length == args.length - 2) {
				Object[] values = new Object[types.length];
				for (int j = 0; j < types.length; j++) {
					String arg = args[j + 2];
					if (types[j] == int.class) {
						values[j] = Integer.valueOf(arg);
					} else if (types[j] == X509Certificate[].class) {
						InputStream in = new FileInputStream(arg);
						try {
							values[j] = new X509Certificate[]{
								(X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in)};
						} finally {
							in.close();
						}
					} else {
						values[j] = arg;
					}
				}
				return methods[i].invoke(registry, values);
			}
		}
		throw new NoSuchMethodException(name + " with " + (args.length - 2) + " arguments");
	}

	private static Object format(Object value) {
		return (value instanceof Result) ? ((Result) value).getList() : value;
	}
}

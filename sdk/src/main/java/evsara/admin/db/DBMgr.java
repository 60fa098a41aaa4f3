package evsara.admin.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.prefs.Preferences;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import evsara.common.common.TeamsException;

/**
 * The older server's database connections: from the server's datasource (no login given), or
 * through JDBC with the given login and the COMMON.SERVER.DB_URL setting; and sequence values.
 */
public class DBMgr
{
	private static final Log log = LogFactory.getLog(DBMgr.class);

	/** JNDI name of the server's datasource outside the container's transactions (its callers set the isolation and commit themselves). */
	public static final String DATASOURCE_JNDI_NAME = "java:jboss/jdbc/artesiadb-no-tx";

	/** The database type (ORACLE, SQLSERVER, POSTGRESQL or HANA), read once from the COMMON/SERVER/DB_TYPE setting, else from the system property DB_TYPE; null when unset. */
	public static final String DB_TYPE;

	static
	{
		String dbType = SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER", "DB_TYPE");
		if (dbType == null)
		{
			dbType = System.getProperty("DB_TYPE");
		}
		DB_TYPE = dbType;
	}

	/** The transaction isolation level for connections (COMMON.SERVER.DB_TRANSACTION_ISOLATION_LEVEL), null when not set. */
	public static final Integer DB_TRANSACTION_ISOLATION_LEVEL = isolationLevel();

	private final String user;
	private final String password;

	/**
	 * Connections from the server's datasource.
	 */
	public DBMgr()
	{
		this(null, null);
	}

	/**
	 * JDBC connections with the given login.
	 */
	public DBMgr(String user, String password)
	{
		this.user = user;
		this.password = password;
	}

	private static Integer isolationLevel()
	{
		String level = Preferences.getPreference("COMMON", "SERVER", "DB_TRANSACTION_ISOLATION_LEVEL", null);
		if (level == null || level.trim().length() == 0)
		{
			return null;
		}
		try
		{
			return Integer.valueOf(level.trim());
		}
		catch (NumberFormatException e)
		{
			log.warn("Ignoring invalid DB_TRANSACTION_ISOLATION_LEVEL setting: " + level);
			return null;
		}
	}

	/**
	 * Loads the JDBC driver of the database type.
	 *
	 * @throws SQLException if the driver is not on the class path
	 */
	public static void registerDriver() throws SQLException
	{
		String driver;
		if ("ORACLE".equals(DB_TYPE))
		{
			driver = "oracle.jdbc.OracleDriver";
		}
		else if ("SQLSERVER".equals(DB_TYPE))
		{
			driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		}
		else if ("HANA".equals(DB_TYPE))
		{
			driver = "com.sap.db.jdbc.Driver";
		}
		else
		{
			driver = "org.postgresql.Driver";
		}
		try
		{
			Class.forName(driver);
		}
		catch (ClassNotFoundException e)
		{
			throw new SQLException("JDBC driver not found: " + driver, e);
		}
	}

	/**
	 * A new connection: through JDBC where a login was given, else from the server's datasource.
	 *
	 * @throws TeamsException if no connection can be had
	 */
	public Connection openDatabase() throws TeamsException
	{
		try
		{
			if (user == null)
			{
				return createConnection();
			}
			String url = Preferences.getPreference("COMMON", "SERVER", "DB_URL");
			if (url == null)
			{
				throw new TeamsException("No COMMON.SERVER.DB_URL setting");
			}
			return DriverManager.getConnection(url, user, password);
		}
		catch (SQLException e)
		{
			throw new TeamsException("Unable to open database connection: " + e.getMessage(), e);
		}
	}

	/**
	 * A new connection from the server's datasource.
	 */
	public Connection createConnection() throws TeamsException
	{
		try
		{
			DataSource dataSource = (DataSource) new InitialContext().lookup(DATASOURCE_JNDI_NAME);
			return dataSource.getConnection();
		}
		catch (NamingException e)
		{
			throw new TeamsException("Datasource " + DATASOURCE_JNDI_NAME + " not found: " + e.getMessage(), e);
		}
		catch (SQLException e)
		{
			throw new TeamsException("Unable to get a connection from " + DATASOURCE_JNDI_NAME + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Closes the connection (null is ignored).
	 */
	public void closeDatabase(Connection connection) throws TeamsException
	{
		if (connection == null)
		{
			return;
		}
		try
		{
			connection.close();
		}
		catch (SQLException e)
		{
			throw new TeamsException("Unable to close database connection: " + e.getMessage(), e);
		}
	}

	/**
	 * The next value of the sequence (Oracle/HANA form: SEQ.NEXTVAL from DUAL; on PostgreSQL its nextval).
	 */
	public static long getNextSequence(String sequenceName, Connection connection) throws TeamsException
	{
		checkName(sequenceName);
		if ("POSTGRESQL".equals(DB_TYPE))
		{
			return getNextPostgresqlSequence(sequenceName, connection);
		}
		return nextValue("SELECT " + sequenceName + ".NEXTVAL FROM DUAL", null, connection);
	}

	/**
	 * The next value of the PostgreSQL sequence.
	 */
	public static long getNextPostgresqlSequence(String sequenceName, Connection connection) throws TeamsException
	{
		return nextValue("SELECT nextval(?)", sequenceName, connection);
	}

	private static void checkName(String sequenceName) throws TeamsException
	{
		if (sequenceName == null || !sequenceName.matches("[A-Za-z_][A-Za-z0-9_.$]*"))
		{
			throw new TeamsException("Invalid sequence name: " + sequenceName);
		}
	}

	private static long nextValue(String sql, String parameter, Connection connection) throws TeamsException
	{
		try (PreparedStatement ps = connection.prepareStatement(sql))
		{
			if (parameter != null)
			{
				ps.setString(1, parameter);
			}
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
				{
					throw new TeamsException("No value from sequence query: " + sql);
				}
				return rs.getLong(1);
			}
		}
		catch (SQLException e)
		{
			throw new TeamsException("Unable to get the next sequence value: " + e.getMessage(), e);
		}
	}
}

package evsara.admin.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * A database connection handed out by DBConnectPool (the older tools' pooled JDBC connection).
 */
public class DBConnection
{
	private final Connection connection;

	DBConnection(Connection connection)
	{
		this.connection = connection;
	}

	/** The JDBC connection underneath. */
	public Connection getConnection()
	{
		return connection;
	}

	/** A call of a stored procedure or function, e.g. "{?= call GET_NEW_VIDEO_REFERENCE()}". */
	public CallableStatement prepareCall(String sql) throws SQLException
	{
		return connection.prepareCall(sql);
	}
}

package evsara.admin.db;

import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.encryption.encryption.DatabaseLoginDataReader;

import java.sql.SQLException;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.TeamsException;

/**
 * The older tools' pool of database connections: opened through DBMgr with the encrypted database
 * login (DatabaseLoginDataReader) and the COMMON.SERVER.DB_URL setting, handed out and taken back.
 */
public class DBConnectPool
{
	private static final Log log = LogFactory.getLog(DBConnectPool.class);

	private static final LinkedList<DBConnection> idle = new LinkedList<DBConnection>();

	private static DBMgr dbMgr;

	/** A connection from the pool (a new one when none is idle), with the given auto-commit mode. */
	public static synchronized DBConnection getDBConnection(boolean autoCommit) throws TeamsException
	{
		DBConnection conn = null;
		while (conn == null && !idle.isEmpty())
		{
			DBConnection candidate = idle.removeFirst();
			try
			{
				if (!candidate.getConnection().isClosed())
					conn = candidate;
			}
			catch (SQLException e)
			{
				log.debug("Dropping a broken pooled connection: " + e);
			}
		}
		if (conn == null)
			conn = new DBConnection(getDBMgr().openDatabase());
		try
		{
			conn.getConnection().setAutoCommit(autoCommit);
		}
		catch (SQLException e)
		{
			throw new TeamsException("Unable to set auto-commit: " + e.getMessage(), e);
		}
		return conn;
	}

	/** Gives the connection back to the pool (null is ignored). */
	public static synchronized void release(DBConnection conn)
	{
		if (conn != null)
			idle.addLast(conn);
	}

	private static DBMgr getDBMgr() throws TeamsException
	{
		if (dbMgr == null)
		{
			try
			{
				DatabaseLoginCredentials login = new DatabaseLoginDataReader().getDatabaseLoginData();
				DBMgr.registerDriver();
				dbMgr = new DBMgr(login.getUser(), login.getPassword());
			}
			catch (Exception e)
			{
				throw new TeamsException("Unable to read the database login: " + e.getMessage(), e);
			}
		}
		return dbMgr;
	}
}

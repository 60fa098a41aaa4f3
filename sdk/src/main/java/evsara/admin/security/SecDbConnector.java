package evsara.admin.security;

import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.SQLException;

import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.encryption.encryption.DatabaseLoginDataReader;

import evsara.admin.db.DBMgr;
import evsara.common.common.TeamsException;

/**
 * Database connections of the security tools, with the encrypted database login of the
 * installation ($TEAMS_HOME/servers/TEAMS_SEC_Srv.cfg) and the COMMON.SERVER.DB_URL setting.
 */
public class SecDbConnector
{
	private final DBMgr dbMgr;

	/**
	 * @throws TeamsException if the database login cannot be read
	 */
	public SecDbConnector() throws TeamsException
	{
		DatabaseLoginCredentials login;
		try
		{
			login = new DatabaseLoginDataReader().getDatabaseLoginData();
		}
		catch (FileNotFoundException | EncryptionException e)
		{
			throw new TeamsException("Unable to read the database login: " + e.getMessage(), e);
		}
		try
		{
			DBMgr.registerDriver();
		}
		catch (SQLException e)
		{
			throw new TeamsException(e.getMessage(), e);
		}
		dbMgr = new DBMgr(login.getUser(), login.getPassword());
	}

	/**
	 * @return a new connection to the database
	 */
	public Connection openSecDatabase() throws TeamsException
	{
		return dbMgr.openDatabase();
	}

	/**
	 * Closes the connection (null is ignored).
	 */
	public void closeSecDatabase(Connection connection) throws TeamsException
	{
		dbMgr.closeDatabase(connection);
	}
}

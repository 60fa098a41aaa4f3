/*
 * Singleton holding the legacy SQL that rewrites a user's stored password digest.
 * updateUserToTeams6Password runs on the caller's storage context connection and must change
 * exactly one row. Any SQLException is rethrown as a BaseTeamsException with the original as its
 * cause.
 */
package com.eldanex.server.security.legacy.session.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LegacyUserStorageManager 
{
	private final static Log log = LogFactory.getLog(LegacyUserStorageManager.class);
	private static final LegacyUserStorageManager _instance = new LegacyUserStorageManager();
	/**
	 * The new digest is written into the suser_id column, and the row is matched on login_id.
	 */
	private static final String UPDATE_USER_PASSWORD_SQL = 
		"update users set suser_id = ? " +
		"where login_id = ?";
	
	private LegacyUserStorageManager()
	{}
	
	public static final LegacyUserStorageManager getInstance()
	{
		return _instance;
	}
	
	public void updateUserToTeams6Password(
		SecuritySession secSession, 
		StorageContext storageContext,
		String loginId,
		String newPasswordDigest) throws BaseTeamsException
	{
		log.trace(">>updateUserToTeams6Password()");
		PreparedStatement ps = null;
		try
		{
			// The connection belongs to the storage context. Only the statement is closed here, in
			// the finally block, and the connection is left open.
			ps = storageContext.getJDBCConnection().prepareStatement(UPDATE_USER_PASSWORD_SQL);
			ps.setString(1, newPasswordDigest);
			ps.setString(2, loginId);
			
			int rowsUpdated = ps.executeUpdate();
			// Exactly one row must match. Zero rows (an unknown login) or more than one (a
			// repeated login_id) both raise an error that reports the count.
			if(rowsUpdated != 1) {
			    throw new BaseTeamsException("message.error.security.internal.error", "Error updating user password.  Rows returned=" + rowsUpdated);
			}
		}
		catch (SQLException e)
		{
			// Always throws, so the final trace line is reached only when the update succeeds.
			throwSQLException(e);
		}
		finally
		{
			JDBCUtil.closeStatementWithoutSQLException(ps);
		}
		log.trace("<<updateUserToTeams6Password()");
	}
	
	protected void throwSQLException(SQLException e) throws BaseTeamsException
	{
		String msgId = "message.error.security.hibernate.exception";
		BaseTeamsException bte = new BaseTeamsException(msgId, "Database SQLException");
		// initCause keeps the SQLException as the cause, so its details survive in the wrapped
		// exception.
		bte.initCause(e);
		throw bte;
	}
	
}

/*
 * Reads the database credentials once at construction and uses them to insert a single tenant id
 * into OTMM_TENANT. createTenantId checks whether any tenant row already exists, and only an empty
 * table leads to an insert and a commit. Any failure is rolled back and rethrown as
 * BaseTeamsException. The finally block closes the result set, the statement and both connections,
 * each in its own try so that one failed close does not stop the rest.
 */
package com.eldanex.server.tools.admin.tenant;

import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.encryption.encryption.DatabaseLoginDataReader;
import com.eldanex.common.exception.BaseTeamsException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.db.DBMgr;
import evsara.common.common.TeamsException;

public class DatabaseHelper
{
	private static final Log log = LogFactory.getLog(DatabaseHelper.class);
	
	/**
	 * Set once in the constructor and written unchanged into TENANT_ID.
	 */
	private String _tenantId;
	private String _dbUser;
	private String _dbPasswd;
	
	
	/**
	 * Credentials are looked up here, so a missing or undecryptable credentials file fails at
	 * construction, before any connection is opened.
	 */
	public DatabaseHelper(String tenantId) throws BaseTeamsException {
		_tenantId = tenantId;

		// get DB Connection credentials;
		getDBInfo();
	}
	
	/**
	 * Creates the tenant Id from command line.
	 * @throws BaseTeamsException 
	 */
	public void createTenantId() throws BaseTeamsException
	{
		System.out.println(">>>Creating Administrator");
		
		Connection conn = null;
		Connection sequenceConn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		DBMgr dbMgr = null;
		try
		{
			dbMgr = new DBMgr(_dbUser, _dbPasswd); 
			DBMgr.registerDriver();
			conn = dbMgr.openDatabase();
			sequenceConn = dbMgr.openDatabase();
			// The configured isolation level is applied only when one is defined; otherwise conn
			// keeps the driver default.
			if (DBMgr.DB_TRANSACTION_ISOLATION_LEVEL != null) {
				conn.setTransactionIsolation(DBMgr.DB_TRANSACTION_ISOLATION_LEVEL);
				if (log.isDebugEnabled()) {
					log.debug("Transaction isolation set to " + conn.getTransactionIsolation());
				}
			}
			// Auto-commit is off, so the insert takes effect only at the explicit commit and can
			// be rolled back on failure.
			conn.setAutoCommit(false);
			sequenceConn.setAutoCommit(false);
			sequenceConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			
			// Check that we haven't already created a tenant
			ps = conn.prepareStatement("select TENANT_ID from OTMM_TENANT");
			rs = ps.executeQuery();
			// Only one tenant is allowed: any existing row, whatever its value, logs the stored id
			// and returns without inserting, and the finally block still closes everything.
			if (rs.next()) {
				log.warn( "A Media Management tenant ID is already registered as : " + rs.getString(1));
				return;
			}
			ps.close();
			
			ps = conn.prepareStatement("insert into OTMM_TENANT (TENANT_ID) values (?)");
			ps.setString(1, _tenantId);
			ps.executeUpdate();
			ps.close();

			conn.commit();
			System.out.println(">>>Tenant ID Generated");
		}
		catch (Exception ex)
		{
			try
			{
				if (conn != null)
				{
					// Rollback discards the uncommitted insert; whether or not rollback itself
					// fails, the caller receives the original exception wrapped, not the rollback
					// error.
					conn.rollback();
				}

				throw new BaseTeamsException(
						"message.error.default", ex.getMessage(), ex);
			}
			catch (SQLException e)
			{
				// rollback threw a sql exception, 
				// throw the original one. 
				throw new BaseTeamsException(
						"message.error.default", ex.getMessage(), ex);
			}
		}
		finally
		{
			if (rs != null)
			{
				try {
					rs.close();
				}
				catch (SQLException se)
				{
					log.warn("Unable to close result set: " + se, se);
				}
			}
			if (ps != null)
			{
				try {
					ps.close();
				}
				catch (SQLException se)
				{
					log.warn("Unable to close statement: " + se, se);
				}
			}
			// close db connection
			try {
				if (conn != null)
				{
					// dbMgr is always set whenever conn is, since conn is opened from it, so this
					// call cannot reach a null manager.
					dbMgr.closeDatabase(conn);
				}
			} catch (TeamsException texp) {
				log.warn("Unable to close db connection: " + texp.getDebugMessage());
			}

			try {
				if (sequenceConn != null)
				{
					dbMgr.closeDatabase(sequenceConn);
				}
			} catch (TeamsException texp) {
				log.warn("Unable to close db connection: " + texp.getDebugMessage());
			}
		}
	}

	/**
	 * Reads the database username and password.
	 * @throws BaseTeamsException 
	 */
	private void getDBInfo() throws BaseTeamsException
	{
		try
		{
			DatabaseLoginCredentials databaseLoginCredentials =
				new DatabaseLoginDataReader().getDatabaseLoginData();
			// Both values come from a single credentials read and are used later by createTenantId
			// to build the DBMgr.
			_dbPasswd = databaseLoginCredentials.getPassword();
			_dbUser = databaseLoginCredentials.getUser();
		}
		catch (IOException e)
		{
			throw new BaseTeamsException(
					"message.error.default",
					"Exception reading database login information.",
					e);
		}
		catch (EncryptionException e)
		{
			throw new BaseTeamsException(
					"message.error.default",
					"Exception decrypting database login information.", 
					e);
		}
	}
}

package com.eldanex.server.tools.indexer;

import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.encryption.encryption.DatabaseLoginDataReader;
import com.eldanex.common.exception.BaseTeamsException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.db.DBMgr;
import evsara.common.common.TeamsException;

/**
 * Class for queueing assets without version 1 for an FLI update.
 */
public class DatabaseHelper {
	
	private static final Log log =
    	LogFactory.getLog(DatabaseHelper.class);
	
	/** Error key for errors getting database credentials. */
	private static final String DB_CREDENTIALS_ERROR_MSG =
		"message.error.db.credentials"; 
	
	/** Error key for SQL Exceptions. */
	private static final String DB_ERROR_SQL = "message.error.sql";
	
	/** Select statement to retrieve linked assets whose version 1 has been deleted. */ 
	private static final String SELECT_STMT
		= "select distinct u0.UOI_ID, u0.MODEL_ID from UOIS u0 "
		+ "join LINK_MATRIXES lm on lm.child_id = u0.LOGICAL_UOI_ID " 
		+ "left join UOIS u1 on u0.LOGICAL_UOI_ID = u1.UOI_ID "
		+ "where u0.UOI_ID != u0.LOGICAL_UOI_ID and u1.UOI_ID is null";
	
	/** Statement to insert ids into the workqueue table. */
	private static final String INSERT_STMT =
		"insert into INDEX_FLI_UPDATES (ASSET_ID, ACTION, MODEL_ID, ACTION_DATE) " +
		"values (?,'FLI_UPDATE' ,?, CURRENT_TIMESTAMP)";
	
	/** Number of inserts per executed batch */
	private static final int BATCH_SIZE = 100;
    
	/** Database credentials */
	private String dbUser;
	private String dbPasswd;
	
	/**
	 * Credentials are read once here, so a failure to read or decrypt them aborts construction
	 * rather than surfacing later in populateWorkqueue.
	 */
	public DatabaseHelper() throws BaseTeamsException {
		getDBInfo();
	}
	
	/** Executes the select statement to retrieve the assets to update and inserts them into the workqueue table. */
	public void populateWorkqueue() throws BaseTeamsException {
		log.info("Populating INDEX_FLI_UPDATES");
		DBMgr dbMgr = null;
		Connection conn = null;
		PreparedStatement ps1 = null;
		PreparedStatement psOut = null;
		ResultSet rs = null;
		int batchCount = 0;
		int totalCount = 0;
		try {
			dbMgr = new DBMgr(dbUser, dbPasswd);
			DBMgr.registerDriver();
			conn = dbMgr.openDatabase();
			if( null != DBMgr.DB_TRANSACTION_ISOLATION_LEVEL ) {
				conn.setTransactionIsolation( 
						DBMgr.DB_TRANSACTION_ISOLATION_LEVEL );
				if( log.isDebugEnabled() ) {
					log.debug("Transaction isolation set to " + conn.getTransactionIsolation() );
				}
			}
			// Auto-commit is off so that every batch joins one transaction: either all selected
			// rows land in INDEX_FLI_UPDATES or, after a rollback, none do.
			conn.setAutoCommit( false );
			
			ps1 = conn.prepareStatement( SELECT_STMT );
			psOut = conn.prepareStatement( INSERT_STMT );
			// Rows are read from the select while inserts run on the same connection, so the open
			// result set and the insert batches share the transaction.
			rs = ps1.executeQuery();
			while( rs.next() ) {
				psOut.setString( 1, rs.getString( 1 ) );
				psOut.setString( 2, rs.getString( 2 ) );
				log.debug( "Inserting assetId (" + rs.getString( 1 ) + ") in model " + rs.getString( 2 ) );
				psOut.addBatch();
				batchCount++;
				// Every BATCH_SIZE rows are sent to the database and the batch is cleared; for 250
				// rows this runs two full batches of 100 here and one of 50 after the loop.
				if( batchCount == BATCH_SIZE ) {
					log.debug( "Executing batch insert..." );
					psOut.executeBatch();
					log.debug( "Batch insert complete. Clear the batch..." );
					totalCount += batchCount;
					batchCount = 0;
					psOut.clearBatch();
					log.debug( "Batch cleared..." );
				}
			}
			// Sends the final partial batch; when the row count is an exact multiple of BATCH_SIZE
			// this is skipped because the loop already sent everything.
			if( batchCount > 0 ) {
				log.debug( "Executing batch insert for remaining ids..." );
				psOut.executeBatch();
				log.debug( "Batch insert complete." );
				totalCount += batchCount;
			}
			// Nothing is committed until the last batch succeeds, so totalCount counts only rows
			// sent in this transaction.
			conn.commit();
		}
		catch( Exception ex ) {
			// Any failure, including a non-SQL one, rolls back the whole run and is rethrown under
			// the SQL error key with the original cause attached.
			try {
				if( conn != null ) conn.rollback();
				throw new BaseTeamsException( DB_ERROR_SQL, ex.getMessage(), ex );
			}
			catch( SQLException e ) {
				throw new BaseTeamsException( DB_ERROR_SQL, ex.getMessage(), ex );
			}
		}
		finally {
			// Cleanup runs on both success and failure, and each close step logs and swallows its
			// own error so the later steps still run.
			closeStatementAndResultSetWithoutSQLException( ps1, rs );
			if( psOut != null ) {
				try {
					psOut.clearBatch();
				} 
				catch( SQLException se ) {
					log.warn( "Unable to clear the prepared statement batch: " + se, se );
				}
			}
			closeStatementWithoutSQLException( psOut);
	        try {
				if( dbMgr != null && conn != null ) {
					dbMgr.closeDatabase( conn );
				}
			} 
	        catch( TeamsException texp ) {
				log.warn( "Unable to close db connection: " + texp.getDebugMessage() );
			}
		}
		// Reached only when no exception was thrown, so the logged count reflects a committed run.
		log.info( "Finished populating INDEX_FLI_UPDATES; " + totalCount + 
				" rows inserted" );
	}
	
	/** Fetches info for connecting to database. */
	private void getDBInfo() throws BaseTeamsException
    {
    	DatabaseLoginCredentials databaseLoginData;
        try
        {
            // Password and user come from the same credentials object, so both fields are set
            // together or the constructor throws.
            databaseLoginData = new DatabaseLoginDataReader().getDatabaseLoginData();
            dbPasswd = databaseLoginData.getPassword();
            dbUser = databaseLoginData.getUser();
        }
        catch( IOException ex )
        {
            throw new BaseTeamsException( DB_CREDENTIALS_ERROR_MSG, 
                    "Exception reading database login information.", ex );
        }
        catch( EncryptionException ex )
        {
            throw new BaseTeamsException( DB_CREDENTIALS_ERROR_MSG, 
                    "Exception decrypting database login information.", ex );
        }
    }
	
	/**
     * Closes database statements and result sets without throwing the SQLExceptions. This is helpful for
     * ensuring that all objects are closed/cleaned up in a finally block.
     * 
     * @param statementToClose to be closed.
     * @param resultSetToClose to be closed.
     */
    private static void closeStatementAndResultSetWithoutSQLException( Statement statementToClose,
            ResultSet resultSetToClose ) {
        log.trace( ">>closeStatementAndResultSetWithoutSQLException()" );
        // The result set is closed before its statement, and a failure on one still lets the other
        // be closed.
        if ( resultSetToClose != null ) {
            try {
                resultSetToClose.close();
            } catch ( SQLException e ) {
                log.warn( "Unable to close result set: " + e, e );
            }
        }
        if ( statementToClose != null ) {
            try {
                statementToClose.close();
            } catch ( SQLException e ) {
                log.warn( "Unable to close statement: " + e, e );
            }
        }
        log.trace( "<<closeStatementAndResultSetWithoutSQLException()" );
    }

    /**
     * Closes a database statement without throwing the SQLException. This is helpful for ensuring
     * that all objects are closed/cleaned up in a finally block.
     * 
     * @param statementToClose to be closed.
     */
    private static void closeStatementWithoutSQLException( Statement statementToClose ) {
        closeStatementAndResultSetWithoutSQLException( statementToClose, null );
    }
}

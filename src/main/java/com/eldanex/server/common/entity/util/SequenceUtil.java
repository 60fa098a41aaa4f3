package com.eldanex.server.common.entity.util;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.internal.SequenceHelper;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.storage.DatabaseLoginData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for working with sequence identifiers.
 */
public class SequenceUtil
{

    /**
     * Local logger. 
     */
    private static final Log log = LogFactory.getLog(SequenceUtil.class);
    
	/**
	 * The name of the import job id sequence.
	 */
	public static final String IMPORT_JOB_SEQUENCE = "SYS_SEQ";

	/**
	 * The name of the asset identifier sequence.
	 */
	public static final String ASSET_ID_SEQUENCE = "SYS_SEQ";

	/**
	 * The key to use for OTMM_UNIQUE_KEY_OFFSET cache.
	 */
	public static final String KEY_ID_OFFSET = "ID_OFFSET";

	/**
	 * The sql to execute to get the START_VALUE.
	 */
	public static final String SQL_SELECT_OFFSET = "SELECT START_VALUE, REF_NAME FROM OTMM_UNIQUE_KEY_OFFSET";
	
	/**
	 * Get the next value in the given sequence.
	 * @param sequenceName The sequence name
	 * @param connection The connection.
	 * @return The next value.
	 * @throws BaseTeamsException
	 */
	public static long getNextValueInSequence(String sequenceName, Connection connection) throws BaseTeamsException
	{
		log.trace(">>getNextValueInSequence()");
		
		// Stays 0 only if a branch returns without setting it; every branch below assigns it.
		long next = 0;

        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle)
        {
            StringBuilder sql = new StringBuilder(50);
            sql.append("select ")
                .append(sequenceName)
                .append(".nextval from dual");
            
            // Oracle reads the next value by selecting sequence.nextval from dual.
            next = JDBCUtil.runSqlGetLong(connection, sql.toString());
        }
        else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
        {
            StringBuilder sql = new StringBuilder(50);
            // PostgreSQL takes the sequence name as a quoted string argument to nextval().
            sql.append("select nextval('" + sequenceName +"')"); 
            next = JDBCUtil.runSqlGetLong(connection, sql.toString());
        }
        else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA)
        {
            StringBuilder sql = new StringBuilder(50);
            sql.append("select ")
                .append(sequenceName)
                .append(".nextval from dummy");
            
            // HANA uses its single-row DUMMY table where Oracle uses dual.
            next = JDBCUtil.runSqlGetLong(connection, sql.toString());
        }
        else
        {
            // Any other database type uses the SQL Server helper. That branch ignores the caller's
            // connection and opens its own.
            DatabaseLoginCredentials loginData = DatabaseLoginData.getDatabaseLoginData();
            Connection conn = null;
            
            try 
            {
                InitialContext ic = new InitialContext(); 
                // The connection comes from the no-tx data source, so drawing the value does not
                // join the caller's transaction.
                String datasource = JNDIConstants.DATASOURCE_JNDI_LOCAL_PREFIX + "/jdbc/artesiadb-no-tx";
                DataSource ds = (DataSource) ic.lookup(datasource);
                conn = ds.getConnection(loginData.getUser(), loginData.getPassword());
            }
            catch (Exception e)
            {
                // Lookup or login failures are reported as internal-processing errors, not
                // database errors.
                throw new BaseTeamsException("message.error.common.internal-processing-error", "Unable to select sequence value: " + e, e);
            }
                
            //Get the next sequence value.
            try
            {
                next = SequenceHelper.getNextSqlServerSequenceValue(sequenceName, conn);
            }
            finally
            {
                // conn is non-null here whenever the try above succeeded, so the connection is
                // always closed after the helper runs, even if it threw.
                if (conn != null)
                {
                    try
                    {
                        conn.close();
                    }
                    catch (SQLException se)
                    {
                        // A failure to close is only logged, so it cannot replace the sequence
                        // value or the helper's exception.
                        log.error("Unable to close connection: " + se, se);
                    }
                }
            }
        }
        
        log.trace("<<getNextValueInSequence()");
		return next;
	}
	
	/**
	 * Get the value from start_value in the OTMM_UNIQUE_KEY_OFFSET table
	 * that corresponds to the given refname.
	 * 
	 * @param refname The refname to use.
	 * @param connection The connection.
	 * @return The offset value.
	 * @throws BaseTeamsException 
	 */
	public static long getOffsetValue(String refname, Connection connection) throws BaseTeamsException
	{
		// The offset map is loaded from OTMM_UNIQUE_KEY_OFFSET once and then served from the
		// cache. Later table changes are not seen until that cache entry is gone.
		log.trace(">>getOffsetValue()");
		
		//The offset value.
		Long offsetValue = null;
		
		//Map the cache used for START_VALUE.
		Map<TeamsIdentifier, Long> offsetMap = (Map<TeamsIdentifier, Long>) CacheManager.getInstance().getCachedObject(
				"UNIQUE_KEY_OFFSET", KEY_ID_OFFSET);
		
		//If not cached, get the cache.
		if (offsetMap == null)
		{
			//Get the offsets as a map.
			offsetMap = JDBCUtil.runSqlGetMapValuesWithBindVariables(
					connection,
					SQL_SELECT_OFFSET,
					Collections.EMPTY_LIST);			
			
			//Once obtained, cache the starting offset so don't need to get each time.
			CacheManager.getInstance().setCachedObject("UNIQUE_KEY_OFFSET", KEY_ID_OFFSET, offsetMap);
		}
		
		//Look up the value in the cached map.  If value is null, return 0.
		offsetValue = offsetMap.get(new TeamsIdentifier(refname));	
		
		log.trace("<<getOffsetValue()");
		// A refname with no row gives an offset of 0, not an error.
		return offsetValue == null ? 0 : offsetValue.longValue();
	}
}

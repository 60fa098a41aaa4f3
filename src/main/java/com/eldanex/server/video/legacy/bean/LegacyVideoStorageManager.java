/*
 * Reads video player configuration from the PLAYERS and MEDIA_FORMAT_PLAYERS tables over the
 * StorageContext's JDBC connection and returns it as arrays. Both queries fetch every row;
 * filtering happens in Java, by requested content types in retrievePlayerInfo and by OS id in
 * retrievePlayerMapInfo, and kept rows stay in result-set order. Each method closes its statement
 * and result set in a finally block through JDBCUtil and rewraps any SQLException as
 * BaseTeamsException. One shared instance from getInstance serves all callers and holds no state
 * between calls.
 */
package com.eldanex.server.video.legacy.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.fielded.data.PlayerInfo;
import evsara.fielded.data.PlayerMapInfo;

public final class LegacyVideoStorageManager 
	implements TeamsStorageManager
{
	/////////////////////////////////////////////////////////////////////////
    // Class Constants:
    /////////////////////////////////////////////////////////////////////////

	private final static Log log = LogFactory
	.getLog(LegacyVideoStorageManager.class);
  
	/**
	 * Ordering by content type and then PREF groups players of one content type together, sorted
	 * by preference, and the filter below keeps that order.
	 */
	private static final String PLAYER_INFO_QUERY =
		"select PLAYER_NAME,EMBED_MIME,METAFILE_TYPE,PREF,CONTENT_TYPE,HANDLER from PLAYERS " +
		"order by CONTENT_TYPE,PREF";
	/**
	 * There is no ORDER BY, so map entries come back in whatever order the database supplies.
	 */
	private static final String PLAYER_MAP_INFO_QUERY =
		"select MIME_TYPE, PLAYER_NAME, OS_ID from MEDIA_FORMAT_PLAYERS";

	/////////////////////////////////////////////////////////////////////////
    // Class Fields:
    /////////////////////////////////////////////////////////////////////////

    /** Singleton instance. */
	private static final LegacyVideoStorageManager _instance = 
    	new LegacyVideoStorageManager();

    /////////////////////////////////////////////////////////////////////////
    // Constructors:  LegacyVideoStorageManager
    /////////////////////////////////////////////////////////////////////////

    /**
     * Private constructor for singleton.
     */
    private LegacyVideoStorageManager() 
    {
    }

    /////////////////////////////////////////////////////////////////////////
    // Methods:
    /////////////////////////////////////////////////////////////////////////  
    
    
    /**
     * Singleton accessor method.
     */
    public static final LegacyVideoStorageManager getInstance()
    {
        return _instance;
    }
    
    /* Retrieve information about video players that can be used to view the
     * specified content types. If the content type list is null or empty,
     * information about all players is returned.
     */
    public PlayerInfo[] retrievePlayerInfo(String[] contentTypes, StorageContext storageContext)
    	throws BaseTeamsException
    {
    	log.trace(">>retrievePlayerInfo()");
    	if(log.isDebugEnabled())
    	{
            if (contentTypes == null) {
                log.debug("No content types");
            } else {
                for (int i = 0; i < contentTypes.length; i++) {
                    log.debug("Content type " + i + ": " + contentTypes[i]);
                }
            }
    	}

        // A null or empty array disables filtering, so every player row is returned; only a
        // non-empty array restricts the result.
        boolean useContentFilter =
            (contentTypes != null && contentTypes.length > 0);

    	ArrayList players = new ArrayList();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
        	ps = storageContext.getJDBCConnection()
				.prepareStatement(PLAYER_INFO_QUERY);
            if(log.isDebugEnabled())
            {
                log.debug("Executing " + PLAYER_INFO_QUERY);
            }
        	
        	rs = ps.executeQuery();
            // Each row is read fully into locals before the filter decides, so the table is
            // fetched end to end even when most rows are dropped.
            while (rs.next()) {
            	String playerName = rs.getString(1);
            	String embedMimetype = rs.getString(2);
            	String metafileType = rs.getString(3);
            	// Per JDBC, getInt yields 0 for a SQL NULL, so a player with no PREF is reported
            	// with preference 0.
            	int prefNum = rs.getInt(4);
            	String contentType = rs.getString(5);
            	String handler = rs.getString(6);

                boolean filterThisPlayer = false;
                if (useContentFilter) {
                    // Search the requested content types to see if any of
                    // them matches this player's content type
                    boolean found = false;
                    // This is a linear scan with exact, case-sensitive String.equals: for
                    // requested {"video/mp4"}, a row typed "video/mp4" is kept while "VIDEO/MP4"
                    // is filtered out.
                    for (int i = 0; i < contentTypes.length; i++) 
                    {
                        if (contentType.equals(contentTypes[i]))
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        // Didn't find a matching content type, so filter out
                        // this player.
                        filterThisPlayer = true;
                    }
                }

                if (!filterThisPlayer)
                {
                	// A player matching several requested types is still added once, because each
                	// row is examined only once.
                	players.add( 
                        new PlayerInfo(playerName, embedMimetype, 
                        metafileType, prefNum, contentType, handler));
                } 
                else 
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Player " + playerName + " with content type " + 
                            contentType + " was filtered out");
                    }
                }
            }
        }
        catch(SQLException se)
        {
             throw new BaseTeamsException(
                "message.error.video.database.operation", 
                "database error retrieving video player information", se);
        }
        finally
        {
        	// Runs on success and failure alike, so both JDBC objects are released before the
        	// wrapped exception or the array leaves the method.
        	JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
        }
        
        log.trace("<<retrievePlayerInfo()");
        // Passing a correctly sized array lets toArray fill it directly; the raw ArrayList needs
        // the cast back to PlayerInfo[].
        return (PlayerInfo[]) players.toArray(new PlayerInfo[players.size()]);    	
    }
   
    /* Retrieve information about video players for the specified Video OS.
     * An OS ID of 0 returns player information for all players.
     */
     public PlayerMapInfo[] retrievePlayerMapInfo(int osId, StorageContext storageContext)
     	throws BaseTeamsException
     {
	    log.trace(">>retrievePlayerMapInfo()");
	    if(log.isDebugEnabled())
	    {
            log.debug("OS ID: " + osId);
	    }

        // 0 is the wildcard: osId 0 returns every mapping, while osId 2 keeps only rows whose
        // OS_ID is 2.
        boolean useOSFilter = (osId != 0);

        ArrayList playerMapList = new ArrayList();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
    	    ps = storageContext.getJDBCConnection()
				.prepareStatement(PLAYER_MAP_INFO_QUERY);
            if(log.isDebugEnabled())
            {
                log.debug("Executing " + PLAYER_MAP_INFO_QUERY);
            }
        	
    	    rs = ps.executeQuery();
            while (rs.next()) {
            	String mimetype = rs.getString(1);
            	String playerName = rs.getString(2);
            	// A NULL OS_ID reads as 0 here, so such a row survives only when no OS filter is
            	// applied.
            	int os = rs.getInt(3);

                boolean filterThisMap = false;

                if (useOSFilter)
                {
                    // Only keep if map's OS matches the requested OS ID
                    filterThisMap = (os != osId);
                }

                if (!filterThisMap)
                {
                    playerMapList.add(
                    	new PlayerMapInfo(mimetype, playerName, os));
                }
                else
                {
                	if(log.isDebugEnabled())
                	{
                            log.debug("Player map" + playerName + 
                               " with os id " + os + " was filtered out");
                	}
                }
            }
        }
        catch(SQLException se)
        {
             // The SQLException is kept as the cause of the rethrown BaseTeamsException.
             throw new BaseTeamsException(
                "message.error.video.database.operation", 
                "database error retrieving video player map information", se);

	}
        finally
        {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
        }        
        log.trace("<<retrievePlayerMapInfo()");

        // An empty table, or a filter matching nothing, yields an empty array, never null.
        return (PlayerMapInfo[])
        playerMapList.toArray(new PlayerMapInfo[playerMapList.size()]);
     }

}

/*
 * Reads and writes video proxy data for assets through the JDBC connection and Hibernate session
 * carried by a caller-supplied StorageContext. One shared instance from getInstance serves all
 * callers; its only fields are the logger and that instance, so each call depends solely on its
 * arguments. retrieveVideoProxyCount counts an asset's rows in video_proxy_metadata,
 * saveVideoProxyURL loads the stored URL entity by asset id, replaces its URL and flushes, and
 * insertTeamsVideoProxy writes one row to teams_video_proxies. No method commits, rolls back or
 * closes the connection or session, and database failures come back as BaseTeamsException.
 */
package com.eldanex.server.video.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.video.VideoProxy;
import com.eldanex.video.VideoProxyURL;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;

public class VideoProxyInfoStorageManager 
{
	
    
	private final static Log log = LogFactory
		.getLog(VideoProxyInfoStorageManager.class);
  	
    
    /**
     * Built once when the class is initialised, so getInstance needs no locking and every caller
     * receives this same object.
     */
    private static final VideoProxyInfoStorageManager _instance = 
      new VideoProxyInfoStorageManager();
    
    
    /**
     * The single placeholder takes the asset id string; as an aggregate without GROUP BY, the
     * query yields one row, holding 0 when the asset has no proxies.
     */
    private static final String RETRIEVE_VIDEO_PROXY_COUNT = "select count(*) from video_proxy_metadata where uoi_id=?";
    /**
     * The column order fixes the parameter indexes 1 to 6 set in insertTeamsVideoProxy, so
     * changing one means changing the other.
     */
    private static final String INSERT_TEAMS_VIDEO_PROXIES =
        "insert into teams_video_proxies " +
        "(CONTENT_KIND,CONTENT_MANAGER_ID,VIDEO_REFERENCE,FORMAT,LOCATION,OFFSET) " +
        "VALUES(?,?,?,?,?,?)";
    
    /**
     * Private constructor for singleton.
     */
    private VideoProxyInfoStorageManager() 
    {
    }


    /**
     * Singleton accessor method.
     */
    public static final VideoProxyInfoStorageManager getInstance()
    {
        return _instance;
    }

    /////////////////////////////////////////////////////////////////// 
    //  TEAMS Service Methods
    ///////////////////////////////////////////////////////////////////
   
    /**
     * Retrieves the number of video proxies stored for the given asset.
     * @param assetEntity    the asset whose video proxies are counted
     * @param storageContext the storage context to use
     * @throws BaseTeamsException if the count cannot be retrieved.
     */
    public int retrieveVideoProxyCount(
        AssetEntity assetEntity, StorageContext storageContext) 
            throws BaseTeamsException
    {
        log.trace(">>retrieveVideoProxyCount()");
        if(log.isDebugEnabled()) {
            log.debug("assetId = " + assetEntity.getEntityId().asString());
        }

        PreparedStatement ps  = null;
        int videoProxyCount = 0;


        try 
        {
           
            log.debug("Retrieving video proxy count...");
            // Create the statement
            ps = storageContext.getJDBCConnection().prepareStatement(RETRIEVE_VIDEO_PROXY_COUNT);
            ps.setString(1, assetEntity.getEntityId().asString());

            // Get the number of video proxies
            ResultSet rs = ps.executeQuery();
            // An empty result is reported as a BaseTeamsException carrying the asset id instead of
            // being read as zero; since it is not a SQLException, it passes the catch below
            // untouched.
            boolean rowFound = rs.next();
            if(!rowFound) {
                throw new BaseTeamsException(
                    "message.error.video.database.operation", 
                        "error retrieving video proxy count; didn't get a row", assetEntity.getEntityId());
            }
            // For an asset with three proxy rows this returns 3; with none it returns 0.
            videoProxyCount = rs.getInt(1);
        }
        catch(SQLException se)
        {
            Map names = new HashMap();
            names.put("UOI_ID", assetEntity.getEntityId().asString());

            // Driver failures are rewrapped with the SQLException kept as the cause, so its detail
            // stays available to whoever handles the BaseTeamsException.
            throw new BaseTeamsException(
                "message.error.video.database.operation",
                "database error retrieving keyframe count", se);
        }
        finally
        {
            try
            {
                // Runs on every exit path, including the thrown exceptions, so the statement is
                // released when it was prepared; the result set is not closed here.
                if(ps != null)
                    ps.close();
            }
            catch(SQLException se)
            {
                // A failure while closing is only logged, so it cannot replace the count being
                // returned or the exception already propagating.
                String sqleMessage = 
                    new StringBuffer("SQLException while closing statement:")
                        .append(se)
                        .toString();
                log.warn(sqleMessage, se);
            }
        }
        if(log.isDebugEnabled()) {
            log.debug("Returned video proxy count =" + videoProxyCount);
        }
        log.trace("<<retrieveVideoProxyCount()");
        return videoProxyCount;
    }
    
    public void saveVideoProxyURL(
        AssetIdentifier assetIdentifier, VideoProxyURL videoProxyURL, StorageContext storageContext) throws BaseTeamsException
    {
        log.trace(">>saveVideoProxyURL()");
        
        // The session comes from the context and is not opened, closed or put in a transaction
        // here.
        Session hibernateSession = storageContext.getHibernateSession();
        
        try
        {
            // The asset id string is the entity's key, so this loads the one stored URL row for
            // the asset.
            VideoProxyURLEntity videoProxyURLEntity = 
                (VideoProxyURLEntity)hibernateSession.get(
                    VideoProxyURLEntity.class, assetIdentifier.asString());
            
            // The whole VideoProxyURL object is replaced; flushing right after update sends the
            // SQL now, so Hibernate errors are raised inside this try and wrapped instead of
            // surfacing at a later flush or commit.
            videoProxyURLEntity.setVideoProxyURL(videoProxyURL);
            hibernateSession.update(videoProxyURLEntity);
            hibernateSession.flush();
        }
        catch(HibernateException he)
        {
            throw new BaseTeamsException(
                "message.error.video.update.url", 
                    "Unable to update proxy url", he);
        }
        
        log.trace("<<saveVideoProxyURL()");
    }
    public void insertTeamsVideoProxy(VideoProxy videoProxy,
        StorageContext storageContext) throws BaseTeamsException
    {
        log.trace(">>insertTeamsVideoProxy()");

        PreparedStatement ps  = null;

        try 
        {
            ps = storageContext.getJDBCConnection()
                    .prepareStatement(INSERT_TEAMS_VIDEO_PROXIES);

            ps.setString(1,videoProxy.getContentKind());
            ps.setString(2,videoProxy.getContentManagerId());
            ps.setInt(3,videoProxy.getVideoReference());
            ps.setString(4,videoProxy.getFormat());
            ps.setString(5,videoProxy.getLocation());
            ps.setInt(6,videoProxy.getOffset());
            
            // executeUpdate returns the affected row count; zero rows is treated as failure, and
            // because this BaseTeamsException is not a SQLException, the catch below leaves it as
            // is.
            int count = ps.executeUpdate();
            if(count == 0) {
                throw new BaseTeamsException(
                "message.error.video.database.operation", 
                "failed to insert record in teams_video_proxy table ");
            }
        }
        catch(SQLException se)
        {
            throw new BaseTeamsException(
                "message.error.video.database.operation", 
                "failed to insert record in teams_video_proxy table ", se);
        }
        finally
        {
            try
            {
                if(ps != null)
                    ps.close();
            }
            catch(SQLException se)
            {
                // As in retrieveVideoProxyCount, a close failure is only logged, keeping the
                // insert's own outcome.
                String sqleMessage = 
                    new StringBuffer("SQLException while closing statement:")
                        .append(se)
                        .toString();
                log.warn(sqleMessage, se);
            }
        }
        log.trace("<<insertTeamsVideoProxy()");
    }

}

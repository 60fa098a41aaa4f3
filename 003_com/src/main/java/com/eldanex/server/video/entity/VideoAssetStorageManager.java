/*
 * Reads and writes video asset rows for a proxy-generation queue, proxy metadata and cleanup,
 * using JDBC against VIDEO_ASSETS, VIDEO_PROXY_METADATA and related tables. Callers get the shared
 * instance and pass a StorageContext into every method, which supplies the connection; no
 * connection state is kept between calls. An asset is queued by setting its status and priority
 * only while it has none, is listed by status in priority order, and then moves through later
 * statuses, optionally recording a process id and start time. Each method prepares, binds and runs
 * one or more statements, wraps any SQLException in a BaseTeamsException, and closes its statement
 * and result set in a finally block, but never commits, rolls back or closes the connection.
 */
package com.eldanex.server.video.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no per-call state, only static constants and a logger, so the single instance can be
 * shared; everything a call needs arrives through its arguments and the StorageContext.
 */
public class VideoAssetStorageManager{
    
    private static final Log log = LogFactory.getLog(VideoAssetStorageManager.class);
    
    /**
     * Created eagerly when the class loads; the private constructor means this is the only
     * instance.
     */
    private static final VideoAssetStorageManager _instance = new VideoAssetStorageManager();
    
    
    /**
     * Name of the database sequence that retrieveGeneratedVideoReference advances through
     * SequenceUtil.
     */
    private static final String VIDEO_REFERENCE_SEQUENCE = "VID_OBJECT_SEQ";
    
    /**
     * Ascending order on QUEUE_PRIORITY returns lower priority numbers first; rows sharing a
     * priority come back in whatever order the database chooses.
     */
    private static final String GET_VIDEO_QUEUE_JBDC = "select uoi_id from VIDEO_ASSETS where QUEUE_STATUS = ? "
        + " order by QUEUE_PRIORITY";
    /**
     * The where clause pins QUEUE_PRIORITY to one value, so the order by here does not change the
     * row order.
     */
    private static final String GET_VIDEO_QUEUE_JBDC_ON_PRIORITY = "select uoi_id from VIDEO_ASSETS where QUEUE_STATUS = ? "
        + " and QUEUE_PRIORITY = ? "
        + " order by QUEUE_PRIORITY";

   
    
    /**
     * The "QUEUE_STATUS is NULL" condition makes queueing a one-time step: an asset that already
     * has any status matches no row and is left as it is.
     */
    private static final String ADD_VIDEO_QUEUE_JBDC = "update VIDEO_ASSETS set QUEUE_STATUS = ?, QUEUE_PRIORITY = ? where UOI_ID=? and QUEUE_STATUS is NULL";
    
    private static final String SET_DEFAULT_DEFAULT_JBDC = "update VIDEO_PROXY_METADATA set IS_DEFAULT_PROXY = ? where UOI_ID=? and PROXY_OBJECT_ID = ?";
    
    private static final String UPDATE_VIDEO_QUEUE_STATUS_JBDC = "update VIDEO_ASSETS set QUEUE_STATUS = ?, QUEUE_START_TIME = ? where UOI_ID=?";
    private static final String UPDATE_VIDEO_QUEUE_STATUS_WITH_PROCESS = "update VIDEO_ASSETS set QUEUE_STATUS = ?, QUEUE_START_TIME = ?, PROCESS_ID = ? where UOI_ID=?";
    private static final String GET_PROXY_QUEUE_STATUS_JBDC = "select QUEUE_STATUS from VIDEO_ASSETS where UOI_ID=?";
    /**
     * Fixed 'INPROCESS' status, used by getProcessIdsFromProxyQueue when the caller passes no
     * status.
     */
    private static final String GET_VIDEO_PROCESS_ID_JBDC = "select process_id from VIDEO_ASSETS where QUEUE_STATUS = 'INPROCESS' order by QUEUE_PRIORITY";
    private static final String GET_VIDEO_PROCESS_ID_STATUS_JBDC = "select process_id from VIDEO_ASSETS where QUEUE_STATUS = ? "
        + " order by QUEUE_PRIORITY";
    
    /**
     * These four delete prefixes end in "in " and only become valid SQL after
     * deleteVideoRelatedData appends a parenthesised placeholder list.
     */
    private static final String DELETE_VIDEO_ASSETS_DATA_JBDC = "DELETE FROM VIDEO_ASSETS where UOI_ID in ";
    private static final String DELETE_VIDEO_PARENT_ASSETS_JBDC = "DELETE FROM VIDEO_PARENT_ASSETS where UOI_ID in ";
    private static final String DELETE_VIDEO_URLS_DATA_JBDC = "DELETE FROM VIDEO_URLS where UOI_ID in ";
    private static final String DELETE_VIDEO_TEXT_TRACKS_JBDC = "DELETE FROM VIDEO_TEXT_TRACKS where UOI_ID in ";
    
    /** Singleton Instance */
    private VideoAssetStorageManager(){
        
    }
    
    /**
     * Gets the Instance of this class.
     * @return The Instance of this class.
     */
    public static final VideoAssetStorageManager getInstance(){
        return _instance;
    }
    
    /**
     * Retrieves the next video reference number
     * @param storageContext 
     * @return the next value of the video reference sequence
     * @throws BaseTeamsException 
     */
    public long retrieveGeneratedVideoReference(final StorageContext storageContext) throws BaseTeamsException {
        
        log.trace(">>>retrieveCurrentVideoReference()");
        
        // The connection is owned by the storage context; this method does not close it.
        final Connection connection = storageContext.getJDBCConnection();
        
        // Each call advances the sequence, so a number is consumed even if the caller never stores
        // it.
        final long videoReferenceNumber = SequenceUtil.getNextValueInSequence(VIDEO_REFERENCE_SEQUENCE, connection);
                
        log.trace("<<<retrieveCurrentVideoReference()");
        return videoReferenceNumber;
    }
    
    /**
     * Gets all video asset ids from the proxy queue
     * @param proxyQueueStatus
     * @param priority
     * @param storageContext The context for this entity.
     * @throws BaseTeamsException
     */
    public List<AssetIdentifier> getVideoAssetsFromProxyQueue(final String proxyQueueStatus, final Integer  priority,
        final StorageContext storageContext) throws BaseTeamsException{

        log.trace(">>getVideoAssetsFromProxyQueue()");

        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;

        final List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();

        try{

            // A null priority lists every asset with the given status across all priorities; a
            // non-null one limits the list to that exact priority.
            if (priority == null){
                preparedStatement = storageContext.getJDBCConnection().prepareStatement(GET_VIDEO_QUEUE_JBDC);
                preparedStatement.setString(1, proxyQueueStatus);
            }else{
                preparedStatement = storageContext.getJDBCConnection().prepareStatement(GET_VIDEO_QUEUE_JBDC_ON_PRIORITY);
                preparedStatement.setString(1, proxyQueueStatus);
                preparedStatement.setInt(2, priority.intValue());
            }
                      
                                    
            resultSet = preparedStatement.executeQuery();

            while (resultSet.next()){

                // Rows with a null uoi_id are skipped, so the list can hold fewer entries than the
                // query returned rows.
                if (resultSet.getString(1) != null){
                    assetIds.add(new AssetIdentifier(resultSet.getString(1)));
                }
            }
        }catch (final SQLException e){
            // Every catch block except the one in deleteVideoRelatedData uses this same message
            // key and text, so the wrapped SQLException is what tells the failures apart.
            throw new BaseTeamsException("message.error.video.database.operation",
                "database error retrieving video assets from proxy queued", e);

        }finally{

            // Closes only the statement and result set; the connection stays open for the caller's
            // further work.
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(preparedStatement, resultSet);
        }
        
        log.trace("<<getVideoAssetsFromProxyQueue()");
        
        return assetIds;
    }
    
    /**
     * Gets all processInstanceIds from the proxy queue
     * @param proxyQueueStatus
     * @param storageContext The context for this entity.
     * @throws BaseTeamsException
     */
    public List<ProcessInstanceId> getProcessIdsFromProxyQueue(final String proxyQueueStatus,   final StorageContext storageContext) throws BaseTeamsException{
        log.trace(">>getProcessIdsFromProxyQueue()");
        
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        
        final List<ProcessInstanceId> processIds = new ArrayList<ProcessInstanceId>();
        
        try{
                        
            // A null status does not mean "any status": it selects the 'INPROCESS' query.
            if (proxyQueueStatus == null){
                preparedStatement = storageContext.getJDBCConnection().prepareStatement(GET_VIDEO_PROCESS_ID_JBDC);
            }else{
                preparedStatement = storageContext.getJDBCConnection().prepareStatement(GET_VIDEO_PROCESS_ID_STATUS_JBDC);
                preparedStatement.setString(1, proxyQueueStatus);
            }
            
                                    
            resultSet = preparedStatement.executeQuery();

            while (resultSet.next()){
                // Unlike getVideoAssetsFromProxyQueue, null process_id values are not skipped and
                // are passed to the ProcessInstanceId constructor as they are.
                processIds.add(new ProcessInstanceId(resultSet.getString(1)));
            }
        }catch (final SQLException e){
            throw new BaseTeamsException("message.error.video.database.operation",
                "database error retrieving video assets from proxy queued", e);

        }finally{

            JDBCUtil.closeStatementAndResultSetWithoutSQLException(preparedStatement, resultSet);
        }
        
        log.trace("<<getProcessIdsFromProxyQueue()");
        return processIds;
        
    }
    
    /**
     * Adds a video asset to the proxy queue if it is not queued yet
     * @param _videoAssetId
     * @param proxyQueueStatus
     * @param priority
     * @param storageContext The context for this entity.
     * @throws BaseTeamsException
     */
    public void addVideoToProxyQueue(final AssetIdentifier _videoAssetId, final String proxyQueueStatus, final Integer priority,
        final StorageContext storageContext) throws BaseTeamsException{

        log.trace(">>getVideoAssetsFromProxyQueue()");

        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;


        try{

          
            preparedStatement = storageContext.getJDBCConnection().prepareStatement(ADD_VIDEO_QUEUE_JBDC);
            preparedStatement.setString(1, proxyQueueStatus);
            // A null priority is stored as 1, which the priority-ordered queries return ahead of
            // any larger number.
            if (priority == null){
                preparedStatement.setInt(2, 1);
            }else{
                preparedStatement.setInt(2, priority.intValue());
            }
            
            preparedStatement.setString(3, _videoAssetId.asString());
                        
            // The update count is ignored, so an unknown asset id or an asset that already has a
            // status gives no error and no change.
            preparedStatement.executeUpdate();
                                
            
        }catch (final SQLException e){
            throw new BaseTeamsException("message.error.video.database.operation",
                "database error retrieving video assets from proxy queued", e);

        }finally{

            JDBCUtil.closeStatementAndResultSetWithoutSQLException(preparedStatement, resultSet);
        }
        
        log.trace("<<getVideoAssetsFromProxyQueue()");
        
       
    }
    
    /**
     * Marks the given proxy as the default proxy of the video asset.
     * @param videoAssetId
     * @param proxyObjectId
     * @param storageContext
     * @throws BaseTeamsException
     */
    public void setVideoToProxyAsDefault(final AssetIdentifier videoAssetId, final TeamsIdentifier proxyObjectId,
        final StorageContext storageContext) throws BaseTeamsException{

        log.trace(">>getVideoAssetsFromProxyQueue()");

        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;


        final List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();

        try{

          
            preparedStatement = storageContext.getJDBCConnection().prepareStatement(SET_DEFAULT_DEFAULT_JBDC);
            // Only the named proxy row is set to 'Y'; flags on the asset's other proxy rows are
            // not touched here.
            preparedStatement.setString(1, "Y");
            preparedStatement.setString(2, videoAssetId.asString());
            preparedStatement.setString(3, proxyObjectId.asString());
            
            preparedStatement.executeUpdate();
                                            
        }catch (final SQLException e){
            throw new BaseTeamsException("message.error.video.database.operation",
                "database error retrieving video assets from proxy queued", e);

        }finally{

            JDBCUtil.closeStatementAndResultSetWithoutSQLException(preparedStatement, resultSet);
        }
        
        log.trace("<<getVideoAssetsFromProxyQueue()");
        
       
    }
    
    /**
     * Update queue status
     * @param _videoAssetId
     * @param proxyQueueStatus
     * @param startTime
     * @param processInstanceId
     * @param storageContext The context for this entity.
     * @throws BaseTeamsException
     */
    public void updateQueueStatus(final AssetIdentifier _videoAssetId, final String proxyQueueStatus, final Date startTime,
        final String processInstanceId, final StorageContext storageContext) throws BaseTeamsException{

        log.trace(">>updateQueueStatus()");

        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;


        try{

          
            // Without a process id, startTime may be null and is stored as SQL NULL; with a
            // process id, startTime must not be null, because getTime() is called on it directly.
            if (processInstanceId == null){
            preparedStatement = storageContext.getJDBCConnection().prepareStatement(UPDATE_VIDEO_QUEUE_STATUS_JBDC);
            preparedStatement.setString(1, proxyQueueStatus);
                Timestamp timeStamp = null;
            if (startTime != null){
                    // Converts the Date's millisecond value to a JDBC Timestamp, keeping the same
                    // instant.
                    timeStamp = new Timestamp(startTime.getTime());
            }
            preparedStatement.setTimestamp(2, timeStamp);
            preparedStatement.setString(3, _videoAssetId.asString());
            }else{
                preparedStatement = storageContext.getJDBCConnection().prepareStatement(UPDATE_VIDEO_QUEUE_STATUS_WITH_PROCESS);
                preparedStatement.setString(1, proxyQueueStatus);
                preparedStatement.setTimestamp(2, new Timestamp(startTime.getTime()));
                preparedStatement.setString(3, processInstanceId);
                preparedStatement.setString(4, _videoAssetId.asString());
               
            }
            // As in addVideoToProxyQueue, the row count is ignored, so an unknown asset id updates
            // nothing without any error.
            preparedStatement.executeUpdate();
            
           
            
                                            
        }catch (final SQLException e){
            throw new BaseTeamsException("message.error.video.database.operation",
                "database error retrieving video assets from proxy queued", e);

        }finally{

            JDBCUtil.closeStatementAndResultSetWithoutSQLException(preparedStatement, resultSet);
        }
        
        log.trace("<<getVideoAssetsFromProxyQueue()");
        
       
    }
    
    /**
     * Gets the proxy queue status of a video asset.
     * @param _videoAssetId
     * @param storageContext
     * @return the queue status, or null if none was found
     * @throws BaseTeamsException
     */
    public String getProxyQueueStatus(final AssetIdentifier _videoAssetId, final StorageContext storageContext) throws BaseTeamsException{

        log.trace(">>getProxyQueueStatus()");

        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        
        String status = null;

        try{

          
            preparedStatement = storageContext.getJDBCConnection().prepareStatement(GET_PROXY_QUEUE_STATUS_JBDC);
            preparedStatement.setString(1, _videoAssetId.asString());
            
            resultSet = preparedStatement.executeQuery();
            
            // If several rows match, the last one read wins; no matching row leaves null, and so
            // does a row whose QUEUE_STATUS is NULL.
            while (resultSet.next()){
                status = resultSet.getString(1);
            }
                                                        
        }catch (final SQLException e){
            throw new BaseTeamsException("message.error.video.database.operation",
                "database error retrieving video assets from proxy queued", e);

        }finally{

            JDBCUtil.closeStatementAndResultSetWithoutSQLException(preparedStatement, resultSet);
        }
        
        log.trace("<<getProxyQueueStatus()");        
        
        return status;
       
    }
    
    
    /**
     * Gets all proxy ids for given asset
     * @param videoAssetId
     * @param getAllProxies whether the default proxy is included
     * @param storageContext The context for this entity.
     * @throws BaseTeamsException
     */
    public List<TeamsIdentifier> getProxyIdsForVideoAsset(final AssetIdentifier videoAssetId, final boolean getAllProxies,
        final StorageContext storageContext) throws BaseTeamsException{

        log.trace(">>getProxyIdsForVideoAsset()");

        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;

        final List<TeamsIdentifier> proxyIds = new ArrayList<TeamsIdentifier>();
        
        final String SELECT_CLAUSE = "select PROXY_OBJECT_ID from VIDEO_PROXY_METADATA where UOI_ID=? ";
        // Under SQL comparison rules, "!= 'Y'" also drops rows whose IS_DEFAULT_PROXY is NULL, so
        // non-default proxies without a flag are missed when getAllProxies is false.
        final String ADD_WHERE_CLAUSE = " and IS_DEFAULT_PROXY != 'Y' ";
        // Ascending order on the flag puts 'N' before 'Y', so when all proxies are requested the
        // default proxy comes last; where NULL flags sort depends on the database.
        final String ORDER_BY_CLAUSE = " order by IS_DEFAULT_PROXY asc";
        
        String getProxiesForAsset = null;

        try{

            // true returns every proxy of the asset, default included; false leaves out the proxy
            // flagged 'Y'.
            if (getAllProxies){
                getProxiesForAsset =  SELECT_CLAUSE+ORDER_BY_CLAUSE;
            }else{
                getProxiesForAsset = SELECT_CLAUSE + ADD_WHERE_CLAUSE + ORDER_BY_CLAUSE; 
            }
          
            // The SQL text comes only from the constant pieces above; the asset id is bound as a
            // parameter.
            preparedStatement = storageContext.getJDBCConnection().prepareStatement(getProxiesForAsset);
            preparedStatement.setString(1, videoAssetId.asString());
                        
            resultSet = preparedStatement.executeQuery();

            while (resultSet.next()){
                    proxyIds.add(new TeamsIdentifier(resultSet.getString(1)));
            }                
        }catch (final SQLException e){
            throw new BaseTeamsException("message.error.video.database.operation",
                "database error retrieving video assets from proxy queued", e);

        }finally{

            JDBCUtil.closeStatementAndResultSetWithoutSQLException(preparedStatement, resultSet);
        }
        
        log.trace("<<getProxyIdsForVideoAsset()");
        
        return proxyIds;
    }
    
    /**
     * 
     * Deletes the video assets and related data from video tables
     * @param assetIdList
     * @param storageContext The context for this entity.
     * @throws BaseTeamsException
     */
    public void deleteVideoRelatedData(final List<AssetIdentifier>assetIdList, final StorageContext storageContext ) throws BaseTeamsException{

        log.trace(">>deleteVideoRelatedData()");
        
        // The early return does more than save work: an empty list would otherwise build the list
        // ")" from "(" and produce invalid SQL.
        if(assetIdList == null || assetIdList.isEmpty()){
            return;            
        }        
        PreparedStatement stmt = null;
        try{            
            
            // one bind placeholder per asset id
            final StringBuffer sb = new StringBuffer();
            sb.append("(");
            for (int i = 0; i < assetIdList.size(); i++){
                sb.append("?,");
            }
            // Drops the trailing comma and closes the list: for three ids, "(?,?,?," becomes
            // "(?,?,?)".
            final String paramList = sb.substring(0, sb.length()-1).concat(")");
            
            final Connection connection = storageContext.getJDBCConnection();
            // The four deletes run as separate statements in this order; since this method neither
            // commits nor rolls back, a failure part-way leaves the earlier deletes to whatever
            // the caller does with the connection.
            final String[] deleteStatements = {DELETE_VIDEO_ASSETS_DATA_JBDC, DELETE_VIDEO_PARENT_ASSETS_JBDC,
                DELETE_VIDEO_URLS_DATA_JBDC, DELETE_VIDEO_TEXT_TRACKS_JBDC};
            for (final String deleteStatement : deleteStatements){
                // One placeholder per id goes into a single statement, so any limit the database
                // puts on IN-list size or bind parameter count applies to large lists.
                stmt = connection.prepareStatement(deleteStatement.concat(paramList));
                int index = 1;
                for (final AssetIdentifier assetId : assetIdList){
                    // Binds String.valueOf(assetId.getId()) for each placeholder in list order;
                    // the same values are bound again for each of the four statements.
                    stmt.setString(index++, String.valueOf(assetId.getId()));
                }
                stmt.executeUpdate();
                // Closing each statement inside the loop and then setting it to null keeps the
                // finally block from closing it a second time, while a statement left open by an
                // exception is still closed there.
                JDBCUtil.closeStatementWithoutSQLException(stmt);
                stmt = null;
            }
        }catch (SQLException sqle){
            throw new BaseTeamsException("message.error.video.database.operation",
                "database error while deleting video assets related data", sqle);
        }finally{
            JDBCUtil.closeStatementWithoutSQLException(stmt);
        }
                
        log.trace("<<deleteVideoRelatedData()");
        
    }
}

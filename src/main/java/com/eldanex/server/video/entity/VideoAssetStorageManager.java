/*
 * Reads and writes the video tables through plain JDBC on the connection a StorageContext
 * provides. Its methods handle three jobs: generating video reference numbers, running the proxy
 * queue, and deleting video rows for a set of assets. The proxy queue lives in VIDEO_ASSETS.
 * addVideoToProxyQueue gives a row a status and priority, getVideoAssetsFromProxyQueue lists
 * assets by status, updateQueueStatus moves a row to a new status with its start time, and
 * getProxyQueueStatus reads the status back. The methods that prepare statements close them in
 * finally, and they wrap each SQLException in a BaseTeamsException. None of them commits or closes
 * the connection itself.
 */
package com.eldanex.server.video.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VideoAssetStorageManager {
	private static final Log log = LogFactory.getLog(VideoAssetStorageManager.class);
	/**
	 * The one shared instance; the private constructor keeps callers on getInstance. The class has
	 * no mutable fields, so callers can share it.
	 */
	private static final VideoAssetStorageManager _instance = new VideoAssetStorageManager();
	private static final String VIDEO_REFERENCE_SEQUENCE = "VID_OBJECT_SEQ";
	/**
	 * Lower QUEUE_PRIORITY values come first, so callers see assets in priority order.
	 */
	private static final String GET_VIDEO_QUEUE_JBDC = "select uoi_id from VIDEO_ASSETS where QUEUE_STATUS = ?  order by QUEUE_PRIORITY";

	private static final String GET_VIDEO_QUEUE_JBDC_ON_PRIORITY = "select uoi_id from VIDEO_ASSETS where QUEUE_STATUS = ?  and QUEUE_PRIORITY = ?  order by QUEUE_PRIORITY";	
	/**
	 * The "QUEUE_STATUS is NULL" condition limits the update to assets that are not queued yet; an
	 * asset already in the queue keeps its status and priority.
	 */
	private static final String ADD_VIDEO_QUEUE_JBDC = "update VIDEO_ASSETS set QUEUE_STATUS = ?, QUEUE_PRIORITY = ? where UOI_ID=? and QUEUE_STATUS is NULL";	
	private static final String SET_DEFAULT_DEFAULT_JBDC = "update VIDEO_PROXY_METADATA set IS_DEFAULT_PROXY = ? where UOI_ID=? and PROXY_OBJECT_ID = ?";	
	private static final String UPDATE_VIDEO_QUEUE_STATUS_JBDC = "update VIDEO_ASSETS set QUEUE_STATUS = ?, QUEUE_START_TIME = ? where UOI_ID=?";	
	private static final String UPDATE_VIDEO_QUEUE_STATUS_WITH_PROCESS = "update VIDEO_ASSETS set QUEUE_STATUS = ?, QUEUE_START_TIME = ?, PROCESS_ID = ? where UOI_ID=?";	
	private static final String GET_PROXY_QUEUE_STATUS_JBDC = "select QUEUE_STATUS from VIDEO_ASSETS where UOI_ID=?";
	private static final String GET_VIDEO_PROCESS_ID_JBDC ="select process_id from VIDEO_ASSETS where QUEUE_STATUS = 'INPROCESS' order by QUEUE_PRIORITY";
	private static final String GET_VIDEO_PROCESS_ID_STATUS_JBDC = "select process_id from VIDEO_ASSETS where QUEUE_STATUS = ?  order by QUEUE_PRIORITY";
	/**
	 * These DELETE prefixes end at "in " and need the parenthesized id list that
	 * deleteVideoRelatedData builds.
	 */
	private static final String DELETE_VIDEO_ASSETS_DATA_JBDC = "DELETE FROM VIDEO_ASSETS where UOI_ID in ";	
	private static final String DELETE_VIDEO_PARENT_ASSETS_JBDC = "DELETE FROM VIDEO_PARENT_ASSETS where UOI_ID in ";	
	private static final String DELETE_VIDEO_URLS_DATA_JBDC = "DELETE FROM VIDEO_URLS where UOI_ID in ";	
	private static final String DELETE_VIDEO_TEXT_TRACKS_JBDC = "DELETE FROM VIDEO_TEXT_TRACKS where UOI_ID in ";
	
	
	private VideoAssetStorageManager(){
		
	}
	
	public static final VideoAssetStorageManager getInstance() {
		return _instance;
	}	

	/**
	 * Takes the next value of the VID_OBJECT_SEQ sequence on the context's connection, so each
	 * call returns a new reference number.
	 */
	public long retrieveGeneratedVideoReference(StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>>retrieveCurrentVideoReference()");
		Connection connection = storageContext.getJDBCConnection();
		long videoReferenceNumber = SequenceUtil.getNextValueInSequence(VIDEO_REFERENCE_SEQUENCE, connection);
		log.trace("<<<retrieveCurrentVideoReference()");
		return videoReferenceNumber;
	}
	
	/**
	 * Returns the ids of assets whose queue status matches, in ascending priority order. It
	 * returns an empty list when nothing matches.
	 */
	public List<AssetIdentifier> getVideoAssetsFromProxyQueue(String proxyQueueStatus, Integer priority, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>getVideoAssetsFromProxyQueue()");

		PreparedStatement preparedStatement = null; 
		ResultSet resultSet = null; 

		List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>(); 

		try {
				
				// A null priority matches every priority; otherwise only rows with exactly that
				// priority are returned.
				if(priority == null){
					preparedStatement = storageContext.getJDBCConnection().prepareStatement(GET_VIDEO_QUEUE_JBDC);
					preparedStatement.setString(1, proxyQueueStatus);
				}else {
					preparedStatement = storageContext.getJDBCConnection().prepareStatement(GET_VIDEO_QUEUE_JBDC_ON_PRIORITY);
					preparedStatement.setString(1, proxyQueueStatus);
					preparedStatement.setInt(2, priority);					
				}
				resultSet = preparedStatement.executeQuery();

				while (resultSet.next()){ 
					// Rows with a null uoi_id are skipped, so the list never holds an identifier
					// built from null.
					if (resultSet.getString(1) != null) {

						assetIds.add(new AssetIdentifier(resultSet.getString(1)));
					}
				}


		} catch (SQLException e) {
			throw new BaseTeamsException("message.error.video.database.operation", "database error retrieving video assets from proxy queued", e);
		}
		finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(preparedStatement, resultSet);
		}

		log.trace("<<getVideoAssetsFromProxyQueue()");
		
		return assetIds;
	
	
	}
	
	/**
	 * Queues a video by setting its status and priority, but only if it has no status yet.
	 */
	public void addVideoToProxyQueue(AssetIdentifier _videoAssetId, String proxyQueueStatus, Integer priority, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>getVideoAssetsFromProxyQueue()");

		PreparedStatement preparedStatement = null; 
		ResultSet resultSet = null; 

		 
		try {
				
				preparedStatement = storageContext.getJDBCConnection().prepareStatement(ADD_VIDEO_QUEUE_JBDC);
				preparedStatement.setString(1, proxyQueueStatus);
				// A null priority is stored as 1.
				if(priority == null){
					preparedStatement.setInt(2, 1);
				}else {
					preparedStatement.setInt(2, priority);					
				}
				
				preparedStatement.setString(3, _videoAssetId.asString());
				// The update count is ignored, so an asset that is already queued, or does not
				// exist, changes nothing and raises no error.
				preparedStatement.executeUpdate();
			
				
		} catch (SQLException e) {
			throw new BaseTeamsException("message.error.video.database.operation", "database error retrieving video assets from proxy queued", e);
		}
		finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(preparedStatement, resultSet);
		}

		log.trace("<<getVideoAssetsFromProxyQueue()");
	
	
	}	
	
	
	/**
	 * Sets IS_DEFAULT_PROXY to 'Y' on the one row matching both the asset and the proxy. It does
	 * not change the flag on the asset's other proxies.
	 */
	public void setVideoToProxyAsDefault(AssetIdentifier videoAssetId, TeamsIdentifier proxyObjectId, StorageContext storageContext ) throws BaseTeamsException{
		log.trace(">>getVideoAssetsFromProxyQueue()");

		PreparedStatement preparedStatement = null; 
		ResultSet resultSet = null; 

		List<TeamsIdentifier> proxyIds = new ArrayList<TeamsIdentifier>(); 

		try {
				
				preparedStatement = storageContext.getJDBCConnection().prepareStatement(SET_DEFAULT_DEFAULT_JBDC);
				preparedStatement.setString(1,"Y");
				preparedStatement.setString(2,videoAssetId.asString());
				preparedStatement.setString(3,proxyObjectId.asString());
				preparedStatement.executeUpdate();

		} catch (SQLException e) {
			throw new BaseTeamsException("message.error.video.database.operation", "database error retrieving video assets from proxy queued", e);
		}
		finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(preparedStatement, resultSet);
		}

		log.trace("<<getVideoAssetsFromProxyQueue()");
	}
	
	/**
	 * Sets a new queue status and start time. When processInstanceId is given, it also records
	 * that id as PROCESS_ID.
	 */
	public void updateQueueStatus(AssetIdentifier _videoAssetId, String proxyQueueStatus, Date startTime, String processInstanceId, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>updateQueueStatus()");

		PreparedStatement preparedStatement = null; 
		ResultSet resultSet = null; 

		 
		try {
				if(processInstanceId ==null ){
					preparedStatement = storageContext.getJDBCConnection().prepareStatement(UPDATE_VIDEO_QUEUE_STATUS_JBDC);
					preparedStatement.setString(1, proxyQueueStatus);
					Timestamp timeStamp = null;
					// A null startTime is written as SQL NULL in this branch.
					timeStamp = (startTime != null )?new Timestamp(startTime.getTime() ):timeStamp;
					preparedStatement.setTimestamp(2, timeStamp);
					preparedStatement.setString(3, _videoAssetId.asString());
				}else{		
					preparedStatement = storageContext.getJDBCConnection().prepareStatement(UPDATE_VIDEO_QUEUE_STATUS_WITH_PROCESS);
					preparedStatement.setString(1, proxyQueueStatus);
					// This branch calls getTime directly, so startTime must be non-null whenever
					// processInstanceId is set.
					preparedStatement.setTimestamp(2, new Timestamp(startTime.getTime()));
					preparedStatement.setString(3,processInstanceId);
					preparedStatement.setString(4, _videoAssetId.asString());
				}
				preparedStatement.executeUpdate();
								
				
		} catch (SQLException e) {
			throw new BaseTeamsException("message.error.video.database.operation", "database error retrieving video assets from proxy queued", e);
		}
		finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(preparedStatement, resultSet);
		}

		log.trace("<<getVideoAssetsFromProxyQueue()");
	
	
	}	
	
	/**
	 * Returns the QUEUE_STATUS of one asset. It returns null when the asset has no row or the
	 * column is null.
	 */
	public String getProxyQueueStatus(AssetIdentifier _videoAssetId,  StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>getProxyQueueStatus()");

		PreparedStatement preparedStatement = null; 
		ResultSet resultSet = null; 
		String status = null;
		try {
				
				preparedStatement = storageContext.getJDBCConnection().prepareStatement(GET_PROXY_QUEUE_STATUS_JBDC);
				preparedStatement.setString(1,  _videoAssetId.asString());
				resultSet = preparedStatement.executeQuery();

				// If several rows matched, the value from the last one read is kept.
				while (resultSet.next()){ 
					status = resultSet.getString(1);
				}
				
				
		} catch (SQLException e) {
			throw new BaseTeamsException("message.error.video.database.operation", "database error retrieving video assets from proxy queued", e);
		}
		finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(preparedStatement, resultSet);
		}

		log.trace("<<getProxyQueueStatus()");
		
		return status;
	
	
	}
	

	
	
	
	/**
	 * Returns the proxy ids of an asset; when getAllProxies is false it skips the proxy flagged as
	 * default.
	 */
	public List<TeamsIdentifier> getProxyIdsForVideoAsset(AssetIdentifier videoAssetId, boolean getAllProxies, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>getProxyIdsForVideoAsset()");

		PreparedStatement preparedStatement = null; 
		ResultSet resultSet = null; 

		List<TeamsIdentifier> proxyIds = new ArrayList<TeamsIdentifier>(); 
		String SELECT_CLAUSE = "select PROXY_OBJECT_ID from VIDEO_PROXY_METADATA where UOI_ID=? ";
		// Under SQL comparison rules, this also drops rows whose IS_DEFAULT_PROXY is NULL, not
		// only rows with 'Y'.
		String ADD_WHERE_CLAUSE = " and IS_DEFAULT_PROXY != 'Y' ";
		// Ascending order puts 'Y' after any value that sorts below it, such as 'N'.
		String ORDER_BY_CLAUSE = " order by IS_DEFAULT_PROXY asc";
		
		String getProxiesForAsset = null;
		try {
			if(getAllProxies){
				getProxiesForAsset = SELECT_CLAUSE + ORDER_BY_CLAUSE ;				
			}else {
				getProxiesForAsset = SELECT_CLAUSE + ADD_WHERE_CLAUSE + ORDER_BY_CLAUSE ;
			}
			preparedStatement = storageContext.getJDBCConnection().prepareStatement(getProxiesForAsset);
			preparedStatement.setString(1, videoAssetId.asString());	
			resultSet = preparedStatement.executeQuery();
			while (resultSet.next()){ 
				proxyIds.add(new TeamsIdentifier(resultSet.getString(1)));
			}
			

		} catch (SQLException e) {
			throw new BaseTeamsException("message.error.video.database.operation", "database error retrieving video assets from proxy queued", e);
		}
		finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(preparedStatement, resultSet);
		}

		log.trace("<<getProxyIdsForVideoAsset()");
		return proxyIds;
	
	
	}	
	
	/**
	 * Deletes an asset's rows from four video tables in a single batch, using one shared id list.
	 */
	public void deleteVideoRelatedData(List<AssetIdentifier> assetIdList, StorageContext storageContext) throws BaseTeamsException{
		
		log.trace(">>deleteVideoRelatedData()");
		
		if(assetIdList == null || assetIdList.isEmpty()){
			return ;
		}
		
		Statement stmt = null;

		try {

			StringBuffer sb = new StringBuffer();
			sb.append("(");
			for (AssetIdentifier assetId : assetIdList) {
				// quotes are doubled so an id cannot break out of the SQL literal
				sb.append("'").append(String.valueOf(assetId.getId()).replace("'", "''")).append("',");
			}
			// Drops the trailing comma and closes the list. For example, ids a and o'b give
			// "('a','o''b')".
			String paramList = sb.substring(0, sb.length() - 1).concat(")");

			stmt = storageContext.getJDBCConnection().createStatement();

			stmt.addBatch(DELETE_VIDEO_ASSETS_DATA_JBDC.concat(paramList));
			stmt.addBatch(DELETE_VIDEO_PARENT_ASSETS_JBDC.concat(paramList));
			stmt.addBatch(DELETE_VIDEO_URLS_DATA_JBDC.concat(paramList));
			stmt.addBatch(DELETE_VIDEO_TEXT_TRACKS_JBDC.concat(paramList));
			
			// The four DELETEs run in the order they were added: assets, parent assets, URLs, text
			// tracks.
			stmt.executeBatch();
			
		} catch (SQLException sqle) {
			throw new BaseTeamsException("message.error.video.database.operation","database error while deleting video assets related data", sqle);
		} finally {
			JDBCUtil.closeStatementWithoutSQLException(stmt);
		}
		
		log.trace("<<deleteVideoRelatedData()");	
		
	}
	
}

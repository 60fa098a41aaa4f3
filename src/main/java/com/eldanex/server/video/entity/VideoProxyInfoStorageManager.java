/*
 * Stores and looks up video proxy data for assets. Three methods use JDBC on the StorageContext's
 * connection: one counts an asset's rows in video_proxy_metadata, one inserts a row into
 * teams_video_proxies, and one maps a proxy object id back to its asset id. The fourth uses the
 * context's Hibernate session to update the proxy URL entity stored under an asset id. JDBC errors
 * are wrapped in BaseTeamsException with a video or asset message key. The class holds no mutable
 * state and is reached through one shared instance.
 */
package com.eldanex.server.video.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.entity.util.JDBCUtil;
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

public class VideoProxyInfoStorageManager {
	private static final Log log = LogFactory.getLog(VideoProxyInfoStorageManager.class);
	private static final String RETRIEVE_ASSET_ID_FROM_PROXY_OBJECT_ID = "select uoi_id from video_proxy_metadata where proxy_object_id = ?";

	/**
	 * The only instance; getInstance returns it and the private constructor prevents others.
	 */
	private static final VideoProxyInfoStorageManager _instance = new VideoProxyInfoStorageManager();
	private static final String RETRIEVE_VIDEO_PROXY_COUNT = "select count(*) from video_proxy_metadata where uoi_id=?";
	private static final String INSERT_TEAMS_VIDEO_PROXIES = "insert into teams_video_proxies " +
			"(CONTENT_KIND,CONTENT_MANAGER_ID,VIDEO_REFERENCE,FORMAT,LOCATION,OFFSET) VALUES(?,?,?,?,?,?)" ;
	
	
	private VideoProxyInfoStorageManager(){
		
	}
	
	public static final VideoProxyInfoStorageManager getInstance() {
		return _instance;
	}	
	
	
	/**
	 * Counts the video_proxy_metadata rows for the entity's id; an asset with no proxies gives 0.
	 */
	public int retrieveVideoProxyCount(AssetEntity assetEntity, StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>retrieveVideoProxyCount()");
		if (log.isDebugEnabled()) {
			log.debug("assetId = " + assetEntity.getEntityId().asString());
		}

		PreparedStatement preparedStatement = null;
		int videoProxyCount = 0;
		
		try{
			log.debug("Retrieving video proxy count...");
			preparedStatement = storageContext.getJDBCConnection().prepareStatement(RETRIEVE_VIDEO_PROXY_COUNT);
			preparedStatement.setString(1, assetEntity.getEntityId().asString());
			ResultSet resultSet = preparedStatement.executeQuery();
			// A count(*) query normally returns exactly one row, so a missing row is treated as an
			// error.
			boolean wasRowFound = resultSet.next();
			if (!wasRowFound){
				throw new BaseTeamsException("message.error.video.database.operation","error retrieving video proxy count; didn't get a row", assetEntity.getEntityId() ) ;
			}
			videoProxyCount = resultSet.getInt(1);
		}catch (SQLException e) {
			Map errorMap = new HashMap();
			errorMap.put("UOI_ID", assetEntity.getEntityId().asString());
			throw new BaseTeamsException("message.error.video.database.operation", "database error retrieving keyframe count", e);
		} finally {

			// The statement is closed only if it was prepared, so a failed prepareStatement
			// keeps its original exception.
			try {
				if (preparedStatement != null) {
					preparedStatement.close();
				}
			} catch(SQLException e) {
				String msg = new StringBuffer("SQLException while closing statement:")
					.append(e)
					.toString();
				log.warn(msg, e);
			}
		}		
		
		
		
		if (log.isDebugEnabled()) {
			log.debug("Returned video proxy count =" + videoProxyCount);
		}
		
		log.trace("<<retrieveVideoProxyCount()");
		return videoProxyCount;		
		
	}
	
	/**
	 * Loads the VideoProxyURLEntity keyed by the asset id's string form, sets the new URL and
	 * updates it. A HibernateException becomes a BaseTeamsException.
	 */
	public void saveVideoProxyURL(AssetIdentifier assetIdentifier, VideoProxyURL videoProxyURL, StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>saveVideoProxyURL()");
		Session hibernateSession = storageContext.getHibernateSession();
		try {
			VideoProxyURLEntity videoProxyURLEntity = hibernateSession.get(VideoProxyURLEntity.class, assetIdentifier.asString());
			videoProxyURLEntity.setVideoProxyURL(videoProxyURL);
			hibernateSession.update(videoProxyURLEntity);
			// Flushing sends the update to the database now instead of waiting for the session to
			// flush later.
			hibernateSession.flush();  		
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.video.update.url", "Unable to update proxy url", e);
		}	
		log.trace("<<saveVideoProxyURL()");
	}
	
	/**
	 * Inserts one teams_video_proxies row; the parameter order must match the six columns listed
	 * in the SQL.
	 */
	public void insertTeamsVideoProxy(VideoProxy videoProxy, StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>insertTeamsVideoProxy()");
		PreparedStatement preparedStatement = null;
		
		try {
			
			preparedStatement = storageContext.getJDBCConnection().prepareStatement(INSERT_TEAMS_VIDEO_PROXIES);
			preparedStatement.setString(1, videoProxy.getContentKind());
			preparedStatement.setString(2, videoProxy.getContentManagerId());
			preparedStatement.setInt(3, videoProxy.getVideoReference());
			preparedStatement.setString(4, videoProxy.getFormat());
			preparedStatement.setString(5, videoProxy.getLocation());
			preparedStatement.setInt(6, videoProxy.getOffset());
			
			int updateCount = preparedStatement.executeUpdate();
			// An insert that reports zero changed rows is treated as a failure, just like a
			// SQLException.
			if(updateCount == 0){
				throw new BaseTeamsException("message.error.video.database.operation", "failed to insert record in teams_video_proxy table ") ;
			}
			
		} catch (SQLException e) {
			throw new BaseTeamsException("message.error.video.database.operation", "failed to insert record in teams_video_proxy table ", e);
		} finally {

			try {
				if (preparedStatement != null) {
					preparedStatement.close();
				}
			} catch(SQLException e) {
				String msg = new StringBuffer("SQLException while closing statement:")
					.append(e)
					.toString();
				log.warn(msg, e);
			}
		}
		
		
		log.trace("<<insertTeamsVideoProxy()");
		
	}	
	
	/**
	 * Finds the asset that owns a proxy object. It returns null when no row matches and uses only
	 * the first row when several match.
	 */
	public AssetIdentifier retrieveAssetByProxyObjectId(TeamsIdentifier proxyObjectID,StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>retrieveAssetFromProxyObjectId()");
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		AssetIdentifier assetId = null;				
		try{
			preparedStatement = storageContext.getJDBCConnection().prepareStatement(RETRIEVE_ASSET_ID_FROM_PROXY_OBJECT_ID);
			// The id is bound with toString, while the other lookups in this class use asString.
			preparedStatement.setString(1, proxyObjectID.toString());
			resultSet = preparedStatement.executeQuery();
			if(resultSet.next()){
				assetId = new AssetIdentifier(resultSet.getString("UOI_ID"));
			}
		}catch (SQLException e) {				   				
			throw new BaseTeamsException("message.error.asset.cannot-find-asset-for-proxy-object-id", "database error retrieving asset for proxy object id" + proxyObjectID, e);				
		} finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(preparedStatement, resultSet);
		}					
		log.trace("<<retrieveAssetFromProxyObjectId()");
		return assetId;		
	}		
	
}

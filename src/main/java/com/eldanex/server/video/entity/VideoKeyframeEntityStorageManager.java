package com.eldanex.server.video.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.video.VideoKeyframe;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class VideoKeyframeEntityStorageManager {
	
	private static final Log log = LogFactory.getLog(VideoKeyframeEntityStorageManager.class);
	
	/**
	 * Sorting and any timecode filter are appended to this base query in retrieveKeyframes.
	 */
	private static final String VIDEO_KEYFRAMES_HIBERNATE_DATA                   = "from com.eldanex.server.video.entity.VideoKeyframeEntity where uoi_id=:uoi_id";
	private static final String VIDEO_KEYFRAMES_HIBERNATE_SORT                   = " order by time_msec asc";
	
	private static final String VIDEO_KEYFRAME_SEQUENCE = "VIDEO_KEYFRAME_ID_SEQ";
	
	/**
	 * returns the msec of the first keyframe for the supplied asset
	 **/
	private static final String RETRIEVE_FIRST_KEYFRAME   = "select min(time_msec)"
		                                                + "from video_keyframes "
		                                                + "where uoi_id=?";
	
	/**
	 * returns the id of the 1st keyframe that could contain the specified msecIN value
	 **/
	private static final String RETRIEVE_KEYFRAME_ID1    = "select id "
                                                         + "from video_keyframes " 
                                                         + "where uoi_id = ? "
                                                         + "and time_msec= "
                                                         + "(select max(time_msec) from video_keyframes where uoi_id=? and time_msec <= ?)";
	
	/**
	 * returns the id of the first keyframe 
	 **/
	private static final String RETRIEVE_KEYFRAME_ID2    = "select id "
                                                         + "from video_keyframes " 
                                                         + "where uoi_id=? "
                                                         + "and time_msec=?";
	
	/**
	 * Matches the text tracks for one keyframe: those that span its msec, plus those that start
	 * after it and end no later than the next keyframe of the same asset. Tracks that start after
	 * the last keyframe end nowhere in the subquery and are not matched.
	 */
	private static final String VIDEO_TRACKS_QUERY = "from com.eldanex.server.video.entity.VideoTextTrackEntity "
		                                          +  "where uoi_id=:uoi_id "
		                                          +  "and ( (start_msec <= :msec and end_msec >= :msec) "
		                                          +  "or (start_msec > :msec "
		                                          +      "and end_msec <= (select min(sub.msecTimecode)"
		                                          +                        " from com.eldanex.server.video.entity.VideoKeyframeEntity sub"
		                                          +                        " where sub.assetId = :uoi_id"
		                                          +                        " and sub.msecTimecode > :msec)))";
	
	/**
	 * returns the total number of keyframes contained in the supplied asset
	 **/
	private static final String VIDEO_KEYFRAMES_JBDC_COUNT     = "select count (*) from video_keyframes where uoi_id = ? ";
	
	/**
	 * counts the number of keyframes captured between smpteIn and smpteOut
	 * <p>
	 * the '?' contained in this query will be substituted as follows:
	 * <ul>
	 * <li>the first '?' will be replaced by an AssetIdentifier</li>
	 * <li>the second '?' will be replaced by smpteIn</li>
	 * <li>the third '?' will be replaced by smpteOut</li>
	 * </ul>
	 * </p>
	 */
	private static final String VIDEO_KEYFRAMES_JBDC_COUNT_RANGE  = 
		"select count (*) from video_keyframes where uoi_id = ? and time_smpte >= ? and time_smpte <= ?";
	
	private static final String GET_KEYFRAME_BY_ID = 
		"com.eldanex.server.video.entity.VideoKeyframeEntityStorageManager.GET_KEYFRAME_BY_ID";

	private static final String GET_KEYFRAME_BY_ASSET_ID = 
		"com.eldanex.server.video.entity.VideoKeyframeEntityStorageManager.GET_KEYFRAME_BY_ASSET_ID";
	
	private static final String GET_KEYFRAMES_BY_ID_LIST = 
		"com.eldanex.server.video.entity.VideoKeyframeEntityStorageManager.GET_KEYFRAMES_BY_ID_LIST";
	
	/**
	 * Created once when the class loads. The manager keeps no state of its own; every call works
	 * through the StorageContext passed in.
	 */
	private static final VideoKeyframeEntityStorageManager _instance = new VideoKeyframeEntityStorageManager();

	public final static VideoKeyframeEntityStorageManager getInstance() {
		return _instance;
	}
	
	private VideoKeyframeEntityStorageManager() {}

	public VideoKeyframeEntity retrieveKeyframeEntityById(long keyframeId, StorageContext storageContext) throws BaseTeamsException {
		
		log.trace(">>>retrieveKeyframeEntityById");
		VideoKeyframeEntity entity = null;
		try{
			// The named query is looked up by its full key and must bind the parameter keyframeId.
			Query query = storageContext.getHibernateSession().getNamedQuery(GET_KEYFRAME_BY_ID);
			query.setLong("keyframeId", keyframeId);
			List entityList = query.list();

			// Returns null when no keyframe has this id; if several rows come back, only the first
			// is used.
			if(entityList != null && entityList.size() > 0){
				entity =  (VideoKeyframeEntity)entityList.get(0);
			}
		}catch (HibernateException e) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("keyframeId", ""+keyframeId);
			throw new BaseTeamsException("message.error.video.retrieving.keyframes",
					"Unable to load keyframe by keyframe id.", data, e);
		}
		log.trace("<<<retrieveKeyframeEntityById");
		return entity;
	}
	
	
	/**
	 * given an AssetIdentifier and two SMPTE time code values, this method
	 * returns the number of keyframes that were captured between the
	 * two SMPTE time codes.
	 * <p>
	 * if either time code is null, the number of keyframes for the entire asset is returned.
	 * </p>
	 * 
	 * @param assetId the asset to retrieve the keyframe count for
	 * @param smpteIn represents the smpte time code value of the first frame
	 *                to use when gathering the keyframe count
	 * @param smpteOut represents the smpte time code value of the last frame
	 *                to use when gathering the keyframe count
	 * @return the number of keyframes captured between smpteIn and smpteOut
	 * @throws BaseTeamsException
	 */
	public int retrieveKeyframeCount(AssetIdentifier assetId,
			                         String smpteIn,
			                         String smpteOut,
			                         StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>retrieveKeyframeCount()");
		if(log.isDebugEnabled()) {
			log.debug("assetId = " + assetId);
			log.debug("smpteIn = " + smpteIn);
			log.debug("smpteOut = " + smpteOut);
		}
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		int keyframeCount = 0;
		try{
			// Both timecodes must be present for the range count; if only one is given, the whole
			// asset is counted.
			if( (smpteIn != null && smpteOut != null) ) {
				log.debug("retrieving keyframe count with range");
				// The timecodes are compared as strings, so smpteIn and smpteOut must share the
				// stored format for the range to be meaningful.
				preparedStatement = storageContext.getJDBCConnection().prepareStatement(VIDEO_KEYFRAMES_JBDC_COUNT_RANGE);
				preparedStatement.setString(1, assetId.asString());
				preparedStatement.setString(2, smpteIn);
				preparedStatement.setString(3, smpteOut);
			}
			else {
				log.debug("retrieving keyframe count without range");
			    preparedStatement = storageContext.getJDBCConnection().prepareStatement(VIDEO_KEYFRAMES_JBDC_COUNT);
		        preparedStatement.setString(1, assetId.asString());
			}
			resultSet = preparedStatement.executeQuery();
			// count(*) always yields one row, even for an asset with no keyframes, so a missing
			// row means the database or driver misbehaved.
			boolean wasRowFound = resultSet.next();
			if(! wasRowFound){
				//there was an error retrieving the keyframes
				Map<String, String> errorMap = new HashMap<String, String>();
				errorMap.put("UOI_ID", "" + assetId);
				throw new BaseTeamsException("message.error.video.database.operation", 
				"error retrieving keyframe count; didn't get a row", 
				errorMap);
			}
			// Gives 0 for an asset with no keyframes, or with none in the range.
			keyframeCount = resultSet.getInt(1);
		}catch (SQLException e) {
			//there was an error retrieving the keyframes
			Map<String, String> errorMap = new HashMap<String, String>();
			errorMap.put("UOI_ID", "" + assetId);
			throw new BaseTeamsException("message.error.video.database.operation", 
			"database error retrieving keyframe count", 
			e);
		}finally{
			//clean up
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(preparedStatement, resultSet);
		}
		if(log.isDebugEnabled()) {
			log.debug("returning keyframeCount=" + keyframeCount);
		}
		log.trace("<<retrieveKeyframeCount()");
	    return keyframeCount;
	    
	}
    
	
	/**
	 * <p>
	 * retrieves a list of keyframes for the supplied assetId, each with its video
	 * text tracks attached.
	 * </p>
	 * 
	 * @param assetId the asset id to retrieve keyframes for
	 * @param smpteIn if smpteIn and smpteOut are specified, the result set of
	 *                keyframes will be limited to keyframes that were captured
	 *                between smpteIn and smpteOut.  smpteIn represents the
	 *                beginning SMPTE timecode for the range used when searching
	 *                for keyframes.  set smpteIn to 'null' if it is not known.
	 * @param smpteOut if smpteIn and smpteOut are specified, the result set of
	 *                keyframes will be limited to keyframes that were captured
	 *                between smpteIn and smpteOut.  smpteOut represents the
	 *                ending SMPTE timecode for the range used when searching
	 *                for keyframes.  set smpteOut to 'null' if it is not known.
	 * @param keyframePositionIn represents the 1-based position of the first keyframe to return
	 * @param keyframePositionOut represents the 1-based position of the last keyframe to return
	 * @return list of VideoKeyframeEntity objects
	 * @throws BaseTeamsException 
	 */
	public List retrieveKeyframes(AssetIdentifier assetId,
			                      String smpteIn,
			                      String smpteOut,
			                      int keyframePositionIn,
			                      int keyframePositionOut,
			                      StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>retrieveKeyframes()");
		
		//validate data
		if(keyframePositionIn > keyframePositionOut) {
			Map<String, String> errorMap = new HashMap<String, String>();
			errorMap.put("KEYFRAME_POSITION_IN", "" + new Integer(keyframePositionIn));
			errorMap.put("KEYFRAME_POSITION_OUT", "" + new Integer(keyframePositionOut));
			throw new BaseTeamsException("message.error.video.keyframe.in.after.keyframe.out", 
			"keyframe in position cannot be after the keyframe out position", 
			errorMap);
		}
		// Converts the 1-based inclusive positions into Hibernate's zero-based offset and row
		// count. For example, positions 3 to 7 give first = 2 and max = 5.
		int max = keyframePositionOut - keyframePositionIn + 1;
		int first = keyframePositionIn - 1;
		if(log.isDebugEnabled()) {
			log.debug("max    = " + max);
			log.debug("first  = " + first);
			log.debug("uoi_id = " + assetId.asString());
		}

		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append(VIDEO_KEYFRAMES_HIBERNATE_DATA);
		boolean hasTimecodes = false;
		// The timecode range is applied only when both ends are given; if either one is null, the
		// whole asset is paged.
		if(smpteIn != null && smpteOut != null) {
			hasTimecodes = true;
		}
		if(hasTimecodes) {
			sqlBuffer.append(" and time_smpte >= :smpteIn and time_smpte <= :smpteOut");
		}
		// Sorting by time_msec gives every keyframe a fixed place in the result, so the positions
		// and paging stay the same from call to call.
		sqlBuffer.append(VIDEO_KEYFRAMES_HIBERNATE_SORT);
		
		if(log.isDebugEnabled()) {
			log.debug("sqlBuffer = " + sqlBuffer);
		}

		Query hibernateQuery = 
			                 createQuery(sqlBuffer.toString(), 
			                		 storageContext.getHibernateSession());
		// Paging is done by the query itself, so only the requested slice of keyframes is loaded
		// and given tracks.
		hibernateQuery.setFirstResult(first);
		hibernateQuery.setMaxResults(max);
		hibernateQuery.setString("uoi_id", assetId.asString());
		if(hasTimecodes) {
			hibernateQuery.setString("smpteIn", smpteIn);
			hibernateQuery.setString("smpteOut", smpteOut);
		}
		List videoKeyframeEntityList = loadVideoKeyframesFromDBIntoList(hibernateQuery,
				                                                        first,
				                                                        storageContext.getHibernateSession());

		log.trace("<<retrieveKeyframes()");
		return videoKeyframeEntityList;
	}

	
	/**
	 * returns the pk of the first VideoKeyFrame contained in
	 * a clip specified by assetId and msecIn
	 */
	public int retrieveFirstKeyframeIdForClip(AssetIdentifier assetId,
			long msecIn,
			StorageContext context){
		
		// Stays 0 when either lookup fails. Errors in this method are printed and not thrown, so
		// callers get 0 rather than an exception.
		int keyframeId = 0;
		long min_msec = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			
			ps = context.getJDBCConnection().prepareStatement(RETRIEVE_FIRST_KEYFRAME);
			ps.setString(1, assetId.asString());
			rs = ps.executeQuery();
			boolean wasRowFound = rs.next();
			if(! wasRowFound){
				//there was an error 
				Map<String, String> errorMap = new HashMap<String, String>();
				errorMap.put("UOI_ID", "" + assetId);
				throw new BaseTeamsException("message.error.video.database.operation", 
				"error retrieving keyframe count; didn't get a row", 
				errorMap);
			}
			
			// min() over an asset with no keyframes gives SQL NULL, which getLong reads as 0.
			min_msec = rs.getLong(1);
			
			
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (BaseTeamsException e) {
			e.printStackTrace();
		}finally{
			//clean up
			try {
				if(rs != null){ rs.close();}
				if(ps != null){ ps.close();}
			} catch (SQLException e) {
				StringBuffer msgBuff = new StringBuffer();
				msgBuff.append("SQLException, unable to close statement or result set:");
				msgBuff.append(e);
				log.warn(msgBuff.toString(), e);
			}
		}
		
		// The first statement and result set are closed in the finally above before ps and rs are
		// reused here.
		try {
			
			// If msecIn is at or after the earliest keyframe, the last keyframe at or before
			// msecIn is used. Otherwise msecIn falls before every keyframe, and the earliest
			// keyframe is used instead.
			if(min_msec <= msecIn){
			
				ps = context.getJDBCConnection().prepareStatement(RETRIEVE_KEYFRAME_ID1);
				ps.setString(1, assetId.asString());
				ps.setString(2, assetId.asString());
				ps.setLong(3, msecIn);
				
				rs = ps.executeQuery();
				boolean wasRowFound = rs.next();
				if(! wasRowFound){
					//there was an error 
					Map<String, String> errorMap = new HashMap<String, String>();
					errorMap.put("UOI_ID", "" + assetId);
					throw new BaseTeamsException("message.error.video.database.operation", 
					"error retrieving keyframe count; didn't get a row", 
					errorMap);
				}
				
				// When several keyframes share the chosen time_msec, only the first row returned
				// is used.
				keyframeId = rs.getInt(1);
			
			}else{
				
				ps = context.getJDBCConnection().prepareStatement(RETRIEVE_KEYFRAME_ID2);
				ps.setString(1, assetId.asString());
				ps.setLong(2, min_msec);
				rs = ps.executeQuery();
				boolean wasRowFound = rs.next();
				if(! wasRowFound){
					//there was an error 
					Map<String, String> errorMap = new HashMap<String, String>();
					errorMap.put("UOI_ID", "" + assetId);
					throw new BaseTeamsException("message.error.video.database.operation", 
					"error retrieving keyframe count; didn't get a row", 
					errorMap);
				}
				
				keyframeId = rs.getInt(1);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (BaseTeamsException e) {
			e.printStackTrace();
		}finally{
			//clean up
			try {
				if(rs != null){ rs.close();}
				if(ps != null){ ps.close();}
			} catch (SQLException e) {
				StringBuffer msgBuff = new StringBuffer();
				msgBuff.append("SQLException, unable to close statement or result set:");
				msgBuff.append(e);
				log.warn(msgBuff.toString(), e);
			}
		}
		
		return keyframeId;
	}

	
	public void updateKeyframeEntity(VideoKeyframeEntity entity,
			                         StorageContext storageContext)throws BaseTeamsException {

		log.trace(">>>UpdateKeyframeEntity");
		
		// The keyframe is read only to build the debug message, and only when debug logging is on.
		if(log.isDebugEnabled()) {
			VideoKeyframe keyframe = entity.getVideoKeyframe();
			AssetIdentifier assetId = keyframe.getAssetId();
			TeamsIdentifier objectId = keyframe.getObjectId();
			String smpte = keyframe.getSmpteTimecode();
			int msec = keyframe.getMsecTimecode();
			
			log.debug("Updating Keyframe entity - asset Id [" + assetId + "], object id [" +
					objectId + "], smpte [" + smpte + "], msec [" + msec + "]. Now Updates.");
		}
		storageContext.getHibernateSession().update(entity);
		// Flushing sends the update to the database during this call, so a failure shows up here.
		storageContext.getHibernateSession().flush();

		log.trace("<<<UpdateKeyframeEntity");
	}

	public void createKeyFrameEntity(VideoKeyframe keyframe, 
			                                                 StorageContext storageContext) throws BaseTeamsException {

		log.trace(">>>CreateKeyFrameEntity");
		
		if(log.isDebugEnabled()) {
			AssetIdentifier assetId = keyframe.getAssetId();
			TeamsIdentifier objectId = keyframe.getObjectId();
			String smpte = keyframe.getSmpteTimecode();
			int msec = keyframe.getMsecTimecode();
			
			log.debug("Creating Keyframe entity - asset Id [" + assetId + "], object id [" +
					objectId + "], smpte [" + smpte + "], msec [" + msec + "].");
		}
		// The id is taken from the database sequence and set on the keyframe before the entity is
		// built, so the saved row carries that id and the caller's keyframe sees it too.
		long sequenceId = SequenceUtil.getNextValueInSequence(VIDEO_KEYFRAME_SEQUENCE, storageContext.getJDBCConnection());
		keyframe.setId(new TeamsIdentifier(""+sequenceId));
		VideoKeyframeEntity entity = createVideoKeyframeEntity(keyframe);
		storageContext.getHibernateSession().save(entity);
		// Flushing sends the insert to the database during this call instead of waiting for the
		// session to flush later.
		storageContext.getHibernateSession().flush();
		
		log.trace("<<<CreateKeyFrameEntity");
	}	


	public VideoKeyframeEntity createVideoKeyframeEntity(VideoKeyframe videoKeyframe) throws BaseTeamsException {

		VideoKeyframeEntity keyframeEntity = new VideoKeyframeEntity();
		keyframeEntity.setVideoKeyframe(videoKeyframe);
		return keyframeEntity;
	}
	
	public List<VideoKeyframeEntity> retrieveKeyframesByAssetId(
			List<AssetIdentifier> assetIdList, StorageContext storageContext)
			throws BaseTeamsException {
		log.trace(">>>RetrieveKeyframesByAssetId");

		List<String> assetIdStringList = new ArrayList<String>(assetIdList.size());
		for(AssetIdentifier assetIdentifier : assetIdList){
			assetIdStringList.add(assetIdentifier.asString());
		}
		
		Query query = storageContext.getHibernateSession().getNamedQuery(
				             GET_KEYFRAME_BY_ASSET_ID);

		List entityList = null;
		
		/**
		 * some RDBMSes, most notably SQL Server and Oracle,
		 * limit the number of parameters in an IN (...) clause.
		 * therefore, need to perform this query in chunks.
		 */
		int maxElements = 0;
		// Chunk sizes stay under each database's limit on IN list parameters. Other database types
		// keep 0: no limit, one query.
		if(DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.SQLServer)) {
			maxElements = 2000;
		}
		else if(DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle)) {
			maxElements = 999;
		}

		// A list no longer than the limit is bound and queried in one go.
		if(maxElements > 0 && assetIdStringList.size() > maxElements) {
			// Rebinds assetIdList on the same named query for each chunk and appends each result
			// to the list from the first chunk. With Oracle's 999 and 2500 ids, the chunks are
			// [0,999), [999,1998) and [1998,2500).
			for(int i = 0; i < assetIdStringList.size(); i+= maxElements) {
				// The last chunk is cut at the list size, so subList never goes past the end.
				int end = Math.min((i + maxElements), assetIdStringList.size());
				query.setParameterList(
						"assetIdList", assetIdStringList.subList(i, end));
				if(entityList == null) {
					entityList = query.list();
				}
				else {
					entityList.addAll(query.list());
				}
			}
		}
		else {
			query.setParameterList(
					"assetIdList", assetIdStringList);
			entityList = query.list();
		}

		List<VideoKeyframeEntity> keyframeEntityList = null;
		// Copies the raw list into a typed list; every element is cast to VideoKeyframeEntity.
		if (entityList != null) {
			keyframeEntityList = new ArrayList<VideoKeyframeEntity>(entityList.size());
			for (int i = 0; i < entityList.size(); i++) {
				VideoKeyframeEntity entity = (VideoKeyframeEntity) entityList
						.get(i);
				keyframeEntityList.add(entity);
			}
		}

		log.trace("<<<RetrieveKeyframesByAssetId");
		return keyframeEntityList;
	}

	/**
	 * creates a Hibernate query for the supplied query string
	 * 
	 * @param hibernateQueryString the HQL string used as the basis of the created Query
	 * @param hibernateSession the hibernate session
	 * @return the created Query instance
	 * @throws BaseTeamsException
	 */
	private Query createQuery(String hibernateQueryString,
			                  Session hibernateSession) throws BaseTeamsException {
		Query hibernateQuery = null;
		try {
			hibernateQuery = hibernateSession.createQuery(hibernateQueryString);
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.video.database.operation",
					hibernateQueryString, e);
		}
		
		// A second check, so that a null Query becomes a BaseTeamsException instead of a
		// NullPointerException in the caller.
		if(hibernateQuery == null) {
			Map<String, String> errorMap = new HashMap<String, String>();
			errorMap.put("HIBERNATE_QUERY_STRING", hibernateQueryString);
			throw new BaseTeamsException("message.error.video.database.operation", 
			"Hibernate returned a null Query object; should never happen", 
			errorMap);
		}
		
		return hibernateQuery;
	}

	
	/**
	 * @param hibernateQuery
	 * @param firstPosition is the *zero-based* position of the first keyframe in the query result
	 * @return the loaded keyframe entities with their video text tracks attached
	 */
	private List loadVideoKeyframesFromDBIntoList(Query hibernateQuery,
			                                      int firstPosition,
			                                      Session hibernateSession) throws BaseTeamsException {
		log.trace(">>loadVideoKeyframesFromDBIntoList()");
		List videoKeyframeList = null;
		try {
			videoKeyframeList = hibernateQuery.list();
			log.debug("number of video keyframes retrieved: "  + videoKeyframeList.size());
			for(int i = 0; i < videoKeyframeList.size(); i++ ) {
				VideoKeyframeEntity vkf= (VideoKeyframeEntity)videoKeyframeList.get(i);
				// The position is 1-based across the whole sorted result, not just this page. With
				// firstPosition 2, the first row returned gets position 3 and the next gets 4.
				vkf.getVideoKeyframe().setPosition(firstPosition + i + 1);
				// Runs one track query for each keyframe on the page, so the cost grows with max.
				List tmpList = retrieveTracks(vkf, hibernateSession);
				vkf.setVideoTrackEntities(tmpList);
			}
		} catch (HibernateException e) {
			//there was an error loading the video information for this
			//asset
			Map<String, String> errorMap = new HashMap<String, String>();
			errorMap.put("HIBERNATE_QUERY_STRING", hibernateQuery.getQueryString());
			errorMap.put("FIRST_POSITION", "" + new Integer(firstPosition));
			throw new BaseTeamsException("message.error.video.database.operation", 
			"error retrieving keyframes", 
			errorMap,
			e);
		}
		log.trace("<<loadVideoKeyframesFromDBIntoList()");
		return videoKeyframeList;
	}

	private List retrieveTracks(VideoKeyframeEntity vkf,
			                    Session hibernateSession) throws BaseTeamsException {
		log.trace(">>getVideoTextTracks()");
		Query hibernateQuery = null;
		hibernateQuery = 
			createQuery(VIDEO_TRACKS_QUERY, hibernateSession);

		//set parameters
		String uoiId = vkf.getVideoKeyframe().getAssetId().asString();
		int msec = vkf.getVideoKeyframe().getMsecTimecode();
		hibernateQuery.setString("uoi_id", uoiId);
		// msec is bound as an integer to match the int timecode on the keyframe.
		hibernateQuery.setInteger("msec", msec);
		List videoTrackEntityList = null;
		try {
			videoTrackEntityList = hibernateQuery.list();
			log.debug("number of video tracks retrieved: "  + videoTrackEntityList.size());
		} catch (HibernateException e) {
			//there was an error loading the video information for this
			//asset
			Map<String, String> errorMap = new HashMap<String, String>();
			errorMap.put("HIBERNATE_QUERY_STRING", hibernateQuery.getQueryString());
			errorMap.put("UOI_ID", uoiId);
			errorMap.put("MSEC", new Integer(msec).toString());
			throw new BaseTeamsException
			("message.error.video.database.operation", 
			"database error retrieving video tracks", 
			errorMap,
			e);
		}
		log.trace("<<getVideoTextTracks()");
		return videoTrackEntityList;
	}


	public List<VideoKeyframeEntity> retrieveKeyframeEntitiesByIds(List<String> keyframeIdList, StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>>retrieveKeyframeEntitiesByIds");

		List<VideoKeyframeEntity> entities = null;
		
		try{
			Query query = storageContext.getHibernateSession().getNamedQuery(GET_KEYFRAMES_BY_ID_LIST);
			// Binds the whole id list in one IN clause, with no chunking.
			query.setParameterList("keyframeIdList", keyframeIdList);
			entities = query.list();
		}catch (HibernateException e) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("keyframeIdList", ""+keyframeIdList);
			throw new BaseTeamsException("message.error.video.retrieving.keyframes",
					"Unable to load keyframe by keyframe ids.", data, e);
		}
		log.trace("<<<retrieveKeyframeEntitiesByIds");
		return entities;

	}
	/**
	 * The asset whose keyframe has the given content object id; null if no keyframe has it.
	 */
	public AssetIdentifier retrieveAssetByKeyFrameObjectId(TeamsIdentifier objectId, StorageContext storageContext) throws BaseTeamsException {
		try {
			Query query = storageContext.getHibernateSession().createQuery(
					"from com.eldanex.server.video.entity.VideoKeyframeEntity k where k.objectId = :objectId");
			query.setParameter("objectId", objectId.asString());
			List entityList = query.list();
			return entityList.isEmpty() ? null : new AssetIdentifier(((VideoKeyframeEntity) entityList.get(0)).getAssetId());
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.video.retrieving.keyframes", "Unable to load keyframe by object id " + objectId, e);
		}
	}
}

/*
 * Persists video text tracks through the Hibernate session held by a StorageContext, using one
 * shared instance. Creation draws a numeric id from a database sequence over the context's JDBC
 * connection, stamps it on the track, wraps the track in a VideoTextTrackEntity and saves it.
 * Deletion accepts either a bare track, which is first wrapped the same way, or already-built
 * entities, and every path ends in the entity-level delete that flushes and then evicts. Each save
 * or delete is flushed at once, so database errors surface inside the call.
 */
package com.eldanex.server.video.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.video.VideoTextTrack;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VideoTextTrackEntityStorageManager {

	// Log
	private static final Log log = LogFactory.getLog(VideoTextTrackEntityStorageManager.class);
	
	// Sequence used for text track ids
	private static final String VIDEO_TEXTTRACK_SEQUENCE = "VID_OBJECT_SEQ";
	
	// Singleton
	private static final VideoTextTrackEntityStorageManager _instance = new VideoTextTrackEntityStorageManager();
	
	/**
	 * Private so that the static _instance is the only one; the class keeps no mutable state, so
	 * that one instance can be shared.
	 */
	private VideoTextTrackEntityStorageManager()
	{
		// Do not instantiate it anywhere else
	}
	
	public static final VideoTextTrackEntityStorageManager getInstance()
	{
		return _instance;
	}
	
	/**
	 * 
	 * @param textTrack
	 * @param storageContext
	 * @throws BaseTeamsException
	 */
	public void createTextTrackEntity(VideoTextTrack textTrack, StorageContext storageContext)
	throws BaseTeamsException
	{
		log.trace(">>>CreateKeyFrameEntity");

		// The guard keeps the track's getters and the string building off the normal path; they
		// run only when debug logging is on.
		if (log.isDebugEnabled())
		{
			AssetIdentifier assetId = textTrack.getAssetId();
			TeamsIdentifier objectId = textTrack.getId();
			String startSmpte = textTrack.getSmpteTimecodeStart();
			String endSmpte = textTrack.getSmpteTimecodeEnd();
			int startMsec = textTrack.getMsecTimecodeStart();
			int endMsec = textTrack.getMsecTimecodeEnd();
			String text = textTrack.getTextData();
			String type = textTrack.getTrackType();
			
			StringBuilder builder = new StringBuilder();
			builder.append("Creating Keyframe entity - asset Id [");
			builder.append(assetId);
			builder.append("], object id [");
			builder.append(objectId);
			builder.append("], startsmpte [");
			builder.append(startSmpte);
			builder.append("], endsmpte [");
			builder.append(endSmpte);
			builder.append("], startmsec [");
			builder.append(startMsec);
			builder.append("], endmsec [");
			builder.append(endMsec);
			builder.append("], text [");
			builder.append(text);
			builder.append("], type [");
			builder.append(type);
			builder.append("].");
			
			log.debug(builder.toString());
		}
		
		// Use the JDBC Connection to get the next sequence value
		long sequenceId = SequenceUtil.getNextValueInSequence(VIDEO_TEXTTRACK_SEQUENCE,
				storageContext.getJDBCConnection());		
		// The sequence value replaces any id the track already had and is stored as its decimal
		// text, e.g. 42 becomes identifier "42"; it is set before wrapping so the saved entity
		// carries it.
		textTrack.setId(new TeamsIdentifier(""+sequenceId));		
		
		// Create the VideoTextTrackEntity object
		VideoTextTrackEntity entity = createVideoTextTrackEntity(textTrack);
		
		// Save this object through the hibernate session
		storageContext.getHibernateSession().save(entity);
		// Flushing straight after save sends the insert now, so a database failure is thrown from
		// this method rather than from a later flush by other code.
		storageContext.getHibernateSession().flush();
		
		log.trace("<<<CreateTextTrackEntity");
	}
	
	/**
	 * Creates VideoTextTrackEntity from  VideoTextTrack
	 * @param textTrack
	 * @return
	 * @throws BaseTeamsException 
	 */
	public VideoTextTrackEntity createVideoTextTrackEntity(VideoTextTrack textTrack) 
	throws BaseTeamsException
	{
		// Nothing is saved here; the caller decides whether the new wrapper is saved or deleted.
		VideoTextTrackEntity trackEntity = new VideoTextTrackEntity();
		trackEntity.setVideoTextTrack(textTrack);
		return trackEntity;
	}
	
	/**
	 * method to delete collection of VideoTextTrackEntities
	 * @param textTrackEntity
	 * @param storageContext
	 * @throws BaseTeamsException
	 */
	public void deleteTextTrackEntities(List<VideoTextTrackEntity> textTrackEntity
			, StorageContext storageContext)
	throws BaseTeamsException
	{
		log.trace(">>>deleteTextTrackEntities");
		
		// A null list is a no-op; entities are deleted one by one, each flushed on its own, so if
		// one fails the earlier ones have already been sent to the database.
		if (textTrackEntity != null)
		{
			// For each VideoTextTrackEntity
			for (VideoTextTrackEntity entity : textTrackEntity)
			{
				// Delete each VideoTextTrackEntity
				deleteTextTrackEntity(entity, storageContext);
			}
		}
		
		log.trace("<<<deleteTextTrackEntities");
	}
	
	/**
	 * 
	 * @param textTrack
	 * @param storageContext
	 * @throws BaseTeamsException
	 */
	public void deleteTextTrackEntity(VideoTextTrack textTrack,
			StorageContext storageContext)
		throws BaseTeamsException
	{
		log.trace(">>>DeleteKeyFrameEntity");

		if (log.isDebugEnabled())
		{
			AssetIdentifier assetId = textTrack.getAssetId();
			TeamsIdentifier objectId = textTrack.getId();
			
			StringBuilder builder = new StringBuilder();
			builder.append("Deleting Keyframe entity - asset Id [");
			builder.append(assetId);
			builder.append("], object id [");
			builder.append(objectId);
			
			log.debug(builder.toString());
		}
		
		// Create the VideoTextTrackEntity object
		VideoTextTrackEntity entity = createVideoTextTrackEntity(textTrack);
		
		// The wrapper is built fresh around the given track, so which row is deleted depends on
		// the identity that track carries, not on an object loaded in this session.
		deleteTextTrackEntity(entity, storageContext);
		
		log.trace("<<<DeleteKeyFrameEntity");
	}
	
	
	
	/**
	 * 
	 * @param entity
	 * @param storageContext
	 * @throws BaseTeamsException
	 */
	public void deleteTextTrackEntity(VideoTextTrackEntity entity,
			StorageContext storageContext)
		throws BaseTeamsException
	{
		if (log.isDebugEnabled())
		{
			AssetIdentifier assetId = entity.getVideoTextTrack().getAssetId();
			TeamsIdentifier objectId = entity.getVideoTextTrack().getId();
			
			StringBuilder builder = new StringBuilder();
			builder.append("Deleting Keyframe entity - asset Id [");
			builder.append(assetId);
			builder.append("], object id [");
			builder.append(objectId);
			
			log.debug(builder.toString());
		}
				
		// Mark this entity for delete
		storageContext.getHibernateSession().delete(entity);
		// Flush runs before evict so the delete is sent while the entity is still attached;
		// evicting then detaches it so the session stops tracking the removed instance.
		storageContext.getHibernateSession().flush();		
		
		// Remove the object from the session
		storageContext.getHibernateSession().evict(entity);
		
		log.trace("<<<DeleteKeyFrameEntity");
	}
}

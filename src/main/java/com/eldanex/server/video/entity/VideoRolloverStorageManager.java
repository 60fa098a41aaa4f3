/*
 * Provides Hibernate data access for VideoRolloverEntity rows through one eagerly created
 * instance, always working in the Hibernate session taken from the caller's StorageContext. Saves
 * and deletes flush at once, so the change is sent to the database within the call. The two
 * single-row reads detach the loaded entity from the session before returning, while the list read
 * leaves its entities attached. Rows can be found by asset id, by a set of asset ids, or in
 * reverse by rollover object id.
 */
package com.eldanex.server.video.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.storage.StorageContext;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class VideoRolloverStorageManager {

	private static Log log = LogFactory
			.getLog(VideoRolloverStorageManager.class);
	private static final VideoRolloverStorageManager instance = new VideoRolloverStorageManager();
	
	private VideoRolloverStorageManager(){
		
	}
	
	public static final VideoRolloverStorageManager getInstance(){
		return instance;
	}
	
	public void saveVideoRollover(VideoRolloverEntity videoRolloverEntity, StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>saveVideoRollover()");
		Session session = storageContext.getHibernateSession();
		session.save(videoRolloverEntity);
		session.flush();
		log.trace("<<saveVideoRollover()");
	}
	
	public VideoRolloverEntity getVideoRolloverByAssetId(AssetIdentifier assetId, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>getVideoRolloverByAssetId()");
		Session session = storageContext.getHibernateSession();
		Criteria criteria = session.createCriteria(VideoRolloverEntity.class);
		criteria.add(Restrictions.eq("id", assetId));
		// uniqueResult returns null when no row matches and throws a Hibernate exception if more
		// than one row does.
		VideoRolloverEntity videoRolloverEntity = (VideoRolloverEntity) criteria.uniqueResult();
		
		if(videoRolloverEntity != null){
			// Evicting detaches the entity, so later changes the caller makes to it are not
			// written back by this session.
			session.evict(videoRolloverEntity);
		}
		
		log.trace("<<getVideoRolloverByAssetId()");
		return videoRolloverEntity;
	}
	
	public void deleteVideoRolloverEntity(VideoRolloverEntity videoRolloverEntity, StorageContext storageContext) throws BaseTeamsException{
		Session session = storageContext.getHibernateSession();
		session.delete(videoRolloverEntity);
		session.flush();
	}
	
	public List<VideoRolloverEntity> getVideoRolloverObjectsByAsssetIds(Set<AssetIdentifier> assetIds, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>getVideoRolloverObjectsByAsssetIds()");
		Session session = storageContext.getHibernateSession();
		Criteria criteria = session.createCriteria(VideoRolloverEntity.class);
		// Restrictions.in builds an SQL IN clause over all the given asset ids; the returned list
		// holds one entity per matching row.
		criteria.add(Restrictions.in("id", assetIds));
		List<VideoRolloverEntity> videoRolloverEntities = criteria.list();
		log.trace("<<getVideoRolloverObjectsByAsssetIds()");
		return videoRolloverEntities;
	}
	
	public AssetIdentifier getAssetIdByVideoRolloverObjectId(TeamsIdentifier objectId, StorageContext storageContext) throws BaseTeamsException{
		AssetIdentifier assetId = null;
		Session session = storageContext.getHibernateSession();
		Criteria criteria = session.createCriteria(VideoRolloverEntity.class);
		criteria.add(Restrictions.eq("objectId", objectId));
		VideoRolloverEntity videoRolloverEntity = (VideoRolloverEntity) criteria.uniqueResult();
		if (videoRolloverEntity != null) {
			// Only the asset id is returned, and null means no rollover row points at this object
			// id.
			assetId = videoRolloverEntity.getId();			
			session.evict(videoRolloverEntity);
		}
		return assetId;
	}
	
}

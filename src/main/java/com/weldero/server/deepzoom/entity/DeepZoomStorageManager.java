/*
 * Singleton data-access layer for deep zoom records. Saving, lookup by asset ids, lookup of
 * records last accessed before a date, and batch deletion all run on the Hibernate session of the
 * caller's StorageContext. Updating the access time instead takes a raw JDBC Connection that the
 * caller opens and closes.
 */
package com.weldero.server.deepzoom.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class DeepZoomStorageManager {

	private static final Log log = LogFactory.getLog(DeepZoomStorageManager.class);
	
	/**
	 * Created eagerly at class load; the class holds no mutable state, so one instance serves all
	 * callers.
	 */
	private static final DeepZoomStorageManager instance = new DeepZoomStorageManager();
	
	private DeepZoomStorageManager(){
	}
	
	public static final DeepZoomStorageManager getInstance() {
		return instance;
	}

	public void saveDeepZoomInfoEntities(List<DeepZoomInfoEntity> deepZoomInfoEntities, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>saveDeepZoomInfoEntities()");
		Session session = storageContext.getHibernateSession();
		HibernateUtil.batchSaveEntities(deepZoomInfoEntities, session);
		log.trace("<<saveDeepZoomInfoEntities()");
	}
	
	/**
	 * Matches each record whose assetId is in the given list. Asset ids with no stored record are
	 * absent from the result, which can be smaller than the input.
	 */
	public List<DeepZoomInfoEntity> getDeepZoomInfoEntities(List<AssetIdentifier> assetIds, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>getDeepZoomInfoEntities()");
		List<DeepZoomInfoEntity> deepZoomInfoEntities = null;
		Session session = storageContext.getHibernateSession();
		Criteria criteria  = session.createCriteria(DeepZoomInfoEntity.class);
		criteria.add(Restrictions.in("assetId", assetIds));
		deepZoomInfoEntities = criteria.list();
		log.trace("<<getDeepZoomInfoEntities()");
		return deepZoomInfoEntities;
	}

	/**
	 * Writes the current server time for one asset straight to the table with SQL, bypassing the
	 * Hibernate session. The caller supplies the connection and must close it.
	 */
	public void updateDeepZoomLastAccessedTime(AssetIdentifier assetId, Connection connection) throws SQLException {
		log.trace(">>updateDeepZoomLastAccessedTime()");
		PreparedStatement stmt = null;
		
		stmt = connection.prepareStatement("UPDATE OTMM_DZ_ASSET_DETAILS SET LAST_ACCESSED_DATE = ? WHERE ASSET_ID = ? ");
		stmt.setTimestamp(1, new Timestamp(new Date().getTime()));
		stmt.setString(2, assetId.asString());
		stmt.executeUpdate();
		stmt.close();

		log.trace("<<updateDeepZoomLastAccessedTime()");
	}

	/**
	 * The comparison is strictly less than, so a record last accessed exactly at date is not
	 * returned. Callers pass a cutoff to find stale records.
	 */
	public List<DeepZoomInfoEntity> retrieveDeepZoomInfoEntitiesByDate(Date date,
			StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>retrieveDeepZoomInfoEntitiesByDate()");
		Session session = storageContext.getHibernateSession();
		Criteria criteria  = session.createCriteria(DeepZoomInfoEntity.class);

		criteria.add(Restrictions.lt("lastAccessedDate", date));
		List<DeepZoomInfoEntity> deepZoomImageInfoEntities = criteria.list();
		log.trace("<<retrieveDeepZoomInfoEntitiesByDate()");
		return deepZoomImageInfoEntities;
	}

	public void deleteDeepZoomInfoEntities(List<DeepZoomInfoEntity> deepZoomInfoEntities,
			StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>deleteDeepZoomInfoEntities()");
		
		Session session = storageContext.getHibernateSession();
		HibernateUtil.batchDeleteEntities(deepZoomInfoEntities, session);
		
		log.trace("<<deleteDeepZoomInfoEntities()");
	}
}

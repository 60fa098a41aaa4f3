package com.weldero.server.asset.color.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.entity.CriteriaBean;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * This class has methods to store and retrieve asset color info from database
 */
public class AssetColorInfoStorageManager {

	private static final Log log = LogFactory.getLog(AssetColorInfoStorageManager.class);

	/**
	 * Created eagerly at class load, so getInstance never returns null and needs no locking.
	 */
	private static final AssetColorInfoStorageManager instance = new AssetColorInfoStorageManager();

	/**
	 * Create singleton
	 */
	private AssetColorInfoStorageManager() {
		super();
	}

	/**
	 * Get the singleton instance
	 * 
	 * @return the singleton instance
	 */
	public static final AssetColorInfoStorageManager getInstance() {
		return instance;
	}

	/**
	 * Save the given list of asset color infos.
	 * 
	 * @param assetColorInfoEntities
	 * @param storageContext
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public void saveAssetColorInfo(List<AssetColorInfoEntity> assetColorInfoEntities, StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>saveAssetColorInfo()");

		Session session = storageContext.getHibernateSession();
		// Rows are saved or updated, never deleted here, so colours absent from the list stay in
		// the database.
		HibernateUtil.batchSaveOrUpdateEntities(assetColorInfoEntities, session);

		log.trace("<<saveAssetColorInfo()");
	}

	/**
	 * Get asset color info entities for provided asset ids.
	 * 
	 * @param assetIdentifiers
	 * @param storageContext
	 * @return the asset color info entities of the given assets
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public List<AssetColorInfoEntity> getAssetColorInfoEntities(List<AssetIdentifier> assetIdentifiers, StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>getAssetColorInfoEntities()");

		// Holds whatever the batch query returns; callers still test it for null.
		List<AssetColorInfoEntity> assetColorInfoEntities = null;

		Session session = storageContext.getHibernateSession();

		CriteriaBean criteriaBean = new CriteriaBean(session, AssetColorInfoEntity.class);
		// Looks up by the "assetId" property of the entity; the id list goes to a batchable query,
		// letting long lists be split into several queries.
		assetColorInfoEntities = HibernateUtil.executeBatchableCriteria(criteriaBean, assetIdentifiers, storageContext, "assetId");

		log.trace("<<getAssetColorInfoEntities()");

		return assetColorInfoEntities;
	}
}

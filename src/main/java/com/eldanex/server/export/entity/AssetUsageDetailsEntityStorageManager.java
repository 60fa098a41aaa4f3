/*
 * Singleton that reads and writes asset usage types and asset usage detail records through the
 * Hibernate session of the caller's StorageContext, and holds no state of its own. Types are
 * listed by a named query and saved one by one with saveOrUpdate. Details are built from
 * exported-asset events only. Deleting types removes their detail records first, matched by type
 * name, and then the types. A separate call removes the detail records of one asset.
 */
package com.eldanex.server.export.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.Event;
import com.eldanex.export.AssetUsageDetails;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.Root;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

import evsara.common.common.WorkflowEvents;

public class AssetUsageDetailsEntityStorageManager {

	private static final Log log = LogFactory.getLog(AssetUsageDetailsEntityStorageManager.class);
	/**
	 * Created eagerly at class load. The private constructor below keeps this the only instance.
	 */
	private static final AssetUsageDetailsEntityStorageManager instance = new AssetUsageDetailsEntityStorageManager();
	private static final String RETRIEVE_ALL_USAGE_TYPES = "com.eldanex.server.export.entity.AssetUsageTypeEntity.RETRIEVE_ALL_USAGE_TYPES";

	private AssetUsageDetailsEntityStorageManager() {
	}

	public static final AssetUsageDetailsEntityStorageManager getInstance() {
		return instance;
	}

	public List<AssetUsageTypeEntity> getAssetUsageTypes(StorageContext context)
			throws BaseTeamsException {

		log.debug("Retrieving asset usage types...");
		List<AssetUsageTypeEntity> listOfEntities = (List<AssetUsageTypeEntity>) context
				.getHibernateSession().getNamedQuery(RETRIEVE_ALL_USAGE_TYPES)
				.list();
		log.debug("Retrieved asset usage types count:" + listOfEntities.size());

		return listOfEntities;
	}

	public List<AssetUsageTypeEntity> saveAssetUsageTypes(List<AssetUsageTypeEntity> assetUsageTypes, 
			StorageContext context) throws BaseTeamsException {
		
		log.debug("saving asset usage types...");
		Session session = context.getHibernateSession();
		// A null or empty list saves nothing, but the flush still runs and the same list reference
		// is returned.
		if (assetUsageTypes != null && !assetUsageTypes.isEmpty()) {
			for (AssetUsageTypeEntity type : assetUsageTypes) {
				session.saveOrUpdate(type);
			}
		}
		session.flush();
		return assetUsageTypes;
	}

	public void saveAssetUsageDetails(
			Collection<Event> successAssetEvents, SecuritySession session,
			AssetUsageDetails usageDetails, StorageContext context) throws BaseTeamsException {

		log.debug("saving asset usage details...");
		Session hibSession = context.getHibernateSession();
		List<AssetUsageDetailsEntity> audEntities = new ArrayList<>();
		// Only events whose id is ASSET_EXPORTED_EVENT_ID yield a record. For example, three
		// events of which two are exports give two entities. All of them share the same
		// usageDetails object and the session's user id, and each takes its time from its own
		// event.
		for (Event event : successAssetEvents) {
			if (event.getEventId().equalsId(
					WorkflowEvents.ASSET_EXPORTED_EVENT_ID)) {
				AssetUsageDetailsEntity usageDetailsEntity = new AssetUsageDetailsEntity();
				usageDetailsEntity.setAssetId(event.getObjectId());
				usageDetailsEntity.setUserId(session.getUserId().asString());
				usageDetailsEntity.setUsageDetails(usageDetails);
				usageDetailsEntity.setUsageTime(event.getTime());
				audEntities.add(usageDetailsEntity);
			}
		}
		
		HibernateUtil.batchSaveEntities(audEntities, hibSession);
	}

	public void deleteAssetUsageTypes(List<AssetUsageTypeEntity> assetUsageTypes,
			StorageContext context) throws BaseTeamsException {

		log.debug("delete asset usage types...");
		Session session = context.getHibernateSession();
		
		if (assetUsageTypes != null && !assetUsageTypes.isEmpty()) {
			// Type names are the match key for both deletes below, so details and types are
			// removed for the same set of names.
			List<String> assetUsageTypeNames = new ArrayList<String>(assetUsageTypes.size());
			assetUsageTypes.stream().forEach(e -> assetUsageTypeNames.add(e.getUsageType().getName()));
			
			CriteriaBuilder criteriaBuilder = session.getCriteriaBuilder();
			// delete usage details	
			CriteriaDelete<AssetUsageDetailsEntity> cQueryDetails = criteriaBuilder.createCriteriaDelete(AssetUsageDetailsEntity.class);
			Root<AssetUsageDetailsEntity> rootEntity = cQueryDetails.from(AssetUsageDetailsEntity.class);
			// Detail rows match when their nested usageDetails.usageType is one of the collected
			// names. They are deleted before the types, so no detail record of a removed type is
			// left behind.
			cQueryDetails.where(rootEntity.get("usageDetails").get("usageType").in(assetUsageTypeNames));
			// A bulk delete runs directly in the database. Entities already loaded in this session
			// are not removed from it.
			int deletedEntitiesCnt = session.createQuery(cQueryDetails).executeUpdate();
			log.info("Deleted AssetUsageDetailsEntity count:" + deletedEntitiesCnt);
			
			// delete usage type
			CriteriaDelete<AssetUsageTypeEntity> cQueryType = criteriaBuilder.createCriteriaDelete(AssetUsageTypeEntity.class);
			Root<AssetUsageTypeEntity> entityRoot = cQueryType.from(AssetUsageTypeEntity.class);
			// Types are matched by the name inside their AssetUsageType, the same names gathered
			// above.
			cQueryType.where(entityRoot.get("usageType").get("name").in(assetUsageTypeNames));
			deletedEntitiesCnt = session.createQuery(cQueryType).executeUpdate();
			log.info("Deleted AssetUsageTypeEntity count:" + deletedEntitiesCnt);
		}
		
		session.flush();
	}

	public void deleteAssetUsageDetailsForAsset(AssetEntity asset, StorageContext context) throws BaseTeamsException {
		log.debug("delete asset usage details for asset");
		Session session = context.getHibernateSession();

		// A null asset deletes nothing, and the flush below still runs.
		if (asset != null) {
			CriteriaBuilder criteriaBuilder = session.getCriteriaBuilder();
			//delete usage details	
			CriteriaDelete<AssetUsageDetailsEntity> cQueryDetails = criteriaBuilder.createCriteriaDelete(AssetUsageDetailsEntity.class);
			Root<AssetUsageDetailsEntity> rootEntity = cQueryDetails.from(AssetUsageDetailsEntity.class);
			// Matches the stored assetId string against the string form of the asset's id.
			cQueryDetails.where(criteriaBuilder.equal(rootEntity.get("assetId"), asset.getAsset().getAssetId().asString()));
			int deletedEntitiesCnt = session.createQuery(cQueryDetails).executeUpdate();
			log.info("Deleted AssetUsageDetailsEntity count:" + deletedEntitiesCnt);
		}
		
		session.flush();
	}
}

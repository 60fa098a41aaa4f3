package com.eldanex.server.analytics.entity;

import com.eldanex.analytics.AnalyticsConstants;
import com.eldanex.analytics.AnalyticsMetadataField;
import com.eldanex.analytics.AnalyticsSeedInfo;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Keeps analytics flags on metadata fields in step with seed info rows. A seed info row for a
 * field means its data still has to be processed. No row means it has already been processed.
 */
public class AnalyticsMetadataStorageManager {
	/**	 The logger */
    private static final Log log = LogFactory.getLog(AnalyticsMetadataStorageManager.class);
    
    /** The instance of this storage manager. */
    private static final AnalyticsMetadataStorageManager _instance = new AnalyticsMetadataStorageManager();

    private static final String RETRIEVE_ANALYTICS_SEED_INFO_BY_ID_QUERY = 
    	"com.eldanex.server.analytics.entity.AnalyticsMetadataStorageManager.RETRIEVE_ANALYTICS_SEED_INFO_BY_ID";
    
    private static final String RETRIEVE_METADATA_FIELD_BY_ID_LIST_QUERY =
    		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.FIELD_BY_ID_LIST_QUERY";
    
    private static final String RETRIEVE_ANALYTICS_METADATA_FIELDS_QUERY = 
    		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.ANALYTICS_FIELD_QUERY";
    
    private static final String RETRIEVE_ANALYTICS_SEED_INFO_BY_ID_LIST_QUERY =
    		"com.eldanex.server.analytics.entity.AnalyticsMetadataStorageManager.RETRIEVE_ANALYTICS_SEED_INFO_BY_ID_LIST";
    
    /**
     * Retrieves the instance of the storage manager.
     * @return The storage manager instance.
     */
    public static final AnalyticsMetadataStorageManager getInstance() {
        return _instance;
    }
    
    private AnalyticsMetadataStorageManager() { }
    
	/**
	 * Retrieves the metadata configured for analytics
	 * @param context the encapsulation of the DB connection
	 * @return the analytics metadata fields with their processed state
	 */
	public List<AnalyticsMetadataField> retrieveConfiguredAnalyticsMetadataFields(StorageContext context) throws BaseTeamsException {
		List<AnalyticsMetadataField> metadataFields = new ArrayList<AnalyticsMetadataField>();
		List<MetadataFieldEntity> analyticsFields = null;
		Session hibernateSession = context.getHibernateSession();
		Query q = null;
		
		try {
			q = hibernateSession.getNamedQuery(RETRIEVE_ANALYTICS_METADATA_FIELDS_QUERY);
			analyticsFields = (List<MetadataFieldEntity>)q.list();
		} catch (HibernateException he) {
			throw new BaseTeamsException("message.error.common.database.error", 
					"Database error occurred when retrieving analytics metadata fields.", he);
		}
		
		// An empty or missing query result gives an empty list, never null.
		if (analyticsFields == null || analyticsFields.size() == 0) {
			return metadataFields;
		} else {
			for (MetadataFieldEntity field : analyticsFields) {
				AnalyticsMetadataField analyticsField = new AnalyticsMetadataField();
				// Field ids are compared as strings everywhere in this class, so the identifier is
				// converted once here.
				String fieldId = field.getMetadataField().getId().asString();
				
				analyticsField.setFieldId(fieldId);
				// This runs one seed info query per field, so the cost grows with the number of
				// analytics fields.
				if (isAlreadyProcessed(fieldId, context)) {
					analyticsField.setProcessed(true);
				} else {
					analyticsField.setProcessed(false);
				}
				
				metadataFields.add(analyticsField);
			}
			return metadataFields;
		}
	}
	
	/**
	 * Updates the Metadata Fields list with the provided MetadataFieldList
	 * @param fieldList the metadata fields list to be updated
	 * @param context the encapsulation of the DB connection
	 */
	public void updateConfiguredFieldList(List<MetadataField> fieldList, StorageContext context) throws BaseTeamsException {
		Session hibernateSession = context.getHibernateSession();
		List<MetadataFieldEntity> metadataList = null;
		List<String> disableIdList = new ArrayList<String>();;
		List<String> enableIdList = new ArrayList<String>();;
		String fieldIdKey = "fieldId";
		
		// A null or empty input does nothing and touches neither the database nor the seed info.
		if (fieldList == null || fieldList.isEmpty()) {
			return;
		} else {
			List<String> fieldStrList = new ArrayList<String>(fieldList.size());
			Map<TeamsIdentifier, MetadataField> fieldMap = new HashMap<TeamsIdentifier, MetadataField>();
			
			for (MetadataField field : fieldList) {
				fieldStrList.add(field.getId().asString());
				// The map is keyed by identifier so that each loaded entity can be matched to its
				// requested state below.
				fieldMap.put(field.getId(), field);
			}
			
			// Retrieve the actual set of MetadataFieldEntities
			try {
			Query q = hibernateSession.getNamedQuery(RETRIEVE_METADATA_FIELD_BY_ID_LIST_QUERY);
			q.setParameterList("idList", fieldStrList);
			metadataList = (List<MetadataFieldEntity>)q.list();
			} catch (HibernateException he) {
				throw new BaseTeamsException("message.error.common.database.error", 
						"Database error occurred when retrieving analytics metadata fields.", he);
			}
			
			// Only fields whose analytics flag actually changes are collected. Fields with an
			// unchanged flag are skipped, so already enabled fields keep their existing seed info.
			for (MetadataFieldEntity entity : metadataList) {
				MetadataField field = fieldMap.get(entity.getEntityId());
				
				if (entity.getMetadataField().isAnalytics() && !field.isAnalytics()) {
					disableIdList.add(entity.getEntityId().asString());
				} else if (!entity.getMetadataField().isAnalytics() && field.isAnalytics()) {
					enableIdList.add(entity.getEntityId().asString());
				} else {
					continue;
				}
			}
			
			// Finally, we update the metadata fields directly.  Probably not the best practice, but there is no reason
			// to load the entities as we are only updating a single field and now we can do a batch update
			try {
				// These are native SQL updates that bypass loaded entities. Any
				// MetadataFieldEntity already in this session can still hold the old IS_ANALYTICS
				// value.
				String enableMetadataAnalyticsField = "update METADATA_FIELDS set IS_ANALYTICS = 'Y' where FIELD_ID in (:fieldId)";
				String disableMetadataAnalyticsField = "update METADATA_FIELDS set IS_ANALYTICS = 'N' where FIELD_ID in (:fieldId)";
				Query query = null;
				
				// Each update runs only for a non-empty list, so an empty IN clause is never
				// executed.
				if (!enableIdList.isEmpty()) {
					query = hibernateSession.createSQLQuery(enableMetadataAnalyticsField);
					HibernateUtil.executeUpdateWithParamList(query, enableIdList, context, fieldIdKey);
				}
				
				if (!disableIdList.isEmpty()) {
					query = hibernateSession.createSQLQuery(disableMetadataAnalyticsField);
					HibernateUtil.executeUpdateWithParamList(query, disableIdList, context, fieldIdKey);
				}
				
				// This runs after both flag updates. Newly enabled fields get seed info so they
				// are reprocessed, and disabled fields lose theirs.
				updateSeedInfoEntries(enableIdList, disableIdList, context);
				
			} catch (HibernateException he) {
				throw new BaseTeamsException("message.error.common.database.error", 
						"Database error occurred when updating analytics metadata fields.", he);
			}
		}
	}
	
	/**
	 * Determines if the field with the provided field id has already been processed
	 * in a full data archive
	 * @param fieldId the field id
	 * @param context the db session
	 * @return true if the field has already been processed in a data archive
	 */
	public boolean isAlreadyProcessed(String fieldId, StorageContext context) throws BaseTeamsException {
		// A missing seed info row means processed (true). A row that is present means still
		// pending (false).
		boolean isAlreadyProcessed = false;
		Session hibernateSession = context.getHibernateSession();
		AnalyticsSeedInfo seedInfo;
		Query q = null;
		
		try {
			q = hibernateSession.getNamedQuery(RETRIEVE_ANALYTICS_SEED_INFO_BY_ID_QUERY);
			q.setParameter("id", fieldId);
			
			// uniqueResult expects at most one seed info row per field id. Hibernate throws if
			// several rows match.
			seedInfo = (AnalyticsSeedInfo)q.uniqueResult();
			
			if (seedInfo == null) {
				isAlreadyProcessed = true;
			} else {
				isAlreadyProcessed = false;
			}
			
			return isAlreadyProcessed;
		} catch (HibernateException he) {
			throw new BaseTeamsException("message.error.common.database.error", 
					"Database error occurred when retrieving analytics seed info.", he);
		}
	}
	
	/**
	 * Removes the SeedInfo entries of the metadata fields that have been processed
	 * @param fieldIdList the list of field ids to be updated
	 * @throws BaseTeamsException 
	 */
	public void updateProcessedMetadata(List<TeamsIdentifier> fieldIdList, StorageContext context) throws BaseTeamsException {
		Session hibernateSession = context.getHibernateSession();
		List<AnalyticsSeedInfo> seedInfoList = null;
		
		// A null or empty input returns without querying.
		if (fieldIdList == null || fieldIdList.isEmpty()) {
			return;
		} else {
			List<String> fieldStrList = new ArrayList<String>(fieldIdList.size());
			
			for (TeamsIdentifier fieldId : fieldIdList) {
				fieldStrList.add(fieldId.asString());
			}
			
			try {
				Query q = hibernateSession.getNamedQuery(RETRIEVE_ANALYTICS_SEED_INFO_BY_ID_LIST_QUERY);
				q.setParameterList("idList", fieldStrList);
				seedInfoList = q.list();
			} catch (HibernateException he) {
				throw new BaseTeamsException("message.error.common.database.error", 
						"Database error occurred when retrieving analytics seed info.", he);
			}
			
			if (seedInfoList == null || seedInfoList.isEmpty()) {
				return;
			}
			
			// Deleting seed info marks these fields as processed for isAlreadyProcessed.
			HibernateUtil.batchDeleteEntities(seedInfoList, hibernateSession);
		}
	}
	
	/**
	 * Creates or updates the SeedInfo entries for the metadata fields so that their data will be reprocessed
	 * @param fieldIdList the list of field ids to be updated
	 * @throws BaseTeamsException 
	 */
	public void resetMetadataSeedInfoEntries(List<String> fieldIdList, StorageContext context) throws BaseTeamsException {
		// With no disable list, this only creates or updates seed info. The list passed in is
		// modified: ids that already had entries are removed from it.
		updateSeedInfoEntries(fieldIdList, null, context);
	}
	
	/**
	 * Adds or removes Metadata Fields from the current SeedInfo List
	 * @param enableIdList the field ids whose SeedInfo entries should be created or updated
	 * @param disableIdList the field ids whose SeedInfo entries should be deleted
	 * @throws BaseTeamsException 
	 */
	private void updateSeedInfoEntries(List<String> enableIdList, List<String> disableIdList, StorageContext context) throws BaseTeamsException {
		try {
			Session hibernateSession = context.getHibernateSession();
			Query q = null;
			
			// Deletes run before creates. Both lists come from flag changes, so an id appears in
			// at most one of them when called from updateConfiguredFieldList.
			if (disableIdList != null && !disableIdList.isEmpty()) {
				q = hibernateSession.getNamedQuery(RETRIEVE_ANALYTICS_SEED_INFO_BY_ID_LIST_QUERY);
				q.setParameterList("idList", disableIdList);
				List<AnalyticsSeedInfo> seedInfoList = (List<AnalyticsSeedInfo>)q.list();
				
				if (seedInfoList != null && !seedInfoList.isEmpty()) {
					HibernateUtil.batchDeleteEntities(seedInfoList, hibernateSession);
				}
			}
			
			if (enableIdList != null && !enableIdList.isEmpty()) {
				q = hibernateSession.getNamedQuery(RETRIEVE_ANALYTICS_SEED_INFO_BY_ID_LIST_QUERY);
				q.setParameterList("idList", enableIdList);
				List<AnalyticsSeedInfo> seedInfoList = (List<AnalyticsSeedInfo>)q.list();
				List<AnalyticsSeedInfo> updateInfoList = new ArrayList<AnalyticsSeedInfo>();
				
				// Ids that already have a row are removed from enableIdList, so only new ids
				// remain for creation below. Example: with enable [a, b] and an existing row for
				// a, the row for a is saved again and a new entry is made for b. This changes the
				// caller's list.
				for (AnalyticsSeedInfo seedInfo : seedInfoList) {
					if (enableIdList.contains(seedInfo.getFieldId())) {
						updateInfoList.add(seedInfo);
						enableIdList.remove(seedInfo.getFieldId());
					}
				}
				
				for (String fieldId : enableIdList) {
					// New entries are always created as metadata type.
					AnalyticsSeedInfo info = new AnalyticsSeedInfo(fieldId, AnalyticsConstants.TYPE_METADATA);
					updateInfoList.add(info);
				}
				
				if (!updateInfoList.isEmpty()) {
					// Existing and new entries are saved together in one batch.
					HibernateUtil.batchSaveOrUpdateEntities(updateInfoList, hibernateSession);
				}
			}
		} catch (HibernateException he) {
			throw new BaseTeamsException("message.error.common.database.error", 
					"Database error occurred when updating analytics seed info.", he);
		}
		
	}
}

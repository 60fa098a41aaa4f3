package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.CategoryFieldMapId;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataCategoryFieldMap;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataModelCategoryMap;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.ModelCategoryMapId;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.validation.MetadataValidationMessage;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import com.eldanex.server.metadata.entity.CascadingGroupEntity;
import com.eldanex.server.metadata.entity.MetadataCategoryEntity;
import com.eldanex.server.metadata.entity.MetadataCategoryFieldMapEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.entity.MetadataModelCategoryMapEntity;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.entity.MetadataTableEntity;
import com.eldanex.server.search.task.RetrieveSavedSearchListByFieldIdTask;
import com.eldanex.server.search.task.RetrieveSearchConfigurationListByFieldIdTask;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * This class returns a list of messages indicating what changes the metadata
 * configuration to be applied will cause.
 *  
 * The list of messages will be different, depending on the fields in the uploaded 
 * metadata configuration objects that are set.  If only some of the config info is
 * set, then only changes related to that config info will be returned.
 * 
 */

public class GetMetadataConfigurationDeltasTask extends TeamsTask {

	private static final Log log = LogFactory.getLog(GetMetadataConfigurationDeltasTask.class);

	/*
	 * The metadata configuration to apply.
	 */
	private MetadataConfiguration _metadataConfiguration = null;

	/*
	 * List of metadata validation messages to append to
	 */
	private List<MetadataValidationMessage> _validationMessages = null;
	
	private SecuritySession session;

	
	/**
	 * validationMessages is appended to, not replaced, so any messages already in it stay ahead of
	 * the ones added here.
	 */
	public GetMetadataConfigurationDeltasTask(MetadataConfiguration metadataConfiguration, 
									List<MetadataValidationMessage> validationMessages)
	{
		this._metadataConfiguration = metadataConfiguration;
		this._validationMessages = validationMessages;
	}
	/**
	 * No request validation is needed.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		/* no validation needed */
	}

	/**
	 * Loops through all the objects in the metadata configuration and sends whatever
	 * messages are appropriate for the object type.
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask");

		TaskResult taskResult = new TaskResult();
		StorageContext storageContext = request.getStorageContext();
		Session hibernateSession = storageContext.getHibernateSession();
		// Kept so that isFieldUsedInSearches can run its nested search tasks under the caller's
		// session. Until this line runs, that method returns false, so no "used in searches"
		// warnings are produced.
		this.session = session;
	
		// The finally block clears the caches even when a step throws. Otherwise entities loaded
		// for this comparison would stay cached.
		try
		{
			/*
			 * Clear local caches so we get up-to-the-minute info from the database.
			 */
			MetadataEntityStorageManager.getInstance().clearLocalCache(); 
			MetadataFieldDomainEntityStorageManager.getInstance().clearLocalCache();
			
			MetadataConfiguration configurationToApply = _metadataConfiguration;
			/**
			 * Compute the deltas for all the items in the MetadataConfiguration.
			 */
			processModels(configurationToApply.getModels(), storageContext, _validationMessages);
			processCategories(configurationToApply.getAllCategories(), storageContext, _validationMessages);
			processModelCategoryMap(configurationToApply.getMetadataModelCategoryMap(), storageContext, _validationMessages);
			// One list shared by the field and table steps. It collects every scalar field ID,
			// then every tabular field ID that is not already present, so a tabular ID that
			// repeats any earlier ID is flagged.
			List<String> fieldIds = new ArrayList<String>();
			processMetadataFields(fieldIds, configurationToApply.getAllScalarMetadataFields(), storageContext, _validationMessages);
			processMetadataTables(fieldIds, configurationToApply.getAllMetadataTables(), storageContext, _validationMessages);
			processCategoryFieldMap(configurationToApply.getMetadataCategoryFieldMap(), storageContext, _validationMessages);
			processCascadingGroups(configurationToApply.getCascadingGroups(), storageContext, hibernateSession, _validationMessages);
			processLookupDomains(configurationToApply.getLookupDomains(), storageContext, hibernateSession, _validationMessages);
			
			log.trace("<<<ExecuteTask");
			
			// The result object is the same list passed to the constructor, with all messages
			// appended in processing order.
			taskResult.setResultObject(_validationMessages);
			/**
			 * Return task result.
			 */
			return taskResult;
		}
		finally
		{
			/**
			 * Finally, clear local caches once again so we don't leave stale stuff
			 * laying around.
			 */
			MetadataEntityStorageManager.getInstance().clearLocalCache(); 
			MetadataFieldDomainEntityStorageManager.getInstance().clearLocalCache();
		}
		
	}

	
	private void processModels(MetadataModel[] modelsToApply,
							   StorageContext storageContext,
							   List<MetadataValidationMessage> messages) throws BaseTeamsException
	{
		// need the next possible model id for use in validation message
		int nextId = (int) getNextLegacyModelId(storageContext.getJDBCConnection());
		
		/*
		 * Get the current list of models from the database.
		 */
		Map existingIdToModelMap = MetadataEntityStorageManager.getInstance().retrieveAllModelsWithoutCategories(storageContext);
		/*
		 * Loop through models in the MetadataConfiguration object.  If the model exists
		 * in the database, report it as updated if it differs, and remove it from our collection
		 * of existing models (so it isn't reported as removed later). If the model is not in the 
		 * database, report it as added.  Ignore categories - those are handled by processing
		 * model/category join table objects.
		 */
		
		//check if model has duplicate legacy id
		List legacyIds = new ArrayList();
		// A first pass over the incoming models checks legacy IDs only. A legacy ID of 0 counts as
		// unset and is skipped in both the database check and the in-file check.
		for (MetadataModel legacyIdModel : modelsToApply)
		{
			Iterator modelsToCheck = existingIdToModelMap.values().iterator();
			while(modelsToCheck.hasNext())
			{
				MetadataModelEntity modelToCheck = (MetadataModelEntity) modelsToCheck.next();
				if(legacyIdModel.getLegacyId() != 0)
				{
					// check if duplicate legacy id is being used by different model id
					if ((modelToCheck.getModel().getLegacyId()==(legacyIdModel.getLegacyId()))
						&& !(modelToCheck.getModel().getId().asString().equalsIgnoreCase(legacyIdModel.getId().asString())))
					{
						// Here continue moves to the next existing model in the inner loop. So
						// 1103 can be added once for each existing model that holds the same
						// legacy ID under a different model ID.
						Object[] args = new Object[] { legacyIdModel.getLegacyId(), legacyIdModel.getId().asString(), nextId };
						addValidationMessage(1103, MetadataValidationMessage.Severity.ERROR, args, messages);
						continue;
					}
					
					//check if model id is being used by different legacy id
					if((modelToCheck.getModel().getLegacyId() != legacyIdModel.getLegacyId())
							&& (modelToCheck.getModel().getId().asString().equalsIgnoreCase(legacyIdModel.getId().asString())))
					{
						Object[] args = new Object[] { legacyIdModel.getId().asString(), modelToCheck.getModel().getLegacyId()};
						addValidationMessage(1105, MetadataValidationMessage.Severity.ERROR, args, messages);
					}
				}
			}
			// check if duplicate legacy id is being used in file
			if(legacyIds != null)
			{
				// legacyIds holds the legacy IDs of the models seen earlier in this file, so the
				// second and later uses of a nonzero legacy ID each add 1104.
				if(legacyIdModel.getLegacyId() != 0 && legacyIds.contains(legacyIdModel.getLegacyId()))
				{
					Object[] args = new Object[] { legacyIdModel.getLegacyId(), legacyIdModel.getId().asString()};
					addValidationMessage(1104, MetadataValidationMessage.Severity.ERROR, args, messages);
				}
			}
			// Zeros are added as well, but they never match, because the check above requires a
			// nonzero legacy ID.
			legacyIds.add(legacyIdModel.getLegacyId());
		}
		
		for (int i = 0; i < modelsToApply.length; i++)
		{
			MetadataModel newModel = modelsToApply[i];
			// The map is keyed by model ID. Every model found here is removed from the map at the
			// end of this branch, so only database models missing from the configuration are left
			// to be reported as deleted.
			MetadataModelEntity metadataModelEntity = (MetadataModelEntity)existingIdToModelMap.get(newModel.getId());
			if (metadataModelEntity == null)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Adding new model, ID = " + newModel.getId());
				}
				
				Object[] args = new Object[] { newModel.getId().asString()};
				addValidationMessage(1000, MetadataValidationMessage.Severity.INFO, args, messages);
			}
			else
			{
				if  (modelsDiffer(metadataModelEntity.getModel(), newModel))
				{	
					if (log.isDebugEnabled())
					{
						log.debug("Updating model, ID = " + newModel.getId());
					}
					Object[] args = new Object[] { newModel.getId().asString()};
					addValidationMessage(1001, MetadataValidationMessage.Severity.INFO, args, messages);
				}
				
				// An empty object type is changed to null on the incoming model itself, so "" and
				// null are treated the same in the type comparison and in anything that reads this
				// configuration later.
				if( newModel.getObjectType() != null && newModel.getObjectType().isEmpty() )
				{
					newModel.setObjectType(null);
				}
				
				/*
				 * Check if the object type of a model already in use changes
				 */
				if(metadataModelEntity.getModel().getObjectType() != null){
					if(modelsTypeDiffer(metadataModelEntity.getModel(), newModel))
					{
						// The error fires only if some UOIS row references the model. If the usage
						// query fails, the model counts as unused and no error is added.
						if(isModelInUse(storageContext, newModel.getId().asString())){
							Object[] args = new Object[] { newModel.getId().asString(), metadataModelEntity.getModel().getObjectType(),newModel.getObjectType()};
							addValidationMessage(707,
												 MetadataValidationMessage.Severity.ERROR,
												 args,
												 messages);
						}
					}
				}
				
				// Removing the model here keeps it out of the deletion report below.
				existingIdToModelMap.remove(newModel.getId());
			}
		}
		
		/**
		 * Report any remaining existing models as removed because they were not found in the MetadataConfiguration.
		 */
		Iterator modelsToDelete = existingIdToModelMap.values().iterator();
		while (modelsToDelete.hasNext())
		{
			MetadataModelEntity modelToDelete = (MetadataModelEntity)modelsToDelete.next();
		
			if (log.isDebugEnabled())
			{
				log.debug("Deleting model, ID = " + modelToDelete.getModel().getId());
			}
			Object[] args = new Object[] { modelToDelete.getModel().getId().asString()};
			addValidationMessage(1002, MetadataValidationMessage.Severity.INFO, args, messages);
		}
	}

	/**
	 * The message text is looked up with the ID turned into a string, e.g. 1000 becomes "1000".
	 * When args is null, no parameters are set on the message.
	 */
	private void addValidationMessage(int messageId,
									  MetadataValidationMessage.Severity severity, 
									  Object[] args,
									  List<MetadataValidationMessage> messages)
	{
		MetadataValidationMessage message = new MetadataValidationMessage(messageId, 
																		  MetadataValidationMessage.getString(messageId + ""),
																		  severity);
		if(args != null)
		{
			message.setMessageParams(args);
		}
		
		messages.add(message);
	}
	
	private void processModelCategoryMap(MetadataModelCategoryMap[] modelCategoryMapToApply, 
									     StorageContext storageContext,
									     List<MetadataValidationMessage> messages) 
		throws BaseTeamsException
	{
		/**
		 * Get list of existing model category map entities.
		 */
		Map<ModelCategoryMapId, MetadataModelCategoryMapEntity> existingMapEntities = MetadataEntityStorageManager.getInstance().retrieveIdToModelCategoryMap(storageContext);
		
		/*
		 * For each model category map:
		 * 1) Report it as added if no map entity exists
		 * 2) Otherwise remove it from the existing entities so it isn't reported as removed
		 */
		for (MetadataModelCategoryMap modelCategoryMap : modelCategoryMapToApply)
		{
			// The lookup uses the model/category pair as the key. A mapping can only be added or
			// removed, never updated, so there is no comparison step.
			MetadataModelCategoryMapEntity modelCategoryMapEntity = existingMapEntities.get(modelCategoryMap.getModelCategoryMapId());
			if(modelCategoryMapEntity == null)
			{
				Object[] args = new Object[] { modelCategoryMap.getModelCategoryMapId().getModelId(), modelCategoryMap.getModelCategoryMapId().getCategoryId()};
				addValidationMessage(1020, MetadataValidationMessage.Severity.INFO, args, messages);
			}
			else
			{
				existingMapEntities.remove(modelCategoryMap.getModelCategoryMapId());
			}
		}
		
		for (MetadataModelCategoryMapEntity entityToDelete : existingMapEntities.values())
		{
			if(log.isDebugEnabled())
			{
				log.debug("Deleting model category map , ID = " + entityToDelete.getModelCategoryMapId().getModelId() +
						" " + entityToDelete.getModelCategoryMapId().getCategoryId() );
				
			}
			Object[] args = new Object[] { entityToDelete.getModelCategoryMapId().getModelId(), entityToDelete.getModelCategoryMapId().getCategoryId()};
			addValidationMessage(1022, MetadataValidationMessage.Severity.INFO, args, messages);
		}
	}
	
	
	
	private void processCategories(MetadataCategory[] categoriesToApply,
							 	   StorageContext storageContext,
							 	   List<MetadataValidationMessage> messages) 
				 		throws BaseTeamsException
	{
		/**
		 * Create a map using the ID as the key and the metadata 
		 * category entity itself as the value.  For easy searching.
		 */
		Map existingCategoryMap = MetadataEntityStorageManager.getInstance().retrieveAllCategoriesWithoutFields(storageContext);
	
		/*
		 * Loop through categories in the MetadataConfiguration object.  If the category exists
		 * in the database, report it as updated if it differs, and remove it from our collection
		 * of existing categories (so it isn't reported as removed later). If the category is not in the 
		 * database, report it as added.
		 */
		for (MetadataCategory metadataCategory : categoriesToApply) 
		{
			

			// Categories are compared by name only, through metadataCategoriesDiffer.
			MetadataCategoryEntity categoryEntity = (MetadataCategoryEntity)existingCategoryMap.get(metadataCategory.getId());
			if (categoryEntity == null)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Adding new category, ID = " + metadataCategory.getId());
				}
				
				Object[] args = new Object[] { metadataCategory.getId().asString()};
				addValidationMessage(1010, MetadataValidationMessage.Severity.INFO, args, messages);
			}
			else
			{
				if(metadataCategoriesDiffer(categoryEntity.getCategory(), metadataCategory))
				{
					if (log.isDebugEnabled())
					{
						log.debug("Updating category, ID = " + metadataCategory.getId());
					}
					
					Object[] args = new Object[] { metadataCategory.getId().asString()};
					addValidationMessage(1011, MetadataValidationMessage.Severity.INFO, args, messages);
				}			
				existingCategoryMap.remove(metadataCategory.getId());				
			}			
		}

		Iterator categoriesToDelete = existingCategoryMap.values().iterator();
		while (categoriesToDelete.hasNext())
		{
			MetadataCategoryEntity entityToDelete = (MetadataCategoryEntity)categoriesToDelete.next();
		
			if (log.isDebugEnabled())
			{
				log.debug("Deleting category, ID = " + entityToDelete.getCategory().getId());
			}
			Object[] args = new Object[] { entityToDelete.getCategory().getId().asString()};
			addValidationMessage(1012, MetadataValidationMessage.Severity.INFO, args, messages);
		}
	}
	
	private void processMetadataFields(List<String> fieldIds,
									   MetadataField[] metadataFieldsToApply,
									   StorageContext storageContext,
									   List<MetadataValidationMessage> messages) 
			throws BaseTeamsException
	{
		/*
		 *  Get map of all existing metadata fields.
		 */
		Map existingFieldsMap = MetadataEntityStorageManager.getInstance().retrieveAllFieldIdToEntityMap(storageContext);

		/* 
		 * For each field sent in from the UI, see if it exists in the database.
		 * If so, report it as updated if it differs and remove the field from our
		 * map of all fields.  If not, report it as added.
		 */
		for (MetadataField metadataField : metadataFieldsToApply)
		{
			// Existing fields are keyed by field ID. Removal below uses the entity ID, so the two
			// must match or a field found here will also be reported as deleted.
			MetadataFieldEntity metadataFieldEntity = (MetadataFieldEntity)existingFieldsMap.get(metadataField.getId());
			
			// add the field to the list
			fieldIds.add(metadataField.getId().asString());
			
			if (metadataFieldEntity == null)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Adding new field, ID = " + metadataField.getId());
				}
				
				Object[] args = new Object[] { metadataField.getId().asString()};
				addValidationMessage(1030, MetadataValidationMessage.Severity.INFO, args, messages);
			}
			else
			{
				if (metadataFieldsDiffer(metadataFieldEntity.getMetadataField(), metadataField))
				{
					if (log.isDebugEnabled())
					{
						log.debug("Updating field, ID = " + metadataField.getId());
					}
					
					Object[] args = new Object[] { metadataFieldEntity.getMetadataField().getId().asString()};
					addValidationMessage(1031, MetadataValidationMessage.Severity.INFO, args, messages);
					
				}
				
				existingFieldsMap.remove(metadataFieldEntity.getEntityId());				
			}
		}
		
		/**
		 * Report any remaining existing fields as removed because they were not found in the MetadataConfiguration.
		 */
		Iterator fieldsToDelete = existingFieldsMap.values().iterator();
		while (fieldsToDelete.hasNext())
		{
			MetadataFieldEntity fieldEntityToDelete = (MetadataFieldEntity)fieldsToDelete.next();

			if (log.isDebugEnabled())
			{
				log.debug("Deleting field, ID = " + fieldEntityToDelete.getMetadataField().getId());
			}
			Object[] args = new Object[] { fieldEntityToDelete.getMetadataField().getId().asString()};
			addValidationMessage(1032, MetadataValidationMessage.Severity.INFO, args, messages);
			
			// A field being deleted gets an extra warning when searches still use it. Tabular
			// fields get 703 and the others get 702.
			if(isFieldUsedInSearches(fieldEntityToDelete.getMetadataField().getId())) {
				/* if field is a tabular field then use different message */
				if(fieldEntityToDelete.getMetadataField().isTabular()){
					Object[] args2 = new Object[] { fieldEntityToDelete.getMetadataField().getId().asString() };
					addValidationMessage(
							703, 
							MetadataValidationMessage.Severity.WARNING, args2, messages);
				} else {
					Object[] args2 = new Object[] { fieldEntityToDelete.getMetadataField().getId().asString() };
					addValidationMessage(
							702, 
							MetadataValidationMessage.Severity.WARNING, args2, messages);
				}
				
			}
		}
		
	}
	
	/**
	 * 
	 * @param fieldId the metadata field to look for
	 * @return true if metadata field is used by any searches. Else false.
	 */
	public boolean isFieldUsedInSearches(TeamsIdentifier fieldId) {
		
		List<SearchConfiguration> searchConfigurations = null;
		List<Search> searches = null;
		
		// A null session means executeTask has not run, or ran with no session. The method then
		// reports "not used" instead of failing.
		if(this.session == null){
			log.warn("isFieldUsedInSearches>>Since Session is passed as null, method doesn't proceed further");
			return false;
		}
		
		try{
			 
		        // The nested tasks run in their own read-only StorageContext, not the one passed
		        // to executeTask.
		        StorageContext context = new StorageContext();
		        context.setReadOnlyMode(true);
			 
		        TaskRequest request = new TaskRequest(context);
		        TaskResult result;
		        
		        RetrieveSearchConfigurationListByFieldIdTask retrieveSearchConfigurationListByFieldIdTask = 
									        			   new RetrieveSearchConfigurationListByFieldIdTask (fieldId, false);
		        // Search configurations are checked first. A hit returns at once, so saved
		        // searches are queried only when no configuration uses the field.
		        result = retrieveSearchConfigurationListByFieldIdTask.execute(request,this.session);
			    searchConfigurations = (List<SearchConfiguration>) result.getResultObject();
			    
			    if(searchConfigurations != null && searchConfigurations.size() > 0){
			    	return true;
			    }
			    
			    RetrieveSavedSearchListByFieldIdTask retrieveSavedSearchListByFieldIdTask = 
			    		   							new RetrieveSavedSearchListByFieldIdTask (fieldId, "fixed", false);
			    result = retrieveSavedSearchListByFieldIdTask.execute(request,this.session);
			    searches = (List<Search>) result.getResultObject();
			    
			    if(searches != null && searches.size() > 0){
			    	return true;
			    }
			 
		}catch(BaseTeamsException bte){
			log.error("Error while searching using field : "+fieldId.asString());
			return false;
		}
		
		return false;
	}
	
	/**
	 * Tables and their fields are handled together here, because tabular fields are not part of
	 * the scalar field map and would otherwise count as deleted.
	 */
	private void processMetadataTables(List<String> fieldIds, 
											  MetadataTable[] metadataTablesToApply,
											  StorageContext storageContext,
											  List<MetadataValidationMessage> messages) throws BaseTeamsException
	{
		// load all table and table fields 
		Map existingTableMap = MetadataEntityStorageManager.getInstance().retrieveAllMetadataTableAndFieldEntitiesMap(storageContext);
		
		
		/* 
		 *  tables/tabular fields which are currently being used for searching
		 */
		List<TeamsIdentifier> searchableMetadataTables = new ArrayList<TeamsIdentifier>();
		
		/*
		 * For each table sent in from the UI, see if it exists in the database.
		 * If so, report it as updated if it differs and remove the table from our
		 * map of all tables.  If not, report it as added.
		 */
		for (MetadataTable metadataTable : metadataTablesToApply)
		{
			MetadataTableEntity metadataTableEntity = (MetadataTableEntity) existingTableMap.get(metadataTable.getId());
			if (metadataTableEntity == null)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Adding new Table, ID = " + metadataTable.getId());
				}
				
				Object[] args = new Object[] { metadataTable.getId().asString()};
				addValidationMessage(1040, MetadataValidationMessage.Severity.INFO, args, messages);
				
				// get all the table fields and process them accordingly
				MetadataTableField[] metadataTableFields = metadataTable.getTableFields();
				// Every field of a new table is reported as added (1043), even when it also gets
				// the 1046 duplicate error.
				for (MetadataTableField metadataTableField : metadataTableFields)
				{

					if (log.isDebugEnabled())
					{
						log.debug("Adding new Table Field, ID = " + metadataTableField.getId());
					}
					
					// check if tabular field name is unique
					if(fieldIds.contains(metadataTableField.getId().asString()))
					{
						Object[] fieldArgs = new Object[] { metadataTableField.getId().asString(), metadataTable.getId().asString()};
						addValidationMessage(1046, 
						 					 MetadataValidationMessage.Severity.ERROR, 
						 					 fieldArgs, 
						 					 messages);
					}
					else
					{
						fieldIds.add(metadataTableField.getId().asString());
					}
					
					Object[] fieldArgs = new Object[] { metadataTableField.getId().asString()};
					addValidationMessage(1043, MetadataValidationMessage.Severity.INFO, fieldArgs, messages);					
				}
				
			} else 
			{
				/*
				 * MTF have been spearated from Metadata Fields,
				 * so special logic must be used to process 
				 * otherwise these will be picked up as having been deleted
				 */
				if  (metadataTablesDiffer(metadataTableEntity.getTable(), metadataTable))
				{						
					if (log.isDebugEnabled())
					{
						log.debug("Updating table, ID = " + metadataTable.getId());
					}
					
					Object[] args = new Object[] { metadataTable.getId().asString()};
					addValidationMessage(1041, MetadataValidationMessage.Severity.INFO, args, messages);
					
				}
				
				MetadataTableField[] metadataTableFields = metadataTable.getTableFields();
				MetadataTableField[] existingMetadataTableFields = metadataTableEntity.getTable().getTableFields();
				
				// convert list to hash map for faster lookup
				Map<TeamsIdentifier, MetadataTableField> existingTableFieldMap = new HashMap<TeamsIdentifier, MetadataTableField>(existingMetadataTableFields.length, 1.0f);
				for(MetadataTableField metadataTableField :  existingMetadataTableFields)
				{
					existingTableFieldMap.put(metadataTableField.getId(), metadataTableField);
				}
				
				// process metadata table fields second, we don't want them to be wiped.
				for(MetadataTableField metadataTableField :  metadataTableFields)
				{
					// check if tabular field name is unique
					if(fieldIds.contains(metadataTableField.getId().asString()))
					{
						Object[] fieldArgs = new Object[] { metadataTableField.getId().asString(), metadataTable.getId().asString()};
						addValidationMessage(1046, 
						 							  MetadataValidationMessage.Severity.ERROR, 
						 							  fieldArgs, 
						 							  messages);
					}
					else
					{
						fieldIds.add(metadataTableField.getId().asString());
					}
					
					// get a matching table field
					MetadataTableField existingTableField = existingTableFieldMap.get(metadataTableField.getId());
					
					if (existingTableField == null)
					{
						if (log.isDebugEnabled())
						{
							log.debug("Adding table field, ID = " + metadataTableField.getId());
						}
						
						Object[] fieldArgs = new Object[] { metadataTableField.getId().asString()};
						addValidationMessage(1043, MetadataValidationMessage.Severity.INFO, fieldArgs, messages);
					}
					else
					{
						// Refetch
						MetadataTableField existingField = existingTableFieldMap.get(metadataTableField.getId());
						
						if(metadataTableFieldsDiffer(existingField, metadataTableField))
						{
							if (log.isDebugEnabled())
							{
								log.debug("Updating table field, ID = " + metadataTableField.getId());
							}
							
							Object[] fieldArgs = new Object[] { metadataTableField.getId().asString()};
							addValidationMessage(1044, MetadataValidationMessage.Severity.INFO, fieldArgs, messages);
						}
						// if field currently is used in searches
						// and we are trying to 
						// make it non searchable
						if(metadataTableField.isSearchable() == false)
						{
							if(isFieldUsedInSearches(metadataTableField.getId()))
					    	{
								Object[] args = new Object[]{ metadataTableField.getId()};
								addValidationMessage(705, MetadataValidationMessage.Severity.WARNING, args, messages);
								searchableMetadataTables.add(metadataTableEntity.getEntityId());
					    	}
						}
						
						// Only matched fields are removed. Unmatched existing fields stay in the
						// map for the deletion loop below.
						existingTableFieldMap.remove(metadataTableField.getId());
					}
				}
				
				/**
				 * Now process table fields to delete
				 */
				for (MetadataTableField tableFieldToDelete : existingTableFieldMap.values())
				{
					if (log.isDebugEnabled())
					{
						log.debug("Deleting table field, ID = " + tableFieldToDelete.getId());
					}
					Object[] fieldArgs = new Object[] { tableFieldToDelete.getId().asString()};
					addValidationMessage(1045, MetadataValidationMessage.Severity.INFO, fieldArgs, messages);
					
					if(isFieldUsedInSearches(tableFieldToDelete.getId()))
					{
						/* if field is a tabular field then use different message */
						if(tableFieldToDelete.isTabular()){
							Object[] args2 = new Object[] { tableFieldToDelete.getId().asString() };
							addValidationMessage(
									703, 
									MetadataValidationMessage.Severity.WARNING, args2, messages);
						} else {
							Object[] args2 = new Object[] { tableFieldToDelete.getId().asString() };
							addValidationMessage(
									702, 
									MetadataValidationMessage.Severity.WARNING, args2, messages);
						}
						
						searchableMetadataTables.add(metadataTableEntity.getEntityId());
					}
				}
				
				// remove this table as we have delt with it
				existingTableMap.remove(metadataTableEntity.getEntityId());
				
			}
		}
		
		/**
		 * Report any remaining existing tables as removed because they were not found in the MetadataConfiguration.
		 */
		Iterator tablesToDelete = existingTableMap.values().iterator();
		while (tablesToDelete.hasNext())
		{
			MetadataTableEntity tableEntityToDelete = (MetadataTableEntity)tablesToDelete.next();
			
			MetadataTableField[] tableFieldsToDelete = tableEntityToDelete.getTable().getTableFields();
			
			// Deleting a whole table also reports each of its fields as deleted (1045), before the
			// table itself (1042).
			for(MetadataTableField tableFieldToDelete : tableFieldsToDelete) 
			{
				if (log.isDebugEnabled())
				{
					log.debug("Deleting table field, ID = " + tableFieldToDelete.getId());
				}
				Object[] fieldArgs = new Object[] { tableFieldToDelete.getId().asString()};
				addValidationMessage(1045, MetadataValidationMessage.Severity.INFO, fieldArgs, messages);
				
				if(isFieldUsedInSearches(tableFieldToDelete.getId()))
				{
					// Fields of a deleted table always get 703, with no tabular/non-tabular split,
					// unlike the other deletion paths.
					Object[] args2 = new Object[] { tableFieldToDelete.getId().asString() };
					addValidationMessage(
							703, 
							MetadataValidationMessage.Severity.WARNING, args2, messages);
					
					searchableMetadataTables.add(tableEntityToDelete.getEntityId());
				}
				
			}
			
			if (log.isDebugEnabled())
			{
				log.debug("Deleting table, ID = " + tableEntityToDelete.getTable().getId());
			}
			Object[] fieldArgs = new Object[] { tableEntityToDelete.getTable().getId().asString()};
			addValidationMessage(1042, MetadataValidationMessage.Severity.INFO, fieldArgs, messages);
			
			// Only tables whose fields were flagged by the loop above are still in this map, so
			// 706 follows from at least one 703 for the same table.
			if(searchableMetadataTables.contains(tableEntityToDelete.getEntityId()))
			{
				Object[] args = new Object[] { tableEntityToDelete.getEntityId()};
				addValidationMessage(
						706, 
						MetadataValidationMessage.Severity.WARNING, args, messages);
			}
		}
	}
	
	private void processCategoryFieldMap(MetadataCategoryFieldMap[] categoryFieldMapToApply, 
										 StorageContext storageContext,
										 List<MetadataValidationMessage> messages) 
										 
				 throws BaseTeamsException
	{
		/**
		 * Get list of existing category-field map entities.
		 */
		Map<CategoryFieldMapId, MetadataCategoryFieldMapEntity> existingMapEntities = MetadataEntityStorageManager.getInstance().retrieveIdToCategoryFieldMap(storageContext);
		
		/*
		 * For each category field map:
		 * 1) Report it as added if no map entity exists
		 * 2) Otherwise remove it from the existing entities so it isn't reported as removed
		 */
		for (MetadataCategoryFieldMap categoryFieldMap : categoryFieldMapToApply)
		{
			// Keyed by the category/field pair. As with model/category maps, a mapping can only be
			// added or removed.
			MetadataCategoryFieldMapEntity categoryFieldMapEntity = existingMapEntities.get(categoryFieldMap.getCategoryFieldMapId());
			if(categoryFieldMapEntity == null)
			{
				Object[] args = new Object[] { categoryFieldMap.getCategoryFieldMapId().getCategoryId(), categoryFieldMap.getCategoryFieldMapId().getFieldId()};
				addValidationMessage(1050, MetadataValidationMessage.Severity.INFO, args, messages);
			}
			else
			{
				existingMapEntities.remove(categoryFieldMap.getCategoryFieldMapId());
			}
		}
		
		for (MetadataCategoryFieldMapEntity entityToDelete : existingMapEntities.values())
		{
			if(log.isDebugEnabled())
			{
				log.debug("Deleting category field map , ID = " + entityToDelete.getCategoryFieldMapId().getCategoryId() +
						" " + entityToDelete.getCategoryFieldMapId().getFieldId() );
				
			}
			Object[] args = new Object[] { entityToDelete.getCategoryFieldMapId().getCategoryId(), entityToDelete.getCategoryFieldMapId().getFieldId()};
			addValidationMessage(1052, MetadataValidationMessage.Severity.INFO, args, messages);
		}
	}
	
	private void processLookupDomains(LookupDomain[] lookupDomainsToApply,
									  StorageContext storageContext,
									  Session hibernateSession,
									  List<MetadataValidationMessage> messages) 
				throws BaseTeamsException
	{
		/**
		 * Get current list of metadata field domains from the database.
		 */
		Map<TeamsIdentifier, MetadataFieldDomainEntity> existingDomainsMap = MetadataFieldDomainEntityStorageManager.getInstance().retrieveAllDomains(storageContext);
		
		/**
		 * Loop through all domains sent up from the client.  If the domain already 
		 * exists in the database, report it as updated if it differs.  Else, report it as added.
		 */
		for (LookupDomain lookupDomain : lookupDomainsToApply)
		{
			// Domains are keyed by domain ID. Any domain found is removed from the map, so the
			// ones left over are reported as deleted (1062).
			MetadataFieldDomainEntity existingDomainEntity = existingDomainsMap.get(lookupDomain.getDomainId());
			if(existingDomainEntity == null)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Adding new comain, ID = " + lookupDomain.getDomainId());
				}
				
				Object[] args = new Object[] { lookupDomain.getDomainId().asString()};
				addValidationMessage(1060, MetadataValidationMessage.Severity.INFO, args, messages);
			}
			else
			{
				if(lookupDomainsDiffer(existingDomainEntity.getDomain(), lookupDomain))
				{
					if (log.isDebugEnabled())
					{
						log.debug("Updating domain, ID = " + lookupDomain.getDomainId());
					}
					
					Object[] args = new Object[] { lookupDomain.getDomainId().asString()};
					addValidationMessage(1061, MetadataValidationMessage.Severity.INFO, args, messages);
				}		
				existingDomainsMap.remove(lookupDomain.getDomainId());
			}
		}
		
		/**
		 * Report any remaining existing domains as removed because they were not found in the MetadataConfiguration.
		 */	
		for(MetadataFieldDomainEntity metadataFieldDomainEntity: existingDomainsMap.values()){
			if (log.isDebugEnabled())
			{
				log.debug("Deleting domain, ID = " + metadataFieldDomainEntity.getDomain().getDomainId());
			}

			Object[] args = new Object[] { metadataFieldDomainEntity.getDomain().getDomainId().asString()};
			addValidationMessage(1062, MetadataValidationMessage.Severity.INFO, args, messages);
		}
	}
	
	private void processCascadingGroups(CascadingGroup[] cascadingGroupsToApply,
										StorageContext storageContext,
										Session hibernateSession,
										List<MetadataValidationMessage> messages) 
				throws BaseTeamsException
	{
		/**
		 * Get current list of metadata Cascading Groups from the database.
		 */
		Map<TeamsIdentifier, CascadingGroupEntity> existingCascadingGroupMap = CascadingGroupEntityStorageManager.getInstance().retrieveAllCascadingGroups(false, storageContext);
		
		// If either side is null, this step returns without adding any cascading group messages,
		// not even deletions.
		if(cascadingGroupsToApply == null || existingCascadingGroupMap == null){
			return;
		}
		
		/**
		 * Loop through all cascading groups sent up from the client.  If the group already 
		 * exists in the database, report it as updated if it differs.  Else, report it as added.
		 */
		for (CascadingGroup cascadingGroup : cascadingGroupsToApply)
		{
			CascadingGroupEntity existingCascadingGroupEntity = existingCascadingGroupMap.get(cascadingGroup.getId());
			if(existingCascadingGroupEntity == null)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Adding new cascading group, ID = " + cascadingGroup.getId());
				}
				
				Object[] args = new Object[] { cascadingGroup.getId().asString()};
				addValidationMessage(1060, MetadataValidationMessage.Severity.INFO, args, messages);
			}
			else
			{
				// The comparison rule for cascading groups lives in MetadataAdminUtils, not in
				// this class.
				if(MetadataAdminUtils.getInstance().cascadingGroupsDiffer(existingCascadingGroupEntity.getGroup(), cascadingGroup))
				{
					if (log.isDebugEnabled())
					{
						log.debug("Updating cascading group, ID = " + cascadingGroup.getId());
					}
					
					Object[] args = new Object[] { cascadingGroup.getId().asString()};
					addValidationMessage(1061, MetadataValidationMessage.Severity.INFO, args, messages);
				}		
				existingCascadingGroupMap.remove(cascadingGroup.getId());
			}
		}
		
		/**
		 * Report any remaining existing cascading groups as removed because they were not found in the MetadataConfiguration.
		 */	
		for(CascadingGroupEntity cascadingGroupEntity: existingCascadingGroupMap.values()){
			if (log.isDebugEnabled())
			{
				log.debug("Deleting domain, ID = " + cascadingGroupEntity.getGroup().getId());
			}

			Object[] args = new Object[] { cascadingGroupEntity.getGroup().getId().asString()};
			addValidationMessage(1062, MetadataValidationMessage.Severity.INFO, args, messages);
		}
	}

	/**
	 * The first argument is the stored model and the second is the incoming one. Only the name is
	 * compared, and only when the stored name is non-null, so a name set only on the incoming side
	 * is not reported.
	 */
	private boolean modelsDiffer(MetadataModel model1, 
								 MetadataModel model2)
	{
		boolean modelsDiffer = false;
		if ((model1.getName() != null && !model1.getName().equals(model2.getName())))
			modelsDiffer = true;
		return modelsDiffer;
	}
	/**
	 * Unlike the other comparisons, this one is symmetric for null. A null stored type against a
	 * non-null incoming type counts as a difference.
	 */
	private boolean modelsTypeDiffer(MetadataModel model1, 
			 MetadataModel model2)
	{
		boolean modelsDiffer = false;
		if ((model1.getObjectType() == null && model2.getObjectType() != null) || 
		    (model1.getObjectType() != null && !model1.getObjectType().equals(model2.getObjectType())))
			modelsDiffer = true;
		return modelsDiffer;
	}

	private boolean metadataFieldsDiffer(MetadataField metadataField1,
										 MetadataField metadataField2)
	{
		boolean fieldsDiffer = false;
		// Object properties count as different only when the stored (first) value is non-null and
		// not equal. A value present only on the incoming side goes unnoticed. Length and the
		// boolean flags are compared directly.
		if ((metadataField1.getColumnName() != null && !metadataField1.getColumnName().equals(metadataField2.getColumnName())) ||
			(metadataField1.getDataLength() != metadataField2.getDataLength()) ||
			(metadataField1.getDataType() != null && !metadataField1.getDataType().equals(metadataField2.getDataType())) ||
			(metadataField1.getDefaultValue() != null && !metadataField1.getDefaultValue().equals(metadataField2.getDefaultValue())) ||
			(metadataField1.getDescription() != null && !metadataField1.getDescription().equals(metadataField2.getDescription())) ||
			(metadataField1.getDomainId() != null && !metadataField1.getDomainId().equals(metadataField2.getDomainId())) ||
			(metadataField1.getEditType() != null && !metadataField1.getEditType().equals(metadataField2.getEditType())) ||
			(metadataField1.getExternalDatasourceId() != null && !metadataField1.getExternalDatasourceId().equals(metadataField2.getExternalDatasourceId())) ||
			(metadataField1.getInstructions() != null && !metadataField1.getInstructions().equals(metadataField2.getInstructions())) ||
			(metadataField1.getName() != null && !metadataField1.getName().equals(metadataField2.getName())) ||
			(metadataField1.getOptions() != null && !metadataField1.getOptions().equals(metadataField2.getOptions())) ||
			(metadataField1.getPrompt() != null && !metadataField1.getPrompt().equals(metadataField2.getPrompt())) ||
			(metadataField1.getTableName() != null && !metadataField1.getTableName().equals(metadataField2.getTableName())) ||
			(metadataField1.getValidationRule() != null && !metadataField1.getValidationRule().equals(metadataField2.getValidationRule())) ||
			(metadataField1.getSearchableScopeId() != null && !metadataField1.getSearchableScopeId().equals(metadataField2.getSearchableScopeId())) ||
			(metadataField1.isDisplayable() != metadataField2.isDisplayable()) ||
			(metadataField1.isDomained() != metadataField2.isDomained()) ||
			(metadataField1.isEditable() != metadataField2.isEditable()) ||
			(metadataField1.isEnabled() != metadataField2.isEnabled()) ||
			(metadataField1.isExternal() != metadataField2.isExternal()) ||
			(metadataField1.isRequired() != metadataField2.isRequired()) ||
			(metadataField1.isSearchable() != metadataField2.isSearchable()) ||
			(metadataField1.isSortable() != metadataField2.isSortable())  ||
			(metadataField1.getRestrictionId() != null && !metadataField1.getRestrictionId().equals(metadataField2.getRestrictionId())) ||
		    (metadataField1.getCascadingGroupId() != null && !metadataField1.getCascadingGroupId().equals(metadataField2.getCascadingGroupId())))
		{
			fieldsDiffer = true;
		}
		return fieldsDiffer;
	}
	
	private boolean metadataCategoriesDiffer(MetadataCategory category1,
										 	 MetadataCategory category2)
	{
		boolean categoriesDiffer = false;
		// The name is the only category property compared, and a null stored name never counts as
		// a change.
		if ((category1.getName() != null && !category1.getName().equals(category2.getName())))
			categoriesDiffer = true;
		return categoriesDiffer;
	}
	
	private boolean lookupDomainsDiffer(LookupDomain lookupDomain1,
									    LookupDomain lookupDomain2)
	{
		boolean domainsDiffer = false;
		// Same one-sided null rule as the field comparison. The first argument is the stored
		// domain.
		if ((lookupDomain1.getDatatype() != null && !lookupDomain1.getDatatype().equals(lookupDomain2.getDatatype())) ||
			(lookupDomain1.getImplementationClass() != null && !lookupDomain1.getImplementationClass().equals(lookupDomain2.getImplementationClass())) ||
			(lookupDomain1.getName() != null && !lookupDomain1.getName().equals(lookupDomain2.getName())) ||
			(lookupDomain1.getQuery() != null && !lookupDomain1.getQuery().equals(lookupDomain2.getQuery())) ||
			(lookupDomain1.getQueryDisplayColumnName() != null && !lookupDomain1.getQueryDisplayColumnName().equals(lookupDomain2.getQueryDisplayColumnName())) ||
			(lookupDomain1.getQueryJoinColumnName() != null && !lookupDomain1.getQueryJoinColumnName().equals(lookupDomain2.getQueryJoinColumnName())) ||
			(lookupDomain1.getQueryTableName() != null && !lookupDomain1.getQueryTableName().equals(lookupDomain2.getQueryTableName())))
			domainsDiffer = true;
		return domainsDiffer;
	}
	
	
	private boolean metadataTablesDiffer(MetadataTable table1,
										 MetadataTable table2)
	{
		boolean tablesDiffer = false;
		// Tables are compared by name only. Field-level changes are found separately through
		// metadataTableFieldsDiffer.
		if ((table1.getName() != null && !table1.getName().equals(table2.getName())))
		{
			tablesDiffer = true;
		}
		return tablesDiffer;
	}
	
	private boolean metadataTableFieldsDiffer(MetadataTableField tableField1,
			 	 							  MetadataTableField tableField2)
	{
		boolean tableFieldsDiffer = false;
		// Table fields use the same comparison as scalar fields, including its one-sided null
		// handling.
		if(metadataFieldsDiffer(tableField1, tableField2))
		{
			tableFieldsDiffer = true;
		}
		
		return tableFieldsDiffer;
	}
	


	/**
	 * Get the next legacy category id, one past the highest in use in the database.
	 */
	private long getNextLegacyCategoryId(Connection connection) throws BaseTeamsException
	{
		StringBuilder sql = new StringBuilder(50);
	    sql.append("select max(id) from col_categories");
	    // The result is the highest id in col_categories plus one, e.g. a highest id of 7 gives 8.
	    long id = JDBCUtil.runSqlGetLong(connection, sql.toString());
	    
	    //add 1 to get the next one free
	    return id + 1;
	}
	
	/**
	 * Get the next legacy model id, one past the highest in use in the database.
	 */
	private long getNextLegacyModelId(Connection connection) throws BaseTeamsException
	{
		StringBuilder sql = new StringBuilder(50);
	    sql.append("select max(id) from models");
	    // Same rule for models: a highest id of 41 gives 42.
	    long id = JDBCUtil.runSqlGetLong(connection, sql.toString());
	    
	    //add 1 to get the next one free
	    return id + 1;
	}
	
	/**
	 * Throw the correct type of base exception for a sql exception.
	 * @param e the underlying sql exception
	 * @param debugMsg
	 */
	private void throwSQLException(SQLException e, String debugMsg) throws BaseTeamsException
	{
		String msgId = "message.error.user.sql.exception";
		BaseTeamsException bte = new BaseTeamsException(msgId, debugMsg);
		// The SQL exception is attached as the cause so its stack trace survives inside the
		// BaseTeamsException.
		bte.initCause(e);
		throw bte;
	}

	private boolean isModelInUse(StorageContext storageContext,String modelId){
		
		boolean modelInUse = false;
		
		PreparedStatement modelQueryStatement = null;
		ResultSet modelUsageQueryResult = null;	
		
		// The model ID is bound as a parameter, not concatenated into the SQL text.
		String modelUsageQuery = "SELECT COUNT(*) FROM UOIS WHERE META_MODEL_ID = ?";

		try
		{
			Connection connection = storageContext.getJDBCConnection();
			
			modelQueryStatement = connection.prepareStatement(modelUsageQuery);
			modelQueryStatement.setString(1, modelId);
			modelUsageQueryResult = modelQueryStatement.executeQuery();
			while (modelUsageQueryResult.next()) {
				// The count is read as a string and parsed. COUNT(*) returns one row, so the loop
				// body runs once.
				String strCount = modelUsageQueryResult.getString(1);
				int count = Integer.parseInt(strCount);
				if(count > 0){
				   modelInUse = true;
				}
			}
 
		}
		catch (Exception e)
		{
			// Any failure, including a parse error, is logged, and the method then returns false.
			log.error("ERROR retrieving model usage: " + e);
		}
		finally
		{
			// The statement and result set are closed in every case, whether the query succeeded
			// or failed.
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(modelQueryStatement, modelUsageQueryResult);
		}
		
		return modelInUse;
		
	}

	
}

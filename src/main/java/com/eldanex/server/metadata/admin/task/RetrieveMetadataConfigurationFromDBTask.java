/*
 * Builds a complete MetadataConfiguration straight from the database and returns it as a task
 * result. executeTask reads the version row with plain JDBC, then fills the configuration's parts
 * one at a time: models, model-category and category-field maps, non-tabular fields, tables,
 * categories, cascading groups and lookup domains. The flat parts come from the
 * MetadataEntityStorageManager singleton, while cascading groups and domains come from nested
 * tasks run with the same request and session. The loadDomainValues flag decides how much domain
 * and cascading-group detail is fetched. Both storage managers' local caches are cleared at the
 * end, whether loading succeeds or fails.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataCategoryFieldMap;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataModelCategoryMap;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataCategoryEntity;
import com.eldanex.server.metadata.entity.MetadataCategoryFieldMapEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.entity.MetadataModelCategoryMapEntity;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.entity.MetadataTableEntity;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the Metadata Configuration from DB.
 */
public class RetrieveMetadataConfigurationFromDBTask extends TeamsTask<MetadataConfiguration> {
	
	private static final Log log = LogFactory.getLog(RetrieveMetadataConfigurationFromDBTask.class);
	
	/**
	 * Defaults to true, so a task built with the no-argument constructor loads domain values and
	 * full cascading groups; false selects the lighter variants in loadCascadingGroups and
	 * loadDomains.
	 */
	private boolean _loadDomainValues = true;


	public RetrieveMetadataConfigurationFromDBTask() {
		
	}

	public RetrieveMetadataConfigurationFromDBTask(boolean loadDomainValues) {
		_loadDomainValues = loadDomainValues;
	}
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// do nothing here.
	}


	@Override
	protected TaskResult<MetadataConfiguration> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	
		log.trace(">>executeTask()");
		try
		{
			MetadataConfiguration config = new MetadataConfiguration();
			
			// If no METADATA row exists in eldanex_version_info, both parts stay null and the
			// version reads "null.null".
			config.setVersion(retrieveVersionInfo(request.getStorageContext()));
			
			loadModels(request, config);
			
			loadModelCategoryMap(request, config);
	
			loadCategoryFieldMap(request, config);
			
			loadScalarFields(request, config);
			
			loadMetadataTables(request, config);
			
			loadCategories(request, config);
			
			loadCascadingGroups(request, session, config, _loadDomainValues);
			
			loadDomains(request, session, config, _loadDomainValues);
			
			// Serializing the whole configuration to XML is costly, so it only happens when debug
			// logging is on.
			if(log.isDebugEnabled())	{
				String xmlString = JaxbSerializationUtil.serializeObjectToString(config);
				log.debug("MetadataConfiguration XML = " + xmlString);
			}
			
			TaskResult<MetadataConfiguration> result = new TaskResult<MetadataConfiguration>();
			result.setResultObject(config);
			
			log.trace("<<executeTask()");
			
			return result;
		}
		finally
		{
			// Runs on success and on any exception, so entries cached while this run loaded data
			// do not outlive the run in either storage manager.
			MetadataEntityStorageManager.getInstance().clearLocalCache();
			MetadataFieldDomainEntityStorageManager.getInstance().clearLocalCache();
		}
	}

	/**
	 * Runs a nested RetrieveLookupDomainsTask with this task's request and session; its second
	 * argument passes on whether domain values are loaded.
	 */
	private void loadDomains(TaskRequest request, SecuritySession session, MetadataConfiguration config, boolean loadDomainValues) throws BaseTeamsException {
		
		// also get the domains and their values separately
		RetrieveLookupDomainsTask retrieveLookupDomainsTask = new RetrieveLookupDomainsTask(true, loadDomainValues);
		TaskResult lookupDomainResult =retrieveLookupDomainsTask.execute(request,session);
		List<LookupDomain> domains = (List<LookupDomain>) lookupDomainResult.getResultObject();
		// A null result leaves the configuration's lookup domains unset rather than setting an
		// empty array.
		if (domains != null) {
			config.setLookupDomains(domains.toArray(new LookupDomain[domains.size()]));
		}
	}

	private void loadCascadingGroups(TaskRequest request, SecuritySession session, MetadataConfiguration config, boolean loadDomainValues) throws BaseTeamsException {
		TeamsTask<Map<TeamsIdentifier, CascadingGroup>> task;
		
		// Without domain values, the task that skips group elements is used; otherwise the full
		// task gets true for both of its flags, since loadDomainValues is known to be true in that
		// branch.
		if(!loadDomainValues)
		{
			task = new RetrieveAllCasacdingGroupsWithoutElementsTask();
		}
		else
		{
			task = new com.eldanex.server.metadata.cascading.task.RetrieveAllCascadingGroupsTask(loadDomainValues, loadDomainValues);
		}
		TaskResult<Map<TeamsIdentifier, CascadingGroup>> cascadingGroupsResult= task.execute(request, session);
		Map<TeamsIdentifier, CascadingGroup> cascadingGroupIdMap = cascadingGroupsResult.getResultObject();
		// The array order follows the iteration order of the returned map's values, not any order
		// kept by the groups themselves.
		List<CascadingGroup> cascadingGroups = new ArrayList<CascadingGroup>(cascadingGroupIdMap.values());
	
		if (cascadingGroups !=  null) {
			config.setCascadingGroups(cascadingGroups.toArray(new CascadingGroup[cascadingGroups.size()]));
		}
	}

	private void loadCategories(TaskRequest request, MetadataConfiguration config) throws BaseTeamsException {
		// Categories are fetched without their fields; how fields belong to categories is carried
		// separately by the category-field map loaded earlier.
		Map categoryMap = MetadataEntityStorageManager.getInstance().retrieveAllCategoriesWithoutFields(request.getStorageContext());
		Collection categoryCollection = categoryMap.values();
		MetadataCategoryEntity []categoryEntities =(MetadataCategoryEntity[])categoryMap.values().toArray(new MetadataCategoryEntity[categoryCollection.size()]);
		MetadataCategory[] categories = new MetadataCategory[categoryEntities.length];
		// Unwraps each entity into its MetadataCategory; an empty map yields an empty array, not
		// null.
		for ( int i = 0; i < categoryEntities.length; i++) {
			categories[i] = categoryEntities[i].getCategory();
		}		
		config.setAllCategories(categories);
 	}

	private void loadMetadataTables(TaskRequest request, MetadataConfiguration config) throws BaseTeamsException {
		// Each table entity is unwrapped with getTable into an array of the same length and order.
		MetadataTableEntity metadataTableEntities[] = MetadataEntityStorageManager.getInstance().retrieveAllMetadataTableAndFieldEntities(request.getStorageContext());
		MetadataTable metadataTables[] = new MetadataTable[metadataTableEntities.length];
		for ( int i = 0; i < metadataTables.length; i++) {
			metadataTables[i] =  metadataTableEntities[i].getTable();
		}
		config.setAllMetadataTables(metadataTables);
	}

	private void loadScalarFields(TaskRequest request, MetadataConfiguration config) throws BaseTeamsException {
		// The map holds every field entity, scalar and tabular alike; only the map's values are
		// used.
		Map fieldIdToEntityMap = MetadataEntityStorageManager.getInstance().retrieveAllFieldIdToEntityMap(request.getStorageContext());

		List<MetadataField> allScalarFields = new ArrayList<MetadataField>();
		
		Iterator fieldIterator  = fieldIdToEntityMap.values().iterator();
		MetadataFieldEntity metadataFieldEntity;
		while (fieldIterator.hasNext()) {
			// Tabular fields are skipped; for example, a map of five fields with two tabular ones
			// gives an array of three.
			metadataFieldEntity = (MetadataFieldEntity)fieldIterator.next();
			// Load only the Scalar Fields, and not the Tabular fields.
			if (!metadataFieldEntity.getMetadataField().isTabular()) {
				allScalarFields.add(metadataFieldEntity.getMetadataField());
			}
		}
		MetadataField[] allScalarFieldArray = allScalarFields.toArray(new MetadataField[allScalarFields.size()]);
		config.setAllScalarMetadataFields(allScalarFieldArray);
 	}

	private void loadCategoryFieldMap(TaskRequest request, MetadataConfiguration config) throws BaseTeamsException {
		// Each entity's category id, field id and field sequence are copied into a plain
		// MetadataCategoryFieldMap at the same index, so the array has exactly one entry per
		// entity.
		List<MetadataCategoryFieldMapEntity> categoryFieldMapEntities = MetadataEntityStorageManager.getInstance().retrieveCategoryFieldMapEntities(request.getStorageContext());
		MetadataCategoryFieldMap[] categoryFieldMapArray = new MetadataCategoryFieldMap[categoryFieldMapEntities.size()];
		
		MetadataCategoryFieldMapEntity entity ;
		for(int i = 0; i < categoryFieldMapEntities.size(); i++) {
			entity = categoryFieldMapEntities.get(i);
			categoryFieldMapArray[i] = new MetadataCategoryFieldMap(entity.getCategoryId(), entity.getFieldId(), entity.getFieldSequence());
		}
				
		config.setMetadataCategoryFieldMap(categoryFieldMapArray);
	}

	private void loadModelCategoryMap(TaskRequest request, MetadataConfiguration config) throws BaseTeamsException {
		List<MetadataModelCategoryMapEntity> modelCategoryMapEntities = MetadataEntityStorageManager.getInstance().retrieveModelCategoryMapEntities(request.getStorageContext());
		MetadataModelCategoryMap[] modelCategoryMapArray = new MetadataModelCategoryMap[modelCategoryMapEntities.size()];
		
		MetadataModelCategoryMapEntity entity ;
		for(int i = 0; i < modelCategoryMapEntities.size(); i++) {
			entity = modelCategoryMapEntities.get(i);
			// The constructor takes the category id first and the model id second, then the
			// category sequence.
			modelCategoryMapArray[i] = new MetadataModelCategoryMap(entity.getCategoryId(), entity.getModelId(), entity.getCategorySequence());
		}
				
		config.setMetadataModelCategoryMap(modelCategoryMapArray);
	}

	private void loadModels(TaskRequest request, MetadataConfiguration config) throws BaseTeamsException {
		Map idToModelEntityMap = MetadataEntityStorageManager.getInstance().retrieveAllModelsWithoutCategories(request.getStorageContext());
		
		// Models are loaded without their categories; the link between them comes only from the
		// model-category map.
		MetadataModelEntity[] modelEntities = (MetadataModelEntity[])idToModelEntityMap.values().toArray(new MetadataModelEntity[idToModelEntityMap.values().size()]);
		MetadataModel[] models = new MetadataModel[modelEntities.length];
		
		for(int i = 0; i < models.length; i++ ) {
			models[i] = modelEntities[i].getModel();
		}
		config.setModels(models);
	}

	/**
	 * Joins the major and minor version with a dot; for example, a row holding 3 and 1 gives
	 * "3.1".
	 */
	private String retrieveVersionInfo(StorageContext storageContext) throws BaseTeamsException {
		String majorVersion = null;
		String minorVersion = null;;
		StringBuilder version = new StringBuilder();

		// Only the statement and result set are closed in the finally block; the connection
		// obtained here is not closed by this method.
		Connection connection = storageContext.getJDBCConnection();
		PreparedStatement versionStatement = null;
		ResultSet resultSet = null;
		try {
			String metadataVersionQuery = "Select major_version, minor_version from eldanex_version_info where component = ? ";
			
			versionStatement = connection.prepareStatement(metadataVersionQuery);
			// Selects the row whose component column is METADATA.
			versionStatement.setString(1, "METADATA");

			resultSet = versionStatement.executeQuery();
			// Only the first matching row is read; further rows are ignored.
			if (resultSet.next()) {
				majorVersion = resultSet.getString(1);
				minorVersion = resultSet.getString(2);
			}
		} catch (SQLException e) {
			// Replaces the SQLException with a BaseTeamsException, so callers see only that
			// exception type.
			throwSQLException(e, "Caught SQL Exception while loading metadata configuration version info.");
		} finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(versionStatement, resultSet);
		}

		// StringBuilder appends a null String as the text "null", which is why a missing row still
		// yields a string instead of failing.
		version.append(majorVersion).append(".").append(minorVersion);
		return version.toString();
	}

	/**
	 * Never returns normally; it always throws, with the SQL error attached as the cause.
	 */
	private void throwSQLException(SQLException e, String debugMsg) throws BaseTeamsException {
		// This message id is passed to BaseTeamsException together with the more detailed debug
		// message supplied by the caller.
		String msgId = "message.error.user.sql.exception";
		BaseTeamsException bte = new BaseTeamsException(msgId, debugMsg);
		bte.initCause(e);
		throw bte;

	}
}

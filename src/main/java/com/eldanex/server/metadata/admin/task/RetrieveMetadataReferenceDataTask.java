/*
 * Builds one MetadataReferenceData object by running a fixed series of loaders, each filling its
 * own property of that shared object. Four loaders run other tasks with the same request and
 * session: tables, lookup domain tables, cascading tables and field restrictions. Five loaders
 * read edit-permission entities through MetadataEntityStorageManager and unwrap them. The rest
 * read through MetadataAdminStorageManager and either copy objects or wrap plain names. A
 * BaseTeamsException from any loader ends the task, so a partly filled object is never returned.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.CategoryEditPermission;
import com.eldanex.metadata.DomainEditPermission;
import com.eldanex.metadata.ExtMetaDatasource;
import com.eldanex.metadata.MetaTableEditPermission;
import com.eldanex.metadata.MetadataFieldEditPermission;
import com.eldanex.metadata.ModelEditPermission;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.MetadataDatatype;
import com.eldanex.metadata.admin.MetadataEdittype;
import com.eldanex.metadata.admin.MetadataReferenceData;
import com.eldanex.metadata.admin.ModelObjectType;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;
import com.eldanex.server.metadata.entity.CategoryEditPermissionEntity;
import com.eldanex.server.metadata.entity.DomainEditPermissionEntity;
import com.eldanex.server.metadata.entity.MetaTableEditPermissionEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEditPermissionEntity;
import com.eldanex.server.metadata.entity.ModelEditPermissionEntity;
import com.eldanex.server.security.field.task.GetAllFieldRestrictionTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMetadataReferenceDataTask extends TeamsTask<MetadataReferenceData>
{
	/**
	 * Nothing is checked, because every loader reads only from the request's storage context and
	 * the session.
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		//nothing to validate
	}

	
	private static final Log log = LogFactory.getLog(RetrieveMetadataReferenceDataTask.class);

	
	
	/**
	 * The loaders are independent: each one writes a different property, so their order does not
	 * change the result. loadMetadataEdittypes is the only loader that needs neither the request
	 * nor the session.
	 */
	@Override
	protected TaskResult<MetadataReferenceData> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		MetadataReferenceData referenceData = new MetadataReferenceData();
		
		//load the list of database tables we can use for metadata
		loadDatabaseTables(request, session, referenceData);		
		
		loadLookupDomains(request, session, referenceData);
		loadCascadingTables(request, session, referenceData);
		
		loadMetadataDatatypes(request, referenceData);
		
		loadMetadataEdittypes(referenceData);
		
		loadExternalMetadataDatasources(request, referenceData);
		
		loadFieldEditPermissions(request, referenceData);
		
		loadCategoryEditPermissions(request, referenceData);
		
		loadModelEditPermissions(request, referenceData);
		
		loadMetaTableEditPermissions(request, referenceData);
		
		loadDomainEditPermissions(request, referenceData);
		
		loadFieldRestrictions(request, session, referenceData);
		
		loadModelObjectTypes(request, referenceData);
				
		// The result wraps the same object the loaders filled; properties whose loader found
		// nothing may be left unset.
		TaskResult<MetadataReferenceData> result = new TaskResult<MetadataReferenceData>();
		result.setResultObject(referenceData);
		log.trace("<<executeTask()");
		return result;
	}

	/**
	 * The list returned by GetAllFieldRestrictionTask is copied into an array by hand. A null or
	 * empty list leaves the fieldRestrictions property unset rather than setting an empty array.
	 */
	private void loadFieldRestrictions(TaskRequest request,
			SecuritySession session, MetadataReferenceData referenceData) throws BaseTeamsException
	{
		GetAllFieldRestrictionTask task = new GetAllFieldRestrictionTask();
		List<FieldRestriction> fieldRestrictionList = task
				.execute(request, session).getResultObject();
		if(fieldRestrictionList != null && fieldRestrictionList.size() > 0)
		{
			// The array length equals the list size, so the running index i ends exactly at the
			// last slot.
			FieldRestriction[] fieldRestrictionArray = new FieldRestriction[fieldRestrictionList.size()];
			int i  = 0;
			for(FieldRestriction aFieldRestriction: fieldRestrictionList)
			{
				fieldRestrictionArray[i++] = aFieldRestriction;
			}
			referenceData.setFieldRestrictions(fieldRestrictionArray);
		}
		
	}

	/**
	 * Reads meta-table edit permission entities through the request's storage context and stores
	 * the permission held by each entity, in list order. A null or empty list leaves the property
	 * unset. The next four permission loaders follow the same pattern.
	 */
	private void loadMetaTableEditPermissions(TaskRequest request,
			MetadataReferenceData referenceData) throws BaseTeamsException
	{
		List<MetaTableEditPermissionEntity> metaTableEditPermissionEntities = MetadataEntityStorageManager
				.getInstance().retrieveMetaTableEditPermissions(
						request.getStorageContext());
		if (metaTableEditPermissionEntities != null
				&& metaTableEditPermissionEntities.size() > 0)
		{
			MetaTableEditPermission[] metaTableEditPermissions = new MetaTableEditPermission[metaTableEditPermissionEntities
					.size()];
			int i = 0;
			for (MetaTableEditPermissionEntity metaTableEditPermissionEntity : metaTableEditPermissionEntities)
			{
				metaTableEditPermissions[i++] = metaTableEditPermissionEntity
						.getMetaTableEditPermission();
			}
			referenceData.setMetaTableEditPermissions(metaTableEditPermissions);
		}

	}

	/**
	 * Same pattern for model edit permissions: for example, three entities give a three-element
	 * array, and zero entities set nothing.
	 */
	private void loadModelEditPermissions(TaskRequest request,
			MetadataReferenceData referenceData) throws BaseTeamsException
	{
		List<ModelEditPermissionEntity> modelEditPermissionEntities = MetadataEntityStorageManager
				.getInstance().retrieveModelEditPermissions(
						request.getStorageContext());
		if (modelEditPermissionEntities != null
				&& modelEditPermissionEntities.size() > 0)
		{
			ModelEditPermission[] modelEditPermissions = new ModelEditPermission[modelEditPermissionEntities
					.size()];
			int i = 0;
			for (ModelEditPermissionEntity modelEditPermissionEntity : modelEditPermissionEntities)
			{
				modelEditPermissions[i++] = modelEditPermissionEntity
						.getModelEditPermission();
			}
			referenceData.setModelEditPermissions(modelEditPermissions);
		}

	}

	/**
	 * Same pattern for category edit permissions, read through the storage manager's
	 * retrieveCategorydEditPermissions.
	 */
	private void loadCategoryEditPermissions(TaskRequest request,
			MetadataReferenceData referenceData) throws BaseTeamsException
	{
		List<CategoryEditPermissionEntity> categoryEditPermissionEntities = MetadataEntityStorageManager
				.getInstance().retrieveCategorydEditPermissions(
						request.getStorageContext());
		if (categoryEditPermissionEntities != null
				&& categoryEditPermissionEntities.size() > 0)
		{
			CategoryEditPermission[] categoryEditPermissions = new CategoryEditPermission[categoryEditPermissionEntities
					.size()];
			int i = 0;
			for (CategoryEditPermissionEntity categoryEditPermissionEntity : categoryEditPermissionEntities)
			{
				categoryEditPermissions[i++] = categoryEditPermissionEntity
						.getCategoryEditPermission();
			}
			referenceData.setCategoryEditPermissions(categoryEditPermissions);
		}

	}

	/**
	 * Same pattern for field edit permissions; each entity yields the MetadataFieldEditPermission
	 * it holds.
	 */
	private void loadFieldEditPermissions(TaskRequest request,
			MetadataReferenceData referenceData) throws BaseTeamsException
	{
		List<MetadataFieldEditPermissionEntity> metadataFieldEditPermissionEntities = MetadataEntityStorageManager
				.getInstance().retrieveMetadataFieldEditPermissions(
						request.getStorageContext());
		if (metadataFieldEditPermissionEntities != null
				&& metadataFieldEditPermissionEntities.size() > 0)
		{
			MetadataFieldEditPermission[] metadataFieldEditPermissions = new MetadataFieldEditPermission[metadataFieldEditPermissionEntities
					.size()];
			int i = 0;
			for (MetadataFieldEditPermissionEntity metadataFieldEditPermissionEntity : metadataFieldEditPermissionEntities)
			{
				metadataFieldEditPermissions[i++] = metadataFieldEditPermissionEntity
						.getMetadataFieldEditPermission();
			}
			referenceData
					.setMetadataFieldEditPermissions(metadataFieldEditPermissions);
		}

	}
	
	/**
	 * Same pattern for domain edit permissions, unwrapping each entity into its
	 * DomainEditPermission.
	 */
	private void loadDomainEditPermissions(TaskRequest request, MetadataReferenceData referenceData) throws BaseTeamsException
	{
		List<DomainEditPermissionEntity> domainEditPermissionEntities = MetadataEntityStorageManager.getInstance().retrieveDomainEditPermissions(request.getStorageContext());
		if(domainEditPermissionEntities != null && domainEditPermissionEntities.size() > 0)
		{
			DomainEditPermission[] domainEditPermissions = new DomainEditPermission[domainEditPermissionEntities.size()];
			int i = 0;
			for(DomainEditPermissionEntity domainEditPermissionEntity : domainEditPermissionEntities)
			{
				domainEditPermissions[i++] = domainEditPermissionEntity.getDomainEditPermission();
			}
			referenceData.setDomainEditPermissions(domainEditPermissions);
		}
	}

	
	
	/**
	 * Unlike the permission loaders, this one passes the raw JDBC connection from the storage
	 * context and stores the datasource objects themselves, without unwrapping them.
	 */
	private void loadExternalMetadataDatasources(TaskRequest request,
			MetadataReferenceData referenceData) throws BaseTeamsException
	{
		List<ExtMetaDatasource> datasources = MetadataAdminStorageManager.getInstance().retrieveExternalMetadataDatasources(request.getStorageContext().getJDBCConnection());
		if(datasources != null && datasources.size() > 0)
		{
			ExtMetaDatasource[] datasourceArray = new ExtMetaDatasource[datasources.size()];
			// The array is sized to the list, so toArray fills it and returns that same array.
			datasourceArray = datasources.toArray(datasourceArray);
			referenceData.setExternalMetaDatasources(datasourceArray);
		}

	}

	
	
	
	/**
	 * Each edit-type name becomes a MetadataEdittype with only its name set. The property is set
	 * even when there are no names, and then it holds an empty array.
	 */
	private void loadMetadataEdittypes(MetadataReferenceData referenceData)
	{
		List<String> metadataEdittypes = MetadataAdminStorageManager.getInstance().retrieveMetadataEditTypes();
		MetadataEdittype[] metadataEdittypesArray = new MetadataEdittype[metadataEdittypes.size()];
		
		for(int i = 0; i < metadataEdittypes.size(); i++)
		{
			String edittypeName = metadataEdittypes.get(i);
			MetadataEdittype metadataEdittype = new MetadataEdittype();
			metadataEdittype.setName(edittypeName);
			metadataEdittypesArray[i] = metadataEdittype;
		}
		
		referenceData.setMetadataEdittypes(metadataEdittypesArray);
	}

	/**
	 * Each datatype name read over the JDBC connection becomes a MetadataDatatype with only its
	 * name set. The array is set even when it is empty, for example zero names give a zero-length
	 * array.
	 */
	private void loadMetadataDatatypes(TaskRequest request,
			MetadataReferenceData referenceData) throws BaseTeamsException
	{
		List<String> metadataDatatypes = MetadataAdminStorageManager.getInstance().retrieveMetadataDatatypes(request.getStorageContext().getJDBCConnection());
		MetadataDatatype[] datatypesArray = new MetadataDatatype[metadataDatatypes.size()];
		
		for(int i = 0; i < metadataDatatypes.size(); i++)
		{
			String datatypeName = metadataDatatypes.get(i);
			MetadataDatatype datatype = new MetadataDatatype();
			datatype.setName(datatypeName);
			datatypesArray[i] = datatype;
		}
		
		referenceData.setMetadataDatatypes(datatypesArray);
		
	}


	/**
	 * The nested task's result is raw, so its object is cast to a list of tables. Only a null
	 * result leaves the property unset; an empty list still sets an empty array.
	 */
	private void loadLookupDomains(TaskRequest request, SecuritySession session,
			MetadataReferenceData referenceData) throws BaseTeamsException
	{
		RetrieveLookupDomainTablesTask task = new RetrieveLookupDomainTablesTask();
		TaskResult lookupDomainsResult = task.execute(request,session);
		
		List<DatabaseTable> lookupDomainTables = (List<DatabaseTable> )lookupDomainsResult.getResultObject();
		if(lookupDomainTables != null)
		{
			referenceData.setLookupDomainTables(lookupDomainTables.toArray(new DatabaseTable[lookupDomainTables.size()]));
		}

		
	}

	/**
	 * Follows the same raw-result cast and null rule as loadLookupDomains, but runs
	 * RetrieveCascadingDomainTablesTask.
	 */
	private void loadCascadingTables(TaskRequest request, SecuritySession session,
			MetadataReferenceData referenceData) throws BaseTeamsException
	{
		RetrieveCascadingDomainTablesTask task = new RetrieveCascadingDomainTablesTask();
		TaskResult result = task.execute(request,session);
		
		List<DatabaseTable> cascadingTables = (List<DatabaseTable> )result.getResultObject();
		if(cascadingTables != null)
		{
			referenceData.setCascadingTables(cascadingTables.toArray(new DatabaseTable[cascadingTables.size()]));
		}
	}

	/**
	 * Load the list of database tables we can use for metadata
	 */
	private void loadDatabaseTables(TaskRequest request, SecuritySession session,
			MetadataReferenceData referenceData) throws BaseTeamsException
	{
		// The nested task runs with the same request and session; its constructor flag is passed
		// as true.
		RetrieveAllPotentialMetadataTablesTask task = new RetrieveAllPotentialMetadataTablesTask(true);
		TaskResult result = task.execute(request,session);
		
		List<DatabaseTable> tables = (List<DatabaseTable> )result.getResultObject();
		// As with the other task-backed loaders, an empty list still sets a zero-length array, and
		// only null leaves metadataTables unset.
		if(tables != null)
		{
			referenceData.setMetadataTables(tables.toArray(new DatabaseTable[tables.size()]));
		}
		
	}
	
	
	/**
	 * Each object-type name read over the JDBC connection becomes a ModelObjectType with only
	 * objectType set. The array is always set, and is empty when no names come back.
	 */
	private void loadModelObjectTypes(TaskRequest request,MetadataReferenceData referenceData) throws BaseTeamsException{
		
		List<String> modelObjectTypeNames = MetadataAdminStorageManager.getInstance().retrieveModelObjectTypes(request.getStorageContext().getJDBCConnection());
		ModelObjectType[] modelObjectTypesArray = new ModelObjectType[modelObjectTypeNames.size()];
		
		for(int i = 0; i < modelObjectTypeNames.size(); i++)
		{
			String objectType = modelObjectTypeNames.get(i);
			ModelObjectType modelObjectType = new ModelObjectType();
			modelObjectType.setObjectType(objectType);
			modelObjectTypesArray[i] = modelObjectType;
		}
		
		referenceData.setModelObjectTypes(modelObjectTypesArray);
	}
	
	
}

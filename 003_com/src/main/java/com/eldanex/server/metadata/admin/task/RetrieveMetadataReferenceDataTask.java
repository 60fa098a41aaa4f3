/*
 * Builds the reference data that metadata administration needs and returns it in one
 * MetadataReferenceData object, filling it through a fixed series of private loaders that each set
 * one part of it. The loaders draw on three sources: other tasks run with the same request and
 * session, permission entities from MetadataEntityStorageManager that are unwrapped into plain
 * permission objects, and string lists from MetadataAdminStorageManager that are wrapped into
 * small named objects. The only state they share is the reference data object passed to each
 * loader. Loaders given a null or empty list leave their part unset, except the string-list
 * loaders, which always set an array, possibly empty.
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

/**
 * This task gathers the reference data used by the metadata administration
 * (tables, domains, datatypes, edit types, edit permissions, field
 * restrictions and model object types).
 */
public class RetrieveMetadataReferenceDataTask extends TeamsTask<MetadataReferenceData>
{

	/** Logger instance */
    private static final Log log = LogFactory.getLog(RetrieveMetadataReferenceDataTask.class );
    
			
    /**
     * Holds no state of its own, so each execution builds a fresh reference data object and one
     * instance can be executed more than once.
     */
    public RetrieveMetadataReferenceDataTask()
	{

	}// end constructor

	 /* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters( TaskRequest request, 
												 SecuritySession session) throws BaseTeamsException
	{

	}// end validate request and parameters

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<MetadataReferenceData> executeTask( TaskRequest request,
															 SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		
		// The single object every loader below writes into; each loader calls a different setter,
		// so no loader overwrites another's data.
		MetadataReferenceData referenceData = new MetadataReferenceData();
		
		// Each loader only adds to the reference data, so their order does not change the result.
		// A BaseTeamsException from any loader leaves executeTask at once, so the later loaders
		// are skipped and no partly filled result is returned.
		loadDatabaseTables(request, session, referenceData);
		loadLookupDomains(request, session, referenceData);
		loadCascadingTables(request, session, referenceData);
		loadMetadataDatatypes(request, referenceData);
		// Takes no request because the edit type names are fetched without a storage context or
		// connection.
		loadMetadataEdittypes(referenceData);
		loadExternalMetadataDatasources(request, referenceData);
		loadFieldEditPermissions(request, referenceData);
		loadCategoryEditPermissions(request, referenceData);
		loadModelEditPermissions(request, referenceData);
		loadMetaTableEditPermissions(request, referenceData);
		loadDomainEditPermissions(request, referenceData);
		loadFieldRestrictions(request, session, referenceData);
		loadModelObjectTypes(request, referenceData);
		
		// The caller gets the reference data as the result object; no other result fields are set
		// here.
		TaskResult<MetadataReferenceData>  result = new TaskResult<MetadataReferenceData>();
		result.setResultObject(referenceData);
		
		log.trace("<<executeTask()");
		return result;
		
	}// end execute task



	/**
	 * Runs GetAllFieldRestrictionTask with this task's own request and session and copies its list
	 * result into an array. The result object is cast through a raw List, so its element type is
	 * not checked here.
	 */
	private void loadFieldRestrictions(	TaskRequest request,
										SecuritySession session,
										MetadataReferenceData referenceData) throws BaseTeamsException
	{
		//  GET THE FIELD RESTRICTION LIST
		GetAllFieldRestrictionTask task = new GetAllFieldRestrictionTask();
		List<FieldRestriction> fieldRestrictionList = (List) task.execute(request, session).getResultObject();
		// A null or empty list leaves the field restrictions unset on the reference data instead
		// of setting a zero-length array.
		if(fieldRestrictionList != null && fieldRestrictionList.size() > 0)
		{
			//  COPY THE LIST INTO AN ARRAY TO STORE IN THE REFERENCE DATA
			FieldRestriction[] fieldRestrictionArray = new FieldRestriction[fieldRestrictionList.size()];
			// Runs in step with the list, so a list of 3 restrictions fills indices 0, 1 and 2 and
			// the array is exactly full.
			int i = 0;
			for (FieldRestriction aFieldRestriction : fieldRestrictionList)
			{
				fieldRestrictionArray[i++] = aFieldRestriction;
			}
			referenceData.setFieldRestrictions(fieldRestrictionArray);
		}
	}

	/**
	 * Reads the meta table edit permission entities through the request's storage context and
	 * keeps only the permission object each entity wraps.
	 */
	private void loadMetaTableEditPermissions(TaskRequest request,
												MetadataReferenceData referenceData) throws BaseTeamsException
	{
		List<MetaTableEditPermissionEntity> metaTableEditPermissionEntities = MetadataEntityStorageManager.getInstance().
				retrieveMetaTableEditPermissions(request.getStorageContext());
		// As in the other permission loaders, a null or empty result leaves this part of the
		// reference data unset.
		if (metaTableEditPermissionEntities != null && metaTableEditPermissionEntities.size() > 0)
		{
			MetaTableEditPermission[] metaTableEditPermissions = new MetaTableEditPermission[metaTableEditPermissionEntities.size()];
			int i = 0;
			for (MetaTableEditPermissionEntity metaTableEditPermissionEntity : metaTableEditPermissionEntities)
			{
				// Stores the wrapped permission, not the entity, so no storage entity is placed in
				// the returned data.
				metaTableEditPermissions[i++] = metaTableEditPermissionEntity.getMetaTableEditPermission();
			}
			referenceData.setMetaTableEditPermissions(metaTableEditPermissions);
		}
		
	}

	/**
	 * Follows the same unwrap pattern as the meta table loader, here for model edit permissions.
	 */
	private void loadModelEditPermissions(	TaskRequest request,
											MetadataReferenceData referenceData) throws BaseTeamsException
	{
		List<ModelEditPermissionEntity> modelEditPermissionEntities = MetadataEntityStorageManager.getInstance().
				retrieveModelEditPermissions(request.getStorageContext());
		if (modelEditPermissionEntities != null && modelEditPermissionEntities.size() > 0)
		{
			ModelEditPermission[] modelEditPermissions = new ModelEditPermission[modelEditPermissionEntities.size()];
			int i = 0;
			for (ModelEditPermissionEntity modelEditPermissionEntity : modelEditPermissionEntities)
			{
				modelEditPermissions[i++] = modelEditPermissionEntity.getModelEditPermission();
			}
			referenceData.setModelEditPermissions(modelEditPermissions);
		}
	}

	/**
	 * Uses the storage manager's category permission query; the method name is called exactly as
	 * the storage manager spells it.
	 */
	private void loadCategoryEditPermissions(	TaskRequest request,
												MetadataReferenceData referenceData) throws BaseTeamsException
	{
		List<CategoryEditPermissionEntity> categoryEditPermissionEntities = MetadataEntityStorageManager.getInstance().
				retrieveCategorydEditPermissions(request.getStorageContext());
		if (categoryEditPermissionEntities != null && categoryEditPermissionEntities.size() > 0)
		{
			CategoryEditPermission[] categoryEditPermissions = new CategoryEditPermission[categoryEditPermissionEntities.size()];
			int i = 0;
			for (CategoryEditPermissionEntity categoryEditPermissionEntity : categoryEditPermissionEntities)
			{
				categoryEditPermissions[i++] = categoryEditPermissionEntity.getCategoryEditPermission();
			}
			referenceData.setCategoryEditPermissions(categoryEditPermissions);
		}
	}

	/**
	 * Unwraps field edit permission entities into MetadataFieldEditPermission objects in list
	 * order.
	 */
	private void loadFieldEditPermissions(	TaskRequest request,
											MetadataReferenceData referenceData) throws BaseTeamsException
	{
		List<MetadataFieldEditPermissionEntity> metadataFieldEditPermissionEntities = MetadataEntityStorageManager.getInstance().
				retrieveMetadataFieldEditPermissions(request.getStorageContext());
		if (metadataFieldEditPermissionEntities != null && metadataFieldEditPermissionEntities.size() > 0)
		{
			MetadataFieldEditPermission[] metadataFieldEditPermissions = new MetadataFieldEditPermission[metadataFieldEditPermissionEntities.size()];
			int i = 0;
			for (MetadataFieldEditPermissionEntity metadataFieldEditPermissionEntity : metadataFieldEditPermissionEntities)
			{
				metadataFieldEditPermissions[i++] = metadataFieldEditPermissionEntity.getMetadataFieldEditPermission();
			}
			referenceData.setMetadataFieldEditPermissions(metadataFieldEditPermissions);
		}
	}

	/**
	 * Unwraps domain edit permission entities the same way; null or empty leaves the domain
	 * permissions unset.
	 */
	private void loadDomainEditPermissions(	TaskRequest request,
											MetadataReferenceData referenceData) throws BaseTeamsException
	{
		List<DomainEditPermissionEntity> domainEditPermissionEntities = MetadataEntityStorageManager.getInstance().
				retrieveDomainEditPermissions(request.getStorageContext());
		if (domainEditPermissionEntities != null && domainEditPermissionEntities.size() > 0)
		{
			DomainEditPermission[] domainEditPermissions = new DomainEditPermission[domainEditPermissionEntities.size()];
			int i = 0;
			for (DomainEditPermissionEntity domainEditPermissionEntity : domainEditPermissionEntities)
			{
				domainEditPermissions[i++] = domainEditPermissionEntity.getDomainEditPermission();
			}
			referenceData.setDomainEditPermissions(domainEditPermissions);
		}
	}

	private void loadExternalMetadataDatasources(	TaskRequest request,
													MetadataReferenceData referenceData) throws BaseTeamsException
	{
		// Unlike the permission loaders, this query is given the JDBC connection taken from the
		// storage context rather than the context itself.
		List<ExtMetaDatasource> datasources = MetadataAdminStorageManager.getInstance().retrieveExternalMetadataDatasources(request.getStorageContext().
				getJDBCConnection());
		if (datasources != null && datasources.size() > 0)
		{
			ExtMetaDatasource[] datasourceArray = new ExtMetaDatasource[datasources.size()];
			// The array is sized to the list, so toArray fills it and returns that same array.
			datasourceArray = datasources.toArray(datasourceArray);
			referenceData.setExternalMetaDatasources(datasourceArray);
		}
		
	}

	/**
	 * Wraps each edit type name in a MetadataEdittype. The list is not checked for null, so an
	 * empty list still sets a zero-length array.
	 */
	private void loadMetadataEdittypes(MetadataReferenceData referenceData)
	{
		List<String> metadataEdittypes = MetadataAdminStorageManager.getInstance().retrieveMetadataEditTypes();

		// The array length comes from the list size, and the loop below fills every slot by index.
		MetadataEdittype[] metadataEdittypesArray = new MetadataEdittype[metadataEdittypes.size()];
		for ( int i = 0; i < metadataEdittypes.size(); i++)
		{
			String edittypeName = (String) metadataEdittypes.get(i);
			MetadataEdittype metadataEdittype = new MetadataEdittype();
			metadataEdittype.setName(edittypeName);
			metadataEdittypesArray[i] = metadataEdittype;
		}// end loop through edit types
		referenceData.setMetadataEdittypes(metadataEdittypesArray);
				
	}

	/**
	 * Wraps each datatype name from the JDBC query in a MetadataDatatype. For example, two names
	 * give a two-element array in the same order.
	 */
	private void loadMetadataDatatypes(	TaskRequest request,
										MetadataReferenceData referenceData) throws BaseTeamsException
	{
		List<String> metadataDatatypes = MetadataAdminStorageManager.getInstance().retrieveMetadataDatatypes(request.getStorageContext().
				getJDBCConnection());

		MetadataDatatype[] datatypesArray = new MetadataDatatype[metadataDatatypes.size()];
		for ( int i = 0; i < metadataDatatypes.size(); i++)
		{
			String datatypeName = (String) metadataDatatypes.get(i);
			MetadataDatatype datatype = new MetadataDatatype();
			datatype.setName(datatypeName);
			datatypesArray[i] = datatype;
		}// end loop through data types
		referenceData.setMetadataDatatypes(datatypesArray);
				
	}

	/**
	 * Runs RetrieveLookupDomainTablesTask with the same request and session. Only a null result is
	 * skipped, so an empty list sets a zero-length array, unlike the permission loaders.
	 */
	private void loadLookupDomains(	TaskRequest request,
									SecuritySession session,
									MetadataReferenceData referenceData) throws BaseTeamsException
	{
		TaskResult lookupDomainsResult = new RetrieveLookupDomainTablesTask().execute(request, session);
		List<DatabaseTable> lookupDomainTables = (List<DatabaseTable>)lookupDomainsResult.getResultObject();
		if(lookupDomainTables != null)
		{
			// Passing a sized array lets toArray fill it directly with the DatabaseTable entries.
			referenceData.setLookupDomainTables(lookupDomainTables.toArray(new DatabaseTable[lookupDomainTables.size()]));
		}
				
	}

	/**
	 * Load the tables that can be used as Transactional Metadata Cascading 
	 * Domains.
	 * 
	 * @param request
	 * @param session
	 * @param referenceData
	 * @throws BaseTeamsException
	 */
	private void loadCascadingTables(	TaskRequest request,
										SecuritySession session,
										MetadataReferenceData referenceData) throws BaseTeamsException
	{
		// Runs RetrieveCascadingDomainTablesTask and, like the lookup domain loader, skips only a
		// null result.
		TaskResult task = new RetrieveCascadingDomainTablesTask().execute(request, session);
		List<DatabaseTable> cascadingTables = (List<DatabaseTable>)task.getResultObject();
		if(cascadingTables != null)
		{
			referenceData.setCascadingTables(cascadingTables.toArray(new DatabaseTable[cascadingTables.size()]));
		}
		
	}

	/**
	 * Load the tables that can potentially act as Transactional Metadata
	 * tables. 
	 * 
	 * @param request
	 * @param session
	 * @param referenceData
	 * @throws BaseTeamsException
	 */
	private void loadDatabaseTables(	TaskRequest request,
										SecuritySession session,
										MetadataReferenceData referenceData) throws BaseTeamsException
	{
		// Runs RetrieveAllPotentialMetadataTablesTask; its DatabaseTable list becomes the metadata
		// tables array unless it is null.
		TaskResult task = new RetrieveAllPotentialMetadataTablesTask().execute(request, session);
		List<DatabaseTable> tables = (List<DatabaseTable>)task.getResultObject();
		if(tables != null)
		{
			referenceData.setMetadataTables(tables.toArray(new DatabaseTable[tables.size()]));
		}
		
	}

	/**
	 * Wraps each object type string from the JDBC query in a ModelObjectType through setObjectType
	 * rather than setName.
	 */
	private void loadModelObjectTypes(	TaskRequest request,
			MetadataReferenceData referenceData) throws BaseTeamsException
	{
		List<String> modelObjectTypes = MetadataAdminStorageManager.getInstance().
				retrieveModelObjectTypes(request.getStorageContext().getJDBCConnection());
		
		// Sized to the list, so every returned object type gets a slot and an empty list sets a
		// zero-length array.
		ModelObjectType[] metadataEdittypesArray = new ModelObjectType[modelObjectTypes.size()];
		for ( int i = 0; i < modelObjectTypes.size(); i++)
		{
			String objectType = (String) modelObjectTypes.get(i);
			ModelObjectType modelObjectType = new ModelObjectType();
			modelObjectType.setObjectType(objectType);
			metadataEdittypesArray[i] = modelObjectType;
		}// end loop through object types
		referenceData.setModelObjectTypes(metadataEdittypesArray);
	}
}

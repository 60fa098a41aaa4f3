package com.eldanex.server.metadata.inherited.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.metadata.inherited.InheritedMetadataFieldValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.metadata.inherited.entity.InheritedMetadataFieldValueEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolves the stored inherited field values into per-folder lists, filling each from one metadata
 * lookup per container type. The result maps folder id to the values the session may see.
 */
public class RetrieveInheritedMetadataValuesTask
		extends 
		TeamsTask<Map<TeamsIdentifier, List<InheritedMetadataFieldValue>>>
{
	private static final Log log = LogFactory
			.getLog(RetrieveInheritedMetadataValuesTask.class);

	/**
	 * Restriction ids the caller may see. Must not be null: it is read whenever a field has a
	 * restriction id.
	 */
	private List<TeamsNumberIdentifier> _restrictions = null;
	private List<InheritedMetadataFieldValueEntity> _mdList = null;
	private TaskRequest _thisRequest;
	private SecuritySession _thisSession;
	
	/**
	 * Folder id to its visible inherited values. Rebuilt on every run, so one instance is not
	 * meant to run concurrently.
	 */
	private Map<TeamsIdentifier, List<InheritedMetadataFieldValue>> _fieldMap = null;

	public RetrieveInheritedMetadataValuesTask(
			List<TeamsNumberIdentifier> restrictions,
			List<InheritedMetadataFieldValueEntity> mdList) {
		_restrictions = restrictions;
		_mdList = mdList;
	}
	
	@Override
	protected TaskResult<Map<TeamsIdentifier, List<InheritedMetadataFieldValue>>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		// Kept in fields because the nested metadata lookups and the restriction check read them
		// outside this method.
		_thisSession = session;
		_thisRequest = request;
		
		Map<TeamsIdentifier, List<AssetIdentifier>> containerTypeToAssetMap = new HashMap<TeamsIdentifier, List<AssetIdentifier>>();
		Map<TeamsIdentifier, List<TeamsIdentifier>> containerTypeToFieldMap = new HashMap<TeamsIdentifier, List<TeamsIdentifier>>();
		_fieldMap = new HashMap<TeamsIdentifier, List<InheritedMetadataFieldValue>>();

		//build the list of folder and fields to get their metadata
		List<AssetIdentifier> assetList = null;
		List<TeamsIdentifier> fieldList = null;
		for (InheritedMetadataFieldValueEntity inhField : _mdList)
		{
			// Folders and fields are grouped by container type so each type needs only one lookup.
			TeamsIdentifier containerTypeId = (inhField.getField().getField()
					.getContainerTypeId());
			TeamsIdentifier folderId = inhField.getId().getOriginatorId();
			String fieldName = inhField.getField().getField()
					.getCategoryFieldMapId().getFieldId();

			AssetIdentifier folderAssetId = new AssetIdentifier(
					folderId.asString());
			TeamsIdentifier fieldId = new TeamsIdentifier(fieldName);

			// add folder to list tied to this container type
			assetList = containerTypeToAssetMap.get(containerTypeId);
			if (assetList == null) {
				assetList = new ArrayList<AssetIdentifier>();
				containerTypeToAssetMap.put(containerTypeId, assetList);
			}
			// A folder or field seen again for the same type is added once, so two entries for one
			// folder yield one asset id, not two.
			if (!assetList.contains(folderAssetId)) {
				assetList.add(folderAssetId);
			}

			// add the field to the field list tied to this container type
			fieldList = containerTypeToFieldMap.get(containerTypeId);
			if (fieldList == null) {
				fieldList = new ArrayList<TeamsIdentifier>();
				containerTypeToFieldMap.put(containerTypeId, fieldList);
			}
			if (!fieldList.contains(fieldId)) {
				fieldList.add(fieldId);
			}

			// add the field value to the list tied to this folder id. then we will query for the metadata
			addInheritedFieldValueToMap(folderId, inhField);
		}// next field

		// retrieve the metadata for each set of folders and add to the map. one
		// request per container type

		for (TeamsIdentifier containerTypeId : containerTypeToAssetMap.keySet())
		{
			assetList = containerTypeToAssetMap.get(containerTypeId);
			fieldList = containerTypeToFieldMap.get(containerTypeId);
			
			retrieveAndMergeInheritedValues(assetList, fieldList);
			
		}// next container type

		// Folders with no visible values are absent from the map rather than mapped to an empty
		// list.
		return ContainerUtils.createTaskResult(_fieldMap);
	}

	private void retrieveAndMergeInheritedValues(List<AssetIdentifier> folderList, List<TeamsIdentifier> fieldIds)
	{
		//currently all folders within a container type will be looked up
		//if we want to narrow this down we can, in which case we would have to filter the result set
		Set<TeamsIdentifier> folderIdSet = _fieldMap.keySet();
		
		// Read on every call. Any value other than Y after trimming, including the default N,
		// hides tabular fields.
		String ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES = Preferences.getPreference(
				"WEB", "ADMIN", "ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES", "N");
		ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES = ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES.trim();
		boolean allowTabularFields = ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES.equalsIgnoreCase("Y");
		
		//make a request to get the metadata for the set of folders & fields
		try
		{		
			//all of the folders and fields of a specific folder type will go in here
			RetrieveMetadataTask retrieveMetadataTask = new RetrieveMetadataTask(
					folderList.toArray(new AssetIdentifier[0]),
					fieldIds.toArray(new TeamsIdentifier[0]));
			TaskResult<AssetIdMap<MetadataCollection>> taskResult = retrieveMetadataTask.execute(
					_thisRequest, _thisSession);

			AssetIdMap<MetadataCollection> metadataCollectionMap = taskResult
					.getResultObject();
			
			// process the folder keys and their metadata collection
			for (TeamsIdentifier folderId : folderIdSet)
			{
				AssetIdentifier folderUid = new AssetIdentifier(
						folderId.asString());
	
				MetadataCollection mc = metadataCollectionMap
						.getAssociatedObjectForAssetId(folderUid);
	
				if (mc != null)
				{
	
					// get value from the returned metadatacollection and set
					// the inherited metadata value
					List<InheritedMetadataFieldValue> inheritedValueList = (_fieldMap
							.get(folderId));
	
					List<InheritedMetadataFieldValue> emptyList = new ArrayList<InheritedMetadataFieldValue>();
					
							
					Map<String, MetadataTable> tableMap = new HashMap<String, MetadataTable>();
					// Fields missing from the returned collection keep whatever value the entity
					// carried.
					for (InheritedMetadataFieldValue inheritedValue : inheritedValueList) {
	
						TeamsIdentifier fieldId = inheritedValue.getId();
						MetadataField field = (MetadataField) mc
								.findElementById(fieldId);
	
						if (field == null) {
							continue;
						}//end if

						// The looked-up field is frozen before it goes into a table or lends its
						// value.
						MetadataUtils.makeElementObjectImmutable(field);
	
						// tabular check
	
						if ((field.isTabular() == true)
								&& (field instanceof MetadataTableField)) {
							// With tabular fields disallowed, the entry is dropped from the
							// folder's list rather than left without a value.
							if (!allowTabularFields) {
								emptyList.add(inheritedValue);
								continue;
							}
							MetadataTableField tmdField = (MetadataTableField) field;
							String tableName = tmdField.getTableName();
	
							MetadataTable tmdTable = tableMap.get(tableName);
							boolean addTable = false;
							// Columns of one table share a single MetadataTable. Only the first
							// column's entry carries the table; the others are dropped, so one
							// entry stands for the whole table.
							if (tmdTable == null) {
								tmdTable = new MetadataTable();
								tmdTable.setId(tmdField.getParentTableId());
								tmdTable.setName(tmdField.getParentTableName());
								tableMap.put(tableName, tmdTable);
								addTable = true;
							}
	
							MetadataValue[] values = tmdField.getValues();
							for (MetadataValue value : values) {
								log
										.debug("Inherited Metadata Value (tmd) "
												+ value
														.getStringValue());
							}
	
							tmdTable.addMetadataElement(field);
							if (addTable) {
								inheritedValue.setMetadataElement((tmdTable));
							} else {
								emptyList.add(inheritedValue);
							}
							continue;
						}
	
						inheritedValue
								.getMetadataField().setValue(
										field.getValue());
						
	
					}
	
					// clean up of inheritedValueList to resolve DB&tabular field differentiation.
					for (InheritedMetadataFieldValue emptyValue : emptyList) {
						// Removal waits until after the loop, because removing while iterating the
						// same list would throw ConcurrentModificationException.
						inheritedValueList.remove(emptyValue);
	
					}
	
					// all fields have been processed, do not modify any more
					for (InheritedMetadataFieldValue inheritedValue : inheritedValueList)
					{
						// Only the entries that remain are frozen. Dropped ones stay mutable but
						// are no longer returned.
						inheritedValue.makeElementImmutable();
					}// next
				}
			}// next folder (or none)
		}
		catch(BaseTeamsException bte)
		{
			// A failed lookup is only logged. The folders of this type keep their unfilled values
			// and the task still succeeds.
			log.error("An error occur while retrieving the metedata of the video asset");
		}
		
	}//end method
	
	private void addInheritedFieldValueToMap(TeamsIdentifier folderId,
			InheritedMetadataFieldValueEntity entity) {
		// clone the original fetched field object to create the field
		// passed to the client
		MetadataField metadataField = (MetadataField) entity.getField()
				.getMdField().getMetadataField().clone();

		TeamsNumberIdentifier restrictionId = metadataField.getRestrictionId();
		// Visible if unrestricted, if its restriction is in the caller's list, or if the session
		// is a system administrator.
		if ((restrictionId == null) || _restrictions.contains(restrictionId)
				|| ((restrictionId != null) && _thisSession.isSystemAdministrator())) {
			// the restriction id is not set or matches one of
			// the given list of restriction ids, default permission.
			// a system administrator can see any restricted field
			InheritedMetadataFieldValue md = entity.getValue();
			// Made mutable so the lookup can set its value later. It is frozen again after
			// merging.
			md.setMutable();
			md.setMetadataElement(metadataField);

			// get list of inherited values associated with this folder id
			List<InheritedMetadataFieldValue> inheritedMetadataFieldValues = _fieldMap
					.get(folderId);
			if (inheritedMetadataFieldValues == null) {
				inheritedMetadataFieldValues = new ArrayList<InheritedMetadataFieldValue>();
				_fieldMap.put(folderId, inheritedMetadataFieldValues);
			}
			inheritedMetadataFieldValues.add(md);
		}
	}
	

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}
}

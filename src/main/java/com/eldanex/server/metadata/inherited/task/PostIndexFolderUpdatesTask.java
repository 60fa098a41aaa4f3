/*
 * Writes index folder rows that tell the indexer which folders need reprocessing. executeTask
 * picks one of three inputs, checked in order: a per-folder metadata map, a map whose keys are
 * used as container type ids, or a plain folder id list; with none set nothing is written. The
 * first two build rows through createIndexEntity, which skips repeats of a folder's last recorded
 * inheritance type, while list mode writes one row per folder with no field id. All rows are saved
 * in one batch, and the task reports true either way.
 */
package com.eldanex.server.metadata.inherited.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.inherited.InheritedMetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.entity.ContainerTableEntity;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.metadata.inherited.entity.IndexFolderEntity;
import com.eldanex.server.metadata.inherited.entity.InheritedMDStorageManager;
import com.eldanex.server.metadata.inherited.entity.InheritedMetadataFieldEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

public class PostIndexFolderUpdatesTask extends TeamsTask<Boolean> {
    private static final Log log = LogFactory.getLog(PostIndexFolderUpdatesTask.class);
	/**
	 * Folder id to its metadata collection; when set, it takes precedence over the other two
	 * inputs.
	 */
	private AssetIdMap<MetadataCollection> _inheritedCollectionMap = null;
    /**
     * Keys are passed to getPublicContainerListByType as type ids; values are the inherited fields
     * to post for every public container of that type.
     */
    private Map<TeamsIdentifier, List<InheritedMetadataField>> _containerIdToFieldMap = null;
    private List<TeamsIdentifier> _folderIds = null;
    /**
     * Last inheritance type recorded per folder during one run; reset at the start of executeTask.
     */
    private Map<TeamsIdentifier, InheritedMetadataField.InheritanceType> _folderEntityMap = null;
	

	public PostIndexFolderUpdatesTask() {
		
	}
	
	public PostIndexFolderUpdatesTask(AssetIdMap<MetadataCollection> metadataMap) { 
		_inheritedCollectionMap = metadataMap;
	}
	
	public PostIndexFolderUpdatesTask(Map<TeamsIdentifier, List<InheritedMetadataField>> containerIdToFieldMap) { 
		_containerIdToFieldMap = containerIdToFieldMap;
	}
	
	public void setFolderList(List<TeamsIdentifier> folderIds) {
		_folderIds = folderIds;
	}
	
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		List<TeamsIdentifier> folderIdList = null;
		List<TeamsIdentifier> fieldIdList = new ArrayList<TeamsIdentifier>();
		List<IndexFolderEntity> folderEntityList = new ArrayList<IndexFolderEntity>();
		boolean bValidPost = true;
		_folderEntityMap = new HashMap<TeamsIdentifier, InheritedMetadataField.InheritanceType>();
		if (_inheritedCollectionMap != null) {
			// First pass gathers the distinct field ids across all folders, so their inherited
			// definitions load in one query.
			TeamsIdentifier[] folderIdArray = _inheritedCollectionMap.getTeamsIds();
			folderIdList = Arrays.asList(folderIdArray);
						
			for (TeamsIdentifier folderId : folderIdList) {
		    	MetadataCollection collection = _inheritedCollectionMap.getAssociatedObjectForAssetId(new AssetIdentifier(folderId.toString()));
		    	MetadataField[] fieldList = collection.getAllMetadataFields();
		    	for(MetadataField field : fieldList){
		    		TeamsIdentifier fieldId = field.getId();
		    		if(!fieldIdList.contains(fieldId))
		    			fieldIdList.add(fieldId);
		    	}
			}
			Map<TeamsIdentifier, InheritedMetadataField> imdFieldMapping = new HashMap<TeamsIdentifier, InheritedMetadataField>();
			List<InheritedMetadataFieldEntity> imdEntityList = InheritedMDStorageManager.getInstance().getAllInheritedMetadataForFieldIds(fieldIdList, request.getStorageContext());
			// Fields without an inherited definition get no mapping and are skipped in the second
			// pass.
			for(InheritedMetadataFieldEntity imdEntity : imdEntityList){
				TeamsIdentifier fieldId = imdEntity.getMdField().getEntityId();
				imdFieldMapping.put(fieldId, imdEntity.getField());
			}
			fieldIdList.clear();
			// Second pass produces rows only for fields that have an inherited definition.
			for (TeamsIdentifier folderId : folderIdList) {
		    	MetadataCollection collection = _inheritedCollectionMap.getAssociatedObjectForAssetId(new AssetIdentifier(folderId.toString()));
		    	MetadataField[] fieldList = collection.getAllMetadataFields();
		    	for(MetadataField field : fieldList){
		    		TeamsIdentifier fieldId = field.getId();
		    		InheritedMetadataField imdField = imdFieldMapping.get(fieldId);
		    		if (imdField != null) {
		    			IndexFolderEntity folderEntity = createIndexEntity(folderId, imdField);
				    	if (folderEntity != null)
				    		folderEntityList.add(folderEntity);
					}		    		
				}
			}
		}
		else if (_containerIdToFieldMap != null) {
			Set<TeamsIdentifier> containerTypeList = _containerIdToFieldMap.keySet();
			List<ContainerTableEntity> containerList = null;
			for (TeamsIdentifier containerTypeId : containerTypeList) {
				List<InheritedMetadataField> imdFieldList = _containerIdToFieldMap.get(containerTypeId);
				// Every public container of the type gets a row attempt for each listed field.
				containerList = ContainerStorageManager.getInstance().getPublicContainerListByType(containerTypeId, request.getStorageContext().getHibernateSession());
				for (ContainerTableEntity containerEntity : containerList) {
					String folderIdString = containerEntity.getEntityId().toString();
					TeamsIdentifier folderId = new TeamsIdentifier(folderIdString);
					for (InheritedMetadataField imdField : imdFieldList) {
						IndexFolderEntity folderEntity = createIndexEntity(folderId, imdField);
				    	if (folderEntity != null)
				    		folderEntityList.add(folderEntity);
					}
				}
			}
		}
		else if (_folderIds != null){
			for (TeamsIdentifier containerId : _folderIds) {
				// List mode bypasses createIndexEntity, so a repeated id yields a repeated row.
				IndexFolderEntity folderEntity = new IndexFolderEntity(containerId, null);
				folderEntityList.add(folderEntity);
			}
		}
		else {
			bValidPost = false;
		}
		// Nothing is saved when no input was set or no row was produced.
		if (bValidPost && folderEntityList.size() > 0) {
			try {
				Session hibernateSession = request.getStorageContext().getHibernateSession();
				HibernateUtil.batchSaveOrUpdateEntities(folderEntityList, hibernateSession);
		    	folderEntityList.clear();
			} catch (BaseTeamsException he) {
				// A save failure is logged at debug level and not rethrown; the task still returns
				// true.
				log.debug("PostIndexFolderUpdates SQL Exception.  Ignoring duplicates: " + he.getMessage());
			}
		}
		return ContainerUtils.createTaskResult(true);
	}

	/**
	 * Performs no checks, so any request goes on to executeTask.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}

	/**
	 * Returns null when either argument is null, when the folder already has ALL_LEVELS recorded,
	 * or when the field's type equals the folder's last recorded type; otherwise it builds a row
	 * and records the new type. Example: fields of types T, T, ALL_LEVELS, U for one folder give
	 * rows only for the first T and for ALL_LEVELS.
	 */
	private IndexFolderEntity createIndexEntity(TeamsIdentifier folderId, InheritedMetadataField imdField) {
		IndexFolderEntity ifEntity = null;
		if (folderId != null && imdField != null) {
			InheritedMetadataField.InheritanceType ixType = _folderEntityMap.get(folderId);
			if (ixType == InheritedMetadataField.InheritanceType.ALL_LEVELS) {
				return ifEntity;
			}
			else if (!_folderEntityMap.containsKey(folderId) || ixType != imdField.getInheritanceTypeEnum()) {
				ifEntity = new IndexFolderEntity(folderId, imdField.getId());
				ifEntity.setInheritanceType(imdField.getInheritanceTypeEnum());
				_folderEntityMap.put(folderId, imdField.getInheritanceTypeEnum());
			}	    		    	
		}
		return ifEntity;
	}

}

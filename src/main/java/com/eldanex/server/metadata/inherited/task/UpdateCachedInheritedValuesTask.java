/*
 * Refreshes the stored inherited-value rows for the folders among a set of assets. executeTask
 * loads the assets unless they were passed in, keeps the ids of those that are containers, and
 * reloads those containers with metadata. For each latest-version container it builds one value
 * row for each inherited field of its container type that holds a field value. All rows are
 * written in a single batch. validateRequestAndParameters requires a non-empty uoiIds.
 */
package com.eldanex.server.metadata.inherited.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.inherited.InheritedMetadataField;
import com.eldanex.metadata.inherited.InheritedMetadataFieldValueID;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.metadata.inherited.entity.InheritedMetadataFieldValueEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateCachedInheritedValuesTask extends TeamsTask<Boolean> {

	/**
	 * When null, every inherited field of each container type is refreshed and metadata is loaded
	 * by model; otherwise only these field ids are refreshed.
	 */
	private List<TeamsIdentifier> inheritedFieldIds;
	private NestedTreeUtils.UoiList uoiIds;
	/**
	 * Created lazily, so it stays null when no loaded asset is a container, and the task then
	 * writes nothing.
	 */
	private List<AssetIdentifier> containerIds;
	/**
	 * Assets supplied by the three-argument constructor. When null, they are fetched from uoiIds
	 * in executeTask.
	 */
	private AssetEntity[] allAssets;
	
	public UpdateCachedInheritedValuesTask(List<TeamsIdentifier> inheritedFieldIds, NestedTreeUtils.UoiList uoiIds) {
		this.inheritedFieldIds = inheritedFieldIds;
		this.uoiIds = uoiIds;
	}

	public UpdateCachedInheritedValuesTask(List<TeamsIdentifier> inheritedFieldIds, NestedTreeUtils.UoiList uoiIds, AssetEntity[] assets) 
	{
		this.inheritedFieldIds = inheritedFieldIds;
		this.uoiIds = uoiIds;
		this.allAssets = assets;
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		AssetDataLoadRequest loadRequest = new AssetDataLoadRequest();
		// The first retrieval uses loadRequest with its defaults; the request is configured
		// afterwards for the metadata load.
		if (allAssets == null)
			allAssets = new RetrieveAssetsAndDataTask(uoiIds.getAssetIds(), loadRequest).execute(request, session).getResultObject();
		for(AssetEntity container : allAssets){
			if (container instanceof ContainerEntity){
				if (containerIds == null){
					containerIds = new ArrayList<AssetIdentifier>();
				}
				containerIds.add(container.getAsset().getAssetId());
			}
		}
		if (containerIds != null){
			if (inheritedFieldIds != null){
				loadRequest.setMetadataFieldsToRetrieve(inheritedFieldIds.toArray(new TeamsIdentifier[inheritedFieldIds.size()]));
			}
			else
				loadRequest.setLoadMetadataByModel(true);
			loadRequest.setLoadMetadata(true);
			
			//Retrieve metadata for container
			AssetEntity[] assets = new RetrieveAssetsAndDataTask(containerIds.toArray(new AssetIdentifier[containerIds.size()]), loadRequest).execute(request, session).getResultObject();
			List<InheritedMetadataFieldValueEntity> values = new ArrayList<InheritedMetadataFieldValueEntity>(assets.length);
			
			//Inherited field ids indexed by container type
			Map<TeamsIdentifier, Map<TeamsIdentifier, TeamsIdentifier>> typeToInheritedFields = new HashMap<TeamsIdentifier, Map<TeamsIdentifier,TeamsIdentifier>>();
			for(AssetEntity c : assets){
				//Only the latest version of a folder is used
				if (c != null && c.getAsset() != null && c.getAsset().isLatestVersion() && c instanceof ContainerEntity){
					ContainerEntity container = (ContainerEntity) c;
					TeamsIdentifier containerTypeId = container.getContainerTableEntity().getContainerTypeId();
					Map<TeamsIdentifier, TeamsIdentifier> iFieldIds = typeToInheritedFields.get(containerTypeId);
					if (iFieldIds == null){
						iFieldIds = new HashMap<TeamsIdentifier, TeamsIdentifier>();
						List<InheritedMetadataField> inheritedFields = new GetInheritedFieldsTask(containerTypeId).execute(request, session).getResultObject();
						for(InheritedMetadataField f : inheritedFields){
							TeamsIdentifier fId = new TeamsIdentifier(f.getCategoryFieldMapId().getFieldId());
							iFieldIds.put(fId, f.getId());
						}
						typeToInheritedFields.put(containerTypeId, iFieldIds);
					}
					//Check each field has to be inherited
					for(TeamsIdentifier fieldId : iFieldIds.keySet()){
						// With an explicit field list, inherited fields outside that list are
						// skipped.
						if (inheritedFieldIds != null && !inheritedFieldIds.contains(fieldId))
							continue;
						TeamsIdentifier inheritedFieldId = iFieldIds.get(fieldId);
						if (inheritedFieldId != null){
							MetadataElement elm = container.getContainer().getMetadata().findElementById(fieldId);
							InheritedMetadataFieldValueID id = new InheritedMetadataFieldValueID();
							id.setUoiId(container.getAsset().getAssetId());
							// Uoi and originator are both the container itself, so the row records
							// the container's own value for the field it passes down.
							id.setOriginatorId(container.getAsset().getAssetId());
							id.setInheritedFieldId(inheritedFieldId);
							// No row is written when the container has no such element or the
							// element is not a field.
							if (elm != null && elm.isField()){
								MetadataField field = (MetadataField) elm;
								String value = InheritedMDUtils.toString(field.getValue());
								InheritedMetadataFieldValueEntity v = new InheritedMetadataFieldValueEntity();
								v.setId(id);
								v.setData(value);
								values.add(v);
							}
						}
					}
					
				}
			}
			// The batch write uses the storage context's Hibernate session and is skipped when no
			// values were collected.
			if (!values.isEmpty())
			{				
				HibernateUtil.batchSaveOrUpdateEntities(values, request.getStorageContext().getHibernateSession());
			}
			
		}
		// Returns true whether or not anything was written.
		return ContainerUtils.createTaskResult(true);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertListNotEmpty("uoiIds", uoiIds);
	}

}

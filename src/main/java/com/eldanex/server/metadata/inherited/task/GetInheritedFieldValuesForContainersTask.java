package com.eldanex.server.metadata.inherited.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.metadata.inherited.entity.InheritedMDStorageManager;
import com.eldanex.server.metadata.inherited.entity.InheritedMetadataFieldValueEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Retrieve metadata field values which are inherited by the assets
 * contained in the specified containers.
 * 
 */
public class GetInheritedFieldValuesForContainersTask extends
		TeamsTask<AssetIdMap<MetadataCollection>>
{

	/**
	 * These are the containers whose inherited values are read; the list is kept by reference, not
	 * copied.
	 */
	private List<TeamsIdentifier> _containerIdList;

	public GetInheritedFieldValuesForContainersTask(List<TeamsIdentifier> containerIdList)
	{
		this._containerIdList = containerIdList;
	}

	/**
	 * Execute this task to retrieve the inherited field values
	 * of the containers specified in this task.
	 * 
	 * @param request input
	 * @param session input
	 * @return task result
	 * @throws BaseTeamsException input
	 */
	@Override
	protected TaskResult<AssetIdMap<MetadataCollection>> executeTask(
			TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		/*--
		 * Create a uoi list to find the inherited fields values
		 * by the container assets ---*/
		NestedTreeUtils.UoiList containerUoiList = new NestedTreeUtils.UoiList(_containerIdList);
		
		TaskResult<AssetIdMap<MetadataCollection>> result = null;
		AssetIdMap<MetadataCollection> metadataCollectionMap = null;
		
		/*--
		 * Now we get all the values that are inherited by the containers --*/
		List<InheritedMetadataFieldValueEntity> ivcList = InheritedMDStorageManager
				.getInstance().getInheritedValuesByAssets(containerUoiList,
						request.getStorageContext().getHibernateSession());

		/* If there are inherited field values */
		if (ivcList.size() > 0)
		{
			List<AssetIdentifier> containerIdList = new ArrayList<AssetIdentifier>();
			List<TeamsIdentifier> fieldIdList = new ArrayList<TeamsIdentifier>();

			/* Create the list of container ids and field ids */
			for (InheritedMetadataFieldValueEntity entity : ivcList)
			{
				TeamsIdentifier containerId = entity.getId().getUoiId();
				/* TODO:I need to check to see if this is an asset Id */
				if (!containerIdList.contains(containerId))
				{
					containerIdList.add(new AssetIdentifier(containerId
							.toString()));
				}

				TeamsIdentifier fieldId = entity.getField().getMdField()
						.getEntityId();
				// This de-duplicates field ids so that each field is requested once, even when
				// many containers inherit it.
				if (!fieldIdList.contains(fieldId))
				{
					fieldIdList.add(fieldId);
				}
			}
			
			/* Retrieve the metadata associated with the containers */
			RetrieveMetadataTask retrieveMetadataTask = new RetrieveMetadataTask(
					containerIdList.toArray(new AssetIdentifier[0]),
					fieldIdList.toArray(new TeamsIdentifier[0]));
			// The metadata is read from the containers themselves for the union of inherited
			// fields, so every container is queried for every field found on any of them.
			TaskResult<AssetIdMap<MetadataCollection>> taskResult = retrieveMetadataTask
					.execute(request, session);
			// When no container has inherited values the map stays null, so the task result
			// carries a null map rather than an empty one.
			metadataCollectionMap = taskResult.getResultObject();
		}
		
		result = ContainerUtils.createTaskResult(metadataCollectionMap);
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		// Only the list itself is checked; an empty list is passed on to the inherited-value
		// lookup as is.
		super.assertParameterNotNull("containerIdList", this._containerIdList);
	}

}

/*
 * Loads a list of assets by id through RetrieveAssetsAndDataTask and returns only those that are
 * containers. The caller's data-load request is passed through, and the optional filter from
 * setAssetFilterRequest is applied. A failed retrieval becomes an exception, while missing or
 * non-container entries are silently left out.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetFilterRequest;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.uoi.entity.UoiEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetContainersByIdTask extends TeamsTask<List<Container>> {

	private static final Log log = LogFactory.getLog(GetPathTask.class);

	private List<AssetIdentifier> containerIds;
	private AssetDataLoadRequest dataLoadrequest;
	private AssetFilterRequest filterRequest;

	public GetContainersByIdTask(List<AssetIdentifier> containerIds,
			AssetDataLoadRequest dataLoadRequest) {
		this.containerIds = containerIds;
		this.dataLoadrequest = dataLoadRequest;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}

	@Override
	protected TaskResult<List<Container>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		log.trace(">>GetContainersByIdTask()");

		// The ids are handed over as an array in list order, so the entity array is read in that
		// same order below.
		RetrieveAssetsAndDataTask retrieveTask = new RetrieveAssetsAndDataTask(
				containerIds
						.toArray(new AssetIdentifier[containerIds.size()]),
				dataLoadrequest);
		// The filter stays null unless setAssetFilterRequest was called before execution.
		retrieveTask.setAssetFilterRequest(filterRequest);
		TaskResult result = retrieveTask.execute(request, session);

		// A failed retrieval is raised as an exception, so callers never receive a partial list
		// from an unsuccessful load.
		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException(
					"message.error.container.unable-to-get-containers",
					"Unable to get containers");
		}

		AssetEntity[] entities = (AssetEntity[]) result.getResultObject();

		List<Container> containerList = new ArrayList<Container>();

		for (int i = 0; i < entities.length; i++) {
			// Null entries and entities whose data type does not match the CONTAINER name,
			// compared ignoring case, are skipped. The result can therefore be shorter than
			// containerIds, and it never contains nulls.
			if (entities[i] != null
					&& UoiEntity.DATATYPE.CONTAINER.toString().equalsIgnoreCase(
							entities[i].getDataType())) {
				containerList.add((Container) entities[i].getAsset());
			}
		}

		TaskResult<List<Container>> containerResult = new TaskResult<List<Container>>();

		containerResult.setResultObject(containerList);

		log.trace("<<GetContainersByIdTask()");

		return containerResult;

	}

	/**
	 * @param filterRequest
	 *            the filterRequest to set
	 */
	public void setAssetFilterRequest(AssetFilterRequest filterRequest) {
		this.filterRequest = filterRequest;
	}

}

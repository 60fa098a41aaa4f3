package com.eldanex.server.container.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.recent.RecentAccessConstants;
import com.eldanex.recent.RecentAccessContainerSortCriteria;
import com.eldanex.recent.RecentAccessObject;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.recent.task.RetrieveRecentAccessObjectsByTypeTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the containers for objects accessed by the current user. The count of objects retrieved is limited by count and the start
 * index.
 
 * This task retrieves the Containers and their data. The data retrieved is defined by the AssetDataLoadRequest.
 */
public class RetrieveRecentAccessContainersTask extends TeamsTask<List<Container>> {
	private static final Log log = LogFactory.getLog(RetrieveRecentAccessContainersTask.class);

	private AssetDataLoadRequest assetDataLoadRequest;
	private int startIndex;
	private int count;
	private List<RecentAccessContainerSortCriteria> sortCriteriaList;

	/**
	 *
	 * @param startIndex  - the starting index of the recent assets list to be retrieved.
	 * @param count number of recents to be retrieved
	 * @param assetDataLoadRequest The asset's data and metadata that needs to be retrieved.i.e. AssetData and/or MdGroups or MdGroup IDs
	 * @param sortCriteriaList -List of sorting criteria.
	 */
	 public RetrieveRecentAccessContainersTask (int startIndex, int count, AssetDataLoadRequest assetDataLoadRequest,  List<RecentAccessContainerSortCriteria>  sortCriteriaList)  {
		 this.assetDataLoadRequest= assetDataLoadRequest;
		 this.startIndex = startIndex;
		 this.count = count;
		 this.sortCriteriaList = sortCriteriaList;
	 }

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException	{
	}

	/**
	 * The result object is left null when there are no recent containers or when no assets come
	 * back. Callers must handle a null list as well as an empty one.
	 */
	@Override
	protected TaskResult<List<Container>> executeTask (TaskRequest request, SecuritySession session) throws BaseTeamsException	{
		log.trace(">>executeTask()");
		TaskResult<List<Container>> result= new TaskResult<List<Container>>();

		// startIndex and count are passed straight to the recent-access lookup and are not
		// validated here, since validateRequestAndParameters checks nothing.
		RetrieveRecentAccessObjectsByTypeTask retrieveRecentAccessObjectsByTypeTask =
				new RetrieveRecentAccessObjectsByTypeTask(startIndex,count,RecentAccessConstants.RecentAccessObjectType.CONTAINER);

		// Sorting is applied when the recent-access records are fetched. The container list
		// follows whatever order RetrieveAssetsAndDataTask returns.
		retrieveRecentAccessObjectsByTypeTask.setRecentAccessContainerSortCriterias(sortCriteriaList);
		List<RecentAccessObject> recentAccessObjects = retrieveRecentAccessObjectsByTypeTask.execute(request, session).getResultObject();
		List<AssetIdentifier> assetIds = null;
		if ( recentAccessObjects != null && recentAccessObjects.size() > 0 )  {
				assetIds = new ArrayList<AssetIdentifier>();

				for (RecentAccessObject recentAccessObject : recentAccessObjects)	{
					// Recent-access ids are reused as asset ids, because a container is loaded as
					// an asset.
					assetIds.add(new AssetIdentifier(recentAccessObject.getId().asString()));
				}

				RetrieveAssetsAndDataTask retrieveDataTask =
						new RetrieveAssetsAndDataTask(assetIds.toArray(new AssetIdentifier[0]), assetDataLoadRequest);

			 	AssetEntity[] entities = retrieveDataTask.execute(request, session).getResultObject();
				Asset[] assets = AssetEntityUtil.getAssetsFromEntities(entities);
				List<Container> containers = null;

				if ( assets != null)  {
					containers = new ArrayList<Container>();
					for (Asset asset: assets) {
						// The cast assumes every asset built from these entities is a Container. A
						// non-container id in the recent list would cause a ClassCastException
						// here.
						containers.add((Container)asset);
					}
					result.setResultObject(containers);
				}

	 }

        log.trace("<<executeTask()");
		return result;
	}


}

/*
 * Deletes the video-related data of one or more assets by passing the whole list of asset ids to
 * the video asset storage manager in a single call, within the request's storage context. The
 * returned TaskResult carries no result object.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.entity.VideoAssetStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PurgeVideoDataTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(PurgeVideoDataTask.class);
	/**
	 * The list given to the constructor is kept by reference, not copied, so later changes by the
	 * caller are seen at execution.
	 */
	List<AssetIdentifier> _assetIdList=null;

	public PurgeVideoDataTask(List<AssetIdentifier> assetIdList)
	{
		_assetIdList=assetIdList;
	}
	
	public PurgeVideoDataTask(AssetIdentifier assetId)
	{
		_assetIdList=new ArrayList<AssetIdentifier>();
		_assetIdList.add(assetId);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// The id list is the only input checked, through assertListNotEmpty.
		assertListNotEmpty("Asset Id List.", _assetIdList);

	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{

		log.trace(">>>ExecuteTask. PurgeKeyframeTask");
		TaskResult result=new TaskResult();

		VideoAssetStorageManager.getInstance().deleteVideoRelatedData( _assetIdList, request.getStorageContext());


		return result;

	}


}

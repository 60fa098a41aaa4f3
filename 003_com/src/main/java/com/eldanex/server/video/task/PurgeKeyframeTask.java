package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.DeleteContentTask;
import com.eldanex.server.content.task.RetrieveContentInfoTask;
import com.eldanex.server.video.entity.VideoKeyframeEntity;
import com.eldanex.server.video.entity.VideoKeyframeEntityStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes keyframe rows for the given assets and then deletes their stored content.
 */
public class PurgeKeyframeTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(PurgeKeyframeTask.class);
	List<AssetIdentifier> _assetIdList=null;

	public PurgeKeyframeTask(List<AssetIdentifier> assetIdList)
	{
		_assetIdList=assetIdList;
	}
	
	public PurgeKeyframeTask(AssetIdentifier assetId)
	{
		_assetIdList=new ArrayList<AssetIdentifier>();
		_assetIdList.add(assetId);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// An empty or null list fails validation before any delete runs.
		assertListNotEmpty("Asset Id List.", _assetIdList);

	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{

		log.trace(">>>ExecuteTask. PurgeKeyframeTask");
		TaskResult result=new TaskResult();

		//Delete the keyframe entity rows that match the assetIdList and get their object ids.
		List<TeamsIdentifier>  objectIdList=deleteKeyframeAndRetrieveObjectIds(_assetIdList, request);
		// No keyframes means there is no content to delete, and the result object stays unset.
		if (objectIdList==null || objectIdList.size()==0)
		{
			log.trace("<<<ExecuteTask. PurgeKeyframeTask. No object ids to process.");
			return result;
		}

		//Once the objectIdList is retrieved, query content info entities and delete the content
		ContentInfoEntity [] entityArray=queryForContentInfoEntities(objectIdList, request, session);
		// Null or empty content info ends the task without deleting any content.
		if (entityArray==null || entityArray.length==0)
		{
			log.trace("<<<ExecuteTask. PurgeKeyframeTask. No content info entities to process.");
			return result;
		}

		//Delete the content
		deleteContent(entityArray, request, session);
		log.trace("<<<ExecuteTask. PurgeKeyframeTask");

		return result;

	}


	/** Query for and return keyframe object ids that match the asset ids passed in through 
	 * the assetIdList.
	 * 
	 * @param assetIdList
	 * @param request
	 * @return A List of TeamsIdentifers
	 * @throws BaseTeamsException
	 */
	private List<TeamsIdentifier> queryForKeyframeObjectIds(List<AssetIdentifier> assetIdList, TaskRequest request) throws BaseTeamsException
	{
		log.trace(">>>QueryForKeyframeObjectIds");


		if (log.isDebugEnabled())
		{
			for (int i=0; i<assetIdList.size(); i++){
				AssetIdentifier assetIdentifier=assetIdList.get(i);
				log.debug("Asset id ["+assetIdentifier+"] to use to delete keyframes.");
			}
		}

		List<TeamsIdentifier>  objectIdList=null;

		//Find the keyframe entities
		List<VideoKeyframeEntity> keyframeEntityList=  VideoKeyframeEntityStorageManager.getInstance().retrieveKeyframesByAssetId(assetIdList, request.getStorageContext());

		if (keyframeEntityList!=null && keyframeEntityList.size()>0)
		{
			objectIdList=new ArrayList<TeamsIdentifier>(keyframeEntityList.size());

			for (int i=0; i<keyframeEntityList.size(); i++)
			{
				VideoKeyframeEntity videoKeyframeEntity=keyframeEntityList.get(i);

				TeamsIdentifier objectId=videoKeyframeEntity.getVideoKeyframe().getObjectId();
				if (log.isDebugEnabled())
				{
					log.debug("Keyframe object id ["+objectId+"] selected for deletion.");	
				}
				objectIdList.add(objectId);

			}
		}

		log.trace("<<<QueryForKeyframeObjectIds");
		// Returns null, not an empty list, when no keyframes match.
		return objectIdList;

	}


	/** Query for, delete and return keyframe object ids that match the asset ids passed in through 
	 * the assetIdList.
	 * 
	 * @param assetIdList
	 * @param request
	 * @return A List of TeamsIdentifers
	 * @throws BaseTeamsException
	 */

	private List<TeamsIdentifier> deleteKeyframeAndRetrieveObjectIds(List<AssetIdentifier> assetIdList, TaskRequest request) throws BaseTeamsException
	{
		log.trace(">>>QueryForKeyframeObjectIds");


		if (log.isDebugEnabled())
		{
			for (int i=0; i<assetIdList.size(); i++){
				AssetIdentifier assetIdentifier=assetIdList.get(i);
				log.debug("Asset id ["+assetIdentifier+"] to use to delete keyframes.");
			}
		}

		List<TeamsIdentifier>  objectIdList=null;

		//Find the keyframe entities
		List<VideoKeyframeEntity> keyframeEntityList=  VideoKeyframeEntityStorageManager.getInstance().retrieveKeyframesByAssetId(assetIdList, request.getStorageContext());

		if (keyframeEntityList!=null && keyframeEntityList.size()>0)
		{
			objectIdList=new ArrayList<TeamsIdentifier>(keyframeEntityList.size());

			// The ids are collected from the entities before the batch delete is called on them.
			for (int i=0; i<keyframeEntityList.size(); i++)
			{
				VideoKeyframeEntity videoKeyframeEntity=keyframeEntityList.get(i);

				TeamsIdentifier objectId=videoKeyframeEntity.getVideoKeyframe().getObjectId();
				if (log.isDebugEnabled())
				{
					log.debug("Keyframe object id ["+objectId+"] selected for deletion.");	
				}
				objectIdList.add(objectId);	

			}
			//Delete the keyframe entities in the hibernate session.
			HibernateUtil.batchDeleteEntities(keyframeEntityList,request.getStorageContext().getHibernateSession());
		}

		log.trace("<<<QueryForKeyframeObjectIds");
		// Returns null, not an empty list, when no keyframes match, and in that case nothing is
		// deleted.
		return objectIdList;

	}



	/** Query for and return content info for each of the id in the id list passed in.
	 * 
	 * @param idList
	 * @param request
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	private ContentInfoEntity [] queryForContentInfoEntities(List<TeamsIdentifier> idList, TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>QueryForContentInfoEntities");

		ContentInfoEntity [] entityArray=null;

		RetrieveContentInfoTask fetchContentTask = new RetrieveContentInfoTask(idList );
		TaskResult result = fetchContentTask.execute(request, session);
		// The cast assumes the retrieve task returns a ContentInfoEntity array.
		entityArray=(ContentInfoEntity[]) result.getResultObject();

		log.trace("<<<QueryForContentInfoEntities");
		return entityArray;

	}

	private void deleteContent(ContentInfoEntity [] entityArray, TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>DeleteContent");

		ContentDataRequest contentDataRequest = new ContentDataRequest();
		// Content deletion errors are ignored, so a failure on one content item does not stop the
		// others.
		Boolean ignoreContentDeletionErrors=true;

		DeleteContentTask deleteTask = new DeleteContentTask(entityArray, contentDataRequest,ignoreContentDeletionErrors );
		deleteTask.execute(request, session);

		log.trace("<<<DeleteContent");

	}

}

/*
 * Clears a container's thumbnail and preview renditions. It loads the container's asset record
 * through RetrieveAssetTask and collects whichever of the two rendition ids are set. If any are
 * set, it nulls both fields, saves the asset, and then deletes the content behind the collected
 * ids. The result is true when at least one rendition id was present and false otherwise. Failures
 * while deleting content are logged as warnings and not rethrown.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.task.DeleteContentTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveContainerRenditionsTask extends TeamsTask<Boolean>
{
	private TeamsIdentifier _containerId;
	
	private static final Log log = LogFactory.getLog(RemoveContainerRenditionsTask.class);
	
	public RemoveContainerRenditionsTask(TeamsIdentifier containerId)
	{
		_containerId = containerId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		super.assertParameterNotNull("Container Id", _containerId);	
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		log.debug(">>delete Existing Renditions");
		TaskResult<AssetEntity> result ;
		result = new RetrieveAssetTask(new AssetIdentifier(_containerId.asString()), true).
				   execute(request, session);
		AssetEntity assetEntity = result.getResultObject();	      
				
	    TaskResult<Boolean> resultBoolean = new TaskResult<Boolean>();
		List<TeamsIdentifier> renditionsToRemoveList = new ArrayList<TeamsIdentifier>();
		
		// Only non-null ids are collected, so a thumbnail with no preview gives a one-element
		// list, yet both fields are still cleared below.
		if (assetEntity.getThumbnailObjectId() != null)
		{
			renditionsToRemoveList.add(assetEntity.getThumbnailObjectId());			
		}
		if (assetEntity.getPreviewObjectId() != null)
		{
			renditionsToRemoveList.add(assetEntity.getPreviewObjectId());			
		}
		if (!renditionsToRemoveList.isEmpty())
		{
			// Both references are cleared and saved before any content is deleted, so a later
			// delete failure still leaves the asset with no rendition pointers.
			assetEntity.setThumbnailObjectId(null);
			assetEntity.setPreviewObjectId(null);	
			AssetEntityStorageManager.getInstance().updateAssets(assetEntity.asArray(),request.getStorageContext(),session);	
				
			// The result is set to true before the delete attempt, so it stays true even when
			// content removal fails.
			resultBoolean.setResultObject(true);
			//if we fail to delete the rendition files - log warn
			BaseTeamsException bte = null;
			try
			{				
				TeamsIdentifier[] renditionsToRemove = renditionsToRemoveList.toArray(new TeamsIdentifier[renditionsToRemoveList.size()]);
				final Map<TeamsIdentifier, ContentInfoEntity> map = ContentInfoEntityStorageManager.getInstance()
						.retrieveContentInfoEntitiesById(renditionsToRemove, request.getStorageContext());
				// Ids with no content info record are absent from the map; when none are found, no
				// delete task runs.
				if (map != null && !map.isEmpty())
				{			
					final ContentInfoEntity[] infos = map.values().toArray(new ContentInfoEntity[map.size()]);
						
					log.debug("Deleting content for thumbnail...");
					final TaskResult deleteResult = new DeleteContentTask(infos, assetEntity.getContentDataRequest(), true).execute(
							request, session);
					// An unsuccessful delete result is only logged and does not change the task
					// result.
					if (!deleteResult.isResultSuccessful())
					{
						log.warn("Unable to remove content files...");
					}						
				}	
			}
			catch(BaseTeamsException e)
			{
				bte = e;
			}
			catch (Throwable t)
			{
				// Any other throwable is wrapped so that one warning below covers both failure
				// kinds.
				bte = new BaseTeamsException("ComponentMsg65541", "unknown error occurred", t);
			}
			
			if (bte != null)
			{
				log.warn("Unable to remove content info...", bte);
			}								
		}
		else
		{ 
			// False means the asset had no rendition ids, and nothing was updated or deleted.
			resultBoolean.setResultObject(false);			
		}	
		 
	    log.debug(">>>executeTask"); 
		return resultBoolean;	
	}
}

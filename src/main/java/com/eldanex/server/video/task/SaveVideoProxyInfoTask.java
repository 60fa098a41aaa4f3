/*
 * Records new proxy content for a locked video asset and decides whether that content should
 * become the asset's preview. After the locked asset is loaded and the Content Edit permission is
 * checked, unless checks are suppressed, the task reads how many proxies the asset has. When there
 * is exactly one proxy, or the video data marks this proxy as default, the given content info is
 * copied as PREVIEW content. The asset's preview id and entity are then updated. If the proxy is
 * default and the count is not one, the preview content entity held before this task is also
 * deleted.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.task.CopyContentInfoTask;
import com.eldanex.server.video.entity.VideoProxyInfoStorageManager;
import com.eldanex.video.VideoData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

public class SaveVideoProxyInfoTask extends AssetTask
{
	private	VideoData					_videoData;
	private ContentInfoEntity 		_contentInfoEntity;
	/**
	 * Set in executeTask from the first loaded asset.
	 */
	private AssetEntity 			_videoAssetEntity;

	public SaveVideoProxyInfoTask(AssetIdentifier videoAssetId, VideoData videoData, ContentInfoEntity contentInfoEntity)
	{
		super(videoAssetId);
		this._videoData = videoData;
		this._contentInfoEntity = contentInfoEntity;
	}

	public SaveVideoProxyInfoTask(AssetEntity videoAssetEntity, VideoData videoData, ContentInfoEntity contentInfoEntity)
	{
		// The entity is passed as an array so the base class can load it; executeTask still reads
		// the entity back from getAssets().
		super(videoAssetEntity.asArray());
		this._videoData = videoData;
		this._contentInfoEntity = contentInfoEntity;
	}

	private static final Log log = LogFactory.getLog(SaveVideoProxyInfoTask.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>executeTask");
		
		TaskResult result = null;

		super.loadAssetsAndSetAssetIds(request, true, session);
		super.validateAssetsAreLocked(super.getAssets(), session);

		//
		//	 Permissions 
		//

		if(!request.isPermissionsCheckingSuppressed())
		{
			/* check if session user has Content: Edit permission for each asset */
			super.validateAssetsHavePermission("text.securityPolicy.permission.ContentEditPermission");
		}
		else
		{
			log.debug("Suppressing permissions check.");
		}

		//
		//	 Save proxy content and data
		//
		_videoAssetEntity = super.getAssets()[0];
		
		try
		{
			// The count decides the branches below. For example, count 1 copies the content
			// regardless of the default flag. Count 2 with the default flag copies it and deletes
			// any old preview, and count 2 without the flag does neither.
			int videoProxyCount = VideoProxyInfoStorageManager.getInstance().retrieveVideoProxyCount(_videoAssetEntity, request.getStorageContext());
			// Captured before the copy branch replaces the preview id, so the delete branch below
			// removes the earlier preview and not the new copy.
			TeamsIdentifier previewContentId = _videoAssetEntity.getPreviewContentId();
			if(videoProxyCount == 1 || _videoData.isDefaultProxy())
			{
				//	Create an additional content info entity record to handle preview.
				log.info("Creating additional record to handle preview...");
				CopyContentInfoTask copyContentInfoTask = new CopyContentInfoTask(_contentInfoEntity,"PREVIEW");
				result = copyContentInfoTask.execute(request, session);
				// An unsuccessful copy aborts before the asset is touched, so the preview id stays
				// as it was.
				if (!result.isResultSuccessful())
				{
					log.error("Copy content info entity failed.");
					throw new BaseTeamsException("message.error.content.copy-content-info-failed","Unable to copy content entity info"); 
				}
				
				//	Update asset with preview content id and preview content entity
				ContentInfoEntity newContentInfoEntity = (ContentInfoEntity) result.getResultObject();
				ContentInfo newContentInfo = newContentInfoEntity.getContentInfo();
				_videoAssetEntity.setPreviewContentId(newContentInfo.getId());
				_videoAssetEntity.setPreviewEntity(newContentInfoEntity);

				// Persists the new preview id and entity on the asset before any old preview
				// entity is deleted.
				AssetEntityStorageManager.getInstance().updateAssets(_videoAssetEntity.asArray(), request.getStorageContext(), session);
				log.info("Created additional record to handle preview.");
			}	
			// Runs only for a default proxy when the asset had a preview before; with exactly one
			// proxy the old preview is kept.
			if(videoProxyCount != 1 && _videoData.isDefaultProxy() && previewContentId != null )
			{
				// Remove the preview content Entity of which this video will be the replacement
				Session hiberSession = request.getStorageContext().getHibernateSession();
				// Loads the old preview entity by id through the request's Hibernate session so it
				// can be handed to the storage manager for deletion.
				ContentInfoEntity contentInfoEntity = hiberSession.load(ContentInfoEntity.class, previewContentId.asString());
				ContentInfoEntity[] contentInfoEntitiesArray = new ContentInfoEntity[1];
				contentInfoEntitiesArray[0] = contentInfoEntity;				
				ContentInfoEntityStorageManager.getInstance().deleteContentInfoEntities( contentInfoEntitiesArray, request.getStorageContext() );	
			}

			log.info("Save Video Proxy Info successful.");

		}
		catch(BaseTeamsException e)
		{
			// The entity object itself is appended, so the message shows its string form, not only
			// its id.
			StringBuilder builder = new StringBuilder("Save proxy info failed for video asset [").append(_videoAssetEntity).append("].");
			log.error(builder.toString(), e);
			throw e;
		}
		
		log.trace("<<<executeTask");

		// Always returns a new empty TaskResult, not the copy task's result.
		return new TaskResult();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		assertParameterNotNull("Video Data", _videoData);
		// Both the video data and the content info must be supplied; the default-proxy flag and
		// the content entity are read without further checks.
		assertParameterNotNull("Video Content Info", _contentInfoEntity);
	}
}

/*
 * Moves the stored content of one asset to a destination content manager, optionally only the
 * content held by a given source manager. executeTask loads the asset with just the content
 * details the request's flags need and checks that it may be moved; moveAssetContent then locks
 * it, copies each chosen piece through moveContentInfo, recurses into clips and older versions,
 * and points the stored content info records at the destination. Two lists shared across that
 * recursion collect source and destination copies. On success a queued message asks for the source
 * copies to be deleted; on failure it asks for the destination copies to be deleted. The two
 * manager id fields are set in executeTask and read by moveContentInfo, so executeTask must run
 * before any move helper.
 */
package com.eldanex.server.asset.content.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.content.services.AssetContentMoveRequest;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.message.MessageConstants;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.RetrieveAssetHistoryTask;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.EldanexContentManager;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.entity.ContentManagerEntity;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;
import com.eldanex.server.video.entity.VideoKeyframeEntity;
import com.eldanex.server.video.task.RetrieveKeyframesTask;
import com.eldanex.server.video.task.RetrieveVideoClipsTask;
import com.eldanex.video.VideoClip;
import com.eldanex.video.VideoClipList;
import com.eldanex.video.VideoKeyframe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoveSingleAssetContentTask extends TeamsTask {
	private static final Log log = LogFactory.getLog(MoveSingleAssetContentTask.class);
	/**
	 * Holds the flags that choose which kinds of content move, plus the source and destination
	 * manager ids; set once in the constructor.
	 */
	private AssetContentMoveRequest assetContentMoveRequest;
	/**
	 * Set in executeTask to the loaded top-level asset; moveAssetContent compares each asset's id
	 * with it to tell the first call from recursive calls for clips and versions.
	 */
	private Asset assetToMove;
	private AssetIdentifier assetIdToMove;
	/**
	 * Optional; null means each piece is moved from whichever manager currently holds it, and
	 * moveContentInfo then accepts content from any manager.
	 */
	TeamsIdentifier sourceContentManager;
	TeamsIdentifier destinationContentManager;
	
	/**
	 * Only stores its arguments; validateRequestAndParameters checks them for null.
	 */
	public MoveSingleAssetContentTask(AssetIdentifier assetId, AssetContentMoveRequest assetContentMoveRequest){
		this.assetContentMoveRequest = assetContentMoveRequest;
		this.assetIdToMove = assetId;
	}
	
	/**
	 * Returns an empty TaskResult; failures come back as a thrown BaseTeamsException, after a
	 * delete request for any destination copies already made.
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>MoveSingleAssetContentsTask()");
		TaskResult result = new TaskResult();

		//Retrieve the asset to move
		AssetIdentifier[] assetIds = new AssetIdentifier[1];
		// RetrieveAssetsAndDataTask takes an array, so the single id is wrapped in a one-element
		// array.
		assetIds[0] = assetIdToMove;
		
		sourceContentManager=assetContentMoveRequest.getSourceContentManager();
		destinationContentManager = assetContentMoveRequest.getDestinationContentManager();

		ContentManagerEntity srcContentManager = null;
		ContentManagerEntity destContentManager = null;
		
		// With no source manager, srcContentManager stays null and moveContentInfo looks up the
		// manager of each content piece on its own.
		if(sourceContentManager!=null){
			log.debug("Retrieving source content manager with id:"+sourceContentManager.asString());
			srcContentManager = ContentManagerEntityStorageManager.getInstance().retrieveContentManagerEntityWithId(sourceContentManager, request.getStorageContext());
		}
		// The destination id is not null-checked here; validateRequestAndParameters asserts it is
		// non-null.
		log.debug("Retrieving destination content manager with id:"+destinationContentManager.asString());
		destContentManager = ContentManagerEntityStorageManager.getInstance().retrieveContentManagerEntityWithId(destinationContentManager, request.getStorageContext());
		
		// Metadata is skipped and each content part is loaded only if a flag needs it; for example
		// a request that sets only the preview flag turns on both asset content info and
		// preview/synopsis info, and leaves mac resource, pdf preview and thumbnail info off. The
		// same load request is reused for clips and versions.
		AssetDataLoadRequest loadRequest = new AssetDataLoadRequest();
		loadRequest.setLoadInheritedMetadata(false);
		loadRequest.setLoadMetadata(false);
		loadRequest.setResolveThumbnailsForContainers(assetContentMoveRequest.isMoveContainerRenditions());
		loadRequest.setLoadAssetContentInfo(assetContentMoveRequest.isMoveMasterContent()||assetContentMoveRequest.isMoveSupportingContent()||assetContentMoveRequest.isMovePreviewContent()||assetContentMoveRequest.isMoveProxyContent());
		loadRequest.setLoadMacResourceInfo(assetContentMoveRequest.isMoveMacResourceContent());
		loadRequest.setLoadPdfPreviewInfo(assetContentMoveRequest.isMovePdfPreviewContent());
		loadRequest.setLoadThumbnailAndKeywordInfo(assetContentMoveRequest.isMoveThumbnailContent());
		loadRequest.setLoadPreviewAndSynopsisInfo(assetContentMoveRequest.isMovePreviewContent()||assetContentMoveRequest.isMoveSupportingContent() || assetContentMoveRequest.isMoveProxyContent());
		
		RetrieveAssetsAndDataTask task = new RetrieveAssetsAndDataTask(assetIds, loadRequest);
		AssetEntity[] assetEntity = task.execute(request, session).getResultObject();

		// A missing asset and a missing ContentEditPermission both raise the same error, so a
		// caller cannot tell them apart.
		if(assetEntity==null || assetEntity[0]==null || (!assetEntity[0].getAsset().getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.ContentEditPermission"))) {
			throw new BaseTeamsException("messsage.error.asset.cant-load-asset", "Unable to load asset To Move with id:"+assetIdToMove.asString());
		}
		assetToMove = assetEntity[0].getAsset();
		// Filled by moveContentInfo across every recursive call; the destination list also drives
		// the final record update and the rollback delete.
		List<ContentInfo> successfulDestContentInfoList = new ArrayList<ContentInfo>();
		List<ContentInfo> successfulSrcContentInfoList = new ArrayList<ContentInfo>();
		try{
			//ensure the content of this asset can be moved
				if( assetToMove.isCheckedOut() ) {
					log.debug("Asset with id:"+assetToMove.getAssetId().asString()+" is checked out. Skipping content move.");
					throw new BaseTeamsException("message.error.asset.checkedout", "Can not move content for a checked out asset.", assetToMove.getAssetId());

				}
				if( assetToMove.isSelectDeleted() || assetToMove.isDeleted()) {
					log.debug("Asset with id:"+assetToMove.getAssetId().asString()+" is deleted. Skipping content move.");
					throw new BaseTeamsException("message.error.asset.deleted", "Can not move content for a deleted asset.", assetToMove.getAssetId());

				}
				//the asset is locked -- make sure current user owns the lock
				if( assetToMove.isLocked()  && !assetToMove.getAssetStateUserId().equals(session.getUserId())) {
					log.debug("Asset with id:"+assetToMove.getAssetId().asString()+" is not locked by current user. Skipping content move.");
					throw new BaseTeamsException("message.error.asset.asset-locked-by-other-user", "Can not move content for an asset locked by different user.", assetToMove.getAssetId());

				}
				moveAssetContent(assetToMove,srcContentManager,destContentManager, loadRequest,successfulDestContentInfoList,successfulSrcContentInfoList,request,session);
				log.debug("Sending delete content from the source content manager for the assetToMove with id:"+assetToMove.getTeamsId().asString());
				// Only reached when every copy and the record update succeeded; if no source
				// manager was given, the message carries no manager id.
				sendContentDeleteMessage(successfulSrcContentInfoList,sourceContentManager,session);
			}catch (IOException ioe) {
				log.error("Unable to send content delete request:"+ioe.getMessage());
				log.error(ExceptionUtils.getFullStackTrace(ioe));
			}catch (BaseTeamsException e) {
				try{
				log.debug("Sending delete content from the destination content manager for the asset with id:"+assetToMove.getTeamsId().asString());
				sendContentDeleteMessage(successfulDestContentInfoList,destinationContentManager,session);
				}catch (IOException ioe) {
					log.error("Unable to send content delete request:"+ioe.getMessage());
					log.error(ExceptionUtils.getFullStackTrace(ioe));
				}
				throw e;
			}
		
		log.trace("<<MoveSingleAssetContentsTask()");
		
		return result;
	}

	/**
	 * Asserts that the move request, its destination manager id and the asset id are all set.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		assertParameterNotNull("AssetContentMoveRequest",this.assetContentMoveRequest);
		assertParameterNotNull("DestinationContentManager",this.assetContentMoveRequest.getDestinationContentManager());
		assertParameter("AssetIdentifiers", (this.assetIdToMove != null), "AssetId can't be null");
	}
	
	/**
	 * Called once for the top asset and again for each clip and each older version, all sharing
	 * the same two lists. Each call locks its own asset and unlocks it in finally; the version
	 * fetch and the record update run only when asset is assetToMove. Any exception is wrapped as
	 * a move-failed BaseTeamsException.
	 */
	private void moveAssetContent(Asset asset,ContentManagerEntity srcContentManager,ContentManagerEntity destContentManager,AssetDataLoadRequest assetRequest,List<ContentInfo> successfulDestContentInfoList,List<ContentInfo> successfulSrcContentInfoList,TaskRequest request,SecuritySession session) throws BaseTeamsException
	{
		ContentInfo destProxyContentInfo = null;

		ServerPluginResources resources=null;

		log.trace("Retrieving preferred storage for destination content manager:"+destContentManager.getName());
		// The source is read in the form the destination prefers to receive, asked for with
		// INPUTSTREAM as the fallback.
		ContentData.ContentDataSource destPreferredContentSource = destContentManager.getEldanexContentManager().getPreferredStorageDataSource(ContentData.ContentDataSource.INPUTSTREAM);

		// Shadows the field of the same name with the same value from the request.
		TeamsIdentifier destinationContentManager = assetContentMoveRequest.getDestinationContentManager();
		
		EldanexContentManager destManager = destContentManager.getEldanexContentManager();
		EldanexContentManager srcManager = (srcContentManager!=null)?srcContentManager.getEldanexContentManager():null;
		try{
			resources = new ServerPluginResources(request.getStorageContext(), session);
			AssetContentInfo assetContentInfo = asset.getAssetContentInfo();
			boolean isAudioOrVideo = asset.getContentType().equals("VIDEO")||asset.getContentType().equals("AUDIO");
			boolean isMoveProxy  = assetContentMoveRequest.isMoveProxyContent();

			// The lock is taken before any copying and released in the finally block whether or
			// not the move succeeds.
			LockAssetsTask assetsTask = new LockAssetsTask(asset.getAssetId());
			assetsTask.execute(request, session);

			if(assetContentMoveRequest.isMoveMasterContent()){
				log.trace("Moving master content for the assetToMove:"+asset.getTeamsId().asString());
				moveContentInfo(assetContentInfo.getMasterContent(),srcManager,destManager,destPreferredContentSource,resources,successfulDestContentInfoList,successfulSrcContentInfoList,request);
			}
			if(asset.getAssetContentInfo()!=null){
				// For audio and video the preview rendition is also listed among the supporting
				// files with the same content path; that entry is treated as the proxy.
				ContentInfo proxyContentInfo = (asset.getRenditionContent()!=null)?asset.getRenditionContent().getPreviewContent():null;
				if(assetContentMoveRequest.isMoveSupportingContent()){
					log.trace("Moving supporting content for the assetToMove:"+asset.getTeamsId().asString());
					List<ContentInfo> supportingContentInfo = asset.getAssetContentInfo().getSupportingContentList();
					if(supportingContentInfo!=null){
						for(ContentInfo srcContentInfo:supportingContentInfo){
							if(isAudioOrVideo)
							{
							  // The proxy entry is moved only when proxy moving is requested, and
							  // is then renamed "<id>_proxy.<ext>": id abc and name clip.mp4 give
							  // "abc_proxy.mp4", and a name with no extension gives "abc_proxy".
							  // The rename is applied to the source ContentInfo object itself.
							  if(proxyContentInfo!=null && srcContentInfo.getContentPath().equals(proxyContentInfo.getContentPath()))
							  {
								if(isMoveProxy){
									log.trace("Moving proxy content for the assetToMove:"+asset.getTeamsId().asString());
									 String ext = FilenameUtils.getExtension(srcContentInfo.getName());
									 StringBuilder nameBuilder = new StringBuilder();
									 nameBuilder.append(srcContentInfo.getId().asString());
									 nameBuilder.append("_");
									 nameBuilder.append("proxy");
									 if(StringUtils.isNotBlank(ext))
									 nameBuilder.append(".").append(ext);
									 srcContentInfo.setContentFileName(nameBuilder.toString());
									 // Kept so the preview step below can reuse the proxy's
									 // destination copy; stays null if the proxy was skipped or
									 // already on the destination.
									 destProxyContentInfo = moveContentInfo(srcContentInfo,srcManager,destManager,destPreferredContentSource,resources,successfulDestContentInfoList,successfulSrcContentInfoList,request);
								}
							  }
							  else
							  {
								  moveContentInfo(srcContentInfo,srcManager,destManager,destPreferredContentSource,resources,successfulDestContentInfoList,successfulSrcContentInfoList,request);
							  }
							 }
							else
							{
							  moveContentInfo(srcContentInfo,srcManager,destManager,destPreferredContentSource,resources,successfulDestContentInfoList,successfulSrcContentInfoList,request);
							}
						}
					}
				}
			}

			if(asset.getRenditionContent()!=null){

				if(assetContentMoveRequest.isMoveMacResourceContent()){
					log.trace("Moving mac resource content for the assetToMove:"+asset.getTeamsId().asString());
					moveContentInfo(asset.getRenditionContent().getMacResourceContent(), srcManager,destManager, destPreferredContentSource,resources,successfulDestContentInfoList,successfulSrcContentInfoList,request);
				}

				if(assetContentMoveRequest.isMovePdfPreviewContent()){
					log.trace("Moving pdf preview content for the assetToMove:"+asset.getTeamsId().asString());
					moveContentInfo(asset.getRenditionContent().getPdfPreviewContent(), srcManager,destManager, destPreferredContentSource,resources,successfulDestContentInfoList,successfulSrcContentInfoList,request);
				}

				if(assetContentMoveRequest.isMovePreviewContent()){
					log.trace("Moving preview content for the assetToMove:"+asset.getTeamsId().asString());
					// A non-media preview is copied on its own. For audio or video the preview is
					// not copied again; instead, if the proxy was moved, the preview record is
					// rewritten to point at the proxy's new copy.
					if(!isAudioOrVideo)
					{
					moveContentInfo(asset.getRenditionContent().getPreviewContent(),srcManager,destManager,destPreferredContentSource,resources,successfulDestContentInfoList,successfulSrcContentInfoList,request);
					}
					else if(isMoveProxy && destProxyContentInfo!=null )
					{
					 ContentInfo previewContentInfo = asset.getRenditionContent().getPreviewContent();
					 String contentKind = previewContentInfo.getContentKind();
					 String previewContentId = previewContentInfo.getId().asString();
					 // A clone of the old preview goes into the source list so its old location is
					 // included in the source delete request.
					 successfulSrcContentInfoList.add(previewContentInfo.clone());
					 // Copies every bean property from the proxy's destination info into the
					 // preview info, then restores the preview's own kind and id so the record
					 // still matches the preview's stored entity.
					 PropertyUtils.copyProperties(previewContentInfo, destProxyContentInfo);
					 previewContentInfo.setContentKind(contentKind);
					 previewContentInfo.setId(new TeamsIdentifier(previewContentId));
					 // Added to the destination list so the record update writes both the proxy
					 // record and the preview record.
					 successfulDestContentInfoList.add(previewContentInfo);
					}
				}

				if(assetContentMoveRequest.isMoveThumbnailContent()){
					log.trace("Moving thumbnail content for the assetToMove:"+asset.getTeamsId().asString());
					moveContentInfo(asset.getRenditionContent().getThumbnailContent(),srcManager,destManager,destPreferredContentSource,resources,successfulDestContentInfoList,successfulSrcContentInfoList,request);
				}
			}

			// Keyframes and clips are handled only for audio or video assets whose subtype is set
			// and is not CLIP, and only when keyframe moving is requested, so clip assets never
			// recurse into further clips.
			if(isAudioOrVideo && asset.getContentSubType() !=null && !asset.getContentSubType().equalsIgnoreCase("CLIP") && assetContentMoveRequest.isMoveKeyframes()){
					RetrieveKeyframesTask retrieveKeyFramesTask = new RetrieveKeyframesTask(asset.getAssetId(),1,Integer.MAX_VALUE-1,ContentData.ContentDataSource.INPUTSTREAM);
					TaskResult keyframesTaskResult = retrieveKeyFramesTask.executeTask(request, session);
					@SuppressWarnings("unchecked")
					List<VideoKeyframeEntity> videoKeyframeEntityList = (List<VideoKeyframeEntity>) keyframesTaskResult.getResultDetails().getResultObject();
					if(videoKeyframeEntityList!=null && !videoKeyframeEntityList.isEmpty()){
						log.trace("Moving keyframe content for the assetToMove:"+asset.getTeamsId().asString());
						for(VideoKeyframeEntity entity:videoKeyframeEntityList){
							VideoKeyframe kf = entity.getVideoKeyframe();
							// Each keyframe's content goes through the same checks as other
							// content, so keyframes already on the destination are skipped.
							moveContentInfo(kf.getContentInfo(),srcManager,destManager,destPreferredContentSource,resources,successfulDestContentInfoList,successfulSrcContentInfoList,request);
						}
					}

				//move clips
				RetrieveVideoClipsTask retrieveClipsTask = new RetrieveVideoClipsTask(asset.getAssetId(), assetRequest,1,Integer.MAX_VALUE-1);
				TaskResult<VideoClipList> retrieveClipsResult = retrieveClipsTask.execute(request, session);
				if(retrieveClipsResult!=null){
					VideoClipList assetClipsList = retrieveClipsResult.getResultObject();
					if(assetClipsList!=null && assetClipsList.getVideoClipList()!=null){
						log.trace("Moving clips for the asset To Move:"+asset.getTeamsId().asString());
						List<VideoClip> assetClips = assetClipsList.getVideoClipList();
						for(VideoClip clip:assetClips){
							// Recursing with the same lists lets isContentAlreadyMoved skip
							// content that a clip shares with its parent; because a clip's id
							// differs from assetToMove, the version and record-update steps are
							// skipped for it.
							moveAssetContent((Asset)clip,srcContentManager,destContentManager, assetRequest,successfulDestContentInfoList,successfulSrcContentInfoList,request,session);
						}
					}
				}
			}
			// Only the top-level call fetches versions, so the version calls below do not fetch
			// versions again.
			if(assetContentMoveRequest.isMoveAssetVersions() && asset.getAssetId().asString().equals(assetToMove.getAssetId().asString())){	

				//fetch the versions of the asset
				RetrieveAssetHistoryTask retrieveVersionsTask = new RetrieveAssetHistoryTask(asset.getAssetId(),false,true);
				TaskResult historyTaskResult = retrieveVersionsTask.execute(request,session);

				//extract assetids
				BulkAssetResult versionHistoryResult = (BulkAssetResult)historyTaskResult.getResultObject();
				List<AssetIdentifier> assetVersionIds = versionHistoryResult.getListOfSuccessfulAssetId();

				// A size above one means there is at least one version besides the current one.
				if(assetVersionIds!=null && !assetVersionIds.isEmpty() && assetVersionIds.size() > 1){
					log.trace("Moving version history content for the assetToMove:"+asset.getTeamsId().asString());
					RetrieveAssetsAndDataTask retrieveAssetsTask = new RetrieveAssetsAndDataTask(assetVersionIds.toArray(new AssetIdentifier[0]), assetRequest);
					AssetEntity[] assetVersionEntity = retrieveAssetsTask.execute(request, session).getResultObject();
					for(AssetEntity entity:assetVersionEntity){
						//skip the current version
						if(!entity.getAsset().getAssetId().asString().equals(asset.getAssetId().asString())){
							moveAssetContent(entity.getAsset(),srcContentManager,destContentManager,assetRequest,successfulDestContentInfoList,successfulSrcContentInfoList,request,session);
						}
					}
				}
			}

			//update content_info_entities with new content info
			if(!successfulDestContentInfoList.isEmpty() && asset.getAssetId().asString().equals(assetToMove.getAssetId().asString())){
				List<TeamsIdentifier> successfulContentInfoIds = new ArrayList<TeamsIdentifier>(); 
				for(ContentInfo info:successfulDestContentInfoList){
					successfulContentInfoIds.add(info.getId());
				}
				log.trace("Retrieving content info entities for the assetToMove:"+asset.getTeamsId().asString());
				// Records are found by the id of each destination copy, which comes from cloning
				// the source info.
				Map<TeamsIdentifier, ContentInfoEntity> persistedEntities = ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntitiesById(successfulContentInfoIds.toArray(new TeamsIdentifier[0]), request.getStorageContext());
				for(ContentInfo info:successfulDestContentInfoList){
					// Each record is stamped with the destination manager before its entity is
					// rewritten.
					info.setContentManagerId(destinationContentManager);
					ContentInfoEntity entity = persistedEntities.get(info.getId());
					entity.setContentInfo(info);
				}
				log.trace("Updating content info entities for the assetToMove:"+asset.getTeamsId().asString());
				ContentInfoEntityStorageManager.getInstance().updateContentInfoEntities(new ArrayList<ContentInfoEntity>(persistedEntities.values()), request.getStorageContext());
			}
		}
		catch(Exception e){
			throw new BaseTeamsException("message.error.asset.content.move-failed","Move content failed for the asset:"+asset.getTeamsId().asString(),e);
		}
		finally{
			UnlockAssetsTask assetsTask = new UnlockAssetsTask(asset.getAssetId());
			assetsTask.execute(request, session);
		}
	} 

	/**
	 * Copies one piece only when it is non-null, not already on the destination, and, if a source
	 * manager was given, held by that manager; otherwise returns null and adds nothing. For
	 * example with no source and destination M2, content on M1 is copied while content on M2 is
	 * skipped.
	 */
	private ContentInfo moveContentInfo(ContentInfo contentInfo,EldanexContentManager srcManager,EldanexContentManager destManager, ContentData.ContentDataSource destPreferredContentSource, ServerPluginResources resources, List<ContentInfo> successfulDestContentInfoList,List<ContentInfo> successfulSrcContentInfoList,TaskRequest request) throws Exception{
		ContentInfo destContentInfo = null;
		if(contentInfo!=null && !contentInfo.getContentManagerId().asString().equals(destinationContentManager.asString()) && (sourceContentManager==null || sourceContentManager.asString().equals(contentInfo.getContentManagerId().asString()))){
			log.debug(">>Moving content data for object with id:"+contentInfo.getId().asString()+" to content manager:"+destinationContentManager.asString());
			ContentData srcContentData;
			// Reassigning the parameter keeps the looked-up manager only for this call; the next
			// piece does its own lookup.
			if(srcManager == null){
				ContentManagerEntity srcContentManager = ContentManagerEntityStorageManager.getInstance().retrieveContentManagerEntityWithId(contentInfo.getContentManagerId(), request.getStorageContext());
				srcManager = srcContentManager.getEldanexContentManager();
			}
			//skip content that has already been moved to the destination
			if(isContentAlreadyMoved(contentInfo,successfulDestContentInfoList)){
				log.info("Content info with id:"+contentInfo.getId().asString()+" already moved. So skip moving the content again..");
				return null;
			}
			
			// The read data is attached to the source info object, so the clone made next carries
			// it to the destination manager.
			srcContentData = srcManager.readContent(contentInfo, null, destPreferredContentSource, resources);
			contentInfo.setContentData(srcContentData);
			// Added before the store, so a failed store still leaves this entry in the source
			// list; the failure path only uses the destination list.
			successfulSrcContentInfoList.add(contentInfo);
			
			destContentInfo = new ContentInfo();
			destContentInfo = contentInfo.clone();
			// The returned info from storeContent is kept and stamped with the destination manager
			// id.
			destContentInfo = destManager.storeContent(destContentInfo,null,resources);
			destContentInfo.setContentManagerId(assetContentMoveRequest.getDestinationContentManager());
			successfulDestContentInfoList.add(destContentInfo);
			log.debug("<<Moving content data for object with id:"+contentInfo.getId().asString()+" to content manager:"+destinationContentManager.asString());
		}
		return destContentInfo;
	}

	/**
	 * Linear scan comparing id strings; a null source or a null or empty list returns false.
	 */
	private boolean isContentAlreadyMoved(ContentInfo srcContentInfo,List<ContentInfo> successfulDestContentInfoList){
		boolean isMovedAlready = false;
		if(srcContentInfo!=null && successfulDestContentInfoList!=null && !successfulDestContentInfoList.isEmpty()){
			for(ContentInfo ci:successfulDestContentInfoList){
				if(ci.getId().asString().equals(srcContentInfo.getId().asString())){
					isMovedAlready = true;
					break;
				}
			}
		}
		return isMovedAlready;
	}
	
	/**
	 * Does nothing for a null or empty list. Otherwise sends one message to the
	 * delete-asset-content queue with the login name, the serialized list and, when given, the
	 * serialized manager id.
	 */
	private void sendContentDeleteMessage(List<ContentInfo> contentInfo,TeamsIdentifier contentManagerId,SecuritySession session) throws BaseTeamsException,IOException {
		log.trace(">>sendContentDeleteMessage");
		if(contentInfo==null || contentInfo.isEmpty()){
			log.trace("No content to delete so message will be skipped..");
			return;
		}
		Map<String, Object> messageMap = new HashMap<String, Object>();
		messageMap.put("PARAMETER__LOGIN_NAME", session.getLoginName());
		if(contentManagerId!=null){
			messageMap.put("PARAMETER__CONTENT_MANAGER_ID", ObjectSerializationUtils.serializeObject(contentManagerId));
		}
		// The cast to ArrayList holds for the lists executeTask passes, which are created as
		// ArrayList.
		messageMap.put("PARAMETER__CONTENT_INFO_LIST", ObjectSerializationUtils.serializeObject((ArrayList<ContentInfo>)contentInfo));

		//send message to delete the listed content from the given content manager
		JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME,
				MessageConstants.QUEUE_NAME__DELETE_ASSET_CONTENT, "MESSAGE_TYPE__DELETE_ASSET_CONTENT",
				JmsUtil.buildMessageListForOneMessageMap(messageMap), false, false);

		log.trace("<<sendContentDeleteMessage");
	}
}

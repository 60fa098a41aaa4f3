package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.LoadRenditionEntitiesTask;
import com.eldanex.server.asset.content.task.UnassignAssetContentTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.task.DetachChildrenTask;
import com.eldanex.server.container.task.GetChildCountTask;
import com.eldanex.server.container.task.GetChildIdsTask;
import com.eldanex.server.container.task.TranslateUoisTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.task.DeleteContentTask;
import com.eldanex.server.links.entity.LinkEntity;
import com.eldanex.server.links.entity.LinkEntityStorageManager;
import com.eldanex.server.lock.entity.ObjectLockEntity;
import com.eldanex.server.metadata.admin.task.RetrieveMetadataFieldsByFieldGroupTask;
import com.eldanex.server.metadata.inherited.entity.InheritedMDStorageManager;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;
import com.eldanex.server.reviewjob.task.PurgeAssetsFromReviewJobsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.video.task.PurgeKeyframeTask;
import com.eldanex.server.video.task.PurgeVideoDataTask;
import com.eldanex.server.video.task.RunAssetSearchForClipsTask;
import com.weldero.server.job.task.DeleteJobAssetsTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

import evsara.common.common.WorkflowEvents;

/**
 * This task is used to purge one or more assets.  The procedure is as follows.
 * 1.  Check if the user has a lock on the asset(s).  If the user has a lock
 *     on the asset, the purge will proceed, otherwise the process is aborted.
 * 2.  If the asset is in a deleted state and the content has not been purged,
 *     the content and storage info is associated with the asset at this
 *     step in the workflow.
 * 3.  Deassociate content and storage info and delete them from the database.
 * 4.  Delete all trace of the asset from the database.
 */
public class PurgeAssetsTask extends UpdateAssetsTask
{
	private static final Log log = LogFactory.getLog(PurgeAssetsTask.class);

	private AssetIdMap _assetIdToContentInfoEntityListMap;
	private ContentDataRequest _contentDataRequest;	
	
	/** 
	 * If 'true', then any exceptions triggered by content deletion do not stop
	 * the asset purge process.<br>
	 * If 'false', then any exceptions triggered by content deletion stops the
	 * asset purge process.<br>
	 * Default is false.
	 */
	private boolean _ignoreContentDeletionErrors = false;

	/**
	 * Constant used to get system setting to decide which content kind should not be deleted from selective delete task.
	 */
	public static final String CONTENT_KIND_NOT_TO_PURGE = "CONTENT_KIND_NOT_TO_PURGE";
	/**
	 * Constant used as identifier to select master content kind for non deletion.
	 */
	public static final String MASTER="MASTER";
    
	private Map<AssetIdentifier,String> assetsSubscription = new HashMap<AssetIdentifier, String> ();
	
	/**
	 * Ids of all children of the purged containers, handed to the inherited
	 * metadata update.
	 */
	private NestedTreeUtils.UoiList _childAssetIds = new NestedTreeUtils.UoiList ();
	
	//Asset Id to Parents id list map
	private Map<TeamsIdentifier, List<String>> _assetIdToParentIdListMap = new HashMap<TeamsIdentifier, List<String>> (); 
	
	/**
	 * Constructor
	 * @param assetIdList A list of Asset Ids which this function should
	 * purge.
	 */
	public PurgeAssetsTask(List<AssetIdentifier> assetIdList)
	{
		super.setAssetIds(assetIdList);
	}
	
	/**
	 * Constructor
	 * @param id A single Asset Id which this function should purge.
	 */
	public PurgeAssetsTask(AssetIdentifier id)
	{
		super(id);
	}
	
	/**
	 * Constructor
	 * @param ids An array of Asset Ids which this function should purge.
	 */
	public PurgeAssetsTask(AssetIdentifier[] ids)
	{
		super(ids);
	}
	
	/**
	 * Constructor
	 * @param assets An array of AssetEntities which this function should purge.
	 */
	public PurgeAssetsTask(AssetEntity[] assets)
	{
		super(assets);
	}
	
	/**
	 * Determines if the current user can purge the given asset. If the user 
     * cannot purge the asset a BaseTeamsException is thrown.
	 * @param asset AssetEntity to purge
     * @param session contains the session information for the user making the request
	 * @throws BaseTeamsException
	 */
	private void validateUserCanPurgeAsset(AssetEntity asset, SecuritySession session)
		throws BaseTeamsException
	{
		if(log.isDebugEnabled())
			log.debug("::validateUserCanPurgeAsset(" + asset.getEntityId() + ")");

		//Check if the user can perform actions on an asset with the given lock
		//state.
		super.validateAssetIsLockedByCurrentUser(asset, session);
        
        // Purging is allowed only for assets marked deleted or selectively deleted. Any other
        // asset fails here with its id attached as the failed unit, so no content is touched.
        if ((!asset.getAsset().isDeleted()) && (!asset.getAsset().isSelectDeleted()))
        {
			log.debug("Asset is not deleted.");
			StringBuilder buf = new StringBuilder("The asset with id ");
			buf.append(asset.getAsset().getAssetId());
			buf.append(" is not deleted and cannot be purged until it is deleted.");
			BaseTeamsException bte = new BaseTeamsException("ComponentMsg131128",
								buf.toString());
			bte.setIdsOfFailedUnits(asset.getAsset().getAssetId().asAssetIdArray());
			throw bte;
		}
	}

	/**
	 * Generates Teams events for the successfully purged assets
	 * @param session 
	 * @param result
	 * @return The array of generated Teams events
	 */
	@Override
	protected Event[] generateTeamsEvents(TaskRequest request, SecuritySession session, BulkAssetResult result) 
		throws BaseTeamsException
	{
		log.trace(">>generateTeamsEvents()");
		Event[] events = null;
		// Result code 0 means every loaded asset succeeded, so each one gets an event. Code 1
		// means only the ids in the success list get one. Any other code leaves the returned array
		// null.
		if (result.getResultCode() == 0)
		{
			AssetEntity[] assets = super.getAssets();
			events = new Event[assets.length];
			for (int i = 0; i < assets.length; i++)
			{
				events[i] = buildTeamsEventForPurgedAsset(assets[i], session);
			}
		}
		else if (result.getResultCode() == 1)
		{
			//Create events for successfully deleted assets
			AssetEntity[] allAssets = super.getAssets();
			// The map is keyed by asset id, so each successful id in the result resolves back to
			// its loaded entity.
			Map map = AssetEntityUtil.buildAssetIdToAssetEntityMap(allAssets).asMap();
			List idList = result.getListOfSuccessfulAssetId();
			events = new Event[idList.size()];
			AssetEntity asset;
			int idx = 0;
			Iterator ids = idList.iterator();
			while (ids.hasNext())
			{
				asset = (AssetEntity)map.get(ids.next());
				events[idx++] = buildTeamsEventForPurgedAsset(asset, session);
			}
		}
		log.trace("<<generateTeamsEvents()");
		return events;
	}

	/**
	 * Builds a Teams event for the given asset
	 * @param asset
	 * @return Teams event
	 */
	private Event buildTeamsEventForPurgedAsset(AssetEntity asset, SecuritySession session)
	{
		log.trace(">>buildTeamsEventForPurgedAsset()");
		Event event = null;
		if (asset instanceof ContainerEntity)
		{
			event = new Event(EventConstants.EventContextType.WORKFLOW,
							 3,
							 WorkflowEvents.PURGE_CONTAINER_WF);
			event.setObjectType("CONTAINER");
		}
		else
		{
			event = new Event(EventConstants.EventContextType.WORKFLOW,
		    		 		 3,
		    		 		 WorkflowEvents.PURGE_ASSET_WF);
			event.setObjectType("ASSET");
			
		}
		event.setObjectName(asset.getName());
		event.setObjectId(asset.getAsset().getAssetId().asString());
		
		// The event data holds four fixed entries plus optional ones. With subscribers and parents
		// it has 6 slots: participants at index 4, parents at 5. With only subscribers it has 5
		// slots, participants at 4. With only parents it has 5 slots, parents at 4.
		NameValue[] nameValues = new NameValue[4];
		
		if (null != assetsSubscription.get(asset.getAsset().getAssetId())) {
			
			// The parent map is keyed by a TeamsIdentifier built from the asset id string,
			// matching how it is looked up here. The key form must stay the same on both sides.
			if (_assetIdToParentIdListMap.get(new TeamsIdentifier(asset.getAsset().getAssetId().toString())) != null) {
				nameValues = new NameValue[6];

				nameValues[4] = new NameValue("participant.ids", assetsSubscription.get(asset.getAsset().getAssetId()));
				
				String listOfParentIds = StringUtils.join(_assetIdToParentIdListMap.get(new TeamsIdentifier(asset.getAsset().getAssetId().toString())) , ",");
				
				// Parent ids always take the last slot, whichever of the 5- or 6-slot layouts was
				// chosen.
				nameValues[nameValues.length - 1 ] = new NameValue("parents.ids", listOfParentIds);
			} else {
				nameValues = new NameValue[5];

				nameValues[4] = new NameValue("participant.ids", assetsSubscription.get(asset.getAsset().getAssetId()));
			}
			
		} else if (_assetIdToParentIdListMap.get(new TeamsIdentifier(asset.getAsset().getAssetId().toString())) != null) {
			
			nameValues = new NameValue[5];

			String listOfParentIds = StringUtils.join(_assetIdToParentIdListMap.get(new TeamsIdentifier(asset.getAsset().getAssetId().toString())) , ",");
		
			nameValues[nameValues.length - 1 ] = new NameValue("parents.ids", listOfParentIds);
		}
		
		// The first four slots are filled in every case, so optional entries must start at index
		// 4.
		nameValues[0] = new NameValue("User Id", session.getUserId().asString());
		nameValues[1] = new NameValue("LOGICAL_UOI_ID", asset.getAsset().getOriginalAssetId().asString());
		nameValues[2] = new NameValue("LATEST_VERSION", asset.getAsset().isLatestVersion());
		nameValues[3] = new NameValue("ASSET_VERSION", asset.getAsset().getVersion());
		
		
		event.setData(nameValues);

		if (log.isDebugEnabled()) log.debug("Built event for asset " + asset.getAsset().getAssetId());
		log.trace("<<buildTeamsEventForPurgedAsset()");
		return event;
	}
	
	/**
	 * Purges the given asset from the database.
	 * @param asset AssetEntity to purge
	 * @param userId The ID of the user requesting the purge.  This ID is logged.
	 * @param request
	 * @throws BaseTeamsException
	 */
	private void purgeAsset(AssetEntity asset, TeamsIdentifier userId, TaskRequest request, SecuritySession session)
		throws BaseTeamsException
	{
		log.trace(">>purgeAsset()");
		StorageContext context = request.getStorageContext();
		ContentInfoEntity[] contentToDelete = null;
		UnassignAssetContentTask unassignTask = null;
		TaskResult unassignResult = null;
		TaskResult deleteResult = null;
		String contentType = asset.getAsset().getContentType();
		String contentState = asset.getAsset().getContentState();
		String assetName = null;
		if(log.isInfoEnabled())
		{
			assetName = asset.getAsset().getName();
		}
		
		// Keyframe and video data are purged for audio and video assets before content state is
		// examined. This applies to both full and selective purges.
		if("VIDEO".equals(contentType) || "AUDIO".equals(contentType))
		{
			PurgeKeyframeTask kfTask = new PurgeKeyframeTask(asset.getAsset().getAssetId());
			kfTask.execute(request, session);
			
			PurgeVideoDataTask videoTask = new PurgeVideoDataTask(asset.getAsset().getAssetId());
			videoTask.execute(request, session);
		}
		
		// The content state was read once at the start of the method. Later branches compare
		// against this value, not a refreshed one.
		if ("DELETED".equals(contentState))
		{
			// This overload never returns null. An asset with no content yields an empty array and
			// skips straight to link and review-job cleanup.
			contentToDelete = getAssetContentToDelete(asset, context);
			if (contentToDelete != null && contentToDelete.length > 0)
			{
				// Unassign content from asset
				unassignTask = new UnassignAssetContentTask(asset.asArray(), false);
				// The unassign step inherits this task's setting for assets locked by other users,
				// so both steps apply the same lock rule.
				unassignTask.setAllowOperationsOnAssetsLockedByOtherUsers(
					isAllowOperationsOnAssetsLockedByOtherUsers());
				unassignResult = unassignTask.execute(request, session);
				if (!unassignResult.isResultSuccessful())
				{
					throw new BaseTeamsException("ComponentMsg131129",
						"Unable to delete content for asset " +
						asset.getAsset().getAssetId());
				}
	
				// Delete content
				DeleteContentTask deleteContentTask =
					new DeleteContentTask(contentToDelete,_contentDataRequest,_ignoreContentDeletionErrors);
				// Shared thumbnail and preview checks are skipped because the whole asset is going
				// away.
				deleteContentTask.setIgnoreSharedThumbnailAndPreviewCheck(true);
				deleteResult = deleteContentTask.execute(request, session);
				// Job associations are removed only after content deletion succeeds. On failure
				// the exception leaves them in place.
				if (deleteResult.isResultSuccessful())
				{
					// Clean up job associations of the asset
					List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
					assetIds.add(asset.getAsset().getAssetId());
					DeleteJobAssetsTask deleteJobAssetsTask = new DeleteJobAssetsTask(assetIds);
					deleteJobAssetsTask.execute(request, session);
				}
				else
				{
					throw new BaseTeamsException("ComponentMsg131129",
						"Unable to delete content for asset " +
						asset.getAsset().getAssetId());
				}
			}
			
			// Only the fully deleted branch removes the asset entity itself (inside
			// purgeAssetsWithLinks) and its review-job entries. A selectively deleted asset keeps
			// its entity.
			purgeAssetsWithLinks(asset, request, session);
			purgeAssetsFromReviewJobs(asset, request, session);
			
			log.debug("Content deleted.");
		} //	When the asset is selective deleted, only its corresponding content should be purged. 
		// 1.	Undelete the asset.
		// 2.  Its metadata needs to be updated as per neccessary fieldgroups.
		// 3.  When metadata is updated, historical versions should be updated.
		else if ("SEL_DEL".equals(contentState))
		{
			//Creating  a list from system  settings with the content kind name which is not to be deleted.
            List contentKindNotToDeleteList = new ArrayList();
            String contentKindNotToDelete = SystemSettingTaskHelper.getSystemSetting("WEB", "GENERAL",CONTENT_KIND_NOT_TO_PURGE);
            // The setting is a comma-separated list of content kinds to keep.
            if(contentKindNotToDelete!=null && contentKindNotToDelete.trim()!="")
            {
               String[] tokens = contentKindNotToDelete.split(",");
               for(String token : tokens)
               {
            	   // MASTER is dropped from the keep list, so master content is always purged
            	   // selectively. Example: a setting of "MASTER,PREVIEW" gives a keep list of
            	   // [PREVIEW].
            	   if(!token.equalsIgnoreCase(MASTER) )
            	   {
            		   contentKindNotToDeleteList.add(token); 
            	   }
               }
            }    
			// This overload can return null when the asset has no content list. The null check
			// that follows covers that.
			contentToDelete = getAssetContentToDelete(asset, context, contentKindNotToDeleteList);
			if (contentToDelete != null && contentToDelete.length > 0)
			{
				// Unassign content from asset when content kind is not in the not to delete list
				unassignTask = new UnassignAssetContentTask(asset.asArray(), false,contentKindNotToDeleteList);
				unassignTask.setAllowOperationsOnAssetsLockedByOtherUsers(
					isAllowOperationsOnAssetsLockedByOtherUsers());
				unassignResult = unassignTask.execute(request, session);
				if (!unassignResult.isResultSuccessful())
				{
					throw new BaseTeamsException("ComponentMsg131129",
						"Unable to delete content for asset " +
						asset.getAsset().getAssetId());
				}
	
				// Delete the content which are not included in the not to delete list
				DeleteContentTask deleteContentTask =
					new DeleteContentTask(contentToDelete,_contentDataRequest,false);
				deleteContentTask.setIgnoreSharedThumbnailAndPreviewCheck(true);
				deleteResult = deleteContentTask.execute(request, session);
				if (!deleteResult.isResultSuccessful())
				{
					throw new BaseTeamsException("ComponentMsg131129",
						"Unable to delete content for asset " +
						asset.getAsset().getAssetId());
				}
				else{
					log.debug("Content deleted.");
				}
			}	      
			
			// UNDELETE ASSET 
			// if the unassignTask and deleteTask is sucessful
			// undelete the asset
			if(unassignResult != null && deleteResult != null
					&& unassignResult.isResultSuccessful() && deleteResult.isResultSuccessful() && asset.getAsset().getContentState().equals("SEL_DEL")){
					UndeleteAssetsTask undeleteAssetsTask = new UndeleteAssetsTask(asset.asArray());
					undeleteAssetsTask.setAllowOperationsOnAssetsLockedByOtherUsers(isAllowOperationsOnAssetsLockedByOtherUsers());
					undeleteAssetsTask.setRetrievesubClipForVideoAssets(false);
					
					TaskResult unDeleteResult = undeleteAssetsTask.execute(request, session);        			
					// The unlock runs right after the undelete, whatever the undelete returned.
					TaskResult unLockResult = new UnlockAssetsTask(asset.asArray()).execute(request, session);
					if (!unDeleteResult.isResultSuccessful()){
						throw new BaseTeamsException("Unable to UNDelete after Selective Asset Purge",
								"Unable to UNDelete in purge asset " + asset.getAsset().getAssetId());
					}
				}
				// update metadata of the  corresponding fieldgroups on there successful undelete. 
				//This needs to be done for updation of historical versions.
				if("SEL_DEL".equals(contentState) && contentToDelete != null && contentToDelete.length > 0){
	    				MetadataCollection mc = new MetadataCollection();
	    				MetadataField mf = null;
	    				List<String> fieldGroupIdList = new ArrayList<String>();

	    				if("ADBILLUS".equals(contentType)){
	    					fieldGroupIdList.add("ELDANEX.CATEGORY.ILLUSTRATOR ATTRIBUTES");
	    				}else if("BITMAP".equals(contentType)){
	    					fieldGroupIdList.add("ELDANEX.CATEGORY.IMAGE ATTRIBUTES");
	    				}
	    				else if("VIDEO".equals(contentType) || "AUDIO".equals(contentType)){
	    					//THUMBNAIL_PATH
	    					mf = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__THUMBNAIL_PATH);
							mf.setValue(null);
							mc.addMetadataElement(mf);
	    					//CONTENT_SUBTYPE
							mf = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE);
							mf.setValue(null);
							mc.addMetadataElement(mf);
	    				}
	    				//If not empty then create metadata collection of fields to be nullified for fieldgroups.
	    				if(!fieldGroupIdList.isEmpty()){
	    					//find out all fields of the fieldgroups
	    					RetrieveMetadataFieldsByFieldGroupTask retrieveMetadataFieldsTask = new RetrieveMetadataFieldsByFieldGroupTask(fieldGroupIdList);
	    					// The result map is keyed by field group id, and each value is the
	    					// list of field ids in that group.
	    					Map<String,List<String>> fieldGroupIdValueMap = retrieveMetadataFieldsTask.execute(request, session).getResultObject();
	    						    					
	    					for (String fieldGroupId : fieldGroupIdList) 
	    					{							
								for (String metadataField : fieldGroupIdValueMap.get(fieldGroupId))
								{
									mf = new MetadataField(new TeamsIdentifier(metadataField));
									mf.setValue(null);
									mc.addMetadataElement(mf);
								}								
							}	    					
	    				}
	    				// The save is skipped when the content type matched no rule, so no empty
	    				// metadata save is issued.
	    				if(!mc.isEmpty()){
		    				SaveMetadataTask saveMetadataTask =  new SaveMetadataTask(
			            			new AssetIdentifier[]{asset.getAsset().getAssetId()}, mc);
				            // Import validation rules apply to this save, so the nulled values go
				            // through the same checks as imported metadata.
				            saveMetadataTask.setApplyImportValidationRules(true);
				            saveMetadataTask.execute(request, session);
	    				}
	    			}
		}
		if(log.isInfoEnabled())
		{
			StringBuilder bldr = new StringBuilder(200);
			bldr.append("User ");
			bldr.append(userId);
			bldr.append(" purged asset ").append(assetName).append(" with id ");
			bldr.append(asset.getEntityId());

			log.info(bldr.toString());
		}
		log.trace("<<purgeAsset()");
	}


	/**
	 * This method purges any assets (links) with a destination in the
	 * the given asset.
	 * @param asset The asset to process
	 * @param request the TaskRequest that was used to invoke this task
	 * @param session
	 * @throws BaseTeamsException 
	 *            Thrown if retrieval of inherited metadata for an asset fails
	 */
	private void purgeAssetsWithLinks(AssetEntity asset,
									   TaskRequest request,
                                       SecuritySession session)
		throws BaseTeamsException
	{
		LinkMatrixStorageManager lmManager = LinkMatrixStorageManager.getInstance();
		InheritedMDStorageManager imdManager = InheritedMDStorageManager.getInstance();
		StorageContext storageContext=request.getStorageContext();

		// A container has its child containers detached, its links and inherited fields removed
		// and its lock row deleted before the entity is deleted. The inherited fields of
		// descendants are gone by the time the container row goes.
		if (asset instanceof ContainerEntity)
		{
			// In case of a container, the descendants' inherited fields are to be removed.
			// But getting these is hard. So, detach from parent all the children
			// and delete links where this container is a destination, before removing this container.
			// By this time, the inherited fields would have been removed.
			NestedTreeUtils.OriginalUoiList containerList = new NestedTreeUtils.OriginalUoiList();
			containerList.add(asset.getOriginalUoiId());
			// Ids of all children are collected so that setMDUpdateFlags can pass them to the
			// inherited metadata update.
			NestedTreeUtils.UoiList allChildren = (new GetChildIdsTask(asset.getEntityId(), 0, -1,
					ContainerConstants.ChildType.ASSETS_AND_CONTAINERS).execute(request, session).getResultObject());
			_childAssetIds.addAll(allChildren);
			GetChildCountTask childCount = new GetChildCountTask(true,
				asset.getEntityId(), ContainerConstants.ChildType.CONTAINERS, ContainerConstants.ChildFilter.NONE);
			long countAll = childCount.execute(request, session).getResultObject();
			// Child containers are detached in pages of the batch fetch size. With 250 children
			// and a batch size of 100, the pages have counts of 100, 100 and 50, each read from
			// the start since detached children leave the set. A count of zero runs no page.
			for (int startIdx = 0; startIdx < countAll;
									startIdx += DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE)
			{
				int count = (int)Math.min(countAll - startIdx,
										  DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE);
				
				NestedTreeUtils.UoiList children = (new GetChildIdsTask(asset.getEntityId(), 0,
					count, ContainerConstants.ChildType.CONTAINERS).execute(request, session).getResultObject());
				if (!children.isEmpty())
				{
					new DetachChildrenTask(children, asset.getOriginalUoiId()).execute(request, session);
				}
			}
			lmManager.removeAllLinks(asset.getOriginalUoiId(), storageContext);
			imdManager.removeInheritedFieldsForContainer(asset.getOriginalUoiId(), storageContext);
			
			Session hibSession = request.getStorageContext().getHibernateSession();
			
			// The container's lock row is looked up by its asset id string and removed only if
			// present.
			ObjectLockEntity objectLockEntity= hibSession.get(ObjectLockEntity.class,asset.getAsset().getAssetId().asString());
			
			if(objectLockEntity!=null)
			{
				List<ObjectLockEntity> entityCollection=new ArrayList<ObjectLockEntity>();
				entityCollection.add(objectLockEntity);
				HibernateUtil.batchDeleteEntities(entityCollection, hibSession);
			}
		}
		else 
		{
			// Remove all links, if the asset being purged is the original asset
			// and if either it's latest version or the only version.
			boolean removeLinks = asset.isLatestUoiVersion()
					&& asset.getEntityId().equals(asset.getOriginalUoiId());
			if (!removeLinks)
			{
				NestedTreeUtils.UoiList teamsIdsList = new NestedTreeUtils.UoiList();
				teamsIdsList.add(asset.getAsset().getTeamsId());
				NestedTreeUtils.OriginalUoiList oUoi = (new TranslateUoisTask.UoiToOriginal(
						teamsIdsList, ContainerConstants.ChildFilter.NONE)).execute(request, session).getResultObject();
				TeamsIdentifier teamsId = asset.getAsset().getTeamsId(); // Handle clips - assume they don't have versions.
				if (oUoi != null)
				{
					// The translation returns the original id for the asset. When it returns null,
					// the asset's own id is used for the version count.
					teamsId = oUoi.get(0);
				}
				int size = ContainerStorageManager.getInstance().getVersionsCount(teamsId, storageContext);
				// A count of exactly one means this is the only version left, so its links can go.
				removeLinks = size == 1;
			}
			
			if (removeLinks)
			{
				lmManager.removeAllLinks(asset.getOriginalUoiId(), storageContext);
				List<TeamsIdentifier>assetIdsList = new ArrayList<TeamsIdentifier>();
				assetIdsList.add(asset.getOriginalUoiId());
			}
			
		}
		// The asset entity is deleted on every path through this method, container or not.
		AssetEntityStorageManager.getInstance().deleteAssets(asset.asArray(),
				request.getStorageContext(), session);
	}
	
	/**
	 * Cleanup associations between asset and job.
	 * 
	 * @param asset AssetEntity
	 * @param request TaskRequest
	 * @param session SecuritySession
	 * @throws BaseTeamsException 
	 */
	private void purgeAssetsFromReviewJobs(AssetEntity asset, TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Review-job cleanup receives the entity itself, not just its id.
		PurgeAssetsFromReviewJobsTask rvPurgeTask = new PurgeAssetsFromReviewJobsTask(asset);
		
		rvPurgeTask.execute(request, session);
	}

    /**
     * This method returns an array of content that can be deleted for the given
     * asset.
     *
     * @param asset asset to check for deletable content
     * @param context Storage context
     * @return array of ContentInfoEntities; if there are no files to delete
     * this method returns an array of zero elements, otherwise this returns the
     * array of files that can be deleted. This function won't return null.
     */
    private ContentInfoEntity[] getAssetContentToDelete(AssetEntity asset, StorageContext context) {
    	log.trace(">>getAssetContentToDelete()");
        List contentInfoList = null;

        // The content map is built in assetsLoaded, which must run before any asset is purged.
        contentInfoList = (List)_assetIdToContentInfoEntityListMap.
            getAssociatedObjectForAssetId(asset.getAsset().getAssetId());

        ContentInfoEntity[] ret = null;
        if(contentInfoList != null) {
            ret = (ContentInfoEntity[])contentInfoList.toArray(
                new ContentInfoEntity[contentInfoList.size()]);
        } //end if (there are contents which can be deleted)
        else {
            log.info("Asset has no content.");
            ret = new ContentInfoEntity[0];
        } //end else (there are no contents that can be deleted
        log.trace("<<getAssetContentToDelete()");
        return ret;
    } //end getAssetContentToDelete
    
    /**
     * When Asset Selective Purge gets called, only those contents whose content kind is not in the given list will be deleted.
     * 
     * @param asset
     * @param context
     * @param contentKindToDeleteList
     * @return
     */
   private ContentInfoEntity[] getAssetContentToDelete(AssetEntity asset, StorageContext context,List contentKindToDeleteList) 
   {
   	  log.trace(">>getAssetContentToDelete()");
       List contentInfoList = null;
       
       // The list held in the map is trimmed in place. Later lookups for the same asset therefore
       // see only the deletable content.
       contentInfoList = (List)_assetIdToContentInfoEntityListMap.getAssociatedObjectForAssetId(asset.getAsset().getAssetId());
       List contentKindNotTopurgeList = new ArrayList();
       //Iterating the list of contents which are to  be deleted and checking them with there contentkind mentioned in system settings 
       //For those contentkinds  their contents will not be deleted.
       if(contentInfoList != null) {
           Iterator contentInfoEntityitr = contentInfoList.iterator();
           while(contentInfoEntityitr.hasNext())
           {
        	   ContentInfoEntity contentInfoEntityObj = (ContentInfoEntity)contentInfoEntityitr.next();
        	   // Content whose kind is in the keep list is set aside and then removed from the
        	   // deletable list.
        	   if(contentKindToDeleteList.contains(contentInfoEntityObj.getContentInfo().getContentKind())){
        		   contentKindNotTopurgeList.add(contentInfoEntityObj);
        	   }
           }
           
           //Now the contentKindNotToPurgeList should be removed from the contentInfoList. 
           //so as to include the only those contents of each content kind to be deleted other than the ones mentioned in the contentKindNotTopurgeList. 
           contentInfoList.removeAll(contentKindNotTopurgeList);
       }
       ContentInfoEntity[] ret = null;
       
       if(contentInfoList != null) {
           ret = (ContentInfoEntity[])contentInfoList.toArray(
               new ContentInfoEntity[contentInfoList.size()]);
       } //end if (there are contents which can be deleted)
      
       log.trace("<<getAssetContentToDelete()");
       return ret;
   }

	/**
	 * This method is called after the assets have been loaded.  This implementation
	 * does the following:<br>
	 * 1.  Loads all content and storage info entities associated with the assets.<br>
	 * 2.  Loads all thumbnail, preview, mac, PDF asset entities associated with the assets.<br>
	 * 3.  Adds the clips of whole video assets to the assets to purge.<br>
	 * @param request the task request that invoked this task, can be used to retrieve
	 * objects loaded in previous tasks
	 * @param session contains the session information for the user making the request
	 * @throws BaseTeamsException thrown if this task cannot process the objects in the
	 * request object and a stack trace won't help the user resolve the problem
	 */
	@Override
	protected void assetsLoaded(TaskRequest request, SecuritySession session) 
		throws BaseTeamsException
	{
		log.trace(">>assetsLoaded()");
		
		List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
		
		//Load content and storage info
		AssetIdentifier[] assetIds = super.getNonNullAssetIds();
		
		// retrieve parents containing assets to be deleted
		_assetIdToParentIdListMap = LinkMatrixStorageManager.getInstance().getAssetIdToListOfParentsMap(Arrays.asList(assetIds),request, session);
		
		
		
		boolean isLoadStorageAttributes = true;
		// Without a content data request, storage attributes are loaded by default.
		if (_contentDataRequest != null)
		{
			isLoadStorageAttributes = _contentDataRequest.isLoadStorageAttributes();
		}
		TeamsIdMap idToContentInfoEntityMap =
			ContentInfoEntityStorageManager.getInstance().
			retrieveContentInfoAssignedToEntities(assetIds,
				isLoadStorageAttributes, request.getStorageContext());

		AssetEntity[] assets = super.getNonNullAssets();
		LoadRenditionEntitiesTask task = new LoadRenditionEntitiesTask(assets,
			true, true, true, true, false);
		if (!task.execute(request, session).isResultSuccessful())
		{
			throw new BaseTeamsException("ComponentMsg131134",
				"Unable to load rendition content");
		}
		
		// Update asset entities with rendition content info entities.
		for(int i=0; i<assets.length; i++) {
			// Rendition content is added once for the whole array, on the first pass. An empty
			// asset array skips it.
			if(i==0) {
				updateAssetsWithRenditionContent(assets, 
					idToContentInfoEntityMap, isLoadStorageAttributes, 
					request, session);
			} //end if (i==0)
			
			// For a whole video, its clips are found by search so they are purged along with it.
			if("VIDEO".equals(assets[i].getContentType())
					&& "WHOLE".equals(assets[i].getAsset().getContentSubType())  )
			{
				final Asset asset = assets[i].getAsset();

				log.debug("Getting all video clips associated to the "
						+ "video asset to delete and purge from the system. "
						+ "Video Asset Id[" + asset.getAssetId().asString()
						+ "] and Name[" + asset.getName() + "]");
				
				//Run a Asset Search for Clips for this asset
				RunAssetSearchForClipsTask runAssetSearchForClipsTask = new RunAssetSearchForClipsTask(
						asset.getAssetId());
				
				TaskResult<SearchResultSummary> taskResult = runAssetSearchForClipsTask.
					executeTask(request, session);
				
				SearchResultSummary searchSummary = taskResult.getResultObject();
				
				if (searchSummary != null)
				{
					
					long hitCount = searchSummary.getHitCount();
					if (hitCount > 0)
					{
						if (log.isDebugEnabled())
						{
							log.debug("Search hit count is [" + hitCount + "].");
						}
						
						//Get the result set identifier
						TeamsNumberIdentifier resultSetId = searchSummary.getId();
						
						if (log.isDebugEnabled())
						{
							log.debug("Search result set id is [" + resultSetId + "].");
						}

						// We need to limit the number of databse calls to get the clips,
						// so we set the startposition as 1 and endPosition to the max of the hitCount
						// so that we don't call the database of a few hit count
						int resultSetStartPosition = 1;
						int resultSetEndPosition = (int)hitCount;
						
						//Now retrieve the asset ids from result set
						RetrieveAssetIdsFromResultSetTask retrieveAssetIdsFromResultSetTask = 
							new RetrieveAssetIdsFromResultSetTask(resultSetId.
									getTeamsNumberId().intValue(), resultSetStartPosition, 
									resultSetEndPosition);
						
						TaskResult<AssetIdentifier[]> assetIdsTaskResult = 
							retrieveAssetIdsFromResultSetTask.executeTask(request, 
									session);
						
						AssetIdentifier[] assetIdentifiers = assetIdsTaskResult.getResultObject();
						
						if (assetIdentifiers != null)
						{
							//Add assets to the list of assets to be retrieved
							assetIdList.addAll(Arrays.asList(assetIdentifiers));
						}
					}
				}
			}
		}
		
		// The content map is built only after renditions have been merged in, so rendition entries
		// are included in what gets deleted.
		_assetIdToContentInfoEntityListMap=new AssetIdMap(idToContentInfoEntityMap.asMap());
		
		if(assetIdList != null && !assetIdList.isEmpty())
		{
			List<AssetEntity> assetEntityList = new ArrayList<AssetEntity>();
			assetEntityList.addAll(Arrays.asList(assets));
			
			log.debug("Loading clip assets...");		
			TaskResult<AssetEntity[]> result = new RetrieveAssetsTask(assetIdList).executeTask(request, session);
			AssetEntity[] clipAssets = result.getResultObject();
			log.debug("Clip assets loaded.");
			
			if(clipAssets != null)
			{
				// Clips that were already requested are dropped so that no asset is purged twice.
				HashSet<AssetIdentifier> assetIdSet = new HashSet<AssetIdentifier>(Arrays.asList(assetIds));
				List<AssetEntity> clipAssetList = new ArrayList<AssetEntity>();			
				List<AssetIdentifier> clipAssetIdentifierList = new ArrayList<AssetIdentifier>();
				for(AssetEntity  clipAssetEntity : clipAssets)
				{
					if(clipAssetEntity != null && clipAssetEntity.getAsset() != null && !assetIdSet.contains(clipAssetEntity.getAsset().getAssetId()))
					{
						// Need to make sure that this list only contains only those clip
						// that were not there in the original list of assets that were
						// passed to this task.
						clipAssetList.add(clipAssetEntity);
						clipAssetIdentifierList.add(clipAssetEntity.getAsset().getAssetId());
					}
				}
				
				if(clipAssetList != null && !clipAssetList.isEmpty())
				{
					for(AssetEntity  clipAssetEntity : clipAssetList)
					{
						if(clipAssetEntity != null && clipAssetIdentifierList.contains(clipAssetEntity.getAsset().getAssetId()))
						{
							assetEntityList.add(clipAssetEntity);
						}
					}
					
					if(assetEntityList != null && !assetEntityList.isEmpty() && clipAssetIdentifierList != null && !clipAssetIdentifierList.isEmpty())
					{
						
						// Content is loaded only for the new clips. Their entries are then merged
						// into the existing map without rebuilding it.
						TeamsIdMap idToContentInfoEntityMapClips =
							ContentInfoEntityStorageManager.getInstance().
							retrieveContentInfoAssignedToEntities(clipAssetIdentifierList.toArray(new AssetIdentifier[0]),
								isLoadStorageAttributes, request.getStorageContext());

						updateAssetsWithRenditionContent(assetEntityList.toArray(new AssetEntity[0]), 
								idToContentInfoEntityMapClips, isLoadStorageAttributes, 
								request, session);
						
						if(idToContentInfoEntityMapClips != null && !idToContentInfoEntityMapClips.isEmpty())
						{
							for(Object teamsId : idToContentInfoEntityMapClips.asMap().keySet())
							{
								_assetIdToContentInfoEntityListMap.putTeamsIdAndAssociatedObject((TeamsIdentifier)teamsId, idToContentInfoEntityMapClips.asMap().get(teamsId));
							}
						}
						
						// The clips join the task's asset list and id list alongside the original
						// assets.
						super.setAssets(assetEntityList);
						
						super.setAssetIdList(AssetEntityUtil.getIdsFromAssetEntityList(assetEntityList));
					}
				}
			}
		
		
		}

		log.trace("<<assetsLoaded()");
		
	}

	private void updateAssetsWithRenditionContent(AssetEntity[] assets, 
			TeamsIdMap idToContentInfoEntityMap, boolean isLoadStorageAttributes, 
			TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Thumbnail, preview, PDF and Mac rendition entities are loaded onto each asset before
		// their content is collected.
		LoadRenditionEntitiesTask task = new LoadRenditionEntitiesTask(assets,
				true, true, false);
			if (!task.execute(request, session).isResultSuccessful())
			{
				throw new BaseTeamsException("ComponentMsg131134",
					"Unable to load rendition content");
			}
		
		for(int i=0; i<assets.length; i++) {
			//getting content info entities assigned to this asset
			List list = (List)idToContentInfoEntityMap.
			getAssociatedObjectForTeamsId(assets[i].getEntityId());
					
			// Add thumbnail, preview, PDF, and Mac to _contentInfo's
			// entities.
			if(assets[i].getThumbnailEntity() != null) {
				// A list is created only when the asset has no assigned content yet but does have
				// a rendition.
				if(list == null) {
					list = new ArrayList(4);
				} //end if (there is no list for content info entities)
				list.add(assets[i].getThumbnailEntity());
			} //end if (there is a thumbnail asset)
			if(assets[i].getPreviewContentId() != null) {
				if(list == null) {
					list = new ArrayList(3);
				} //end if (there is no list for content info entities)
				list.add(assets[i].getPreviewEntity());
			} //end if (there is a preview asset)
			if(assets[i].getPdfPreviewEntity() != null) {
				if(list == null) {
					list = new ArrayList(2);
				} //end if (there is no list for content info entities)
				list.add(assets[i].getPdfPreviewEntity());
			} //end if (there is a PDF preview asset)
			if(assets[i].getMacResourceEntity() != null) {
				if(list == null) {
					list = new ArrayList(1);
				} //end if (there is no list for content info entities)
				list.add(assets[i].getMacResourceEntity());
			} //end if (there is a Mac resource asset)
		} //end for
	}

	/**
	 * This method is called for processing each AssetEntity.  This implementation
	 * validates that the asset may be purged by the user.  See validateUserCanPurgeAsset().
	 * @param asset AssetEntity to process
	 * @param session contains the session information for the user making the request
	 * @throws BaseTeamsException thrown if this task cannot process the object
	 * and a stack trace won't help the user resolve the problem
	 */
	@Override
	protected AssetResult processAsset(AssetEntity asset, TaskRequest request, SecuritySession session)
		throws BaseTeamsException
	{
		log.trace(">>processAsset()");
		validateUserCanPurgeAsset(asset, session);
		// Subscriptions are read before purgeAsset, which can remove the asset's links.
		saveSubscriptionDetails(asset.getAsset(), request, session);
		purgeAsset(asset, session.getUserId(), request, session);
		log.trace("<<processAsset()");
		// Any failure is thrown rather than returned, so a returned result is always successful.
		return AssetResult.SUCCESSFUL_RESULT;
	}

	/**
	 * Sets the ContentDataRequest so this task can delete the appropriate
	 * content files.
	 * @param contentDataRequest content data request
	 */
	public void setContentDataRequest(ContentDataRequest contentDataRequest)
	{
		_contentDataRequest = contentDataRequest;
	} //end setContentDataRequest
	
	/**
	 * This method is implemented to override UpdateAssetsTask in which case
	 * the saving of the assets should be skipped.
	 */
	@Override
	protected void saveAssets(AssetEntity[] assets,
					TaskRequest request, SecuritySession session)
		throws BaseTeamsException
	{
		// Saving is skipped because the assets are being removed, not updated.
		log.trace("::saveAssets()");
	}

	@Override
	protected void setMDUpdateFlags(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler)
	{
		// The cache is not updated, indexing is queued afterwards, and the children of purged
		// containers are included.
		batchMDUpdateHandler.setDoNotUpdateCache(true);
		batchMDUpdateHandler.setPostIndexerQueueUpdate(true);
		batchMDUpdateHandler.addUoiIds(_childAssetIds);
	}
	
	/**
	 * If 'true', then any exceptions triggered by content deletion do not stop
	 * the asset purge process.<br>
	 * If 'false', then any exceptions triggered by content deletion stops the
	 * asset purge process.<br>
	 * Default is false.
	 * @param ignoreErrors
	 */
	public void setIgnoreContentDeletionErrors(boolean ignoreErrors)
	{
		_ignoreContentDeletionErrors = ignoreErrors;
	}
	
	/**
	 * Records the ids of the users subscribed to the asset, for the purge event.
	 */
	private void saveSubscriptionDetails(Asset asset, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

        // Links of type USR-AST pointing at this asset identify its subscribers. The source of
        // each link is a subscriber id.
        LinkEntity[] linkEntities = LinkEntityStorageManager.getInstance().retrieveLinksToDestinations
	        (new TeamsIdentifier[] { asset.getTeamsId() }, new TeamsIdentifier[] {new TeamsIdentifier("USR-AST")},request.getStorageContext(), session);
	
        if (linkEntities != null && linkEntities.length > 0) {
        	
        	StringBuilder sb = new StringBuilder("");
        	for (LinkEntity entity : linkEntities) {
        		sb.append(entity.getLink().getLinkSourceId().asString() + ",");
        	}
        	// The trailing comma is removed. For example, "u1,u2," becomes "u1,u2". This is
        	// reached only when at least one link exists.
        	sb.deleteCharAt(sb.length() -1);
        	
        	assetsSubscription.put(asset.getAssetId(), sb.toString());
        }
	}
	
}

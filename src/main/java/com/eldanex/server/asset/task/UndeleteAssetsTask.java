package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetUndeleteCriteria;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.links.task.RetrieveLinkedAssetsTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.container.entity.ContainerEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * This is task implementation to undelete teams assets. 
 */
public class UndeleteAssetsTask extends UpdateAssetsTask 
{

	/**
	 * Log used for this class.
	 */
	private static final Log log = LogFactory.getLog(UndeleteAssetsTask.class);

	// undelete criteria
	private AssetUndeleteCriteria assetUndeleteCriteria = null;
	
	
    /**
     * This constructor can be used to construct a task for a single
     * asset.
     * @param id the id of the asset to undelete
     */
    public UndeleteAssetsTask(AssetIdentifier id)
    {
        super(id);
        this._requiresAssetLock = false;
    }
    
    
    /**
     * This constructor can be used to construct a task for one or more
     * assets.
     * @param ids the ids of the assets to undelete
     */
    public UndeleteAssetsTask(AssetIdentifier[] ids)
    {
        super(ids);
        this._requiresAssetLock = false;
    }
    
    
    /**
     * This constructor can be used to construct a task for one or more
     * assets.
     * @param assets the assets to undelete
     */
    public UndeleteAssetsTask(AssetEntity[] assets)
    {
        super(assets);
        this._requiresAssetLock = false;
    }



    /**
     * This constructor can be used to construct a task where the 
     * assets to undelete are determined with a 
     * {@code SelectionContext}
     * @param context the context to use to determine which assets are
     * to be undeleted.
     */
    public UndeleteAssetsTask(SelectionContext context)
    {
        super(context);
        this._requiresAssetLock = false;
    }

    public UndeleteAssetsTask(List<AssetIdentifier> assetIdList) {
    	_requiresAssetLock = false;
    	super.setAssetIds(assetIdList);
    }
    
    public UndeleteAssetsTask(AssetUndeleteCriteria assetUndeleteCriteria){
      _requiresAssetLock = false;
       this.assetUndeleteCriteria = assetUndeleteCriteria;
      if(assetUndeleteCriteria != null){
    	if(assetUndeleteCriteria.getCriteria().compareTo(AssetUndeleteCriteria.UNDELETE_CRITIERIA.ASSET_IDS)==0){
    		super.setAssetIdList(assetUndeleteCriteria.getAssetIdList());
    	}
    	else if(assetUndeleteCriteria.getCriteria().compareTo(AssetUndeleteCriteria.UNDELETE_CRITIERIA.SELECTION_CONTEXT) == 0)
      		super.setSelectionContext(assetUndeleteCriteria.getSelectionContext());
    	else
    		super.setBulkProcess(true);
      }
    }

    
    /**
     * This method determines whether a user can undelete the specified asset.
     * @param asset the asset to undelete.
     * @param session the security session
     * @throws BaseTeamsException if the asset is not locked by the current
     * user or the asset is not deleted.
     */
    private void validateUserCanUndeleteAsset(AssetEntity asset, 
            final SecuritySession session) 
    throws BaseTeamsException
    {
        if (log.isDebugEnabled()) { 
            log.debug("::validateUserCanUndeleteAsset(" + asset.getEntityId() + ")"); }
        
        
        super.validateAssetIsLockedByCurrentUser(asset, session);
        
        if(asset.getAsset().isDeleted() ||   asset.getAsset().isSelectDeleted()){
        	
        
        }else{
        	log.debug("The asset is not deleted.");
        	StringBuffer buf = new StringBuffer("The asset with id ")
                   .append(asset.getAsset().getAssetId()).append(" is not deleted ").append("and cannot be undeleted.");
            BaseTeamsException bte = new BaseTeamsException(
                    "ComponentMsg131122",
                    buf.toString());
            bte.setIdsOfFailedUnits(asset.getAsset().getAssetId().asAssetIdArray());
            throw bte;
        }
        
        
    }

    /**
     * Chile classes may override this method to build Teams events as appropriate
     * for their respective subclasses.
     * @return array of Teams events to put on the server queue.
     * @throws BaseTeamsException if any error event occurs
     */
    @Override
    protected Event[] generateTeamsEvents(TaskRequest request,
            SecuritySession session, BulkAssetResult result)
    throws BaseTeamsException
    {
        log.trace(">>generateTeamsEvents()");
        Event[] events = null;
            
        if (result.getResultCode() == 0)
        {
            AssetEntity[] assets = super.getAssets();
            events = new Event[assets.length];
            for (int i = 0; i < assets.length; i++)
            {
                events[i] = this.buildTeamsEventForUndeletedAsset(assets[i], session);
            }
        }
        else if (result.getResultCode() == 1)
        {
            /*
             * Some of the assets failed but processing did not stop.
             */
            AssetEntity[] allAssets = super.getAssets();
            Map map = AssetEntityUtil.buildAssetIdToAssetEntityMap(allAssets).asMap();
            List idList = result.getListOfSuccessfulAssetId();
            events = new Event[idList.size()];
            
            int idx = 0;
            for (Iterator ids = idList.iterator(); ids.hasNext();)
            {
                Object next = ids.next();
                AssetEntity asset = next instanceof AssetEntity ? (AssetEntity)next : (AssetEntity)map.get(next);
                events[idx++] = this.buildTeamsEventForUndeletedAsset(asset, session);
            }
        }
        
        log.trace("<<generateTeamsEvents()");
        return events;
    }

    
    private Event buildTeamsEventForUndeletedAsset(AssetEntity asset,
            SecuritySession session)
    {
        log.trace(">>buildTeamsEventForUndeletedAsset()");
        
        
        Event event = null;
        
        if (asset instanceof ContainerEntity)
        {
            event = new Event(EventConstants.EventContextType.WORKFLOW, 11,   WorkflowEvents.UNDELETE_CONTAINER_WF);
            event.setObjectType("CONTAINER");
        }
        else
        {
            event =
                new Event(EventConstants.EventContextType.WORKFLOW, 11,  WorkflowEvents.UNDELETE_ASSET_WF);
            event.setObjectType("ASSET");
        }
        event.setObjectName(asset.getAsset().getName());
        event.setObjectId(asset.getAsset().getAssetId().asString());
        /*
         * Build list of NameValues with each Name/Value pair representing
         * a piece of information about the undelete operation
         */
        NameValue[] nameValues = new NameValue[1];
        nameValues[0] = new NameValue("User Id", session.getUserId().asString());
        
        event.setData(nameValues);
        
        if (log.isDebugEnabled()) {
            log.debug("Built event for asset " + asset.getAsset().getAssetId()); }
        
        
        log.trace("<<buildTeamsEventForUndeletedAsset()");
        return event;
    }
    
    
    /**
     * Undeletes the asset by resetting its content and asset state.
     * @param asset the asset to undelete.
     * @param userId the id of the user requesting the undelete.
     */
    private void undeleteAsset(AssetEntity asset, TeamsIdentifier userId)
    {
        log.trace("::undeleteAsset()");
        
        Asset assetRecord = asset.getAsset();
        assetRecord.setContentState("NORMAL");
        assetRecord.setDeletionStateUserId(userId);
        assetRecord.setDeletionStateLastUpdateDate(new Date());
        
        assetRecord.setAssetState("NORMAL");
        assetRecord.setAssetLockStateLastUpdateDate(new Date());
        assetRecord.setAssetLockStateUserId(userId);
        
        if (log.isInfoEnabled())
        {
            StringBuilder bldr = new StringBuilder(200);
            bldr.append("User ").append(userId).append(" undeleted asset ")
                .append(assetRecord.getName()).append(" with id ")
                .append(assetRecord.getAssetId().asString());
            log.info(bldr.toString());
        }
    }
    
    
    
    
    private AssetEntity[] undeleteVideoAsset(AssetEntity asset, SecuritySession session, TaskRequest request) 
        throws BaseTeamsException
    {
        log.trace(">>undeleteVideoAsset()");
        
        AssetEntity[] subClips = null;
        TeamsIdentifier userId = session.getUserId();
        List<AssetEntity> assetsList = new ArrayList<AssetEntity>();
        try
        {
            subClips = super.retrieveSubClipsForAsset(asset, session, request);
            Asset assetRecord = asset.getAsset();
            assetRecord.setContentState("NORMAL");
            assetRecord.setDeletionStateUserId(userId);
            assetRecord.setDeletionStateLastUpdateDate(new Date());
            
            assetRecord.setAssetState("NORMAL");
            assetRecord.setAssetLockStateLastUpdateDate(new Date());
            assetRecord.setAssetLockStateUserId(userId);
            assetsList.add(asset);
            
            if(subClips != null && subClips.length > 0){
	            for(AssetEntity subClip : subClips){

	            	subClip.getAsset().setContentState("NORMAL");
	                subClip.getAsset().setDeletionStateUserId(userId);
	                subClip.getAsset().setDeletionStateLastUpdateDate(new Date());
	                
	                subClip.getAsset().setAssetState("NORMAL");
	                subClip.getAsset().setAssetLockStateLastUpdateDate(new Date());
	                subClip.getAsset().setAssetLockStateUserId(userId);
	                
	                assetsList.add(subClip);
	            }
            }else{
                log.info("No sub clips available for video asset : " + asset.getAsset().getAssetId());
            }
            
        }
        catch (BaseTeamsException e)
        {
            // re-wrap the exception to make it more specific
            log.error("Error occured while undeleting video asset '" + asset.getAsset().getAssetId() + "' and its subclips.");
            throw new BaseTeamsException(
                "message.error.asset.delete.failed", e.getDebugMessage(), e);
        }
        
        if (log.isInfoEnabled())
        {
            StringBuilder bldr = new StringBuilder(200);
            bldr.append("User ").append(userId).append(" undeleted video asset ")
                .append(asset.getAsset().getName()).append(" with id ")
                .append(asset.getAsset().getAssetId().asString())
                .append("Also subclips will be undeleted.");
            log.info(bldr.toString());
        }
        
        log.trace("<<undeleteVideoAsset()");
        return assetsList.toArray(new AssetEntity[assetsList.size()]);
    }
    
    /**
     * Undeletes the specified asset and stores it.
     * @see com.eldanex.server.asset.task.UpdateAssetsTask#processAsset(com.eldanex.server.asset.entity.AssetEntity, com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected AssetResult processAsset(AssetEntity asset,
        TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace("::processAsset()");

    	if("VIDEO".equalsIgnoreCase(asset.getContentType()) && "CLIP".equalsIgnoreCase(asset.getAsset().getContentSubType())){
    		//sub clip validation
    		if(!(asset.getAsset().isDeleted() ||   asset.getAsset().isSelectDeleted())){
            	log.debug("The asset is not deleted.");
            	StringBuffer buf = new StringBuffer("The asset with id ")
                       .append(asset.getAsset().getAssetId()).append(" is not deleted ").append("and cannot be undeleted.");
                BaseTeamsException bte = new BaseTeamsException(
                        "ComponentMsg131122",
                        buf.toString());
                bte.setIdsOfFailedUnits(asset.getAsset().getAssetId().asAssetIdArray());
                throw bte;
            }
    	}else{
    		this.validateUserCanUndeleteAsset(asset, session);
    	}
        
      //undeleting video asset and subclips
        if("VIDEO".equalsIgnoreCase(asset.getContentType()) && "WHOLE".equalsIgnoreCase(asset.getAsset().getContentSubType())){
            AssetEntity[] assets = this.undeleteVideoAsset(asset, session, request);
	        try {			
				AssetEntityStorageManager.getInstance().updateAssets(
		                assets, request.getStorageContext(), session);
			} catch (BaseTeamsException e) {
				throw new BaseTeamsException("ComponentMsg131105", e.getDebugMessage(), e);
			}
        }else{
      
        /*
         * A video sub clip can not be undeleted while its parent video
         * is marked for deletion.
         */
        	if("VIDEO".equalsIgnoreCase(asset.getContentType()) && "CLIP".equalsIgnoreCase(asset.getAsset().getContentSubType())){
            TeamsIdentifier[] linkTypeIds = new TeamsIdentifier[]{new TeamsIdentifier("PV")};
            AssetDataLoadRequest linkedLoadReq = new AssetDataLoadRequest();
            RetrieveLinkedAssetsTask task =
                new RetrieveLinkedAssetsTask(asset.getAsset().getAssetId(), linkTypeIds, linkedLoadReq);

	        AssetEntity[] videoAsset = task.execute(
	                request, session).getResultObject();
	        
	        if((videoAsset != null) && videoAsset[0].getAsset().getContentState().equals("DELETED")){
	            log.info("Sub clip with id : " + asset.getAsset().getAssetId() + " can't be undeleted as the parent video is marked for deletion.");
	            throw new BaseTeamsException(
	                    "message.error.asset.undelete.subclip",
	                    "Sub clip with id : " + 
	                    asset.getAsset().getAssetId() + " can't be undeleted as the parent video is marked for deletion.");
	        	}
	        
	            if(videoAsset == null){
		            log.error("Error while retreiving the parent video of subclip : " + asset.getAsset().getAssetId());
			        throw new BaseTeamsException(
			                "ComponentMsg131105",
			                "Error while retreiving the parent video...");
			        }
        	}
       this.undeleteAsset(asset, session.getUserId());
       
       try {			
				AssetEntityStorageManager.getInstance().updateAssets(
                new AssetEntity[]{asset}, request.getStorageContext(), session);
			} catch (BaseTeamsException e) {
				throw new BaseTeamsException("ComponentMsg131105", e.getDebugMessage(), e);
			}
       
        }
       return AssetResult.SUCCESSFUL_RESULT;
   }
    
    @Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
    	if(assetUndeleteCriteria == null)
    		super.validateRequestAndParameters(request, session);
	}


	@Override
	protected BulkAssetResult processAllAssets(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
    	BulkAssetResult result = AssetEntityStorageManager.getInstance().undeleteAllAssets(
    			isAllowOperationsOnAssetsLockedByOtherUsers(), session, request.getStorageContext());
        super.setAssets(result.getSuccessfulObjects());
    	return result;
	}
    
    
	/**
	 * Overridden to do nothing, so the asset(s) are not saved by this task.
	 * 
	 * @see com.eldanex.server.asset.task.UpdateAssetsTask#saveAssets(AssetEntity[], TaskRequest, SecuritySession)
	 */
	@Override
	protected void saveAssets(AssetEntity[] assets, TaskRequest request, 
		SecuritySession session) throws BaseTeamsException
	{
	}
}

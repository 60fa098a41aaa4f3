/*
 * Deletes collections given either as an explicit ID list or as a CollectionListSelectionContext
 * that is resolved to IDs. The collection assets themselves are not deleted. Per-collection
 * failures do not abort the task: each collection ends up either as a valid ID or as an error in
 * the returned CollectionOperationResult. For a collection the current user subscribes to, the
 * user's collection link and its asset links are removed before the collection row is deleted, and
 * the row is kept if that link removal fails. A collection with a microsite is unpublished before
 * deletion.
 */
package com.weldero.server.collection.task;

import com.eldanex.asset.AssetFilterRequest;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.CollectionListSelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.CollectionConstants;
import com.weldero.collection.CollectionOperationResult;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.util.CollectionHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * The <code>DeleteCollectionTask</code> is used to delete collections. It
 * does not delete the assets themselves.
 * 
 */
public class DeleteCollectionTask extends
        TeamsTask<CollectionOperationResult>
{
	private final static Log log = LogFactory.getLog(DeleteCollectionTask.class);
    /**
     * Exactly one of these two fields is set, depending on which constructor was used.
     */
    private List<TeamsIdentifier> _collectionIdList = null;
    private CollectionListSelectionContext _collectionListSelectionContext = null;


    /**
     * Constructor for DeleteCollectionTask.
     * 
     * @param collectionId
     */
    public DeleteCollectionTask(List<TeamsIdentifier> collectionId)
    {
        _collectionIdList = collectionId;
    }

    public DeleteCollectionTask(CollectionListSelectionContext collectionListSelectionContext)
    {
    	_collectionListSelectionContext = collectionListSelectionContext;
    }
    
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
    }

    @Override
    protected TaskResult<CollectionOperationResult> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
    	log.trace(">>>ExecuteTask. DeleteCollectionTask");
    	CollectionOperationResult operationResult = new CollectionOperationResult();

    	// With neither source set, or a selection that resolves to nothing, the result comes back
    	// with no IDs and no errors.
    	if (_collectionIdList != null) {
    		deleteCollectionList( request, _collectionIdList, operationResult, session );
    	} else if (_collectionListSelectionContext != null) {
	        // Resolve the selected collection ids
	        SelectionContextTask selectionTask = new SelectionContextTask(
	                _collectionListSelectionContext);
	        TaskResult<List<TeamsIdentifier>> selectionResult = selectionTask.execute(
	        		request, session);
	        List<TeamsIdentifier> collectionIdList = selectionResult.getResultObject();   
	        deleteCollectionList( request, collectionIdList, operationResult, session );
	    } 

        TaskResult<CollectionOperationResult> result = new TaskResult<CollectionOperationResult>();
        result.setResultObject(operationResult);
    	log.trace("<<<ExecuteTask. DeleteCollectionTask");
        return result;
    }
    
    private void deleteCollectionList( TaskRequest request, List<TeamsIdentifier> collectionIdList, 
    		CollectionOperationResult operationResult, SecuritySession session )
    		throws BaseTeamsException 
    {
        // A null or empty list only logs a warning and leaves operationResult untouched.
        if (collectionIdList != null && collectionIdList.size() > 0) 
        {
        	//retrieve uoid for the user in the request
        	TeamsIdentifier sourceIdentifier = CollectionHelper.getUoidForCurrentLoggedInUser(request,session);        	
        	
        	for (TeamsIdentifier collectionId : collectionIdList)
        	{
        		try {
	        		// verify that the user has permission to delete the collection
	                CollectionEntity existingCollectionEntity = CollectionStorageManager
	                        .getInstance().retrieveCollectionById(collectionId,
	                                session, request.getStorageContext());
	                if (existingCollectionEntity != null) {
	                	// Without the collection manage permission the collection is reported as
	                	// OPERATION_NOT_ALLOWED and skipped. Nothing is unlinked or deleted for
	                	// it.
	                	if (!existingCollectionEntity.getCollection().getAccessControlDescriptor()
	                			.hasPermission("text.securityPolicy.permission.CollectionManagePermission")) //Delete check
	                	{
	                		operationResult.appendCollectionError( collectionId, CollectionConstants.ERROR.OPERATION_NOT_ALLOWED);
	                		continue;
	                	}
	                }
                	boolean linksRemovalSuccess = false;	                	
	                CheckSubscriptionStatusTask checkSubscriptionTask = new CheckSubscriptionStatusTask(sourceIdentifier,collectionId);
	                // The subscription flag decides whether links must be removed first. Links are
	                // removed only for collections this user subscribes to.
	                Boolean isCollectionSubscribed=checkSubscriptionTask.execute(request,session).getResultObject();
	                if(isCollectionSubscribed){
		                //Removing the Collection-Asset Links and Collection-User Link
		                linksRemovalSuccess = removeCollectionandAssetsLinks(isCollectionSubscribed,sourceIdentifier,collectionId,operationResult, request, session);
	                }
                	//The linksRemovalSuccess is required as user should not delete the collection
                	//in case if we are not being able to remove the links properly else the associated assets would become orphan
	                String microsite = existingCollectionEntity.getCollection().getMicrosite();
	                if (microsite != null && !StringUtils.isEmpty(microsite))
	                {
		                //  Unpublish the microsite of the collection
		                UnpublishCollectionTask unpublishTask = new UnpublishCollectionTask(
		                        collectionId);
		                unpublishTask.execute(request, session);  	              
	                }
	                // The condition reduces to "not subscribed, or links removed successfully". A
	                // false return from deleteCollection is reported as COLLECTION_NOT_FOUND.
	                if ((isCollectionSubscribed && (!isCollectionSubscribed || linksRemovalSuccess))||!isCollectionSubscribed){   				
		                Boolean isDeleted = CollectionStorageManager.getInstance()
		                    .deleteCollection(collectionId, request.getStorageContext());
	        			if (isDeleted) {
	        				log.debug( "Deleted collection with Id : "+collectionId );
	        				operationResult.addValidCollectionId( collectionId );
	        			} else {
	        				log.debug( "Unable to delete collection with Id : "+collectionId );
	        				operationResult.appendCollectionError( collectionId, CollectionConstants.ERROR.COLLECTION_NOT_FOUND);
	        			}
	                }else if (isCollectionSubscribed && !linksRemovalSuccess){
	                	log.debug("Unable to remove collection/assets link for collection with id : "+collectionId);
	                	operationResult.appendCollectionError(collectionId,CollectionConstants.ERROR.ERROR_WHILE_COLLECTION_LINK_REMOVAL);
	                }
	                } catch (Exception e) {
    			// Any exception raised while handling this ID, including one from a nested task,
    			// is recorded as DATABASE_ERROR, and the loop moves on to the next ID.
    			operationResult.appendCollectionError( collectionId, CollectionConstants.ERROR.DATABASE_ERROR);
    		}
        	} // for
        } else {
        	log.warn( "The selection context doesn't return any collection(s)." );
        } 
    }

	/**
	 * Returns true only if the user's link to the collection was removed and every asset link step
	 * then succeeded. Asset links are never touched when removing the collection link fails.
	 */
	private boolean removeCollectionandAssetsLinks(
			boolean isCollectionSubscribed,TeamsIdentifier sourceIdentifier ,TeamsIdentifier collectionId,
			CollectionOperationResult operationResult, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		boolean linksRemovalSuccess = false;
		/*
		 * Remove the link to the collection first
		 */
		try{	
			log.debug("Removing collection link with id : "+collectionId);
			// If this throws, the error is recorded here and the method returns false without
			// fetching assets.
			CollectionHelper.validateAndRemoveLink(sourceIdentifier,collectionId,request.getStorageContext(),session);
			linksRemovalSuccess = true;
			log.debug("The collection link was successfully removed");
		}catch(BaseTeamsException e){
			isCollectionSubscribed=true;
			linksRemovalSuccess = false;
			operationResult.appendCollectionError(collectionId, CollectionConstants.ERROR.ERROR_WHILE_COLLECTION_LINK_REMOVAL);
		}
		if(linksRemovalSuccess){
			log.debug("Removing links for assets present in collection  with id : "+collectionId);
			RetrieveAssetIdsFromCollectionTask retrieveAssetIdsFromCollectionTask = new RetrieveAssetIdsFromCollectionTask(
					collectionId, 0, 0, new AssetDataLoadRequest(),
					new AssetFilterRequest(), null);
			List<AssetIdentifier> assetIds = retrieveAssetIdsFromCollectionTask
					.execute(request, session).getResultObject();
			if(assetIds!=null){
				/*
				 * For each asset remove its link unless another subscribed collection still contains it
				 */
				for (TeamsIdentifier assetId : assetIds) {
					try{
							log.debug("Removing link for asset : "+assetId);
							// Lists the collections this user subscribes to that contain the
							// asset, excluding this one. The asset link is removed only when none
							// remain. Example: an asset also held in one other subscribed
							// collection leaves a list of size 1 after the removal, so its link is
							// kept.
							List<TeamsIdentifier> collListofAsset = CollectionStorageManager.getInstance().getAssetSubscribedCollectionIds(
									new AssetIdentifier(assetId.asString()), 0, 0, null, 
									sourceIdentifier.toString(), request.getStorageContext(), session);
							collListofAsset.remove(collectionId);
							if(collListofAsset.size()==0){
								CollectionHelper.validateAndRemoveLink(sourceIdentifier,assetId,request.getStorageContext(),session);
							}
							log.debug("The collection asset link was successfully removed");
					}catch (Throwable t){
						log.error("Exception while removing asset link with asset id : "+assetId.asString() + " " +t,t);
						linksRemovalSuccess = false;
						operationResult.appendError(new AssetIdentifier(assetId.asString()), CollectionConstants.ERROR.ERROR_WHILE_COLLECTION_ASSET_LINK_REMOVAL);
						break;
					}
				}		
			}
		}
		return linksRemovalSuccess;
	}
}

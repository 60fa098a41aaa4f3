/*
 * Removes the current user's subscription to each asset in an id list or in a page of a selection
 * context, by deleting the user-subscribed link from the user's participant to the asset.
 * executeTask resolves the ids, fetches the user and the assets, and folds unretrievable assets
 * into the BulkAssetResult. It then calls unSubscribeAsset for each asset, and the request's bulk
 * error-handling action decides between rethrowing the failure and continuing. No permission, type
 * or deleted-state check is made here; an asset only has to be retrievable, and a missing
 * subscription is detected from the delete count.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.links.LinkTypeConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.asset.util.SubscriptionUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.links.entity.LinkEntityStorageManager;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnSubscribeAssetTask extends TeamsTask<BulkAssetResult>
{
    private static final Log log = LogFactory.getLog(UnSubscribeAssetTask.class);

    /**
     * Null for the selection constructors until executeTask fills it. Its size is compared with
     * the failure count to choose result code 2.
     */
    private List<AssetIdentifier>   _assetIdentifiers;
    private SelectionContext        _selectionContext;
    /**
     * Default to zero when no paging is given, and are passed unchanged to SelectionContextTask.
     */
    private Integer _pageIndex = new Integer(0);
    private Integer _pageSize = new Integer(0);

    public UnSubscribeAssetTask(List<AssetIdentifier> assetIdentifiers)
    {
        super();
        _assetIdentifiers = assetIdentifiers;
    }
    
    public UnSubscribeAssetTask(SelectionContext context)
    {
        super();
        _selectionContext = context;
    }
    
    public UnSubscribeAssetTask(SelectionContext context,
                            Integer pageIndex,
                            Integer pageSize)
    {
        super();
        _selectionContext = context;
        _pageIndex = pageIndex;
        _pageSize = pageSize;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        // With a selection context this check is deferred, because the ids exist only after
        // executeTask resolves the context.
        if (_selectionContext == null)
            validateAssetParameters(request, session);
    }

    protected void validateAssetParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        if (_assetIdentifiers == null || _assetIdentifiers.isEmpty())
            throw new BaseTeamsException("ComponentMsg65546", "No assets specified");
    }

    @Override
    protected TaskResult<BulkAssetResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // Runs only while no ids exist yet. An empty selection leaves the list null, so the
        // validation that follows throws 'No assets specified'.
        if ((_selectionContext != null) && (_assetIdentifiers == null))
        {
            // Task to select all of the assets in the specified selection context
            SelectionContextTask selectionContextTask = new SelectionContextTask(_selectionContext, _pageIndex.longValue(), _pageSize.longValue());

            List<TeamsIdentifier> assetsList = selectionContextTask.execute(request, session).getResultObject();

            if ((assetsList != null) && (assetsList.size() > 0))
            {
                _assetIdentifiers = new ArrayList<AssetIdentifier>(assetsList.size());

                for (TeamsIdentifier id : assetsList)
                {
                    _assetIdentifiers.add(new AssetIdentifier(id.asString()));
                } // for

            } // if ()
        }

        // Validate input parameters
        validateAssetParameters(request, session);

        // Retrieve current user info
        UserIdentifier[] userIdentifiers = new UserIdentifier[1];
        // The link source is always the session user's participant, so this task only ever removes
        // the caller's own subscription.
        userIdentifiers[0] = session.getUserId();

        log.debug("Retrieving user object. User Id: " + session.getUserId().asString());

        RetrieveTeamsUsersTask retrieveTeamsUsersTask = new RetrieveTeamsUsersTask(userIdentifiers);
        TaskResult<TeamsUser[]> userResult = retrieveTeamsUsersTask.execute(request, session);
        TeamsUser[] teamsUsers = userResult.getResultObject();

        log.debug("User info retrieved");

        if ((teamsUsers == null) || (teamsUsers.length == 0))
            throw new BaseTeamsException("message.error.user.unable-to-retrieve-user",
                    "Unable to retrieve User");

        // The source is the user that is logged in
        String sourceIdentifier = teamsUsers[0].getParticipant().getUoiId();

        // Retrieve the full asset for each asset id
        RetrieveAssetsTask retrieveAssetsTask = new RetrieveAssetsTask(_assetIdentifiers);
        // Unretrievable assets are reported in the result details and handled before the loop.
        // Outside continue mode that throws before any link is deleted.
        TaskResult<AssetEntity[]> resultObject = retrieveAssetsTask.execute(request, session);
        AssetEntity[] entities = resultObject.getResultObject();

        // Create the result object for the task
        BulkAssetResult details = new BulkAssetResult();

        // Store any assets that could not be retrieved in the result and throw exception if required.
        addUnretrievableAssetsToResult(request, resultObject.getResultDetails(), details);

        for (AssetEntity entity : entities)
        {
            // Entries without an asset are skipped and counted as neither success nor failure.
            if ((entity != null) && (entity.getAsset() != null))
            {
                AssetIdentifier assetIdentifier  = entity.getAsset().getAssetId();

                try
                {
                    if (log.isDebugEnabled())
                    	log.debug("Processing unSubscribe an asset " + assetIdentifier);
                    
                    // Any exception here, including the not-subscribed case, is caught below and
                    // recorded against this asset's id.
                    unSubscribeAsset(sourceIdentifier, assetIdentifier, request, session);
                    
                }
                catch (Throwable t)
                {
                    if (log.isDebugEnabled())
                        log.error("Exception during processing: " + t, t);
                    else if (log.isInfoEnabled())
                        log.info("Exception during processing: " + t);

                    // add to failed list
                    details.getListOfFailedAssetId().add(assetIdentifier);

                    // add BaseTeamsException to map
                    BaseTeamsException bte = null;

                    // Wrapping other throwables keeps every map value a BaseTeamsException, with
                    // the original kept as cause.
                    if (t instanceof BaseTeamsException)
                        bte = (BaseTeamsException)t;
                    else
                        bte = new BaseTeamsException("message.error.common.internal-processing-error", t.getMessage(), t);

                    // After the failure is recorded, it is rethrown unless the action is
                    // continue-and-process-remaining, which stops the loop at the first bad asset.
                    details.getAssetIdToExceptionMap().put(assetIdentifier, bte);

                    // If required, throw BaseTeamsException immediately
                    if (request.getBulkErrorHandlingAction() != BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING)
                        throw bte;
                    else
                        continue;
                }

                // add to the successful list
                details.getSuccessfulObjects().add(assetIdentifier);
            } // if ()
        } // for

        // Later checks override earlier ones. Of 4 requested ids, 2 failures give 1, 4 failures
        // give 2, and none give 0.
        if (details.getFailedObjects().size() > 0)
            details.setResultCode(1);

        if (_assetIdentifiers.size() == details.getFailedObjects().size())
            details.setResultCode(2);

        if (details.getFailedObjects().size() == 0)
            details.setResultCode(0);

        log.trace("<<executeTask()");
        return new TaskResult<BulkAssetResult>((BulkProcessingResult) details);
    }

    /**
     * Builds the link identifier from source, destination and the user-subscribed type instead of
     * looking the link up, so a missing subscription is discovered only when the delete affects
     * zero rows.
     */
    private void unSubscribeAsset(String sourceIdentifier, AssetIdentifier assetIdentifier, TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // Get a handle to the asset's link with the given source id
        LinkIdentifier linkIdentifier = new LinkIdentifier(new AssetIdentifier(sourceIdentifier),
                assetIdentifier, LinkTypeConstants.USER_SUBSCRIBED_LINK_TYPE_ID);
        
        // update this link to point to most recent version before deleting it.
        SubscriptionUtil.updateLinkWithLatestVersionOfDestination(linkIdentifier, request, session);
       
        LinkIdentifier[] linkIdentifiers = new LinkIdentifier[1];
        linkIdentifiers[0] = linkIdentifier;

        if (log.isDebugEnabled())
            log.debug("Deleting the link with source id" + sourceIdentifier + ", dest id"
                    + assetIdentifier.asString() + "and link type"
                    + LinkTypeConstants.USER_SUBSCRIBED_LINK_TYPE_ID.asString());

        // Delete the asset link
        int rows_deleted = LinkEntityStorageManager.getInstance()
                .deleteLinkEntitiesById(linkIdentifiers, request.getStorageContext());


        // Zero deleted rows means this user had no subscription to the asset. This exception sets
        // the failed id but no error code.
        if (rows_deleted == 0)
        {
            BaseTeamsException bte = new BaseTeamsException(
                                            "message.error.asset.unsubscribe.not.subscribed",
                                            "Cannot unsubscribe to asset which you are not subscribed to");
            bte.setIdsOfFailedUnits(assetIdentifier.asAssetIdArray());
            throw bte;
        }

        if (log.isDebugEnabled())
            log.debug("The asset link was successfully deleted");
    }

    /**
     * Add the information about any assets that failed during the asset retrieval into the unsubscribe details.
     * 
     * @param request               The request object for the task
     * @param retrieveAssetDetails  The details returned from the retrieve assets task
     * @param unsubscribeDetails    The unsubscribe asset result details object the data should be added to
     * @throws BaseTeamsException 
     */
    private void addUnretrievableAssetsToResult(TaskRequest                       request, 
                                                BulkProcessingResult<?>           retrieveAssetDetails,  
                                                BulkAssetResult                   unsubscribeDetails) 
        throws BaseTeamsException
    {
        // Other detail types, or null, are ignored and add nothing to the result.
        if (retrieveAssetDetails instanceof BulkAssetResult)
        {
            @SuppressWarnings("unchecked")
            BulkAssetResult bulkAssetResult = (BulkAssetResult)retrieveAssetDetails;
            
            if (bulkAssetResult.getListOfFailedAssetId().size() > 0)
            {
                // If required, throw BaseTeamsException immediately
                if (request.getBulkErrorHandlingAction() != BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING)
                {
                    // throw the appropriate exception
                    BaseTeamsException bte = new BaseTeamsException(
                                                "ComponentMsg131118", 
                                                "Unable to retrieve one or more of the given assets");
                    
                    // Outside continue mode, one exception naming all unretrievable ids is thrown
                    // before any unsubscribe runs.
                    bte.setIdsOfFailedUnits(bulkAssetResult.getListOfFailedAssetId().toArray(
                                            new AssetIdentifier[bulkAssetResult.getListOfFailedAssetId().size()]));
                    bte.setErrorCode(ErrorCode.ASSET.RETRIEVAL_FAILED);
                    
                    throw bte;
                }
                
                // Transfer the failed objects to the unsubscribe result
                unsubscribeDetails.getListOfFailedAssetId().addAll(bulkAssetResult.getListOfFailedAssetId());

                // In continue mode each failed id gets its own single-id exception in the map,
                // alongside the ids copied into the failed list just above.
                for (AssetIdentifier failedId : bulkAssetResult.getListOfFailedAssetId())
                {
                    // record the exception for the failed asset
                    BaseTeamsException bte = new BaseTeamsException(
                                                        "ComponentMsg131118", 
                                                        "Unable to retrieve one or more of the given assets");
                    
                    bte.setIdsOfFailedUnits(failedId.asAssetIdArray());
                    bte.setErrorCode(ErrorCode.ASSET.RETRIEVAL_FAILED);
                
                    unsubscribeDetails.getAssetIdToExceptionMap().put(failedId, bte);
                }   
            }
        }
    }
}

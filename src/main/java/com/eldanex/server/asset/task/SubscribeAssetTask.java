/*
 * Subscribes the current user to each asset in an explicit id list or in a page of a selection
 * context, by creating a user-subscribed link from the user's participant to the asset.
 * executeTask resolves the ids, looks up the user and the full assets, and folds assets that could
 * not be fetched into a BulkAssetResult. It then calls subscribeAsset for each asset, which runs a
 * fixed chain of checks before it creates the link. The request's bulk error-handling action
 * decides whether the first failure is thrown, or recorded while the rest continue. The id list is
 * instance state: executeTask fills it from the selection context while it is null, and the final
 * result code is computed against its size.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.MetadataModelConstants;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkTypeConstants;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.links.entity.LinkEntity;
import com.eldanex.server.links.entity.LinkEntityStorageManager;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubscribeAssetTask extends TeamsTask<BulkAssetResult>
{
    private static final Log log = LogFactory.getLog(SubscribeAssetTask.class);

    /**
     * Holds the explicit ids from the first constructor. With the selection-context constructors
     * it stays null until executeTask fills it from the context. Its size is the denominator of
     * the all-failed check that yields result code 2.
     */
    private List<AssetIdentifier>   _assetIdentifiers;
    private SelectionContext        _selectionContext;
    /**
     * Page index and size handed to SelectionContextTask. Both default to zero when the
     * one-argument selection constructor is used, and what zero means is decided by that task.
     */
    private Integer _pageIndex = new Integer(0);
    private Integer _pageSize = new Integer(0);

    public SubscribeAssetTask(List<AssetIdentifier> assetIdentifiers)
    {
        super();
        _assetIdentifiers = assetIdentifiers;
    }
    
    public SubscribeAssetTask(SelectionContext context)
    {
        super();
        _selectionContext = context;
    }
    
    public SubscribeAssetTask(SelectionContext context,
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
        // With a selection context the ids are not known until executeTask resolves them, so the
        // empty-list check is deferred and run there instead.
        if (_selectionContext == null)
            validateAssetParameters(request, session);
    }

    protected void validateAssetParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        // Rejects a null or empty list. executeTask calls this again after resolving a selection
        // context, so a context that selects nothing also fails here.
        if (_assetIdentifiers == null || _assetIdentifiers.isEmpty())
            throw new BaseTeamsException("ComponentMsg65546", "No assets specified");
    }

    @Override
    protected TaskResult<BulkAssetResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // The context is resolved only while the id list is still null, so once ids exist they are
        // used as they stand and the context is not queried again.
        if ((_selectionContext != null) && (_assetIdentifiers == null))
        {
            // Task to select all of the assets in the specified selection context
            SelectionContextTask selectionContextTask = new SelectionContextTask(_selectionContext, _pageIndex.longValue(), _pageSize.longValue());

            List<TeamsIdentifier> assetsList = selectionContextTask.execute(request, session).getResultObject();

            if ((assetsList != null) && (assetsList.size() > 0))
            {
                // Selection ids are converted through their string form. A null or empty selection
                // leaves the list null, so the validation below throws 'No assets specified'.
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
        // The subscriber is always the session's own user. The user record is fetched only to
        // reach its participant id, which becomes the link source.
        userIdentifiers[0] = session.getUserId();

        log.debug("Retrieving user object. User Id: " + session.getUserId().asString());

        RetrieveTeamsUsersTask retrieveTeamsUsersTask = new RetrieveTeamsUsersTask(userIdentifiers);
        TaskResult<TeamsUser[]> userResult = retrieveTeamsUsersTask.execute(request, session);
        TeamsUser[] teamsUsers = userResult.getResultObject();

        if ((teamsUsers == null) || (teamsUsers.length == 0))
            throw new BaseTeamsException("message.error.user.unable-to-retrieve-user",
                    "Unable to retrieve User");

        // The source is the user's participant
        String sourceIdentifier = teamsUsers[0].getParticipant().getUoiId();

        // Retrieve the full asset for each asset id
        RetrieveAssetsTask retrieveAssetsTask = new RetrieveAssetsTask(_assetIdentifiers);
        // Assets that cannot be fetched are reported in the result details rather than as
        // entities. They are handled before the loop, so outside continue mode nothing is
        // subscribed when any retrieval failed.
        TaskResult<AssetEntity[]> resultObject = retrieveAssetsTask.execute(request, session);
        AssetEntity[] entities = resultObject.getResultObject();
        
        // Create the result object for the task
        BulkAssetResult details = new BulkAssetResult();

        // Store any assets that could not be retrieved in the result and throw exception if required.
        addUnretrievableAssetsToResult(request, resultObject.getResultDetails(), details);
        
        for (AssetEntity entity : entities)
        {
            // Null entries, and entries without an asset, are skipped and appear in neither the
            // success list nor the failure list.
            if ((entity != null) && (entity.getAsset() != null))
            {
                Asset asset             = entity.getAsset();
                AssetIdentifier assetIdentifier  = asset.getAssetId();

                // Any Throwable is caught, not only BaseTeamsException, so in continue mode one
                // bad asset is recorded against its id instead of aborting the batch.
                try
                {
                    if (log.isDebugEnabled())
                        log.debug("Processing Subscribe asset " + assetIdentifier);
                    
                    // perform the subscribing
                    subscribeAsset(asset, sourceIdentifier, request, session);
                }
                catch (Throwable t)
                {
                    // At debug level the full stack trace is logged at error level. Otherwise only
                    // the message is logged, at info level.
                    if (log.isDebugEnabled())
                        log.error("Exception during processing: " + t, t);
                    else if (log.isInfoEnabled())
                        log.info("Exception during processing: " + t);

                    // add to failed list
                    details.getListOfFailedAssetId().add(assetIdentifier);
                    
                    // add BaseTeamsException to map
                    BaseTeamsException bte = null;
                    
                    // Other throwables are wrapped as an internal processing error with the
                    // original as cause, so every value in the exception map is a
                    // BaseTeamsException.
                    if (t instanceof BaseTeamsException) 
                        bte = (BaseTeamsException)t;
                    else
                        bte = new BaseTeamsException("message.error.common.internal-processing-error", t.getMessage(), t);
                    
                    // The failure is recorded first. Then, in any mode other than
                    // continue-and-process-remaining, it is rethrown, so assets later in the array
                    // are not attempted.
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

        // Result codes are set in sequence, so later checks override earlier ones. With 3
        // requested ids, 1 failure gives 1, 3 failures give 2 (overriding 1), and 0 failures give
        // 0.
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
     * Runs its checks in a fixed order and throws on the first that fails. For example, an asset
     * that is both of an invalid type and deleted reports the type error. Each exception carries
     * the asset's id and a specific error code, and the link is created only when every check
     * passes.
     */
    private void subscribeAsset(Asset asset, String sourceIdentifier, TaskRequest request,
        SecuritySession session) throws BaseTeamsException
    {
        // Retrieve the AC descriptor for the asset.
        AccessControlDescriptor accessControlDescriptor = asset.getAccessControlDescriptor();

        // Without an AC descriptor the asset is treated as not retrievable.
        if (null == accessControlDescriptor)
        {
            // throw the appropriate exception
            BaseTeamsException bte = new BaseTeamsException(
                                        "ComponentMsg131118", 
                                        "Unable to retrieve one or more of the given assets");
            
            // A missing descriptor is reported with the same retrieval-failed code and message
            // that are used for assets that could not be fetched at all.
            bte.setIdsOfFailedUnits(asset.getAssetId().asAssetIdArray());
            bte.setErrorCode(ErrorCode.ASSET.RETRIEVAL_FAILED);
            
            throw bte;
        }

        // Does the user have permission to subscribe to the asset?
        if (!accessControlDescriptor.hasPermission("text.securityPolicy.permission.SubscribePermission"))
        {
            // throw the appropriate exception
            BaseTeamsException bte = new BaseTeamsException(
                                        "message.error.asset.subscribe.nopermission", 
                                        "No permission to subscribe to this asset");
            
            bte.setIdsOfFailedUnits(asset.getAssetId().asAssetIdArray());
            bte.setErrorCode(ErrorCode.ASSET.PERM_DENIED_SUBSCRIBE_ASSET);
            
            throw bte;
        }

        // Participant assets, assets with the CLIP subtype and assets with the SHORTCUT content
        // type cannot be subscribed. Both string tests ignore case.
        if (asset.getMetadataModelId().equals(MetadataModelConstants.METADATA_MODEL_ID__PARTICIPANT) ||
                "CLIP".equalsIgnoreCase(asset.getContentSubType()) ||
                    asset.getContentType().equalsIgnoreCase("SHORTCUT"))
        {
            // throw the appropriate exception
            BaseTeamsException bte = new BaseTeamsException(
                                        "message.error.asset.not-valid-asset-type-for-subscription", 
                                        "Subscrition to asset of this content type is not valid");
            
            bte.setIdsOfFailedUnits(asset.getAssetId().asAssetIdArray());
            bte.setErrorCode(ErrorCode.ASSET.SUBSCRIBE_INVALID_ASSET_TYPE);
            
            throw bte;
        }
        
        // Is the asset deleted
        if(asset.getContentState() != null && asset.getContentState().equals("DELETED"))
        {
            // throw the appropriate exception
            BaseTeamsException bte = new BaseTeamsException(
                                        "message.error.asset.deleted", 
                                        "Cannot subscribe to asset marked as deleted");
            
            bte.setIdsOfFailedUnits(asset.getAssetId().asAssetIdArray());
            bte.setErrorCode(ErrorCode.ASSET.ASSET_DELETED);
            
            throw bte;
        }

        // Check to see if we are already subscribed before creating link
        List<LinkEntity> linkEntities = LinkEntityStorageManager.getInstance().retrieveAllLinksFromSourceAndDestination(
                new AssetIdentifier(sourceIdentifier), asset.getAssetId(),
                request.getStorageContext(), session);
        
        // The lookup matches source and destination only, so each returned link's type is also
        // checked. Only an existing user-subscribed link blocks, and links of other types between
        // the same two ids are ignored.
        if (linkEntities != null && !linkEntities.isEmpty())
        {
            Link try_link = null;
            for(LinkEntity entity : linkEntities)
            {
                try_link = entity.getLink();               
                if (try_link != null)
                {
                    if (try_link.getLinkSourceId().equalsId(new AssetIdentifier(sourceIdentifier))
                        && try_link.getLinkDestinationId().equalsId(asset.getAssetId())
                        && try_link.getLinkTypeId().equalsId(LinkTypeConstants.USER_SUBSCRIBED_LINK_TYPE_ID))
                    {
                        // throw the appropriate exception
                        BaseTeamsException bte = new BaseTeamsException(
                                                    "message.error.asset.already.subscribed", 
                                                    "Selected asset already subscribed.");
                        
                        bte.setIdsOfFailedUnits(asset.getAssetId().asAssetIdArray());
                        bte.setErrorCode(ErrorCode.ASSET.ASSET_ALREADY_SUBSCRIBED);
                        
                        throw bte;
                    }     
                }
            }
        }
        
        // Create the link. The source is the current user.
        Link links[] = new Link[1];
        // The participant id is wrapped as an AssetIdentifier, the same form used for the
        // duplicate check above, so a later subscribe attempt will find this link.
        links[0] = new Link(new AssetIdentifier(sourceIdentifier),     // Source id - the current user
                             asset.getAssetId(),                       // Destination id
                             LinkTypeConstants.USER_SUBSCRIBED_LINK_TYPE_ID);
        // The link is flagged to follow the destination's latest version. UnSubscribeAssetTask
        // refreshes such a link to the latest version before deleting it.
        links[0].setFollowLatestVersionOfDestination(true);

        if (log.isDebugEnabled())
            log.debug("Creating new link with source id:" + sourceIdentifier + ", dest id:" + asset.getAssetId()
                    + "and link type:" + LinkTypeConstants.USER_SUBSCRIBED_LINK_TYPE_ID.asString());

        // Any exception from storage propagates to executeTask, which records it against this
        // asset exactly like a failed check.
        LinkEntityStorageManager.getInstance().createNewLinks(links,
                                                              request.getStorageContext());

        if (log.isDebugEnabled())
            log.debug("The asset link was successfully created");
    }

    /**
     * Add the information about any assets that failed during the asset retrieval into the subscribe details.
     * 
     * @param request               The request object for the task
     * @param retrieveAssetDetails  The details returned from the retrieve assets task
     * @param subscribeDetails      The subscribe asset result details object the data should be added to
     * @throws BaseTeamsException 
     */
    private void addUnretrievableAssetsToResult(TaskRequest                       request, 
                                                BulkProcessingResult<?>           retrieveAssetDetails,  
                                                BulkAssetResult                   subscribeDetails) 
        throws BaseTeamsException
    {
        // Only a BulkAssetResult detail is inspected. Any other detail type, or null, adds nothing
        // to the result.
        if (retrieveAssetDetails instanceof BulkAssetResult)
        {
            @SuppressWarnings("unchecked")
            BulkAssetResult bulkAssetResult = (BulkAssetResult)retrieveAssetDetails;
            
            if (bulkAssetResult.getListOfFailedAssetId().size() > 0)
            {
                // If required, throw BaseTeamsException immediately
                if (request.getBulkErrorHandlingAction() != BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING)
                {
                    // throw an exception
                    BaseTeamsException bte = new BaseTeamsException(
                                                "ComponentMsg131118", 
                                                "Unable to retrieve one or more of the given assets");
                    
                    // Outside continue mode, a single exception listing every unretrievable id is
                    // thrown, and this happens before any subscription starts.
                    bte.setIdsOfFailedUnits(bulkAssetResult.getListOfFailedAssetId().toArray(
                                            new AssetIdentifier[bulkAssetResult.getListOfFailedAssetId().size()]));
                    bte.setErrorCode(ErrorCode.ASSET.RETRIEVAL_FAILED);
                    
                    throw bte;                
                }
                
                // Transfer the failed objects to the subscribe result
                subscribeDetails.getListOfFailedAssetId().addAll(bulkAssetResult.getListOfFailedAssetId());

                // In continue mode each failed id gets its own exception naming only that id,
                // matching the per-asset entries the subscribe loop records.
                for (AssetIdentifier failedId : bulkAssetResult.getListOfFailedAssetId())
                {

                    BaseTeamsException bte = new BaseTeamsException(
                                                "ComponentMsg131118", 
                                                "Unable to retrieve one or more of the given assets");
                    
                    bte.setIdsOfFailedUnits(failedId.asAssetIdArray());
                    bte.setErrorCode(ErrorCode.ASSET.RETRIEVAL_FAILED);

                    subscribeDetails.getAssetIdToExceptionMap().put(failedId, bte);

                }

            }
        }
    }
}

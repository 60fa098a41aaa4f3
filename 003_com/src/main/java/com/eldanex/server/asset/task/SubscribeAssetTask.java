/*
 * Subscribes the calling user to a batch of assets by creating one subscription link per asset,
 * running from the user's participant identifier to the asset. The assets come either from an
 * explicit identifier list or from a selection context that is resolved when the task runs.
 * executeTask loads the user and the assets through other tasks and records retrieval failures. It
 * then runs subscribeAsset on each loaded asset and collects successes, failures and per-asset
 * exceptions in one BulkAssetResult. The request's bulk error-handling action decides whether the
 * first failure aborts the run or is recorded while the remaining assets are still processed.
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
import com.eldanex.server.links.entity.LinkEntityStorageManager;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subscribes an asset.
 *
 */
public class SubscribeAssetTask extends TeamsTask<BulkAssetResult>
{

    // ================================
    // Statics
    // ================================
    /**
     * Logger
     */
    private static final Log log = LogFactory.getLog(SubscribeAssetTask.class);

    // ================================
    // Members
    // ================================
    private List<AssetIdentifier> _assetIdentifiers;
    /**
     * Each constructor sets one of these two fields and leaves the other null. executeTask also
     * fills _assetIdentifiers when it resolves the selection context, so the list is mutable task
     * state rather than fixed input.
     */
    private SelectionContext _selectionContext;

    // ================================
    // Constructors
    // ================================
    public SubscribeAssetTask(List<AssetIdentifier> assetIdentifiers)
    {
        _assetIdentifiers = assetIdentifiers;
    }

    /**
     * With this constructor the identifier list stays null until executeTask resolves the context.
     */
    public SubscribeAssetTask(SelectionContext context)
    {
        _selectionContext = context;
    }

    // ================================
    // Protected methods
    // ================================
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // With a selection context the list is still null at this point, so the check is deferred.
        // executeTask calls validateAssetParameters itself after it resolves the selection.
        if (_selectionContext == null)
        {
            validateAssetParameters(request, session);
        }
    }

    protected void validateAssetParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // A null or empty list fails the whole task before any user or asset lookup. This also
        // keeps the requested count used by the result-code checks above zero.
        if (_assetIdentifiers == null || _assetIdentifiers.isEmpty())
        {
            throw new BaseTeamsException("ComponentMsg65546",
                    "No assets specified");
        }
    }

    @Override
    protected TaskResult<BulkAssetResult> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // ===============================
        // Assemble the assets to subscribe
        // ===============================
        if (_selectionContext != null && _assetIdentifiers == null)
        {
            // Get the assets
            SelectionContextTask selectionContextTask = new SelectionContextTask(
                    _selectionContext);
            // The selection task yields generic identifiers, and each one is converted to an
            // AssetIdentifier through its string form. If the selection matches nothing, the list
            // stays null.
            List<TeamsIdentifier> assetsList = (List<TeamsIdentifier>) selectionContextTask
                    .execute(request, session).getResultObject();

            // Assemble asset identifiers
            if (assetsList != null && assetsList.size() > 0)
            {
                _assetIdentifiers = new ArrayList<AssetIdentifier>(
                        assetsList.size());
                for (TeamsIdentifier id : assetsList)
                {
                    _assetIdentifiers.add(new AssetIdentifier(id.asString()));
                }
            }
        }

        // This runs for both inputs. For a resolved selection it is the first check, and an empty
        // selection fails here with "No assets specified". For an explicit list it repeats the
        // earlier validation.
        validateAssetParameters(request, session);

        // Get the user
        UserIdentifier[] userIdentifiers = new UserIdentifier[1];
        // The subscriber is always the session's own user. The lookup below turns that user id
        // into the participant identifier used as the link source.
        userIdentifiers[0] = session.getUserId();
        log.debug("Retrieving user object. User Id: "
                + session.getUserId().asString());

        RetrieveTeamsUsersTask retrieveTeamsUsersTask = new RetrieveTeamsUsersTask(
                userIdentifiers);
        TaskResult userResult = retrieveTeamsUsersTask.execute(request,
                session);
        TeamsUser[] teamsUsers = (TeamsUser[]) userResult.getResultObject();
        // Without a user record there is no link source, so the task fails before any asset is
        // touched.
        if (teamsUsers == null || teamsUsers.length == 0)
        {
            throw new BaseTeamsException(
                    "message.error.user.unable-to-retrieve-user",
                    "Unable to retrieve User");
        }

        // Only the first returned user is used. Its participant UOI id becomes the source end of
        // every link this task creates.
        String sourceIdentifier = teamsUsers[0].getParticipant().getUoiId();

        // ===============================
        // Process & subscribes the assets
        // ===============================
        // Retrieve assets
        RetrieveAssetsTask retrieveAssetsTask = new RetrieveAssetsTask(
                _assetIdentifiers);
        // Assets that could not be loaded are reported through the result details, which are read
        // separately from the entity array.
        TaskResult<AssetEntity[]> resultObject = retrieveAssetsTask.execute(
                request, session);
        AssetEntity[] entities = resultObject.getResultObject();
        BulkAssetResult details = new BulkAssetResult();
        // This must run before the loop. In abort mode it throws if any asset failed to load, so
        // no link is created at all. In continue mode it seeds details with those failures.
        addUnretrievableAssetsToResult(request,
                resultObject.getResultDetails(), details);

        // Loop through the assets and subscribes it
        AssetIdentifier assetIdentifier;
        // Null entries and entries without an asset are skipped and are counted neither as success
        // nor as failure in this loop.
        for (AssetEntity entity : entities)
        {
            if (entity != null && entity.getAsset() != null)
            {
                Asset asset = entity.getAsset();
                assetIdentifier = asset.getAssetId();
                try
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Processing Subscribe asset " + assetIdentifier);
                    }

                    // Any Throwable from subscribeAsset is caught, so a single failing asset can
                    // be recorded instead of ending the batch, depending on the error-handling
                    // action.
                    subscribeAsset(asset, sourceIdentifier, request, session);

                }
                catch (Throwable t)
                {
                    // The full stack trace is logged only when debug is enabled; otherwise a
                    // one-line info message is written.
                    if (log.isDebugEnabled())
                    {
                        log.error("Exception during processing: " + t, t);
                    }
                    else if (log.isInfoEnabled())
                    {
                        log.info("Exception during processing: " + t);
                    }
                    details.getListOfFailedAssetId().add(assetIdentifier);
                    BaseTeamsException bte;
                    // Non-task exceptions are wrapped as an internal processing error with the
                    // original as cause, so every map entry holds a BaseTeamsException.
                    if (t instanceof BaseTeamsException)
                    {
                        bte = (BaseTeamsException) t;
                    }
                    else
                    {
                        bte = new BaseTeamsException(
                                "message.error.common.internal-processing-error",
                                t.getMessage(), t);
                    }

                    details.getAssetIdToExceptionMap().put(assetIdentifier,
                            bte);
                    // In any mode other than continue-and-process-remaining, the first failure
                    // ends the method with that exception and no BulkAssetResult is returned. In
                    // continue mode the asset is kept out of the success list.
                    if (request
                            .getBulkErrorHandlingAction() != BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING)
                    {
                        throw bte;
                    }
                    else
                    {
                        continue;
                    }
                }

                // This is reached only when subscribeAsset returned normally.
                details.getSuccessfulObjects().add(assetIdentifier);
            }
        }
        // Set the block result code
        if (details.getFailedObjects().size() > 0)
        {
            // The three checks run in sequence and the last one that matches wins. Failure counts
            // come from getFailedObjects and are compared with the number of requested
            // identifiers.
            details.setResultCode(1);
        }
        // This overrides the 1 set above when every requested asset failed. For example, 5 of 5
        // failed gives 2, while 2 of 5 failed stays at 1.
        if (_assetIdentifiers.size() == details.getFailedObjects().size())
        {
            details.setResultCode(2);
        }
        // Zero failures gives 0, which also sets the code when neither check above matched.
        if (details.getFailedObjects().size() == 0)
        {
            details.setResultCode(0);
        }

        log.trace("<<executeTask()");
        return new TaskResult<BulkAssetResult>((BulkProcessingResult) details);

    }

    /**
     * Checks, in this order, that the asset's access descriptor exists, that it grants the
     * subscribe permission, that the asset type can be subscribed to, and that the asset is not
     * deleted. The first failed check throws an exception carrying the asset id and a specific
     * error code. The link is stored only if all four checks pass.
     */
    private void subscribeAsset(Asset asset, String sourceIdentifier,
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        AccessControlDescriptor accessControlDescriptor = asset.getAccessControlDescriptor();
        // A missing access descriptor is reported as a retrieval failure, with the same message
        // used for assets that could not be loaded.
        if (accessControlDescriptor == null)
        {
            BaseTeamsException bte = new BaseTeamsException("ComponentMsg131118", "Unable to retrieve one or more of the given assets");
            bte.setIdsOfFailedUnits(asset.getAssetId().asAssetIdArray());
            bte.setErrorCode(ErrorCode.ASSET.RETRIEVAL_FAILED);
            throw bte;
        }

        if (!accessControlDescriptor.hasPermission("text.securityPolicy.permission.SubscribePermission"))
        {
            BaseTeamsException bte = new BaseTeamsException("message.error.asset.subscribe.nopermission", "No permission to subscribe to this asset");
            bte.setIdsOfFailedUnits(asset.getAssetId().asAssetIdArray());
            bte.setErrorCode( ErrorCode.ASSET.PERM_DENIED_SUBSCRIBE_ASSET );
            throw bte;
        }

        // Rejected here are participant assets, assets whose content subtype is CLIP in any letter
        // case, and assets whose content type is SHORTCUT in any letter case.
        if (asset.getMetadataModelId().equals(MetadataModelConstants.METADATA_MODEL_ID__PARTICIPANT)
                || "CLIP".equalsIgnoreCase(asset.getContentSubType())
                || asset.getContentType().equalsIgnoreCase("SHORTCUT"))
        {
            BaseTeamsException bte = new BaseTeamsException("message.error.asset.not-valid-asset-type-for-subscription", "Subscrition to asset of this content type is not valid");
            bte.setIdsOfFailedUnits(asset.getAssetId().asAssetIdArray());
            bte.setErrorCode( ErrorCode.ASSET.SUBSCRIBE_INVALID_ASSET_TYPE );
            throw bte;
        }

        // A null content state passes this check; only the exact value DELETED is rejected.
        if (asset.getContentState() != null && asset.getContentState().equals("DELETED"))
        {
            BaseTeamsException bte = new BaseTeamsException("message.error.asset.deleted", "Cannot subscribe to asset marked as deleted");
            bte.setIdsOfFailedUnits(asset.getAssetId().asAssetIdArray());
            bte.setErrorCode( ErrorCode.ASSET.ASSET_DELETED );
            throw bte;
        }
        
        Link[] links = new Link[1];
        // The source is the user's participant id wrapped as an AssetIdentifier, and the
        // destination is the asset. The link is marked to follow the latest version of its
        // destination rather than staying on the version retrieved here.
        Link link = new Link(new AssetIdentifier(sourceIdentifier), asset.getAssetId(), LinkTypeConstants.USER_SUBSCRIBED_LINK_TYPE_ID);
        link.setFollowLatestVersionOfDestination(true);
        links[0] = link;

        if (log.isDebugEnabled())
        {
            log.debug("Creating new link with source id:" + sourceIdentifier
                    + ", dest id:" + asset.getAssetId() + "and link type:"
                    + LinkTypeConstants.USER_SUBSCRIBED_LINK_TYPE_ID.asString());
        }

        // The storage manager takes an array, so a one-element batch is written within the
        // request's storage context.
        LinkEntityStorageManager.getInstance().createNewLinks(links,
                request.getStorageContext());

        if (log.isDebugEnabled())
        {
            log.debug("The asset link was successfully created");
        }
    }

    /**
     * Copies failures from the asset retrieval into the subscribe result. It does nothing unless
     * the retrieval details are a BulkAssetResult with at least one failed id. In abort mode it
     * throws a single exception listing every failed id. In continue mode each failed id is added
     * to the failure list and gets its own retrieval-failed exception in the map. For example, a
     * batch of 4 with 1 unloadable asset enters the loop with one failure already recorded.
     */
    private void addUnretrievableAssetsToResult(TaskRequest request,
            BulkProcessingResult<AssetEntity[]> retrieveAssetDetails,
            BulkAssetResult subscribeDetails) throws BaseTeamsException
    {
        if (retrieveAssetDetails instanceof BulkAssetResult)
        {
            BulkAssetResult bulkAssetResult = (BulkAssetResult) retrieveAssetDetails;
            if (bulkAssetResult.getListOfFailedAssetId().size() > 0)
            {
                if (request
                        .getBulkErrorHandlingAction() != BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING)
                {
                    BaseTeamsException bte = new BaseTeamsException(
                            "ComponentMsg131118",
                            "Unable to retrieve one or more of the given assets");
                    bte.setIdsOfFailedUnits((AssetIdentifier[]) bulkAssetResult.getListOfFailedAssetId().toArray(
                        new AssetIdentifier[bulkAssetResult.getListOfFailedAssetId().size()]));
                    bte.setErrorCode(ErrorCode.ASSET.RETRIEVAL_FAILED);
                    throw bte;
                }
                else
                {
                    subscribeDetails.getListOfFailedAssetId().addAll(
                            bulkAssetResult.getListOfFailedAssetId());
                    for (AssetIdentifier failedId : bulkAssetResult.getListOfFailedAssetId())
                    {
                        BaseTeamsException bte = new BaseTeamsException(
                            "ComponentMsg131118", 
                            "Unable to retrieve one or more of the given assets");
                        bte.setIdsOfFailedUnits(failedId.asAssetIdArray());
                        bte.setErrorCode(ErrorCode.ASSET.RETRIEVAL_FAILED);

                        subscribeDetails.getAssetIdToExceptionMap().put(
                                failedId, bte);
                    }
                }
            }
        }
    }
}

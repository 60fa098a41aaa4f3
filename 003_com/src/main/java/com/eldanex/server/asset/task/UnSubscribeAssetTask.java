/*
 * Removes the calling user's subscriptions to a batch of assets by deleting, for each asset, the
 * subscription link from the user's participant identifier to that asset. The assets come from an
 * explicit list or from a selection context resolved when the task runs. The user and the assets
 * are loaded through other tasks, and retrieval failures are recorded first. Each loaded asset is
 * then processed by unSubscribeAsset, and the outcomes are collected in one BulkAssetResult whose
 * result code summarises them. No permission, type or deleted-state checks are made before a link
 * is removed.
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

/**
 * UnSubscribes an asset.
 *
 */
public class UnSubscribeAssetTask extends TeamsTask<BulkAssetResult>
{

    // ================================
    // Statics
    // ================================
    /**
     * Logger
     */
    private static final Log log = LogFactory.getLog(UnSubscribeAssetTask.class);

    // ================================
    // Members
    // ================================
    private List<AssetIdentifier> _assetIdentifiers;
    /**
     * Only one of these is set by the constructors. executeTask fills _assetIdentifiers later when
     * it resolves a selection context.
     */
    private SelectionContext _selectionContext;

    // ================================
    // Constructors
    // ================================
    public UnSubscribeAssetTask(List<AssetIdentifier> assetIdentifiers)
    {
        _assetIdentifiers = assetIdentifiers;
    }

    public UnSubscribeAssetTask(SelectionContext context)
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
        // With a selection context the list is resolved only inside executeTask, which validates
        // it afterwards.
        if (_selectionContext == null)
        {
            validateAssetParameters(request, session);
        }
    }

    protected void validateAssetParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // A null or empty list ends the task before the user is loaded, and it keeps the requested
        // count above zero for the result code.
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
        // Assemble the assets to UnSubscribe
        // ===============================
        if (_selectionContext != null && _assetIdentifiers == null)
        {
            // Get the assets
            SelectionContextTask selectionContextTask = new SelectionContextTask(
                    _selectionContext);
            // Each selected identifier is converted to an AssetIdentifier through its string form.
            // An empty or null selection leaves the list null, and the validation below then
            // rejects it.
            List<TeamsIdentifier> assetsList = (List) selectionContextTask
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

        // This is the single check that covers both constructors once the selection has been
        // resolved.
        validateAssetParameters(request, session);

        // Get the user
        UserIdentifier[] userIdentifiers = new UserIdentifier[1];
        // The link to delete always belongs to the session's own user.
        userIdentifiers[0] = session.getUserId();
        log.debug("Retrieving user object. User Id: "
                + session.getUserId().asString());

        RetrieveTeamsUsersTask retrieveTeamsUsersTask = new RetrieveTeamsUsersTask(
                userIdentifiers);
        TaskResult<TeamsUser[]> userResult = retrieveTeamsUsersTask.execute(
                request, session);
        TeamsUser[] teamsUsers = userResult.getResultObject();

        log.debug("User info retrieved");

        // Without a user record the link source cannot be formed, so the whole task fails here.
        if (teamsUsers == null || teamsUsers.length == 0)
        {
            throw new BaseTeamsException(
                    "message.error.user.unable-to-retrieve-user",
                    "Unable to retrieve User");
        }

        // The first user's participant UOI id is the source end of every link looked up below.
        String sourceIdentifier = teamsUsers[0].getParticipant().getUoiId();

        // ===============================
        // Process & UnSubscribes the assets
        // ===============================
        // Retrieve assets
        RetrieveAssetsTask retrieveAssetsTask = new RetrieveAssetsTask(
                _assetIdentifiers);
        TaskResult<AssetEntity[]> resultObject = retrieveAssetsTask.execute(
                request, session);
        AssetEntity[] entities = resultObject.getResultObject();
        BulkAssetResult details = new BulkAssetResult();
        // In abort mode this throws before any link is deleted if some asset could not be loaded.
        // In continue mode it pre-records those assets as failures.
        addUnretrievableAssetsToResult(request,
                resultObject.getResultDetails(), details);

        // Loop through the assets and UnSubscribes it
        AssetIdentifier assetIdentifier;
        // Null entries and entries without an asset are skipped without being counted here.
        for (AssetEntity entity : entities)
        {
            if (entity != null && entity.getAsset() != null)
            {
                // Only the identifier of the loaded asset is passed on; no other field of the
                // asset is inspected.
                assetIdentifier = entity.getAsset().getAssetId();

                try
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Processing unSubscribe an asset "
                                + assetIdentifier);
                    }

                    // An asset the user never subscribed to surfaces as an exception from here and
                    // is recorded like any other failure.
                    unSubscribeAsset(sourceIdentifier, assetIdentifier,
                            request, session);
                }
                catch (Throwable t)
                {
                    // The stack trace is logged only at debug level; otherwise a short info line
                    // is written.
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
                    // Other throwables are wrapped as an internal processing error, so the
                    // exception map only ever receives BaseTeamsException values.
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
                    // Unless the request asks to continue and process the remaining assets, the
                    // first failure propagates and the collected details are not returned.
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

                // Only assets whose link was actually deleted are added here.
                details.getSuccessfulObjects().add(assetIdentifier);
            }
        }
        // Set the block result code
        if (details.getFailedObjects().size() > 0)
        {
            details.setResultCode(1);
        }
        // When every requested asset failed, the 1 set above becomes 2. For example, 3 of 3 failed
        // gives 2, while 1 of 3 failed stays at 1.
        if (_assetIdentifiers.size() == details.getFailedObjects().size())
        {
            details.setResultCode(2);
        }
        // No failures yields 0 regardless of the earlier checks.
        if (details.getFailedObjects().size() == 0)
        {
            details.setResultCode(0);
        }

        log.trace("<<executeTask()");
        return new TaskResult<BulkAssetResult>((BulkProcessingResult) details);

    }

    /**
     * First refreshes the link to the latest version of its destination, then deletes it by
     * identifier. Deleting zero rows means the user held no such subscription, and that is turned
     * into an exception.
     */
    private void unSubscribeAsset(String sourceIdentifier,
            AssetIdentifier assetIdentifier, TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // The link is identified by the same triple used when subscribing: the participant id as
        // source, the asset as destination, and the subscribed link type.
        LinkIdentifier linkIdentifier = new LinkIdentifier(
                new AssetIdentifier(sourceIdentifier), assetIdentifier,
                LinkTypeConstants.USER_SUBSCRIBED_LINK_TYPE_ID);

        // Update the link with latest version of the asset
        SubscriptionUtil.updateLinkWithLatestVersionOfDestination(
                linkIdentifier, request, session);

        LinkIdentifier[] linkIdentifiers = new LinkIdentifier[1];
        linkIdentifiers[0] = linkIdentifier;

        if (log.isDebugEnabled())
        {
            log.debug("Deleting the link with source id"
                    + sourceIdentifier + ", dest id"
                    + assetIdentifier.asString() + "and link type"
                    + LinkTypeConstants.USER_SUBSCRIBED_LINK_TYPE_ID.asString());
        }

        // The storage manager deletes by an array of identifiers and reports how many rows it
        // removed.
        int rows_deleted = LinkEntityStorageManager.getInstance()
                .deleteLinkEntitiesById(linkIdentifiers,
                        request.getStorageContext());
        if (rows_deleted == 0)
        {
            BaseTeamsException bte = new BaseTeamsException(
                    "message.error.asset.unsubscribe.not.subscribed",
                    "Cannot unsubscribe to asset which you are not subscribed to");
            
            // This exception carries the asset id but, unlike the retrieval errors in this class,
            // no error code.
            bte.setIdsOfFailedUnits(assetIdentifier.asAssetIdArray());
            throw bte;
        }

        if (log.isDebugEnabled())
        {
            log.debug("The asset link was successfully deleted");
        }
    }

    /**
     * Copies failures from the asset retrieval into the unsubscribe result, and only when those
     * details are a BulkAssetResult with failed ids. Abort mode throws one exception naming all
     * failed ids. Continue mode adds each failed id to the failure list and maps it to its own
     * retrieval-failed exception.
     */
    private void addUnretrievableAssetsToResult(TaskRequest request,
            BulkProcessingResult<AssetEntity[]> retrieveAssetDetails,
            BulkAssetResult unsubscribeDetails) throws BaseTeamsException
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
                    unsubscribeDetails.getListOfFailedAssetId().addAll(
                            bulkAssetResult.getListOfFailedAssetId());
                    for (AssetIdentifier failedId : bulkAssetResult.getListOfFailedAssetId())
                    {
                        BaseTeamsException bte = new BaseTeamsException(
                                "ComponentMsg131118",
                                "Unable to retrieve one or more of the given assets");
                        bte.setIdsOfFailedUnits(failedId.asAssetIdArray());
                        bte.setErrorCode(ErrorCode.ASSET.RETRIEVAL_FAILED);
                        unsubscribeDetails.getAssetIdToExceptionMap().put(
                                failedId, bte);
                    }
                }
            }
        }
    }
}

package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.common.NameValue;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * <p>
 * SendAssetCheckOutEventTask
 * </p>
 * Task for sending the event of asset checkout.
 */
public class SendAssetCheckOutEventTask extends TeamsTask {
    
    /** The log. */
    private static Log log = LogFactory.getLog(SendAssetCheckOutEventTask.class);
        
    /** The asset array. */
    private Asset[] _asset = null;

    /** The security context. */
    private SecuritySession _session;
    
    /** The asset ids to be bulk loaded. */
    private AssetIdentifier[] _assetIds;
    
    /**
     * Constructor for the SendAssetCheckOutEventTask with input parameter.
     * @param asset  One or more assets
     */
    public SendAssetCheckOutEventTask(Asset[] asset) {
        // This constructor supplies the assets directly, so executeTask loads nothing.
        _asset = asset;
    }
    
    /**
     * Constructor for the SendAssetCheckOutEventTask with input parameter.
     * @param assetIds  The asset ids: Only assets that are checked out will be processed
     */
    public SendAssetCheckOutEventTask(AssetIdentifier[] assetIds) {
        // This constructor supplies only ids. The assets are loaded during executeTask, and only
        // the checked-out ones produce events.
        _assetIds = assetIds;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Sends checkout events for the checked out assets.
     * 
     */
    @Override
    protected TaskResult executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");

        // The session is kept in a field so the helper methods can use it for loading and
        // publishing.
        this._session = session;
        
        //Load assets if no asset objects are specified
        if (_asset == null && _assetIds != null) {
            // Given assets take precedence; ids are used only when no asset array was supplied.
            _asset = retrieveAssetsForCheckoutEvent();
        }

        sendAssetCheckOutEvents();
        
        log.trace("<<executeTask()");
        return null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * No action
     * 
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        // no action
    }

    /**
     * Sends asset checkout events to the workflow for any assets in array that are checked out.
     */
    private void sendAssetCheckOutEvents() throws BaseTeamsException {
        log.trace(">>sendAssetCheckOutEvents()");
        // The array is sized for every asset, but only checked-out assets fill it. i counts the
        // filled slots, which are always contiguous from index 0.
        Event[] events = new Event[_asset.length];
        Event event = null;
        TeamsIdentifier eventId;
        NameValue[] nv;
        int i = 0;
        
        for (Asset asset : _asset) {
            //Need to check if the asset is checked out
            if (asset.getContentState() != null && asset.getContentState().equals("LOCKED")) {
                // Build the event, only if asset is checked out (content state is locked)
                AssetContentInfo contentInfo = asset.getAssetContentInfo();
                // An asset with master content reports the master's name and mime type. An asset
                // without master content is flagged as metadata only.
                if (contentInfo != null && contentInfo.getMasterContent() != null) {
                    nv = new NameValue[] {
                            new NameValue("Master Name", contentInfo.getMasterContent().getName()),
                            new NameValue("Master Mime", contentInfo.getMasterContent().getMimeType()) };
                }
                else {
                    // metadata only
                    nv = new NameValue[] { new NameValue("Metadata Only", "Y") };
                }

                eventId = WorkflowEvents.CHECKOUT_ASSET_WF;
                event = new Event(EventConstants.EventContextType.WORKFLOW, 4, eventId, nv);
                event.setObjectType("ASSET");
                event.setObjectName(asset.getName());
                event.setObjectId(asset.getAssetId().asString());
                // i advances only for locked assets, so unused slots stay null at the end of the
                // array.
                events[i] = event;
                i++;
            }
        }
        
        // Publish only the events that were built
        if (i > 0) {
            // copyOf drops the trailing null slots. For example, 5 assets with 2 locked yields an
            // array of 2 events. Nothing is published when no asset is locked.
            EventPublisher.sendTeamsEvents(Arrays.copyOf(events, i), false, _session);
        }
        log.trace("<<sendAssetCheckOutEvents()");
    }

    /**
     * Load the assets based on the _assetIds array
     * @return Asset[]
     * @throws BaseTeamsException
     */
    private Asset[] retrieveAssetsForCheckoutEvent() throws BaseTeamsException {
        RetrieveAssetsCriteria criteria = new RetrieveAssetsCriteria();
        criteria.setAssetIds(_assetIds);

        AssetDataLoadRequest retrievalRequest = new AssetDataLoadRequest();

        RetrieveAssetsAndDataFromCriteriaTask task = new RetrieveAssetsAndDataFromCriteriaTask(criteria,
                retrievalRequest);

        TaskRequest request = new TaskRequest();
        // Loading continues past per-asset errors, so one failing id does not stop the others from
        // loading.
        request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);

        TaskResult result = null;
        // The storage context is closed in finally, so it is released even when loading throws.
        try {
            result = task.executeTask(request, _session);
        } finally {
            // Close storage context
            request.getStorageContext().close();
        }

        // Any unsuccessful result aborts the whole task before any event is sent.
        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve assets");
        }

        return (Asset[]) result.getResultObject();
    }

}

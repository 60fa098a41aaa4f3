/*
 * Publishes workflow check-out events for assets whose content state is LOCKED. The task is built
 * either from asset objects or from asset identifiers. In the identifier case, executeTask first
 * loads the assets through a nested retrieval task. The caller's session is kept in a field so
 * both private helpers run under it. sendAssetCheckOutEvents builds one event per LOCKED asset,
 * carrying either the master content's name and MIME type or a metadata-only marker, and sends all
 * collected events in a single call.
 */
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

public class SendAssetCheckOutEventTask extends TeamsTask
{
    private static Log log = LogFactory.getLog(SendAssetCheckOutEventTask.class);
    /**
     * Holds the assets to report; set by the first constructor, or filled by retrieval in
     * executeTask when only identifiers were given.
     */
    private Asset[] _asset = null;
    private AssetIdentifier[] _assetIds;
    /**
     * Assigned at the start of executeTask, so both private helpers depend on executeTask having
     * run first.
     */
    private SecuritySession _session;

    public SendAssetCheckOutEventTask(Asset[] asset)
    {
        _asset = asset;
    }

    public SendAssetCheckOutEventTask(AssetIdentifier[] assetIds)
    {
        this._assetIds = assetIds;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        this._session = session;
        // Assets passed directly take precedence; identifiers are resolved only when no asset
        // array was supplied.
        if (_asset == null && _assetIds != null)
        {
            // assetIds must be set
            _asset = this.retrieveAssetsForCheckoutEvent();
        }
        sendAssetCheckOutEvents();
        log.trace("<<executeTask()");
        // No TaskResult is produced; callers of this task receive null.
        return null;
    }

    /**
     * No checks are made on the request or the constructor arguments before executeTask runs.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

    }

    private void sendAssetCheckOutEvents() throws BaseTeamsException
    {
        log.trace(">>sendAssetCheckOutEvents()");
        // The array is sized for every asset, but only LOCKED ones fill a slot, so trailing
        // entries can stay null and are trimmed before publishing.
        Event[] events = new Event[_asset.length];
        // Counts the events built so far and is also the index of the next free slot in events.
        int i = 0;
        for (Asset asset : _asset)
        {
            // The null check comes first so equals is never called on a null state; the comparison
            // is exact and case-sensitive.
            if (asset.getContentState() != null && asset.getContentState().equals("LOCKED"))
            {
                AssetContentInfo contentInfo = asset.getAssetContentInfo();
                NameValue[] nameValues;
                // An asset lacking either content info or master content is described by a single
                // "Metadata Only" pair instead of master name and MIME type.
                if (contentInfo != null && contentInfo.getMasterContent() != null)
                {
                    nameValues = new NameValue[]
                    {
                        new NameValue("Master Name", contentInfo.getMasterContent().getName()),
                        new NameValue("Master Mime", contentInfo.getMasterContent().getMimeType()) };
                } else
                {
                    nameValues = new NameValue[]
                    {
                        new NameValue("Metadata Only", "Y") };
                }

                TeamsIdentifier eventId = WorkflowEvents.CHECKOUT_ASSET_WF;
                // Every event uses the workflow context, the check-out workflow identifier and the
                // name/value pairs chosen above.
                Event event = new Event(EventConstants.EventContextType.WORKFLOW, 4, eventId, nameValues);
                event.setObjectType("ASSET");
                event.setObjectName(asset.getName());
                event.setObjectId(asset.getAssetId().asString());
                events[i] = event;
                i++;
            }
        }

        // This is true only when at least one asset was LOCKED.
        if (i > 0)
        {
            // Example: five assets, two of them LOCKED, leave i at 2. copyOf then keeps events[0]
            // and events[1] and drops the three null slots.
            EventPublisher.sendTeamsEvents(Arrays.copyOf(events, i), false, _session);
        }
        log.trace("<<sendAssetCheckOutEvents()");
    }


    private Asset[] retrieveAssetsForCheckoutEvent() throws BaseTeamsException
    {
        RetrieveAssetsCriteria criteria = new RetrieveAssetsCriteria();
        criteria.setAssetIds(_assetIds);
        AssetDataLoadRequest request = new AssetDataLoadRequest();
        RetrieveAssetsAndDataFromCriteriaTask task = new RetrieveAssetsAndDataFromCriteriaTask(criteria, request);
        TaskRequest leafRequest = new TaskRequest();
        // Bulk errors inside the nested retrieval continue with the remaining assets rather than
        // stopping at the first failure.
        leafRequest.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        // The nested task runs with its own fresh TaskRequest, not the request passed to this
        // task, but under the same session.
        TaskResult result = task.executeTask(leafRequest, _session);
        // Any result not marked successful becomes a generic exception; otherwise the result
        // object is cast to an asset array.
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve assets");
        }
        return (Asset[]) result.getResultObject();
    }
}

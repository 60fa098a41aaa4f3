package com.eldanex.server.export.util;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventConstants.EventContextType;
import com.eldanex.event.EventPublisher;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.security.SecuritySession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Export utility to handle sending TEAMS events related to asset export.
 *
 */
public final class ExportEventUtil {

    /**
     * Shared by all static helpers; trace marks entry and exit and debug dumps each event before
     * it is sent.
     */
    private final static Log log = LogFactory.getLog(ExportEventUtil.class);

    /**
     * Utility class with only static methods.
     */
    private ExportEventUtil() {
        // Prevent instantiation of this utility class
    }

    /**
     * Send the export end events, one per successful asset, and one for the export job complete. They are all sent
     * together in a single transacted call.
     * 
     * @param exportRequest The export request
     * @param exportList The export list
     * @param exportJobData The export job data
     * @param session The security session
     * @throws BaseTeamsException Thrown if there was a problem sending the events
     */
    public static void sendExportEndEvents(ExportRequest exportRequest, ExportList exportList, ExportJobData exportJobData,
            SecuritySession session)
            throws BaseTeamsException {
        // Successful asset events go first and the job finished event goes last, all in one batch.
        log.trace(">>>SendExportEndEvents");

        // Collect all events into a collection, then we'll send them with a single call below
        Collection<Event> teamsEventCollection = new ArrayList<Event>();

        // Successful count is the size of the export asset list, and failures come from the failed
        // id list. A null failed list counts as zero.
        int countSuccessfulAssets = exportJobData.getExportAssetList().size();
        int countFailed = exportJobData.getExportResult().getListOfFailedAssetId() != null 
                ? exportJobData.getExportResult().getListOfFailedAssetId().size() : 0;
        // Example: 8 exported and 2 failed gives a total of 10, reported as "[8] assets out of
        // [10]".
        int countTotalAssets = countSuccessfulAssets + countFailed;

        // Generate the successful asset events first.
        teamsEventCollection.addAll(makeSuccessfulAssetEvents(exportJobData, session));

        // Now create the job finished event
        Event finishedEvent = makeJobFinishedEvent(exportRequest, exportList, exportJobData, countTotalAssets, countSuccessfulAssets, null);
        // Appended after the per-asset events so the job finished event is the last element of the
        // batch.
        teamsEventCollection.add(finishedEvent);
        
        // Before we send all events, transform them from a collection into an array
        Event[] teamsEventArray = new Event[teamsEventCollection.size()];
        // The array is presized to the collection, so toArray fills it and returns it.
        teamsEventArray = teamsEventCollection.toArray(teamsEventArray);
        
        // Sent with the transacted flag set to true, unlike the start, failure and per-asset
        // failure events.
        sendExportEvents(teamsEventArray, session);

        log.trace("<<<SendExportEndEvents");
    }

    /**
     * Sends an export job failed job finished event. No asset has been processed at all (either succeeded or
     * failed), so we pass zero as the asset count totals and successful.
     * 
     * @param exportRequest The export request
     * @param exportList The export list
     * @param exportJobData The export job data
     * @param bte The exception thrown
     * @param session The security session
     * @throws BaseTeamsException Thrown if there was a problem sending the events
     */
    public static void sendExportJobFailedEvent(ExportRequest exportRequest, ExportList exportList, 
            ExportJobData exportJobData, BaseTeamsException bte, SecuritySession session)
            throws BaseTeamsException {

        // Set before the event is built, because makeJobFinishedEvent reads isSuccessful() to pick
        // the context and serializes this result.
        exportJobData.getExportResult().setResultCode(2);
        exportJobData.getExportResult().setAggregateException(bte);

        // Both counts are zero and the message replaces the computed summary.
        Event finishedEvent = makeJobFinishedEvent(exportRequest, exportList, exportJobData, 0, 0, 
                "Export job failed: " + bte.getMessage());
        // Sent alone and non-transacted.
        sendExportEvent(finishedEvent, false, session);
    }

    /**
     * Debug strings are only built when debug logging is on, to avoid their cost otherwise.
     */
    private static void sendExportEvents(Event[] events, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>SendExportEvents");
        if (log.isDebugEnabled()) {
            for (int i = 0; i < events.length; i++) {
                Event event = events[i];
                log.debug(makeEventDebugString(event));
            }
        }
        
        // Transacted at the moment
        EventPublisher.sendTeamsEvents(events, true, session);
        log.trace("<<<SendExportEvents");
    }

    /**
     * The Date is when this string is built, not a value taken from the event.
     */
    private static String makeEventDebugString(Event event) {

        Date now = new Date();
        StringBuilder builder = new StringBuilder("TeamsEvent - EventId [");
        builder.append(event.getEventId()).append("], ContextId [");
        builder.append(event.getContext()).append("], ComponentId [").append(event.getComponentId());
        builder.append("], Host [").append(event.getHostname()).append("], Date [");
        builder.append(now.toString()).append("], Message [").append(event.getMessage());
        builder.append("] - Name Value pairs - ");
        NameValue[] nameValueArray = event.getData();
        // Events with no data are logged without name/value pairs instead of failing.
        if (nameValueArray != null) {
            for (int i = 0; i < nameValueArray.length; i++) {
                NameValue nameValue = nameValueArray[i];
                builder.append("Name [").append(nameValue.getName()).append("], Value [")
                        .append(nameValue.getValue()).append("]. ");
            }
        }
        return builder.toString();
    }

    /**
     * Each asset yields two events, so n assets give 2n events. The initial capacity of n is only
     * a hint.
     */
    private static Collection<Event> makeSuccessfulAssetEvents(ExportJobData exportJobData, SecuritySession securitySession) {
        log.trace(">>>MakeSuccessfulAssetEvents");
        List<Event> teamsEventCollection = new ArrayList<Event>(exportJobData.getExportAssetList().size());

        String jobId = Long.toString(exportJobData.getJobId());
        for (ExportAsset exportAsset : exportJobData.getExportAssetList()) {
            Asset asset = exportAsset.getAsset();

            String id = asset.getAssetId().asString();
            // Workflow event keyed by the asset id with object type "ASSET".
            Event teamsEvent = new Event(EventContextType.WORKFLOW, 6, WorkflowEvents.ASSET_EXPORTED_EVENT_ID);
            teamsEvent.setObjectData(id, asset.getName(),"ASSET");
            teamsEventCollection.add(teamsEvent);

            // Also create an asset info event (not workflow event) for each asset that was exported, tied to the job.
            Event statusEvent = new Event(EventContextType.INFO, 6, EventConstants.ASSET_EXPORTED_STATUS_EVENT_ID);
            // Info event keyed by the job id, so per-asset success shows up against the job.
            statusEvent.setObjectData(jobId, asset.getName(),"JOB");
            teamsEventCollection.add(statusEvent);
        }
        log.trace("<<<MakeSuccessfulAssetEvents");
        return teamsEventCollection;
    }

    /**
     * Sends a status event when an individual asset fails to export, so processing can continue rather than fail the
     * entire job. The information is written as an error event for the job.
     * 
     * @param jobId The id of the job that failed
     * @param assetId The id of the asset that failed
     * @param assetName The name of the asset that failed
     * @param errorMessage The error message describing why the asset export failed
     * @param session The security session
     * @throws BaseTeamsException Thrown if there was a problem sending the event
     */
    public static void sendAssetFailedStatusEvent(long jobId, AssetIdentifier assetId, String assetName, String errorMessage, SecuritySession session) throws BaseTeamsException {
        // Error context, keyed by the job id with the asset name as object name.
        Event event = new Event(EventContextType.ERROR, 6, EventConstants.ASSET_EXPORT_FAILED_STATUS_EVENT_ID);
        event.setObjectData(Long.toString(jobId), assetName,"JOB");
        // A null message falls back to a generic text so the event always carries one.
        if (errorMessage == null) {
            event.setMessage("Asset export failed.");
        } else {
            event.setMessage(errorMessage);
        }
        
        // Non-transacted.
        EventPublisher.sendTeamsEvent(event, false, session);
    }

    /**
     * Makes the export job finished event.
     * 
     * @param exportJobData The export job data
     * @param exportList The export list
     * @param countTotalAssets The count of total assets processed by the export job
     * @param countSuccessfulAssets The count of assets that were successfully exported
     * @param exportRequest The export request that generated this reports
     * @param message Optional message for the event, e.g. in the case of job failure
     * @return The TEAMS event 
     */
    private static Event makeJobFinishedEvent(ExportRequest exportRequest, ExportList exportList,
            ExportJobData exportJobData, int countTotalAssets, int countSuccessfulAssets,  String message) {
        log.trace(">>>makeJobFinishedEvent");
        // Only a null message gets the computed summary. A caller's message, such as a failure
        // text, is kept as is.
        if (message == null) {
            StringBuilder builder = new StringBuilder().append("Export complete, [").append(countSuccessfulAssets)
            .append("] assets out of [").append(countTotalAssets).append("] successfully exported.");
            message = builder.toString();
        } 

        if (log.isDebugEnabled()) {
            log.debug("Event finished message: " + message);
        }

        // INFO when the export result reports success, otherwise ERROR.
        EventContextType context = (exportJobData.getExportResult().isSuccessful()) ? EventContextType.INFO
                : EventContextType.ERROR;
        Event teamsEvent = new Event(context, 6, EventConstants.EXPORT_JOB_FINISHED_EVENT_ID);
        teamsEvent.setObjectData(Long.toString(exportJobData.getJobId()), exportList.getName(), "JOB");
        teamsEvent.setMessage(message);
        // Holds the success count, total count and process instance id, plus Result XML when
        // serialization succeeds.
        List<NameValue> dataList = new ArrayList<NameValue>(4);
        dataList.add(new NameValue("Success Count", Integer.toString(countSuccessfulAssets)));
        dataList.add(new NameValue("Total Count", Integer.toString(countTotalAssets)));
        
        // Process instance id may be null
        if (exportRequest.getProcessInstanceId() != null) {
            dataList.add(new NameValue("ProcessInstanceId", exportRequest.getProcessInstanceId().toString()));
        } else {
            dataList.add(new NameValue("ProcessInstanceId", ""));
        }

        // Add the serialized, Base64-encoded export result.
        try {
            // The result object is serialized and Base64 encoded so it can travel as a string
            // value.
            byte[] resultBytes = ObjectSerializationUtils.serializeObject(exportJobData.getExportResult());
            byte[] b64 = Base64.encodeBase64(resultBytes);
            // Base64 output is ASCII, so the platform default charset decodes it unchanged.
            String resultXml = new String(b64);
            dataList.add(new NameValue("Result XML", resultXml));
        } catch (IOException ioe) {
            log.warn("Unable to serialize the export result: " + ioe, ioe);
        }

        teamsEvent.setData(dataList);

        log.trace("<<<makeJobFinishedEvent");
        return teamsEvent;
    }

    /**
     * Single-event send; the caller chooses whether it is transacted.
     */
    private static void sendExportEvent(Event event, boolean transacted, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>SendExportEvent");
        if (log.isDebugEnabled()) {
            log.debug(makeEventDebugString(event));
        }

        EventPublisher.sendTeamsEvent(event, transacted, session);
        log.trace("<<<SendExportEvent");
    }
    
    /**
     * Sends the export job started event for the given job.
     * 
     * @param jobId The export job id
     * @param exportName The name of the export list
     * @param securitySession The security session
     */
    public static void sendExportStartEvent(String jobId, String exportName, SecuritySession securitySession)
            throws BaseTeamsException {

        // Non-transacted, INFO context, keyed by the job id passed as a string.
        Event event = new Event(EventContextType.INFO, 6, EventConstants.EXPORT_JOB_STARTED_EVENT_ID);
        event.setObjectData(jobId, exportName, "JOB");
        sendExportEvent(event, false, securitySession);
    }
}

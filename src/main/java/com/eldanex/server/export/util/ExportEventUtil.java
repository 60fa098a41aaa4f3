package com.eldanex.server.export.util;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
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
 * Utility class for publishing export events.
 *
 */
public final class ExportEventUtil {

    /* Common logging for this class */
    private static final Log log = LogFactory.getLog(ExportEventUtil.class);

    /**
     * Private constructor as other classes cannot construct this utility class.
     * All methods are static.
     */
    private ExportEventUtil() {
    }

    /**
     * This method takes in information about an export job and constructs
     * events describing the export job and individual export items. Then
     * sends the events.
     *
     * @param exportRequest The original export request.
     * @param exportList The export list that was exported.
     * @param exportJobData The top level export data object.
     * @param session The current security session
     * @param transacted True if event creation should be a part of a transaction false if not.
     *
     * @throws BaseTeamsException if an error occurs while sending the events
     */
    public static void sendExportEndEvents(ExportRequest exportRequest,
                                           ExportList exportList, ExportJobData exportJobData,
                                           SecuritySession session,
                                           boolean transacted) throws BaseTeamsException {
        log.trace(">>>SendExportEndEvents");

        Collection<Event> teamsEventCollection = new ArrayList<Event>();

        // Every entry in the export asset list is treated as a success; failures are known only
        // through the failed asset id list, which may be null and then counts as zero.
        int countSuccessfulAssets = exportJobData.getExportAssetList().size();
        int countFailed = exportJobData.getExportResult().getListOfFailedAssetId() != null ?
            exportJobData.getExportResult().getListOfFailedAssetId().size() : 0;
        // Total is successes plus failures only, so an asset that neither exported nor appears in
        // the failed-id list is not counted. Example: 8 exported assets and 2 failed ids give a
        // total of 10.
        int countTotalAssets = countSuccessfulAssets + countFailed;

        // Create successful asset events.
        teamsEventCollection.addAll(makeSuccessfulAssetEvents(exportJobData, session));

        // Generate the finished event.
        Event finishedEvent = makeJobFinishedEvent(exportRequest, exportList,
                exportJobData, countTotalAssets, countSuccessfulAssets, null);

        // The finished event is added after all per-asset events, so it is published last in the
        // batch.
        teamsEventCollection.add(finishedEvent);

        // This fills the created array with the teams events in the collection
        // so they can be processed.
        Event[] teamsEventArray = new Event[teamsEventCollection.size()];
        // toArray fills the pre-sized array when it is large enough, so no second array is
        // allocated.
        teamsEventArray = teamsEventCollection.toArray(teamsEventArray);

        // All per-asset events and the finished event go out in a single call, sharing one
        // transacted flag.
        sendExportEvents(teamsEventArray, session, transacted);

        log.trace("<<<SendExportEndEvents");
    }

    /**
     * Publishes only a job-finished event with zero counts and a message built from the exception.
     * The export result is changed first, setting result code 2 and storing the exception, so the
     * serialized result attached to the event carries the failure.
     */
    public static void sendExportJobFailedEvent(ExportRequest exportRequest,
                                                 ExportList exportList, ExportJobData exportJobData,
                                                 BaseTeamsException bte, SecuritySession session)
            throws BaseTeamsException {
        // Generate the finished event.
        // we have a failure there should have been no other failed or successful assets
        exportJobData.getExportResult().setResultCode(2);
        exportJobData.getExportResult().setAggregateException(bte);
        // Passing a non-null message overrides the default count-based text in
        // makeJobFinishedEvent.
        Event finishedEvent = makeJobFinishedEvent(exportRequest, exportList,
                exportJobData, 0, 0, "Export job failed: " + bte.getMessage());

        // Always sent outside a transaction, unlike the end events, whose transacted flag comes
        // from the caller.
        sendExportEvent(finishedEvent, false, session);

    }

    /**
     * Takes the given teams events and publishes them on the event bus.
     *
     * @param events An array of events that will be published to the event bus.
     * @param session the current security session
     * @param transacted True if event creation should be a part of a transaction false if not.
     *
     * @throws BaseTeamsException if an error occurs while publishing the events.
     */
    private static void sendExportEvents(Event[] events, SecuritySession session,
                                         boolean transacted) throws BaseTeamsException {
        log.trace(">>>SendExportEvents");

        // The guard keeps debug strings from being built for every event when debug logging is
        // off.
        if (log.isDebugEnabled()) {
            for (int i = 0; i < events.length; i = i + 1) {
                Event event = events[i];
                log.debug(makeEventDebugString(event));
            }
        }

        // Sends event objects to the event bus
        EventPublisher.sendTeamsEvents(events, transacted, session);

        log.trace("<<<SendExportEvents");
    }

    /**
     * Generates a formatted string containing all of the relevant information from the event.
     *
     * @param event The event that will be printed out.
     *
     * @return a formatted string containing all of the relevant information from the event.
     */
    private static String makeEventDebugString(Event event) {
        // Built the event string for the log.
        Date now = new Date();
        // The date in this string is taken when the log line is built, not read from the event.
        StringBuilder builder = new StringBuilder("TeamsEvent - EventId [");
        builder.append(event.getEventId()).append("], ContextId [");
        builder.append(event.getContext()).append("], ComponentId [").append(event.getComponentId());

        builder.append("], Host [");
        builder.append(event.getHostname()).append("], Date [");
        builder.append(now.toString()).append("], Message [").append(event.getMessage()).append("] - ");

        builder.append("Name Value pairs - ");
        NameValue[] nameValueArray = event.getData();
        // Events without data still produce the "Name Value pairs - " header, with no entries
        // after it.
        if (nameValueArray != null) {
            for (int i = 0; i < nameValueArray.length; i++) {
                NameValue nameValue = nameValueArray[i];
                builder.append("Name [").append(nameValue.getName());
                builder.append("], Value [").append(nameValue.getValue()).append("]. ");
            }
        }

        return builder.toString();
    }

    /**
     * This method creates events for the successful assets
     *
     * @param exportJobData The top level export data object.
     *
     * @return a list of event objects containing details of successfully exported assets
     */
    private static Collection<Event> makeSuccessfulAssetEvents(ExportJobData exportJobData, SecuritySession session) {
        log.trace(">>>MakeSuccessfulAssetEvents");

        // Two events are produced per asset, so the list grows past this initial size. For 5
        // assets it holds 10 events.
        List<Event> teamsEventCollection = new ArrayList<Event>(exportJobData.getExportAssetList().size());

        // Generate the appropriate events for each asset.
        String jobId = Long.toString(exportJobData.getJobId());
        for (ExportAsset exportAsset : exportJobData.getExportAssetList()) {

            Asset asset = exportAsset.getAsset();
            // Fails with a NullPointerException if an export asset has no asset or the asset has
            // no id.
            String id = asset.getAssetId().asString();

            // Workflow event keyed by the asset id, with object type "ASSET".
            Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW,
                    6, WorkflowEvents.ASSET_EXPORTED_EVENT_ID);
            teamsEvent.setObjectData(id, asset.getName(), "ASSET");
            teamsEventCollection.add(teamsEvent);

            // Status event for the same asset, keyed by the job id with object type "JOB", so it
            // is listed under the job rather than the asset.
            Event statusEvent = new Event(EventConstants.EventContextType.INFO,
                    6, EventConstants.ASSET_EXPORTED_STATUS_EVENT_ID);

            statusEvent.setObjectData(jobId, asset.getName(), "JOB");

            teamsEventCollection.add(statusEvent);
        }

        log.trace("<<<MakeSuccessfulAssetEvents");
        return teamsEventCollection;
    }

    /**
     * This method creates the asset export status events for assets that failed to be exported
     *
     * @param jobId the id of the export job
     * @param assetId the id of the asset that failed to be exported
     * @param assetName the name of the asset that failed to be exported
     * @param errorMessage the message to be written to the event list
     * @param session the session of the current user logged in.
     * @throws BaseTeamsException if the call to publish the events failed.
     */
    public static void sendAssetFailedStatusEvent(long jobId, AssetIdentifier assetId, String assetName,
                                                  String errorMessage, SecuritySession session) throws BaseTeamsException {
        Event event = new Event(EventConstants.EventContextType.ERROR,
                6, EventConstants.ASSET_EXPORT_FAILED_STATUS_EVENT_ID);
        event.setObjectData(Long.toString(jobId), assetName, "JOB");
        // A null error message is replaced by a generic text, so the event never carries a null
        // message.
        if (errorMessage == null) {
            event.setMessage("Asset export failed.");
        } else {
            event.setMessage(errorMessage);
        }

        // Published on its own and outside a transaction, right away rather than batched with the
        // end events.
        EventPublisher.sendTeamsEvent(event, false, session);
    }

    /**
     * Creates the event that designates that the export job has finished.
     *
     * @param exportRequest The original export request.
     * @param exportList The export list that was exported.
     * @param exportJobData The top level export data object.
     * @param countTotalAssets The number of the total assets that were exported.
     * @param countSuccessfulAssets The number of assets that were exported successfully
     * @param message the event message, use the default assets counts if message = null
     *
     * @return the event for a finished job.
     */
    private static Event makeJobFinishedEvent(ExportRequest exportRequest,
            ExportList exportList, ExportJobData exportJobData,
            int countTotalAssets, int countSuccessfulAssets, String message) {
        log.trace(">>>makeJobFinishedEvent");

        // Generate the finished event.
        if (message == null) {
            StringBuilder builder = new StringBuilder("Export complete, [");
            builder.append(countSuccessfulAssets);
            builder.append("] assets out of [").append(countTotalAssets);
            builder.append("] successfully exported.");
            message = builder.toString();
        }

       // The message is set above in both cases, so this logs the default or the caller's text.
       if (log.isDebugEnabled()) {
            log.debug("Event finished message: " + message);
        }

        // The context is INFO or ERROR only according to the result's isSuccessful, regardless of
        // the counts passed in.
        EventConstants.EventContextType context = exportJobData.getExportResult().isSuccessful() ?
                EventConstants.EventContextType.INFO : EventConstants.EventContextType.ERROR;
        Event teamsEvent = new Event(context,
               6, EventConstants.EXPORT_JOB_FINISHED_EVENT_ID);
        teamsEvent.setObjectData(Long.toString(exportJobData.getJobId()),
                exportList.getName(), "JOB");
        teamsEvent.setMessage(message);

        // Holds up to four entries: the two counts, an optional job instance id and the optional
        // serialized result.
        List<NameValue> dataList = new ArrayList<NameValue>(4);
        dataList.add(new NameValue("Success Count",
                Integer.toString(countSuccessfulAssets)));
        dataList.add(new NameValue("Total Count",
                Integer.toString(countTotalAssets)));
        // The job instance id is left out when null; the transformations-complete event sends -1
        // in that case instead.
        if (exportRequest.getJobInstanceId() != null) {
          dataList.add(new NameValue("JOB_INSTANCE_ID",
                         exportRequest.getJobInstanceId().toString()));
        }
        // Add result XML to message
        byte[] resultBytes;
        try {
            // The export result is serialized and then Base64 encoded so the binary form can
            // travel as a string value. Despite the "Result XML" key, the content is Base64 text.
            resultBytes = ObjectSerializationUtils.serializeObject(
                exportJobData.getExportResult());
            byte[] b64 = Base64.encodeBase64(resultBytes);
            // Base64 output is ASCII, so decoding with the platform default charset gives the same
            // text.
            String resultXml = new String(b64);
            dataList.add(new NameValue("Result XML", resultXml));
        } catch (IOException e) {
            // A serialization failure is only logged; the finished event is still sent without the
            // "Result XML" entry.
            log.warn("Unable to serialize the export result: " + e, e);
        }


        teamsEvent.setData(dataList);

        log.trace("<<<makeJobFinishedEvent");
        return teamsEvent;
    }

    /**
     * Takes the given teams event and publishes them on the event bus.
     *
     * @param event An event that will be published to the event bus.
     * @param session the current security session
     * @param transacted True if event creation should be a part of a transaction false if not.
     *
     * @throws BaseTeamsException if an error occurs while publishing the events.
     */
    private static void sendExportEvent(Event event, boolean transacted,
                                         SecuritySession session) throws BaseTeamsException {
        log.trace(">>>SendExportEvent");

        if (log.isDebugEnabled()) {
            log.debug(makeEventDebugString(event));
        }

        // Sends event object to the event bus
        EventPublisher.sendTeamsEvent(event, transacted, session);

        log.trace("<<<SendExportEvent");
    }

    /**
     * This method creates the export job started event.
     * @param jobId the id of the export job
     * @param exportName the name of the export list that the job is exporting.
     * @param securitySession the session of the current user logged in.
     * @throws BaseTeamsException if the call to publish the events failed.
     */
    public static void sendExportStartEvent(String jobId, String exportName, SecuritySession securitySession) throws BaseTeamsException {
        Event event = new Event(EventConstants.EventContextType.INFO,
                6, EventConstants.EXPORT_JOB_STARTED_EVENT_ID);
        event.setObjectData(jobId, exportName, "JOB");
        sendExportEvent(event, false, securitySession);
    }

    /**
     * This method creates the assets transformation export complete job event.
     * @param jobId the id of the export job
     * @param exportName the name of the export list that the job is exporting.
     * @param securitySession the session of the current user logged in.
     * @throws BaseTeamsException if the call to publish the events failed.
     */
    public static void sendAssettransformationsCompleteEvent(ExportRequest exportRequest,
                                                             String jobId, String exportName,
                                                             SecuritySession securitySession)
            throws BaseTeamsException {
        log.debug(">>sendAssettransformationsCompleteEvent");
        Event event = new Event(EventConstants.EventContextType.INFO,
                6, EventConstants.ASSET_LEVEL_TRANSFORMATIONS_COMPLETE);
        event.setObjectData(jobId, exportName, "JOB");
        List<NameValue> dataList = new ArrayList<NameValue>(1);
        // Unlike the finished event, this event always carries JOB_INSTANCE_ID: the request value
        // when present, or -1 when it is null.
        if (exportRequest.getJobInstanceId() != null) { 
          dataList.add(new NameValue("JOB_INSTANCE_ID",
                         exportRequest.getJobInstanceId().toString()));
        } else {
          // Here the value is passed as a number, not a string as in the branch above.
          dataList.add(new NameValue("JOB_INSTANCE_ID", -1));
        }
        event.setData(dataList);
        sendExportEvent(event, false, securitySession);
        log.debug("<<sendAssettransformationsCompleteEvent");
    }




}

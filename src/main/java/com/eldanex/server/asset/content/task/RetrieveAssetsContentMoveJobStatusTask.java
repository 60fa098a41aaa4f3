package com.eldanex.server.asset.content.task;

import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.content.services.AssetContentMoveJobStatus;
import com.eldanex.common.NameValue;
import com.eldanex.common.encryption.base64.Base64;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.event.task.RetrieveStatusEventsByObjectIdTask;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RetrieveAssetsContentMoveJobStatusTask checks the status events for the given job id and returns the available status of the
 * move asset content job. If the job is still running, the returned status has "JobStillRunning" set and it is the caller's
 * responsibility to check back later.
 * 
 * If it is not running, the returned AssetContentMoveJobStatus carries the move result of the job. The decision to retry the
 * operation lies with the caller.
 *
 */
public class RetrieveAssetsContentMoveJobStatusTask extends TeamsTask<AssetContentMoveJobStatus> {

	
    /**
     * Looks up the completion event of an asset content move job and, if it is present, returns
     * the job's bulk move result.
     */
    private static final Log log = LogFactory.getLog(RetrieveAssetsContentMoveJobStatusTask.class);

    /**
     * Denotes job id of the asset move job.
     */
    private String jobId;

    public RetrieveAssetsContentMoveJobStatusTask(String jobId) {
        this.jobId = jobId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Only the job id is checked; the superclass validation is not called.
        super.assertParameterNotNull("jobId", jobId);
    }

    protected TaskResult<AssetContentMoveJobStatus> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>RetrieveAssetContentMoveJobStatusTask()");

        log.debug("Getting asset content move status for job:" + jobId);

        AssetContentMoveJobStatus status = new AssetContentMoveJobStatus(jobId);
        // The status starts as running, so it stays running if no completion event is found in any
        // of the checks.
        status.setJobStillRunning(true);

        /*
         * The below loop checks the status events of the job up to 5 times. If no completion event is found, the caller
         * gets the status object with "JobStillRunning" as true.
         */
        for (int j = 0; j < 5 && status.isJobStillRunning(); j++) {
            RetrieveStatusEventsByObjectIdTask eventsTask = new RetrieveStatusEventsByObjectIdTask(jobId);
            List<Event> eventList = eventsTask.execute(request, session).getResultObject();

            // log at info level for every repeated check
            if (j > 0)
                log.info("Checking the status of " + jobId + " in iteration " + j);
            if (eventList != null) {
                for (Event event : eventList) {
                    if (EventConstants.ASSET_CONTENT_MOVE_COMPLETED.equalsId(event.getEventId())) {

                    	log.debug("Found job finished event for the job:" + jobId);
                        status.setJobStillRunning(false);
                        try {
                            NameValue[] data = EventUtils.extractAttributesFromEventXmlContent(event.getXmlContent());
                            if (data != null) {
                                for (int i = 0; i < data.length; i++) {
                                    // The move result is carried as a Base64 string holding a
                                    // serialized BulkAssetResult. If the parameter is absent, the
                                    // job counts as finished but has no move result.
                                    if ("PARAMETER__ASSET_CONTENT_MOVE_RESULT".equals(data[i].getName())) {
                                        String result = data[i].getValue();
                                        byte[] resultBytes = Base64.decode(result);
                                        BulkAssetResult moveResult = (BulkAssetResult) ObjectSerializationUtils
                                                .deserializeObject(resultBytes);
                                        status.setAssetMoveResult(moveResult);
                                    }
                                }
                            } else {
                            	log.warn("No event data for event with id " + event.getEventId() + " for the job:" + jobId);
                            }
                        } catch (Exception e) {
                            // A decoding, deserialization or cast failure is reported as a parse
                            // error for the whole event XML.
                            throw new BaseTeamsException("message.error.event.xml-parse-error", "Unable to parse "
                                    + event.getXmlContent(), e);
                        }
                        // only the first completion event is used
                        break;
                    }
                }
            }
        }

        TaskResult<AssetContentMoveJobStatus> result = new TaskResult<AssetContentMoveJobStatus>();
        result.setResultObject(status);

        log.trace("<<RetrieveAssetContentMoveJobStatusTask()");
        return result;
    }

}

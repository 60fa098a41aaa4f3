/*
 * Reports whether an import job has finished and, once it has, how many assets it imported and its
 * detailed result. An ImportJobStatus starts marked as still running. The task then queries the
 * job's status events with RetrieveStatusEventsByObjectIdTask up to five times, stopping after the
 * first pass that sees a job-finished event. From that event it reads "Success Count" as a long,
 * and decodes "Result XML" from Base64 and deserializes it into an AssetImportResult. Any
 * exception while reading the event's attributes is rethrown as a BaseTeamsException.
 */
package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportJobStatus;
import com.eldanex.common.NameValue;
import com.eldanex.common.encryption.base64.Base64;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.event.task.RetrieveStatusEventsByObjectIdTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Task to retrieve the status of an import job that was previously submitted.
 * 
 */
public class RetrieveImportJobStatusTask extends
        TeamsTask<ImportJobStatus>
{
    private static final Log log = LogFactory
            .getLog(RetrieveImportJobStatusTask.class);

    /** Id of the import job */
    private TeamsNumberIdentifier _jobId;

    /**
     * Creates a new import job status request that will return the status of
     * the indicated import job.
     * 
     * @param jobId
     *            The id of the import job.
     */
    public RetrieveImportJobStatusTask(TeamsNumberIdentifier jobId)
    {
        _jobId = jobId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters
     * (com.eldanex.server.common.task.TaskRequest,
     * com.eldanex.security.SecuritySession)
     */
    @Override
    /** {@inheritDoc} */
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("jobId", _jobId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server
     * .common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    /** {@inheritDoc} */
    protected TaskResult<ImportJobStatus> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        if (log.isDebugEnabled())
            log.debug("Getting import status of job " + _jobId);

        // Prepare status object - assume not finished unless proven otherwise
        ImportJobStatus status = new ImportJobStatus(_jobId);
        // Only a finished event clears this flag. A job with no finished event after all five
        // passes is reported as still running, with no count or result set.
        status.setJobStillRunning(true);

        // Try up to 5 times to find the job finished event.
        for (int j = 0; j < 5 && status.isJobStillRunning(); j++)
        {
            // Query status
            List<Event> eventList =
                new RetrieveStatusEventsByObjectIdTask(_jobId.asString())
                .execute(request, session).getResultObject();

            // This loop adds no wait between passes, and only retries are logged: j is 0 on the
            // first query. If the finished event first appears on the third query, iterations 1
            // and 2 are logged.
            if (j > 0)
                log.info("Checking the status of " + _jobId.getId() + " in iteration " + j);
            
            if (eventList != null)
            {
                // The loop condition is tested only between passes, so every event in this list is
                // processed. With several finished events, later ones overwrite the count and
                // result.
                for (Event event : eventList)
                {
                    if (EventConstants.IMPORT_JOB_FINISHED_EVENT_ID
                            .equalsId(event.getEventId()))
                    {
                        if (log.isDebugEnabled())
                            log.debug("Found job finished event.");

                        // Cleared as soon as the event is found, so this pass is the last one even
                        // when the event has no attributes.
                        status.setJobStillRunning(false);

                        try
                        {
                            NameValue[] data = EventUtils
                                    .extractAttributesFromEventXmlContent(event.getXmlContent());

                            if (data != null)
                            {
                                for (int i = 0; i < data.length; i++)
                                {
                                    // Just read number from event
                                    if ("Success Count".equals(data[i].getName()))
                                    {
                                        // A value that is not a valid long makes parseLong throw
                                        // NumberFormatException. The catch below turns it into a
                                        // BaseTeamsException.
                                        status.setNumberOfAssetsImported(Long.parseLong(data[i]
                                                .getValue()));

                                        if (log.isDebugEnabled())
                                            log
                                                    .debug("Read number of assets: "
                                                            + data[i].getValue());
                                    }
                                    // Complex stuff in the result name
                                    else if ("Result XML".equals(data[i].getName()))
                                    {
                                        String result = data[i].getValue();

                                        // Decoding here uses the project's own Base64 class, while
                                        // RetrieveImportAssetResultTask decodes the same attribute
                                        // with commons-codec.
                                        byte[] resultBytes = Base64.decode(result);

                                        AssetImportResult assetImportResult = 
                                            (AssetImportResult) ObjectSerializationUtils
                                                .deserializeObject(resultBytes);

                                        // Unlike RetrieveImportAssetResultTask, a deserialization
                                        // failure here is not swallowed; it reaches the catch
                                        // below and fails the whole task.
                                        status.setResult(assetImportResult);
                                    }
                                }
                            }
                            else
                            {
                                log.warn("No event data for event with id "
                                        + event.getEventId());
                            }
                        }
                        catch (Exception e)
                        {
                            // Wraps parse, number and decode failures alike, embedding the event's
                            // full XML content in the message.
                            throw new BaseTeamsException(
                                    "message.error.event.xml-parse-error",
                                    "Unable to parse " + event.getXmlContent(), e);
                        }

                    }
                }
            }
        }
        // Return result
        TaskResult<ImportJobStatus> result = new TaskResult<ImportJobStatus>();
        // The status object is never null, even when no finished event was found.
        result.setResultObject(status);

        log.trace("<<executeTask()");

        return result;
    }

}

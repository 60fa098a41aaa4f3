/*
 * Recovers the detailed result of a finished import job from the job's status events. Events
 * recorded against the job id are fetched with RetrieveStatusEventsByObjectIdTask. For each
 * job-finished event, the attributes are extracted from its XML, and the "Result XML" attribute is
 * Base64-decoded and Java-deserialized into an AssetImportResult. If no such event or attribute
 * exists, or deserialization throws an IOException, the result object is null. Any other failure
 * while reading an event becomes a BaseTeamsException with an XML parse error key.
 */
package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.common.NameValue;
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

import java.io.IOException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Task to retrieve the result of an import job.
 *
 */
public class RetrieveImportAssetResultTask extends
        TeamsTask<AssetImportResult>
{
    private static final Log log = LogFactory
            .getLog(RetrieveImportAssetResultTask.class);

    /** Id of the import job */
    private TeamsNumberIdentifier _jobId;

    /**
     * Creates a new import result request that will return the result  
     * of the indicated import job.
     * 
     * @param jobId The id of the import job.
     */
    public RetrieveImportAssetResultTask(TeamsNumberIdentifier jobId)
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
        // The job id is required because its string form is the object id used to query the status
        // events.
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
    protected TaskResult<AssetImportResult> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        if (log.isDebugEnabled())
            log.debug("Getting import status of job " + _jobId);
        
        // Query status
        List<Event> eventList = new RetrieveStatusEventsByObjectIdTask(_jobId.asString())
                .execute(request, session).getResultObject();

        // Remains null until a finished event's result attribute is successfully deserialized.
        AssetImportResult assetImportResult = null;

        if (eventList != null)
        {

            // Every event is examined, with no early exit. If several finished events carry a
            // result, each one overwrites the last, so the final one decoded is returned.
            for (Event event : eventList)
            {
                if (EventConstants.IMPORT_JOB_FINISHED_EVENT_ID
                        .equalsId(event.getEventId()))
                {
                    if (log.isDebugEnabled())
                        log.debug("Found job finished event.");

                    try
                    {
                        NameValue[] data = EventUtils.extractAttributesFromEventXmlContent(event.getXmlContent());
                        if (data != null)
                        {
                            for (int i = 0; i < data.length; i++)
                            {
                                // Result object is stored Base64-encoded and serialized
                                if ("Result XML".equals(data[i].getName()))
                                {
                                    try
                                    {
                                        // Base64 text is ASCII, so converting it to bytes before
                                        // decoding keeps the encoded characters intact.
                                        byte[] b64 = data[i].getValue().getBytes();
                                        byte[] resultBytes = Base64.decodeBase64(b64);

                                        assetImportResult = (AssetImportResult) ObjectSerializationUtils
                                                .deserializeObject(resultBytes);
                                    }
                                    catch (IOException e)
                                    {
                                        // Catching IOException here keeps a deserialization
                                        // failure from reaching the outer catch, which would
                                        // rethrow. Instead the result keeps its previous value,
                                        // which is null if nothing was decoded earlier.
                                        log.warn("Unable to deserialize export result object: "
                                                + e, e);
                                    }
                                    // Leaves only the attribute loop after the first "Result XML"
                                    // entry, whether or not decoding worked; scanning then
                                    // continues with the next event.
                                    break;
                                }
                            }

                        }
                        else
                        {
                            // An event without attributes is logged and skipped, leaving the
                            // result unchanged.
                            log.warn("No event data for event with id "
                                    + event.getEventId());
                        }
                    }
                    catch (Exception e)
                    {
                        // Covers exceptions from attribute extraction, from decoding, and a
                        // ClassCastException if the deserialized object is not an
                        // AssetImportResult. The message embeds the event's full XML content.
                        throw new BaseTeamsException(
                                "message.error.event.xml-parse-error",
                                "Unable to parse " + event.getXmlContent(), e);
                    }
                }
            }
        }

        // Return result
        TaskResult<AssetImportResult> result = new TaskResult<AssetImportResult>();
        // A null result object covers both "no finished event yet" and "finished but no readable
        // result"; callers cannot tell these apart.
        result.setResultObject(assetImportResult);

        log.trace("<<executeTask()");

        return result;
    }

}

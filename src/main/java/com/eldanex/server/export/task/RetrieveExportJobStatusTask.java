/*
 * Builds the status of one export job from the status events recorded against the job's id, which
 * is held as a string. The job counts as running unless an export-finished event is found. From
 * that event, a Base64-encoded, serialized ExportResult is decoded out of the event's XML
 * attributes. The event lookup is delegated to RetrieveStatusEventsByObjectIdTask, executed with
 * the same request and session.
 */
package com.eldanex.server.export.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.export.ExportJobStatus;
import com.eldanex.export.ExportResult;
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
 * Finds an export job status based on its ID. This task uses the event
 * framework to find the status of the job.
 * 
 * 
 */
public class RetrieveExportJobStatusTask extends TeamsTask<ExportJobStatus>
{
	private static final Log log = LogFactory.getLog(RetrieveExportJobStatusTask.class);
	
	/**
	 * Set only by the constructor; validation rejects a null value before executeTask runs.
	 */
	private TeamsNumberIdentifier _jobId;
	
	/**
	 * Constructor that takes the task parameter.
	 * @param jobId the id for the job
	 */
	public RetrieveExportJobStatusTask(TeamsNumberIdentifier jobId)
	{
		super();
		_jobId = jobId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("jobId", _jobId);
	}

	@Override
	public TaskResult<ExportJobStatus> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		
		if (log.isDebugEnabled())
		{
			log.debug("Getting export status of job " + _jobId);
		}
		
		// The cast is unchecked because the delegated task's result object is used directly as a
		// list of Event.
		@SuppressWarnings("unchecked")
		List<Event> eventList = new RetrieveStatusEventsByObjectIdTask(_jobId.asString()).execute(request, session).getResultObject();
		
		// create status object
		ExportJobStatus status = new ExportJobStatus(_jobId);
		
		// assume the job is still running in case we have no event info
		status.setJobStillRunning(true);
		
		// process events reported for this job
		if (eventList != null)
		{
			for (Event event : eventList)
			{
				// Every event is examined, so if several finished events exist, the last one
				// processed sets the final ExportResult.
				if (EventConstants.EXPORT_JOB_FINISHED_EVENT_ID.equalsId(event.getEventId()))
				{
					if (log.isDebugEnabled())
						log.debug("Found job finished event.");
					
					// job has completed!
					status.setJobStillRunning(false);
					
					try
					{
						// need to find export result object and return that
						NameValue[] data = EventUtils.extractAttributesFromEventXmlContent(event.getXmlContent());
						// A null attribute array leaves the status marked finished but with no
						// ExportResult attached, unlike the fallback applied below.
						if (data != null)
						{
							ExportResult result = null;
							
							for (int i = 0; i < data.length; i++)
							{
								// Only the first attribute with this name is used; the break below
								// stops the scan once it has been handled.
								if ("Result XML".equals(data[i].getName()))
								{
									log.debug("Found result XML attribute");
									
									// found result object. deserialize
									try
									{
										// The attribute value is text in the platform's default
										// charset, holding Base64 that decodes to the serialized
										// object's bytes.
										byte[] b64 = data[i].getValue().getBytes();
										// decode base 64 into bytes
										byte[] resultBytes = Base64.decodeBase64(b64);
										result = (ExportResult) ObjectSerializationUtils.deserializeObject(resultBytes);
									}
									catch (IOException ioe)
									{
										// An IOException here is logged and swallowed, so result
										// stays null and the empty fallback below is used instead.
										log.warn("Unable to deserialize export result object: " + ioe, ioe);
									}
									
									if (log.isDebugEnabled())
									{
										log.debug("Result object: " + result);
									}
									
									break;
								}								
							}
							
							// A missing or unreadable result still yields a non-null ExportResult,
							// so callers of a finished job always get an object to inspect.
							if (result == null)
							{
								log.warn("Unable to find or parse result object");
								result = new ExportResult();
							}
							
							status.setExportResult(result);
						}
						else
						{
							log.warn("No event data for event with id " + event.getEventId());
						}
					}
					catch (Exception ex)
					{
						// Any other failure while parsing or deserializing, including a
						// ClassCastException from the cast, aborts the whole task rather than
						// returning a partial status.
						throw new BaseTeamsException(
							"message.error.common.xml-parsing-error", 
							"Unable to parse " + event.getXmlContent(), 
							ex);
					}
				}
			}
		}
		
		TaskResult<ExportJobStatus> result = new TaskResult<ExportJobStatus>();
		result.setResultObject(status);
		
		log.trace("<<executeTask()");
		return result;
	}
}

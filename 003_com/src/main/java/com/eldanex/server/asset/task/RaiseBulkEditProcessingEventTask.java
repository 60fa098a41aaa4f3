/*
 * Drives a bulk edit job one batch at a time. The job's batch number selects a file named
 * assetIdsList plus that number in the job's working directory. If that file exists, the
 * serialized job and the caller's id go onto a JMS queue for the next batch. If it does not, a
 * workflow completion event carrying the job id and process instance id is published. A job
 * without a working directory does nothing and returns an empty result.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.BulkEditJob;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Queues the next batch of a bulk edit job, or raises the completion event when no batch is left.
 * 
 */

public class RaiseBulkEditProcessingEventTask extends TeamsTask
{

	private static final Log log = LogFactory.getLog(RaiseBulkEditProcessingEventTask.class);

	private BulkEditJob bulkEditJob;

	public RaiseBulkEditProcessingEventTask(BulkEditJob bulkEditJob)
	{
		this.bulkEditJob = bulkEditJob;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Rejects a null job before execution, because every path through executeTask dereferences
		// it.
		super.assertParameterNotNull("BulkEditJob", bulkEditJob);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{

		if (this.bulkEditJob.getWorkingDirectory() == null)
		{
			return new TaskResult();
		}

		File workingDirectory = new File(this.bulkEditJob.getWorkingDirectory());

		// Example: with batch number 3 and working directory d, the file checked is
		// d/assetIdsList3, and its presence means another batch remains.
		File nextAssetIdsFile = new File(workingDirectory, "assetIdsList"
				+ this.bulkEditJob.getBatchNumber());

		if (nextAssetIdsFile.exists())
		{
			//process asset ids for next iteration

			Map<String, Object> messageMap = new HashMap<String, Object>();
			try
			{
				// A serialization failure is only logged, so the message is still sent, without
				// the BULK_EDIT_JOB entry.
				messageMap.put("BULK_EDIT_JOB", ObjectSerializationUtils.serializeObject(bulkEditJob));
			} catch (IOException e)
			{
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);

				log.error(sw.toString());

			}
			messageMap.put("USER_ID", session.getUserId().asString());
			List<Map<String, Object>> messageMapsList = new ArrayList<Map<String, Object>>();
			messageMapsList.add(messageMap);
			// The next batch is handled asynchronously by whatever consumes the
			// "jms/eldanex/bulk-edit" queue.
			JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, "jms/eldanex/bulk-edit", "", messageMapsList, true, true);

		} else
		{
			//raise bulk edit processing complete event

			Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.BULK_EDIT_ASSETS_JOB_CREATION);

			// The job id fills both object identifier slots, and the process instance id is the
			// only name-value pair in the event data.
			teamsEvent.setObjectData(this.bulkEditJob.getJobId().toString(), this.bulkEditJob.getJobId().toString(),
					"BULKEDITJOB");
			List<NameValue> dataList = new ArrayList<NameValue>(3);
			dataList.add(new NameValue("ProcessInstanceId", this.bulkEditJob.getInstanceId().toString()));
			teamsEvent.setData(dataList);
			teamsEvent.setMessage("Bulk Edit completed successfully.");

			EventPublisher.sendTeamsEvent(teamsEvent, true, session);

		}

		return new TaskResult();
	}

}

/*
 * Looks up the managed working directory for the bulk edit job and checks it for a file named
 * "assetIdsList" followed by the job's batch number. If that file exists, the serialized job and
 * the caller's login name are put into one message map and sent to the bulk edit event queue.
 * Otherwise, a workflow event is published that marks the job as completed. A null directory path
 * ends the task with an empty result and does neither. Validation only requires the job to be
 * non-null.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.BulkEditJob;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.message.MessageConstants;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryByJobIdTask;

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
 * Queues the next bulk edit batch, or raises an event on job completion.
 * 
 */
public class RaiseBulkEditProcessingEventTask extends TeamsTask {

    private static final Log log = LogFactory.getLog(RaiseBulkEditProcessingEventTask.class);

    private BulkEditJob      bulkEditJob;
    /**
     * Assigned on every execution from the managed directory's fully qualified path, so it never
     * carries over a value from an earlier job.
     */
    private String         workingDir = null;

    public RaiseBulkEditProcessingEventTask(BulkEditJob bulkEditJob) {
	this.bulkEditJob = bulkEditJob;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {
	super.assertParameterNotNull("BulkEditJob", this.bulkEditJob);

    }

    @Override
    protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {

	
	// The job id selects the managed directory; the batch id-list files are looked up in its path.
	RetrieveManagedDirectoryByJobIdTask task = new RetrieveManagedDirectoryByJobIdTask(
		this.bulkEditJob.getJobId());
	com.eldanex.manageddirectory.ManagedDirectory managedDirectoryResult = task.execute(taskRequest,
		securitySession).getResultObject();
	workingDir = managedDirectoryResult.getFullyQualifiedPath();
	// Without a path there is no directory to inspect, so neither a queue message nor a completion
	// event is produced.
	if (workingDir == null) {
	    return new TaskResult();
	}

	/*
	 * Checks are assets left to Bulk edit. If Yes, then places another
	 * message in Bulk Edit Queue ELSE raises event about Job Completion.
	 */
	
	File workingDirectory = new File(workingDir);
	// Example: a job at batch number 3 looks for "assetIdsList3" in the working directory; if the
	// file is present, another batch is pending.
	File nextAssetIdsFile = new File(workingDirectory, "assetIdsList" + this.bulkEditJob.getBatchNumber());
	
	if (nextAssetIdsFile.exists()) {
	    
	    Map<String, Object> messageMap = new HashMap<String, Object>();
	    // If serialization throws, the stack trace is logged and the map is still sent, lacking
	    // the BULK_EDIT_JOB entry but keeping the login name.
	    try {
		messageMap.put("BULK_EDIT_JOB",ObjectSerializationUtils.serializeObject(this.bulkEditJob));
	    } catch (IOException e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		//add error detail to print stack trace
		e.printStackTrace(pw);
		log.error(sw.toString());
	    }
	    messageMap.put("PARAMETER__LOGIN_NAME", securitySession.getLoginName());

	    // The message list holds only this single map.
	    List<Map<String, Object>> messageMapsList = new ArrayList<Map<String, Object>>();
	    messageMapsList.add(messageMap);

	    JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME,MessageConstants.QUEUE_NAME__BULK_EDIT_EVENT_QUEUE, "", messageMapsList, true, true);
	}else{
    	    Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW,
    		    4, WorkflowEvents.BULK_EDIT_ASSETS_JOB_CREATION);
    	    // The job id string is passed twice, as the first two object-data arguments, alongside
    	    // the "BULKEDITJOB" type.
    	    teamsEvent.setObjectData(this.bulkEditJob.getJobId().toString(), this.bulkEditJob
    		    .getJobId().toString(), "BULKEDITJOB");
    	    List<NameValue> dataList = new ArrayList<NameValue>(1);
    	    // The job id is also attached as a "JobId" name-value pair, so consumers can read it
    	    // from the event data.
    	    dataList.add(new NameValue("JobId", this.bulkEditJob.getJobId().toString()));
    	    teamsEvent.setData(dataList);
    	    teamsEvent.setMessage("Bulk Edit completed successfully.");
    	    EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
	}

	return new TaskResult();
    }

}

/*
 * Starts a bulk edit job for an existing job id and returns its working directory. The selection
 * context is either given to the constructor or read from the stored job's context data under
 * "bulkEditJob". A managed directory named after the job id is then created in the bulk-edit
 * working area. One message goes to the bulk-edit job creation queue, carrying the serialized
 * context, the directory path, the login name and the job id. The returned BulkEditJob holds only
 * the job id and that directory path.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.BulkEditJob;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.message.MessageConstants;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.task.CreateManagedDirectoryTask;
import com.weldero.job.Job;
import com.weldero.job.JobCriteria;
import com.weldero.server.job.task.RetrieveJobTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateBulkEditJobTask extends TeamsTask<BulkEditJob> {
    
    private static final Log log = LogFactory.getLog (CreateBulkEditJobTask.class);
    /**
     * Area name passed to CreateManagedDirectoryTask; every job's directory is created under this
     * area.
     */
    private static final String BULKEDIT_WORKING_AREA = "BULKEDIT_WORKING_AREA";
    /**
     * A null value makes executeTask load the context from the stored job. The loaded value is
     * kept in this field, so running the same instance again reuses it without a second lookup.
     */
    private SelectionContext context = null;
    private Long jobId;
    
    //-----------------------------------------------------------------------------------
    @Override
    protected void validateRequestAndParameters (TaskRequest request, 
                                                 SecuritySession session) throws BaseTeamsException {
        // jobId cannot be null: it names the directory, links the directory to the job and is sent
        // in the message.
        assertParameterNotNull ("jobId", jobId);
    }  
    
    /**
     * Use this constructor when the job's selection context is already stored with the job.
     */
    public CreateBulkEditJobTask(Long jobId){
        this.jobId = jobId;
    }
    
    public CreateBulkEditJobTask(SelectionContext context, Long jobId){
        this.context = context;
        this.jobId = jobId;
    }
    
    //--------------------------------------------------------------------------
    @Override
    protected TaskResult<BulkEditJob> executeTask (TaskRequest request, SecuritySession session) throws BaseTeamsException {
        
        log.trace (">>>CreateBulkEditJobTask");

        //If a context is provided just use it.  Otherwise, retrieve the job and get the context from the passed in jobId.
        if (context == null) {
            JobCriteria jobCriteria = new JobCriteria();
            // Without the job context loaded, the lookup below could not reach the "bulkEditJob"
            // data entry.
            jobCriteria.setLoadJobContext(true);
            RetrieveJobTask task = new RetrieveJobTask(jobId, jobCriteria);
            Job job = task.execute(request, session).getResultObject();
            // Assumes the job's context data holds a BulkEditJob under "bulkEditJob" whose request
            // carries the selection context.
            context = ((BulkEditJob)job.getJobContext().getData().get("bulkEditJob")).getBulkEditRequest().getContext();    
        }
        CreateManagedDirectoryTask createManagedDirectoryTask =
            new CreateManagedDirectoryTask(BULKEDIT_WORKING_AREA, null, jobId.toString(), jobId);
        ManagedDirectory dir = createManagedDirectoryTask.execute (request, session).getResultObject();
        
        Map<String, Object> messageMap = new HashMap<>();
        try{
            // The context is put in the message in serialized form. A serialization IOException
            // becomes a BaseTeamsException, so no message is sent.
            messageMap.put("SELECTION_CONTEXT", ObjectSerializationUtils.serializeObject(context));
        } catch (IOException e) {
            log.error("Error serialing the selection context task");
            throw new BaseTeamsException("Error serializing object", "Error serializing object");
        }
        messageMap.put("MANAGED_DIRECTORY",dir.getFullyQualifiedPath());
        messageMap.put("PARAMETER__LOGIN_NAME", session.getLoginName());
        messageMap.put("JOB_ID", jobId);
        List<Map<String,Object>> messageMapsList = new ArrayList<>();
        messageMapsList.add(messageMap);
        // The list holds exactly one message map, so one message is queued for each execution.
        JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, MessageConstants.QUEUE_NAME__BULK_EDIT_JOB_CREATION_EVENT_QUEUE, "", messageMapsList, true, true);
        
        TaskResult<BulkEditJob> result = new TaskResult<BulkEditJob>();

        // A new BulkEditJob, not the one read from the stored job, so only the id and directory
        // are set.
        BulkEditJob bulkEditJob =  new BulkEditJob();
        bulkEditJob.setJobId(jobId);
        bulkEditJob.setWorkingDirectory(dir.getFullyQualifiedPath());
        result.setResultObject(bulkEditJob);

        log.trace ("<<<CreateBulkEditJobTask");

        return result;
    }
}

/*
 * Starts a bulk edit job by reserving a job number, creating a working directory for it, and
 * queuing a JMS message that carries what a consumer needs to run the job. One value from the
 * SYS_SEQ sequence serves as the job id, the directory name and the managed directory id, so the
 * three always match. The method returns once the message is sent, handing back a BulkEditJob that
 * names the job and its working directory.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.BulkEditJob;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.task.CreateManagedDirectoryTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateBulkEditJobTask extends TeamsTask<BulkEditJob>
{
    private static final Log log = LogFactory.getLog(BulkEditTask.class);
    private static final String BULKEDIT_WORKING_AREA = "BULKEDIT_WORKING_AREA";
    private SelectionContext                                        context           = null;
    /**
     * Optional; when set it is passed to the directory task and added to the message under
     * ProcessInstanceId, otherwise both leave it out.
     */
    private ProcessInstanceId processInstanceId = null;

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }

    public CreateBulkEditJobTask(SelectionContext context)
    {
        super();
        this.context = context;
    }

    public CreateBulkEditJobTask(SelectionContext context, ProcessInstanceId processInstanceId)
    {
        super();
        this.context = context;
        this.processInstanceId = processInstanceId;
    }

    @Override
    protected TaskResult<BulkEditJob> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Worked example: if the sequence yields 1042, the directory is named and identified as
        // "1042", JOB_ID in the message is the Long 1042, and the returned job has id 1042.
        Long directoryId = SequenceUtil.getNextValueInSequence(
                                                               "SYS_SEQ",
                                                               request.getStorageContext().getJDBCConnection());

        CreateManagedDirectoryTask createManagedDirectoryTask
             = new CreateManagedDirectoryTask(BULKEDIT_WORKING_AREA, null,directoryId.toString(), processInstanceId != null ? processInstanceId.toString() : null);
        createManagedDirectoryTask.setManagedDirectoryId(new TeamsIdentifier(directoryId.toString()));
        
        // The directory is created before the selection context is serialized, so it already
        // exists if serialization fails below.
        ManagedDirectory dir = (ManagedDirectory) createManagedDirectoryTask.execute(request, session)
                                                                                      .getResultObject();

        Map<String, Object> messageMap = new HashMap<>();

        try
        {
            // The selection context travels in serialized form so the message consumer can rebuild
            // it.
            messageMap.put("SELECTION_CONTEXT", ObjectSerializationUtils.serializeObject(context));
        }
        catch (IOException e)
        {
            log.error("Error serialing the selection context task");
            throw new BaseTeamsException("Error serializing object", "Error serializing object");
        }
        messageMap.put("MANAGED_DIRECTORY", dir.getFullyQualifiedPath());
        messageMap.put("USER_ID", session.getUserId().asString());
        messageMap.put("JOB_ID", directoryId);
        if (processInstanceId != null)
        {
            messageMap.put("ProcessInstanceId", processInstanceId.toString());
        }

        List<Map<String, Object>> messageMapsList = new ArrayList<>();
        messageMapsList.add(messageMap);

        // Sending is the last side effect; the job details returned below do not wait for any
        // consumer to act on the message.
        JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, "jms/eldanex/bulk-edit-job-creation", "",
                             messageMapsList, true, true);

        TaskResult<BulkEditJob> result = new TaskResult<>();
        BulkEditJob bulkEditJob = new BulkEditJob();
        bulkEditJob.setJobId(directoryId);
        bulkEditJob.setWorkingDirectory(dir.getFullyQualifiedPath());
        result.setResultObject(bulkEditJob);
        return result;
    }

}

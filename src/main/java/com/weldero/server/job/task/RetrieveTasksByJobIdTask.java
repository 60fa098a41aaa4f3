/*
 * Turns the task entities of one job, read from storage for the calling user, into Task objects
 * gathered in a TaskCollection. Each field is copied from entity to task one by one, and an
 * assigned user group id, when present, is stored in its string form.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.task.Task;
import com.weldero.job.task.TaskCollection;
import com.weldero.server.job.entity.TaskEntity;
import com.weldero.server.job.entity.TaskStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveTasksByJobIdTask extends TeamsTask<TaskCollection> {
    
    private static final Log log = LogFactory.getLog(RetrieveTasksByJobIdTask.class);

    private Long jobID;
    
    public RetrieveTasksByJobIdTask(Long jobid) {
        jobID = jobid;
    }
    
    
    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession session)
            throws BaseTeamsException {
        
        super.assertParameterNotNull("jobID", jobID);
        
    }

    @Override
    protected TaskResult<TaskCollection> executeTask(TaskRequest taskRequest, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>executeTask");
        TaskCollection taskcollection = new TaskCollection();
        List<Task> tasklist= new ArrayList<Task>();
       
        // The session's user id is passed to the storage query, and the third argument is left
        // null.
        List<TaskEntity> taskEntities = TaskStorageManager.getInstance().getTaskEntitiesByJobId(jobID, 
                session.getUserId(), null, taskRequest.getStorageContext());
        for (TaskEntity taskentity:taskEntities){
            Task task=new Task();
            task.setCreateTime(taskentity.getCreateTime());
            task.setDueDate(taskentity.getDueDate());
            task.setEndTime(taskentity.getEndTime());
            task.setId(taskentity.getId());
            task.setInitiatorFullname(taskentity.getInitiatorFullname());
            task.setInitiatorUserId(taskentity.getInitiatorUserId());
            task.setJobId(taskentity.getJobId());
            task.setJobName(taskentity.getJobName());            
            task.setJobType(taskentity.getJobType());
            task.setMembersAcceptLevel(taskentity.getMembersAcceptLevel());
            task.setName(taskentity.getName());
            task.setPriority(taskentity.getPriority());
            task.setStartTime(taskentity.getStartTime());
            task.setStatus(taskentity.getStatus());
            // Assigned user ids are passed on just as the entity returns them.
            task.setAssignedUsers(taskentity.getAssignedUserIds());
            // A null group id leaves the task's assigned group unset. Otherwise, for example,
            // group 42 becomes the string "42".
            if(taskentity.getUserGroupId() != null){
            task.setAssignedUserGroup(taskentity.getUserGroupId().toString());
            }
            tasklist.add(task);
        }
        // The collection always gets a list, so a job with no tasks yields an empty list, never
        // null.
        taskcollection.setTasks(tasklist);
        TaskResult<TaskCollection> taskResult = new TaskResult<TaskCollection>();
        taskResult.setResultObject(taskcollection);
        
        log.trace("<<executeTask");
        return taskResult;
    }

}

/*
 * Deletes the managed directories linked to a list of job ids through one storage manager call,
 * using the request's storage context. Validation only rejects a null list, so an empty list
 * reaches storage unchanged, and the result carries no value.
 */
package com.eldanex.server.manageddirectory.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteManagedDirectoryByJobIdsTask extends TeamsTask<Void> {
    private static final Log log = LogFactory.getLog(DeleteManagedDirectoryByJobIdsTask.class);
    
    /**
     * Stored as given and may be empty, because validation rejects only null.
     */
    private List<Long> jobIds;

    /**
     * Constructs the delete managed directory by job ids task.
     * 
     * @param jobIds
     *            The job ids whose managed directories are deleted.
     */
    public DeleteManagedDirectoryByJobIdsTask(List<Long> jobIds) {
        this.jobIds = jobIds;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Verify that the job ids are defined.
        super.assertParameterNotNull("jobIds", this.jobIds);
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        
        // Any exception from the storage manager propagates, and in that case the exit trace line
        // is not logged.
        ManagedDirectoryEntityStorageManager.getInstance().deleteManagedDirectoriesByJobIds(this.jobIds, request.getStorageContext());

        TaskResult<Void> taskResult = new TaskResult<Void>();

        log.trace("<<executeTask()");
        return taskResult;
    }
}

/*
 * Looks up the managed directory for a single job id through the storage manager singleton. The
 * session's user id and the request's storage context are passed along with the id. Validation
 * rejects a null job id before execution. Whatever the lookup returns is placed in the result
 * without further checks.
 */
package com.eldanex.server.manageddirectory.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveManagedDirectoryByJobIdTask extends TeamsTask<ManagedDirectory>{
	private static final Log log = LogFactory.getLog(RetrieveManagedDirectoryByJobIdTask.class);

	
	
    private Long jobId;
    
	public RetrieveManagedDirectoryByJobIdTask(final Long jobId) {
		super();
		this.jobId = jobId;
	}

	@Override
	protected void validateRequestAndParameters(final TaskRequest request, final SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("jobId", jobId);
	}

	@Override
	protected TaskResult<ManagedDirectory> executeTask(final TaskRequest request, final SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask");
		// A null return is not treated as an error; it becomes the result object as it is.
		final ManagedDirectory managedDirectory = ManagedDirectoryEntityStorageManager.getInstance().retrieveManagedDirectoryByJobId(this.jobId, session.getUserId(), request.getStorageContext());
		
		
		final TaskResult<ManagedDirectory> taskResult = new TaskResult<ManagedDirectory>();
		taskResult.setResultObject(managedDirectory);
		
		log.trace("<<executeTask");
		
		return taskResult;
	}
}

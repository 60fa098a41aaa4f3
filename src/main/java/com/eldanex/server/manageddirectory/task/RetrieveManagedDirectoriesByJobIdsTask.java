/*
 * Fetches the managed directories linked to a list of job ids by delegating to the storage manager
 * singleton. The session's user id and the request's storage context are passed along with the
 * ids. Validation rejects only a null list, so an empty list is passed through. Whatever list the
 * storage manager returns is placed unchanged in the result.
 */
package com.eldanex.server.manageddirectory.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveManagedDirectoriesByJobIdsTask extends TeamsTask<List<ManagedDirectory>>{
	private static final Log log = LogFactory.getLog(RetrieveManagedDirectoriesByJobIdsTask.class);

	
	
    /**
     * The caller's list is held by reference; changes made to it before execution are seen by the
     * lookup.
     */
    private List<Long> jobIds;
    
	public RetrieveManagedDirectoriesByJobIdsTask(final List<Long> jobIds) {
		super();
		this.jobIds = jobIds;
	}

	@Override
	protected void validateRequestAndParameters(final TaskRequest request, final SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("jobIds", jobIds);
	}

	@Override
	protected TaskResult<List<ManagedDirectory>> executeTask(final TaskRequest request, final SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask");
		
		// No filtering or reordering happens here; the result holds exactly what the storage
		// manager returned.
		final List<ManagedDirectory> managedDirectories = ManagedDirectoryEntityStorageManager.getInstance().retrieveManagedDirectoriesByJobIds(this.jobIds, session.getUserId(), request.getStorageContext());
		
		final TaskResult<List<ManagedDirectory>> taskResult = new TaskResult<List<ManagedDirectory>>();
		taskResult.setResultObject(managedDirectories);
		
		log.trace("<<executeTask");
		
		return taskResult;
	}
}

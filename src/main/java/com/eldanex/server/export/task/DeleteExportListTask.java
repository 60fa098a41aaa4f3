package com.eldanex.server.export.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.export.entity.ExportListStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Locks and then deletes the export list with the specified id. 
 */
public class DeleteExportListTask extends BaseExportListTask {

	private static final Log log = LogFactory.getLog(DeleteExportListTask.class);
	
	/** Id of the export list to delete. */
	private TeamsNumberIdentifier exportListId = null;
	
	/**
	 * Constructor.
	 * 
	 * @param exportListId {@link TeamsNumberIdentifier} with external export list id.
	 */
	public DeleteExportListTask(TeamsNumberIdentifier exportListId)
	{
		// Stored as given; a null id is not rejected here since validation does nothing.
		this.exportListId = exportListId;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	}

	/**
	 * Locks and then deletes the export list with the specified id.
	 * 
	 * @param request {@link TaskRequest} instance.
	 * @param session {@link SecuritySession} instance.
	 * 
	 * @return empty {@link TaskResult}.
	 */
	@SuppressWarnings({ "rawtypes" })
	@Override
	protected TaskResult executeTask(final TaskRequest request, final SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>>Execute");

		// The lock is taken through a direct executeTask call, so the lock task's own validation
		// step is skipped; deletion only runs if locking returned without throwing.
		LockExportListTask lockTask = new LockExportListTask(exportListId);
		lockTask.executeTask(request, session);
		
		// Uses the same storage context and session as the lock, so both steps see the same export
		// list id, which is passed through unchecked because validation here is empty.
		ExportListStorageManager.getInstance().deleteExportList(exportListId, request.getStorageContext(), session);
		
		TaskResult taskResult = new TaskResult();

		log.trace("<<<Execute");
		
		return taskResult;
	}
}

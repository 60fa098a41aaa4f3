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
 * Locks the export list with the specified id. 
 */
public class LockExportListTask extends BaseExportListTask {

	private static final Log log = LogFactory.getLog(LockExportListTask.class);
	
	/** Id of the export list to lock. */
	private TeamsNumberIdentifier exportListId = null;
	
	/**
	 * Constructor.
	 * 
	 * @param exportListId {@link TeamsNumberIdentifier} with external export list id.
	 */
	public LockExportListTask(TeamsNumberIdentifier exportListId)
	{
		// A null id is accepted because validation is empty; it reaches the storage manager
		// unchanged.
		this.exportListId = exportListId;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	}

	/**
	 * Locks the export list with the specified id.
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
		// Locking is the only work done; any failure surfaces as the exception thrown by the
		// storage manager, and no result object is filled in.
		ExportListStorageManager.getInstance().lockExportList(exportListId, request.getStorageContext(), session);
		TaskResult taskResult = new TaskResult();

		log.trace("<<<Execute");
		
		return taskResult;
	}
}

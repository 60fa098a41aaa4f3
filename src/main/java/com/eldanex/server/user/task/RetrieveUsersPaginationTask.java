/*
 * Fetches one slice of the users matching a UserCriteria. It turns page or offset input into an
 * offset and a limit for UserStorageManager.retrievePagedUsers. The criteria must be non-null,
 * which validateRequestAndParameters checks.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.entity.UserStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUsersPaginationTask extends UserTask
{
	private static final Log log = LogFactory.getLog(RetrieveUsersPaginationTask.class);

	private int startIndex = 0;
	private int pageSize = 0;
	private boolean isPaged = true;
	private UserCriteria criteria;

	/**
	 * startIndex and pageSize are unboxed into int fields, so passing null for either throws
	 * NullPointerException here.
	 */
	public RetrieveUsersPaginationTask(UserCriteria criteria, Integer startIndex, Integer pageSize, boolean isPaged)
	{
		this.criteria = criteria;
		this.startIndex = startIndex;
		this.pageSize = pageSize;
		this.isPaged = isPaged;
	}

	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>RetrieveUsersPaginationTask");

		int offset = startIndex;
		int limit = pageSize;

		//When paged, startIndex is a page number
		if (isPaged)
		{
			// With paging, startIndex counts pages: startIndex 2 with pageSize 25 gives offset 50
			// and limit 25. Without paging, startIndex is already a row offset and passes through
			// unchanged.
			offset = startIndex * pageSize;
			limit = pageSize;
		}

		List results = UserStorageManager.getInstance().retrievePagedUsers(criteria, offset, limit, request.getStorageContext(), session);

		//Pack the result object
		TaskResult taskResult = new TaskResult();
		taskResult.setResultObject(results);
		taskResult.getResultDetails().setResultCode(0);

		log.debug("<<<RetrieveUsersPaginationTask");
		return taskResult;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		assertParameterNotNull("UserCritera", criteria);
    }
}

/*
 * Marked deprecated. Validation rejects a null or empty content info list. Execution only logs a
 * trace line and returns a null TaskResult, and it never reads the list.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class DeleteContentOnlyTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog (DeleteContentOnlyTask.class);
	private List<ContentInfo> _contentInfoList;
	
	public DeleteContentOnlyTask (List<ContentInfo> contentInfoList)
	{
	    super();
	    _contentInfoList = contentInfoList;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
	        throws BaseTeamsException
	{
	    super.assertParameterNotNull("contentInfoList", _contentInfoList);
	    // Runs after the null check, so it only ever sees a non-null list.
	    super.assertListNotEmpty("contentInfoList", _contentInfoList);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
	        throws BaseTeamsException
	{
	    log.trace(">>>ExecuteTask");
	    
	    return null;
	}
}

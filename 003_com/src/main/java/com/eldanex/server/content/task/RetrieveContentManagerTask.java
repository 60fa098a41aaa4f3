package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.EldanexContentManager;
import com.eldanex.server.content.entity.ContentManagerEntity;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that looks up a content manager entity by id and returns its EldanexContentManager as the
 * result object.
 */
public final class RetrieveContentManagerTask extends TeamsTask<EldanexContentManager>
{
	private static final Log log = LogFactory.getLog(RetrieveContentManagerTask.class);
	TeamsIdentifier _managerId = null;

	/**
	 * 
	 * @param managerId				Content manager identifier
	 */
	public RetrieveContentManagerTask(TeamsIdentifier managerId)
	{
		super();
		_managerId = managerId;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// The id is set only through the constructor, so a null id passed there is rejected here
		// before any storage lookup runs.
		super.assertParameterNotNull("managerId", _managerId);
	}

	protected TaskResult<EldanexContentManager> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		
	    log.trace(">>>ExecuteTask");
		TaskResult<EldanexContentManager> result = new TaskResult<EldanexContentManager>();

		ContentManagerEntity entity = null;
		EldanexContentManager manager = null;

		entity = ContentManagerEntityStorageManager.getInstance().retrieveContentManagerEntityWithId(_managerId, request.getStorageContext());
		// The entity returned by the storage manager is checked before use, so an unknown id
		// fails here with a task error rather than yielding an empty result.
		super.assertParameterNotNull("managerId", entity);
		manager = entity.getEldanexContentManager();

		
		// The guard avoids building the class-name string when debug logging is off; manager must
		// be non-null for getClass to succeed.
		if (log.isDebugEnabled())
		{
			log.debug("Returning content manager ["+manager.getClass().getName()+"] for content manager id ["+ _managerId+"].");
		}
		result.setResultObject(manager);
		log.trace("<<<ExecuteTask");
		return result;
	}
}

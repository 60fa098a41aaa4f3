/*
 * Fetches the content manager object for one content manager id. The id must not be null, and a
 * matching entity must exist in storage. The entity is loaded through
 * ContentManagerEntityStorageManager with the request's storage context. Its manager object is
 * returned unchanged in the task result.
 */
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

/**This class fetches the content manager object for the given Content Manager Id
 *
*/
public final class RetrieveContentManagerTask extends TeamsTask<EldanexContentManager>
{
	private static final Log log = LogFactory.getLog(RetrieveContentManagerTask.class);

	/**
	 * Package-private field, set by the constructor and checked for null before execution.
	 */
	TeamsIdentifier _managerId = null;

	public RetrieveContentManagerTask(TeamsIdentifier managerId)
	{
		_managerId = managerId;
	}

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    	super.assertParameterNotNull("managerId", _managerId);
    }

    protected TaskResult<EldanexContentManager> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask");

		TaskResult<EldanexContentManager> result = new TaskResult<EldanexContentManager>();

		// A missing entity is reported through the same not-null assertion as a missing id, using
		// the parameter name "managerId".
		ContentManagerEntity entity = ContentManagerEntityStorageManager.getInstance().retrieveContentManagerEntityWithId(_managerId, request.getStorageContext());
		// An unknown id fails here with a task error.
		super.assertParameterNotNull("managerId", entity);

		// The manager object comes from the entity itself; this task does not create or configure
		// it.
		EldanexContentManager manager = entity.getEldanexContentManager();

		// The message is built only when debug logging is on, which avoids the string work
		// otherwise.
		if(log.isDebugEnabled())
			log.debug(new StringBuffer()
							.append("Returning content manager [")
								.append(manager.getClass().getName())
							.append("] for content manager id [")
								.append(_managerId)
							.append("].")
						.toString());

		result.setResultObject(manager);

		log.trace("<<<ExecuteTask");

		return result;
	}
}

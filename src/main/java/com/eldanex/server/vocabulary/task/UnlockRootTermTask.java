/*
 * Unlocks the term identified by the node id through the vocabulary storage manager, using the
 * caller's session and the request's storage context. It returns an empty TaskResult, since the
 * unlock call yields no value.
 */
package com.eldanex.server.vocabulary.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.vocabulary.entity.VocabularyStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used to unlock a locked term so that its subtree can be modified or locked.
 */
public class UnlockRootTermTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(UnlockRootTermTask.class);
	private TeamsNumberIdentifier _nodeId = null;
	
	/**
	 * Creates new UnlockRootTermTask.
	 * @param nodeId
	 */
	public UnlockRootTermTask(TeamsNumberIdentifier nodeId)
	{
		_nodeId = nodeId;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// A null id is caught here; executeTask passes the id straight to unlockRootTerm.
		super.assertParameterNotNull("Node Id", _nodeId);
	}
	
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask.UnlockRootTermTask");
		
		VocabularyStorageManager.getInstance().unlockRootTerm(
				_nodeId, session, request.getStorageContext());
		
		log.trace("<<<ExecuteTask.UnlockRootTermTask");
		// No result object is set, so callers learn only that the unlock completed, or get the
		// BaseTeamsException it threw.
		return new TaskResult();		
	}
}

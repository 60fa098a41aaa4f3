/*
 * Calls VocabularyStorageManager.lockRootTerm for one term id and the current session, after
 * checking only that the id is non-null. The lock tests in CreateTermsTask and DeleteTermTask use
 * termIsLockedByUser with the session's user id.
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

public class LockRootTermTask extends TeamsTask {
	private static final Log log = LogFactory.getLog(LockRootTermTask.class);

	private TeamsNumberIdentifier _termId = null;

	public LockRootTermTask(TeamsNumberIdentifier termId) {
		_termId = termId;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Node Id", _termId);
	}

	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask.LockRootTermTask.");

		// Any BaseTeamsException from lockRootTerm propagates to the caller; on success the result
		// carries no object.
		VocabularyStorageManager.getInstance().lockRootTerm(_termId, session, request.getStorageContext());

		log.trace("<<<ExecuteTask.LockRootTermTask.");
		return new TaskResult();
	}
}

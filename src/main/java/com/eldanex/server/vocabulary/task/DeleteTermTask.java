/*
 * Deletes one vocabulary term by id. Validation demands a non-null id and that the current user
 * holds the lock on that term, the same lock test CreateTermsTask applies to parents. Execution
 * then looks the term up, deletes it, sends a term-deleted event and returns an empty TaskResult.
 */
package com.eldanex.server.vocabulary.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.vocabulary.entity.TermEntity;
import com.eldanex.server.vocabulary.entity.VocabularyStorageManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteTermTask extends TeamsTask {
	private static final Log log = LogFactory.getLog(DeleteTermTask.class);

	private TeamsNumberIdentifier _nodeId = null;

	public DeleteTermTask(TeamsNumberIdentifier nodeId) {
		_nodeId = nodeId;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Node Id", _nodeId);

		StorageContext context = request.getStorageContext();
		// A term that is not locked, or is locked by another user, ends the request here with both
		// ids in the error data.
		if (!VocabularyStorageManager.getInstance().termIsLockedByUser(_nodeId, session.getUserId(), context)) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("TermId", _nodeId.toString());
			data.put("UserId", session.getUserId().toString());
			throw new BaseTeamsException("message.error.vocabulary.term-not-locked", "Current user must have lock on term and does not.", data);
		}
	}

	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask.DeleteTermTask");
		
		// The entity is read first so its name is still available for the event after deleteTerm
		// removes the term.
		TermEntity term = VocabularyStorageManager.getInstance().getTermEntity(_nodeId, request.getStorageContext());
		if (null != term){
			String termName = term.getTerm().getName();
			VocabularyStorageManager.getInstance().deleteTerm(_nodeId, session, request.getStorageContext());
			TermUtility.sendTermDeletedEvent(_nodeId.asString(), termName, session);
		} else {
			// A missing term is only logged: no exception is thrown, no event is sent, and the
			// caller still gets an empty result.
			log.warn("Cannot delete! No term with the given id found: " + _nodeId);
		}
		
		log.trace("<<<ExecuteTask.DeleteTermTask");
		return new TaskResult();
	}
}

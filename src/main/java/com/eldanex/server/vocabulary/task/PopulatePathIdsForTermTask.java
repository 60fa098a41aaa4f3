/*
 * Fills in path ids for a given term by passing it and a TermDataRequest to
 * VocabularyFetchStorageManager.retrieveTermWithPathIds, and returns the Term that call produces.
 * Validation only requires both constructor arguments to be non-null.
 */
package com.eldanex.server.vocabulary.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager;
import com.eldanex.vocabulary.Term;
import com.eldanex.vocabulary.TermDataRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PopulatePathIdsForTermTask extends TeamsTask<Term> {
	private static final Log log = LogFactory.getLog(PopulatePathIdsForTermTask.class);

	/**
	 * Passed through unchanged to the fetch call; this task does not read its flags.
	 */
	private TermDataRequest _request = null;
	private Term _term = null;

	public PopulatePathIdsForTermTask(Term term, TermDataRequest request) {
		_term = term;
		_request = request;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Term", _term);
		super.assertParameterNotNull("Term Data Request", _request);
	}

	protected TaskResult<Term> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask.PopulatePathIdsForTermTask");
		// The task result is the returned Term; _term serves only as input to the lookup.
		Term term = VocabularyFetchStorageManager.getInstance().retrieveTermWithPathIds(_term, _request, session, request.getStorageContext());
		TaskResult<Term> taskResult = new TaskResult<Term>();
		taskResult.setResultObject(term);
		log.trace("<<<ExecuteTask.PopulatePathIdsForTermTask");
		return taskResult;
	}
}

/*
 * Wraps one term-path lookup as a server task. The constructor stores a term id and a data
 * request, and the validation hook rejects either one being null. executeTask then passes both,
 * with the caller's session and the request's storage context, to the vocabulary fetch storage
 * manager's retrieveTermPath. The list it gets back is placed in the task result unchanged, with
 * no filtering or null handling here.
 */
package com.eldanex.server.vocabulary.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager;
import com.eldanex.vocabulary.Term;
import com.eldanex.vocabulary.TermDataRequest;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This ServerService method retrieves a list of terms for a given term path
 */
public class RetrieveTermPathTask extends TeamsTask<List<Term>>
{
	private static final Log log = LogFactory.getLog(RetrieveTermPathTask.class);
	
	//Inputs
	private TeamsNumberIdentifier _termId = null;
	private TermDataRequest _request = null;
	
	/**
	 * Creates a new RetrieveTermPathTask
	 * @param termId
	 * @param request
	 */
	public RetrieveTermPathTask(TeamsNumberIdentifier termId, TermDataRequest request)
	{
		_termId = termId;
		_request = request;
	}
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// executeTask does no null checks of its own and forwards both fields directly, so null
		// inputs have to be caught by these assertions.
		super.assertParameterNotNull("Term Criteria", _termId);
		super.assertParameterNotNull("Term Data Request", _request);
	}
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<List<Term>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Entry and exit are traced as a pair; an exception from the storage call skips the exit
		// trace.
		log.trace(">>>ExecuteTask.RetrieveTermPathTask");
		
		//Retrieve the terms
		List<Term> termList =  VocabularyFetchStorageManager.getInstance().retrieveTermPath(_termId, _request, session, request.getStorageContext());
		
		//Package Up Result
		TaskResult<List<Term>> taskResult = new TaskResult<List<Term>>();
		// The list is stored exactly as the storage manager returned it, so a null or empty answer
		// reaches the caller as is.
		taskResult.setResultObject(termList);
		
		log.trace("<<<ExecuteTask.RetrieveTermPathTask");
		return taskResult;
	}
}

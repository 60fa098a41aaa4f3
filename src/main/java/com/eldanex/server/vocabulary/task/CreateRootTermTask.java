/*
 * Creates a new top-level vocabulary term after checking it. validateRequestAndParameters requires
 * a term with a name and rejects names that TermUtility flags. It also compares the name, ignoring
 * case, with every stored root term. executeTask then stores the term through
 * VocabularyStorageManager, returns the new id, and announces the addition with a term-added
 * event. executeTask dereferences _term without its own null check, so it depends on the
 * validation having passed.
 */
package com.eldanex.server.vocabulary.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager;
import com.eldanex.server.vocabulary.entity.VocabularyStorageManager;
import com.eldanex.vocabulary.Term;
import com.eldanex.vocabulary.TermDataRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateRootTermTask extends TeamsTask<TeamsNumberIdentifier> {
	private static final Log log = LogFactory.getLog(CreateRootTermTask.class);

	/**
	 * The term to create; it is set once by the constructor and read by both validation and
	 * execution.
	 */
	private Term _term = null;

	public CreateRootTermTask(Term term) {
		_term = term;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ValidateRequestAndParameters");
		super.assertParameterNotNull("Root Term", _term);
		super.assertParameterNotNull("Root Term Name", _term.getName());

		// Check that term name doesn't have bad characters...
		String currentTermName = _term.getName();
		checkForBadNameCharacters(currentTermName);

		// Check that name isn't a duplicate!
		TermDataRequest dataRequest = new TermDataRequest(false, false, false, false);
		// A null list is treated like an empty one: with no root terms there is nothing to collide
		// with, so validation ends successfully.
		List<Term> rootTermList = VocabularyFetchStorageManager.getInstance().retrieveRootTerms(dataRequest, session, request.getStorageContext());
		if (rootTermList == null) {
			log.trace("<<<ValidateRequestAndParameters");
			return;
		}
		for (int i = 0; i < rootTermList.size(); i++) {
			Term term = rootTermList.get(i);
			// Case is ignored, so a new root named "Animals" is rejected when "ANIMALS" already
			// exists; the stored spelling goes into the error data.
			if (currentTermName.equalsIgnoreCase(term.getName())) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("Bad Term Name", term.getName());
				throw new BaseTeamsException("message.error.vocabulary.duplicate-name-not-allowed", "Illegal duplicate term name.", data);
			}
		}

		log.trace("<<<ValidateRequestAndParameters");
	}

	protected TaskResult<TeamsNumberIdentifier> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask.CreateRootTermTask.");
		// The returned id feeds both the task result and the event, so a failure in createRootTerm
		// means no event is sent.
		TeamsNumberIdentifier rootTermId = VocabularyStorageManager.getInstance().createRootTerm(_term, session, request.getStorageContext());
		TaskResult<TeamsNumberIdentifier> taskResult = new TaskResult<TeamsNumberIdentifier>();
		taskResult.setResultObject(rootTermId);

		TermUtility.sendTermAddedEvent(rootTermId.asString(), _term.getName(), session);

		log.trace(">>>ExecuteTask.CreateRootTermTask.");
		return taskResult;
	}

	private void checkForBadNameCharacters(String name) throws BaseTeamsException {
		if (TermUtility.hasBadTermNameCharacters(name)) {
			throw new BaseTeamsException("message.error.vocabulary.invalid-name-characters", "Invalid characters in name.");
		}
	}
}

/*
 * Creates a batch of child terms under existing parents in one call. validateRequestAndParameters
 * walks the list term by term. For each term it requires a name and a parent id, checks name and
 * synonym characters, and rejects repeated synonyms or related-term ids. It then confirms the
 * parent exists and is locked by the current user, and rejects a name already used under that
 * parent, either in storage or earlier in the same list. The first failure throws
 * BaseTeamsException and stops the walk; executeTask stores the whole list with one createTerms
 * call and sends one term-added event per returned id.
 */
package com.eldanex.server.vocabulary.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager;
import com.eldanex.server.vocabulary.entity.VocabularyStorageManager;
import com.eldanex.vocabulary.Term;
import com.eldanex.vocabulary.TermDataRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateTermsTask extends TeamsTask<List<TeamsNumberIdentifier>> {
	private static final Log log = LogFactory.getLog(CreateTermsTask.class);

	/**
	 * Terms to create, each expected to carry a parent term with an id; list order is also the
	 * order used to pair returned ids with names in executeTask.
	 */
	private List<Term> _termList = null;

	public CreateTermsTask(List<Term> termList) {
		_termList = termList;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ValidateRequestAndParameters.CreateTermsTask.");
		super.assertParameterNotNull("Term List", _termList);
		super.assertListNotEmpty("Term List", _termList);
		// Keys are "parentId/lowercased name", collected only from terms of this list that have
		// already passed their other checks.
		Set<String> listNameSet = new HashSet<String>();
		for (int i = 0; i < _termList.size(); i++) {
			Term term = _termList.get(i);
			super.assertParameterNotNull("Term Name", term.getName());
			super.assertParameterNotNull("Term Parent", term.getParentTerm());
			// These asserts come first because the calls below dereference getParentTerm() and its
			// id directly.
			super.assertParameterNotNull("Term Parent Id", term.getParentTerm().getTermId());

			checkForBadNameCharacters(term.getName());
			checkForBadNameCharacters(term.getSynonymList());
			checkForDuplicateSynonym(term.getSynonymList());
			checkForDuplicateRelatedTerms(term.getRelatedTermList());
			checkIfParentExists(term.getParentTerm().getTermId(), session, request.getStorageContext());
			// The lock tested is the one on the parent id, held by session.getUserId(); a parent
			// that is unlocked or locked by another user fails here.
			checkIfRootIsLocked(term.getParentTerm().getTermId(), session, request.getStorageContext());
			// Names already stored under the parent are checked, and new terms in the same list
			// are compared with each other by parent and name, ignoring case.
			checkIfChildAlreadyExists(term.getParentTerm().getTermId(), term, session, request.getStorageContext());
			// Example: parent id 42 with "Fruit" gives the key "42/fruit"; a later "FRUIT" under
			// 42 yields the same key, add returns false and the whole batch is rejected.
			// Locale.ROOT keeps the lowercasing independent of the server's default locale.
			if (!listNameSet.add(term.getParentTerm().getTermId().getTeamsNumberId() + "/" + term.getName().toLowerCase(Locale.ROOT))) {
				throw new BaseTeamsException("message.error.vocabulary.duplicate-name-not-allowed", "Child term name already exists.");
			}
		}
		log.trace("<<<ValidateRequestAndParameters.CreateTermsTask.");
	}

	/**
	 * Applies the single-name character check to each synonym; a null list is allowed and passes.
	 */
	private void checkForBadNameCharacters(List<String> synonymList) throws BaseTeamsException {
		if (null == synonymList) {
			return;
		}
		for (int i = 0; i < synonymList.size(); i++) {
			String synonym = synonymList.get(i);
			checkForBadNameCharacters(synonym);
		}
	}

	private void checkForBadNameCharacters(String name) throws BaseTeamsException {
		if (TermUtility.hasBadTermNameCharacters(name)) {
			throw new BaseTeamsException("message.error.vocabulary.invalid-name-characters", "Invalid characters in name.");
		}
	}

	/**
	 * Synonyms are compared exactly, with case kept: "Car" and "car" both pass, while "car" twice
	 * throws. Null or empty lists pass.
	 */
	private void checkForDuplicateSynonym(List<String> synonymList) throws BaseTeamsException {
		log.trace(">>>CheckForDuplicateSynonym");
		if (synonymList == null || synonymList.size() == 0) {
			return;
		}
		Set<String> synonymSet = new HashSet<String>();
		for (int i = 0; i < synonymList.size(); i++) {
			String synonym = synonymList.get(i);
			if (synonymSet.contains(synonym)) {
				throw new BaseTeamsException("message.error.vocabulary.duplicate-synonym-not-allowed", "Invalid duplicate synonym.");
			}
			synonymSet.add(synonym);
		}
		log.trace("<<<CheckForDuplicateSynonym");
	}

	/**
	 * Related terms are compared by the numeric value of their id, so two distinct Term objects
	 * with the same id count as duplicates; a related term without an id is rejected as invalid.
	 */
	private void checkForDuplicateRelatedTerms(List<Term> termList) throws BaseTeamsException {
		log.trace(">>>CheckForDuplicateRelatedTerms");
		if (termList == null || termList.size() == 0) {
			return;
		}
		Set<Long> idSet = new HashSet<Long>();
		for (int i = 0; i < termList.size(); i++) {
			Term relatedTerm = termList.get(i);
			TeamsNumberIdentifier relatedTermId = relatedTerm.getTermId();
			if (relatedTermId == null) {
				throw new BaseTeamsException("message.error.vocabulary.invalid-term-id", "The term id of the related term is invalid.");
			}
			Long relatedTermIdLong = relatedTermId.getTeamsNumberId();
			if (idSet.contains(relatedTermIdLong)) {
				throw new BaseTeamsException("message.error.vocabulary.duplicate-related-term-not-allowed", "Invalid duplicate related term.");
			}
			idSet.add(relatedTermIdLong);
		}
		log.trace("<<<CheckForDuplicateRelatedTerms");
	}

	/**
	 * Existence is tested by fetching the parent by id with all four TermDataRequest flags false.
	 * Any non-empty result counts as found, and an empty or null result throws with the id in the
	 * error data.
	 */
	private void checkIfParentExists(TeamsNumberIdentifier parentId, SecuritySession session, StorageContext context) throws BaseTeamsException {
		log.trace(">>>CheckIfParentExists");
		if (parentId == null) {
			throw new BaseTeamsException("message.error.vocabulary.invalid-term-id", "The term id of the parent term is invalid. It cannot be null.");
		}
		List<TeamsNumberIdentifier> termIdList = new ArrayList<TeamsNumberIdentifier>();
		termIdList.add(parentId);
		TermDataRequest dataRequest = new TermDataRequest(false, false, false, false);
		List<Term> termList = VocabularyFetchStorageManager.getInstance().retrieveTermsById(termIdList, dataRequest, session, context);
		if (termList != null && termList.size() != 0) {
			log.trace("<<<CheckIfParentExists");
			return;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("Bad Term Id", parentId.toString());
		throw new BaseTeamsException("message.error.vocabulary.invalid-term-id", "The term id of the parent term is invalid.", data);
	}

	private void checkIfRootIsLocked(TeamsNumberIdentifier parentId, SecuritySession session, StorageContext context) throws BaseTeamsException {
		if (!VocabularyStorageManager.getInstance().termIsLockedByUser(parentId, session.getUserId(), context)) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("TermId", parentId.toString());
			data.put("UserId", session.getUserId().toString());
			throw new BaseTeamsException("message.error.vocabulary.term-not-locked", "Current user must have lock on term and does not.", data);
		}
	}

	private void checkIfChildAlreadyExists(TeamsNumberIdentifier parentId, Term childTerm, SecuritySession session, StorageContext context)
			throws BaseTeamsException {
		log.trace(">>>CheckIfChildAlreadyExists");
		// Gets the ids of the parent's current children, then loads those terms to compare names;
		// no children, or a null result, means no conflict.
		List<TeamsNumberIdentifier> childTermIdList = VocabularyFetchStorageManager.getInstance().retrieveChildTermIds(parentId, context);
		TermDataRequest dataRequest = new TermDataRequest(false, false, false, false);
		List<Term> childTermList = VocabularyFetchStorageManager.getInstance().retrieveTermsById(childTermIdList, dataRequest, session, context);
		if (childTermList == null || childTermList.size() == 0) {
			return;
		}
		for (int i = 0; i < childTermList.size(); i++) {
			Term term = childTermList.get(i);
			// Case is ignored, so "Fruit" clashes with a stored "fruit" under the same parent.
			if (childTerm.getName().equalsIgnoreCase(term.getName())) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("Parent Term Id", parentId.toString());
				data.put("Child Term Name", childTerm.getName());
				throw new BaseTeamsException("message.error.vocabulary.duplicate-name-not-allowed", "Child term name already exists.", data);
			}
		}
		log.trace("<<<CheckIfChildAlreadyExists");
	}

	protected TaskResult<List<TeamsNumberIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask.CreateTermsTask.");
		// createTerms receives the whole list in one call, and its returned id list becomes the
		// task result.
		List<TeamsNumberIdentifier> idList = VocabularyStorageManager.getInstance().createTerms(_termList, session, request.getStorageContext());
		TaskResult<List<TeamsNumberIdentifier>> taskResult = new TaskResult<List<TeamsNumberIdentifier>>();
		taskResult.setResultObject(idList);

		// Ids and names are paired by index, so this relies on createTerms returning one id per
		// term in input order; events go out only after all terms are stored.
		for (int i = 0; i < idList.size(); i++) {
			TermUtility.sendTermAddedEvent(idList.get(i).asString(), _termList.get(i).getName(), session);
		}

		log.trace("<<<ExecuteTask.CreateTermsTask.");
		return taskResult;
	}
}

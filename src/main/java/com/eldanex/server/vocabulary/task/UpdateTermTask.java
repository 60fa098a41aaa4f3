package com.eldanex.server.vocabulary.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.vocabulary.entity.TermEntity;
import com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager;
import com.eldanex.server.vocabulary.entity.VocabularyStorageManager;
import com.eldanex.vocabulary.Term;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Persist changes to an existing term. If the name of the term is changed then
 * it cannot duplicate the name of another child of the same parent term.
 */
public class UpdateTermTask extends TeamsTask {
	private static final Log log = LogFactory.getLog(UpdateTermTask.class);

	private Term _term = null;

	public UpdateTermTask(Term term) {
		_term = term;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// Checked first because every later check dereferences the term, its id and its name.
		super.assertParameterNotNull("Term", _term);
		super.assertParameterNotNull("Term Id", _term.getTermId());
		super.assertParameterNotNull("Term Name", _term.getName());

		checkForBadNameCharacters(_term.getName());
		// A rename is checked against the stored copy, so the term must already exist; an unknown
		// id fails here rather than in the update.
		checkForDuplicateName(_term, request.getStorageContext());
		// The caller must hold the lock on this term; validation fails otherwise, so the update
		// never runs without it.
		checkIfRootIsLocked(_term.getTermId(), session, request.getStorageContext());
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask.UpdateTermTask");

		// Calls persistence layer to store the term.
		VocabularyStorageManager.getInstance().updateTerm(_term, session, request.getStorageContext());

		// Create event describing the term update
		TermUtility.sendTermUpdatedEvent(_term.getId().asString(), _term.getName(), session);

		log.trace("<<<ExecuteTask.UpdateTermTask");

		return new TaskResult();
	}

	/**
	 * Method verifies name does not contain special characters that are
	 * disallowed.
	 */
	private void checkForBadNameCharacters(String name) throws BaseTeamsException {
		if (TermUtility.hasBadTermNameCharacters(name)) {
			throw new BaseTeamsException("message.error.vocabulary.invalid-name-characters",
					"Invalid characters in name.");
		}
	}

	/**
	 * Method verifies if new name being updated collides with the name of an
	 * existing child term of the same parent.
	 */
	private void checkForDuplicateName(Term term, StorageContext context) throws BaseTeamsException {
		log.trace(">>>CheckForDuplicateName");

		boolean termNameChanged = false;
		String newTermName = null;

		// Load saved copy of term from database and check if term name has been
		// modified.
		TermEntity termEntity = VocabularyStorageManager.getInstance().getTermEntity(term.getTermId(), context);

		if (termEntity == null) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("Bad Term Id", term.getTermId().toString());
			throw new BaseTeamsException("message.error.vocabulary.invalid-term-id", "", data);
		}

		// Check if term name is being changed. We only need to verify term name
		// if it has changed.
		if (!term.getName().equals(termEntity.getTerm().getName())) {			
			termNameChanged = true;
			newTermName = term.getName();
		}

		if (termNameChanged) {
			// Get all child id's of the parent and verify none collide with new name.
			TeamsNumberIdentifier parentId = VocabularyFetchStorageManager.getInstance().retrieveParentTermId(
					term.getTermId(), context);

			List<TeamsNumberIdentifier> childIdList = null;
			
			// A term with no parent id has no siblings to compare against, so a rename of such a
			// term skips the duplicate check.
			if (parentId != null)
			{
				childIdList = VocabularyFetchStorageManager.getInstance().retrieveChildTermIds(parentId, context);
			}

			if (childIdList != null) {
				for (int i = 0; i < childIdList.size(); i++) {

					// Get the child term name.
					TeamsNumberIdentifier childId = childIdList.get(i);
					if (childId.equals(term.getTermId())) {
						continue;
					}
					// Each sibling is loaded one by one, so a parent with N children costs N
					// lookups on every rename.
					TermEntity childTermEntity = VocabularyStorageManager.getInstance().getTermEntity(childId, context);

					// The match ignores case, so renaming to "Red" fails when a sibling is named
					// "red". The list of child ids includes this term itself, which is skipped so
					// that a change of letter case alone is allowed.
					if (newTermName.equalsIgnoreCase(childTermEntity.getTerm().getName())) {
						Map<String, String> data = new HashMap<String, String>();
						data.put("Parent Term Id", parentId.toString());
						data.put("Child Term Name", childTermEntity.getTerm().getName());

						throw new BaseTeamsException("message.error.vocabulary.duplicate-name-not-allowed",
								"Child term name already exists.", data);
					}
				}
			}
		}
		log.trace("<<<CheckForDuplicateName");
	}

	private void checkIfRootIsLocked(TeamsNumberIdentifier termId, SecuritySession session, StorageContext context)
			throws BaseTeamsException {

		if (!VocabularyStorageManager.getInstance().termIsLockedByUser(termId, session.getUserId(), context)) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("TermId", termId.toString());
			data.put("UserId", session.getUserId().toString());

			throw new BaseTeamsException("message.error.vocabulary.term-not-locked",
					"Current user must have lock on term and does not.", data);
		}
	}
}

package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.search.util.SearchEventSender;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to delete a search
 * 
 */
public final class DeleteSavedSearchTask extends TeamsTask {

	private static final Log log = LogFactory
			.getLog(DeleteSavedSearchTask.class);

	private TeamsNumberIdentifier searchId;

	/**
	 * Constructor for the task to delete a search
	 * 
	 * @param searchId
	 *            The id of the search to delete
	 */
	public DeleteSavedSearchTask(TeamsNumberIdentifier searchId) {
		setSavedSearchId(searchId);
	}

	/**
	 * Method called by execute to validate input parameters which are not
	 * possible in the constructor.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) {

		if (searchId == null) {
			throw new IllegalArgumentException(
					"Cannot delete search with null searchId");
		}
	}

	/**
	 * Implementation of
	 * {@link TeamsTask#executeTask(TaskRequest, SecuritySession)}
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>executeTask()");

		SearchEntityStorageManager storageManager = SearchEntityStorageManager
				.getInstance();
		StorageContext context = request.getStorageContext();

		TaskResult taskResult = new TaskResult();

		// get the stored search record
		Search search = storageManager.retrieveSearch(searchId, false, session,
				context);
		if (search == null) {
			throw new BaseTeamsException(
					"message.error.search.id.not.found",
					"no saved search found with specified id [" + searchId
							+ "]");

		}

		// only system administrators and search owner can delete search
		// check if owner or system administrator
		if (!session.isSystemAdministrator()) {
			UserIdentifier userId = session.getUserId();
			if (!search.getCreateUserId().equalsId(userId)) {
				throw new BaseTeamsException(
						"message.error.search.not.search.owner",
						"not saved search owner");
			}
		}

		storageManager.deleteSearch(searchId, context, session);

		// send the delete saved search event
		SearchEventSender eventSender = new SearchEventSender(search);
		eventSender.sendDeleteSavedSearchEvent(session);

		return taskResult;
	}

	/**
	 * Setter for the search id
	 * 
	 * @param searchId
	 *            The modified id of the search
	 */
	public void setSavedSearchId(TeamsNumberIdentifier searchId) {
		this.searchId = searchId;
	}
}

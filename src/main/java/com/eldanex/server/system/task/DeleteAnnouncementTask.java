/*
 * Deletes the announcement whose numeric identifier was given to the constructor, through
 * SystemStorageManager in the request's storage context, and returns an empty task result.
 */
package com.eldanex.server.system.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.entity.SystemStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DeleteAnnouncementTask
 * Delete an announcement by id
 * 
 * 
 */
public class DeleteAnnouncementTask extends TeamsTask<Void> {
	private static final Log log = LogFactory.getLog(DeleteAnnouncementTask.class);

	private TeamsNumberIdentifier id;

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// The id is this task's single input. It is asserted non-null in the validation hook
		// rather than in executeTask.
		super.assertParameterNotNull("Announcement Id", id);
	}

	/**
	 * Constructor for DeleteAnnouncementTask
	 * 
	 * @param id The id of the announcement to delete.
	 */
	public DeleteAnnouncementTask(TeamsNumberIdentifier id) {
		this.id = id;
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>DeleteAnnouncementTask");

		// remove storage
		SystemStorageManager.getInstance().deleteAnnouncement(request.getStorageContext(), id);

		// The result carries no object, and any BaseTeamsException from deleteAnnouncement
		// propagates out of executeTask instead of being caught.
		TaskResult<Void> result = new TaskResult<Void>();

		log.debug("<<DeleteAnnouncementTask");
		return result;
	}
}

/*
 * Persists one Announcement, given to the constructor, through SystemStorageManager in the
 * request's storage context, and returns an empty task result.
 */
package com.eldanex.server.system.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.entity.SystemStorageManager;
import com.eldanex.system.Announcement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateAnnouncementTask extends TeamsTask<Void> {
	private static final Log log = LogFactory.getLog(CreateAnnouncementTask.class);

	private Announcement announcement;

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// The announcement is this task's single input. It is asserted non-null here in the
		// validation hook, not in executeTask.
		super.assertParameterNotNull("Announcement", this.announcement);
	}

	/**
	 * Constructor for CreateAnnouncementTask
	 * 
	 * @param announcement A valid Announcement object
	 */
	public CreateAnnouncementTask(Announcement announcement) {
		this.announcement = announcement;
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		log.debug(">>CreateAnnouncementsTask");

		SystemStorageManager.getInstance().createAnnouncement(request.getStorageContext(), this.announcement);

		// No result object or code is set, and any BaseTeamsException from createAnnouncement
		// propagates out instead of being caught.
		TaskResult<Void> taskResult = new TaskResult<Void>();


		log.debug("<<CreateAnnouncementsTask");
		return taskResult;
	}
}

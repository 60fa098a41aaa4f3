/*
 * Passes one Announcement, given to the constructor, to SystemStorageManager.updateAnnouncement in
 * the request's storage context, and returns an empty task result.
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

public class UpdateAnnouncementTask extends TeamsTask<Void> {
	private static final Log log = LogFactory.getLog(UpdateAnnouncementTask.class);

	private Announcement announcement;

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// The announcement is this task's single input. It is asserted non-null here in the
		// validation hook, not in executeTask.
		super.assertParameterNotNull("Announcement", this.announcement);
	}

	/**
	 * Constructor for UpdateAnnouncementTask
	 * 
	 * @param announcement A valid Announcement object
	 */
	public UpdateAnnouncementTask(Announcement announcement) {
		this.announcement = announcement;
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		log.debug(">>UpdateAnnouncementTask");

		SystemStorageManager.getInstance().updateAnnouncement(request.getStorageContext(), this.announcement);


		// No result object or code is set, and any BaseTeamsException from updateAnnouncement
		// propagates out instead of being caught.
		TaskResult<Void> taskResult = new TaskResult<Void>();

		log.debug("<<UpdateAnnouncementTask");
		return taskResult;
	}


}

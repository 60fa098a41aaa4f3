/*
 * Declares the same seven scheduler operations as SchedulerService, with identical signatures:
 * listing schedules by job type or as storage schedules, creating, updating and deleting
 * schedules, and starting and stopping the scheduler. The start and stop calls take no session.
 */
package com.weldero.mediamanager.scheduler.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.mediamanager.scheduler.ContentMoveSchedulerJob;
import com.weldero.mediamanager.scheduler.SchedulerJob;
import java.util.List;

/**
 * Local business methods of SchedulerBean, as the bean declares them.
 */
public interface SchedulerServiceLocal {

	List<SchedulerJob> retrieveSchedules(SchedulerJob.SchedulerJobType jobType, SecuritySession session) throws BaseTeamsException;

	List<ContentMoveSchedulerJob> retrieveStorageSchedules(SecuritySession session) throws BaseTeamsException;

	SchedulerJob createSchedule(SchedulerJob job, SecuritySession session) throws BaseTeamsException;

	SchedulerJob updateSchedule(SchedulerJob job, SecuritySession session) throws BaseTeamsException;

	/**
	 * Names the schedule by its job name and type rather than by passing the SchedulerJob itself.
	 */
	boolean deleteSchedule(String jobName, SchedulerJob.SchedulerJobType jobType, SecuritySession session) throws BaseTeamsException;

	void initializeScheduler() throws BaseTeamsException;

	void shutdownScheduler() throws BaseTeamsException;
}

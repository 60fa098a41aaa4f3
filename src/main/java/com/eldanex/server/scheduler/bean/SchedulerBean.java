/*
 * Stateless session bean that serves schedule operations through both a local and a remote
 * interface. Each method builds one task object from its arguments, runs it through an inherited
 * task executor and unwraps the TaskResult. The retrieve, create, update and delete operations
 * pass the caller's SecuritySession. The scheduler start and stop operations call
 * executeTaskWithoutValidation with a null session. The bean holds no state of its own.
 */
package com.eldanex.server.scheduler.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.scheduler.task.CreateScheduledJobTask;
import com.eldanex.server.scheduler.task.DeleteScheduledJobTask;
import com.eldanex.server.scheduler.task.ManageSchedulerInstanceTask;
import com.eldanex.server.scheduler.task.RetrieveSchedulesByTypeTask;
import com.eldanex.server.scheduler.task.RetrieveStorageSchedules;
import com.eldanex.server.scheduler.task.UpdateScheduledJobTask;
import com.weldero.mediamanager.scheduler.ContentMoveSchedulerJob;
import com.weldero.mediamanager.scheduler.SchedulerJob;
import com.weldero.mediamanager.scheduler.interfaces.SchedulerService;
import com.weldero.mediamanager.scheduler.interfaces.SchedulerServiceLocal;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class SchedulerBean, Session bean implementation class SchedulerBean
 */
@Stateless
@Local(SchedulerServiceLocal.class)
@Remote(SchedulerService.class)
@Resources({
		// These two names match the ones the scheduler-instance task appends to its JNDI prefix:
		// jdbc/teamsdb is used for the transactional store outside TomEE, and
		// jdbc/scheduler-db-no-tx always. A rename here must be made there as well.
		@Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(type = DataSource.class, name = "jdbc/scheduler-db-no-tx", lookup = "java:jboss/jdbc/scheduler-db-no-tx") })
public class SchedulerBean extends TeamsSessionBean {

	/** The Constant log. */
	private static final Log log = LogFactory.getLog(SchedulerBean.class);

	/**
	 * Default constructor.
	 */
	public SchedulerBean() {
		// nothing to do.

	}

	/**
	 * @see com.weldero.mediamanager.scheduler.interfaces.SchedulerService
	 *      #retrieveSchedules(SchedulerJobType)
	 */
	public List<SchedulerJob> retrieveSchedules(SchedulerJob.SchedulerJobType jobType,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveSchedules()");
		// set up the task
		RetrieveSchedulesByTypeTask task = new RetrieveSchedulesByTypeTask(
				jobType);
		// The task's result object is returned unchanged, so whatever list the task builds reaches
		// the caller as it is.
		TaskResult<List<SchedulerJob>> result = this.executeTask(task, session);
		log.trace("<<retrieveSchedules()");
		return result.getResultObject();
	}

	/**
	 * @see com.weldero.mediamanager.scheduler.interfaces.SchedulerService
	 *      #retrieveStorageSchedules()
	 */
	public List<ContentMoveSchedulerJob> retrieveStorageSchedules(
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveStorageSchedules()");
		// set up the task
		RetrieveStorageSchedules task = new RetrieveStorageSchedules();
		TaskResult<List<ContentMoveSchedulerJob>> result = this.executeTask(
				task, session);
		log.trace("<<retrieveStorageSchedules()");
		return result.getResultObject();
	}

	/**
	 * @see com.weldero.mediamanager.scheduler.interfaces.SchedulerService
	 *      #createSchedule(SchedulerJob)
	 */
	public SchedulerJob createSchedule(SchedulerJob job, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>createSchedule()");
		// set up the task
		CreateScheduledJobTask task = new CreateScheduledJobTask(job);
		// The returned object is the job that was passed in, possibly altered by the task. For
		// example, a job with a null type comes back typed STORAGE, with the content-move action
		// class set.
		TaskResult<SchedulerJob> result = this.executeTask(task, session);
		log.trace("<<createSchedule()");
		return result.getResultObject();
	}

	/**
	 * @see com.weldero.mediamanager.scheduler.interfaces.SchedulerService
	 *      #updateSchedule(SchedulerJob)
	 */
	public SchedulerJob updateSchedule(SchedulerJob job, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>updateSchedule()");
		// set up the task
		UpdateScheduledJobTask task = new UpdateScheduledJobTask(job);
		TaskResult<SchedulerJob> result = this.executeTask(task, session);
		log.trace("<<updateSchedule()");
		return result.getResultObject();
	}

	/**
	 * @see com.weldero.mediamanager.scheduler.interfaces.SchedulerService
	 *      #deleteSchedule(String, SchedulerJobType)
	 */
	public boolean deleteSchedule(String jobName, SchedulerJob.SchedulerJobType jobType,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>deleteSchedule()");
		// set up the task
		DeleteScheduledJobTask task = new DeleteScheduledJobTask(jobName,
				jobType);
		// The Boolean is the Quartz deleteJob outcome for the key (jobName, jobType.name()). It is
		// false when no job of that name exists in that group. The task always sets a non-null
		// value, so unboxing it here is sound.
		TaskResult<Boolean> result = this.executeTask(task, session);
		log.trace("<<deleteSchedule()");
		return result.getResultObject().booleanValue();
	}

	/**
	 * @see com.weldero.mediamanager.scheduler.interfaces.SchedulerService
	 *      #initializeScheduler()
	 */
	public void initializeScheduler() throws BaseTeamsException {
		log.trace(">>initializeScheduler()");
		// set up the task
		ManageSchedulerInstanceTask task = new ManageSchedulerInstanceTask();
		// The default task only starts the scheduler when it is not yet started, so repeated calls
		// leave a running scheduler as it is. Neither the task nor the instance lookup reads the
		// session, which is why null is passed.
		this.executeTaskWithoutValidation(task, null);
		log.trace("<<initializeScheduler()");

	}

	/**
	 * @see com.weldero.mediamanager.scheduler.interfaces.SchedulerService
	 *      #shutdownScheduler()
	 */
	public void shutdownScheduler() throws BaseTeamsException {
		log.trace(">>shutdownScheduler()");
		//set up the task
		ManageSchedulerInstanceTask task = new ManageSchedulerInstanceTask(true);
		this.executeTaskWithoutValidation(task, null);
		log.trace("<<shutdownScheduler()");
	}
}

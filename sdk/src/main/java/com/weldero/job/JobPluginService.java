package com.weldero.job;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;

import java.util.List;
import java.util.Map;

/**
 * JobPluginService contract of the job area: the job engine plug-in (JobFactory picks the implementation) that starts,
 * runs, restarts and ends jobs and reads their instances, contexts and status.
 */
public interface JobPluginService {

	/**
	 * Creates the job instance and its first execution for the request, stores its context and sends the start message.
	 * @return the new job instance id
	 */
	Long initiateJob(JobRequest jobRequest) throws BaseTeamsException;

	/**
	 * Replaces the stored context of a job instance.
	 */
	void saveJobContext(Long jobInstanceId, JobContext jobContext) throws BaseTeamsException;

	/**
	 * Merges the given entries into the stored context data of a job instance.
	 */
	void saveJobContext(Long jobInstanceId, Map<String, Object> data) throws BaseTeamsException;

	/**
	 * Runs the named job for the given job instance.
	 */
	void executeJob(Long jobInstanceId, String jobName) throws BaseTeamsException;

	/**
	 * Restarts the last execution of a job instance.
	 */
	void restartJob(Long jobInstanceId) throws BaseTeamsException;

	/**
	 * Stops a running job instance.
	 */
	void stopJob(Long jobInstanceId) throws BaseTeamsException;

	/**
	 * @return the stored context of a job instance
	 */
	JobContext retrieveJobContext(Long jobInstanceId) throws BaseTeamsException;

	/**
	 * @return the status of the last execution of a job instance
	 */
	String retrieveJobStatus(Long jobInstanceId) throws BaseTeamsException;

	/**
	 * @return the job instance, with its context and steps when asked for
	 */
	JobInstance retrieveJobInstance(Long jobInstanceId, boolean loadJobContext, boolean loadSteps) throws BaseTeamsException;

	/**
	 * @return the job instances started by the initiator (all users' when null) that match the criteria, one page
	 */
	JobInstanceCollection retrieveJobInstances(String initiatorId, JobListCriteria jobListCriteria) throws BaseTeamsException;

	/**
	 * @return the job instances of every initiator that match the criteria, one page
	 */
	default JobInstanceCollection retrieveJobInstancesFilteredByCriteria(JobListCriteria jobListCriteria) throws BaseTeamsException {
		return retrieveJobInstances(null, jobListCriteria);
	}

	/**
	 * @return the assignees of a job instance
	 */
	default List<JobAssignee> retrieveJobInstanceAssignees(Long jobInstanceId) throws BaseTeamsException {
		throw new BaseTeamsException(ErrorCode.COMMON.GEN, "This job service does not keep job assignees.");
	}

	/**
	 * @return the assignees of each of the job instances, by job instance id
	 */
	default Map<Long, List<JobAssignee>> retrieveJobInstanceAssigneesByIds(List<Long> jobInstanceIds) throws BaseTeamsException {
		throw new BaseTeamsException(ErrorCode.COMMON.GEN, "This job service does not keep job assignees.");
	}

	/**
	 * @return the definitions of the jobs that can be started
	 */
	List<JobDefinition> retrieveJobDefintions() throws BaseTeamsException;

	/**
	 * Ends a job instance and its sub jobs.
	 */
	void endJob(Long jobInstanceId) throws BaseTeamsException;

	/**
	 * Removes the job instances and their executions.
	 */
	void removeJobInstances(List<Long> jobInstanceIds) throws BaseTeamsException;
}

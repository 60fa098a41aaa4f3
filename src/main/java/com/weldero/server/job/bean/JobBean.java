/*
 * Exposes job operations to local and remote clients as a stateless bean: initiating, creating,
 * retrieving, listing and ending jobs, reading job status and definitions, and paging through a
 * job's assets. Every public method follows one pattern: build a task object from its arguments,
 * run it through the inherited executeTask with the caller's security session, and return the task
 * result's object. The bean adds no checks of its own, so any validation of ids, criteria or
 * paging values is left to the tasks and the inherited runner. No state is held between calls.
 */
package com.weldero.server.job.bean;

import com.eldanex.asset.AssetCollection;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.job.Job;
import com.weldero.job.JobClass;
import com.weldero.job.JobCollection;
import com.weldero.job.JobCriteria;
import com.weldero.job.JobDefinition;
import com.weldero.job.JobListCriteria;
import com.weldero.job.JobRequest;
import com.weldero.job.Status;
import com.weldero.job.interfaces.JobService;
import com.weldero.job.interfaces.JobServiceLocal;
import com.weldero.server.job.task.CreateAndInitiateJobTask;
import com.weldero.server.job.task.CreateJobTask;
import com.weldero.server.job.task.EndJobTask;
import com.weldero.server.job.task.InitiateJobTask;
import com.weldero.server.job.task.RetrieveAssetsByJobIdTask;
import com.weldero.server.job.task.RetrieveJobDefinitionsTask;
import com.weldero.server.job.task.RetrieveJobStatusTask;
import com.weldero.server.job.task.RetrieveJobTask;
import com.weldero.server.job.task.RetrieveJobsTask;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

@Stateless
@Local(JobServiceLocal.class)
@Remote({ JobService.class })
@Resources({
		// Declares the database, the JMS connection factory and the event destination in the
		// bean's environment under these names, mapped to the given global names, so code running
		// in this bean's context can look them up.
		@Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
		@Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events") })
public class JobBean extends TeamsSessionBean  {
	// Returns the Long produced by InitiateJobTask for the request; createAndInitiateJob runs a
	// different task, CreateAndInitiateJobTask, on the same kind of request.
	public Long initiateJob(final JobRequest jobRequest, final SecuritySession securitySession) throws BaseTeamsException {
		final InitiateJobTask initiateJobTask = new InitiateJobTask(jobRequest);
		final TaskResult<Long> taskResult = executeTask(initiateJobTask, securitySession);
		return taskResult.getResultObject();
	}

	// The id goes to RetrieveJobStatusTask unchanged; a null id is not rejected here.
	public Status retrieveJobStatus(Long jobInstancId, final SecuritySession securitySession) throws BaseTeamsException {
		final RetrieveJobStatusTask retrieveJobStatus = new RetrieveJobStatusTask(jobInstancId);
		final TaskResult<Status> taskResult = executeTask(retrieveJobStatus, securitySession);
		return taskResult.getResultObject();
	}

	public Long createJob(final String jobName, final String jobType, final JobClass jobClass,
			final SecuritySession securitySession) throws BaseTeamsException {
		final CreateJobTask createJobTask = new CreateJobTask(jobName, jobType, jobClass);
		final TaskResult<Long> taskResult = executeTask(createJobTask, securitySession);
		return taskResult.getResultObject();
	}

	public Long createAndInitiateJob(final JobRequest jobRequest, final SecuritySession securitySession)
			throws BaseTeamsException {
		final CreateAndInitiateJobTask createAndInitiateJobTask = new CreateAndInitiateJobTask(jobRequest);
		final TaskResult<Long> taskResult = executeTask(createAndInitiateJobTask, securitySession);
		return taskResult.getResultObject();
	}

	// Both the id and the criteria are passed unchanged to RetrieveJobTask, which builds the
	// returned Job.
	public Job retrieveJob(final Long jobId, final JobCriteria jobCriteria, final SecuritySession securitySession)
			throws BaseTeamsException {
		final RetrieveJobTask retrieveJobTask = new RetrieveJobTask(jobId, jobCriteria);
		final TaskResult<Job> taskResult = executeTask(retrieveJobTask, securitySession);
		return taskResult.getResultObject();
	}

	public JobCollection retrieveJobs(final JobListCriteria jobListCriteria, final SecuritySession securitySession)
			throws BaseTeamsException {
		final RetrieveJobsTask retrieveJobsTask = new RetrieveJobsTask(jobListCriteria);
		final TaskResult<JobCollection> taskResult = executeTask(retrieveJobsTask, securitySession);
		return taskResult.getResultObject();
	}
	
	// Takes no criteria, so the task alone decides which definitions are in the returned list.
	public List<JobDefinition> retrieveJobDefinitions(final SecuritySession securitySession) throws BaseTeamsException {
		final RetrieveJobDefinitionsTask retrieveJobDefinitionsTask = new RetrieveJobDefinitionsTask();
		final TaskResult<List<JobDefinition> > taskResult = executeTask(retrieveJobDefinitionsTask, securitySession);
		return taskResult.getResultObject();
	}
	
	// The task result is discarded; a failure reaches the caller only as an exception thrown out
	// of executeTask.
	public void endJob(final Long jobId, final SecuritySession securitySession) throws BaseTeamsException {
		final EndJobTask endJobTask = new EndJobTask(jobId);
		executeTask(endJobTask, securitySession);
	}
	
	// The load request, offset and limit are forwarded as given, nulls included, to
	// RetrieveAssetsByJobIdTask; no range check is made here.
	public AssetCollection getAssets(Long jobId, AssetDataLoadRequest assetDataLoadRequest, Integer offset, Integer limit, final SecuritySession securitySession) throws BaseTeamsException {
		final RetrieveAssetsByJobIdTask retrieveAssetsByJobIdTask = new RetrieveAssetsByJobIdTask(jobId, assetDataLoadRequest, offset, limit);
		final TaskResult<AssetCollection> taskResult = executeTask(retrieveAssetsByJobIdTask, securitySession);
		return taskResult.getResultObject();
	}

}

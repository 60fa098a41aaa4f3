/*
 * Restarts the Spring Batch job executions that the job explorer reports as running, going through
 * each known job name in turn. An execution still marked running is first stopped through the job
 * operator. Its running step executions and the execution itself then get an end time and are
 * saved in a new transaction, which is committed before the restart. The listed checked batch
 * exceptions are caught once around the whole loop, so the first one ends processing of all
 * remaining executions. The task returns true whenever it completes.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.job.factory.BeanFactory;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.launch.JobExecutionNotRunningException;
import org.springframework.batch.core.launch.JobOperator;
import org.springframework.batch.core.launch.NoSuchJobException;
import org.springframework.batch.core.launch.NoSuchJobExecutionException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 *@description task to restart the inprogress jobs
 *	
 */
public class RestartInprogressJobsTask extends TeamsTask<Boolean>{

	private static final Log log = LogFactory
			.getLog(RestartInprogressJobsTask.class);
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		
		log.trace(">>executeTask()");
		// The four batch beans are looked up by name from the shared bean factory on every run.
		JobOperator jobOperator = (JobOperator) BeanFactory.getInstance().getBean("jobOperator");
		JobExplorer jobExplorer = (JobExplorer) BeanFactory.getInstance().getBean("jobExplorer");
		JobRepository jobRepository = (JobRepository) BeanFactory.getInstance().getBean("jobRepository");
		PlatformTransactionManager transactionManager = (PlatformTransactionManager) BeanFactory.getInstance().getBean("transactionManager");
		// A null or empty list of job names means there is nothing to restart.
		List<String> jobNames = jobExplorer.getJobNames();
		try {
			if (jobNames != null && jobNames.size() > 0) {
				for (String jobName : jobNames) {
					// This returns only the executions of this job name that are still recorded as
					// running.
					Set<JobExecution> jobExecutions = jobExplorer.findRunningJobExecutions(jobName);
					if (jobExecutions != null && jobExecutions.size() > 0) {
						log.info("Job name: " + jobName + " - Number of in-progress jobs: " + jobExecutions.size());
						for (JobExecution jobExecution : jobExecutions) {	
							// jobExecution.isRunning() method will return true if 
							// the job execution is yet to complete.
							if (jobExecution.isRunning()) {
								// First stop the execution of the job and then restart it. The run that left it running is gone: the
								// stopped execution and its running steps end here, in a transaction of their own that the restart sees.
								TransactionStatus stopping = transactionManager.getTransaction(new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
								// If the execution is not running, stop throws
								// JobExecutionNotRunningException, and the catch below then ends
								// the loop.
								jobOperator.stop(jobExecution.getId());
								// The execution is re-read after stop so the updates below start
								// from what stop saved, not from the copy in the set.
								JobExecution stopped = jobExplorer.getJobExecution(jobExecution.getId());
								for (StepExecution stepExecution : stopped.getStepExecutions()) {
									// Only steps still in a running status are closed. Steps that
									// already finished keep their stored status and end time.
									if (stepExecution.getStatus().isRunning()) {
										stepExecution.setStatus(BatchStatus.STOPPED);
										stepExecution.setEndTime(new Date());
										jobRepository.update(stepExecution);
									}
								}
								// Only the end time is set on the execution here; its status is
								// left unchanged.
								stopped.setEndTime(new Date());
								jobRepository.update(stopped);
								transactionManager.commit(stopping);
							}
							// Restart is called for every execution in the set, including one
							// whose isRunning check was false.
							jobOperator.restart(jobExecution.getId());
						}
					}
				}
			}
		} catch (JobInstanceAlreadyCompleteException | NoSuchJobExecutionException | NoSuchJobException 
				| JobRestartException | JobParametersInvalidException | JobExecutionNotRunningException e) {
			// After logging, control moves on to return true, and any remaining executions and job
			// names are skipped.
			log.error("An error occured while restarting a job in JobExecutorService", e);
		}

		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
		// The result is true whether or not any job was restarted and whether or not an exception
		// was caught.
		taskResult.setResultObject(true);
		log.trace("<<executeTask()");
		return taskResult;
	}
	

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}

}

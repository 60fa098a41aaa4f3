/*
 * Runs and reports on batch jobs through Spring Batch beans looked up from BeanFactory, plus
 * direct SQL against the job and step execution tables. initiateJob creates an execution, stores
 * the job context and sends a JMS message to start the job. executeJob, restartJob and endJob
 * later act on the execution found by getJobExecutionId, the one with the latest start time for
 * the instance. A job context lives either in a serialized file under the job working area or in
 * the execution's ExecutionContext, chosen by the persistentType job parameter recorded at
 * initiation, which later saves and retrieves read back. The query methods map batch statuses and
 * exit codes onto the service's Status values, and page, sort and count job lists in SQL.
 */
package com.weldero.server.job.service;

import com.eldanex.common.CollectionSummary;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.weldero.common.SortOrder;
import com.weldero.job.ContextPersistentType;
import com.weldero.job.DataType;
import com.weldero.job.JobContext;
import com.weldero.job.JobDefinition;
import com.weldero.job.JobInstance;
import com.weldero.job.JobInstanceCollection;
import com.weldero.job.JobListCriteria;
import com.weldero.job.JobParameter;
import com.weldero.job.JobPluginService;
import com.weldero.job.JobRequest;
import com.weldero.job.SortField;
import com.weldero.job.Status;
import com.weldero.job.Step;
import com.weldero.server.job.factory.BeanFactory;
import com.weldero.server.job.util.JobUtils;
import com.weldero.server.job.util.JobXMLParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.launch.JobExecutionNotRunningException;
import org.springframework.batch.core.launch.JobOperator;
import org.springframework.batch.core.launch.NoSuchJobException;
import org.springframework.batch.core.launch.NoSuchJobExecutionException;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Holds no state besides its static logger; every method fetches the Spring Batch beans or data
 * source it needs from BeanFactory and builds a fresh JdbcTemplate per call.
 */
public class DefaultJobPluginServiceImpl implements JobPluginService {

    private static final Log log = LogFactory.getLog(DefaultJobPluginServiceImpl.class);

    /**
     * Initialise the new job execution and kick off the job processing. 1. Create the job instance of the given job type 2.
     * Create the new job execution. 3. Store the given job context in the repository. 4. Send a Job Initiation Message to
     * kick off the job.
     * 
     */
    @Override
    public Long initiateJob(JobRequest jobRequest) throws BaseTeamsException {

        // The builder values become the identifying parameters of a new job instance. Because
        // "time" carries the current millisecond, two requests with otherwise equal values still
        // produce distinct instances instead of clashing with an existing one. persistentType and
        // jobClass are stored so that later calls, which know only the instance id, can find where
        // the context was saved. getContextPersistentType must not be null, since name() is called
        // on it.
        JobRepository jobRepository = (JobRepository) BeanFactory.getInstance().getBean("jobRepository");

        // Create the job parameters builder.
        JobParametersBuilder jobParametersBuilder =
                new JobParametersBuilder().addString("loginId", jobRequest.getInitiatorLoginId())
                        .addLong("time", System.currentTimeMillis()).addString("jobName", jobRequest.getJobName())
                        .addLong("otmmJobId", jobRequest.getJobId())
                        .addString("persistentType", jobRequest.getContextPersistentType().name());

        String jobClass = null;
        // jobClass and jobType are optional. When jobClass is absent it stays null, so the context
        // file goes straight into the working area rather than into a per-class subfolder.
        if (jobRequest.getJobClass() != null) {
            jobClass = jobRequest.getJobClass().name();
            jobParametersBuilder.addString("jobClass", jobClass);
        }

        String jobType = null;
        // The same getJobType value is passed below as the Spring Batch job name to
        // createJobExecution and is sent as the jobName entry of the start message.
        if (jobRequest.getJobType() != null) {
            jobType = jobRequest.getJobType();
            jobParametersBuilder.addString("jobType", jobType);
        }

        // Add additional parameters.
        addParameters(jobParametersBuilder, jobRequest);

        // Create the job parameters.
        JobParameters jobParameters = jobParametersBuilder.toJobParameters();

        log.debug("Initiating a new job. Job Name: " + jobRequest.getJobName());

        JobExecution jobExecution = null;
        try {

            // Create the job and job execution.
            jobExecution = jobRepository.createJobExecution(jobRequest.getJobType(), jobParameters);

            // createJobExecution creates both the job instance for this name and parameter set and
            // its first execution. getId is the execution id, while getJobId, used for the message
            // and the return value, is the job instance id. The initiator login id is written into
            // the caller's context data before saving, so getJobContext and its data map must be
            // non-null here, even though the save itself skips a null context.
            log.debug("Created a new job execution for job[" + jobRequest.getJobName() + "]. Job Execution Id: "
                    + jobExecution.getId());

            // Set job initiator id in the job context.
            jobRequest.getJobContext().getData().put("initiatorLoginId", jobRequest.getInitiatorLoginId());

            // Save job context to the repository
            saveJobContext(jobRequest.getJobContext(), jobExecution, jobRequest.getContextPersistentType().name(), jobClass);

        } catch (JobExecutionAlreadyRunningException e) {
            // Each of the three repository failures is reported as JOB_INITIATE_FAILED with the
            // caught exception as cause; the method leaves before any message is sent.
            throw new BaseTeamsException(ErrorCode.JOBS.JOB_INITIATE_FAILED, e.getMessage(), e);
       } catch (JobRestartException e) {
            throw new BaseTeamsException(ErrorCode.JOBS.JOB_INITIATE_FAILED, e.getMessage(), e);
        } catch (JobInstanceAlreadyCompleteException e) {
            throw new BaseTeamsException(ErrorCode.JOBS.JOB_INITIATE_FAILED, e.getMessage(), e);
        }

        // The message is built only after the context has been saved, so whatever consumes it can
        // already read the context. It carries the job instance id and, under the key jobName, the
        // job type.
        Map<String, Object> messageMap = new HashMap<String, Object>();
        messageMap.put("jobInstanceId", jobExecution.getJobId());
        messageMap.put("jobName", jobRequest.getJobType());

        // Send a message to kick off the job.
        String destinationName =
                JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/JobExecutor";
        // The send goes through the XA connection factory, so it can join a surrounding
        // distributed transaction.
        JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, destinationName,
                "job", JmsUtil.buildMessageListForOneMessageMap(messageMap), false);

        // Callers receive the job instance id, not the execution id; the id-based methods here,
        // such as executeJob and retrieveJobContext, take that instance id and resolve its latest
        // execution themselves.
        return jobExecution.getJobId();
    }

    /**
     * Add the parameters specific to the job type.
     * Parameters identify JobInstances uniquely and should only contain values that are needed to do so.
     * 
     * @param jobParametersBuilder
     *            the job parameters builder to which the parameters are added.
     * @param jobRequest
     *            the job request specific to job type.
     */
    private void addParameters(JobParametersBuilder jobParametersBuilder, JobRequest jobRequest) {

        // Each request parameter becomes a typed Spring Batch JobParameter chosen by its DataType,
        // and its value is cast to the matching Java type, so a LONG parameter holding an Integer
        // fails with ClassCastException. A parameter whose type is none of the four handled here,
        // or null, is skipped without notice, and a null parameter list adds nothing.
        log.trace(">>addParameters()");

        if (jobRequest.getJobParameters() != null) {

            for (JobParameter jobParameter : jobRequest.getJobParameters()) {

                if (DataType.LONG.equals(jobParameter.getType())) {
                    jobParametersBuilder.addParameter(jobParameter.getKey(), new org.springframework.batch.core.JobParameter(
                            (Long) jobParameter.getValue()));
                }
                else if (DataType.DATE.equals(jobParameter.getType())) {
                    jobParametersBuilder.addParameter(jobParameter.getKey(), new org.springframework.batch.core.JobParameter(
                            (Date) jobParameter.getValue()));
                }
                else if (DataType.STRING.equals(jobParameter.getType())) {
                    jobParametersBuilder.addParameter(jobParameter.getKey(), new org.springframework.batch.core.JobParameter(
                            (String) jobParameter.getValue()));
                }
                else if (DataType.DOUBLE.equals(jobParameter.getType())) {
                    jobParametersBuilder.addParameter(jobParameter.getKey(), new org.springframework.batch.core.JobParameter(
                            (Double) jobParameter.getValue()));
                }
            }
        }

        log.trace("<<addParameters()");
    }

    /**
     * Save the job context to file or database.
     * 
     * @param jobInstanceId
     *            Unique Job Id
     * @param jobContext
     *            contains job data and current information about the job
     * 
     */
    @Override
    public void saveJobContext(Long jobInstanceId, JobContext jobContext) throws BaseTeamsException {

        // Reuses the persistentType and jobClass recorded as job parameters in initiateJob, so the
        // context goes to the same file or database location it was first saved to. The work is
        // then delegated to the four-argument saveJobContext, which merges into the stored context
        // rather than replacing it.
        log.trace(">>saveJobContext()");

        // A null jobInstanceId fails here with NullPointerException, because getJobExecutionId
        // takes a primitive long.
        Long jobExecutionId = getJobExecutionId(jobInstanceId);

        JobExplorer jobExplorer = (JobExplorer) BeanFactory.getInstance().getBean("jobExplorer");
        JobExecution jobExecution = jobExplorer.getJobExecution(jobExecutionId);

        JobParameters jobParameters = jobExecution.getJobParameters();
        saveJobContext(jobContext, jobExecution, jobParameters
                .getString("persistentType"), jobParameters.getString("jobClass"));

        log.trace("<<saveJobContext()");
    }

    /**
     * Save the job context to file or database.
     * 
     * @param jobInstanceId
     *            Unique Job Id
     * @param data
     *            additional data gets added to the job context
     * 
     */
    @Override
    public void saveJobContext(Long jobInstanceId, Map<String, Object> data) throws BaseTeamsException {

        // Adds the given entries to the stored context without touching other keys. In file mode
        // the whole context is read from its .ser file, the entries are merged in with putAll and
        // the file is rewritten. Otherwise each entry is put into the execution's ExecutionContext
        // and persisted. Either way an entry whose key already exists overwrites the stored value.
        log.trace(">>saveJobContext()");

        Long jobExecutionId = getJobExecutionId(jobInstanceId);

        JobExplorer jobExplorer = (JobExplorer) BeanFactory.getInstance().getBean("jobExplorer");
        JobExecution jobExecution = jobExplorer.getJobExecution(jobExecutionId);

        JobRepository jobRepository = (JobRepository) BeanFactory.getInstance().getBean("jobRepository");

        JobParameters jobParameters = jobExecution.getJobParameters();
        JobContext jobContext = null;

        // Any persistentType other than FILE, compared ignoring case and including an absent
        // parameter, selects the database branch.
        if (ContextPersistentType.FILE.name().equalsIgnoreCase(jobParameters.getString("persistentType"))) {

            log.debug("Saving Job Context to the file. Job Instance Id: " + jobExecution.getJobId());
            // Get file name
            String filename = null;
            String jobWorkingArea = JobUtils.getJobWorkingArea();

            String jobClass = jobParameters.getString("jobClass");

            if (jobClass != null) {
                // The path is the working area, then the lowercased job class as a subfolder when
                // one was recorded, then the job instance id with a .ser suffix. For job class
                // REPORT and instance 42 that is <working area>/report/42.ser, and without a job
                // class it is <working area>/42.ser. The same path is built in retrieveJobContext
                // and the four-argument saveJobContext, and all three must agree or a saved
                // context will not be found.
                filename = jobWorkingArea + "/" + jobClass.toLowerCase() + "/" + jobExecution.getJobId() + ".ser";
            }
            else {
                filename = jobWorkingArea + "/" + jobExecution.getJobId() + ".ser";
            }

            jobContext = JobUtils.getJobContextFromFile(filename);

            jobContext.getData().putAll(data);
            JobUtils.saveJobContextToFile(filename, jobContext);
        }
        else {

            log.debug("Saving Job Context to the databae. Job Execution Id: " + jobExecution.getId());

            ExecutionContext executionContext = jobExecution.getExecutionContext();
            // In database mode a null map is tolerated and the current execution context is simply
            // written back unchanged.
            if (data != null) {
                for (String key : data.keySet()) {
                    executionContext.put(key, data.get(key));
                }
            }

            jobRepository.updateExecutionContext(jobExecution);
        }

        log.trace("<<saveJobContext()");
    }

    /**
     * Start a job by its name. Typically job execute a number of steps in sequence.
     * 
     * @param jobInstanceId
     *            Unique Job Id
     * @param jobName
     *            Job name specific to job type.
     */
    @Override
    public void executeJob(Long jobInstanceId, String jobName) throws BaseTeamsException {

        // Runs the job bean named jobName against the latest existing execution of the instance
        // instead of creating a new one, so the instance must have been initiated first.
        // Job.execute runs in the calling thread on that execution. Its outcome is recorded on the
        // execution and is read later through retrieveJobStatus or retrieveJobInstance.
        log.trace(">>executeJob()");

        Long jobExecutionId = getJobExecutionId(jobInstanceId);

        JobExplorer jobExplorer = (JobExplorer) BeanFactory.getInstance().getBean("jobExplorer");
        Job job = (Job) BeanFactory.getInstance().getBean(jobName);
        JobExecution jobExecution = jobExplorer.getJobExecution(jobExecutionId);
        job.execute(jobExecution);

        log.trace("<<executeJob()");
    }

    /**
     * Restart the new execution of a previously failed/stopped job instance.
     * 
     * @param jobInstanceId
     *            Unique Job Id
     */
    @Override
    public void restartJob(Long jobInstanceId) throws BaseTeamsException {

        // JobOperator.restart launches a new execution of the same job instance, starting from the
        // latest execution id. The new execution id it returns is discarded; later calls reach it
        // as the latest execution of the instance.
        log.trace(">>restartJob()");

        Long jobExecutionId = getJobExecutionId(jobInstanceId);

        JobOperator jobOperator = (JobOperator) BeanFactory.getInstance().getBean("jobOperator");

        try {

            log.debug("Restarting the Job. Job Execution Id: " + jobExecutionId);

            jobOperator.restart(jobExecutionId);

        } catch (NumberFormatException | JobInstanceAlreadyCompleteException | NoSuchJobExecutionException
                | NoSuchJobException | JobRestartException | JobParametersInvalidException e) {
            // Every restart failure, including an already complete instance, an unknown execution
            // or a missing job, is reported as INVALID_JOB_CONTEXT with the caught exception as
            // cause.
            throw new BaseTeamsException(ErrorCode.JOBS.INVALID_JOB_CONTEXT, e.getMessage(), e);
        }

        log.trace("<<restartJob()");
    }

    /**
     * Does nothing.
     * 
     * @param jobInstanceId
     *            Unique Job Id
     */
    public void stopJob(Long jobInstanceId) throws BaseTeamsException {
    }

    /**
     * Retrieve the job context from file or database.
     * 
     * @param jobInstanceId
     *            Unique Job Id
     */
    @Override
    public JobContext retrieveJobContext(Long jobInstanceId) throws BaseTeamsException {

        // Reads the context from wherever the persistentType parameter says it was saved. In file
        // mode the stored JobContext is deserialized as a whole. In database mode a new JobContext
        // is built whose data map is a copy of the execution context entries, so changing that map
        // alters nothing stored until a saveJobContext method is called with it.
        log.trace(">>retrieveJobContext()");

        Long jobExecutionId = getJobExecutionId(jobInstanceId);

        JobExplorer jobExplorer = (JobExplorer) BeanFactory.getInstance().getBean("jobExplorer");
        JobExecution jobExecution = jobExplorer.getJobExecution(jobExecutionId);
        JobParameters jobParameters = jobExecution.getJobParameters();

        JobContext jobContext = null;

        if (ContextPersistentType.FILE.name().equalsIgnoreCase(jobParameters.getString("persistentType"))) {

            log.debug("Retreiving Job Context from the file. Job Instanc Id - " + jobExecution.getJobId());

            String jobClass = jobParameters.getString("jobClass");

            // Get file name
            String jobWorkingArea = JobUtils.getJobWorkingArea();
            String filename = null;
            if (jobClass != null) {
                filename = jobWorkingArea + "/" + jobClass.toLowerCase() + "/" + jobExecution.getJobId() + ".ser";
            }
            else {
                filename = jobWorkingArea + "/" + jobExecution.getJobId() + ".ser";
            }

            log.debug("Storage location of the job context. Filename - " + filename);

            jobContext = JobUtils.getJobContextFromFile(filename);

        }
        else {
            log.debug("Retreiving Job Context from the database. Job Execution Id - " + jobExecution.getId());

            ExecutionContext executionContext = jobExecution.getExecutionContext();
            Map<String, Object> data = new HashMap<String, Object>();
            Set<Map.Entry<String, Object>> entrySet = executionContext.entrySet();

            // An empty execution context yields a JobContext with an empty, non-null data map.
            if (entrySet != null) {
                for (Map.Entry<String, Object> entry : entrySet) {
                    data.put(entry.getKey(), entry.getValue());
                }
            }
            jobContext = new JobContext();
            jobContext.setData(data);
        }
        log.trace("<<retrieveJobContext()");

        return jobContext;
    }

    /**
     * Retrieve the current job execution status.
     * 
     * @param jobInstanceId
     *            Unique Job Id
     */
    @Override
    public String retrieveJobStatus(Long jobInstanceId) throws BaseTeamsException {
        // Reads the latest execution's row directly and turns its STATUS and EXIT_CODE into a
        // status name. An exit code of COMPLETED_WITH_ERRORS wins over every batch status.
        // STARTED, STARTING, STOPPING and UNKNOWN all report INPROGRESS, while STOPPED is returned
        // as the batch status name itself. For example, STATUS COMPLETED with EXIT_CODE
        // COMPLETED_WITH_ERRORS yields COMPLETED_WITH_ERRORS. When there is no row, or the status
        // is one not listed, such as ABANDONED, null is returned.
        log.trace(">>retrieveJobStatus()");

        Long jobExecutionId = getJobExecutionId(jobInstanceId);

        DataSource dataSource = (DataSource) BeanFactory.getInstance().getBean("dataSource");
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

        // When the instance has no executions the id is null and the query compares
        // JOB_EXECUTION_ID = null, which matches no row in SQL, so the method returns null.
        StringBuffer sqlBuffer =
                new StringBuffer("select * from OTMM_JOB_EXECUTION where JOB_EXECUTION_ID = "
                        + jobExecutionId);

        List<Map<String, Object>> rows = jdbcTemplate.queryForList(sqlBuffer.toString());

        String jobStatus = null;

        if (rows != null && rows.size() > 0) {

            Map<String, Object> row = rows.get(0);

            String status = (String) row.get("STATUS");
            String exitCode = (String) row.get("EXIT_CODE");

            if (Status.COMPLETED_WITH_ERRORS.name().equalsIgnoreCase(exitCode)) {
                jobStatus = Status.COMPLETED_WITH_ERRORS.name();
            }
            else if (BatchStatus.STARTED.name().equalsIgnoreCase(status)) {
                jobStatus = Status.INPROGRESS.name();
            }
            else if (BatchStatus.FAILED.name().equalsIgnoreCase(status)) {
                jobStatus = Status.FAILED.name();
            }
            else if (BatchStatus.COMPLETED.name().equalsIgnoreCase(status)) {
                jobStatus = Status.COMPLETED.name();
            }
            else if (BatchStatus.STOPPED.name().equalsIgnoreCase(status)) {
                jobStatus = BatchStatus.STOPPED.name();
            }
            else if (BatchStatus.UNKNOWN.name().equalsIgnoreCase(status)) {
                jobStatus = Status.INPROGRESS.name();
            }
            else if (BatchStatus.STARTING.name().equalsIgnoreCase(status)) {
                jobStatus = Status.INPROGRESS.name();
            }
            else if (BatchStatus.STOPPING.name().equalsIgnoreCase(status)) {
                jobStatus = Status.INPROGRESS.name();
            }
        }

        log.trace("<<retrieveJobStatus()");

        return jobStatus;
    }

    /**
     * Save the job context to persistence type (file or database).
     * 
     * @param jobContext
     *            contains job data and current information about the job
     * @param jobExecution
     *            the job execution the context belongs to
     * @param persistentType
     *            FILE or DATABASE
     * @param jobClass
     *            contains the specific name for each job type
     */
    public void saveJobContext(JobContext jobContext, JobExecution jobExecution, String persistentType, String jobClass)
            throws BaseTeamsException {

        // Merges the given context into the stored one. In file mode the existing file is read and
        // the new data is laid over it with putAll, so keys absent from jobContext survive. In
        // database mode each entry is put into the execution context and the whole context is
        // written back. A null context or execution makes the call a silent no-op. The save time
        // is logged at info level in milliseconds.
        if (jobContext != null && jobExecution != null) {

            StopWatch stopWatch = new StopWatch();
            stopWatch.start();

            if (ContextPersistentType.FILE.name().equalsIgnoreCase(persistentType)) {

                log.debug("Saving Job Context to the file. Job Instance Id - " + jobExecution.getJobId());

                String jobWorkingArea = JobUtils.getJobWorkingArea();
                String filename = null;

                if (jobClass != null) {
                    filename = jobWorkingArea + "/" + jobClass.toLowerCase() + "/" + jobExecution.getJobId() + ".ser";
                }
                else {
                    filename = jobWorkingArea + "/" + jobExecution.getJobId() + ".ser";
                }

                log.debug("Storage location of the job context. Filename - " + filename);

                // The object written back is the one read from file, so only the data map of
                // jobContext is carried into the saved file.
                JobContext existingJobContext = JobUtils.getJobContextFromFile(filename);
                existingJobContext.getData().putAll(jobContext.getData());

                JobUtils.saveJobContextToFile(filename, existingJobContext);
            }
            else {

                log.debug("Saving Job Context to the database. Job Execution Id - " + jobExecution.getId());

                JobRepository jobRepository =
                        (JobRepository) BeanFactory.getInstance().getBean("jobRepository");

                ExecutionContext executionContext = jobExecution.getExecutionContext();

                Map<String, Object> data = jobContext.getData();
                // An empty data map skips the copy but still calls updateExecutionContext,
                // rewriting the current context unchanged.
                if (data != null && data.size() > 0) {
                    for (String key : data.keySet()) {
                        executionContext.put(key, data.get(key));
                    }
                }
                jobRepository.updateExecutionContext(jobExecution);
            }

            stopWatch.stop();
            log.info("**********Total Time Taken to save job context. Time - " + stopWatch.getTime());

        }
    }

    /**
     * Retrieve the latest job execution id of the job instance by id.
     * 
     * @param jobInstanceId
     *            Unique Job Id
     */
    private Long getJobExecutionId(long jobInstanceId) {

        // Rows come back ordered by START_TIME ascending, so the last row is the execution that
        // started most recently, which after a restart is the newest attempt. Executions with
        // equal START_TIME have no defined order among themselves. An instance without executions
        // yields null. The id column may arrive as BigDecimal or as Long depending on the driver,
        // and both are reduced to a Long.
        Long jobExecutionId = null;

        DataSource dataSource = (DataSource) BeanFactory.getInstance().getBean("dataSource");

        JdbcTemplate simpleJdbcTemplate = new JdbcTemplate(dataSource);

        List<Map<String, Object>> rows = simpleJdbcTemplate.queryForList("SELECT JOB_EXECUTION_ID FROM OTMM_JOB_EXECUTION"
                + " WHERE JOB_INSTANCE_ID = " + jobInstanceId
                + " ORDER BY START_TIME");

        if (rows != null && rows.size() > 0) {
            Map<String, Object> row = rows.get(rows.size() - 1);

            if (row.get("JOB_EXECUTION_ID") instanceof java.math.BigDecimal) {
                jobExecutionId = ((BigDecimal) row.get("JOB_EXECUTION_ID")).longValue();
            }
            else {
                jobExecutionId = (Long) row.get("JOB_EXECUTION_ID");
            }
        }

        return jobExecutionId;
    }

    /**
     * Retrieve a job instance by its id
     * 
     * @param jobInstanceId
     *            Unique Job Id
     * @param loadJobContext
     *            Load job context for the selected job instance
     * @param loadSteps
     *            Load all steps associated with the job instance
     */
    @Override
    public JobInstance retrieveJobInstance(Long jobInstanceId, boolean loadJobContext, boolean loadSteps)
            throws BaseTeamsException {

        // Builds the instance view from all its executions in start order. The first execution
        // supplies the start time, job type and job name, and the last supplies the end time and
        // status. For example, an instance that failed and was then restarted to completion
        // reports the first attempt's start time with the second attempt's end time and COMPLETED.
        // With no executions, null is returned and neither the context nor the steps are loaded.
        log.trace(">>retrieveJobInstance");

        JobInstance jobInstance = null;
        log.debug("Retrieving job instance. Id - " + jobInstanceId);

        DataSource dataSource = (DataSource) BeanFactory.getInstance().getBean("dataSource");
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

        StringBuffer sqlBuffer =
                new StringBuffer("select * from OTMM_JOB_EXECUTION where JOB_INSTANCE_ID = "
                        + jobInstanceId + " order by START_TIME");

        List<Map<String, Object>> rows = jdbcTemplate.queryForList(sqlBuffer.toString());

        if (rows != null && rows.size() > 0) {

            Map<String, Object> firstRow = rows.get(0);
            Map<String, Object> lastRow = rows.get(rows.size() - 1);

            jobInstance = new JobInstance();

            jobInstance.setJobInstanceId(jobInstanceId);

            jobInstance.setStartTime((Date) firstRow.get("START_TIME"));

            jobInstance.setJobType((String) firstRow.get("JOB_TYPE"));

            jobInstance.setJobName((String) firstRow.get("OTMM_JOB_NAME"));

            jobInstance.setEndTime((Date) lastRow.get("END_TIME"));

            String status = (String) lastRow.get("STATUS");
            String exitCode = (String) lastRow.get("EXIT_CODE");

            // The status is set in two passes. The first handles a COMPLETED_WITH_ERRORS exit code
            // and COMPLETED. The second can replace that result: ABANDONED becomes COMPLETED,
            // FAILED stays FAILED, and the stopped, stopping, starting, started and unknown states
            // become INPROGRESS with the end time cleared. An exit code of COMPLETED_WITH_ERRORS
            // on a FAILED execution therefore ends as FAILED. Any other status leaves whatever
            // status a new JobInstance has.
            if (Status.COMPLETED_WITH_ERRORS.name().equalsIgnoreCase(exitCode)) {
                jobInstance.setStatus(Status.COMPLETED_WITH_ERRORS);
            }
            else if (BatchStatus.COMPLETED.name().equalsIgnoreCase(status)) {
                jobInstance.setStatus(Status.COMPLETED);
            }

            if (BatchStatus.ABANDONED.name().equalsIgnoreCase(status)) {
                jobInstance.setStatus(Status.COMPLETED);
            }
            else if (BatchStatus.FAILED.name().equalsIgnoreCase(status)) {
                jobInstance.setStatus(Status.FAILED);
            }
            else if (BatchStatus.STOPPED.name().equalsIgnoreCase(status)
                    || BatchStatus.STOPPING.name().equalsIgnoreCase(status)) {
                jobInstance.setStatus(Status.INPROGRESS);
                jobInstance.setEndTime(null);
            }
            else if (BatchStatus.STARTED.name().equalsIgnoreCase(status)
                    || BatchStatus.STARTING.name().equalsIgnoreCase(status)) {
                jobInstance.setStatus(Status.INPROGRESS);
                jobInstance.setEndTime(null);
            }
            else if (BatchStatus.UNKNOWN.name().equalsIgnoreCase(status)) {
                jobInstance.setStatus(Status.INPROGRESS);
                jobInstance.setEndTime(null);
            }
        }

        if (jobInstance != null) {

            if (loadJobContext) {
                // retrieveJobContext and retrieveSteps each run their own queries, and
                // retrieveJobContext resolves the latest execution again from the instance id.
                JobContext jobContext = retrieveJobContext(jobInstanceId);
                jobInstance.setJobContext(jobContext);
            }

            if (loadSteps) {
                List<Step> steps = retrieveSteps(jobInstanceId, jobInstance.getJobType(), jdbcTemplate);
                jobInstance.setSteps(steps);
            }
        }

        log.trace("<<retrieveJobInstance");

        return jobInstance;
    }

    /**
     * Retrieve all the job instances belongs to the given initiator.
     * 
     * @param initiatorId
     *            Initiator Id
     * @param jobListCriteria
     *            search criteria
     */
    @Override
    public JobInstanceCollection retrieveJobInstances(String initiatorId, JobListCriteria jobListCriteria)
            throws BaseTeamsException {

        // Returns one page of top-level job instances, each represented by its latest execution,
        // plus the total count matching the same filters. The SQL is built in layers. An inner
        // query selects the latest execution per instance and the filters are appended to it. A
        // middle select applies the date filters and numbers the rows with row_number() over the
        // requested order. An outer select keeps the row numbers of the requested page. A null
        // jobListCriteria means no filters, newest start first, and one page holding every row.
        log.trace(">>retrieveJobInstances");

        JobInstanceCollection jobInstanceCollection = new JobInstanceCollection();

        CollectionSummary collectionSummary = new CollectionSummary();

        List<JobInstance> jobInstances = new ArrayList<JobInstance>();

        if (initiatorId != null) {
            log.debug("Retrieving job instances of a given initiator. Initiator Id - " + initiatorId);
        }
        else {
            log.debug("Retrieving job instances.");
        }

        DataSource dataSource = (DataSource) BeanFactory.getInstance().getBean("dataSource");
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

        StringBuffer orderByBuffer = new StringBuffer();

        // Each sort field adds a term in the map's iteration order, followed by its direction
        // (desc when none is given) and a comma; the final comma is removed after the loop. For
        // example, {JOB_NAME: null} yields " order by c.OTMM_JOB_NAME desc". Fields other than
        // JOB_NAME and STATUS are used by their enum name as column names of c, so they must match
        // columns selected by the inner query.
        if (jobListCriteria != null && jobListCriteria.getSortCriteria() != null) {
            orderByBuffer.append(" order by");
            for (SortField sortField : jobListCriteria.getSortCriteria().keySet()) {

                SortOrder sortOrder = jobListCriteria.getSortCriteria().get(sortField);

                if (SortField.JOB_NAME.equals(sortField)) {
                    orderByBuffer.append(" c.OTMM_JOB_NAME");
                }
                else if (SortField.STATUS.equals(sortField)) {
                    // Status sorting uses a CASE that ranks each row by the numeric value of its
                    // Status. INPROGRESS covers the STARTED, STOPPED and UNKNOWN batch statuses,
                    // every other Status is matched by its own name, and anything unmatched ranks
                    // 5. EXIT_CODE is then added as a second key in the same direction, ordering
                    // rows of equal status by exit code.
                    orderByBuffer.append(" CASE");
                    Status[] statuses = Status.values();

                    for (Status status : statuses) {
                        if (Status.INPROGRESS == status) {
                            orderByBuffer.append(" WHEN c.status='" + BatchStatus.STARTED.name() + "'"
                                    + " THEN " + status.getValue());
                            orderByBuffer.append(" WHEN c.status='" + BatchStatus.STOPPED.name() + "'"
                                    + " THEN " + status.getValue());
                            orderByBuffer.append(" WHEN c.status='" + BatchStatus.UNKNOWN.name() + "'"
                                    + " THEN " + status.getValue());
                        }
                        else {
                            orderByBuffer.append(" WHEN c.status='" + status.name() + "'" + " THEN "
                                    + status.getValue());
                        }
                    }

                    orderByBuffer.append(" ELSE 5");
                    orderByBuffer.append(" END ");

                }
                else {
                    orderByBuffer.append(" c." + sortField.name());
                }

                if (sortOrder != null) {
                    orderByBuffer.append(" " + sortOrder.getValue() + ",");
                }
                else {
                    orderByBuffer.append(" desc,");
                }

                if (SortField.STATUS.equals(sortField)) {
                    orderByBuffer.append(" c.EXIT_CODE");
                    if (sortOrder != null) {
                        orderByBuffer.append(" " + sortOrder.getValue() + ",");
                    }
                    else {
                        orderByBuffer.append(" desc,");
                    }
                }

            }
            orderByBuffer.deleteCharAt(orderByBuffer.length() - 1);
        }
        else {
            orderByBuffer.append(" order by c.START_TIME desc");
        }

        StringBuffer sqlBuffer = new StringBuffer();
        // The order clause built above sits inside row_number() over(...), so it decides which
        // rows get which numbers and therefore which rows fall on each page.
        sqlBuffer.append("select * from (select c.*, row_number() over(" + orderByBuffer.toString() + ") as R from ( ");

        StringBuffer subQueryBuffer = new StringBuffer();
        List<Object> args = new ArrayList<Object>();
        String query = null;

        // With an initiator, only that login's executions count. The three placeholders, in the
        // MIN start-time subquery, the MAX execution-id subquery and the outer LOGIN_ID test, are
        // all bound to initiatorId, in that order. START_TIME is the earliest start of any
        // execution of the instance, while the other columns come from its highest-numbered
        // execution. Rows with a parent instance id are sub jobs and are left out.
        if (initiatorId != null) {
            query =
                    "select JOB_INSTANCE_ID, (select MIN(START_TIME) from OTMM_JOB_EXECUTION b where "
                            + " b.JOB_INSTANCE_ID = a.JOB_INSTANCE_ID AND b.LOGIN_ID = ?) AS START_TIME, END_TIME, STATUS,"
                            + " EXIT_CODE, EXIT_MESSAGE, LOGIN_ID, OTMM_JOB_ID, OTMM_JOB_NAME, JOB_TYPE, JOB_CLASS"
                            + " from OTMM_JOB_EXECUTION a where a.JOB_EXECUTION_ID in (select MAX(JOB_EXECUTION_ID)"
                            + " from OTMM_JOB_EXECUTION where LOGIN_ID= ? group by JOB_INSTANCE_ID) AND a.LOGIN_ID = ?"
                            + " AND a.PARENT_JOB_INSTANCE_ID is NULL ";
            args.add(initiatorId);
            args.add(initiatorId);
            args.add(initiatorId);
        }
        else {
            query =
                    "select JOB_INSTANCE_ID, (select MIN(START_TIME) from OTMM_JOB_EXECUTION b where "
                            + " b.JOB_INSTANCE_ID = a.JOB_INSTANCE_ID) AS START_TIME, END_TIME, STATUS, EXIT_CODE,"
                            + " EXIT_MESSAGE, LOGIN_ID, OTMM_JOB_ID, OTMM_JOB_NAME, JOB_TYPE, JOB_CLASS"
                            + " from OTMM_JOB_EXECUTION a where a.JOB_EXECUTION_ID in (select MAX(JOB_EXECUTION_ID)"
                            + " from OTMM_JOB_EXECUTION group by JOB_INSTANCE_ID) AND a.PARENT_JOB_INSTANCE_ID is NULL ";
        }

        // Filters are appended to subQueryBuffer, and their bound values to args, in the same
        // order as their placeholders; the count query below reuses this buffer, so it gets the
        // same filters. jobType and jobTypes may both be set, and then both must match.
        if (jobListCriteria != null && jobListCriteria.getJobType() != null) {
            subQueryBuffer.append(" and a.JOB_TYPE= ?");
            args.add(jobListCriteria.getJobType());
        }
        if (jobListCriteria != null && jobListCriteria.getJobTypes() != null) {
            subQueryBuffer.append(" and a.JOB_TYPE in (" + String.join(",", Collections.nCopies(jobListCriteria.getJobTypes().size(), "?")) + ")");
            args.addAll(jobListCriteria.getJobTypes());
        }

        if (jobListCriteria != null && jobListCriteria.isLoadDownloadableJobsOnly()) {
            subQueryBuffer.append(" and a.IS_DOWNLOADABLE='Y'");
        }

        // COMPLETED and COMPLETED_WITH_ERRORS are matched on EXIT_CODE, while FAILED and
        // INPROGRESS are matched on STATUS, with INPROGRESS expanding to STARTED, STOPPED and
        // UNKNOWN. Each value is written with a trailing comma that is removed before use, and
        // when both lists are present they are joined with OR. For example, [FAILED, COMPLETED]
        // gives " and (a.STATUS in ('FAILED') or a.EXIT_CODE in ('COMPLETED'))". An empty status
        // list adds no condition.
        if (jobListCriteria != null && jobListCriteria.getStatus() != null) {

            StringBuffer statusBuffer = new StringBuffer();
            StringBuffer exitCodeBuffer = new StringBuffer();

            for (Status status : jobListCriteria.getStatus()) {

                if (Status.COMPLETED == status) {
                    exitCodeBuffer.append("'" + Status.COMPLETED.name() + "',");
                }
                else if (Status.COMPLETED_WITH_ERRORS == status) {
                    exitCodeBuffer.append("'" + Status.COMPLETED_WITH_ERRORS.name() + "',");
                }
                else if (Status.FAILED == status) {
                    statusBuffer.append("'" + Status.FAILED.name() + "',");
                }
                else if (Status.INPROGRESS == status) {
                    statusBuffer.append("'" + BatchStatus.STARTED.name() + "','" + BatchStatus.STOPPED.name() + "','"
                            + BatchStatus.UNKNOWN.name() + "',");
                }
            }

            if (statusBuffer.length() > 0 && exitCodeBuffer.length() > 0) {
                statusBuffer.deleteCharAt(statusBuffer.length() - 1);
                exitCodeBuffer.deleteCharAt(exitCodeBuffer.length() - 1);
                subQueryBuffer.append(" and (a.STATUS in (" + statusBuffer.toString() + ") or a.EXIT_CODE in ("
                        + exitCodeBuffer.toString() + "))");
            }
            else if (statusBuffer.length() > 0) {
                statusBuffer.deleteCharAt(statusBuffer.length() - 1);
                subQueryBuffer.append(" and a.STATUS in (" + statusBuffer.toString() + ")");
            }
            else if (exitCodeBuffer.length() > 0) {
                exitCodeBuffer.deleteCharAt(exitCodeBuffer.length() - 1);
                subQueryBuffer.append(" and a.EXIT_CODE in (" + exitCodeBuffer.toString() + ")");
            }

        }

        sqlBuffer.append(query + subQueryBuffer.toString());
        sqlBuffer.append(") c");

        // Date conditions go on the middle select over c, so row numbers are assigned only to rows
        // that pass them. An end date also limits the result to finished jobs: those with STATUS
        // COMPLETED or FAILED, or EXIT_CODE COMPLETED_WITH_ERRORS. A null result from
        // buildDateRangeQuery drops that condition.
        StringBuffer dateQueryBuffer = new StringBuffer();

        if (jobListCriteria != null) {
            if (jobListCriteria.getStartDate() != null) {
                String startDateQuery = JobUtils.buildDateRangeQuery(jobListCriteria.getStartDate(), "START_TIME",
                        jobListCriteria.getPastDaysOffset());
                if (startDateQuery != null) {
                    dateQueryBuffer.append("(" + startDateQuery + ")");
                }
            }

            if (jobListCriteria.getEndDate() != null) {
                String endDateQuery = JobUtils.buildDateRangeQuery(jobListCriteria.getEndDate(), "END_TIME",
                        jobListCriteria.getPastDaysOffset());
                if (endDateQuery != null) {
                    if (dateQueryBuffer.length() > 0) {
                        dateQueryBuffer.append(" and ");
                    }
                    dateQueryBuffer.append("((" + endDateQuery + ") and (STATUS in ('"
                            + Status.COMPLETED.name() + "','" + Status.FAILED.name() + "') or EXIT_CODE = '"
                            + Status.COMPLETED_WITH_ERRORS.name() + "'))");
                }
            }

            if (dateQueryBuffer.length() > 0) {
                sqlBuffer.append(" where " + dateQueryBuffer.toString());
            }
        }

        // Closes the numbered select and filters on R. The derived table is aliased as TEMP on SQL
        // Server and PostgreSQL and left without an alias on Oracle and HANA.
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
            sqlBuffer.append(") as TEMP where R between ");
        }
        else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle
                || DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {
            sqlBuffer.append(") WHERE R BETWEEN ");
        }
        else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
            sqlBuffer.append(") as TEMP where R between  ");
        }

        int pageNumber = jobListCriteria != null ? jobListCriteria.getPageNumber() : 1;
        int pageSize = jobListCriteria != null ? jobListCriteria.getPageSize() : Integer.MAX_VALUE;

        // This converts the 1-based page into an inclusive row_number range. For example, page 3
        // with size 20 gives rows 41 to 60. Without jobListCriteria, all rows form a single page.
        int fromIndex = pageSize * (pageNumber - 1);
        int toIndex = fromIndex + pageSize;
        fromIndex = fromIndex + 1;

        sqlBuffer.append(fromIndex);
        sqlBuffer.append(" and ");
        sqlBuffer.append(toIndex);

        // With loadCountsOnly set, the page query is skipped and only the count below runs, so the
        // returned list is empty.
        if (jobListCriteria == null || !jobListCriteria.isLoadCountsOnly()) {
            log.debug("Query to retrieve job instances. SQL Query - " + sqlBuffer.toString());


            List<Map<String, Object>> mapRows = null;

            if (args.size() > 0) {
                mapRows = jdbcTemplate.queryForList(sqlBuffer.toString(), args.toArray(new Object[] {}));
            }
            else {
                mapRows = jdbcTemplate.queryForList(sqlBuffer.toString());
            }

            if (mapRows != null && mapRows.size() > 0) {

                for (Map<String, Object> row : mapRows) {

                    JobInstance jobInstance = new JobInstance();

                    // JOB_INSTANCE_ID and OTMM_JOB_ID may arrive as BigDecimal or Long depending
                    // on the driver; both are reduced to Long, and a null OTMM_JOB_ID is passed on
                    // as null.
                    Object jobInstanceId = row.get("JOB_INSTANCE_ID");
                    if (jobInstanceId instanceof java.math.BigDecimal) {
                        jobInstance.setJobInstanceId(((BigDecimal) jobInstanceId).longValue());
                    }
                    else {
                        jobInstance.setJobInstanceId((Long) jobInstanceId);
                    }

                    jobInstance.setStartTime((Date) row.get("START_TIME"));
                    jobInstance.setEndTime((Date) row.get("END_TIME"));
                    jobInstance.setJobName((String) row.get("OTMM_JOB_NAME"));
                    jobInstance.setJobType((String) row.get("JOB_TYPE"));

                    Object otmmJobId = row.get("OTMM_JOB_ID");
                    if (otmmJobId instanceof java.math.BigDecimal) {
                        jobInstance.setOtmmJobId(((BigDecimal) otmmJobId).longValue());
                    }
                    else {
                        jobInstance.setOtmmJobId((Long) otmmJobId);
                    }

                    // The mapping follows retrieveJobStatus with two differences: STOPPED also
                    // counts as INPROGRESS and clears the end time, and STARTING, STOPPING and
                    // ABANDONED rows keep the status a new JobInstance starts with.
                    String status = (String) row.get("STATUS");
                    String exitCode = (String) row.get("EXIT_CODE");

                    if (Status.COMPLETED_WITH_ERRORS.name().equalsIgnoreCase(exitCode)) {
                        jobInstance.setStatus(Status.COMPLETED_WITH_ERRORS);
                    }
                    else if (BatchStatus.COMPLETED.name().equalsIgnoreCase(status)) {
                        jobInstance.setStatus(Status.COMPLETED);
                    }
                    else if (BatchStatus.FAILED.name().equalsIgnoreCase(status)) {
                        jobInstance.setStatus(Status.FAILED);
                    }
                    else if (BatchStatus.STOPPED.name().equalsIgnoreCase(status)) {
                        jobInstance.setStatus(Status.INPROGRESS);
                        jobInstance.setEndTime(null);
                    }
                    else if (BatchStatus.STARTED.name().equalsIgnoreCase(status)) {
                        jobInstance.setStatus(Status.INPROGRESS);
                        jobInstance.setEndTime(null);
                    }
                    else if (ExitStatus.UNKNOWN.getExitCode().equalsIgnoreCase(status)) {
                        jobInstance.setStatus(Status.INPROGRESS);
                        jobInstance.setEndTime(null);
                    }

                    jobInstances.add(jobInstance);

                }
            }

        }

        // The summary's offset holds the page number, not a row offset, and its limit holds the
        // page size; without criteria these are 1 and Integer.MAX_VALUE.
        collectionSummary.setLimit(pageSize);
        collectionSummary.setOffset(pageNumber);

        args.clear();
        String sqlQuery = null;

        // The count repeats the inner query's conditions without the start-time subquery, so args
        // is cleared and rebuilt with the initiator bound twice instead of three times. The
        // jobType and jobTypes values follow in the same order as their placeholders in
        // subQueryBuffer. The date condition is appended directly against the columns of a, the
        // latest execution of each instance.
        if (initiatorId != null) {
            sqlQuery =
                    "select count(*) from OTMM_JOB_EXECUTION a where a.JOB_EXECUTION_ID in (select MAX(JOB_EXECUTION_ID)"
                            + " from OTMM_JOB_EXECUTION where LOGIN_ID= ? group by JOB_INSTANCE_ID) AND a.LOGIN_ID= ?"
                            + " AND a.PARENT_JOB_INSTANCE_ID is NULL " + subQueryBuffer.toString();
            args.add(initiatorId);
            args.add(initiatorId);

            if (jobListCriteria != null && jobListCriteria.getJobType() != null) {
                args.add(jobListCriteria.getJobType());
            }

        }
        else {
            sqlQuery =
                    "select count(*) from OTMM_JOB_EXECUTION a where a.JOB_EXECUTION_ID in (select MAX(JOB_EXECUTION_ID)"
                            + " from OTMM_JOB_EXECUTION group by JOB_INSTANCE_ID) AND a.PARENT_JOB_INSTANCE_ID is NULL "
                            + subQueryBuffer.toString();
            if (jobListCriteria != null && jobListCriteria.getJobType() != null) {
                args.add(jobListCriteria.getJobType());
            }
        }
        if (jobListCriteria != null && jobListCriteria.getJobTypes() != null) {
            args.addAll(jobListCriteria.getJobTypes());
        }

        if (dateQueryBuffer.length() > 0) {
            sqlQuery = sqlQuery + " and " + dateQueryBuffer.toString();
        }

        log.debug("Query to get job instances count. SQL Query: " + sqlQuery);

        int totalCount = 0;

        if (args.size() > 0) {
            totalCount = jdbcTemplate.queryForObject(sqlQuery, Integer.class, args.toArray(new Object[] {}));
        }
        else {
            totalCount = jdbcTemplate.queryForObject(sqlQuery, Integer.class);
        }

        collectionSummary.setTotalNumberOfItems(totalCount);

        // Contexts and steps are loaded one instance at a time, each with its own queries, and
        // only when the page has rows and criteria were given. actualCountOfItems is likewise set
        // only in that case.
        if (jobInstances.size() > 0 && jobListCriteria != null) {

            collectionSummary.setActualCountOfItems(jobInstances.size());

            for (JobInstance jobInstance : jobInstances) {

                if (jobListCriteria.isLoadJobContext()) {
                    JobContext jobContext = retrieveJobContext(jobInstance.getJobInstanceId());
                    jobInstance.setJobContext(jobContext);
                }

                if (jobListCriteria.isLoadSteps()) {
                    List<Step> steps = retrieveSteps(jobInstance.getJobInstanceId(), jobInstance.getJobType(), jdbcTemplate);
                    jobInstance.setSteps(steps);
                }
            }

        }

        jobInstanceCollection.setJobInstances(jobInstances);
        jobInstanceCollection.setCollectionSummary(collectionSummary);

        log.trace("<<retrieveJobInstances");

        return jobInstanceCollection;
    }

    /**
     * Retrieve the list of steps associated with the given job instances.
     * 
     * @param jobInstanceId
     *            id of the job instance
     * @param jobType
     *            jobType
     * @param jdbcTemplate
     *            jdbcTemplate
     */
    private List<Step> retrieveSteps(Long jobInstanceId, String jobType, JdbcTemplate jdbcTemplate) throws BaseTeamsException {

        // Lists the steps of every execution of the instance in start order, so after a restart
        // the earlier attempt's steps come first, then merges them with the steps declared for the
        // job type. Each step's status is the prompt text of the mapped Status, and an EXIT_CODE
        // of COMPLETED_WITH_ERRORS overrides the batch status. Steps in any other state get no
        // status.
        log.trace(">>retrieveSteps");

        String sqlQuery =
                "select S.STEP_EXECUTION_ID, S.STEP_NAME, S.START_TIME, S.END_TIME, S.STATUS, S.EXIT_CODE"
                        + " from OTMM_STEP_EXECUTION S join OTMM_JOB_EXECUTION J on S.JOB_EXECUTION_ID = J.JOB_EXECUTION_ID"
                        + " and J.JOB_INSTANCE_ID=" + jobInstanceId
                        + " order by s.START_TIME";

        log.debug("Query to get step executions. SQL Query: " + sqlQuery);

        List<Map<String, Object>> rows = jdbcTemplate.queryForList(sqlQuery);

        List<Step> steps = new ArrayList<Step>();
        if (rows != null) {

            String lastStepName = null;

            for (Map<String, Object> row : rows) {

                Step step = new Step();

                Object stepId = row.get("STEP_EXECUTION_ID");
                if (stepId instanceof java.math.BigDecimal) {
                    step.setId(((BigDecimal) stepId).longValue());
                }
                else {
                    step.setId((Long) stepId);
                }

                String stepName = (String) row.get("STEP_NAME");
                step.setStepName(stepName);

                step.setStartTime((Date) row.get("START_TIME"));
                step.setEndTime((Date) row.get("END_TIME"));

                String status = (String) row.get("STATUS");

                if (BatchStatus.COMPLETED.name().equalsIgnoreCase(status)) {
                    step.setStatus(Status.COMPLETED.getPrompt());
                }
                else if (BatchStatus.FAILED.name().equalsIgnoreCase(status)) {
                    step.setStatus(Status.FAILED.getPrompt());
                }
                else if (BatchStatus.STOPPED.name().equalsIgnoreCase(status)) {
                    step.setStatus(Status.INPROGRESS.getPrompt());
                }
                else if (BatchStatus.STARTED.name().equalsIgnoreCase(status)) {
                    step.setStatus(Status.INPROGRESS.getPrompt());
                }
                else if (BatchStatus.UNKNOWN.name().equalsIgnoreCase(status)) {
                    step.setStatus(Status.INPROGRESS.getPrompt());
                }

                if (Status.COMPLETED_WITH_ERRORS.name().equalsIgnoreCase((String) row.get("EXIT_CODE"))) {
                    step.setStatus(Status.COMPLETED_WITH_ERRORS.getPrompt());
                }

                // A repeated step (e.g. after a restart) replaces its earlier execution.
                if (lastStepName != null && lastStepName.equals(stepName)) {
                    steps.set(steps.size() - 1, step);
                }
                else {
                    steps.add(step);
                }
                // lastStepName tracks only the previous row, so only consecutive repeats collapse.
                // Executions A, A, B give A, B, keeping the later A, while A, B, A keep all three.
                lastStepName = stepName;
            }

            // The declared steps from JobXMLParser.getSteps set the expected order. Each declared
            // step found among the executed steps, by name ignoring case, lends that step its
            // description. Declared steps not found are held in unexecutedSteps as Not Executed
            // and inserted just before the next declared step that was found; any left at the end
            // are appended. For example, declared A, B, C with executed A, C gives A, B (Not
            // Executed), C. With only A executed it gives A, B, C, where B and C are not executed.
            Map<String, List<Step>> stepsMap = JobXMLParser.getSteps();

            if (stepsMap != null) {

                List<Step> stepList = stepsMap.get(jobType);

                if (stepList != null) {

                    List<Step> unexecutedSteps = new ArrayList<Step>();

                    for (Step step : stepList) {

                        boolean isExists = false;
                        int indexOfNewSteps = 0;

                        // When a declared name matches several executed steps, every match gets
                        // the description and the index of the last match is used for the
                        // insertion.
                        for (int i = 0; i < steps.size(); i++) {

                            if (step.getStepName() != null && step.getStepName().equalsIgnoreCase(steps.get(i).getStepName())) {
                                steps.get(i).setDescription(step.getDescription());
                                isExists = true;
                                indexOfNewSteps = i;
                            }
                        }

                        if (!isExists) {

                            log.debug("Adding unexecuted step to step list. Step Name: " + step.getStepName());

                            Step newStep = new Step();
                            newStep.setStepName(step.getStepName());
                            newStep.setDescription(step.getDescription());
                            newStep.setStatus("Not Executed");

                            // Adding new step to the list.
                            unexecutedSteps.add(newStep);
                        }
                        else {
                            steps.addAll(indexOfNewSteps, unexecutedSteps);
                            unexecutedSteps.clear();
                        }
                    }

                    if (unexecutedSteps != null && unexecutedSteps.size() > 0) {
                        steps.addAll(unexecutedSteps);
                    }
                }
            }

        }

        log.trace("<<retrieveSteps");

        return steps;
    }

    /**
     * Retrieve a list of registered job types and description.
     * 
     */
    @Override
    public List<JobDefinition> retrieveJobDefintions() throws BaseTeamsException {

        // Builds one definition per job bean. The job type is the Job's own name, and the
        // description comes from the bean definition looked up by the bean name, which need not
        // equal the job name. The order follows the iteration order of the map returned by
        // getJobs.
        log.trace(">>retrieveJobDefintions");

        List<JobDefinition> jobDefinitions = new ArrayList<JobDefinition>();

        Map<String, Job> jobs = BeanFactory.getInstance().getJobs();

        if (jobs != null) {
            for (String name : jobs.keySet()) {

                Job job = jobs.get(name);

                JobDefinition jobDefinition = new JobDefinition();

                jobDefinition.setJobType(job.getName());

                BeanDefinition beanDefinition = BeanFactory.getInstance().getBeanDefintions(name);

                jobDefinition.setDescription(beanDefinition.getDescription());

                jobDefinitions.add(jobDefinition);
            }
        }

        log.trace("<<retrieveJobDefintions");

        return jobDefinitions;
    }

    /**
     * Stops the job and all its sub jobs unless it is already completed or failed, waits until they are no longer
     * running and marks them as completed.
     * 
     * @param jobInstanceId
     *            Unique Job Id
     */
    @Override
    public void endJob(Long jobInstanceId) throws BaseTeamsException {
        
        // Forces the latest execution of an instance, and all its unfinished sub jobs, to end as
        // COMPLETED whatever they were doing. An execution already COMPLETED or FAILED is left
        // untouched, its sub jobs included. Sub jobs are handled first, depth first, so children
        // are stopped and marked before their parent.
        log.trace(">>endJob()");

        Long jobId = getJobExecutionId(jobInstanceId);

        JobOperator jobOperator = (JobOperator) BeanFactory.getInstance().getBean("jobOperator");
        JobExplorer jobExplorer = (JobExplorer) BeanFactory.getInstance().getBean("jobExplorer");
        JobRepository jobRepository = (JobRepository) BeanFactory.getInstance().getBean("jobRepository");

        JobExecution jobExecution = jobExplorer.getJobExecution(jobId);

        BatchStatus status = jobExecution.getStatus();

        if (BatchStatus.COMPLETED == status || BatchStatus.FAILED == status) {
            log.trace("<<endJob()");
            return;
        }

        DataSource dataSource = (DataSource) BeanFactory.getInstance().getBean("dataSource");
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

        endSubJobs(jobInstanceId, jdbcTemplate, jobOperator, jobExplorer, jobRepository);

        try {

            // A stop is requested only while isRunning reports true; otherwise the execution goes
            // straight to the wait and is marked COMPLETED. If the execution finishes between the
            // check and the call, the resulting JobExecutionNotRunningException is reported as
            // END_JOB_FAILED.
            if (jobExecution.isRunning()) {
                jobOperator.stop(jobId);
            }

        } catch (NoSuchJobExecutionException | JobExecutionNotRunningException e) {
            throw new BaseTeamsException(ErrorCode.JOBS.END_JOB_FAILED, e.getMessage(), e);
        }

        // The execution is read again because stop only requests a stop; the loop below polls
        // every 5 seconds, for at most a minute, until the execution is no longer running. An
        // execution whose worker died never gets an end time, so it is ended after the minute.
        jobExecution = jobExplorer.getJobExecution(jobId);
        boolean isRunning = jobExecution.isRunning();
        int polls = 0;
        
        try {
            while (isRunning && polls++ < 12) {
                Thread.sleep(5000);
                jobExecution = jobExplorer.getJobExecution(jobId);
                isRunning = jobExecution.isRunning();
            }

        } catch (InterruptedException e) {
            throw new BaseTeamsException(ErrorCode.JOBS.END_JOB_FAILED, e.getMessage(), e);
        }

        // After the wait the execution is marked COMPLETED, with exit status COMPLETED and the
        // current time as end time, even if it still reports running after the twelfth poll. An
        // interrupt during the wait raises END_JOB_FAILED before this point and leaves the status
        // as it was.
        jobExecution.setEndTime(new Date());
        jobExecution.setStatus(BatchStatus.COMPLETED);
        jobExecution.setExitStatus(ExitStatus.COMPLETED);
        jobRepository.update(jobExecution);

        log.trace("<<endJob()");
    }

    /**
     * Stops the unfinished sub jobs of the job (recursively), waits until they are no longer running (at most a
     * minute each) and marks them as completed.
     * 
     * @param jobInstanceId
     *            Unique Job Id
     * @param jdbcTemplate
     *            jdbcTemplate object is needed to retrieve sub jobs.
     * @param jobOperator
     *            jobOperator object is needed to stop job.
     * @param jobExplorer
     *            jobExplorer object is needed to stop job.
     * @param jobRepository
     *            jobRepository object is needed to update job execution status.
     */
    private void endSubJobs(Long jobInstanceId, JdbcTemplate jdbcTemplate, JobOperator jobOperator, JobExplorer jobExplorer,
            JobRepository jobRepository) throws BaseTeamsException {

        // Finds each direct child instance that has an execution whose STATUS is neither COMPLETED
        // nor FAILED, and picks the highest such execution id per child. For each child it first
        // recurses into that child's own children and then requests a stop. Only after every child
        // has been asked to stop does the second loop wait on each one and mark it COMPLETED, so
        // their shutdowns overlap. A child whose latest attempt has finished but which has an
        // earlier unfinished execution is still picked, through that earlier execution.
        log.trace(">>endSubJob()");

        String sqlQuery =
                "select MAX(JOB_EXECUTION_ID) as JOB_EXECUTION_ID, JOB_INSTANCE_ID from OTMM_JOB_EXECUTION"
                        + " where STATUS not in ('COMPLETED','FAILED') and PARENT_JOB_INSTANCE_ID="
                        + jobInstanceId + " group by JOB_INSTANCE_ID";

        log.debug("Query to retrieve sub jobs belongs to job instance id [" + jobInstanceId + "]. SQL Query: " + sqlQuery);

        List<Map<String, Object>> rows = jdbcTemplate.queryForList(sqlQuery);
        Map<Long, Long> instanceIdToExecutionIdsMap = new HashMap<Long, Long>();

        if (rows != null) {
            for (Map<String, Object> row : rows) {

                Long subJobInstanceId;
                Object subJobInstanceIdObj = row.get("JOB_INSTANCE_ID");
                if (subJobInstanceIdObj instanceof java.math.BigDecimal) {
                    subJobInstanceId = ((BigDecimal) subJobInstanceIdObj).longValue();
                }
                else {
                    subJobInstanceId = (Long) subJobInstanceIdObj;
                }

                Long subJobExecutionId;
                Object subJobExecutionIdObj = row.get("JOB_EXECUTION_ID");
                if (subJobExecutionIdObj instanceof java.math.BigDecimal) {
                    subJobExecutionId = ((BigDecimal) subJobExecutionIdObj).longValue();
                }
                else {
                    subJobExecutionId = (Long) subJobExecutionIdObj;
                }

                instanceIdToExecutionIdsMap.put(subJobInstanceId, subJobExecutionId);
            }

            if (instanceIdToExecutionIdsMap.size() > 0) {
                for (Long subJobInstanceId : instanceIdToExecutionIdsMap.keySet()) {

                    endSubJobs(subJobInstanceId, jdbcTemplate, jobOperator, jobExplorer, jobRepository);

                    Long subJobExecutionId = instanceIdToExecutionIdsMap.get(subJobInstanceId);

                    JobExecution jobExecution = jobExplorer.getJobExecution(subJobExecutionId);

                    try {

                        if (jobExecution.isRunning()) {
                            jobOperator.stop(subJobExecutionId);
                        }

                    } catch (NoSuchJobExecutionException | JobExecutionNotRunningException e) {
                        throw new BaseTeamsException(ErrorCode.JOBS.END_JOB_FAILED, e.getMessage(), e);
                    }
                }

                for (Long subJobInstanceId : instanceIdToExecutionIdsMap.keySet()) {

                    Long subJobExecutionId = instanceIdToExecutionIdsMap.get(subJobInstanceId);
                    JobExecution jobExecution = jobExplorer.getJobExecution(subJobExecutionId);
                    boolean isRunning = jobExecution.isRunning();
                    int polls = 0;

                    try {
                        // Each child gets its own budget of twelve five-second polls, waited in
                        // turn, so with three children still running the total wait can reach
                        // three minutes.
                        while (isRunning && polls++ < 12) {
                            Thread.sleep(5000);
                            jobExecution = jobExplorer.getJobExecution(subJobExecutionId);
                            isRunning = jobExecution.isRunning();
                        }

                    } catch (InterruptedException e) {
                        throw new BaseTeamsException(ErrorCode.JOBS.END_JOB_FAILED, e.getMessage(), e);
                    }

                    jobExecution.setEndTime(new Date());
                    jobExecution.setStatus(BatchStatus.COMPLETED);
                    jobExecution.setExitStatus(ExitStatus.COMPLETED);
                    jobRepository.update(jobExecution);
                }
            }
        }

        log.trace("<<endSubJob()");
    }

    /**
     * Remove the job instances with the given ids, in batches of 1000 ids per statement.
     * 
     * @param jobInstanceIds
     *            id list of job instances which needs to be deleted.
     */
    @Override
    public void removeJobInstances(List<Long> jobInstanceIds) throws BaseTeamsException {

        // NamedParameterJdbcTemplate expands the list bound to :jobInstanceIds into one
        // placeholder per id. For 2500 ids the loop issues three deletes, covering indexes 0 to
        // 999, 1000 to 1999 and 2000 to 2499; an empty list issues none. Each subList is a view of
        // the caller's list, which must not change during the call. The batches are separate
        // statements, so whether they commit together depends on the surrounding transaction.
        log.trace(">>removeJobInstances");

        DataSource dataSource = (DataSource) BeanFactory.getInstance().getBean("dataSource");
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

        String sqlQuery = "delete from OTMM_JOB_INSTANCE where JOB_INSTANCE_ID in (:jobInstanceIds)";


        for (int startIdx = 0; startIdx < jobInstanceIds.size(); startIdx += 1000) {

            int endIdx = Math.min(jobInstanceIds.size(), startIdx + 1000);

            List<Long> subList = jobInstanceIds.subList(startIdx, endIdx);

            Map namedParameters = Collections.singletonMap("jobInstanceIds", subList);

            namedParameterJdbcTemplate.update(sqlQuery, namedParameters);
        }

        log.trace("<<removeJobInstances");

    }

}

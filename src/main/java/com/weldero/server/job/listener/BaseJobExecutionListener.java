/*
 * Spring Batch job listener that keeps the custom columns of OTMM_JOB_EXECUTION up to date. Before
 * a job runs, beforeJob copies user and job details from the job parameters onto the execution
 * row. After a job completes, afterJob looks for sub jobs, which SubJobExecutionListener linked
 * through PARENT_JOB_INSTANCE_ID. If any sub job failed, afterJob downgrades the parent's exit
 * code to COMPLETED_WITH_ERRORS and copies the failed sub job's status details into the parent's
 * job context. Both callbacks use the injected DataSource.
 */
package com.weldero.server.job.listener;

import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.job.JobContext;
import com.weldero.job.Status;
import com.weldero.server.job.service.DefaultJobPluginServiceImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.batch.core.JobParameters;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;

/**
 * Implementation of JobExecutionListener to perform actions before and after execution of a Job.
 */
public class BaseJobExecutionListener implements JobExecutionListener {

    private static final Log log = LogFactory.getLog(BaseJobExecutionListener.class);
    /**
     * Set through setDataSource, which must happen before either callback runs, as both use it
     * directly.
     */
    private DataSource dataSource;

    /**
     * This method is called after job is executed. If the job completed, its sub jobs are checked.
     * When any sub job failed, the job execution and its sub job step are marked as
     * COMPLETED_WITH_ERRORS and the status details of the failed sub job are saved into the
     * job context.
     *
     * @param jobExecution
     */
    @Override
    public void afterJob(JobExecution jobExecution) {
        log.trace(">>afterJob");
        // Jobs that failed or stopped are left as they are; only a COMPLETED job has its sub jobs
        // checked.
        if (BatchStatus.COMPLETED.equals(jobExecution.getStatus())) {
            Connection connection = null;
            PreparedStatement stmt = null;
            try {
                connection = dataSource.getConnection();

                // getJobId is the job instance id, which is the value
                // SubJobExecutionListener.beforeJob stores in PARENT_JOB_INSTANCE_ID on each sub
                // job's row.
                stmt = connection.prepareStatement("SELECT JOB_EXECUTION_ID, JOB_INSTANCE_ID, STATUS FROM OTMM_JOB_EXECUTION " +
                        "WHERE PARENT_JOB_INSTANCE_ID ="
                        + jobExecution.getJobId());
                ResultSet rs = stmt.executeQuery();

                boolean isSubJobFailed = false;

                while (rs.next()) {
                    Long jobId = rs.getLong(1);
                    String status = rs.getString(3);
                    log.debug("Sub Job Id[ " + jobId + "] and it's Status[" + status + "]");

                    // The status comparison ignores case. Every sub job status other than FAILED,
                    // such as STOPPED, leaves the parent untouched.
                    if ("FAILED".equalsIgnoreCase(status)) {
                        isSubJobFailed = true;

                        // Changes only the in-memory execution. The persisted exit code is written
                        // by the UPDATE further down.
                        jobExecution.setExitStatus(new ExitStatus(Status.COMPLETED_WITH_ERRORS.name()));

                        DefaultJobPluginServiceImpl defaultJobPluginServiceImpl = new DefaultJobPluginServiceImpl();
                        // Column 2 is the sub job's instance id, which is the key its job context
                        // was stored under.
                        JobContext jobContext = defaultJobPluginServiceImpl.retrieveJobContext(rs.getLong(2));

                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("status", Status.COMPLETED_WITH_ERRORS.name());
                        data.put("statusDetails", jobContext.getData().get("statusDetails"));
                        data.put("statusMessage", jobContext.getData().get("statusMessage"));
                        data.put("statusMessageId", jobContext.getData().get("statusMessageId"));

                        // Runs once for each failed sub job. With two failures, the parent's
                        // context is saved twice, and the second failure's details are the ones
                        // saved last.
                        defaultJobPluginServiceImpl.saveJobContext(jobExecution.getJobId(), data);
                    }
                }
                // Closed here because the stmt variable is reused for the updates below.
                stmt.close();

                if (isSubJobFailed) {
                    // Update Job Execution
                    stmt = connection.prepareStatement("UPDATE OTMM_JOB_EXECUTION SET EXIT_CODE = ? WHERE JOB_EXECUTION_ID = ?");
                    stmt.setString(1, Status.COMPLETED_WITH_ERRORS.name());
                    stmt.setLong(2, jobExecution.getId());
                    stmt.executeUpdate();
                    stmt.close();

                    // Update Step Execution
                    Long subJobStepId = (Long) jobExecution.getExecutionContext().get("subJobStepId");
                    if (subJobStepId != null) {
                        stmt = connection.prepareStatement("UPDATE OTMM_STEP_EXECUTION SET EXIT_CODE =? WHERE STEP_EXECUTION_ID = ?");
                        stmt.setString(1, Status.COMPLETED_WITH_ERRORS.name());
                        stmt.setLong(2, subJobStepId);
                        stmt.executeUpdate();
                    }
                }

            } catch (SQLException | BaseTeamsException e) {
                // Errors are logged and not rethrown, so a failure here does not change the job's
                // final status in Spring Batch.
                log.error(e);
            } finally {
                // Closes whichever statement stmt holds last. The connection is then returned even
                // if the query or an update failed.
                try {
                    if (stmt != null)
                        stmt.close();
                    if (connection != null)
                        connection.close();
                } catch (SQLException e) {
                    log.error(e);
                }
            }
        }
        log.trace("<<afterJob");
    }

    /**
     * This method is called just before starting the job. It copies the login id, job name,
     * OTMM job id, job type, job class and the downloadable flag (defaulting to "N") from the
     * job parameters onto the job execution record.
     *
     * @param jobExecution
     */
    @Override
    public void beforeJob(JobExecution jobExecution) {
        log.trace(">>beforeJob()");

        JobParameters jobParameters = jobExecution.getJobParameters();

        final String loginId = jobParameters.getString("loginId");
        final String jobName = jobParameters.getString("jobName");
        final String jobClass = jobParameters.getString("jobClass");
        final Long otmmJobId = jobParameters.getLong("otmmJobId");
        // The job type is the Spring Batch job name, not a job parameter.
        final String jobType = jobExecution.getJobInstance().getJobName();
        final Long id = jobExecution.getId();
        final String isDownloadable = jobParameters.getString("isDownloadable");

        JdbcTemplate simpleJdbcTemplate = new JdbcTemplate(dataSource);

        log.debug("Setting user[" + loginId + "] to job execution. Job Execution Id: " + jobExecution.getId());

        String query = "UPDATE OTMM_JOB_EXECUTION SET LOGIN_ID = ?, OTMM_JOB_NAME = ?," +
                " OTMM_JOB_ID = ?, JOB_TYPE = ?, JOB_CLASS = ?, IS_DOWNLOADABLE = ? WHERE JOB_EXECUTION_ID = ?";

        simpleJdbcTemplate.update(query, new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setString(1, loginId);
                ps.setString(2, jobName);
                // otmmJobId is unboxed by setLong, so the parameter must be present; a missing
                // value throws NullPointerException.
                ps.setLong(3, otmmJobId);
                ps.setString(4, jobType);
                ps.setString(5, jobClass);
                // A missing isDownloadable parameter is stored as "N". Any value that is given is
                // stored unchanged.
                if (isDownloadable == null) {
                    ps.setString(6, "N");
                } else {
                    ps.setString(6, isDownloadable);
                }

                ps.setLong(7, id);
            }
        });

        log.trace("<<beforeJob()");
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}

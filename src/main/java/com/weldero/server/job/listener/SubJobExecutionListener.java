/*
 * Links each sub job to its parent and reports back when the sub job ends. Before the sub job
 * runs, beforeJob writes the parent job instance id onto the sub job's OTMM_JOB_EXECUTION row.
 * BaseJobExecutionListener later finds sub jobs through that row. After the sub job ends, afterJob
 * sends a JMS message with the parent id and a COMPLETED or FAILED outcome to the AfterSubJob
 * destination. A stopped sub job sends no message.
 */
package com.weldero.server.job.listener;

import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.utils.LogUtils;
import com.weldero.server.job.factory.BeanFactory;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.batch.core.JobParameters;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;

/**
 * Implementation of JobExecutionListener to perform actions after the execution of the sub-job
 */
public class SubJobExecutionListener implements JobExecutionListener {

    private static final Log log = LogFactory.getLog(SubJobExecutionListener.class);

    /**
     * Unless the sub job was stopped, a JMS message with its outcome is sent so that the
     * parent job can be processed again
     *
     * @param jobExecution
     */
    @Override
    public void afterJob(JobExecution jobExecution) {
        log.trace(">>afterJob");

        // A STOPPED sub job sends nothing, so the parent is not processed again for it.
        if (jobExecution.getStatus() != BatchStatus.STOPPED) {

            JobParameters jobParameters = jobExecution.getJobParameters();

            final Long parentJobInstanceId = jobParameters.getLong("parentJobInstanceId");

            final String loginId = jobParameters.getString("loginId");
            final String persistentType = jobParameters.getString("persistentType");
            final Long subJobId = jobParameters.getLong("subJobId");
            String statusStr = null;

            BatchStatus status = jobExecution.getStatus();
            log.debug("Status of the sub job - " + status.name());
            // Every status other than COMPLETED is reported as FAILED. For example, ABANDONED or
            // UNKNOWN both become FAILED.
            if (status == BatchStatus.COMPLETED) {
                statusStr = BatchStatus.COMPLETED.name();
            } else {
                statusStr = BatchStatus.FAILED.name();
            }

            Map<String, Object> messageMap = new HashMap<String, Object>();
            // The parent's instance id is sent under the key jobInstanceId. The sub job is
            // identified only through subJobId.
            messageMap.put("jobInstanceId", parentJobInstanceId);
            messageMap.put("loginId", loginId);
            messageMap.put("persistentType", persistentType);
            messageMap.put("subJobId", subJobId);
            messageMap.put("status", statusStr);

            try {
                // The destination name is built from the local JNDI messaging prefix plus the
                // fixed AfterSubJob queue path.
                String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/AfterSubJob";
                JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, destinationName, "",
                        JmsUtil.buildMessageListForOneMessageMap(messageMap), true, false);

            } catch (BaseTeamsException e) {
                // A send failure is only logged. The sub job's own outcome stays as it is, but the
                // parent does not get this message.
                log.error("Unable to send message to restart a job. Job Id - " + parentJobInstanceId);
                LogUtils.logException(e);
            }

        }

        log.trace("<<afterJob");
    }

    /**
     * This method is called just before starting the sub job. It records the parent job instance id
     * from the job parameters on the sub job's execution record.
     *
     * @param jobExecution
     */
    @Override
    public void beforeJob(JobExecution jobExecution) {
        log.trace(">>beforeJob()");

        JobParameters jobParameters = jobExecution.getJobParameters();

        final Long parentJobInstanceId = jobParameters.getLong("parentJobInstanceId");

        // The DataSource is looked up by the bean name "dataSource" in the shared Spring context,
        // not injected as in BaseJobExecutionListener.
        DataSource dataSource = (DataSource) BeanFactory.getInstance().getBean("dataSource");
        JdbcTemplate simpleJdbcTemplate = new JdbcTemplate(dataSource);

        log.debug("Setting parent job [" + parentJobInstanceId + "] to job execution. Job Instance Id: "
                + parentJobInstanceId);

        final Long jobExecutionId = jobExecution.getId();

        // This is the column that BaseJobExecutionListener.afterJob queries to find a parent's sub
        // jobs.
        String query = "UPDATE OTMM_JOB_EXECUTION SET PARENT_JOB_INSTANCE_ID = ? WHERE JOB_EXECUTION_ID = ?";

        simpleJdbcTemplate.update(query, new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                // parentJobInstanceId is unboxed here, so a sub job started without this parameter
                // throws NullPointerException.
                ps.setLong(1, parentJobInstanceId);
                ps.setLong(2, jobExecutionId);
            }
        });

        log.trace("<<beforeJob()");
    }

}

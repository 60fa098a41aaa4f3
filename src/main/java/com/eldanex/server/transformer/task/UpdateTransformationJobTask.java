/*
 * Records the outcome of one remote transformation job and, once every transformation under the
 * same job instance has finished, asks the job engine to resume that job. executeTask locks and
 * reads all detail rows for the job instance and counts those already in a terminal status. It
 * then writes status, response and completion time to the row for this DMTS job. If that write
 * completes the set, it polls the job service until the instance reports STOPPED and then sends a
 * restart message over JMS; a caller can also force the restart with restartJob. The OTMM job id,
 * job name, parent job name and sub job id come through setters after construction and only feed
 * the restart message.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.JobPluginService;
import com.weldero.server.job.factory.JobFactory;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.db.DBMgr;
import evsara.common.common.TeamsException;

public class UpdateTransformationJobTask extends TeamsTask<Void>
{
    private String transformationResponseJSON;
    private String dmtsJobId;
    private Long jobInstanceId;
    private String status;
    /**
     * When true at construction, the completion check is skipped and the restart message is always
     * sent; executeTask also sets it when this update completes the set.
     */
    private boolean restartJob = false;
    /**
     * Null means the row is stamped with the current time.
     */
    private Date completeTime;
    private Long otmmJobId;
    private String jobName;
    private String parentJobName;
    private Long subJobId;
    private static final Log log = LogFactory.getLog(UpdateTransformationJobTask.class);

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // The fields used only by the restart message are not checked and may be null; they go
        // into the message map as they are.
        super.assertParameterNotNull("DMTS Job ID", dmtsJobId);
        super.assertParameterNotNull("JobInstance Id", jobInstanceId);
        super.assertParameterNotNull("Transformation Response", transformationResponseJSON);
        super.assertParameterNotNull("Transformation Status", status);
    }


    public UpdateTransformationJobTask(String transformationResponseJSON, String dmtsJobId, Long jobInstanceId, String status, boolean restartJob, Date completeTime)
    {
        this.completeTime = completeTime;
        this.transformationResponseJSON = transformationResponseJSON;
        this.dmtsJobId = dmtsJobId;
        this.jobInstanceId = jobInstanceId;
        this.status = status;
        this.restartJob = restartJob;
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        int completedCount = 0;
        int dmtsJobCount = 0;
        Connection connection = null;

        PreparedStatement selStmt = null;
        PreparedStatement updateStmt = null;
        ResultSet selRS = null;

        try
        {
            // For databases other than Oracle, the request's connection is used and is neither
            // committed nor closed here.
            connection = request.getStorageContext().getJDBCConnection();
            if(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle)
            {
                // On Oracle, a separate connection with auto-commit off and read-committed
                // isolation is opened, so the lock and update are committed on their own; finally
                // closes it.
                DBMgr dbMgr = new DBMgr();
                connection = dbMgr.createConnection();
                connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                connection.setAutoCommit(false);
            }

            // Both forms lock the matched rows until the transaction ends, so concurrent updates
            // for the same job instance count and write one at a time: SQL Server through the
            // XLOCK and ROWLOCK hints, the others through FOR UPDATE. Rows match when SUB_JOB_ID
            // equals the job instance id.
            if(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer)
                selStmt = connection.prepareStatement("SELECT STATUS FROM OTMM_TRANSFORMATIONS_DETAILS WITH (XLOCK,ROWLOCK) WHERE SUB_JOB_ID = " + jobInstanceId);
            else
                selStmt = connection.prepareStatement("SELECT STATUS FROM OTMM_TRANSFORMATIONS_DETAILS WHERE SUB_JOB_ID = " + jobInstanceId + " FOR UPDATE");

            selRS = selStmt.executeQuery();

            // Counts every row and those in a terminal status (Completed, ResponseError or
            // ProcessingError, in any case). This job's row is counted with its status from before
            // the update below.
            while (selRS.next())
            {
                dmtsJobCount++;
                String jobStatus = selRS.getString(1);
                if ("Completed".equalsIgnoreCase(jobStatus) || "ResponseError".equalsIgnoreCase(jobStatus) || "ProcessingError".equalsIgnoreCase(jobStatus))
                {
                    completedCount++;
                }
            }

            log.info("Updating transformation job status for the job:" + dmtsJobId);
            // The update finds its row by JOB_ID (the DMTS job id), while the count above used
            // SUB_JOB_ID.
            updateStmt = connection.prepareStatement("UPDATE OTMM_TRANSFORMATIONS_DETAILS SET STATUS = ?, RESPONSE = ?, COMPLETION_TIME = ? WHERE JOB_ID = ?");
            updateStmt.setString(1, status);
            Date completionDate =  completeTime != null ? completeTime : new Date(System.currentTimeMillis());
            updateStmt.setTimestamp(3, new Timestamp(completionDate.getTime()));

            // SQL Server, PostgreSQL and HANA take the JSON as a plain string; every other type,
            // Oracle included, gets it wrapped in a Clob created on this connection.
            if(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer)
                updateStmt.setString(2, transformationResponseJSON);
            else if(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql || DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA)
                updateStmt.setString(2, transformationResponseJSON);
            else
            {
                Clob clob = connection.createClob();
                // Clob positions start at 1
                clob.setString(1, transformationResponseJSON);
                updateStmt.setClob(2, clob);
            }

            updateStmt.setString(4, dmtsJobId);

            updateStmt.executeUpdate();

            if(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle)
            {
                connection.commit();
            }
            // Counts this job as finished, because its row was read with its earlier status.
            // Example: three rows, two Completed and this one InProgress, give dmtsJobCount 3 and
            // completedCount 2, raised to 3 here, so the restart check passes. A repeat update for
            // a row already terminal makes completedCount exceed dmtsJobCount, so no restart
            // follows.
            completedCount++;
        }
        catch (SQLException | TeamsException e)
        {
            throw new BaseTeamsException("unknow-error-occurred", "An error occurred while updating transformation job status for the job:", e);
        }
        finally
        {
            // Each close has its own try, and errors are only logged, so one failed close neither
            // skips the rest nor replaces an exception already thrown.
            if (selStmt != null)
            {
                try
                {
                    selStmt.close();
                }
                catch (SQLException ex)
                {
                    log.error(ex);
                }
            }
            if (selRS != null)
            {
                try
                {
                    selRS.close();
                }
                catch (SQLException ex)
                {
                    log.error(ex);
                }
            }
            if (updateStmt != null)
            {
                try
                {
                    updateStmt.close();
                }
                catch (SQLException ex)
                {
                    log.error(ex);
                }
            }
            // Only the connection opened for Oracle is closed here.
            if(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle)
            {
                if(connection != null)
                {
                    try
                    {
                        connection.close();
                    }
                    catch (SQLException e)
                    {
                        log.error(e);
                    }
                }
            }
        }

        // Skipped when a restart is already requested or no rows matched.
        if (!restartJob && dmtsJobCount != 0 && dmtsJobCount == completedCount)
        {
            log.debug("All transformation jobs completed for the job instance:" + jobInstanceId);
            JobPluginService jobService = JobFactory.getInstance().getJobService();
            // The restart is sent only once the job instance reports STOPPED; any other status
            // after polling logs an error, and no message is sent.
            String jobStatus = retrieveJobStatus(jobService, 0);
            if(jobStatus.equalsIgnoreCase("STOPPED"))
            {
                restartJob = true;
            }
            else
            {
                log.error("COULD NOT SEND MESSAGE TO RESTART THE JOB BECAUSE THE JOB REMAINS INPROGRESS STATE EVEN AFTER NUMBER OF RETRIES. PLEASE INCREASE SUB_JOB_CHECK_INTERVAL SETTING VALUE TO RESOLVE THE ISSUE. JOB INSTANCE ID - " + jobInstanceId);
            }
        }

        if(restartJob)
        {
            // JOB_NAME starts as the job name and is overwritten with the parent job name when one
            // is set.
            Map<String, Object> messageMap = new HashMap<>();
            messageMap.put("JobId", getOtmmJobId());
            messageMap.put("JOB_NAME", getJobName());
            if(getSubJobId() != null)
            {
                messageMap.put("IS_SUB_JOB", Boolean.TRUE);
                messageMap.put("SUB_JOB_ID", getSubJobId());
            }
            if(getParentJobName() != null)
            {
                messageMap.put("JOB_NAME", getParentJobName());
            }
            messageMap.put("JOB_INSTANCE_ID", jobInstanceId);

            try
            {
                // Sends one message map to the restart-job destination through the XA connection
                // factory. A send failure is logged with the job instance id and rethrown.
                String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/restart-job";
                JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, destinationName, "", JmsUtil.buildMessageListForOneMessageMap(messageMap), true, true);
                log.info("SENT A MESSAGE TO RESTART THE JOB. JOB ID - [" + getOtmmJobId() + "], JOB INSTANCE ID - [" + jobInstanceId + "]"
                        + (getSubJobId() != null ? " AND SUB JOB ID - [" + getSubJobId() + "]" : ""));
            }
            catch (BaseTeamsException e)
            {
                log.error("Unable to send message to restart a job. Job Id - " + jobInstanceId);
                throw e;
            }
        }
        log.trace("<<executeTask()");
        return new TaskResult<Void>();
    }
    
    /**
     * Polls recursively until the status is STOPPED (any case), sleeping between reads for the
     * SUB_JOB_CHECK_INTERVAL setting, which defaults to 1000 ms. Starting from 0, it makes at most
     * 16 reads and 15 sleeps, so with the default it gives up after about 15 seconds and returns
     * the last status read. An interrupt during a sleep returns the current status at once.
     */
    private String retrieveJobStatus(JobPluginService jobService, int retryCount) throws BaseTeamsException
    {
        String status = jobService.retrieveJobStatus(jobInstanceId);
        if(!status.equalsIgnoreCase("STOPPED"))
        {
            log.debug("Job status retrieved:" + status);
            try
            {
                if(retryCount >= 15)
                    return status;

                int statusRetry = SystemSettingTaskHelper.getIntSystemSetting("JOB", "CONFIG", "SUB_JOB_CHECK_INTERVAL", 1000);
                Thread.sleep(statusRetry);
                retryCount++;
                log.info("Retry getting job status for the job:" + jobInstanceId + " with retry count:" + retryCount);
                return retrieveJobStatus(jobService, retryCount);
            }
            catch (InterruptedException e)
            {
                log.warn("Unable to sleep thread:" + e.getMessage());
                return status;
            }
        }
        return status;
    }

    /**
     * These accessors only feed the restart message map; executeTask never sets them.
     */
    public Long getOtmmJobId()
    {
        return otmmJobId;
    }

    public void setOtmmJobId(Long otmmJobId)
    {
        this.otmmJobId = otmmJobId;
    }

    public String getJobName()
    {
        return jobName;
    }

    public void setJobName(String jobName)
    {
        this.jobName = jobName;
    }

    public String getParentJobName()
    {
        return parentJobName;
    }

    public void setParentJobName(String parentJobName)
    {
        this.parentJobName = parentJobName;
    }

    public Long getSubJobId()
    {
        return subJobId;
    }

    public void setSubJobId(Long subJobId)
    {
        this.subJobId = subJobId;
    }
}

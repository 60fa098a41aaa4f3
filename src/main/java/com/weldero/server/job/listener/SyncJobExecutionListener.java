/*
 * Spring Batch listener that, after any job end except STOPPED, writes the sync status into
 * OTMM_EXT_COLL_WS_SYNC_STATUS for the job's workspace and otmmJobId. For jobs flagged
 * isRetrieveExternalAssetsJob, it also merges the per-file workspace status into the parent job's
 * stored context. Status and workspace id come from the execution context and the job id from the
 * job parameters. The parent is found by reading JOB_INSTANCE_ID for parentJobId from OTMM_JOBS,
 * and its context is then loaded, merged and saved back through DefaultJobPluginServiceImpl.
 * beforeJob does nothing.
 */
package com.weldero.server.job.listener;

import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.job.JobContext;
import com.weldero.job.context.MapContextWrapper;
import com.weldero.server.job.factory.BeanFactory;
import com.weldero.server.job.service.DefaultJobPluginServiceImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;

public class SyncJobExecutionListener implements JobExecutionListener {
	
	private static final Log log= LogFactory.getLog (SyncJobExecutionListener.class);
	
	public void afterJob(JobExecution jobExecution)
	{
		log.trace(">>afterJob");
		
		if(jobExecution.getStatus() != BatchStatus.STOPPED) {
			Connection connection = null;
	        PreparedStatement stmt = null;
			// One data source serves both the JdbcTemplate update and the raw JDBC lookup of the
			// parent instance.
			DataSource dataSource = (DataSource) BeanFactory.getInstance().getBean("dataSource");
			JdbcTemplate simpleJdbcTemplate = new JdbcTemplate(dataSource);
			ExecutionContext executionContext = jobExecution.getExecutionContext();
			// Declared final so the anonymous setter below can capture it.
			final Object syncStatus = executionContext.get("syncStatus");
			final String workspaceId = (String)jobExecution.getExecutionContext().get("workspaceId");
			JobParameters jobParameters = jobExecution.getJobParameters();
			final Long otmmJobId = jobParameters.getLong("otmmJobId");
			String query = "UPDATE OTMM_EXT_COLL_WS_SYNC_STATUS SET STATUS = ? WHERE WORKSPACE_ID = ? AND JOB_ID = ?";
			// Updates only an existing row; if no row matches the workspace and job id, nothing is
			// written and no row is inserted.
			simpleJdbcTemplate.update(query, new PreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement ps) throws SQLException {
					// A missing status is recorded as FAILED, otherwise the stored object's
					// toString is written.
					if(syncStatus == null) {
						ps.setString(1, "FAILED");
					} else {
						ps.setString(1, syncStatus.toString());
					}
					ps.setString(2, workspaceId);
					ps.setLong(3, otmmJobId);
				}
			});
			
			//Obtain the parent job id for this job
			Boolean isRetrieveExternalAssetsJob = (Boolean)jobExecution.getExecutionContext().get("isRetrieveExternalAssetsJob");
			// Only the presence of the flag is checked, so a stored false also enters the merge
			// branch.
			if(isRetrieveExternalAssetsJob != null) {
				MapContextWrapper<String> workspaceFilesStatus = (MapContextWrapper<String>)jobExecution.getExecutionContext().get("workspaceFilesStatus");
				if(workspaceFilesStatus != null && workspaceFilesStatus.getMapData() != null) {
					try {
						Long parentJobId = (Long)jobExecution.getExecutionContext().getLong("parentJobId");
						// A parent id of 0 is treated the same as no parent.
						if(parentJobId != null && parentJobId != 0) {
				            connection = dataSource.getConnection();
				            stmt = connection.prepareStatement("SELECT JOB_INSTANCE_ID FROM OTMM_JOBS WHERE JOB_ID = ?");
				            stmt.setLong(1, parentJobId);
				            ResultSet rs = stmt.executeQuery();
				            Long parentJobInstanceId = null;
				            // If several rows match, the last one wins; a SQL NULL reads as 0 per
				            // JDBC and is then skipped below.
				            while (rs.next()){
				            	parentJobInstanceId = rs.getLong(1);
				            }
				            if(parentJobInstanceId != null && parentJobInstanceId != 0) {
					            //Update parent job context for workspace files status.
								DefaultJobPluginServiceImpl defaultJobPluginServiceImpl = new DefaultJobPluginServiceImpl();
								JobContext jobContext = defaultJobPluginServiceImpl.retrieveJobContext(parentJobInstanceId);
								if(jobContext != null && jobContext.getData() != null) {
									// Child entries overwrite parent entries with the same key,
									// and parent-only keys are kept: parent {a:OK, b:FAILED}
									// merged with child {b:OK, c:OK} gives {a:OK, b:OK, c:OK}.
									MapContextWrapper<String> mapContextWrapper = jobContext.getData()!= null?(MapContextWrapper<String>)jobContext.getData().get("workspaceFilesStatus"):null;
									if(mapContextWrapper == null) {
										// With no existing parent map, the child's wrapper object
										// itself is stored.
										jobContext.getData().put("workspaceFilesStatus",workspaceFilesStatus);
									} else {
										for(String key : workspaceFilesStatus.getMapData().keySet()) {
											mapContextWrapper.getMapData().put(key, workspaceFilesStatus.getMapData().get(key));
										}
										jobContext.getData().put("workspaceFilesStatus",mapContextWrapper);
									}
									// Saved only when a parent context was found; otherwise the
									// child's file statuses are not propagated.
									defaultJobPluginServiceImpl.saveJobContext(parentJobInstanceId, jobContext);
								}
				            }
						}
					} catch (SQLException e) {
						log.error("An error occurred while saving workspace files status into job context.", e);
					} catch (BaseTeamsException e) {
						log.error("An error occurred while saving workspace files status into job context.", e);
					} finally {
	                    // Closing the statement also closes its result set under JDBC, and the
	                    // statement is closed before the connection.
	                    if(stmt != null) {
							try {
								stmt.close();
							} catch (SQLException e) {
								log.error(e);
							}
						}	                    	
	                    if(connection != null){
							try {
								connection.close();
							} catch (SQLException e) {
								log.error(e);
							}
	                    }
					}
				}

			}
		}
		log.trace("<<afterJob");
	}
	
	@Override
	public void beforeJob(JobExecution jobExecution) {
		log.trace(">>beforeJob()");
		log.trace("<<beforeJob()");
	}

}

/*
 * Records that an asset's deep zoom view was just used by setting its last accessed time to now.
 * The update uses its own connection from the CommonDS data source, found through JNDI, not the
 * request's storage context. Failures are only logged, so the task always returns an empty result.
 */
package com.weldero.server.deepzoom.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.deepzoom.entity.DeepZoomStorageManager;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeepZoomAccessTrackingTask extends TeamsTask<Void> {
	
	private static final Log log = LogFactory.getLog(DeepZoomAccessTrackingTask.class);
	
	private AssetIdentifier assetId;
	
	/**
	 * assetId must be non-null; validateRequestAndParameters rejects a null value before
	 * executeTask runs.
	 */
	public DeepZoomAccessTrackingTask(AssetIdentifier assetId) {
		this.assetId = assetId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("assetId",  assetId);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>executeTask()");
		
		InitialContext context = null;
		Connection connection = null;
		try {
			// The JNDI name is the local datasource prefix followed by "/jdbc/CommonDS".
			String datasource = JNDIConstants.DATASOURCE_JNDI_LOCAL_PREFIX + "/jdbc/CommonDS";
			context = new InitialContext();
			DataSource ds = (DataSource) context.lookup(datasource);
			connection = ds.getConnection();
			
			log.debug("Updating deep zoom last accessed date. Asset id - "+assetId.asString());
			DeepZoomStorageManager.getInstance().updateDeepZoomLastAccessedTime(assetId, connection);
		} catch (Throwable e) {
			log.error("An error occurred while updating deep zoom last accessed date.", e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
			if (context != null) {
				try {
					context.close();
				} catch (NamingException e) {
					log.error(e);
				}
			}
		}
		
		log.trace("<<executeTask()");
		
		return new TaskResult<Void>();
	}

}

/*
 * Builds an AnalyticsReportingConfiguration by reading every stored analytics configuration entry
 * and copying each recognised entry's value into the matching setter. The tenant id is fetched
 * first through RetrieveTenantIdTask, which needs this task's request and session, so executeTask
 * stores them in fields before calling getTenantId. Names are matched case-sensitively. The mode
 * and custom-metadata entries become booleans, and the port string becomes an int with a fallback
 * value. The filled object is returned as the task result.
 */
package com.eldanex.server.analytics.task;

import com.eldanex.analytics.AnalyticsConstants;
import com.eldanex.analytics.AnalyticsReportingConfiguration;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.analytics.entity.AnalyticsConfigurationDataEntity;
import com.eldanex.server.analytics.entity.AnalyticsConfigurationStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAnalyticsReportingConfigurationTask extends TeamsTask<AnalyticsReportingConfiguration> {

	private static final Log log = LogFactory.getLog(RetrieveAnalyticsReportingConfigurationTask.class);
	/**
	 * Set at the start of executeTask and read by getTenantId, so getTenantId only works after
	 * executeTask has assigned them; they keep the request and session of the most recent call.
	 */
	private TaskRequest _request = null;
	private SecuritySession _session = null;

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {}

	@Override
	protected TaskResult<AnalyticsReportingConfiguration> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		AnalyticsReportingConfiguration daConfig = new AnalyticsReportingConfiguration();
		log.trace(">>>ExecuteTask. RetrieveAnalyticsReportingConfigurationTask");
		_request = request;
		_session = session;
		
		String tenantId = getTenantId();
		daConfig.setTenantId(tenantId);
		// Each entry is a name/value pair, and entries whose name matches none of the branches
		// below are ignored. If a name appears twice, the later entry's value wins because its
		// setter is called again.
		List<AnalyticsConfigurationDataEntity> configEntityList = AnalyticsConfigurationStorageManager.getInstance().retrieveAll(request.getStorageContext());

		for (AnalyticsConfigurationDataEntity entity : configEntityList) {
			String name = entity.getName();
			if (name == null){
				continue;
			}
			// compareTo returning zero is an exact, case-sensitive match, so a stored name that
			// differs only in letter case falls through every branch.
			if (name.compareTo(AnalyticsConstants.IHUB_SERVER_CONFIG) == 0){
				daConfig.setIhubUrl(entity.getValue());
			} else if (name.compareTo(AnalyticsConstants.SYS_ANALYTICS_DASHBOARD_CONFIG) == 0){
				daConfig.setSystemAnalyticsDashboard(entity.getValue());
			} else if (name.compareTo(AnalyticsConstants.ASSET_DETAILS_REPORT_CONFIG) == 0){
				daConfig.setAssetDetailsReport(entity.getValue());
			} else if (name.compareTo(AnalyticsConstants.DATA_COLLECTOR_HOST_CONFIG) == 0){
				daConfig.setDataCollectorHostname(entity.getValue());
			} else if (name.compareTo(AnalyticsConstants.DATA_COLLECTOR_MODE_CONFIG) == 0){
				String mode = entity.getValue();
				// If the value is null or not ON, default to disabled.
				// Otherwise, it is ON, so enable data collection.
				if (mode == null || mode.compareToIgnoreCase("ON") != 0){
					daConfig.disable();
				} else {
					daConfig.enable();
				}
			} else if (name.compareTo(AnalyticsConstants.DATA_COLLECTOR_PORT_CONFIG) == 0){
				String portStr = entity.getValue();
				// Any value that Integer.parseInt rejects throws NumberFormatException and leaves
				// 9092, including null, an empty string or text such as "abc"; "8080" gives 8080.
				// Values that still parse, such as "-1", are passed on unchanged.
				int dcPort = 9092;
				try {
					dcPort = Integer.parseInt(portStr);	
				} catch (NumberFormatException e) {
					log.warn("Invalid port number specified.  Using default 9092.");
					dcPort = 9092;
				}
				daConfig.setDataCollectorPort(dcPort);
			} else if (name.compareTo(AnalyticsConstants.DATA_AGENT_CUSTOM_METADATA_ONLY) == 0){
				String mode = entity.getValue();
				// A value other than ON means all metadata is collected.
				// A missing value or ON means custom metadata only.
				if (mode != null && mode.compareToIgnoreCase("ON") != 0){
					daConfig.setCustomMetadataOnly(false);
				} else {
					daConfig.setCustomMetadataOnly(true);
				}
			}
		}

		TaskResult<AnalyticsReportingConfiguration> result = new TaskResult<AnalyticsReportingConfiguration>();
		result.setResultObject(daConfig);
		log.trace("<<<ExecuteTask. RetrieveAnalyticsReportingConfigurationTask");
		return result;
	}

	/**
	 * This method retrieves and returns the tenant id from the database.
	 * @return The tenant id for this installation or null if it cannot be determined.
	 * @throws BaseTeamsException
	 */
	private String getTenantId() throws BaseTeamsException{
		// A nested task run with this task's request and session; its result object is the first
		// TENANT_ID value that RetrieveTenantIdTask reads.
		RetrieveTenantIdTask task = new RetrieveTenantIdTask();
		TaskResult<String> result = task.execute(_request, _session);
		return result.getResultObject();
	}

}

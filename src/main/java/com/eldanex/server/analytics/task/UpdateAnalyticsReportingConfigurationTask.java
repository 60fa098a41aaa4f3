/*
 * Saves an AnalyticsReportingConfiguration in several steps. It loads every stored configuration
 * entry, overwrites the values that differ from the supplied configuration, writes the list back,
 * and then updates the tenant id through UpdateTenantIdTask. The _clearCache flag is raised while
 * entries are compared, and again when the tenant update reports a change. Only then is a clear of
 * the data agent settings cache category broadcast. Validation runs before executeTask and checks
 * the data collector host and port only when analytics is enabled.
 */
package com.eldanex.server.analytics.task;

import com.eldanex.analytics.AnalyticsConstants;
import com.eldanex.analytics.AnalyticsReportingConfiguration;
import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.analytics.entity.AnalyticsConfigurationDataEntity;
import com.eldanex.server.analytics.entity.AnalyticsConfigurationStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateAnalyticsReportingConfigurationTask extends TeamsTask<Boolean> {

	private static final Log log = LogFactory.getLog(UpdateDataAgentConfigurationTask.class);
	private AnalyticsReportingConfiguration _config;
	/**
	 * createConfigurationEntityList sets this to true when the host, port or mode entry changes,
	 * and executeTask sets it when the tenant id changes. Changes to the URL, report, dashboard or
	 * custom-metadata entries leave it unchanged.
	 */
	private boolean _clearCache = false;
	
	public UpdateAnalyticsReportingConfigurationTask(AnalyticsReportingConfiguration config) {
		_config = config;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Analytics Configuration", _config);
		if (_config.isEnabled()){
			// Only validate the Data Collector parameters when analytics is enabled.
			String dcHost = _config.getDataCollectorHostname();
			int dcPort = _config.getDataCollectorPort();
			super.assertParameterNotNull("Data Collector Hostname", dcHost);
			// The null check comes first so that isEmpty is never reached with a null host. The
			// port only has to be positive: 0 and -1 fail, and 70000 passes.
			super.assertParameter("Data Collector Hostname", !dcHost.isEmpty(), "Invalid Data Collector hostname provided.");
			super.assertParameter("Data Collector port", (dcPort > 0), "Invalid Data Collector port number provided.");
		}
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask. UpdateAnalyticsReportingConfigurationTask");

		// Read-modify-write: the list holds every stored entry, changed or not, and the whole list
		// is passed to update.
		List<AnalyticsConfigurationDataEntity> entityList = createConfigurationEntityList(request);
		AnalyticsConfigurationStorageManager.getInstance().update(entityList, request.getStorageContext());
		
		// The tenant update runs on every call, even when the value is unchanged. Whether anything
		// changed is taken from UpdateTenantIdTask's boolean result.
		if (updateTenantId(request, session)){
			_clearCache = true;
		}
		
		if (_clearCache){
			clearCache();
		}
		
		// The result is always true when no exception was thrown; failures surface only as
		// BaseTeamsException.
		TaskResult<Boolean> result = ContainerUtils.createTaskResult(true);
		log.trace("<<<ExecuteTask. UpdateAnalyticsReportingConfigurationTask");
		return result;
	}

	private void clearCache() throws BaseTeamsException {
		// Only the ANALYTICS_DATA_AGENT_SETTINGS category is named, and the clear is sent through
		// the broadcast helper on the server cache topic.
		CacheManagerBroadcastHelper cachemanagerbroadcasthelper = new CacheManagerBroadcastHelper(CacheConstants.CACHE_TOPIC_SERVER, new String[] {
			"ANALYTICS_DATA_AGENT_SETTINGS"
		});

		cachemanagerbroadcasthelper.clearRemoteCacheCategories();
	}

	private List<AnalyticsConfigurationDataEntity> createConfigurationEntityList(
			TaskRequest request) throws BaseTeamsException {
		List<AnalyticsConfigurationDataEntity> entityList = AnalyticsConfigurationStorageManager.getInstance().retrieveAll(request.getStorageContext());

		for (AnalyticsConfigurationDataEntity entity : entityList) {
			String name = entity.getName();
			if (name == null){
				continue;
			}
			String value = entity.getValue();
			
			// Names here are matched ignoring letter case, unlike the exact match used when the
			// configuration is read.
			if (entity.getName().compareToIgnoreCase(AnalyticsConstants.DATA_COLLECTOR_HOST_CONFIG) == 0){
				String host = _config.getDataCollectorHostname();
				if ( valuesDiffer(value, host) ){
					entity.setValue(host);
					_clearCache = true;
				}
			} else if (entity.getName().compareToIgnoreCase(AnalyticsConstants.DATA_COLLECTOR_PORT_CONFIG) == 0){
				// The port is compared as text, so 9092 becomes "9092" and a stored "09092" counts
				// as different and is rewritten. When analytics is disabled the port is not
				// validated, so a port of 0 is written as "0".
				String port = String.valueOf(_config.getDataCollectorPort());
				if ( valuesDiffer(value, port) ){
					entity.setValue(port);
					_clearCache = true;
				}
			} else if (entity.getName().compareToIgnoreCase(AnalyticsConstants.DATA_COLLECTOR_MODE_CONFIG) == 0){
				// A stored "on" with the configuration enabled is no change. A stored null or any
				// other text, such as "yes", counts as a difference and is replaced by ON or OFF.
				if (booleanValuesDiffer(value, _config.isEnabled()) ){
					if (_config.isEnabled()){
						entity.setValue("ON");
					} else {
						entity.setValue("OFF");
					}
					_clearCache = true;
				}
			} else if (entity.getName().compareToIgnoreCase(AnalyticsConstants.IHUB_SERVER_CONFIG) == 0){
				String url = _config.getIhubUrl();
				if ( valuesDiffer(value, url) ){
					entity.setValue(url);
				}
			} else if (entity.getName().compareToIgnoreCase(AnalyticsConstants.ASSET_DETAILS_REPORT_CONFIG) == 0){
				String report = _config.getAssetDetailsReport();
				if ( valuesDiffer(value, report) ){
					entity.setValue(report);
				}
			} else if (entity.getName().compareToIgnoreCase(AnalyticsConstants.SYS_ANALYTICS_DASHBOARD_CONFIG) == 0){
				String dash = _config.getSystemAnalyticsDashboard();
				if ( valuesDiffer(value, dash) ){
					entity.setValue(dash);
				}
			} else if (entity.getName().compareToIgnoreCase(AnalyticsConstants.DATA_AGENT_CUSTOM_METADATA_ONLY) == 0){
				// Uses the same ON/OFF comparison as the mode entry, but a change here does not
				// set _clearCache.
				if (booleanValuesDiffer(value, _config.isCustomMetadataOnly()) ){
					if (_config.isCustomMetadataOnly()){
						entity.setValue("ON");
					} else {
						entity.setValue("OFF");
					}
				}
			}
		}
		return entityList;
	}

	private boolean updateTenantId(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		String newTenantId = _config.getTenantId();
		
		boolean tenantIdUpdated = false;
		UpdateTenantIdTask task = new UpdateTenantIdTask(newTenantId);
		TaskResult<Boolean> result = task.execute(request, session);
		tenantIdUpdated = result.getResultObject().booleanValue();
		return tenantIdUpdated;
	}

	/**
	 * This method determines if the given value differs or varies from the given boolean value.  It is
	 * assumed that a boolean value of 'true' corresponds with 'ON' and 'false' with 'OFF'.
	 * @param value1 An ON/OFF string value.
	 * @param onOff A boolean corresponding to an ON/OFF value.
	 * @return True if the values differ, false otherwise.
	 */
	private boolean booleanValuesDiffer(String value1, boolean onOff) {
		boolean noDifference = false;
		boolean differ = true;

		// Returns false only when the text equals ON for true or OFF for false, ignoring letter
		// case. Null always differs, and so does any other text, such as "1" paired with true.
		if (value1 != null && ((onOff && value1.compareToIgnoreCase("ON") == 0) || (!onOff && value1.compareToIgnoreCase("OFF") == 0))){
			return noDifference;
		} else {
			return differ;
		}
	}

	/**
	 * This method determines if the two given values are different or differ.
	 * @return True if the values are different, false otherwise.
	 */
	private boolean valuesDiffer(String value1, String value2) {
		boolean noDifference = false;
		boolean differ = true;
		
		// Two nulls match and exactly one null differs; otherwise the comparison is exact and
		// case-sensitive, so "Host" and "host" differ.
		if (value1 == null && value2 == null){
			return noDifference;
		} else if ((value1 != null && value2 == null) || (value1 == null && value2 != null)){
			return differ;
		} else if (value1.compareTo(value2) == 0){
			return noDifference;
		} else {
			return differ;
		}
	}

}

/*
 * Looks up a named report on the external Magellan reports API and keeps the file-list responses
 * in a cached map keyed by report name. A cache hit is returned directly. On a miss, and only when
 * the MAGELLAN_REPORTS_ENABLED setting is true, the API URL and base location settings are read,
 * an auth token is fetched, and a file search is run for the constructed location. Only responses
 * with a positive total count are added to the map, and the map is written back to the cache on
 * every call.
 */
package com.eldanex.server.reports.task;

import com.amazonaws.util.StringUtils;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reports.util.ReportsUtil;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.weldero.reports.wrapper.MagellanFileListResponse;
import com.weldero.reports.wrapper.MagellanLoginResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.message.BasicNameValuePair;

public class RetrieveReportFromLocationTask extends TeamsTask<MagellanFileListResponse> {
	private static final Log log = LogFactory.getLog(RetrieveReportFromLocationTask.class);
	/**
	 * When null or empty, no lookup is made and the result object is null.
	 */
	private String _reportName = null;

	public RetrieveReportFromLocationTask(String reportName) {
		this._reportName = reportName;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

	}

	@Override
	protected TaskResult<MagellanFileListResponse> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>executeTask()");
		MagellanFileListResponse magellanFileListResponse = null;
		MagellanFileListResponse cachedResponse = null;

		// The same map is shared across calls through CacheManager, held under
		// "MAGELLAN_REPORT_INFO" as both region and key. The cast is unchecked, so the map is
		// assumed to hold only responses.
		Map<String, MagellanFileListResponse> cachedMagFileList = (Map<String, MagellanFileListResponse>) CacheManager
				.getInstance().getCachedObject("MAGELLAN_REPORT_INFO", "MAGELLAN_REPORT_INFO");
		if (!StringUtils.isNullOrEmpty(_reportName)) {

			// The map is created here when absent, so the put below and the write-back at the end
			// have a map to work with.
			if (cachedMagFileList == null) {
				cachedMagFileList = new HashMap<String, MagellanFileListResponse>();
			}
			cachedResponse = cachedMagFileList.get(_reportName);

			// A hit skips the enabled check, so a report cached earlier is still returned after
			// the feature is turned off.
			if (cachedResponse != null) {
				magellanFileListResponse = cachedResponse;
			} else {
				String biReportsEnabled = SystemSettingTaskHelper.getStringSystemSetting("REPORT", "CONFIG",
						"MAGELLAN_REPORTS_ENABLED", "false");
				// The comparison ignores case, so "True" also enables lookups. Any other value
				// leaves the result null and raises no error.
				if (biReportsEnabled.equalsIgnoreCase("TRUE")) {

					String biReportsApiUrl = SystemSettingTaskHelper.getStringSystemSetting("REPORT", "CONFIG",
							"MAGELLAN_REPORTS_API_URL", null);
					if (biReportsApiUrl == null) {
						throw new BaseTeamsException("message.error.reports.configuration-value-not-set",
								"Configuration setting is not proper : MAGELLAN_REPORTS_API_URL");
					}
					// Only one trailing slash is removed, e.g. "api/" becomes "api", so appending
					// "/files/search" later does not produce a double slash.
					biReportsApiUrl = biReportsApiUrl.endsWith("/")
							? biReportsApiUrl.substring(0, biReportsApiUrl.length() - 1) : biReportsApiUrl;
					// The token is requested before the base location is checked, so a missing
					// base location fails only after a login call has been made.
					MagellanLoginResponse magellanLoginResponse = ReportsUtil.getInstance().getApiAuthToken(biReportsApiUrl,
							request.getStorageContext(), session);

					String biReportsBaseLocation = SystemSettingTaskHelper.getStringSystemSetting("REPORT", "CONFIG",
							"MAGELLAN_REPORTS_BASE_LOCATION", null);
					if (biReportsBaseLocation == null) {
						throw new BaseTeamsException("message.error.reports.configuration-value-not-set",
								"Configuration setting is not proper : MAGELLAN_REPORTS_BASE_LOCATION");
					}
					biReportsBaseLocation = biReportsBaseLocation.endsWith("/")
							? biReportsBaseLocation.substring(0, biReportsBaseLocation.length() - 1) : biReportsBaseLocation;

					// A separator is put between the base location, without its trailing slash, and
					// the report name. For example "Shared/" or "Shared" plus "Sales" gives
					// "/Resources/Shared/Sales".
					String constructedReportLocation = "/Resources/" + biReportsBaseLocation + "/" + _reportName;

					magellanFileListResponse = checkForReports(magellanLoginResponse, biReportsApiUrl,
							constructedReportLocation);
					Integer totalCount = magellanFileListResponse != null ? magellanFileListResponse.getTotalCount() : null;
					// Null and empty results are not cached, so a report that is not found is
					// looked up again on the next call.
					if (totalCount != null && totalCount > 0) {
						cachedMagFileList.put(_reportName, magellanFileListResponse);
					}
				}
			}
		}
		// The map is written back even when nothing changed. With an empty name and no existing
		// cache, this stores an empty map.
		CacheManager.getInstance().setCachedObject("MAGELLAN_REPORT_INFO", "MAGELLAN_REPORT_INFO", cachedMagFileList);
		TaskResult<MagellanFileListResponse> result = new TaskResult<MagellanFileListResponse>();
		result.setResultObject(magellanFileListResponse);
		log.trace("<<executeTask()");
		return result;

	}

	/**
	 * The parameter named reportName receives the full constructed location, not the bare name.
	 */
	private MagellanFileListResponse checkForReports(MagellanLoginResponse magellanLoginResponse,
			String biReportsApiUrl, String reportName) throws BaseTeamsException {

		log.trace(">>checkForReports");
		MagellanFileListResponse magellanFileListResponse = null;
		try {
			// A failed login, or one without a token, returns null without calling the search API
			// and without an error.
			if (magellanLoginResponse != null && magellanLoginResponse.getError() == null
					&& magellanLoginResponse.getAuthToken() != null) {

				String apiAuthToken = magellanLoginResponse.getAuthToken();
				String apiUrl = biReportsApiUrl + "/files/search";

				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("authToken", apiAuthToken);
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(1);
				params.add(new BasicNameValuePair("name", reportName));

				magellanFileListResponse = (MagellanFileListResponse) ReportsUtil.getInstance().invokeMagellanApi(
						apiUrl, ReportsUtil.HttpRequestMethod.GET, headerMap, params,
						new TypeReference<MagellanFileListResponse>() {
						}, false, null, null);

			}
		} catch (Exception e) {
			magellanFileListResponse = null;
			// Any exception, including one already raised by invokeMagellanApi, is wrapped in a
			// new BaseTeamsException naming the location.
			throw new BaseTeamsException("Failed to fetch report details for : " + reportName, e.getMessage(), e);
		} finally {
			// Being in finally, the exit log is written on both the success and the failure path.
			log.info("<<checkForReports");
		}
		return magellanFileListResponse;
	}

}

/*
 * Retrieves every preference entry stored under a given component and key, and returns them as a
 * map keyed by PrefDataId. As a side effect, it copies qualifying entries into the preference
 * cache through TPrefJApi. Entries qualify when they are cacheable or public system configuration.
 * Entries already present in the cache for the same component, key and name are left alone.
 */
package com.eldanex.server.system.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.common.prefs.TPrefJApi;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.entity.SystemStorageManager;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveSystemSettingsUnderComponentTask extends TeamsTask<Map<PrefDataId, PrefData>> {
	private static final Log log = LogFactory.getLog(RetrieveSystemSettingsUnderComponentTask.class);
	/**
	 * Both component and key are set by the constructor and checked for null in
	 * validateRequestAndParameters.
	 */
	private String component;
	private String key;

	public RetrieveSystemSettingsUnderComponentTask(String component, String key) {
		this.component = component;
		this.key = key;
	}

	@Override
	protected TaskResult<Map<PrefDataId, PrefData>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug(">>RetrieveSystemSettingsUnderComponentTask");
		TaskResult<Map<PrefDataId, PrefData>> taskResult = new TaskResult<Map<PrefDataId, PrefData>>();
		Map<PrefDataId, PrefData> map = SystemStorageManager.getInstance().retrieveSystemSettingsUnderComponentTask(component, key, request.getStorageContext());
		// The result is set before the cache pass, so the caller gets the full map no matter which
		// entries are cached.
		taskResult.setResultObject(map);
		// A new TPrefJApi is created on each execution and is used only for the cache lookups and
		// inserts below.
		TPrefJApi prefJApi = new TPrefJApi();
		// A null or empty map skips the cache pass entirely; the result is still the map exactly
		// as returned, including null.
		if (map != null && !map.isEmpty()) {
			Collection<PrefData> prefDataCollection = map.values();
			for (PrefData prefData : prefDataCollection) {
				// Entries that are neither cacheable nor public configuration are only returned,
				// never cached.
				if (prefData.getCacheable() || prefData.getPublicSystemConfiguration()) {
					// An entry is added to the cache only when searchCache returns no
					// entry for its component, key and name.
					if (prefJApi.searchCache(prefData.getComponent(), prefData.getKey(), prefData.getName()) == null)
						prefJApi.addToCache(prefData);
				}
			}
		}
		log.debug("<<RetrieveSystemSettingsUnderComponentTask");
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("component", component);
		super.assertParameterNotNull("key", key);
	}
}

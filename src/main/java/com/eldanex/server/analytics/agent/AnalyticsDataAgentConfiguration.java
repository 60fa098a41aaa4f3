package com.eldanex.server.analytics.agent;

import com.eldanex.analytics.AnalyticsDataAgentInfo;
import com.eldanex.analytics.AnalyticsEvent;
import com.eldanex.analytics.AnalyticsMetadataField;
import com.eldanex.analytics.AnalyticsReportingConfiguration;
import com.eldanex.analytics.notifier.AnalyticsConfiguration;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.analytics.task.RetrieveAnalyticsReportingConfigurationTask;
import com.eldanex.server.analytics.task.RetrieveConfiguredEventsTask;
import com.eldanex.server.analytics.task.RetrieveConfiguredMetadataTask;
import com.eldanex.server.analytics.task.RetrieveDataAgentConfigurationTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.event.EventContext;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The AnalyticsDataAgentConfiguration class stores configuration information necessary for operation of the Analytics services
 */
public class AnalyticsDataAgentConfiguration extends AnalyticsConfiguration
{
	private static final Log log = LogFactory.getLog(AnalyticsDataAgentConfiguration.class);

	// Enum values used for caching
	private enum cacheType {  EVENT, METADATA, INFO, ALL };

	// Singleton instance
	private static final AnalyticsDataAgentConfiguration _instance = new AnalyticsDataAgentConfiguration();

	// True if object has been initialized with configuration data
	private boolean _init        = false;
	
	// =======================================================================================================
	//                    PUBLIC METHODS
	// =======================================================================================================
	
	/**
	 * Returns the singleton instance of this object
	 * 
	 * @return Instance
	 */
	public static AnalyticsDataAgentConfiguration getInstance() {
		// Returns the eagerly created instance; callers must still call initialize() before
		// relying on any configuration data.
		return _instance;
	}

	/**
	 * Loads settings, data collector info, metadata fields and events, builds the lookup sets,
	 * then caches all of them. Synchronized with the _init guard, so concurrent callers load only
	 * once. On failure _init stays false and the exception is rethrown, so a later call retries
	 * the full load.
	 */
	public synchronized void initialize() throws BaseTeamsException {

		// Call only if not already done
		if (_init)	return;

		log.info("Initialize DataAgentConfiguration");

		// Standard setup
		EventContext ctxt = new EventContext();
		// One request is shared by all four retrievals so they run on the same storage context,
		// which the finally block closes.
		TaskRequest request = ctxt.getTaskRequest();
		try 
		{
			// Populate singleton data
			setConfigSettings(request, ctxt.getInternalSecuritySession());
			// Runs after setConfigSettings; whatever getTenantId() reads is only taken at this
			// point.
			setInfo          (request, ctxt.getInternalSecuritySession());
			setFieldList     (request, ctxt.getInternalSecuritySession());
			setEventList     (request, ctxt.getInternalSecuritySession());

			// Generate lookup sets from setting data
			generateLookupSets();
			
			// Save to caches
			initializeCaches(cacheType.ALL);

			// Set only after every step succeeds, so a partial load is never marked as
			// initialized.
			_init = true;
		}
		catch (BaseTeamsException bte) {
			log.error("ERROR initializing Data Agent configuration", bte);
			// Rethrown after logging so the caller (the notifier constructor) fails instead of
			// running with incomplete configuration.
			throw bte;
		}
		finally
		{
			closeStorageContext(request);
		}
    }

	/**
	 * Closes the request's storage context if one has been opened. A failure while closing is only
	 * logged, so it never hides the outcome of the load or a pending BaseTeamsException.
	 */
	private void closeStorageContext(TaskRequest request)
	{
		if ((request != null) && (request.getStorageContext() != null))
		{
			try
			{
				request.getStorageContext().close();
			}
			catch (BaseTeamsException e1)
			{
				log.warn("An error occurred while closing connections.");
				LogUtils.logException(e1, null, false);
			}
		}
	}


	/**
	 * Refreshes data agent configuration
	 */
	public boolean refreshDataAgent() {
		// Reloads only the settings and only when their cache entry is gone; returns true if a
		// reload was attempted, even if it then failed.
		return checkCachedDataCollectorConfiguration();
	}
	@Override
	public boolean containsEvent(TeamsIdentifier eventId) {
		// A missing cache entry (for example after eviction) triggers a reload of events before
		// the lookup. If the reload fails, the lookup uses the lists already held.
		if (!getCachedEvents()) refreshCaches(cacheType.EVENT);
		return super.containsEvent(eventId);
	}
	@Override
	public boolean containsMetadataField(String fieldId) {
		// Same lazy reload as for events, limited to the metadata field list.
		if (!getCachedMetadata()) refreshCaches(cacheType.METADATA);
		return super.containsMetadataField(fieldId);
	}

	// =======================================================================================================
	//                    PRIVATE METHODS
	// =======================================================================================================

	/**
	 * Retrieves and sets config settings from data collector configuration 
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	private void setConfigSettings(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		RetrieveAnalyticsReportingConfigurationTask task = new RetrieveAnalyticsReportingConfigurationTask();
		TaskResult<AnalyticsReportingConfiguration> result = task.execute(request, session);
		_config = result.getResultObject();
	}
	/**
	 * Retrieves and sets data collector info for this configuration
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	private void setInfo(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		RetrieveDataAgentConfigurationTask task = new RetrieveDataAgentConfigurationTask(getTenantId());
		TaskResult<AnalyticsDataAgentInfo> result = task.execute(request, session);
		_info = result.getResultObject();
	}
	/**
	 * Retrieves and sets metadata fields configured to be reported
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	private void setFieldList(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		// Retrieve list of configured metadata fields and use that list
		RetrieveConfiguredMetadataTask task = new RetrieveConfiguredMetadataTask();
		TaskResult<List<AnalyticsMetadataField>> result = task.execute(request, session);
		_fieldList = result.getResultObject();
	}
	/**
	 * Retrieves and sets event list configured to be reported
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	private void setEventList(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		// Retrieve list of configured events and use that list
		RetrieveConfiguredEventsTask task = new RetrieveConfiguredEventsTask();
		TaskResult<List<AnalyticsEvent>> result = task.execute(request, session);
		_eventList = result.getResultObject();
	}
	/**
	 * (Re-) Initializes Data Agent Events and Metadata lookup caches
	 * @param type - Flag specifying which cache needs to be refreshed; ALL = All
	 */
	private void initializeCaches(cacheType type) 
	{
		// Each entry is written only for its own type or ALL, so a partial refresh leaves the
		// other entries untouched.
		if ((type == cacheType.EVENT) || (type == cacheType.ALL))
			CacheManager.getInstance().setCachedObject("ANALYTICS_DATA_AGENT", "Analytics Events", _eventIdSet);

		if ((type == cacheType.METADATA) || (type == cacheType.ALL))
			CacheManager.getInstance().setCachedObject("ANALYTICS_DATA_AGENT", "Analytics Metadata", _fieldIdSet);

		if ((type == cacheType.INFO) || (type == cacheType.ALL))
			CacheManager.getInstance().setCachedObject("ANALYTICS_DATA_AGENT_SETTINGS", "Data Collector Info", _config);
	}
	/**
	 * Verifies validity of current data collector cached configuration  
	 * @return True if cache was refreshed, False if not
	 */
	private boolean checkCachedDataCollectorConfiguration() {
		// A null entry here means either nothing was ever cached or the entry has since been
		// evicted.
		AnalyticsReportingConfiguration cfg = (AnalyticsReportingConfiguration) 
		CacheManager.getInstance().getCachedObject("ANALYTICS_DATA_AGENT_SETTINGS", "Data Collector Info");

		// If settings are missing from cache, refresh them...
		if (cfg == null)
		{	
			refreshCaches(cacheType.INFO);
			return true;
		}
		// ...otherwise just return
		return false;
	}

	/**
	 * Checks whether the event configuration is cached
	 * @return True if events are cached, False if not
	 */
	private boolean getCachedEvents() {
		// Retrieve cached events from cache
		Set<TeamsIdentifier> eventIdSet = (Set<TeamsIdentifier>)
		CacheManager.getInstance().getCachedObject("ANALYTICS_DATA_AGENT", "Analytics Events");
		// Only presence is checked; the contents of the cached set are not compared with the
		// in-memory set.
		if (eventIdSet == null) return false;
		return true;
	}
	/**
	 * Checks whether the metadata configuration is cached
	 * @return True if metadata is cached, False if not
	 */
	private boolean getCachedMetadata() {
		// Retrieve cached metadata from cache
		Set<String> fieldIdSet = (Set<String>)
		CacheManager.getInstance().getCachedObject("ANALYTICS_DATA_AGENT", "Analytics Metadata");
		if (fieldIdSet == null) return false;
		return true;
	}
	
	/**
	 * Refresh current configuration data
	 * @param type - Type of cache to refresh
	 */
	private void refreshCaches(cacheType type) {
		// Like initialize(), this method closes the request's storage context when done.
		EventContext ctxt = new EventContext();
		TaskRequest request = ctxt.getTaskRequest();
		try {
			// Only the lists for the requested type are reloaded, but generateLookupSets() below
			// runs in every case.
			if ((type == cacheType.EVENT)    || (type == cacheType.ALL))
				setEventList     (request, ctxt.getInternalSecuritySession());
			if ((type == cacheType.METADATA) || (type == cacheType.ALL))
				setFieldList     (request, ctxt.getInternalSecuritySession());
			if ((type == cacheType.INFO)     || (type == cacheType.ALL))
				setConfigSettings(request, ctxt.getInternalSecuritySession());

			// Generate lookup sets from setting data
			generateLookupSets();

			// Save to caches
			initializeCaches(type);
		} catch (BaseTeamsException bte) {
			// Failures are logged and swallowed. The previous lists and sets stay in use and the
			// cache entry stays empty, so the next lookup tries again.
			log.warn("DATA AGENT: Unable to refresh data agent caches.  Using original lists.", bte);
		} finally {
			closeStorageContext(request);
		}
	}

	/**
	 * Private constructor for this singleton class
	 */
	private AnalyticsDataAgentConfiguration () {

	}

}

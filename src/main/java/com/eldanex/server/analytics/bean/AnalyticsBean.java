/*
 * Exposes analytics configuration reads and writes as a stateless session bean with local and
 * remote views. Every method follows one pattern: it builds a single task object with the given
 * arguments, runs it through the inherited executeTask with the caller's SecuritySession, and
 * returns the task's result object unchanged, or nothing for updates. The methods keep no instance
 * state, so they can be called in any order and on any pooled instance. Matching trace messages on
 * entry and exit bracket each task run.
 */
package com.eldanex.server.analytics.bean;

import com.eldanex.analytics.AnalyticsDataAgentInfo;
import com.eldanex.analytics.AnalyticsEvent;
import com.eldanex.analytics.AnalyticsMetadataField;
import com.eldanex.analytics.AnalyticsReportingConfiguration;
import com.eldanex.analytics.AnalyticsSession;
import com.eldanex.analytics.interfaces.AnalyticsService;
import com.eldanex.analytics.interfaces.AnalyticsServiceLocal;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.analytics.task.RetrieveAnalyticsReportingConfigurationTask;
import com.eldanex.server.analytics.task.RetrieveAnalyticsSessionTask;
import com.eldanex.server.analytics.task.RetrieveConfiguredEventsTask;
import com.eldanex.server.analytics.task.RetrieveConfiguredMetadataTask;
import com.eldanex.server.analytics.task.RetrieveDataAgentConfigurationTask;
import com.eldanex.server.analytics.task.RetrieveTenantIdTask;
import com.eldanex.server.analytics.task.UpdateAnalyticsReportingConfigurationTask;
import com.eldanex.server.analytics.task.UpdateConfiguredEventsTask;
import com.eldanex.server.analytics.task.UpdateConfiguredMetadataTask;
import com.eldanex.server.analytics.task.UpdateDataAgentConfigurationTask;
import com.eldanex.server.analytics.task.UpdateProcessedMetadataTask;
import com.eldanex.server.analytics.task.UpdateTenantIdTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Being stateless, the container may hand each call to a different pooled instance, so nothing
 * from one call may be kept in fields for the next; only the static logger is shared.
 */
@Stateless
@Local(value = {AnalyticsServiceLocal.class})
@Remote (value = {AnalyticsService.class})
@Resources({ 
// Each @Resource binds a component-environment name (the name attribute) to the global JNDI entry
// given in lookup, so code running in this bean can refer to the datasource, the JMS connection
// factory and the event destination by their local names.
@Resource(type = DataSource.class,        name = "jdbc/teamsdb",             lookup="java:jboss/jdbc/teamsdb"),
@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup="java:jboss/jms/JmsXA"),
@Resource(type = Destination.class,       name = "jms/eldanex/EventDest",    lookup="java:global/jms/TEAMS/events")
})
public class AnalyticsBean extends TeamsSessionBean {
	private static final Log log = LogFactory.getLog(AnalyticsBean.class);

	/**
	 * Retrieves the list of configured events
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<AnalyticsEvent> retrieveConfiguredEvents(boolean includeLegacyEvents, SecuritySession session) throws BaseTeamsException
	{
		// includeLegacyEvents goes to the task constructor unchanged; the list returned is exactly
		// the task's result object, and the raw List cast means its element type is not checked at
		// this point.
		List<AnalyticsEvent> eventList = null;
		log.trace(">>>retrieveConfiguredEvents");
		RetrieveConfiguredEventsTask task = new RetrieveConfiguredEventsTask(includeLegacyEvents);
		// The task runs under the caller's session, unlike AnalyticsDataAgentConfiguration, which
		// loads the same kind of data under an internal security session from an EventContext.
		TaskResult result = super.executeTask(task, session);
		eventList = (List)result.getResultObject();
		log.trace("<<<retrieveConfiguredEvents");
		return eventList;
	}
	/**
	 * Persists the updated list of events
	 * @param eventList
	 * @throws BaseTeamsException
	 */
	public void updateConfiguredEvents(List<AnalyticsEvent> eventList, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>updateConfiguredEvents");
		// The whole list is handed to the task in one call, so the caller supplies the complete
		// set of configured events it wants stored.
		UpdateConfiguredEventsTask task = new UpdateConfiguredEventsTask(eventList);
		super.executeTask(task, session);
		log.trace("<<<updateConfiguredEvents");
	}

	/**
	 * Retrieves the list of configured metadata fields
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<AnalyticsMetadataField> retrieveConfiguredMetadataFields(SecuritySession session) throws BaseTeamsException
	{
		List<AnalyticsMetadataField> fieldList = null;
		log.trace(">>>retrieveConfiguredMetadataFields");
		// This task is built with no arguments, unlike the events task, so there is no filter
		// option for metadata fields.
		RetrieveConfiguredMetadataTask task = new RetrieveConfiguredMetadataTask();
		TaskResult result = super.executeTask(task, session);
		fieldList = (List)result.getResultObject();
		log.trace("<<<retrieveConfiguredMetadataFields");
		return fieldList;
	}
	/**
	 * Persists the updated list of metadata fields
	 * @param fieldList
	 * @throws BaseTeamsException
	 */
	public void updateConfiguredMetadataFields(List<MetadataField> fieldList, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>updateConfiguredMetadataFields");
		// The update takes MetadataField entries while retrieveConfiguredMetadataFields returns
		// AnalyticsMetadataField entries, so a caller cannot pass the retrieved list straight back
		// without converting it.
		UpdateConfiguredMetadataTask task = new UpdateConfiguredMetadataTask(fieldList);
		super.executeTask(task, session);
		log.trace("<<<updateConfiguredMetadataFields");
	}

	/**
	 * Retrieves the current analytics reporting configuration
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public AnalyticsReportingConfiguration retrieveAnalyticsReportingConfiguration(SecuritySession session) throws BaseTeamsException
	{
		AnalyticsReportingConfiguration daConfig = null;
		log.trace(">>>retrieveAnalyticsReportingConfiguration");
		// The same task type is used by AnalyticsDataAgentConfiguration to fill its _config; here
		// it runs under the caller's session and the result is returned directly rather than
		// cached.
		RetrieveAnalyticsReportingConfigurationTask task = new RetrieveAnalyticsReportingConfigurationTask();
		TaskResult<AnalyticsReportingConfiguration> result = super.executeTask(task, session);
		daConfig = result.getResultObject();
		log.trace("<<<retrieveAnalyticsReportingConfiguration");
		return daConfig;
	}
	/**
	 * Persists the updated analytics reporting configuration
	 * @param config
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void updateAnalyticsReportingConfiguration(AnalyticsReportingConfiguration config, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>updateAnalyticsReportingConfiguration");
		// The configuration object is given to the task as a whole; any field the caller leaves
		// unset is passed along in that state.
		UpdateAnalyticsReportingConfigurationTask task = new UpdateAnalyticsReportingConfigurationTask(config);
		super.executeTask(task, session);
		log.trace("<<<updateAnalyticsReportingConfiguration");
	}

	/**
	 * Retrieves the current tenant ID
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public String retrieveTenantId(SecuritySession session) throws BaseTeamsException
	{
		String tenantId = null;
		log.trace(">>>retrieveTenantId");
		// The task takes no arguments, so the tenant ID read depends only on what the task and
		// session resolve.
		RetrieveTenantIdTask task = new RetrieveTenantIdTask();
		TaskResult<String> result = super.executeTask(task, session);
		tenantId = result.getResultObject();
		log.trace("<<<retrieveTenantId");
		return tenantId;
	}
	/**
	 * Persists the updated tenant ID
	 * @param newTenantId
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void updateTenantId(String newTenantId, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>updateTenantId");
		// The new ID string is passed to the task as given; retrieveTenantId reads it back through
		// a separate task.
		UpdateTenantIdTask task = new UpdateTenantIdTask(newTenantId);
		super.executeTask(task, session);
		log.trace("<<<updateTenantId");
	}

	/**
	 * Retrieves the current tenant-specific analytics DataAgent configuration
	 * @param tenantId
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public AnalyticsDataAgentInfo retrieveDataAgentConfiguration(String tenantId, SecuritySession session) throws BaseTeamsException
	{
		AnalyticsDataAgentInfo daConfig = null;
		log.trace(">>>retrieveDataAgentConfiguration");
		// The tenant ID comes from the caller, whereas AnalyticsDataAgentConfiguration.setInfo
		// builds the same task with getTenantId().
		RetrieveDataAgentConfigurationTask task = new RetrieveDataAgentConfigurationTask(tenantId);
		TaskResult<AnalyticsDataAgentInfo> result = super.executeTask(task, session);
		daConfig = result.getResultObject();
		log.trace("<<<retrieveDataAgentConfiguration");
		return daConfig;
	}
	/**
	 * Persists the updated DataAgent configuration
	 * @param info
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void updateDataAgentConfiguration(AnalyticsDataAgentInfo info, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>updateDataAgentConfiguration");
		// The info object is passed whole to the task, mirroring retrieveDataAgentConfiguration,
		// which returns the same AnalyticsDataAgentInfo type.
		UpdateDataAgentConfigurationTask task = new UpdateDataAgentConfigurationTask(info);
		super.executeTask(task, session);
		log.trace("<<<updateDataAgentConfiguration");
	}

	/**
	 * Retrieves the analytics session for the current user session
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public AnalyticsSession retrieveAnalyticsSession(SecuritySession session) throws BaseTeamsException
	{
		AnalyticsSession rptSession = null;
		// The trace messages for this method use the retrieveIhubAuthToken label rather than the
		// method name, so log searches for this call must use that label.
		log.trace(">>>retrieveIhubAuthToken");
		// The task takes no arguments, so the session it returns is derived from the
		// SecuritySession passed to executeTask.
		RetrieveAnalyticsSessionTask task = new RetrieveAnalyticsSessionTask();
		TaskResult<AnalyticsSession> result = super.executeTask(task, session);
		rptSession = result.getResultObject();
		log.trace("<<<retrieveIhubAuthToken");
		return rptSession;
	}


	/**
	 * Marks the list of fields as newly processed to prevent duplicate processing
	 * @param newlyProcessedFieldIdList
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void updateProcessedMetadataFields(List<TeamsIdentifier> newlyProcessedFieldIdList, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>updateProcessedMetadataFields");
		// Only field identifiers are sent, not full field objects; the list is handed to the task
		// as given.
		UpdateProcessedMetadataTask task = new UpdateProcessedMetadataTask(newlyProcessedFieldIdList);
		super.executeTask(task, session);
		log.trace("<<<updateProcessedMetadataFields");
	}
}

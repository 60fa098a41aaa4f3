/*
 * Exposes system-level queries and actions as a clustered stateless session bean with local and
 * remote views, each method building one task object and handing it to the inherited executeTask.
 * Reads that need no user, such as announcements, the administrator email address, the base server
 * URL, password rules and system details, run with a null session through the four-argument
 * overload with both flags false. Session-bound calls pass the caller's session through the
 * two-argument form. Each TaskResult is unwrapped with getResultObject, and no state is kept
 * between calls, so the methods can be called in any order.
 */
package com.eldanex.server.system.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.system.task.ClearCachesTask;
import com.eldanex.server.system.task.RetrieveAdministratorEmailAddressTask;
import com.eldanex.server.system.task.RetrieveAnnouncementsTask;
import com.eldanex.server.system.task.RetrieveBaseServerUrlTask;
import com.eldanex.server.system.task.RetrieveLocaleForUserTask;
import com.eldanex.server.system.task.RetrievePasswordRulesTask;
import com.eldanex.server.system.task.RetrievePublicSystemConfigurationTask;
import com.eldanex.server.system.task.RetrievePublicSystemSettingTask;
import com.eldanex.server.system.task.RetrieveSystemDetailsTask;
import com.eldanex.system.Announcement;
import com.eldanex.system.LocaleBundle;
import com.eldanex.system.PasswordRules;
import com.eldanex.system.interfaces.SystemService;
import com.eldanex.system.interfaces.SystemServiceLocal;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

/**
 * This is a bean that performs system-level tasks.
 */
@Stateless
@Local(SystemServiceLocal.class)
@Remote(SystemService.class)
@Resources({
    // The jdbc/teamsdb entry places the datasource in the bean's java:comp/env context under the
    // name StorageContext looks up when it opens a JDBC connection; the JMS connection factory and
    // event destination entries are declared alongside it.
    @Resource(type=javax.sql.DataSource.class, name="jdbc/teamsdb", mappedName="java:/jdbc/teamsdb"),
    @Resource(type=javax.jms.ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory", mappedName="java:/JmsXA"),
    @Resource(type=javax.jms.Destination.class, name="jms/eldanex/EventDest", mappedName="TEAMS/events")
})
@Clustered
public class SystemBean extends TeamsSessionBean {

    private static final Log log = LogFactory.getLog(SystemBean.class);

	/**
	 * Retrieves public settings from the system.
	 */
	public Map<PrefDataId, PrefData> retrievePublicSystemConfiguration(SecuritySession session) throws BaseTeamsException {
		// Any failure, checked or unchecked, including one thrown by the task, is logged at warn
		// level and rethrown as a BaseTeamsException with the settings-retrieval message key, so
		// callers see a single exception type.
		log.trace(">>>retrievePublicSystemConfiguration");
		Map<PrefDataId, PrefData> publicSettings = null;
		try {
			RetrievePublicSystemConfigurationTask task = new RetrievePublicSystemConfigurationTask();
			TaskResult<List<Announcement>> result = executeTask(task, session);
			publicSettings = (Map) result.getResultObject();
		} catch (Exception e) {
			log.warn("Error retrieving public settings:  " + e);
			throw new BaseTeamsException("message.error.system.settings.retrieval.failed", "Error retrieving public system settings", e);		
		}
		log.trace("<<<retrievePublicSystemConfiguration");
		return publicSettings;
	}

	/**
	 * Retrieves a public setting from the system. Session is optional.
	 */
	public PrefData retrievePublicSystemSetting(SecuritySession session, PrefDataId prefId) throws BaseTeamsException {
		log.trace(">>>retrievePublicSystemSetting");
		PrefData setting;
		try {
			RetrievePublicSystemSettingTask task = new RetrievePublicSystemSettingTask(prefId);
			TaskResult<PrefData> result;
			// With no session the task runs through the overload with both flags false, the same
			// form the session-less methods below use; with a session the two-argument form is
			// used.
			if (session == null) {
				result = executeTask(task, session, false, false);
			} else {
				result = executeTask(task, session);
			}
			setting = result.getResultObject();
		} catch (Exception e) {
			log.warn("Error retrieving public settings:  " + e);
			throw new BaseTeamsException("message.error.system.settings.retrieval.failed", "Error retrieving public system settings", e);
		}
		log.trace("<<<retrievePublicSystemSetting");
		return setting;
	}
	
	/**
	 * Retrieves the current announcements in the system.
	 * @return A List of Announcement objects.
	 */
	public List<Announcement> retrieveAnnouncements() throws BaseTeamsException {
		log.trace(">>>retrieveAnnouncements");
		List<Announcement> announcementList;
		try {
			RetrieveAnnouncementsTask task = new RetrieveAnnouncementsTask();
			TaskResult<List<Announcement>> result = executeTask(task, null, false, false);
			announcementList = result.getResultObject();
		} catch (Exception e) {
			log.warn("Error retrieving announcements:  " + e);
			throw new BaseTeamsException("message.error.system.announcements.retrieval.failed", "Error retrieving announcements", e);
		}
		log.trace("<<<retrieveAnnouncements");
		return announcementList;
	}
	
	// Runs the administrator-address task without a session and returns its string result; any
	// exception becomes a BaseTeamsException keyed to the email-address retrieval message.
	public String retrieveAdministratorEmailAddress() throws BaseTeamsException {
		log.trace(">>>retrieveAdministratorEmailAddress");
		String emailAddress;
		try {
			RetrieveAdministratorEmailAddressTask task = new RetrieveAdministratorEmailAddressTask();
			TaskResult<String> result = executeTask(task, null, false, false);
			emailAddress = result.getResultObject();
		} catch (Exception e) {
			log.warn("Error retrieving administrator email address:  " + e);
			throw new BaseTeamsException("message.error.administrator.email.address.retrieval.failed", 
					"Error retrieving administrator email address", e);
		}
		log.trace("<<<retrieveAdministratorEmailAddress");
		return emailAddress;
	}
	
	// Follows the same session-less pattern as the address lookup, returning the task's URL string
	// or wrapping any failure under the base-server-URL message key.
	public String retrieveBaseServerUrl() throws BaseTeamsException {
		log.trace(">>>retrieveBaseServerUrl");
		String url;
		try {
			RetrieveBaseServerUrlTask task = new RetrieveBaseServerUrlTask();
			TaskResult<String> result = executeTask(task, null, false, false);
			url = result.getResultObject();
		} catch (Exception e) {
			log.warn("Error retrieving base server URL:  " + e);
			throw new BaseTeamsException("message.error.base.server.url.retrieval.failed", "Error retrieving base server URL", e);
		}
		log.trace("<<<retrieveBaseServerUrl");
		return url;
	}
	
	// Uses the no-argument task constructor, while retrievePasswordRulesForUserPartition passes a
	// partition name; both use the same message key on failure, so only the trace markers tell
	// them apart in the log.
	public PasswordRules retrievePasswordRules() throws BaseTeamsException {
		log.trace(">>>retrievePasswordRules");
		PasswordRules rules;
		try {
			RetrievePasswordRulesTask task = new RetrievePasswordRulesTask();
			TaskResult<PasswordRules> result = executeTask(task, null, false, false);
			rules = result.getResultObject();
		} catch (Exception e) {
			log.warn("Error retrieving password rules:  " + e);
			throw new BaseTeamsException("message.error.password.rules.retrieval.failed", "Error retrieving password rules", e);
		}
		log.trace("<<<retrievePasswordRules");
		return rules;
	}

	/**
	 * Retrieves the password rules for a specific user partition.
	 */
	public PasswordRules retrievePasswordRulesForUserPartition(String userPartitionName) throws BaseTeamsException {
		log.trace(">>>retrievePasswordRulesForUserPartition");
		PasswordRules rules;
		try {
			// The partition name is handed to the task unchanged; the task decides how a null or
			// unknown name is resolved.
			RetrievePasswordRulesTask task = new RetrievePasswordRulesTask(userPartitionName);
			TaskResult<PasswordRules> result = executeTask(task, null, false, false);
			rules = result.getResultObject();
		} catch (Exception e) {
			log.warn("Error retrieving password rules:  " + e);
			throw new BaseTeamsException("message.error.password.rules.retrieval.failed", "Error retrieving password rules", e);
		}
		log.trace("<<<retrievePasswordRulesForUserPartition");
		return rules;
	}

	/**
	 * Retrieves the locale bundle for the specified user.
	 * @return the locale bundle for the user
	 */
	public LocaleBundle getLocaleBundleForUser(SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveSearchFiltersForUser()");
		// Unlike the methods above, this one has no try/catch: a BaseTeamsException from
		// executeTask reaches the caller as thrown, and the returned object is cast to
		// LocaleBundle.
		RetrieveLocaleForUserTask task = new RetrieveLocaleForUserTask();
		LocaleBundle localeBundle = (LocaleBundle) super.executeTask(task,
				session).getResultObject();

		log.trace("<<retrieveSearchFiltersForUser()");
		return localeBundle;
	}

	/**
	 * Clears the system caches.
	 */
	public void clearSystemCaches(SecuritySession session) throws BaseTeamsException {
		log.trace(">>clearSystemCaches()");
		ClearCachesTask task = new ClearCachesTask();
		// The task is run for its effect; the result object is fetched and discarded, and
		// exceptions propagate unwrapped.
		super.executeTask(task, session).getResultObject();
		log.trace("<<clearSystemCaches()");
	}
	
	// Runs without a session and without wrapping, so any BaseTeamsException from the task reaches
	// the caller directly; its markers are logged at debug rather than trace level.
	public Map<String, String> retrieveSystemDetails() throws BaseTeamsException {
	    log.debug(">>retrieveSystemDetails");
	    RetrieveSystemDetailsTask task = new RetrieveSystemDetailsTask();
        TaskResult<Map<String, String>> result = executeTask(task, null, false, false);
        log.debug("<<retrieveSystemDetails");
	    return result.getResultObject();
	}
}

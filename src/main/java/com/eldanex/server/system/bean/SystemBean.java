package com.eldanex.server.system.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.session.task.ServerLockTask;
import com.eldanex.server.system.task.AddOrUpdateSystemSettingTask;
import com.eldanex.server.system.task.AddorUpdateSystemSettingConfigurationGroupTask;
import com.eldanex.server.system.task.AddorUpdateSystemSettingsComponentTask;
import com.eldanex.server.system.task.ClearCachesTask;
import com.eldanex.server.system.task.DeleteSystemSettingsComponentByIdTask;
import com.eldanex.server.system.task.DeleteSystemSettingsComponentGroupByIdTask;
import com.eldanex.server.system.task.DeleteSystemSettingsTask;
import com.eldanex.server.system.task.RetrieveAdministratorEmailAddressTask;
import com.eldanex.server.system.task.RetrieveAllSystemSettingConfigurationGroupsTask;
import com.eldanex.server.system.task.RetrieveAnnouncementsTask;
import com.eldanex.server.system.task.RetrieveBaseServerUrlTask;
import com.eldanex.server.system.task.RetrieveCacheableSystemSettingsTask;
import com.eldanex.server.system.task.RetrieveIsUnicodeDatabaseTask;
import com.eldanex.server.system.task.RetrieveLocaleForUserTask;
import com.eldanex.server.system.task.RetrievePasswordRulesTask;
import com.eldanex.server.system.task.RetrievePublicSystemConfigurationTask;
import com.eldanex.server.system.task.RetrieveSystemDetailsTask;
import com.eldanex.server.system.task.RetrieveSystemSettingComponentsbyGroupIdTask;
import com.eldanex.server.system.task.RetrieveSystemSettingConfigurationGroupByIdTask;
import com.eldanex.server.system.task.RetrieveSystemSettingsByPrefDataIdTask;
import com.eldanex.server.system.task.RetrieveSystemSettingsComponentbyIdTask;
import com.eldanex.server.system.task.RetrieveSystemSettingsUnderComponentTask;
import com.eldanex.server.system.task.SearchSystemSettingsTask;
import com.eldanex.system.Announcement;
import com.eldanex.system.LocaleBundle;
import com.eldanex.system.PasswordRules;
import com.eldanex.system.SystemConfigurationData;
import com.eldanex.system.SystemSettingComponent;
import com.eldanex.system.SystemSettingConfigurationGroup;
import com.eldanex.system.SystemSettingsSearchResult;
import com.eldanex.system.interfaces.SystemService;
import com.eldanex.system.interfaces.SystemServiceLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
 * Stateless session bean for system settings and system configuration actions.
 *  
 */
@Stateless
@Local(SystemServiceLocal.class)
@Remote(SystemService.class)
@Resources({ 
		// The three resource entries bind logical names under this bean's component environment to
		// server JNDI entries: the database, a JMS connection factory and an event destination.
		// Code running under this bean looks resources up by the "name" value, so renaming one
		// breaks those lookups even if the "lookup" target stays the same.
		@Resource(
	        name = "jdbc/teamsdb",
	        type = javax.sql.DataSource.class,
	        lookup = "java:jboss/jdbc/teamsdb"),
	    @Resource(name="jms/eldanex/XAConnectionFactory",
	          type=javax.jms.ConnectionFactory.class,
	          lookup = "java:jboss/jms/JmsXA"),
	    @Resource(name="jms/eldanex/EventDest",
	          type=javax.jms.Destination.class,
	          lookup = "java:global/jms/TEAMS/events"),
})
public class SystemBean extends TeamsSessionBean {
	
	/** Logger */
    private static final Log log = LogFactory.getLog(SystemBean.class);

    
    
    /**
	 * Returns the map of public system settings.
     * @return Map of system preferences
     * @throws BaseTeamsException when there's an error.
	 */
	public Map<PrefDataId, PrefData> retrievePublicSystemConfiguration() throws BaseTeamsException {
		log.debug(">>>retrievePublicSystemConfiguration");
		Map<PrefDataId, PrefData> publicSettings = null;
		try {
			RetrievePublicSystemConfigurationTask task =
						 new RetrievePublicSystemConfigurationTask();
			// This runs with no session and both flags false, so callers need not be logged in.
			// Every failure, including a runtime exception from the task, becomes a
			// BaseTeamsException with the retrieval-failed message key.
			TaskResult<Map<PrefDataId, PrefData>>  result = executeTask(task, null,false, false);
			publicSettings = result.getResultObject();
		} catch (Exception e) {
			log.warn("Error retrieving public settings:  " + e);
			throw new BaseTeamsException("message.error.system.settings.retrieval.failed",
			                             "Error retrieving public system settings", e);	
		}
		log.debug("<<<retrievePublicSystemConfiguration");
		return(publicSettings);
	}
	

	  /**
	 * Retrieve the system setting for specified pref data.
	 * @param prefId the id of the pref data.
	 * @param session The session associated with the actions, or null to run without one.
	 * @return system setting for the specified pref data.
	 * @throws BaseTeamsException when there's an error.
	 */
	public PrefData retrieveSystemSettingsByPrefDataId(PrefDataId prefId, SecuritySession session) throws 
		BaseTeamsException {
		log.debug(">>>retrieveSystemSettingsByPrefDataId");
		PrefData setting = null;
		try {
			RetrieveSystemSettingsByPrefDataIdTask task = 
					new RetrieveSystemSettingsByPrefDataIdTask(prefId);
			TaskResult<PrefData> result;
			// A non-null session runs the task under that session with both flags true. A null
			// session runs it with no session and both flags false, the same call the public,
			// session-less retrievals make. Passing a session therefore changes how the task runs,
			// not only who runs it.
			if (session != null) {
				result =  executeTask(task, session, true, true);
			} else {
				result = executeTask(task, null,false, false);
			}
			setting = result.getResultObject();
		} catch (Exception e) {
			log.warn("Error retrieving system setting:  " + e);
			throw new BaseTeamsException("message.error.system.settings.retrieval.failed",
					                     "Error retrieving system setting", e);
		}
		log.debug("<<<retrieveSystemSettingsByPrefDataId");
		return(setting);
	}
	

	 /**
	 * Retrieve all system settings under the specified component/key level.
	 * @param component the name of the component.
	 * @param key the name of the key.
	 * @param session The session associated with the actions, or null to run without one.
	 * @return all system settings under the specified component/key level.
	 * @throws BaseTeamsException when there's an error.
	 */
	public Map<PrefDataId, PrefData> retrieveSystemSettingsUnderComponent(String component, 
					String key, SecuritySession session) throws 
					BaseTeamsException {
		log.debug(">>>retrieveSystemSettingsUnderComponent");
		Map<PrefDataId, PrefData> map = null;
		try {
			RetrieveSystemSettingsUnderComponentTask task = 
					new RetrieveSystemSettingsUnderComponentTask(component, key);
			TaskResult<Map<PrefDataId, PrefData>> result;
			// This uses the same session split as retrieveSystemSettingsByPrefDataId: a null
			// session selects the session-less call with both flags false.
			if (session != null) {
				result =  executeTask(task, session, true, true);
			}
			else {
				result =  executeTask(task, null,false, false);
			}
			map = result.getResultObject();
		}
		catch (Exception e) {
			// The exception is logged through its string form only, so the stack trace is kept
			// solely in the wrapped BaseTeamsException. The message text includes the component
			// and key, and null values appear there as "null".
			log.warn("Error retrieving all system settings under [component/key]:  "
					+ e);
			throw new BaseTeamsException("message.error.system.settings.retrieval.failed",
					"Error retrieving all system settings under[" + component
							+ "/" + key + "]:", e);
		}
		log.debug("<<<retrieveSystemSettingsUnderComponent");
		return(map);
		
	}
	
	/**
	 * Add a new system setting or update the value  of existing 
	 * system setting for the specified pref data.
	 * @param systemConfigurationData the object of SystemConfigurationData.
	 * @param session The session associated with the actions.
	 * @throws BaseTeamsException when there's an error.
	 */
	public void addOrUpdateSystemSetting(SystemConfigurationData systemConfigurationData,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>>addOrUpdateSystemSetting");
		AddOrUpdateSystemSettingTask task = 
			new AddOrUpdateSystemSettingTask(systemConfigurationData);
		//Create a task request
		TaskRequest taskRequest = new TaskRequest();
		// No try/catch surrounds this call, so task failures reach the caller as thrown, without
		// the retrieval-failed wrapping the read methods apply.
		executeTask(task, session,true, true);
		log.debug("<<<addOrUpdateSystemSetting");
	}

	/**
	 * Retrieve the cacheable system settings.
	 * @param session The session associated with the actions.
	 * @throws BaseTeamsException when there's an error.
	 */
	public Map<PrefDataId, PrefData> retrieveCacheableSystemSettings(SecuritySession session) 
																	throws BaseTeamsException {
		log.debug(">>>retrieveCacheableSystemSettings");
		Map<PrefDataId, PrefData> map = null;
		try{
			RetrieveCacheableSystemSettingsTask  task = 
				 new RetrieveCacheableSystemSettingsTask();
			// Unlike the other session methods, this one uses the two-argument executeTask
			// overload, so the flags come from that overload rather than from explicit true, true.
			// Switching it to the four-argument form could change how the task runs.
			TaskResult<Map<PrefDataId, PrefData>>  result = super.executeTask(task, session);
			map = result.getResultObject();
		}
		catch (Exception e) {
			log.warn("Error in retrieving cacheable system settings.");
			throw new BaseTeamsException("message.error.system.settings.retrieval.failed",
					"Error in retrieving cacheable system settings", e);
		}
		log.debug(">>>retrieveCacheableSystemSettings");
		return(map);
	}
	

	/**
	 * Public method returns a list of announcements.
	 * @return list of announcements.
	 * @throws BaseTeamsException when there's an error.
	 */
	public List<Announcement> retrieveAnnouncements() throws BaseTeamsException {
		log.trace(">>>retrieveAnnouncements");
		List<Announcement> announcementList = null;
		try {
			RetrieveAnnouncementsTask task = new RetrieveAnnouncementsTask();
			// Announcements are read without a session, so they can be fetched before login.
			// Failures use their own announcements message key.
			TaskResult<List<Announcement>> result = executeTask(task, null,false, false);
			announcementList = result.getResultObject();
		} catch (Exception e) {
			log.warn("Error retrieving announcements:  " + e);
			throw new BaseTeamsException("message.error.system.announcements.retrieval.failed",
					                     "Error retrieving announcements", e);			
		}
		log.trace("<<<retrieveAnnouncements");
		return(announcementList);
	}
	
	/**
	 * Public method returns the administrator's e-mail address.
	 * @return the administrator's e-mail address.
	 * @throws BaseTeamsException when there's an error.
	 */
	public String retrieveAdministratorEmailAddress() throws BaseTeamsException {
		log.trace(">>>retrieveAdministratorEmailAddress");
		String emailAddress = null;
		try {
			RetrieveAdministratorEmailAddressTask task = new RetrieveAdministratorEmailAddressTask();
			// This runs session-less, like the other public lookups, and wraps any failure in a
			// BaseTeamsException with a dedicated message key.
			TaskResult<String> result = executeTask(task, null,false, false);
			emailAddress = result.getResultObject();
		} catch (Exception e) {
			log.warn("Error retrieving administrator email address:  " + e);
			throw new BaseTeamsException("message.error.administrator.email.address.retrieval.failed",
					                     "Error retrieving administrator email address", e);			
		}
		log.trace("<<<retrieveAdministratorEmailAddress");
		return(emailAddress);
	}

	/**
	 * Public method returns the "base" URL for accessing the web-enabled facets of the server.
	 * @return the base URL for accessing the server.
	 * @throws BaseTeamsException when there's an error.
	 */
	public String retrieveBaseServerUrl() throws BaseTeamsException {
		log.trace(">>>retrieveBaseServerUrl");
		String url = null;
		try {
			RetrieveBaseServerUrlTask task = new RetrieveBaseServerUrlTask();
			// This also runs session-less. A null URL returned by the task is passed through to
			// the caller unchanged.
			TaskResult<String> result = executeTask(task, null,false, false);
			url = result.getResultObject();
		} catch (Exception e) {
			log.warn("Error retrieving base server URL:  " + e);
			throw new BaseTeamsException("message.error.base.server.url.retrieval.failed",
					                     "Error retrieving base server URL", e);			
		}
		log.trace("<<<retrieveBaseServerUrl");
		return(url);
	}
	
	/**
	 * Public method returns the password rules for the entire system.
	 * @return the password rules for the entire system.
	 * @throws BaseTeamsException when there's an error.
	 */
	public PasswordRules retrievePasswordRules() throws BaseTeamsException {
		log.trace(">>>retrievePasswordRules");
		PasswordRules rules = null;
		try {
			RetrievePasswordRulesTask task = new RetrievePasswordRulesTask();
			// System-wide rules are read without a session. The no-argument task constructor
			// selects them, as opposed to the partition variant below.
			TaskResult<PasswordRules> result = executeTask(task, null,false, false);
			rules = result.getResultObject();
		} catch (Exception e) {
			log.warn("Error retrieving password rules:  " + e);
			throw new BaseTeamsException("message.error.password.rules.retrieval.failed",
					                     "Error retrieving password rules", e);			
		}
		log.trace("<<<retrievePasswordRules");
		return(rules);
	}
	
	/**
	 * Public method returns the password rules for a user partition with the given name.
    * @param userPartitionName     User Partition which the password rule is for.
	 * @return the password rules for a user partition with the given name.
	 * @throws BaseTeamsException when there's an error.
	 */
	public PasswordRules retrievePasswordRulesForUserPartition(String userPartitionName) throws BaseTeamsException {
		log.trace(">>>retrievePasswordRulesForUserPartition");
		PasswordRules rules = null;
		try {
			// The partition-specific rules come from the same task class as retrievePasswordRules,
			// built with the partition name. Errors are reported with the same message key, so
			// callers cannot tell the two failures apart by key.
			RetrievePasswordRulesTask task = new RetrievePasswordRulesTask(userPartitionName);
			TaskResult<PasswordRules> result = executeTask(task, null,false, false);
			rules = result.getResultObject();
		} catch (Exception e) {
			log.warn("Error retrieving password rules:  " + e);
			throw new BaseTeamsException("message.error.password.rules.retrieval.failed",
					                     "Error retrieving password rules", e);			
		}
		log.trace("<<<retrievePasswordRulesForUserPartition");
		return(rules);
	}
	
	/**
	 * Retrieve locale specific names and labels for use by the calling client.
	 * @param session The session associated with the actions.
	 * @return locale specific names and labels for use by the calling client.
	 * @throws BaseTeamsException when there's an error.
	 */
	public LocaleBundle getLocaleBundleForUser(SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveSearchFiltersForUser()");
		RetrieveLocaleForUserTask  task = new RetrieveLocaleForUserTask();
		// The two-argument overload runs the task under the given session. Exceptions are not
		// caught here, so any BaseTeamsException from the task reaches the caller unwrapped.
		LocaleBundle  localeBundle = super.executeTask(task, session).getResultObject();
		log.trace("<<retrieveSearchFiltersForUser()");
		return(localeBundle);
	
	}

	/**
	 * Method to clear the system caches.
	 */
	public void clearSystemCaches(SecuritySession session) throws BaseTeamsException {
	  log.trace(">>clearSystemCaches()");
	  ClearCachesTask task = new ClearCachesTask();	
	  // The result object is read and discarded. The call matters only for its side effect and for
	  // any exception it raises.
	  super.executeTask(task, session).getResultObject();
	  log.trace("<<clearSystemCaches()");
	}

	// This runs without a session and without a try/catch, so any BaseTeamsException from the task
	// is thrown to the caller as is.
	public Map<String, String> retrieveSystemDetails() throws BaseTeamsException {
		log.debug(">>retrieveSystemDetails");
		RetrieveSystemDetailsTask task = new RetrieveSystemDetailsTask();	
		TaskResult<Map<String, String>>  result = executeTask(task, null,false, false);
		log.debug("<<retrieveSystemDetails");
		return result.getResultObject();
	}
	
	public boolean retrieveIsUnicodeDatabase() throws BaseTeamsException {
		log.debug(">>retrieveIsUnicodeDatabase");
		RetrieveIsUnicodeDatabaseTask task = new RetrieveIsUnicodeDatabaseTask();	
		TaskResult<Boolean>  result = executeTask(task, null,false, false);
		log.debug("<<retrieveIsUnicodeDatabase");
		// The Boolean result is auto-unboxed on return, so a null result object would throw
		// NullPointerException here rather than return false.
		return result.getResultObject();
	}
	
	/**
	 * Public method to add a new system setting configuration group
	 * @param systemSettingConfigurationGroup the object of SystemSettingConfigurationGroup.
	 * @throws BaseTeamsException when there's an error.
	 */
	public TeamsNumberIdentifier addSystemSettingConfigurationGroup(SystemSettingConfigurationGroup systemSettingConfigurationGroup, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>addSystemSettingConfigurationGroup");
		// This placeholder is always replaced by the task result below, so the method returns
		// whatever identifier the task produced, which may be null.
		TeamsNumberIdentifier id = new TeamsNumberIdentifier();	
		
		AddorUpdateSystemSettingConfigurationGroupTask task = 
			new AddorUpdateSystemSettingConfigurationGroupTask(systemSettingConfigurationGroup);
		//Create a task request
		TaskRequest taskRequest = new TaskRequest();
		// The same task class serves both add and update. Only this method returns the task's
		// result as an identifier; updateSystemSettingConfigurationGroup discards it.
		id = executeTask(task, session,true, true).getResultObject();
		log.debug("<<<addSystemSettingConfigurationGroup");
		return id;
	}
	
	/** Public method to update a system setting configuration group
	 * @param systemSettingConfigurationGroup the object of SystemSettingConfigurationGroup.
	 * @throws BaseTeamsException when there's an error.
	 */
	public void updateSystemSettingConfigurationGroup(SystemSettingConfigurationGroup systemSettingConfigurationGroup, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>updateSystemSettingConfigurationGroup");
	
		AddorUpdateSystemSettingConfigurationGroupTask task = 
			new AddorUpdateSystemSettingConfigurationGroupTask(systemSettingConfigurationGroup);
		//Create a task request
		TaskRequest taskRequest = new TaskRequest();
		// The task result is ignored here. An update therefore gives no identifier back, even
		// though it shares its task with the add path.
		executeTask(task, session,true, true);
		log.debug("<<<updateSystemSettingConfigurationGroup");
	}
	/** Public method to retrieve all the system setting configuration groups
	 * @throws BaseTeamsException when there's an error.
	 */

	public List<SystemSettingConfigurationGroup> retrieveAllSystemSettingConfigurationGroups(SecuritySession session) throws BaseTeamsException {
		log.debug(">>>retrieveAllSystemSettingConfigurationGroups");
		// The empty list is overwritten by the cast task result, so a null result is returned as
		// null, not as an empty list. The cast is unchecked, and a wrong element type would
		// surface only when the caller reads elements.
		List<SystemSettingConfigurationGroup> groupsList = new ArrayList<SystemSettingConfigurationGroup>();
	
		RetrieveAllSystemSettingConfigurationGroupsTask task = 
			new RetrieveAllSystemSettingConfigurationGroupsTask();
		//Create a task request
		TaskRequest taskRequest = new TaskRequest();
		groupsList = executeTask(task, session,true, true).getResultObject();
		log.debug("<<<retrieveAllSystemSettingConfigurationGroups");
		return groupsList;
		}
	/** Public method to retrieve a system setting configuration group using id
	 * @throws BaseTeamsException when there's an error.
	 */

	public SystemSettingConfigurationGroup retrieveSystemSettingConfigurationGroupById(TeamsNumberIdentifier groupId, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>retrieveSystemSettingConfigurationGroupById");
		// The new instance is discarded by the assignment below. A group that is not found yields
		// whatever the task returns, not this empty object.
		SystemSettingConfigurationGroup group = new SystemSettingConfigurationGroup();
	
		RetrieveSystemSettingConfigurationGroupByIdTask task = 
			new RetrieveSystemSettingConfigurationGroupByIdTask(groupId);
		//Create a task request
		TaskRequest taskRequest = new TaskRequest();
		group = executeTask(task, session,true, true).getResultObject();
		log.debug("<<<retrieveSystemSettingConfigurationGroupById");
		return group;
		}
	/** Public method to add a system setting component
	 * @throws BaseTeamsException when there's an error.
	 */
	public TeamsNumberIdentifier addSystemSettingComponent(SystemSettingComponent systemSettingComponent, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>addSystemSettingComponent");
		TeamsNumberIdentifier id = null ;	
		
		AddorUpdateSystemSettingsComponentTask task = 
			new AddorUpdateSystemSettingsComponentTask(systemSettingComponent);
		//Create a task request
		TaskRequest taskRequest = new TaskRequest();
		 // The add and update methods for components share AddorUpdateSystemSettingsComponentTask.
		 // Only this one passes back the resulting identifier.
		 id = executeTask(task, session,true, true).getResultObject();
		log.debug("<<<addSystemSettingComponent");
		return id;
	}
	/** Public method to delete the existing system settings
	 * @throws BaseTeamsException when there's an error.
	 */

	public void deleteSystemSetting(TeamsNumberIdentifier componentId, List<SystemConfigurationData> systemConfigurationDataList, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>deleteSystemSetting");
		DeleteSystemSettingsTask deleteSystemSettingsTask  = null;
		
		// Deletion is scoped by both the component id and the list of settings. The task receives
		// them together, so how an empty or null list is handled is up to that task.
		deleteSystemSettingsTask  = new DeleteSystemSettingsTask(componentId,systemConfigurationDataList);
		//Create a task request
		TaskRequest taskRequest = new TaskRequest();
		executeTask(deleteSystemSettingsTask , session,true, true);
		log.trace("<<<deleteSystemSetting");
	}
	/** Public method to update a system setting component
	 * @throws BaseTeamsException when there's an error.
	 */
	public void updateSystemSettingComponent(SystemSettingComponent systemSettingComponent, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>updateSystemSettingComponent");
		
		AddorUpdateSystemSettingsComponentTask task = 
			new AddorUpdateSystemSettingsComponentTask(systemSettingComponent);
		//Create a task request
		TaskRequest taskRequest = new TaskRequest();
		// As with group updates, the shared task's result is discarded.
		executeTask(task, session,true, true);
		log.debug("<<<updateSystemSettingComponent");
	}
	/** Public method to retrieve a system setting components
	 * @throws BaseTeamsException when there's an error.
	 */

	public List<SystemSettingComponent> retrieveSystemSettingComponentsbyGroupId(TeamsNumberIdentifier groupId, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>retrieveSystemSettingComponentsbyGroupId");
		// As in retrieveAllSystemSettingConfigurationGroups, the pre-built empty list is replaced
		// by the task's result, so callers may receive null.
		List<SystemSettingComponent> componentsList = new ArrayList<SystemSettingComponent>();
		
		RetrieveSystemSettingComponentsbyGroupIdTask task = 
			new RetrieveSystemSettingComponentsbyGroupIdTask(groupId);
		//Create a task request
		TaskRequest taskRequest = new TaskRequest();
		componentsList = executeTask(task, session,true, true).getResultObject();
		log.debug("<<<retrieveSystemSettingComponentsbyGroupId");
		return componentsList;
	}
	/** Public method to retrieve a system setting component by using id
	 * @throws BaseTeamsException when there's an error.
	 */

	public SystemSettingComponent retrieveSystemSettingsComponentById(TeamsNumberIdentifier componentId, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>retrieveSystemSettingsComponentById");
		// This placeholder is replaced by the task result, so an unknown id returns what the task
		// returns, not an empty component.
		SystemSettingComponent component = new SystemSettingComponent();
		
		RetrieveSystemSettingsComponentbyIdTask task = 
			new RetrieveSystemSettingsComponentbyIdTask(componentId);
		//Create a task request
		TaskRequest taskRequest = new TaskRequest();
		component = executeTask(task, session,true, true).getResultObject();
		log.debug("<<<retrieveSystemSettingsComponentById");
		return component;
	}
	/** Public method to delete a system setting component
	 * @throws BaseTeamsException when there's an error.
	 */
	public void deleteSystemSettingsComponentById(TeamsNumberIdentifier componentId, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>deleteSystemSettingsComponentById");
		DeleteSystemSettingsComponentByIdTask deleteSystemSettingsComponentTask  = null;
		
		deleteSystemSettingsComponentTask  = new DeleteSystemSettingsComponentByIdTask(componentId);
		//Create a task request
		TaskRequest taskRequest = new TaskRequest();
		// Any failure propagates unwrapped, because this delete has no catch block.
		executeTask(deleteSystemSettingsComponentTask , session,true, true);
		log.trace("<<<deleteSystemSettingsComponentById");
	}

	/** Public method to delete a system setting component group
	 * @throws BaseTeamsException when there's an error.
	 */

	public void deleteSystemSettingsComponentGroupById(TeamsNumberIdentifier GroupId, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>deleteSystemSettingsComponentGroupById");
		DeleteSystemSettingsComponentGroupByIdTask  deleteSystemSettingsComponentGroupTask = null;
		
		// Only the group id is passed here. Whether components under the group are removed as well
		// is decided by DeleteSystemSettingsComponentGroupByIdTask.
		deleteSystemSettingsComponentGroupTask  = new DeleteSystemSettingsComponentGroupByIdTask(GroupId);
		//Create a task request
		TaskRequest taskRequest = new TaskRequest();
		// Exceptions propagate directly. The parameter name is used as declared.
		executeTask(deleteSystemSettingsComponentGroupTask , session,true, true);
		log.trace("<<<deleteSystemSettingsComponentGroupById");
		
	}

	/** search System Settings
	 * @throws BaseTeamsException when there's an error.
	 */
	
	public SystemSettingsSearchResult searchSystemSettings(String searchString, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>searchSystemSettings");
		// The empty result object is replaced by the task's output. It is returned only if the
		// cast result is that same object, which this method does not ensure.
		SystemSettingsSearchResult searchResultsList = new SystemSettingsSearchResult();
		
		SearchSystemSettingsTask searchSystemSettingsTask  = null;
		
		// The search string is passed through unchanged. Null or empty strings are left for the
		// task to interpret.
		searchSystemSettingsTask  = new SearchSystemSettingsTask(searchString);
		//Create a task request
		TaskRequest taskRequest = new TaskRequest();
		searchResultsList = executeTask(searchSystemSettingsTask , session,true, true).getResultObject();
		log.trace("<<<searchSystemSettings");
		return searchResultsList;
	}
	
	/** Public method to lock otmm server
	 * @throws BaseTeamsException when there's an error.
	 */
	
	public void lockOTMMServer(SecuritySession session) throws BaseTeamsException {
		log.trace(">>>lockOTMMServer");
		// The lock and unlock methods differ only in the flag passed to ServerLockTask: 'Y' here
		// and 'N' in unLockOTMMServer. Both run with the caller's session and the flag pair true,
		// true.
		ServerLockTask task = new ServerLockTask('Y');
		// The caller's session is required. Nothing here checks it for null before passing it on.
		executeTask(task, session, true, true);
		log.trace("<<<lockOTMMServer");
	}
	/** Public method to unlock otmm server
	 * @throws BaseTeamsException when there's an error.
	 */
	
	public void unLockOTMMServer(SecuritySession session) throws BaseTeamsException {
		log.trace(">>>unLockOTMMServer");
		// This passes 'N', the counterpart of the 'Y' sent by lockOTMMServer, and otherwise runs
		// the same way.
		ServerLockTask task = new ServerLockTask('N');
		executeTask(task, session, true, true);
		log.trace("<<<unLockOTMMServer");
	}
}

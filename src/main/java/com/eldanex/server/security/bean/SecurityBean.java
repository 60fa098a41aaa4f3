/*
 * Offers user group management as a stateless session bean with both a local and a remote view.
 * Every public method follows one pattern: log the operation and build one task object that
 * carries the arguments. It then hands that task, with the caller's security session, to the
 * inherited executeTask and, for reads, returns the task's result object cast to the declared
 * type. Locking, membership changes, group lookups and the OTDS group queries all live in the task
 * classes. Whatever executeTask does around a task applies the same way to every method here.
 */
package com.eldanex.server.security.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.security.interfaces.SecurityService;
import com.eldanex.security.interfaces.SecurityServiceLocal;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.task.AddUserGroupAdministratorsTask;
import com.eldanex.server.security.task.AddUserGroupUsersTask;
import com.eldanex.server.security.task.DeleteUserGroupTask;
import com.eldanex.server.security.task.LockUserGroupTask;
import com.eldanex.server.security.task.RemoveUserGroupAdministratorsTask;
import com.eldanex.server.security.task.RemoveUserGroupUsersTask;
import com.eldanex.server.security.task.RetrieveAllChildUserGroupsTask;
import com.eldanex.server.security.task.RetrieveAllUserGroupsTask;
import com.eldanex.server.security.task.RetrieveConfiguredOtdsDomainsTask;
import com.eldanex.server.security.task.RetrievePreferenceTemplateUserGroupsTask;
import com.eldanex.server.security.task.RetrieveRootUserGroupsTask;
import com.eldanex.server.security.task.RetrieveSystemRootUserGroupTask;
import com.eldanex.server.security.task.RetrieveUserGroupAdministratorGroupIds;
import com.eldanex.server.security.task.RetrieveUserGroupAdministratorsTask;
import com.eldanex.server.security.task.RetrieveUserGroupByOtdsMappingTask;
import com.eldanex.server.security.task.RetrieveUserGroupChildGroupsTask;
import com.eldanex.server.security.task.RetrieveUserGroupFromOtdsWithFilterTask;
import com.eldanex.server.security.task.RetrieveUserGroupParentageTask;
import com.eldanex.server.security.task.RetrieveUserGroupUsersTask;
import com.eldanex.server.security.task.RetrieveUserGroupsByNameTask;
import com.eldanex.server.security.task.RetrieveUserGroupsByPathTask;
import com.eldanex.server.security.task.RetrieveUserGroupsMappingInfoForDomian;
import com.eldanex.server.security.task.RetrieveUserGroupsTask;
import com.eldanex.server.security.task.RetrieveUsersForOtdsGroupTask;
import com.eldanex.server.security.task.UnLockUserGroupTask;
import com.eldanex.server.security.task.UpdatePreferenceTemplateUserGroupsTask;
import com.eldanex.server.security.task.UpsertUserGroupTask;
import com.eldanex.user.UserIdentifier;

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
 * The container may give any pooled instance to any call, which works because the bean's only
 * field is the static logger.
 */
@Stateless
@Local( { SecurityServiceLocal.class })
@Remote( { SecurityService.class })
@Resources({
	// Each entry binds a component environment name, such as jdbc/teamsdb, to the server JNDI name
	// given in lookup, so code running for this bean can reach the data source, the JMS connection
	// factory and the event destination by the short names.
	@Resource(type=DataSource.class, name="jdbc/teamsdb", lookup="java:jboss/jdbc/teamsdb"),
	@Resource(type=ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory", lookup="java:jboss/jms/JmsXA"),
	@Resource(type=Destination.class, name="jms/eldanex/EventDest", lookup="java:global/jms/TEAMS/events")
})
public class SecurityBean extends TeamsSessionBean
{
	private static final Log log = LogFactory.getLog(SecurityBean.class);

	// Locking is left entirely to LockUserGroupTask; nothing is returned, so a failure shows up
	// only as a BaseTeamsException from executeTask.
	public void lockUserGroup(TeamsNumberIdentifier userGroupId, SecuritySession session) throws BaseTeamsException
	{
		String method = "LockUserGroup";
		log.debug(method);

		TeamsTask task = new LockUserGroupTask(userGroupId);

		executeTask(task, session);
	}

	
	// failSilently is a Boolean object passed straight to the task, so a null reaches
	// UnLockUserGroupTask unchanged and the task decides how to read it.
	public void unLockUserGroup(TeamsNumberIdentifier userGroupId, Boolean failSilently, SecuritySession session) throws BaseTeamsException
	{
		String method = "UnLockUserGroup";
		log.debug(method);

		TeamsTask task = new UnLockUserGroupTask(userGroupId, failSilently);

		executeTask(task, session);
	}
	
	
	/**
	 * Returns the user groups for these group IDs
	 *
	 * return the requested user groups.
	 */
	public List retrieveUserGroups(List groupIDs, SecuritySession session) throws BaseTeamsException
	{
		String method = "RetrieveUserGroup";
		log.debug(method);

		// Unlike the other tasks in this bean, this one also receives the session in its
		// constructor, besides getting it through executeTask.
		TeamsTask task = new RetrieveUserGroupsTask(groupIDs, session);

		TaskResult result = executeTask(task, session);

		// The raw List cast accepts whatever list the task produced, and a null result object is
		// returned as null.
		return (List) result.getResultObject();
	}

	
	
	/**
	 * retrieves system's root user group
	 * 
	 * @return
	 * @throws BaseTeamsException
	 */
	public UserGroup retrieveSystemRootUserGroup(SecuritySession session) throws BaseTeamsException
	{
		String method = "RetrieveSystemRootUserGroup";
		log.debug(method);

		// No arguments are passed, so the task finds the root group by itself.
		TeamsTask task = new RetrieveSystemRootUserGroupTask();

		TaskResult result = executeTask(task, session);

		return (UserGroup) result.getResultObject();
	}

	public List retrieveRootUserGroups(SecuritySession session) throws BaseTeamsException
	{
		String method = "RetrieveRootUserGroups";
		log.debug(method);

		TeamsTask task = new RetrieveRootUserGroupsTask();

		TaskResult result = executeTask(task, session);

		return (List) result.getResultObject();
	}



	public List retrieveUserGroupChildGroups(TeamsNumberIdentifier groupID, SecuritySession session) throws BaseTeamsException
	{
		String method = "RetrieveUserGroupChildGroups";
		log.debug(method);

		TeamsTask task = new RetrieveUserGroupChildGroupsTask(groupID);

		TaskResult result = executeTask(task, session);

		return (List) result.getResultObject();
	}

	public List retrieveUserGroupParentage(TeamsNumberIdentifier groupID, SecuritySession session) throws BaseTeamsException
	{
		String method = "RetrieveUserGroupParentage";
		log.debug(method);

		TeamsTask task = new RetrieveUserGroupParentageTask(groupID);

		TaskResult result = executeTask(task, session);

		return (List) result.getResultObject();
	}


	// Returns an array rather than a List; the cast fails with ClassCastException if the task
	// stored any other type.
	public UserGroup[] retrieveAllUserGroups(SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>RetrieveAllUserGroups");

		TeamsTask task = new RetrieveAllUserGroupsTask();

		TaskResult result = executeTask(task, session);

		log.debug("<<<RetrieveAllUserGroups");

		return (UserGroup[]) result.getResultObject();
	}

	public List retrieveUserGroupUsers(TeamsNumberIdentifier groupID, SecuritySession session) throws BaseTeamsException
	{
		String method = "RetrieveUserGroupUsers";
		log.debug(method);

		TeamsTask task = new RetrieveUserGroupUsersTask(groupID);

		TaskResult result = executeTask(task, session);

		return (List) result.getResultObject();

	}

	public List retrieveUserGroupAdministrators(TeamsNumberIdentifier groupID, SecuritySession session)
		throws BaseTeamsException
	{
		String method = "RetrieveUserGroupAdministrators";
		log.debug(method);

		TeamsTask task = new RetrieveUserGroupAdministratorsTask(groupID);

		TaskResult result = executeTask(task, session);

		return (List) result.getResultObject();
	}	
	
	// Creation and update share UpsertUserGroupTask; here a parent id is supplied, and the result
	// object is read back as a TeamsNumberIdentifier.
	public TeamsNumberIdentifier createUserGroup(TeamsNumberIdentifier parentGroupID, UserGroup group, SecuritySession session)
		throws BaseTeamsException
	{
		String method = "CreateUserGroup";
		log.debug(method);

		TeamsTask task = new UpsertUserGroupTask(parentGroupID, group);

		TaskResult result = executeTask(task, session);

		return (TeamsNumberIdentifier) result.getResultObject();
	}
	
	public void updateUserGroup(UserGroup group, SecuritySession session) throws BaseTeamsException
	{
		String method = "UpdateUserGroup";
		log.debug(method);

		// The null parent id is what separates this call from createUserGroup when the same upsert
		// task runs, and the task's result is not read.
		TeamsTask task = new UpsertUserGroupTask(null, group);

		executeTask(task, session);
	}

	public void deleteUserGroup(TeamsNumberIdentifier groupId, SecuritySession session)
		throws BaseTeamsException
	{
		String method = "DeleteUserGroup";
		log.debug(method);

		// Deletion is a single task, so any effect on child groups or memberships is decided
		// inside DeleteUserGroupTask.
		TeamsTask task = new DeleteUserGroupTask(groupId);

		executeTask(task, session);
	}
	
	
	public void addUserGroupUsers(TeamsNumberIdentifier groupId, List users, SecuritySession session)
		throws BaseTeamsException
	{
		String method = "AddUserGroupUsers";
		log.debug(method);

		// The two-argument task constructor is used, unlike addEldanexUserGroupUsers.
		TeamsTask task = new AddUserGroupUsersTask(groupId, users);

		executeTask(task, session);
	}


	public void addEldanexUserGroupUsers(TeamsNumberIdentifier groupId, List users, SecuritySession session)
		throws BaseTeamsException
	{
		String method = "AddEldanexUserGroupUsers";
		log.debug(method);

		// Passing true as the third argument is the only difference from addUserGroupUsers; both
		// hand the users list over unchanged.
		TeamsTask task = new AddUserGroupUsersTask(groupId, users, true);

		executeTask(task, session);
	}
	
	public void removeUserGroupUsers(TeamsNumberIdentifier groupId, List users, SecuritySession session)
		throws BaseTeamsException
	{
		String method = "RemoveUserGroupUsers";
		log.debug(method);

		// Uses the two-argument form, the counterpart of addUserGroupUsers.
		TeamsTask task = new RemoveUserGroupUsersTask(groupId, users);

		executeTask(task, session);
	}	

	
	public void removeEldanexUserGroupUsers(TeamsNumberIdentifier groupId, List users, SecuritySession session)
		throws BaseTeamsException
	{
		String method = "removeEldanexUserGroupUsers";
		log.debug(method);

		// Passes true as the third argument, the counterpart of addEldanexUserGroupUsers.
		TeamsTask task = new RemoveUserGroupUsersTask(groupId, users, true);

		executeTask(task, session);
	}	
	
	

	public void addUserGroupAdministrators(TeamsNumberIdentifier groupId, List users, SecuritySession session)
		throws BaseTeamsException
	{
		String method = "AddUserGroupAdministrators";
		log.debug(method);

		// Administrators have their own pair of add and remove tasks, separate from the ordinary
		// member tasks above.
		TeamsTask task = new AddUserGroupAdministratorsTask(groupId, users);

		executeTask(task, session);
	}

	public void removeUserGroupAdministrators(TeamsNumberIdentifier groupId, List users, SecuritySession session)
		throws BaseTeamsException
	{
		String method = "RemoveUserGroupAdministrators";
		log.debug(method);

		TeamsTask task = new RemoveUserGroupAdministratorsTask(groupId, users);

		executeTask(task, session);
	}
	

	/**
	 * Retrieves a list of groups that the admin can manage
	 * 
	 * @param userId id of the admin
	 * @return list of the group ids admin can manage
	 */
	public List retrieveUserGroupAdministratorGroupIds(String userId, SecuritySession session) 
		throws BaseTeamsException
	{
		String method = "RetrieveUserGroupAdministratorGroupIds";

		log.debug(method);

		// The user id arrives as a String, unlike the group methods, which take a
		// TeamsNumberIdentifier.
		TeamsTask task = new RetrieveUserGroupAdministratorGroupIds(userId);

		TaskResult result = executeTask(task, session);

		return (List) result.getResultObject();
	}	

	/**
	 * Retrieves a list of groups by name
	 * 
	 * @return an array of user groups
	 */
	public UserGroup[] retrieveUserGroupsByName(String userGroupName, SecuritySession session) throws BaseTeamsException
	{
		log.debug("RetrieveUserGroups (By Name).");

		TeamsTask task = new RetrieveUserGroupsByNameTask(userGroupName);

		TaskResult result = executeTask(task, session);

		return (UserGroup[]) result.getResultObject();
	}

	/**
	 * Get a list of user groups by Otds group
	 * @return
	 * @throws BaseTeamsException
	 */
	public UserGroup[] retrieveUserGroupsByOtdsGroupMapping(String otdsGroupMapping,
			SecuritySession session) throws BaseTeamsException {
		log.debug("RetrieveUserGroups (By otdsMapping).");

		// With a typed task and result, the value comes back without an explicit cast.
		TeamsTask<UserGroup[]> task = new RetrieveUserGroupByOtdsMappingTask(otdsGroupMapping);
		TaskResult<UserGroup[]> result = executeTask(task, session);

		return result.getResultObject();
	}


	/**
	 * Get the user group mapping info for an Otds domain
	 * @return
	 * @throws BaseTeamsException
	 */
	public Map<String,String> retrieveUserGroupsMappingInfoForDomain(String domain,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>>retrieveUserGroupsMappingInfoForDomain");
		
		Object[] params = new Object[] { domain, session };
		// The task is built from the domain alone, and the session reaches it only through
		// executeTask.
		RetrieveUserGroupsMappingInfoForDomian task = new RetrieveUserGroupsMappingInfoForDomian(domain);
		TaskResult<Map<String,String>> result 
									= executeTask(task,session);

		log.debug("<<<retrieveUserGroupsMappingInfoForDomain");
		return result.getResultObject();
	}


	/**
	 * Get a list of user groups by Otds on filtered condition
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<UserGroup> retrieveUserGroupsFromOtdsWithFilter(String filter,
			int filterCount, SecuritySession session) throws BaseTeamsException {
		log.debug("RetrieveUserGroups (From otds with filter).");

		// filterCount is passed to the task without any check here, so any rule on its range
		// belongs to the task.
		TeamsTask<List<UserGroup>> task = new RetrieveUserGroupFromOtdsWithFilterTask(filter, filterCount);
		TaskResult<List<UserGroup>> result = executeTask(task, session);

		return result.getResultObject();
	}


	/**
	 * Get a list of all configured Otds domains
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<String> retrieveConfiguredOtdsDomains(SecuritySession session) throws BaseTeamsException {
		log.debug("Retrieve otds domain information configured");

		// No input is needed; the task gathers the configured domains by itself.
		TeamsTask<List<String>> task = new RetrieveConfiguredOtdsDomainsTask();
		TaskResult<List<String>> result = executeTask(task, session);

		return result.getResultObject();
	}
	
	/**
	 * Retrieves a list of groups by path
	 * 
	 * @return an array of user groups
	 */
	public UserGroup[] retrieveUserGroupsByPath(String userGroupPath, SecuritySession session) throws BaseTeamsException
	{
		log.debug("RetrieveUserGroups (By Path).");

		// Same shape as retrieveUserGroupsByName, with the path string passed to the task as
		// given.
		TeamsTask task = new RetrieveUserGroupsByPathTask(userGroupPath);

		TaskResult result = executeTask(task, session);

		return (UserGroup[]) result.getResultObject();
	}

	/**
	 * @param otdsGroupId
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<UserIdentifier> getUserIdsForOtdsGroup(String otdsGroupId,
			SecuritySession session) throws BaseTeamsException {
		log.debug("Retrieve otds domain information configured");

		TeamsTask<List<String>> task = new RetrieveUsersForOtdsGroupTask(otdsGroupId);
		TaskResult result = executeTask(task, session);

		return (List<UserIdentifier>) result.getResultObject();
	}

	public List<TeamsNumberIdentifier> retrievePreferenceTemplateUserGroups(TeamsNumberIdentifier preferenceTemplateId, SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>retrievePreferenceTemplateUserGroups");

		TeamsTask task = new RetrievePreferenceTemplateUserGroupsTask(preferenceTemplateId);
		// The raw result is cast unchecked to List<TeamsNumberIdentifier>, so element types are
		// not verified at this point.
		TaskResult result = executeTask(task, session);

		log.debug(">>>retrievePreferenceTemplateUserGroups");
		return (List<TeamsNumberIdentifier>) result.getResultObject();
	}

	public void updatePreferenceTemplateUserGroups(TeamsNumberIdentifier preferenceTemplateId, TeamsNumberIdentifier[] userGroupIds, SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>updatePreferenceTemplateUserGroups");

		// The array of group ids is passed as given, and because the method returns nothing, the
		// task's result is dropped.
		TeamsTask task = new UpdatePreferenceTemplateUserGroupsTask(preferenceTemplateId, userGroupIds);
		executeTask(task, session);

		log.debug(">>>updatePreferenceTemplateUserGroups");
	}
	
	public List<UserGroup> retrieveAllChildUserGroups(TeamsNumberIdentifier parentUserGroupId, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>retrieveAllChildUserGroups");

		TeamsTask task = new RetrieveAllChildUserGroupsTask(parentUserGroupId);
		// The raw result is cast unchecked to List<UserGroup>; the element types are checked only
		// when the elements are used.
		TaskResult result = executeTask(task, session);

		log.debug(">>>retrieveAllChildUserGroups");
		return (List<UserGroup>) result.getResultObject();
	}
		
}

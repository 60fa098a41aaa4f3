package com.eldanex.server.user.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.security.AdministratorCriteria;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.task.CreateUserInOtdsTask;
import com.eldanex.server.user.task.CreateUserTask;
import com.eldanex.server.user.task.DeleteUserInOtdsTask;
import com.eldanex.server.user.task.DeleteUserTask;
import com.eldanex.server.user.task.GrantCandidateSecurityPolicyAdministratorTask;
import com.eldanex.server.user.task.GrantCandidateUserGroupAdministratorTask;
import com.eldanex.server.user.task.ResetUserPasswordByEmailAddressTask;
import com.eldanex.server.user.task.ResetUserPasswordByLoginNameTask;
import com.eldanex.server.user.task.RetrieveAdministratorSecurityPoliciesTask;
import com.eldanex.server.user.task.RetrieveAdministratorUserGroupsTask;
import com.eldanex.server.user.task.RetrieveAdministratorsTask;
import com.eldanex.server.user.task.RetrieveAllClientSessionsTask;
import com.eldanex.server.user.task.RetrieveEnabledUserCountTask;
import com.eldanex.server.user.task.RetrieveIsSecurityPolicyCandidateAdministratorTask;
import com.eldanex.server.user.task.RetrieveIsUserGroupCandidateAdministratorTask;
import com.eldanex.server.user.task.RetrieveIsUserInSynchronizedPartitionTask;
import com.eldanex.server.user.task.RetrieveTeamsUsersByLoginNameTask;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.server.user.task.RetrieveUserDepartmentsTask;
import com.eldanex.server.user.task.RetrieveUserDomainTask;
import com.eldanex.server.user.task.RetrieveUserGroupAdministratorsUsersTask;
import com.eldanex.server.user.task.RetrieveUserPropertiesTask;
import com.eldanex.server.user.task.RetrieveUsersPaginationCountTask;
import com.eldanex.server.user.task.RetrieveUsersPaginationTask;
import com.eldanex.server.user.task.RetrieveUsersTask;
import com.eldanex.server.user.task.RetrieveUsersUserGroupsTask;
import com.eldanex.server.user.task.RevokeCandidateSecurityPolicyAdministratorTask;
import com.eldanex.server.user.task.RevokeCandidateUserGroupAdministratorTask;
import com.eldanex.server.user.task.UpdateBasicUserTask;
import com.eldanex.server.user.task.UpdateUserDisabledFlagTask;
import com.eldanex.server.user.task.UpdateUserInOtdsTask;
import com.eldanex.server.user.task.UpdateUserPasswordTask;
import com.eldanex.server.user.task.UpdateUserTask;
import com.eldanex.user.ClientSession;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserDepartment;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.UserProperties;
import com.eldanex.user.interfaces.UserService;
import com.eldanex.user.interfaces.UserServiceLocal;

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
import org.jboss.ejb3.annotation.Clustered;

/**
 * This session bean presents the public interface to all user related
 * operations. This includes all methods defined in the UserService interface.
 */
@Stateless
@Local(value = { UserServiceLocal.class })
@Remote(value = { UserService.class })
@Resources({ @Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
		@Resource(type = Destination.class, name = "jms/eldanex/EventDest", mappedName = "TEAMS/events") })
@Clustered
public class UserBean extends TeamsSessionBean {

	// This single static logger is shared by all pooled instances of the stateless bean. It writes
	// the >> and << trace markers around each task run.
	private static final Log log = LogFactory.getLog(UserBean.class);

	/**
	 * Instantiates a new user bean.
	 */
	public UserBean() {

	}

	/**
	 * Retrieves an array of all user departments in the system.
	 * 
	 * @return UserDepartment array
	 * @throws BaseTeamsException
	 */
	public UserDepartment[] retrieveUserDepartments(SecuritySession session) throws BaseTeamsException {

		log.trace(">>RetrieveUserDepartments");

		// ------------------------------------------
		// Run the task.
		// ------------------------------------------
		TeamsTask task = new RetrieveUserDepartmentsTask();
		// The result object is cast without a check. If the task yields a different type, a
		// ClassCastException is thrown here, not inside the task.
		TaskResult result = executeTask(task, session);

		log.trace("<<RetrieveUserDepartments");

		// ------------------------------------------
		// return the task's result object.
		// ------------------------------------------
		return (UserDepartment[]) result.getResultObject();
	}

	/**
	 * Retrieves a list of TeamsUser objects that satisfy the criteria supplied
	 * by the 'userCriteria' parameter.
	 * 
	 * @param userCriteria
	 * @return List
	 * @throws BaseTeamsException
	 */
	public List retrieveUsers(UserCriteria userCriteria, SecuritySession session) throws BaseTeamsException {

		log.trace(">>retrieveUsers()");

		// ------------------------------------------
		// Run the task.
		// ------------------------------------------
		TeamsTask task = new RetrieveUsersTask(userCriteria);
		// The raw List is returned as produced by the task, and its element type is not checked
		// here.
		TaskResult result = executeTask(task, session);

		log.trace("<<retrieveUsers()");

		// ------------------------------------------
		// return the result object.
		// ------------------------------------------
		return (List) result.getResultObject();
	}

	/**
	 * Retrieves a list of TeamsUser objects that satisfy the criteria supplied
	 * by the 'AdministratorCriteria' parameter.
	 * 
	 * @param administratorCriteria
	 * @return List
	 * @throws BaseTeamsException
	 */
	public List retrieveAdministrators(AdministratorCriteria administratorCriteria, SecuritySession session)
			throws BaseTeamsException {

		log.trace("retrieveAdministrators()");

		// ------------------------------------------
		// Run the task.
		// ------------------------------------------
		TeamsTask task = new RetrieveAdministratorsTask(administratorCriteria);
		// The raw List from the task is returned without checking its element type, as in
		// retrieveUsers.
		TaskResult result = executeTask(task, session);

		log.trace("<<retrieveAdministrators()");

		// ------------------------------------------
		// return the result object.
		// ------------------------------------------
		return (List) result.getResultObject();
	}

	/**
	 * Creates a new user account in the system.
	 * 
	 * @param user
	 * @param userGroups
	 * @param isCandidateUserGroupAdministrator
	 * @param isCandidateSecurityPolicyAdministrator
	 * @param preferenceTemplate
	 * @return TeamsUser
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("rawtypes")
	public TeamsUser createUser(TeamsUser user, List userGroups, Boolean isCandidateUserGroupAdministrator,
			Boolean isCandidateSecurityPolicyAdministrator, String preferenceTemplate, SecuritySession session)
			throws BaseTeamsException {

		log.debug(">>createUser()");

		// ------------------------------------------
		// Run the task.
		// ------------------------------------------
		TeamsTask task = new CreateUserInOtdsTask(user, userGroups, isCandidateUserGroupAdministrator,
				isCandidateSecurityPolicyAdministrator, preferenceTemplate);
		// The public createUser runs CreateUserInOtdsTask, whereas createEldanexUser below runs
		// CreateUserTask with the same arguments. The two entry points differ only in that task
		// class, so callers choose the path by the method name they call.
		TaskResult result = executeTask(task, session);

		log.debug("<<createUser()");

		// ------------------------------------------
		// return the result object.
		// ------------------------------------------
		return (TeamsUser) result.getResultObject();
	}

	/**
	 * Creates a new user account in the system.
	 * 
	 * @param user
	 * @param userGroups
	 * @param isCandidateUserGroupAdministrator
	 * @param isCandidateSecurityPolicyAdministrator
	 * @param preferenceTemplate
	 * @return TeamsUser
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("rawtypes")
	public TeamsUser createEldanexUser(TeamsUser user, List userGroups, Boolean isCandidateUserGroupAdministrator,
			Boolean isCandidateSecurityPolicyAdministrator, String preferenceTemplate, SecuritySession session)
			throws BaseTeamsException {

		log.debug(">>createUser()");

		// ------------------------------------------
		// Run the task.
		// ------------------------------------------
		TeamsTask task = new CreateUserTask(user, userGroups, isCandidateUserGroupAdministrator,
				isCandidateSecurityPolicyAdministrator, preferenceTemplate);
		// CreateUserTask is used here, not the InOtds variant. The log messages are the same as in
		// createUser, so the trace alone does not show which of the two create paths ran.
		TaskResult result = executeTask(task, session);

		log.debug("<<createUser()");

		// ------------------------------------------
		// return the result object.
		// ------------------------------------------
		return (TeamsUser) result.getResultObject();
	}

	@SuppressWarnings({ "rawtypes" })
	public TeamsUser updateEldanexUser(TeamsUser userToUpdate, List userGroups, Boolean isCandidateUserGroupAdministrator,
			Boolean isCandidateSecurityPolicyAdministrator, String preferenceTemplate, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>updateInternlUser()");

		// ------------------------------------------
		// Run the task.
		// ------------------------------------------
		TeamsTask task = new UpdateUserTask(userToUpdate, userGroups, isCandidateUserGroupAdministrator,
				isCandidateSecurityPolicyAdministrator, preferenceTemplate);
		// UpdateUserTask is used here, while updateUser uses UpdateUserInOtdsTask with an
		// identical argument list. The entry log is written at trace level and the exit log at
		// debug level, so with only debug enabled just the exit line appears.
		TaskResult result = executeTask(task, session);

		log.debug("<<updateInternlUser()");

		// ---------------------------------------------
		// Return the TeamsUser after update.
		// ---------------------------------------------
		return (TeamsUser) result.getResultObject();

	}

	/**
	 * Updates an existing user within the TEAMS system. It modifies not only
	 * the entries within TEAMS database, the relevant entries within OTDS
	 * system will also be updated.
	 * 
	 * @param userToUpdate
	 * @param userGroups
	 * @param isCandidateUserGroupAdministrator
	 * @param isCandidateSecurityPolicyAdministrator
	 * @param preferenceTemplate
	 * @param session
	 * @return the updated TeamsUser
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings({ "rawtypes" })
	public TeamsUser updateUser(TeamsUser userToUpdate, List userGroups, Boolean isCandidateUserGroupAdministrator,
			Boolean isCandidateSecurityPolicyAdministrator, String preferenceTemplate, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>updateUser()");

		// ------------------------------------------
		// Run the task.
		// ------------------------------------------
		TeamsTask task = new UpdateUserInOtdsTask(userToUpdate, userGroups, isCandidateUserGroupAdministrator,
				isCandidateSecurityPolicyAdministrator, preferenceTemplate);
		// The javadoc says this path updates both the local database and the external directory,
		// which rests entirely on UpdateUserInOtdsTask. The cast requires that task to yield a
		// TeamsUser.
		TaskResult result = executeTask(task, session);

		log.debug("<<updateUser()");

		// ---------------------------------------------
		// Return the TeamsUser after update.
		// ---------------------------------------------
		return (TeamsUser) result.getResultObject();

	}

	/**
	 * Updates the basic properties of a user: login name, password, first and
	 * last name as well as the user's current user role.
	 * 
	 * @param userId
	 * @param loginName
	 * @param password
	 * @param firstName
	 * @param lastName
	 * @param currentRole
	 */
	public TeamsUser updateBasicUser(UserIdentifier userId, String loginName, String password, String firstName,
			String lastName, RoleIdentifier currentRole, SecuritySession session) throws BaseTeamsException {

		log.trace(">>updateBasicUser()");

		// ---------------------------------------
		// Run the task.
		// ---------------------------------------
		TeamsTask task = new UpdateBasicUserTask(userId, loginName, password, firstName, lastName, currentRole);
		// The password travels through the task together with the other basic fields. The cast
		// requires the task to yield a TeamsUser.
		TaskResult result = executeTask(task, session);

		log.debug("<<updateBasicUser");

		// ----------------------------------------
		// Return task result object.
		// ----------------------------------------
		return (TeamsUser) result.getResultObject();
	}

	/**
	 * Deletes a user from the TEAMS system.
	 * 
	 * @param userId
	 * @throws BaseTeamsException
	 */
	public void deleteEldanexUser(UserIdentifier userId, SecuritySession session) throws BaseTeamsException {

		log.debug(">>deleteUserInternal()");

		// ------------------------------------------
		// Run the task.
		// ------------------------------------------
		TeamsTask task = new DeleteUserTask(userId);
		// DeleteUserTask is used here, while deleteUser uses DeleteUserInOtdsTask. Any result
		// object is ignored, and failures surface only as BaseTeamsException.
		executeTask(task, session);

		log.debug("<<deleteUserInternal()");
	}

	/**
	 * Deletes a user from the TEAMS system.
	 * 
	 * @param userId
	 * @param session 
	 * @throws BaseTeamsException
	 */
	public void deleteUser(UserIdentifier userId, SecuritySession session) throws BaseTeamsException {

		log.debug(">>deleteUser()");

		// ------------------------------------------
		// Run the task.
		// ------------------------------------------
		TeamsTask task = new DeleteUserInOtdsTask(userId);
		// The InOtds delete variant runs here. Nothing is returned, so callers learn about failure
		// only through the exception.
		executeTask(task, session);

		log.debug("<<deleteUser()");
	}

	/**
	 * Changes the password for a specific user.
	 * 
	 * @param loginName
	 * @param oldPassword
	 * @param newPassword
	 * @throws BaseTeamsException
	 */
	public void changeUserPassword(String loginName, String oldPassword, String newPassword, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>changeUserPassword()");

		// ------------------------------------------
		// Run the task.
		// ------------------------------------------
		TeamsTask task = new UpdateUserPasswordTask(loginName, oldPassword, newPassword);
		// The session is passed here, but through the four-argument overload with both flags
		// false, unlike the plain two-argument call most other methods in this bean use. The
		// password change, the partition check and the domain lookup are the only session-bearing
		// calls that choose this form, so switching one to the shorter overload would change how
		// its task is run.
		executeTask(task, session, false, false);

		log.trace("<<changeUserPassword()");
	}

	/**
	 * Updates the disabled flag for a specific user.
	 * 
	 * @param userId
	 * @param disabledFlag
	 * @throws BaseTeamsException
	 */
	public void updateUserDisabledFlag(UserIdentifier userId, Boolean disabledFlag, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>updateUserDisabledFlag()");

		// ------------------------------------------
		// Run the task.
		// ------------------------------------------
		TeamsTask task = new UpdateUserDisabledFlagTask(userId, disabledFlag);
		// The Boolean disabled flag is handed on as given, so a null value reaches the task
		// unchanged.
		executeTask(task, session);

		log.trace("<<updateUserDisabledFlag()");
	}

	/**
	 * Performs no operation; no preferences are copied.
	 * 
	 * @param sourceUserId
	 * @param destUserId
	 * @throws BaseTeamsException
	 */
	public void copyUserPreferences(UserIdentifier sourceUserId, UserIdentifier destUserId, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>copyUserPreferences()");

		// No task is run, so both user identifiers and the session are ignored and nothing is read
		// or written.
		log.trace("<<copyUserPreferences()");
	}

	/**
	 * Retrieves an array of TeamsUser objects for the userIds provided as input
	 * to this method.
	 */
	public TeamsUser[] retrieveTeamsUsers(UserIdentifier[] userIds, SecuritySession session) throws BaseTeamsException {

		log.trace(">>retrieveTeamsUsers()");

		// The identifier array goes to the task as is. The result array is cast directly, so its
		// length and order are whatever the task produces.
		TeamsTask task = new RetrieveTeamsUsersTask(userIds);
		TaskResult result = executeTask(task, session);

		log.trace("<<retrieveTeamsUsers()");

		// ------------------------------------------
		// return the result object.
		// ------------------------------------------
		return (TeamsUser[]) result.getResultObject();
	}

	/**
	 * Retrieves an array of TeamsUser objects for the login names provided as
	 * input to this method.
	 */
	public TeamsUser[] retrieveTeamsUsersByLoginName(String[] loginNames, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>>RetrieveTeamsUsersByLoginName()");

		// ------------------------------------------
		// Run the task.
		// ------------------------------------------
		TeamsTask task = new RetrieveTeamsUsersByLoginNameTask(loginNames);
		// The login name array is passed through as is. Empty or duplicate names are left for the
		// task to handle.
		TaskResult result = executeTask(task, session);

		log.trace("<<<RetrieveTeamsUsersByLoginName()");

		// ------------------------------------------
		// return the result object.
		// ------------------------------------------
		return (TeamsUser[]) result.getResultObject();
	}

	/**
	 * This method grants a user the right to become an administrator for any
	 * user group he/she is a member of.
	 */
	public void grantCandidateUserGroupAdministrator(UserIdentifier userId, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>grantCandidateUserGroupAdministrator()");

		TeamsTask task = new GrantCandidateUserGroupAdministratorTask(userId);
		// Nothing is returned. Success is shown only by the absence of BaseTeamsException.
		executeTask(task, session);

		log.trace("<<grantCandidateUserGroupAdministrator()");
	}

	/**
	 * This method revokes a user's right to become an administrator for any
	 * user group he/she is a member of.
	 */
	public void revokeCandidateUserGroupAdministrator(UserIdentifier userId, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>revokeCandidateUserGroupAdministrator()");

		TeamsTask task = new RevokeCandidateUserGroupAdministratorTask(userId);
		executeTask(task, session);

		log.trace("<<revokeCandidateUserGroupAdministrator()");
	}

	/**
	 * This method grants a user the right to become an administrator for any
	 * security that in which he/she is a group principal.
	 */
	public void grantCandidateSecurityPolicyAdministrator(UserIdentifier userId, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>>grantCandidateSecurityPolicyAdministrator()");

		TeamsTask task = new GrantCandidateSecurityPolicyAdministratorTask(userId);

		executeTask(task, session);

		log.trace("<<<grantCandidateSecurityPolicyAdministrator()");
	}

	/**
	 * This method revokes a user's right to become an administrator for any
	 * security in which he/she is a group principal.
	 */
	public void revokeCandidateSecurityPolicyAdministrator(UserIdentifier userId, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>>revokeCandidateSecurityPolicyAdministrator()");

		TeamsTask task = new RevokeCandidateSecurityPolicyAdministratorTask(userId);
		executeTask(task, session);

		log.trace("<<<revokeCandidateSecurityPolicyAdministrator()");
	}

	/**
	 * Returns an array of UserGroup objects (indicating user group membership)
	 * 
	 * @param userId
	 * @return UserGroup array
	 * @throws BaseTeamsException
	 */
	public UserGroup[] retrieveUsersUserGroups(UserIdentifier userId, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>retrieveUsersUserGroups()");

		// The fixed string "PUBLIC" is always passed to the task, so this entry point offers no
		// way to ask for any other value.
		TeamsTask task = new RetrieveUsersUserGroupsTask(userId, "PUBLIC");
		TaskResult result = executeTask(task, session);

		log.trace("<<retrieveUsersUserGroups()");

		return (UserGroup[]) result.getResultObject();
	}

	/**
	 * Returns an array of UserGroup objects for which the specified user is an
	 * administrator.
	 * 
	 * @param userId
	 * @return UserGroup array
	 * @throws BaseTeamsException
	 */
	public UserGroup[] retrieveAdministratorUserGroups(UserIdentifier userId, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>RetrieveAdministratorUserGroups()");

		TeamsTask task = new RetrieveAdministratorUserGroupsTask(userId);
		TaskResult result = executeTask(task, session);

		log.trace("<<RetrieveAdministratorUserGroups()");

		return (UserGroup[]) result.getResultObject();
	}

	/**
	 * This method returns an array of SecurityPolicy objects for which the
	 * specified user is an administrator.
	 * 
	 * @param userId
	 * @return SecurityPolicy array
	 * @throws BaseTeamsException
	 */
	public SecurityPolicy[] retrieveAdministratorSecurityPolicies(UserIdentifier userId, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>>retrieveAdministratorSecurityPolicies()");

		TeamsTask task = new RetrieveAdministratorSecurityPoliciesTask(userId);
		TaskResult result = executeTask(task, session);

		log.trace("<<<retrieveAdministratorSecurityPolicies()");

		return (SecurityPolicy[]) result.getResultObject();
	}

	/**
	 * Returns a boolean indicating whether the specified user has been granted
	 * the right to become an administrator for a user group.
	 */
	public Boolean retrieveIsUserGroupCandidateAdministrator(UserIdentifier userId, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>retrieveIsUserGroupCandidateAdministrator()");

		TeamsTask task = new RetrieveIsUserGroupCandidateAdministratorTask(userId);
		TaskResult result = executeTask(task, session);

		log.trace("<<retrieveIsUserGroupCandidateAdministrator()");

		// The boxed Boolean is returned as is, so a null result stays null.
		return (Boolean) result.getResultObject();
	}

	/**
	 * This method returns a boolean indicating whether the specified user has
	 * been granted a right to become an administrator for a security.
	 */
	public Boolean retrieveIsSecurityPolicyCandidateAdministrator(UserIdentifier userId, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>>retrieveIsSecurityPolicyCandidateAdministrator()");

		TeamsTask task = new RetrieveIsSecurityPolicyCandidateAdministratorTask(userId);
		TaskResult result = executeTask(task, session);

		log.trace("<<<retrieveIsSecurityPolicyCandidateAdministrator()");

		// The boxed Boolean is returned as is, so a null result stays null.
		return (Boolean) result.getResultObject();
	}

	/**
	 * This method returns an array of TeamsUser objects representing the user
	 * group administrator users for a specific user.
	 * 
	 * @param userId
	 * @return TeamsUser array
	 * @throws BaseTeamsException
	 */
	public TeamsUser[] retrieveUserGroupAdministratorsUsers(UserIdentifier userId, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>retrieveUserGroupAdministratorsUsers()");

		TeamsTask task = new RetrieveUserGroupAdministratorsUsersTask(userId);
		TaskResult result = executeTask(task, session);

		log.trace("<<retrieveUserGroupAdministratorsUsers()");

		return (TeamsUser[]) result.getResultObject();
	}

	/**
	 * This method returns an UserProperties object for a specified user id.
	 * 
	 * @throws BaseTeamsException
	 */
	public UserProperties retrieveUserProperties(UserIdentifier userId, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>retrieveUserProperties()");

		TeamsTask task = new RetrieveUserPropertiesTask(userId);
		TaskResult result = executeTask(task, session);

		log.trace("<<retrieveUserProperties()");

		return (UserProperties) result.getResultObject();
	}

	/**
	 * This method returns a list of all ClientSessions for the system including
	 * sessions for all users.
	 * 
	 * @return ClientSession[] - an array of ClientSession objects.
	 */
	public ClientSession[] retrieveAllClientSessions(SecuritySession session) throws BaseTeamsException {

		log.trace(">>retrieveAllClientSessions()");

		// ----------------------------
		// Run the task.
		// ----------------------------
		TeamsTask task = new RetrieveAllClientSessionsTask();
		TaskResult result = executeTask(task, session);

		log.trace("<<retrieveAllClientSessions()");

		// ----------------------------
		// return the task result.
		// ----------------------------
		return (ClientSession[]) result.getResultObject();
	}

	/**
	 * This method returns an Integer - the total number of active (not
	 * disabled) users in the system.
	 * 
	 * @return Integer - the total number of active (not disabled) users in the
	 *         system.
	 * @throws BaseTeamsException
	 */
	public Integer retrieveEnabledUserCount(SecuritySession session) throws BaseTeamsException {

		log.trace(">>retrieveEnabledUserCount()");

		// ----------------------------
		// Run the task.
		// ----------------------------
		TeamsTask task = new RetrieveEnabledUserCountTask();
		// The Integer is returned unboxed by nobody here, so a null count stays null for the
		// caller.
		TaskResult result = executeTask(task, session);

		log.trace("<<retrieveEnabledUserCount()");

		// ----------------------------
		// return the task result.
		// ----------------------------
		return (Integer) result.getResultObject();
	}

	/**
	 * This method resets the password for the specified user.
	 *
	 * @param loginName
	 *            - login name for the user for which we wish to reset the
	 *            password.
	 */
	public void resetUserPasswordByLoginName(String loginName) throws BaseTeamsException {

		log.trace(">>>resetUserPasswordByLoginName()");

		// ------------------------------------------------
		// Run the task. Note that this operation is
		// invoked outside of a security context.
		// ------------------------------------------------
		ResetUserPasswordByLoginNameTask task = new ResetUserPasswordByLoginNameTask(loginName);
		// This runs with a null session because a password reset is requested before the caller
		// has logged in. The four-argument executeTask overload is used here instead of the
		// two-argument one, with both flags false, so the task must not depend on anything taken
		// from a session.
		executeTask(task, null, false, false);

		log.trace("<<<resetUserPasswordByLoginName()");
	}

	/**
	 * This method resets the password for the specified user.
	 *
	 * @param emailAddress
	 *            - email address for the user for which we wish to reset the
	 *            password.
	 */
	public void resetUserPasswordByEmailAddress(String emailAddress) throws BaseTeamsException {

		log.trace(">>>resetUserPasswordByEmailAddress()");

		// ------------------------------------------------
		// Run the task. Note that this operation is
		// invoked outside of a security context.
		// ------------------------------------------------
		ResetUserPasswordByEmailAddressTask task = new ResetUserPasswordByEmailAddressTask(emailAddress);
		// As with the reset by login name, there is no session to pass, so null is given together
		// with both extra flags false. Any change to this call should be matched in
		// resetUserPasswordByLoginName, because the two reset paths are meant to behave alike and
		// differ only in how the user is looked up.
		executeTask(task, null, false, false);

		log.trace("<<<resetUserPasswordByEmailAddress()");
	}

	/**
	 * Returns whether the user with the given login name belongs to a
	 * synchronized user partition.
	 */
	public Boolean isUserFromSynchronizedUserPartition(String userName, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>isUserFromSynchronizedUserPartition");

		TeamsTask<Boolean> task = new RetrieveIsUserInSynchronizedPartitionTask(userName);
		// This uses the same four-argument form with both flags false as changeUserPassword. The
		// result is cast straight to Boolean and returned unchecked, so a null result object
		// reaches the caller as null rather than false.
		Boolean isSynchronizedUserPartition = (Boolean) executeTask(task, session, false, false).getResultObject();

		log.trace("<<<isUserFromSynchronizedUserPartition");
		return isSynchronizedUserPartition;
	}

	/**
	 * This method retrieves the defined domain of a user by its log-in name.
	 * 
	 * @param loginName The name of the user for which the domain has to be returned.
	 * @param session {@link SecuritySession} object.
	 * @return the domain name to which the user is defined.
	 * @throws BaseTeamsException
	 */
	public String retrieveDomainNameByLoginName(String loginName, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>retrieveDomainNameByLoginName");

		TeamsTask<String> task = new RetrieveUserDomainTask(loginName);
		// This uses the same four-argument executeTask form with both flags false. The cast to
		// String passes a null result object through unchanged, so callers must handle a null
		// domain.
		String userDomain = (String) executeTask(task, session, false, false).getResultObject();

		log.trace("<<<retrieveDomainNameByLoginName");
		return userDomain;
	}

	/**
	 * Retrieves users in a paged manner.
	 * 
	 * @param userCriteria User criteria object.
	 * @param pageNumber The number of the page that has to be returned.
	 * @param totalPageSize The page size.
	 * @param session The current {@link SecuritySession}
	 * @return A list of users for current page
	 * @throws BaseTeamsException
	 */
	public List<TeamsUser> retrievePagedUsers(UserCriteria userCriteria, int pageNumber, int totalPageSize,
			SecuritySession session) throws BaseTeamsException {

		log.trace(">>retrievePagedUsers()");

		// Run the task.
		TeamsTask task = new RetrieveUsersPaginationTask(userCriteria, Integer.valueOf(pageNumber),
				Integer.valueOf(totalPageSize));
		// The primitive page number and page size are boxed to Integer because the task
		// constructor takes objects. No range check is done here, so zero or negative values reach
		// the task unchanged.
		TaskResult result = executeTask(task, session);

		log.trace("<<retrievePagedUsers()");

		// return the result object.
		return (List<TeamsUser>) result.getResultObject();
	}

	/**
	 * Retrieves the number of users that satisfy a certain user criteria.
	 * 
	 * @param userCriteria The user criteria object.
	 * @param session The {@link SecuritySession}.
	 * @return An Integer representing the valid users count.
	 * @throws BaseTeamsException
	 */
	public Integer retrievePagedUsersCount(UserCriteria userCriteria, SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrievePagedUsersCount()");

		// Run the task.
		TeamsTask task = new RetrieveUsersPaginationCountTask(userCriteria);
		// The same criteria type as retrievePagedUsers is used, so a caller can pair this count
		// with the page size to work out the page count. For example, a count of 45 with a page
		// size of 20 gives 3 pages.
		TaskResult result = executeTask(task, session);

		log.trace("<<retrievePagedUsersCount()");

		// return the count.
		return (Integer) result.getResultObject();
	}
}

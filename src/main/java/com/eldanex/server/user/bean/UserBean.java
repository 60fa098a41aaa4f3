/*
 * Exposes user administration as a stateless EJB with local and remote views. It covers creating,
 * updating and deleting users, changing and resetting passwords, granting and revoking
 * candidate-administrator status, and looking up users, groups, policies, sessions and counts.
 * Each public method except copyUserPreferences builds one task object from its arguments and runs
 * it through executeTask inherited from TeamsSessionBean, usually with the caller's
 * SecuritySession. It then returns the task result's object, cast to the declared type. The bean
 * keeps no instance fields, only a static logger, so calls carry no state between them and need no
 * particular order.
 */
package com.eldanex.server.user.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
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
import com.eldanex.server.user.task.RetrieveIsSecurityPolicyCandidateAdministratorTask;
import com.eldanex.server.user.task.RetrieveIsUserGroupCandidateAdministratorTask;
import com.eldanex.server.user.task.RetrieveIsUserInSynchronizedPartitionTask;
import com.eldanex.server.user.task.RetrieveTeamsUsersByLoginNameTask;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.server.user.task.RetrieveUserDepartmentsTask;
import com.eldanex.server.user.task.RetrieveUserDomainTask;
import com.eldanex.server.user.task.RetrieveUserGroupAdministratorsUsersTask;
import com.eldanex.server.user.task.RetrieveUserPropertiesTask;
import com.eldanex.server.user.task.RetrieveUserTypeToCountMap;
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

@Stateless
@Local(UserServiceLocal.class)
@Remote(UserService.class)

@Resources(
{
	// Class-level @Resource entries are not injected into fields; they declare references in the
	// bean's java:comp/env namespace under the given name, bound to the server name in lookup,
	// where a JNDI lookup can find them. Nothing in this class reads them directly.
	@Resource(type=DataSource.class, name="jdbc/teamsdb", lookup="java:jboss/jdbc/teamsdb"),
	@Resource(type=ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup="java:jboss/jms/JmsXA"),
	@Resource(type=Destination.class, name="jms/eldanex/EventDest", lookup="java:global/jms/TEAMS/events")
 })

public class UserBean extends TeamsSessionBean
{
	// Static, so one logger serves every pooled instance; methods write entry and exit markers
	// around each task.
	private static final Log log = LogFactory.getLog(UserBean.class);
	
	// The task is built with no arguments, so the session is the only per-call input; the cast
	// throws ClassCastException if the result is not a UserDepartment array, while a null result
	// is returned as null.
	public UserDepartment[] retrieveUserDepartments(SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>RetrieveUserDepartments");

		TeamsTask task = new RetrieveUserDepartmentsTask();
		TaskResult result = this.executeTask(task, securitySession);

		log.trace("<<RetrieveUserDepartments");
		return (UserDepartment[]) result.getResultObject();
	}

	// Returns a raw List whose element type is whatever RetrieveUsersTask puts in its result, so
	// callers cast elements themselves; retrievePagedUsers and retrieveUserList take the same
	// criteria plus position arguments.
	public List retrieveUsers(UserCriteria inUserCriteria, SecuritySession inSecuritySession) throws BaseTeamsException
	{
		log.trace(">>retrieveUsers()");
				
		TeamsTask task = new RetrieveUsersTask(inUserCriteria);
		TaskResult result = this.executeTask(task, inSecuritySession);
		
		log.trace("<<retrieveUsers()");
		return (List)result.getResultObject();
	}
	
	// Takes AdministratorCriteria instead of UserCriteria and otherwise follows retrieveUsers,
	// returning the task's raw List as is.
	public List retrieveAdministrators(AdministratorCriteria inAdministratorCriteria, SecuritySession inSecuritySession) throws BaseTeamsException
	{
		log.trace("retrieveAdministrators()");
		TeamsTask task = new RetrieveAdministratorsTask(inAdministratorCriteria);
		TaskResult result = this.executeTask(task, inSecuritySession);
		log.trace("<<retrieveAdministrators()");
		return (List)result.getResultObject();
	}

	// Arguments reach the task unchanged; the two flags are Boolean objects, so null is a possible
	// value and nothing here rejects it.
	public TeamsUser createUser(TeamsUser inUser,
			List inUserGroups, 
			Boolean inIsCandidateUserGroupAdministrator,
			Boolean inIsCandidateSecurityPolicyAdministrator,
			String inPreferenceTemplate,
			SecuritySession inSecuritySession) throws BaseTeamsException
	{
		log.debug(">>createUser()");

		// createUser and createEldanexUser take the same arguments but build different tasks: this
		// one builds CreateUserInOtdsTask, while createEldanexUser builds CreateUserTask.
		TeamsTask task = new CreateUserInOtdsTask(inUser, 
				inUserGroups, 
				inIsCandidateUserGroupAdministrator, 
				inIsCandidateSecurityPolicyAdministrator, 
				inPreferenceTemplate );
		// Any BaseTeamsException from executeTask propagates before the cast, so no user is
		// returned on failure.
		TaskResult result  = this.executeTask(task, inSecuritySession);

		log.debug("<<createUser()");
		return (TeamsUser)result.getResultObject();		
	}
	
	// The returned TeamsUser is read from the task result rather than being inUser itself, unless
	// the task returns that same object.
	public TeamsUser createEldanexUser(TeamsUser inUser,
			List inUserGroups, 
			Boolean inIsCandidateUserGroupAdministrator,
			Boolean inIsCandidateSecurityPolicyAdministrator,
			String inPreferenceTemplate,
			SecuritySession inSecuritySession) throws BaseTeamsException
	{
		log.debug(">>createUser()");

		TeamsTask task = new CreateUserTask(inUser, 
				inUserGroups, 
				inIsCandidateUserGroupAdministrator, 
				inIsCandidateSecurityPolicyAdministrator, 
				inPreferenceTemplate );
		TaskResult result  = this.executeTask(task, inSecuritySession);

		log.debug("<<createUser()");
		return (TeamsUser)result.getResultObject();		
	}

	// restrictedUpdate goes to UpdateUserTask as its last constructor argument, after the
	// preference template, and its effect is decided in the task. Entry is logged at trace and
	// exit at debug, so with only debug enabled just the exit line appears.
	public TeamsUser updateEldanexUser(TeamsUser inUser,
			List inUserGroups,
			Boolean inIsCandidateUserGroupAdministrator,
			Boolean inIsCandidateSecurityPolicyAdministrator,
			String inPreferenceTemplate,			
			Boolean restrictedUpdate,
			SecuritySession inSecuritySession)throws BaseTeamsException
	{
		log.trace(">>updateInternlUser()");
		
		TeamsTask task = new UpdateUserTask(inUser,
				inUserGroups,
				inIsCandidateUserGroupAdministrator,
				inIsCandidateSecurityPolicyAdministrator,
				inPreferenceTemplate,
				restrictedUpdate);
		
		TaskResult result = this.executeTask(task, inSecuritySession);

		log.debug("<<updateInternlUser()");
		return (TeamsUser)result.getResultObject();		
	}

	// Builds UpdateUserInOtdsTask; it takes no restrictedUpdate argument, unlike
	// updateEldanexUser.
	public TeamsUser updateUser(TeamsUser inUser, 
			List inUserGroups, 
			Boolean inIsCandidateUserGroupAdministrator,
			Boolean inIsCandidateSecurityPolicyAdministrator,
			String inPreferenceTemplate,	
			SecuritySession inSecuritySession) throws BaseTeamsException
	{
		log.trace(">>updateUser()");
		
		// Uses the same argument order as the create methods, so one set of values can feed both
		// createUser and updateUser.
		TeamsTask task = new UpdateUserInOtdsTask(inUser, 
				inUserGroups, 
				inIsCandidateUserGroupAdministrator, 
				inIsCandidateSecurityPolicyAdministrator, 
				inPreferenceTemplate);
		
		TaskResult result = this.executeTask(task, inSecuritySession);
		
		log.debug("<<updateUser()");
		return (TeamsUser)result.getResultObject();		
	}
	
	// Unlike the TeamsUser-based updates, takes separate fields plus a plain password and a role
	// id, with no group list or administrator flags; all go to UpdateBasicUserTask in declared
	// order.
	public TeamsUser updateBasicUser(UserIdentifier inUserId,
			String inLoginName,
			String inPassword,
			String inFirstName, 
			String inLastName,
			RoleIdentifier inRoleId,
			SecuritySession inSecuritySession) throws BaseTeamsException {
		log.trace(">>updateBasicUser()");
		
		TeamsTask task = new UpdateBasicUserTask(inUserId, inLoginName, inPassword, inFirstName, inLastName, inRoleId);
		TaskResult result = this.executeTask(task, inSecuritySession);

		log.debug("<<updateBasicUser");
		return (TeamsUser)result.getResultObject();	
	}

	
	// The task result is discarded, so success shows only as the absence of an exception;
	// deleteUser is the counterpart that builds DeleteUserInOtdsTask for the same identifier.
	public void deleteEldanexUser(UserIdentifier inUserId, SecuritySession inSecuritySession) throws BaseTeamsException
	{
		log.debug(">>deleteUserInternal()");
		TeamsTask task = new DeleteUserTask(inUserId);
		this.executeTask(task, inSecuritySession);
		log.debug("<<deleteUserInternal()");
	}

	public void deleteUser(UserIdentifier inUserId, SecuritySession inSecuritySession) throws BaseTeamsException
	{
		log.debug(">>deleteUser()");
		TeamsTask task = new DeleteUserInOtdsTask(inUserId);
		this.executeTask(task, inSecuritySession);
		log.debug("<<deleteUser()");
	}	
	
	// Identifies the user by login name and old password rather than by UserIdentifier. It runs
	// through the four-argument executeTask with both flags false, unlike the two-argument calls
	// used by the administrative updates.
	public void changeUserPassword(String inLoginName,
			String inOldPassword,
			String inNewPassword,
			SecuritySession inSecuritySession) throws BaseTeamsException
	{
		log.trace(">>changeUserPassword()");
		
		TeamsTask task = new UpdateUserPasswordTask(inLoginName, inOldPassword, inNewPassword);
		this.executeTask(task, inSecuritySession, false, false);
		
		log.trace("<<changeUserPassword()");
	}
	
	// inIsDisabled is a Boolean object and reaches UpdateUserDisabledFlagTask as is; null is not
	// rejected here.
	public void updateUserDisabledFlag(UserIdentifier inUserId, Boolean inIsDisabled, SecuritySession inSecuritySession) throws BaseTeamsException
	{
		log.trace(">>updateUserDisabledFlag()");
				
		TeamsTask task = new UpdateUserDisabledFlagTask(inUserId, inIsDisabled);
		this.executeTask(task, inSecuritySession);
		
		log.trace("<<updateUserDisabledFlag()");
	}

	// Returns normally for any inputs, including nulls; nothing in the body throws
	// BaseTeamsException despite the throws clause.
	public void copyUserPreferences(UserIdentifier inSourceUserId, 
			UserIdentifier inTargetUserId,
			SecuritySession inSecuritySession) throws BaseTeamsException
	{
		log.trace(">>copyUserPreferences()");	
			
		// Not implemented; nothing is copied.
		
		log.trace("<<copyUserPreferences()");
	}
			
	// The whole id array goes into one task and one executeTask call; how the returned array lines
	// up with inUserIds is left to the task.
	public TeamsUser[] retrieveTeamsUsers(UserIdentifier[] inUserIds, 
			SecuritySession inSecuritySession) throws BaseTeamsException
	{
		log.trace(">>retrieveTeamsUsers()");
		TeamsTask task = new RetrieveTeamsUsersTask(inUserIds);
		TaskResult result = this.executeTask(task, inSecuritySession);
		log.trace("<<retrieveTeamsUsers()");
		
		return (TeamsUser[]) result.getResultObject();
	}	
	
	// Login-name counterpart of retrieveTeamsUsers, also one task for the whole array rather than
	// one call per name.
	public TeamsUser[] retrieveTeamsUsersByLoginName(String[] inLoginNames, 
			SecuritySession inSecuritySession) throws BaseTeamsException {
		log.trace(">>>RetrieveTeamsUsersByLoginName()");
		TeamsTask task = new RetrieveTeamsUsersByLoginNameTask(inLoginNames);
		TaskResult result = this.executeTask(task, inSecuritySession);
		log.trace("<<<RetrieveTeamsUsersByLoginName()");
		
		return (TeamsUser[]) result.getResultObject();
	}
	
	// Each grant or revoke method takes only a user id, builds its own task and discards the task
	// result, returning void.
	public void grantCandidateUserGroupAdministrator(UserIdentifier inUserId, 
			SecuritySession inSecurtiySession) throws BaseTeamsException
	{
		log.trace(">>grantCandidateUserGroupAdministrator()");
		
		TeamsTask task = new GrantCandidateUserGroupAdministratorTask(inUserId);
		this.executeTask(task, inSecurtiySession);
		
		log.trace("<<grantCandidateUserGroupAdministrator()");		
	}

	// Revoking runs its own task; nothing here checks that a matching grant was made first.
	public void revokeCandidateUserGroupAdministrator(UserIdentifier inUserId, 
			SecuritySession inSecurtiySession) throws BaseTeamsException
	{
		log.trace(">>revokeCandidateUserGroupAdministrator()");
		
		TeamsTask task = new RevokeCandidateUserGroupAdministratorTask(inUserId);
		this.executeTask(task, inSecurtiySession);
		
		log.trace("<<revokeCandidateUserGroupAdministrator()");		
	}
	
	// Security-policy counterpart of grantCandidateUserGroupAdministrator; granting one kind does
	// not call the other here.
	public void grantCandidateSecurityPolicyAdministrator(UserIdentifier inUserId, 
			SecuritySession inSecurtiySession) throws BaseTeamsException 
	{
		log.trace(">>>grantCandidateSecurityPolicyAdministrator()");
		
		TeamsTask task = new GrantCandidateSecurityPolicyAdministratorTask(inUserId);
		this.executeTask(task, inSecurtiySession);
		
		log.trace("<<<grantCandidateSecurityPolicyAdministrator()");

	}
	
	// Pairs with grantCandidateSecurityPolicyAdministrator and has the same void,
	// result-discarding shape.
	public void revokeCandidateSecurityPolicyAdministrator(UserIdentifier inUserId,
			SecuritySession inSecurtiySession) throws BaseTeamsException 
	{
		log.trace(">>>revokeCandidateSecurityPolicyAdministrator()");
		
		TeamsTask task = new RevokeCandidateSecurityPolicyAdministratorTask(inUserId);
		this.executeTask(task, inSecurtiySession);
		
		log.trace("<<<revokeCandidateSecurityPolicyAdministrator()");

	}
	
	// The third task argument is fixed to the literal "PUBLIC", so callers cannot choose it
	// through this method; inUserGroupTypeIds passes through unchecked, including null or empty
	// arrays.
	public UserGroup[] retrieveUsersUserGroups(UserIdentifier inUserId,
			TeamsNumberIdentifier[] inUserGroupTypeIds,
			SecuritySession inSecuritySession) throws BaseTeamsException
	{
		log.trace(">>retrieveUsersUserGroups()");
		
		TeamsTask task = new RetrieveUsersUserGroupsTask(
				inUserId, 
				inUserGroupTypeIds, 
				"PUBLIC");
		TaskResult result = this.executeTask(task, inSecuritySession);
		
		log.trace("<<retrieveUsersUserGroups()");		
		return (UserGroup[]) result.getResultObject();
	}

	// Takes only the user id; unlike retrieveUsersUserGroups there is no type filter and no fixed
	// string.
	public UserGroup[] retrieveAdministratorUserGroups(UserIdentifier inUserId,
			SecuritySession inSecuritySession) throws BaseTeamsException {
		log.trace(">>RetrieveAdministratorUserGroups()");
		TeamsTask task = new RetrieveAdministratorUserGroupsTask(
				inUserId
				);
		
		TaskResult result = this.executeTask(task, inSecuritySession);
		
		log.trace("<<RetrieveAdministratorUserGroups()");
		return (UserGroup[]) result.getResultObject();		
	}
	
	// Security-policy counterpart of retrieveAdministratorUserGroups; the result is cast to
	// SecurityPolicy[].
	public SecurityPolicy[] retrieveAdministratorSecurityPolicies(UserIdentifier inUserId,
			SecuritySession inSecuritySession) throws BaseTeamsException
	{
		log.trace(">>>retrieveAdministratorSecurityPolicies()");
		
		TeamsTask task = new RetrieveAdministratorSecurityPoliciesTask(
				inUserId
				);
		
		TaskResult result = this.executeTask(task, inSecuritySession);
		
		log.trace("<<<retrieveAdministratorSecurityPolicies()");
		return (SecurityPolicy[]) result.getResultObject();
	}
	
	// The result stays a Boolean object and is not unboxed here, so a null from the task reaches
	// the caller as null instead of throwing.
	public Boolean retrieveIsUserGroupCandidateAdministrator(UserIdentifier inUserId,
			SecuritySession inSecuritySession) throws BaseTeamsException
	{
		log.trace(">>retrieveIsUserGroupCandidateAdministrator()");
		
		TeamsTask task = new RetrieveIsUserGroupCandidateAdministratorTask(
				inUserId
				);
		TaskResult result = this.executeTask(task, inSecuritySession);
		
		log.trace("<<retrieveIsUserGroupCandidateAdministrator()");
		return (Boolean)result.getResultObject();	
	}

	// Same shape as retrieveIsUserGroupCandidateAdministrator, with a security-policy task.
	public Boolean retrieveIsSecurityPolicyCandidateAdministrator(
			UserIdentifier inUserId, SecuritySession inSecuritySession) throws BaseTeamsException {
		log.trace(">>>retrieveIsSecurityPolicyCandidateAdministrator()");
		
		TeamsTask task = new RetrieveIsSecurityPolicyCandidateAdministratorTask(
				inUserId
				);
		TaskResult result = this.executeTask(task, inSecuritySession);
		
		log.trace("<<<retrieveIsSecurityPolicyCandidateAdministrator()");
		
		return (Boolean) result.getResultObject();
	}
	
	// Takes one user id and returns an array of users; which users belong to it is decided by the
	// task.
	public TeamsUser[] retrieveUserGroupAdministratorsUsers(
			UserIdentifier inUserId, SecuritySession inSecuritySession) throws BaseTeamsException {
		log.trace(">>retrieveUserGroupAdministratorsUsers()");
		
		TeamsTask task = new RetrieveUserGroupAdministratorsUsersTask(inUserId);
		TaskResult result = this.executeTask(task, inSecuritySession);
		
		log.trace("<<retrieveUserGroupAdministratorsUsers()");
		
		return (TeamsUser[]) result.getResultObject();
	}
	
	public UserProperties retrieveUserProperties(
			UserIdentifier inUserId,
			SecuritySession inSecuritySession) throws BaseTeamsException	{
		log.trace(">>retrieveUserProperties()");
		
		TeamsTask task = new RetrieveUserPropertiesTask(inUserId);
		TaskResult result = this.executeTask(task, inSecuritySession);
		
		log.trace("<<retrieveUserProperties()");
		
		return (UserProperties) result.getResultObject();		
	}
	
	// Like retrieveUserDepartments, builds the task with no arguments and relies on the session
	// alone.
	public ClientSession[] retrieveAllClientSessions(SecuritySession inSecuritySession) throws BaseTeamsException	{
		log.trace(">>retrieveAllClientSessions()");
		
		TeamsTask task = new RetrieveAllClientSessionsTask();
		TaskResult result = this.executeTask(task, inSecuritySession);
		
		log.trace("<<retrieveAllClientSessions()");
		
		return (ClientSession[]) result.getResultObject();
	}
	
	// Runs the same RetrieveUserTypeToCountMap task as retrieveUserTypeToCountMap and keeps only
	// the entry under the key "All". A map without that key yields null, which the Integer return
	// type passes on. The generic task and result types remove the need for a cast.
	public Integer retrieveEnabledUserCount(SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>retrieveEnabledUserCount()");
		
		TeamsTask<Map<String, Integer>> task = new RetrieveUserTypeToCountMap();
		TaskResult<Map<String, Integer>> result = this.executeTask(task, securitySession);
		
		log.trace("<<retrieveEnabledUserCount()");
		
		// A null map from the task would throw here.
		return result.getResultObject().get("All");
	}

	// Returns the task's map whole, so every key it fills, including "All", reaches the caller,
	// unlike retrieveEnabledUserCount.
	public Map<String, Integer> retrieveUserTypeToCountMap(
			SecuritySession securitySession) throws BaseTeamsException 
	{
		log.trace(">>retrieveUserTypeToCountMap()");
		
		TeamsTask<Map<String, Integer>> task = new RetrieveUserTypeToCountMap();
		TaskResult<Map<String, Integer>> result = this.executeTask(task, securitySession);
		
		log.trace("<<retrieveUserTypeToCountMap()");
		
		return result.getResultObject();
	}
	
	// The two reset methods are the only ones here that take no SecuritySession; they pass null in
	// its place, with both flags false.
	public void resetUserPasswordByLoginName(String inLoginName) throws BaseTeamsException 
	{
		log.trace(">>>resetUserPasswordByLoginName()");
		// Declared with its concrete task type rather than TeamsTask, and no result is read.
		ResetUserPasswordByLoginNameTask task = new ResetUserPasswordByLoginNameTask(inLoginName);
		this.executeTask(task, null, false, false);
		log.trace("<<<resetUserPasswordByLoginName()");
	}

	// Email-address counterpart of resetUserPasswordByLoginName, with the same null session and
	// flags.
	public void resetUserPasswordByEmailAddress(String inEmailAddress) throws BaseTeamsException 
	{
		log.trace(">>>resetUserPasswordByEmailAddress()");
		ResetUserPasswordByEmailAddressTask task = new ResetUserPasswordByEmailAddressTask(inEmailAddress);
		this.executeTask(task, null, false, false);
		log.trace("<<<resetUserPasswordByEmailAddress()");

	}
	
	// The generic TeamsTask<Boolean> lets the result be read without a cast. Uses the
	// four-argument executeTask with both flags false, as the password methods do.
	public Boolean isUserFromSynchronizedUserPartition(String loginName,
			SecuritySession inSecuritySession) throws BaseTeamsException 
	{
		log.trace(">>>isUserFromSynchronizedUserPartition");
		TeamsTask<Boolean> task = new RetrieveIsUserInSynchronizedPartitionTask(loginName);
		Boolean isSynchronizedUserPartition = executeTask(task, inSecuritySession, false, false).getResultObject();
		
		log.trace("<<<isUserFromSynchronizedUserPartition");
		return isSynchronizedUserPartition;
	}

	
	// Looks up by login name rather than UserIdentifier and returns the task's String result
	// directly, null included.
	public String retrieveDomainNameByLoginName(String loginName,
			SecuritySession inSecuritySession) throws BaseTeamsException 
	{
		log.trace(">>>retrieveDomainNameByLoginName");
		TeamsTask<String> task = new RetrieveUserDomainTask(loginName);
		String userDomain = executeTask(task, inSecuritySession, false, false).getResultObject();
		
		log.trace("<<<retrieveDomainNameByLoginName");
		return userDomain;
	}

	
	// Builds the same RetrieveUsersPaginationTask as retrieveUserList. Here the two ints are named
	// page number and page size and the final flag is true; there they are offset and limit with
	// false. The ints reach the task unchecked, so zero or negative values pass through. The
	// List<TeamsUser> cast is unchecked, so a list holding other types fails only when an element
	// is read.
	public List<TeamsUser> retrievePagedUsers(UserCriteria inUserCriteria, 
			int inPageNumber, int inPageSize, SecuritySession inSecuritySession) throws BaseTeamsException 
	{
		log.trace(">>retrievePagedUsers()");
				
		TeamsTask task = new RetrieveUsersPaginationTask(inUserCriteria, inPageNumber, inPageSize, true);
		TaskResult result = this.executeTask(task, inSecuritySession);
		
		log.trace("<<retrievePagedUsers()");
		return (List<TeamsUser>)result.getResultObject();
	}
	
	// The false final flag is the only difference from the task retrievePagedUsers builds.
	public List<TeamsUser> retrieveUserList(
			UserCriteria inUserCriteria, int inOffSet, int inLimit, SecuritySession inSecuritySession)
			throws BaseTeamsException {
		log.trace(">>retrieveUserList()");
		
		TeamsTask task = new RetrieveUsersPaginationTask(inUserCriteria, inOffSet, inLimit, false);
		TaskResult result = this.executeTask(task, inSecuritySession);
		
		log.trace("<<retrieveUserList()");
		return (List<TeamsUser>)result.getResultObject();
	}

	// Builds RetrieveUsersPaginationCountTask from the criteria alone, with no page or offset
	// arguments, and casts the result to Integer, so a null result is returned as null.
	public Integer retrievePagedUsersCount(UserCriteria inUserCriteria, SecuritySession inSecuritySession) throws BaseTeamsException 
	{
		log.trace(">>retrievePagedUsersCount()");

		TeamsTask task = new RetrieveUsersPaginationCountTask(inUserCriteria);
		TaskResult result = this.executeTask(task, inSecuritySession);

		log.trace("<<retrievePagedUsersCount()");
		return (Integer)result.getResultObject();
	}
}

/*
 * Lists the same methods as UserService, in the same order and with identical parameters, return
 * types and BaseTeamsException clauses, for callers inside the server. It does not extend
 * UserService, so nothing makes the compiler keep the two in step: a method added, removed or
 * changed in one must be changed by hand in the other.
 */
package com.eldanex.user.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.security.AdministratorCriteria;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.security.UserGroup;
import com.eldanex.user.ClientSession;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserDepartment;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.UserProperties;
import java.util.List;
import java.util.Map;

/**
 * Local business interface of UserBean (the methods it offers inside the server).
 */
public interface UserServiceLocal
{
	UserDepartment[] retrieveUserDepartments(SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Raw List again: element types are unchecked here, so callers cast what they read;
	 * retrieveAdministrators shares this.
	 */
	List retrieveUsers(UserCriteria inUserCriteria, SecuritySession inSecuritySession) throws BaseTeamsException;

	List retrieveAdministrators(AdministratorCriteria inAdministratorCriteria, SecuritySession inSecuritySession) throws BaseTeamsException;

	TeamsUser createUser(TeamsUser inUser, List inUserGroups, Boolean inIsCandidateUserGroupAdministrator, Boolean inIsCandidateSecurityPolicyAdministrator, String inPreferenceTemplate, SecuritySession inSecuritySession) throws BaseTeamsException;

	/**
	 * Takes the same six arguments in the same order as createUser, differing only in name.
	 */
	TeamsUser createEldanexUser(TeamsUser inUser, List inUserGroups, Boolean inIsCandidateUserGroupAdministrator, Boolean inIsCandidateSecurityPolicyAdministrator, String inPreferenceTemplate, SecuritySession inSecuritySession) throws BaseTeamsException;

	TeamsUser updateEldanexUser(TeamsUser inUser, List inUserGroups, Boolean inIsCandidateUserGroupAdministrator, Boolean inIsCandidateSecurityPolicyAdministrator, String inPreferenceTemplate, Boolean restrictedUpdate, SecuritySession inSecuritySession) throws BaseTeamsException;

	TeamsUser updateUser(TeamsUser inUser, List inUserGroups, Boolean inIsCandidateUserGroupAdministrator, Boolean inIsCandidateSecurityPolicyAdministrator, String inPreferenceTemplate, SecuritySession inSecuritySession) throws BaseTeamsException;

	/**
	 * The role arrives as a RoleIdentifier; a TeamsUser holds the same value both through
	 * getRoleId and as the number from getGroupId.
	 */
	TeamsUser updateBasicUser(UserIdentifier inUserId, String inLoginName, String inPassword, String inFirstName, String inLastName, RoleIdentifier inRoleId, SecuritySession inSecuritySession) throws BaseTeamsException;

	void deleteEldanexUser(UserIdentifier inUserId, SecuritySession inSecuritySession) throws BaseTeamsException;

	void deleteUser(UserIdentifier inUserId, SecuritySession inSecuritySession) throws BaseTeamsException;

	void changeUserPassword(String inLoginName, String inOldPassword, String inNewPassword, SecuritySession inSecuritySession) throws BaseTeamsException;

	/**
	 * The disabled flag is a Boolean object, so null can be passed, distinct from true and false.
	 */
	void updateUserDisabledFlag(UserIdentifier inUserId, Boolean inIsDisabled, SecuritySession inSecuritySession) throws BaseTeamsException;

	/**
	 * Argument order is source user first, then target user; both are UserIdentifier values, so
	 * swapping them compiles without complaint.
	 */
	void copyUserPreferences(UserIdentifier inSourceUserId, UserIdentifier inTargetUserId, SecuritySession inSecuritySession) throws BaseTeamsException;

	TeamsUser[] retrieveTeamsUsers(UserIdentifier[] inUserIds, SecuritySession inSecuritySession) throws BaseTeamsException;

	TeamsUser[] retrieveTeamsUsersByLoginName(String[] inUserIds, SecuritySession inSecuritySession) throws BaseTeamsException;

	/**
	 * Four grant and revoke methods follow, one pair for each candidate-administrator kind, each
	 * taking only a user id and a session.
	 */
	void grantCandidateUserGroupAdministrator(UserIdentifier inUserId, SecuritySession inSecurtiySession) throws BaseTeamsException;

	void revokeCandidateUserGroupAdministrator(UserIdentifier inUserId, SecuritySession inSecurtiySession) throws BaseTeamsException;

	void grantCandidateSecurityPolicyAdministrator(UserIdentifier inUserId, SecuritySession inSecurtiySession) throws BaseTeamsException;

	void revokeCandidateSecurityPolicyAdministrator(UserIdentifier inUserId, SecuritySession inSecurtiySession) throws BaseTeamsException;

	/**
	 * Besides the user id, takes an array of group type ids as TeamsNumberIdentifier values.
	 */
	UserGroup[] retrieveUsersUserGroups(UserIdentifier inUserId, TeamsNumberIdentifier[] inUserGroupTypeIds, SecuritySession inSecuritySession) throws BaseTeamsException;

	UserGroup[] retrieveAdministratorUserGroups(UserIdentifier inUserId, SecuritySession inSecuritySession) throws BaseTeamsException;

	SecurityPolicy[] retrieveAdministratorSecurityPolicies(UserIdentifier inUserId, SecuritySession inSecuritySession) throws BaseTeamsException;

	Boolean retrieveIsUserGroupCandidateAdministrator(UserIdentifier inUserId, SecuritySession inSecuritySession) throws BaseTeamsException;

	Boolean retrieveIsSecurityPolicyCandidateAdministrator( UserIdentifier inUserId, SecuritySession inSecuritySession) throws BaseTeamsException;

	TeamsUser[] retrieveUserGroupAdministratorsUsers( UserIdentifier inUserId, SecuritySession inSecuritySession) throws BaseTeamsException;

	/**
	 * Returns the UserProperties bundle: the user, the groups it belongs to, the groups and
	 * policies it administers and the two candidate flags.
	 */
	UserProperties retrieveUserProperties( UserIdentifier inUserId, SecuritySession inSecuritySession) throws BaseTeamsException;

	ClientSession[] retrieveAllClientSessions(SecuritySession inSecuritySession) throws BaseTeamsException;

	/**
	 * Returns a boxed Integer, and retrievePagedUsersCount below does the same, so unboxing a null
	 * result throws NullPointerException.
	 */
	Integer retrieveEnabledUserCount(SecuritySession securitySession) throws BaseTeamsException;

	Map<String, Integer> retrieveUserTypeToCountMap( SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * With resetUserPasswordByEmailAddress, one of only two methods here without a SecuritySession
	 * argument.
	 */
	void resetUserPasswordByLoginName(String inLoginName) throws BaseTeamsException;

	void resetUserPasswordByEmailAddress(String inEmailAddress) throws BaseTeamsException;

	Boolean isUserFromSynchronizedUserPartition(String loginName, SecuritySession inSecuritySession) throws BaseTeamsException;

	/**
	 * Looks up by login name and returns a String domain name, matching the domain name field a
	 * TeamsUser carries.
	 */
	String retrieveDomainNameByLoginName(String loginName, SecuritySession inSecuritySession) throws BaseTeamsException;

	List<TeamsUser> retrievePagedUsers(UserCriteria inUserCriteria, int inPageNumber, int inPageSize, SecuritySession inSecuritySession) throws BaseTeamsException;

	/**
	 * Offset and limit variant of retrievePagedUsers; both are plain int values, so no null is
	 * possible for them.
	 */
	List<TeamsUser> retrieveUserList( UserCriteria inUserCriteria, int inOffSet, int inLimit, SecuritySession inSecuritySession) throws BaseTeamsException;

	Integer retrievePagedUsersCount(UserCriteria inUserCriteria, SecuritySession inSecuritySession) throws BaseTeamsException;
}

/*
 * Declares, for callers inside the server, the same user-group operations that SecurityService
 * offers remotely, with the same method names, arguments, return types and exceptions. Each method
 * takes the caller's SecuritySession last and may throw BaseTeamsException. Because the two
 * interfaces declare matching methods, a signature changed in one and not the other makes the
 * local and remote views differ. Raw List parameters and results leave their element types to the
 * implementation.
 */
package com.eldanex.security.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.user.UserIdentifier;
import java.util.List;
import java.util.Map;

/**
 * Local business interface of SecurityBean (the methods it offers inside the server).
 */
public interface SecurityServiceLocal
{
	void lockUserGroup(TeamsNumberIdentifier userGroupId, SecuritySession session) throws BaseTeamsException;

	/**
	 * failSilently is a boxed Boolean, so null can be passed as well as true or false.
	 */
	void unLockUserGroup(TeamsNumberIdentifier userGroupId, Boolean failSilently, SecuritySession session) throws BaseTeamsException;

	/**
	 * groupIDs and the result are raw Lists; their contents are set by the implementation.
	 */
	List retrieveUserGroups(List groupIDs, SecuritySession session) throws BaseTeamsException;

	UserGroup retrieveSystemRootUserGroup(SecuritySession session) throws BaseTeamsException;

	List retrieveRootUserGroups(SecuritySession session) throws BaseTeamsException;

	List retrieveUserGroupChildGroups(TeamsNumberIdentifier groupID, SecuritySession session) throws BaseTeamsException;

	List retrieveUserGroupParentage(TeamsNumberIdentifier groupID, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns an array, while the tree queries above return Lists.
	 */
	UserGroup[] retrieveAllUserGroups(SecuritySession session) throws BaseTeamsException;

	List retrieveUserGroupUsers(TeamsNumberIdentifier groupID, SecuritySession session) throws BaseTeamsException;

	List retrieveUserGroupAdministrators(TeamsNumberIdentifier groupID, SecuritySession session) throws BaseTeamsException;

	TeamsNumberIdentifier createUserGroup(TeamsNumberIdentifier parentGroupID, UserGroup group, SecuritySession session) throws BaseTeamsException;

	void updateUserGroup(UserGroup group, SecuritySession session) throws BaseTeamsException;

	void deleteUserGroup(TeamsNumberIdentifier groupId, SecuritySession session) throws BaseTeamsException;

	void addUserGroupUsers(TeamsNumberIdentifier groupId, List users, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes the same arguments as addUserGroupUsers; the signatures do not tell which one a caller
	 * needs.
	 */
	void addEldanexUserGroupUsers(TeamsNumberIdentifier groupId, List users, SecuritySession session) throws BaseTeamsException;

	void removeUserGroupUsers(TeamsNumberIdentifier groupId, List users, SecuritySession session) throws BaseTeamsException;

	void removeEldanexUserGroupUsers(TeamsNumberIdentifier groupId, List users, SecuritySession session) throws BaseTeamsException;

	void addUserGroupAdministrators(TeamsNumberIdentifier groupId, List users, SecuritySession session) throws BaseTeamsException;

	void removeUserGroupAdministrators(TeamsNumberIdentifier groupId, List users, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes the user id as a String, unlike the group methods.
	 */
	List retrieveUserGroupAdministratorGroupIds(String userId, SecuritySession session) throws BaseTeamsException;

	UserGroup[] retrieveUserGroupsByName(String userGroupName, SecuritySession session) throws BaseTeamsException;

	UserGroup[] retrieveUserGroupsByOtdsGroupMapping(String otdsGroupMapping, SecuritySession session) throws BaseTeamsException;

	Map<String,String> retrieveUserGroupsMappingInfoForDomain(String domain, SecuritySession session) throws BaseTeamsException;

	List<UserGroup> retrieveUserGroupsFromOtdsWithFilter(String filter, int filterCount, SecuritySession session) throws BaseTeamsException;

	List<String> retrieveConfiguredOtdsDomains(SecuritySession session) throws BaseTeamsException;

	UserGroup[] retrieveUserGroupsByPath(String userGroupName, SecuritySession session) throws BaseTeamsException;

	List<UserIdentifier> getUserIdsForOtdsGroup(String otdsGroupId, SecuritySession session) throws BaseTeamsException;

	List<TeamsNumberIdentifier> retrievePreferenceTemplateUserGroups(TeamsNumberIdentifier preferenceTemplateId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Group ids go in as an array but come back from retrievePreferenceTemplateUserGroups as a
	 * List.
	 */
	void updatePreferenceTemplateUserGroups(TeamsNumberIdentifier preferenceTemplateId, TeamsNumberIdentifier[] userGroupIds, SecuritySession session) throws BaseTeamsException;

	List<UserGroup> retrieveAllChildUserGroups(TeamsNumberIdentifier parentUserGroupId, SecuritySession session) throws BaseTeamsException;
}

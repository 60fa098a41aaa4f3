/*
 * Static helpers that build security-side test data: they derive user group and security policy
 * names, create a user group and a public security policy, and grant a group a fixed set of
 * permissions on a policy. Work goes through the UserGroupServices and SecurityPolicyServices
 * singletons and SecurityPolicyInfo.createSecurityPolicy, and each call carries the caller's
 * SecuritySession. The identifiers returned by createUserGroup and createSecurityPolicy are the
 * ones updateSecurityPolicy takes to link a group to a policy. Each policy name is built from its
 * group name, so related objects share a prefix.
 */
package com.eldanex.bulkdataloader;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.security.services.SecurityPolicyServices;
import com.eldanex.security.services.UserGroupServices;

import java.util.Random;

public class DataLoaderHelper {

	/**
	 * Returns a value in the inclusive range minNumber to maxNumber: for 100 and 500, nextInt(401)
	 * yields 0 to 400, and adding 100 gives 100 to 500. If maxNumber is below minNumber, or the
	 * span overflows int, the bound is zero or negative and Random.nextInt throws
	 * IllegalArgumentException. A new Random is created on every call.
	 */
	public static int generateRandomNumber(int minNumber, int maxNumber) {
		Random random = new Random();
		return random.nextInt(maxNumber - minNumber + 1) + minNumber;
	}

	/**
	 * Joins the prefix and the three counts with underscores, so 12, 3 and 5 give UG_12_3_5; no
	 * uniqueness check is made here.
	 */
	public static String generateUserGroupName(int allUserGroupCount, int userGroupNumber, int noOfSecurityPoliciesAssociated) {
		return DataLoaderConstants.USER_GROUP_NAME + allUserGroupCount + "_" + userGroupNumber + "_" + noOfSecurityPoliciesAssociated;
	}

	/**
	 * Appends the policy number to the group name, so UG_12_3_5 and 7 give UG_12_3_5_7.
	 */
	public static String generateSecurityPolicyName(String userGroupName, int securityPolicyNumber) {
		return userGroupName + "_" + securityPolicyNumber;
	}

	/**
	 * To create a user group
	 * 
	 * @param parentId
	 * @param groupName
	 * @param groupDesc
	 * @param securitySession
	 * @return
	 * @throws BaseTeamsException
	 */
	public static TeamsNumberIdentifier createUserGroup(TeamsNumberIdentifier parentId, String groupName, String groupDesc,
			SecuritySession securitySession) throws BaseTeamsException {
		
		UserGroup newUserGroup = new UserGroup();
		newUserGroup.setName(groupName);
		newUserGroup.setDescription(groupDesc);

		// Only name and description are set on the new group. The service receives parentId as the
		// parent, returns the new group's identifier and passes any BaseTeamsException up to the
		// caller.
		return UserGroupServices.getInstance().createUserGroup(parentId, newUserGroup, securitySession);
	}

	/**
	 * To create a security policy
	 * 
	 * @param userGroupName
	 * @param securityPolicyDesc
	 * @param securityPolicyNumber
	 * @param securitySession
	 * @return
	 */
	public static TeamsNumberIdentifier createSecurityPolicy(String userGroupName, String securityPolicyDesc, int securityPolicyNumber,
			SecuritySession securitySession) {
		SecurityPolicy policy = new SecurityPolicy();

		String securityPolicyName = generateSecurityPolicyName(userGroupName, securityPolicyNumber);

		policy.setName(securityPolicyName);
		policy.setDescription(securityPolicyDesc);
		// Marks the policy as publicly owned before SecurityPolicyInfo creates it and returns the
		// new identifier.
		policy.setOwnershipType("PUBLIC");

		return SecurityPolicyInfo.createSecurityPolicy(policy, securitySession);
	}

	/**
	 * To update security policy
	 * 
	 * @param userGroupId
	 * @param securityPolicyId
	 * @param session
	 * @throws BaseTeamsException
	 */
	public static void updateSecurityPolicy(TeamsNumberIdentifier userGroupId, TeamsNumberIdentifier securityPolicyId, SecuritySession session)
			throws BaseTeamsException {

		// One permissions object binds exactly this user group to this security policy, so the
		// grants below apply to that pair only.
		SecurityPermissions permissions = new SecurityPermissions();
		permissions.setSecurityPolicyId(securityPolicyId);
		permissions.setUserGroupId(userGroupId);

		// Each of the sixteen keys is looked up on the permissions object by its string and
		// flagged as granted.
		permissions.getPermission("text.securityPolicy.permission.AssetViewPermission").setGranted(true);
		permissions.getPermission("text.securityPolicy.permission.SummaryViewPermission").setGranted(true);
		permissions.getPermission("text.securityPolicy.permission.PreviewViewPermission").setGranted(true);
		permissions.getPermission("text.securityPolicy.permission.ProjectViewPermission").setGranted(true);
		permissions.getPermission("text.securityPolicy.permission.ExportPermission").setGranted(true);
		permissions.getPermission("text.securityPolicy.permission.SubscribePermission").setGranted(true);
		permissions.getPermission("text.securityPolicy.permission.CommentsPermission").setGranted(true);
		permissions.getPermission("text.securityPolicy.permission.MetaDataEditPermission").setGranted(true);
		permissions.getPermission("text.securityPolicy.permission.ContentEditPermission").setGranted(true);
		permissions.getPermission("text.securityPolicy.permission.MembershipEditPermission").setGranted(true);
		permissions.getPermission("text.securityPolicy.permission.DeleteAssetPermission").setGranted(true);
		permissions.getPermission("text.securityPolicy.permission.EditParentsPermission").setGranted(true);
		permissions.getPermission("text.securityPolicy.permission.Custom01Permission").setGranted(true);
		permissions.getPermission("text.securityPolicy.permission.Custom02Permission").setGranted(true);
		permissions.getPermission("text.securityPolicy.permission.Custom03Permission").setGranted(true);
		permissions.getPermission("text.securityPolicy.permission.Custom04Permission").setGranted(true);

		// The permission update is bracketed by locking and then unlocking the same policy with
		// the same session, in that order.
		SecurityPolicyServices.getInstance().lockSecurityPolicy(securityPolicyId, session);
		SecurityPolicyServices.getInstance().updateSecurityPolicyPermissions(permissions, session);
		SecurityPolicyServices.getInstance().unlockSecurityPolicy(securityPolicyId, session);
	}

	/**
	 * To retrieve root user group
	 * 
	 * @param securitySession
	 * @return
	 * @throws BaseTeamsException
	 */
	public static UserGroup retrieveRootUserGroup(SecuritySession securitySession) throws BaseTeamsException {
		return UserGroupServices.getInstance().retrieveSystemRootUserGroup(securitySession);
	}

	/**
	 * To retrieve all user group count
	 * 
	 * @param securitySession
	 * @return
	 * @throws BaseTeamsException
	 */
	public static int retrieveUserGroupCount(SecuritySession securitySession) throws BaseTeamsException {
		// Fetches the full user group array just to take its length, so each count costs one
		// retrieval of every group.
		return retrieveAllUserGroups(securitySession).length;
	}

	/**
	 * To retrieve all user groups
	 * 
	 * @param securitySession
	 * @return
	 * @throws BaseTeamsException
	 */
	public static UserGroup[] retrieveAllUserGroups(SecuritySession securitySession) throws BaseTeamsException {
		return UserGroupServices.getInstance().retrieveAllUserGroups(securitySession);
	}

}

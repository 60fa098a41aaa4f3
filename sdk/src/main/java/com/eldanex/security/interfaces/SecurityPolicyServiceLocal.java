/*
 * Declares, for callers inside the server, the same security policy operations with the same
 * signatures as SecurityPolicyService. These are policy create, update, delete and lock,
 * permission reads and writes, administrator lists, and membership and visibility checks. Each
 * method takes the SecuritySession last and may throw BaseTeamsException, so an interface change
 * made in one of the two should also be made in the other.
 */
package com.eldanex.security.interfaces;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecurityPermissionsSummary;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecurityPolicyPermissionsTreeNode;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import java.util.List;
import java.util.Map;

/**
 * Local business interface of SecurityPolicyBean (the methods it offers inside the server).
 */
public interface SecurityPolicyServiceLocal
{
	TeamsNumberIdentifier createSecurityPolicy( SecurityPolicy securityPolicy, SecuritySession securitySession ) throws BaseTeamsException;

	/**
	 * Returns an identifier, as createSecurityPolicy does, rather than nothing.
	 */
	TeamsNumberIdentifier updateSecurityPolicy( SecurityPolicy securityPolicy, SecuritySession securitySession ) throws BaseTeamsException;

	void deleteSecurityPolicy( TeamsNumberIdentifier securityPolicyIdentifier, SecuritySession securitySession ) throws BaseTeamsException;

	/**
	 * Takes its permissions as an untyped List and returns nothing.
	 */
	void updateSecurityPolicyPermissions( List permissions, SecuritySession securitySession ) throws BaseTeamsException;

	SecurityPolicy[] retrieveAllSecurityPolicies( SecuritySession securitySession ) throws BaseTeamsException;

	/**
	 * Looks up several policies from an untyped List of identifiers;
	 * retrieveSecurityPoliciesByName looks them up by a name string instead.
	 */
	SecurityPolicy[] retrieveSecurityPolicies( List securityPolicyIdentifiers, SecuritySession securitySession ) throws BaseTeamsException;

	/**
	 * Keyed by an administrator's identifier, whereas retrieveSecurityPolicyAdministrators is
	 * keyed by a policy identifier.
	 */
	SecurityPolicy[] retrieveAdministratorSecurityPolicies( UserIdentifier administratorIdentifier, SecuritySession securitySession ) throws BaseTeamsException;

	SecurityPermissions retrieveSecurityPolicyPermissions( TeamsNumberIdentifier securityPolicyIdentifier, TeamsNumberIdentifier userGroupIdentifier, SecuritySession securitySession ) throws BaseTeamsException;

	SecurityPermissions[] retrieveSecurityPolicyPermissionsByUser( TeamsNumberIdentifier securityPolicyId, UserIdentifier userId, SecuritySession securitySession ) throws BaseTeamsException;

	/**
	 * Takes a user and an asset rather than a policy, and returns a single
	 * SecurityPermissionsSummary.
	 */
	SecurityPermissionsSummary retrieveSecurityPermissionsSummary( UserIdentifier userIdentifier, AssetIdentifier assetIdentifier, SecuritySession securitySession ) throws BaseTeamsException;

	UserGroup[] retrieveChildUserGroupsWithPermissionDifferences( TeamsNumberIdentifier securityPolicyIdentifier, TeamsNumberIdentifier parentUserGroupIdentifier, String permissionName, SecuritySession securitySession ) throws BaseTeamsException;

	/**
	 * Lock takes only the policy identifier; unlock also takes the boxed Boolean deleteLockOnly.
	 */
	void lockSecurityPolicy( TeamsNumberIdentifier securityPolicyIdentifier, SecuritySession securitySession ) throws BaseTeamsException;

	void unLockSecurityPolicy( TeamsNumberIdentifier securityPolicyIdentifier, Boolean deleteLockOnly, SecuritySession securitySession ) throws BaseTeamsException;

	void addSecurityPolicyAdministrators( TeamsNumberIdentifier securityPolicyIdentifier, List userIdentifiers, SecuritySession securitySession ) throws BaseTeamsException;

	void removeSecurityPolicyAdministrators( TeamsNumberIdentifier securityPolicyIdentifier, List userIdentifiers, SecuritySession securitySession ) throws BaseTeamsException;

	/**
	 * Returns a policy's administrators as a TeamsUser array; the candidate list below takes no
	 * policy identifier at all.
	 */
	TeamsUser[] retrieveSecurityPolicyAdministrators( TeamsNumberIdentifier securityPolicyIdentifier, SecuritySession securitySession ) throws BaseTeamsException;

	TeamsUser[] retrieveSecurityPolicyCandidateAdministrators( SecuritySession securitySession ) throws BaseTeamsException;

	/**
	 * Takes no policy or user identifier, only the session, and returns an array of policies.
	 */
	SecurityPolicy[] retrieveMemberEditableSecurityPolicies( SecuritySession securitySession ) throws BaseTeamsException;

	Boolean canEditAssetMembership( AssetIdentifier assetIdentifier, SecuritySession securitySession ) throws BaseTeamsException;

	/**
	 * Returns a boxed Boolean and takes no asset, unlike canEditAssetMembership.
	 */
	Boolean canEditSomeAssetMembership( SecuritySession securitySession ) throws BaseTeamsException;

	SecurityPolicy[] retrieveSecurityPoliciesByName( String securityPolicyName, SecuritySession securitySession ) throws BaseTeamsException;

	List<TeamsNumberIdentifier> retrieveAssetViewableSecurityPolicyIdList( SecuritySession securitySession ) throws BaseTeamsException;

	List<SecurityPolicy> retrieveAssetViewableSecurityPolicyList( SecuritySession securitySession ) throws BaseTeamsException;

	/**
	 * Returns a single SecurityPolicyPermissionsTreeNode for one policy identifier.
	 */
	SecurityPolicyPermissionsTreeNode retrieveSecurityPolicyPermissionsTree( TeamsNumberIdentifier securityPolicyId, SecuritySession securitySession ) throws BaseTeamsException;

	/**
	 * Takes a typed List of policy identifiers and a permission name, and returns Boolean values
	 * keyed by those identifiers.
	 */
	Map<TeamsNumberIdentifier, Boolean> retrievePermissionStatusMapByUser( List<TeamsNumberIdentifier> secPolicyIdList, String POLICY_PERM, SecuritySession securitySession ) throws BaseTeamsException;
}

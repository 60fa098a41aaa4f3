/*
 * Declares the client-facing role administration calls: listing roles and restricted functionality
 * tokens, reading per-role permissions, saving and removing roles and features, and turning
 * features on or off for a role. Every method takes the caller's SecuritySession last and declares
 * BaseTeamsException. Roles are passed whole as Role objects when saved or removed, but addressed
 * by RoleIdentifier when their permissions or features are read or changed; Role.getRoleId
 * converts a Role's Long id into that identifier.
 */
package com.eldanex.role.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.role.Feature;
import com.eldanex.role.RestrictedFunctionalityToken;
import com.eldanex.role.Role;
import com.eldanex.role.RoleFeatureEnablement;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.role.RolePermissions;
import com.eldanex.security.SecuritySession;
import java.util.List;

/**
 * Remote business interface of RoleBean (the methods it offers to clients).
 */
public interface RoleService
{
	Role[] retrieveRoles( SecuritySession session) throws BaseTeamsException;

	RestrictedFunctionalityToken[] retrieveRestrictedFunctionalityTokens(SecuritySession session) throws BaseTeamsException;

	RolePermissions[] retrieveRolePermissionsForAllRoles(SecuritySession session) throws BaseTeamsException;

	RolePermissions retrieveRolePermissionsForRole(RoleIdentifier roleId, SecuritySession session) throws BaseTeamsException;

	List<Role> createOrUpdateRoles(List<Role> roles, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns a List of Role rather than nothing, unlike removeFeatures.
	 */
	List<Role> removeRoles(List<Role> roles, SecuritySession session) throws BaseTeamsException;

	List<Feature> retrieveAllFeatures(SecuritySession session) throws BaseTeamsException;

	/**
	 * The four strings correspond to the action, actionDetails, target and targetDetails fields of
	 * Feature.
	 */
	List<Feature> findFeatures( String action, String actionDetails, String target,String targetDetails, SecuritySession session) throws BaseTeamsException;

	List<Feature> createOrUpdateFeatures(List<Feature> features, SecuritySession session) throws BaseTeamsException;

	/**
	 * Features are removed by TeamsIdentifier, the type of Feature.getId, while enabling and
	 * disabling take whole Feature objects.
	 */
	void removeFeatures(List<TeamsIdentifier> features, SecuritySession session) throws BaseTeamsException;

	void enableFeaturesForRole(RoleIdentifier id, List<Feature> features, SecuritySession session) throws BaseTeamsException;

	void disableFeaturesForRole(RoleIdentifier id, List<Feature> features, SecuritySession session) throws BaseTeamsException;

	void disableAllFeaturesForRole(RoleIdentifier id, SecuritySession session) throws BaseTeamsException;

	List<RoleFeatureEnablement> retrieveFeaturePermissionsForRole(RoleIdentifier id, SecuritySession session) throws BaseTeamsException;

	List<RoleFeatureEnablement> retrieveFeaturePermissions(SecuritySession session) throws BaseTeamsException;

	boolean areFeaturesEnabledForRole(RoleIdentifier id, List<Feature> features, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes no role id, only the features and the session.
	 */
	boolean areFeaturesEnabled(List<Feature> features, SecuritySession session) throws BaseTeamsException;

	/**
	 * Saves one role together with a feature list in a single call, unlike createOrUpdateRoles,
	 * which takes roles alone.
	 */
	Role createOrUpdateRole(Role role, List<Feature> features, SecuritySession session) throws BaseTeamsException;

	Feature createOrUpdateFeature(Feature feature, SecuritySession session) throws BaseTeamsException;
}

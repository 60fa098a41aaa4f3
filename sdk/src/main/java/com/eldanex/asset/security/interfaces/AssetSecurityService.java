/*
 * Remote contract for reading, assigning and removing the security policies of assets and for
 * reading their access control descriptors; every call takes an array of asset ids, so many assets
 * are handled in one remote call.
 */
package com.eldanex.asset.security.interfaces;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;

/**
 * Remote business interface of AssetSecurityBean: its business methods as the bean declares them.
 */
public interface AssetSecurityService
{
	AssetIdMap retrieveSecurityPoliciesForAssets(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException;

	/**
	 * replaceAllExistingPolicies picks between adding policyIds and replacing the assets' current
	 * policies with them.
	 */
	void assignSecurityPoliciesToAssets(AssetIdentifier[] assetIds, TeamsNumberIdentifier[] policyIds, boolean replaceAllExistingPolicies, SecuritySession session) throws BaseTeamsException;

	void unassignSecurityPoliciesFromAssets(AssetIdentifier[] assetIds, TeamsNumberIdentifier[] policyIds, SecuritySession session) throws BaseTeamsException;

	AssetIdMap retrieveAssetAccessControlDescriptors(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException;

}

/*
 * Local twin of AssetSecurityService with the same four methods, called from inside the server;
 * the two are separate interfaces, so a signature change made in one must be repeated in the other
 * by hand.
 */
package com.eldanex.asset.security.interfaces;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;

/**
 * Local business interface of AssetSecurityBean (same methods as the remote one, called inside the server).
 */
public interface AssetSecurityServiceLocal
{
	AssetIdMap retrieveSecurityPoliciesForAssets(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException;

	void assignSecurityPoliciesToAssets(AssetIdentifier[] assetIds, TeamsNumberIdentifier[] policyIds, boolean replaceAllExistingPolicies, SecuritySession session) throws BaseTeamsException;

	/**
	 * Unlike assignSecurityPoliciesToAssets, this takes no replace flag.
	 */
	void unassignSecurityPoliciesFromAssets(AssetIdentifier[] assetIds, TeamsNumberIdentifier[] policyIds, SecuritySession session) throws BaseTeamsException;

	AssetIdMap retrieveAssetAccessControlDescriptors(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException;

}

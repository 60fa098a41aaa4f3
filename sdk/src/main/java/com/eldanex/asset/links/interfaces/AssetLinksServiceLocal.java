/*
 * Declares the same eleven link operations as AssetLinksService, with identical parameter and
 * return types, for callers inside the server. AssetLinksServices never uses this type because it
 * looks up only the remote interface. Each method takes a SecuritySession last and throws
 * BaseTeamsException, so a signature edited here leaves the two interfaces mismatched until it is
 * edited there too.
 */
package com.eldanex.asset.links.interfaces;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.links.DeleteLinks;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.security.SecuritySession;
import java.util.List;

/**
 * Local business interface of AssetLinksBean (same methods as the remote one, called inside the server).
 */
public interface AssetLinksServiceLocal
{
	/**
	 * Adds a linkTypeIds array that retrieveAllLinksToDestinationAssets below does not take.
	 */
	Link[] retrieveLinksToDestinationAssetsForLinkTypes(AssetIdentifier[] destinationAssetIds, TeamsIdentifier[] linkTypeIds, SecuritySession session) throws BaseTeamsException;

	Link[] retrieveAllLinksToDestinationAssets(AssetIdentifier[] destinationAssetIds, SecuritySession session) throws BaseTeamsException;

	Link[] retrieveLinksFromSourceAssetsForLinkTypes(AssetIdentifier[] sourceAssetIds, TeamsIdentifier[] linkTypeIds, SecuritySession session) throws BaseTeamsException;

	Link[] retrieveAllLinksFromSourceAssets(AssetIdentifier[] sourceAssetIds, SecuritySession session) throws BaseTeamsException;

	Link[] retrieveLinksByTraversingLinkTypes(AssetIdentifier sourceAssetId, TeamsIdentifier[] linkTypeIds, int maxNumberOfLevels, SecuritySession session) throws BaseTeamsException;

	void createOrUpdateLinksForAssets(AssetIdentifier[] assetIds, Link[] links, SecuritySession session) throws BaseTeamsException;

	List<LinkIdentifier> createOrUpdateAssetLinks(AssetIdentifier[] assetIds, Link[] links, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes link ids, while removeLinksByLinkTypeForAssets below takes type ids in their place;
	 * deleteLinksForAssets holds either choice in one DeleteLinks.
	 */
	void removeLinksForAssets(AssetIdentifier[] assetIds, LinkIdentifier[] linkIds, SecuritySession session) throws BaseTeamsException;

	void removeLinksByLinkTypeForAssets(AssetIdentifier[] assetIds, TeamsIdentifier[] linkTypeIds, SecuritySession session) throws BaseTeamsException;

	void deleteLinksForAssets(DeleteLinks deleteLinks, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns Asset objects rather than Link objects for one source asset, shaped by an
	 * AssetDataLoadRequest.
	 */
	Asset[] retrieveLinkedAssets(AssetIdentifier sourceAssetId, TeamsIdentifier[] linkTypeIds, AssetDataLoadRequest assetRequest, SecuritySession session) throws BaseTeamsException;

}

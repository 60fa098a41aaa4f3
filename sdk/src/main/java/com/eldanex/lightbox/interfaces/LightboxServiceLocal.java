/*
 * Declares for callers inside the server the same six lightbox operations as LightboxService, with
 * identical signatures, so a change to one must be made in the other.
 */
package com.eldanex.lightbox.interfaces;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.lightbox.Lightbox;
import com.eldanex.lightbox.LightboxOperationResult;
import com.eldanex.lightbox.LightboxSortCriteria;
import com.eldanex.security.SecuritySession;
import java.util.List;

/**
 * Local business interface of LightboxBean (same methods as the remote one, called inside the server).
 */
public interface LightboxServiceLocal
{
	List<Lightbox> retrieveUserLightboxList(SecuritySession session) throws BaseTeamsException;

	Lightbox retrieveLightbox(TeamsNumberIdentifier lightboxId, SecuritySession session) throws BaseTeamsException;

	List<AssetIdentifier> retrieveAssetIdsFromLightbox(TeamsNumberIdentifier lightboxId, LightboxSortCriteria sortCriteria, int startPosition, int count, SecuritySession session) throws BaseTeamsException;

	/**
	 * Assets arrive as a SelectionContext rather than a list of ids, unlike
	 * removeAssetIdsFromLightbox. The result separates the assets acted on from the refused ones,
	 * each refused asset with its ERROR reasons.
	 */
	LightboxOperationResult addAssetsToLightbox(TeamsNumberIdentifier lightboxId, SelectionContext assetSelectionContext, SecuritySession session) throws BaseTeamsException;

	LightboxOperationResult removeAssetIdsFromLightbox(TeamsNumberIdentifier lightboxId, List<AssetIdentifier> assetIds, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns the Lightbox itself, not a LightboxOperationResult.
	 */
	Lightbox clearLightbox(TeamsNumberIdentifier lightboxId, SecuritySession session) throws BaseTeamsException;

}

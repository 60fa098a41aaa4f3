/*
 * Declares the remote operations on asset content. They read and update content info for batches
 * of assets, read master, rendition and raw content, replace or rotate thumbnail and preview
 * renditions, and move content between content managers. Each call carries a SecuritySession and
 * can throw BaseTeamsException. The list form of the move returns a String, and
 * retrieveAssetsMoveJobStatus takes a String job id and answers with an AssetContentMoveJobStatus.
 */
package com.eldanex.asset.content.interfaces;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.AssetContentLoadRequest;
import com.eldanex.asset.content.services.AssetContentMoveJobStatus;
import com.eldanex.asset.content.services.AssetContentMoveRequest;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import java.io.File;
import java.util.List;

/**
 * Remote business interface of AssetContentBean: its business methods as the bean declares them.
 */
public interface AssetContentService
{
	/**
	 * Takes an array of asset ids and answers with an AssetIdMap. updateAssetContentInfo takes and
	 * returns that same map type.
	 */
	AssetIdMap retrieveAssetContentInfo(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException;

	AssetIdMap updateAssetContentInfo(AssetIdMap idToAssetContentInfoMap, SecuritySession session) throws BaseTeamsException;

	void replaceRenditionPreviewContent(AssetIdentifier assetId, ContentInfo thumbnailContent, ContentInfo previewContent, ContentDataRequest contentDataRequest, SecuritySession session) throws BaseTeamsException;

	/**
	 * The angle is a plain int. The two booleans choose whether the thumbnail and the preview
	 * renditions are rotated, and a list of asset ids comes back.
	 */
	List<AssetIdentifier> rotateRenditionContent(List<AssetIdentifier> assetIds, int ccwDegrees, boolean rotateThumbnail, boolean rotatePreview, SecuritySession session) throws BaseTeamsException;

	void saveRenditionContentInfo(AssetIdentifier assetId, RenditionContentInfo renditionInfo, ContentDataRequest contentDataRequest, SecuritySession session) throws BaseTeamsException;

	AssetContentInfo retrieveAssetContent(AssetIdentifier assetId, AssetContentLoadRequest loadRequest, ContentDataRequest dataRequest, SecuritySession session) throws BaseTeamsException;

	/**
	 * retrieveContent and retrieveVideoContentForTranscode take the same five arguments, passing a
	 * File alongside the ContentDataRequest.
	 */
	ContentInfo retrieveContent(TeamsIdentifier contentId, ContentData.ContentDataSource contentDataSource, ContentDataRequest dataRequest, File file, SecuritySession session) throws BaseTeamsException;

	ContentInfo retrieveVideoContentForTranscode(TeamsIdentifier contentId, ContentData.ContentDataSource contentDataSource, ContentDataRequest dataRequest, File file, SecuritySession session) throws BaseTeamsException;

	RenditionContentInfo retrieveRenditionContent(AssetIdentifier assetId, RenditionLoadRequest loadRequest, ContentDataRequest dataRequest, SecuritySession session) throws BaseTeamsException;

	/**
	 * The three replace flags and the result are boxed Booleans, so at the type level each may be
	 * null.
	 */
	Boolean transformContentAndReplaceRenditions(String workingDir, AssetIdentifier assetId, String filename, Boolean replaceThumbnail, Boolean replacePreview, Boolean replacePdfPreview, SecuritySession session) throws BaseTeamsException;

	/**
	 * The list form returns a String, while the single-asset moveAssetContent returns nothing.
	 */
	String moveAssetsContent(List<AssetIdentifier> assetIds, AssetContentMoveRequest assetContentMoveRequest, SecuritySession session) throws BaseTeamsException;

	void moveAssetContent(AssetIdentifier assetId, AssetContentMoveRequest assetContentMoveRequest, SecuritySession session) throws BaseTeamsException;

	AssetContentMoveJobStatus retrieveAssetsMoveJobStatus(String jobId, SecuritySession session) throws BaseTeamsException;

}

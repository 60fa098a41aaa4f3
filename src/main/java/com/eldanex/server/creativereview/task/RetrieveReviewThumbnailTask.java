/*
 * Finds the thumbnail content for a creative review. executeTask reads the review and takes the
 * original asset id it stores as thumbnail. It loads that original's versions, under a proxy
 * session when VerifyCreativeReviewAdmin supplies one, and asks RetrieveRenditionContentTask for
 * the renditions of the first version in the list. The thumbnail part of that rendition info
 * becomes the result; a missing review, thumbnail id or rendition info yields a null result
 * object.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveRenditionContentTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.BatchRetrieveAssetVersionsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveReviewThumbnailTask extends TeamsTask<ContentInfo>
{
	private static final Log log	= LogFactory.getLog(RetrieveReviewThumbnailTask.class);

	private TeamsIdentifier		_creativeReviewId;

	public RetrieveReviewThumbnailTask(TeamsIdentifier creativeReviewId)
	{
		_creativeReviewId = creativeReviewId;
	}

	@Override
	protected TaskResult<ContentInfo> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask. RetrieveReviewThumbnailTask");

		TaskResult<ContentInfo> taskResult = new TaskResult<ContentInfo>();

		CreativeReviewEntity review = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(_creativeReviewId, session.getUserId(),
				request.getStorageContext());

		// A missing review is treated like a review without a thumbnail.
		if (review == null)
		{
			taskResult.setResultObject(null);
			return taskResult;
		}
		// The review stores an original asset id rather than a specific version, so the version
		// actually shown is resolved below on each request.
		TeamsIdentifier thumbnailOriginalAssetId = review.getCreativeReview().getThumbnailAssetId();
		if (thumbnailOriginalAssetId == null)
		{
			taskResult.setResultObject(null);
			return taskResult;
		}

		SecuritySession activeSession = session;

		// The review itself was read with the caller's own session, while the version and
		// rendition lookups from here on use the proxy session if one is returned.
		SecuritySession proxySession = VerifyCreativeReviewAdmin.getProxySecuritySession(_creativeReviewId, request, session);
		if (proxySession != null)
		{
			activeSession = proxySession;
		}

		// Get asset list for version map
		// ------------------------------------
		List<TeamsIdentifier> originalIdList = new ArrayList<TeamsIdentifier>();
		originalIdList.add(thumbnailOriginalAssetId);

		BatchRetrieveAssetVersionsTask retrieveVersionsTask = new BatchRetrieveAssetVersionsTask(originalIdList);
		TaskResult<Map<TeamsIdentifier, List<AssetEntity>>> retrieveVersionsTaskResult = retrieveVersionsTask.execute(request, activeSession);
		Map<TeamsIdentifier, List<AssetEntity>> versionMap = retrieveVersionsTaskResult.getResultObject();

		// Find the latest version in the version map
		// --------------------------------------------
		List<AssetEntity> versionList = versionMap.get(thumbnailOriginalAssetId);
		if (versionList != null)
		{
			// Get the latest version - it will be the first element of the
			// list
			Asset highestVersion = versionList.get(0).getAsset();

			// Retrieve thumbnail rendition
			// ----------------------------------------------
			highestVersion.getRenditionContent();

			// Thumbnail and preview loading are both requested, with URL as the data format, but
			// only the thumbnail content is kept in the result.
			RenditionLoadRequest loadRequest = new RenditionLoadRequest();
			loadRequest.setRequestedFormat(ContentData.ContentDataSource.URL);
			loadRequest.setLoadThumbnail(true);
			loadRequest.setLoadPreview(true);

			TaskResult renditionResult = null;
			// Runs under activeSession, the same session as the version lookup, for the asset id
			// of the chosen version rather than the original id.
			renditionResult = new RetrieveRenditionContentTask(highestVersion.getAssetId(), loadRequest, null).execute(request, activeSession);
			RenditionContentInfo rendInfo = (RenditionContentInfo) renditionResult.getResultObject();

			if (rendInfo != null)
			{
				taskResult.setResultObject(rendInfo.getThumbnailContent());
			}
			else
			{
				taskResult.setResultObject(null);
			}
		}

		log.trace("<<<ExecuteTask. RetrieveReviewThumbnailTask");
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Only the review id is required; none of the lookups take other task input.
		super.assertParameterNotNull("reviewId", _creativeReviewId);
	}
}

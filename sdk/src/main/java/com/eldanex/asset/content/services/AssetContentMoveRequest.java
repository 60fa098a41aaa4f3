/*
 * Holds the settings of a content move: an optional job id, the source and destination content
 * managers, and ten booleans choosing which kinds of content are moved. Those kinds are master,
 * supporting, preview, proxy, Mac resource, PDF preview, thumbnail, keyframes, container
 * renditions and asset versions. The no-argument constructor leaves every flag false and every
 * reference null. The ten-argument constructor sets only the flags, so the job id and content
 * managers still need their setters.
 */
package com.eldanex.asset.content.services;

import java.io.Serializable;
import com.eldanex.entity.TeamsIdentifier;

/**
 * The asset content move request of com.eldanex.asset.content.services (the members its callers use).
 */
public class AssetContentMoveRequest implements Serializable
{
	/**
	 * Fixed serialVersionUID for passing requests to the content service in serialized form.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Long, so the job id can be null, which differs from the String job ids used elsewhere
	 * for moves.
	 */
	private Long jobId;
	/**
	 * No constructor sets either content manager id; both stay null until their setters run.
	 */
	private TeamsIdentifier destinationContentManager;
	private TeamsIdentifier sourceContentManager;
	private boolean moveContainerRenditions;
	private boolean moveMasterContent;
	private boolean moveSupportingContent;
	private boolean movePreviewContent;
	private boolean moveProxyContent;
	private boolean moveMacResourceContent;
	private boolean movePdfPreviewContent;
	private boolean moveThumbnailContent;
	private boolean moveKeyframes;
	private boolean moveAssetVersions;

	/**
	 * Leaves all ten flags false and the job id and both content managers null.
	 */
	public AssetContentMoveRequest()
	{
	}

	/** A request naming which content of each asset is moved, the master content first. */
	public AssetContentMoveRequest(boolean moveMasterContent, boolean moveSupportingContent, boolean movePreviewContent,
			boolean moveProxyContent, boolean moveMacResourceContent, boolean movePdfPreviewContent,
			boolean moveThumbnailContent, boolean moveKeyframes, boolean moveContainerRenditions, boolean moveAssetVersions)
	{
		// The parameter order differs from the field order: moveContainerRenditions comes ninth,
		// just before moveAssetVersions, so positional calls must follow the signature. For
		// example, new AssetContentMoveRequest(true, false, false, false, false, false, true,
		// false, false, false) sets only moveMasterContent and moveThumbnailContent.
		this.moveMasterContent = moveMasterContent;
		this.moveSupportingContent = moveSupportingContent;
		this.movePreviewContent = movePreviewContent;
		this.moveProxyContent = moveProxyContent;
		this.moveMacResourceContent = moveMacResourceContent;
		this.movePdfPreviewContent = movePdfPreviewContent;
		this.moveThumbnailContent = moveThumbnailContent;
		this.moveKeyframes = moveKeyframes;
		this.moveContainerRenditions = moveContainerRenditions;
		this.moveAssetVersions = moveAssetVersions;
	}

	public Long getJobId()
	{
		return jobId;
	}

	public void setJobId(Long jobId)
	{
		this.jobId = jobId;
	}

	public TeamsIdentifier getDestinationContentManager()
	{
		return destinationContentManager;
	}

	public void setDestinationContentManager(TeamsIdentifier destinationContentManager)
	{
		this.destinationContentManager = destinationContentManager;
	}

	public TeamsIdentifier getSourceContentManager()
	{
		return sourceContentManager;
	}

	public void setSourceContentManager(TeamsIdentifier sourceContentManager)
	{
		this.sourceContentManager = sourceContentManager;
	}

	/**
	 * These accessors store and return the flag as given, so any mix of flags is accepted,
	 * including all false.
	 */
	public boolean isMoveContainerRenditions()
	{
		return moveContainerRenditions;
	}

	public void setMoveContainerRenditions(boolean moveContainerRenditions)
	{
		this.moveContainerRenditions = moveContainerRenditions;
	}

	public boolean isMoveMasterContent()
	{
		return moveMasterContent;
	}

	public void setMoveMasterContent(boolean moveMasterContent)
	{
		this.moveMasterContent = moveMasterContent;
	}

	public boolean isMoveSupportingContent()
	{
		return moveSupportingContent;
	}

	public void setMoveSupportingContent(boolean moveSupportingContent)
	{
		this.moveSupportingContent = moveSupportingContent;
	}

	public boolean isMovePreviewContent()
	{
		return movePreviewContent;
	}

	public void setMovePreviewContent(boolean movePreviewContent)
	{
		this.movePreviewContent = movePreviewContent;
	}

	public boolean isMoveProxyContent()
	{
		return moveProxyContent;
	}

	public void setMoveProxyContent(boolean moveProxyContent)
	{
		this.moveProxyContent = moveProxyContent;
	}

	public boolean isMoveMacResourceContent()
	{
		return moveMacResourceContent;
	}

	public void setMoveMacResourceContent(boolean moveMacResourceContent)
	{
		this.moveMacResourceContent = moveMacResourceContent;
	}

	public boolean isMovePdfPreviewContent()
	{
		return movePdfPreviewContent;
	}

	public void setMovePdfPreviewContent(boolean movePdfPreviewContent)
	{
		this.movePdfPreviewContent = movePdfPreviewContent;
	}

	public boolean isMoveThumbnailContent()
	{
		return moveThumbnailContent;
	}

	public void setMoveThumbnailContent(boolean moveThumbnailContent)
	{
		this.moveThumbnailContent = moveThumbnailContent;
	}

	public boolean isMoveKeyframes()
	{
		return moveKeyframes;
	}

	public void setMoveKeyframes(boolean moveKeyframes)
	{
		this.moveKeyframes = moveKeyframes;
	}

	/**
	 * Like the other flags, this one is only set by the constructor or this setter.
	 */
	public boolean isMoveAssetVersions()
	{
		return moveAssetVersions;
	}

	public void setMoveAssetVersions(boolean moveAssetVersions)
	{
		this.moveAssetVersions = moveAssetVersions;
	}

}

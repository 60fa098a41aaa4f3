package com.eldanex.reviewjob;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.hightail.FileUploadStatus;
import com.eldanex.hightail.HightailFile;
import java.io.Serializable;

/**
 * An asset of a Hightail review job as a file in its space, and how far its upload is.
 */
public class ReviewJobHightailFile implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier reviewJobId;
	private AssetIdentifier assetId;
	private TeamsIdentifier originalAssetId;
	private String fileId;
	private String versionId;
	private FileUploadStatus fileUploadStatus;
	private String spaceId;

	public TeamsIdentifier getReviewJobId()
	{
		return reviewJobId;
	}

	public void setReviewJobId(TeamsIdentifier reviewJobId)
	{
		this.reviewJobId = reviewJobId;
	}

	public AssetIdentifier getAssetId()
	{
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}

	public TeamsIdentifier getOriginalAssetId()
	{
		return originalAssetId;
	}

	public void setOriginalAssetId(TeamsIdentifier originalAssetId)
	{
		this.originalAssetId = originalAssetId;
	}

	public String getFileId()
	{
		return fileId;
	}

	public void setFileId(String fileId)
	{
		this.fileId = fileId;
	}

	public String getVersionId()
	{
		return versionId;
	}

	public void setVersionId(String versionId)
	{
		this.versionId = versionId;
	}

	public FileUploadStatus getFileUploadStatus()
	{
		return fileUploadStatus;
	}

	public void setFileUploadStatus(FileUploadStatus fileUploadStatus)
	{
		this.fileUploadStatus = fileUploadStatus;
	}

	/** The Hightail space the file is in (not stored with the file record). */
	public String getSpaceId()
	{
		return spaceId;
	}

	public void setSpaceId(String spaceId)
	{
		this.spaceId = spaceId;
	}

	/**
	 * The Hightail file (id, version and upload status) this record points at.
	 */
	public HightailFile retrieveHightailFile()
	{
		HightailFile hightailFile = new HightailFile();
		hightailFile.setFileId(fileId);
		hightailFile.setVersionId(versionId);
		hightailFile.setFileUploadStatus(fileUploadStatus);
		return hightailFile;
	}
}

/*
 * Carries one Hightail file's ids, name, URLs, MIME and content types, creator, approval state and
 * date, and the review job file it matches, as a serializable bean filled through setters or the
 * three-argument constructor. An approval name as Hightail writes it is turned into an
 * ApprovalType with findByApprovalTypeName.
 */
package com.eldanex.hightail;

import com.eldanex.reviewjob.ReviewJobHightailFile;
import java.io.Serializable;
import java.util.Date;

/**
 * A file of a Hightail space as Hightail reports it: ids, names, approval and preview, and the review job file it matches.
 */
public class HightailFileData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String fileId;
	private String versionId;
	private String fileUrl;
	private String previewUrl;
	private String mimeType;
	private String contentType;
	private String creatorName;
	private ApprovalType approvalType;
	private Date approvalDate;
	/**
	 * Links this Hightail file to the review job file it matches, and is null until set.
	 */
	private ReviewJobHightailFile reviewJobHightailFile;

	/** A file's approval in a Hightail approval space. */
	public enum ApprovalType
	{
		NONE, PENDING, APPROVED, REJECTED;

		/**
		 * @return the approval type with this name as Hightail writes it (case ignored), or null
		 */
		public static ApprovalType findByApprovalTypeName(String name)
		{
			// Compares the given name with each constant's name, ignoring case, so "approved" and
			// "APPROVED" both give APPROVED. A name that no constant has, null included, falls
			// through to null.
			for (ApprovalType type : values())
			{
				if (type.name().equalsIgnoreCase(name))
				{
					return type;
				}
			}
			return null;
		}
	}

	public HightailFileData()
	{
	}

	/**
	 * Sets only the name and the two ids, and every other field stays null until its setter is
	 * called.
	 */
	public HightailFileData(String name, String fileId, String versionId)
	{
		this.name = name;
		this.fileId = fileId;
		this.versionId = versionId;
	}

	/** The file's name in Hightail. */
	public String getFileName()
	{
		return name;
	}

	/**
	 * Writes the same name field the constructor sets. Bean tools see this property as fileName,
	 * not name.
	 */
	public void setFileName(String name)
	{
		this.name = name;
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

	public String getFileUrl()
	{
		return fileUrl;
	}

	public void setFileUrl(String fileUrl)
	{
		this.fileUrl = fileUrl;
	}

	public String getPreviewUrl()
	{
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl)
	{
		this.previewUrl = previewUrl;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getCreatorName()
	{
		return creatorName;
	}

	public void setCreatorName(String creatorName)
	{
		this.creatorName = creatorName;
	}

	public ApprovalType getApprovalType()
	{
		return approvalType;
	}

	public void setApprovalType(ApprovalType approvalType)
	{
		this.approvalType = approvalType;
	}

	public Date getApprovalDate()
	{
		return approvalDate;
	}

	public void setApprovalDate(Date approvalDate)
	{
		this.approvalDate = approvalDate;
	}

	public ReviewJobHightailFile getReviewJobHightailFile()
	{
		return reviewJobHightailFile;
	}

	public void setReviewJobHightailFile(ReviewJobHightailFile reviewJobHightailFile)
	{
		this.reviewJobHightailFile = reviewJobHightailFile;
	}
}

/*
 * Serializable holder for one generated template file and its last change, passed through the
 * localization service's generated-template upload and retrieve calls.
 */
package com.eldanex.localization;

import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * A template file the server generated (e.g. a message bundle), with its contents.
 */
public class GeneratedTemplateFile implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The file name comes from the type through GeneratedTemplateFileType.getFilename, so no
	 * separate name field is kept.
	 */
	private GeneratedTemplateFileType fileType;
	private String fileContents;
	/**
	 * Together with updaterId, it records the last change; nothing in this class fills either
	 * field automatically.
	 */
	private Date updateDate;
	private UserIdentifier updaterId;

	public GeneratedTemplateFile()
	{
	}

	public GeneratedTemplateFileType getFileType()
	{
		return fileType;
	}

	public void setFileType(GeneratedTemplateFileType fileType)
	{
		this.fileType = fileType;
	}

	public String getFileContents()
	{
		return fileContents;
	}

	public void setFileContents(String fileContents)
	{
		this.fileContents = fileContents;
	}

	public Date getUpdateDate()
	{
		return updateDate;
	}

	public void setUpdateDate(Date updateDate)
	{
		this.updateDate = updateDate;
	}

	public UserIdentifier getUpdaterId()
	{
		return updaterId;
	}

	public void setUpdaterId(UserIdentifier updaterId)
	{
		this.updaterId = updaterId;
	}
}

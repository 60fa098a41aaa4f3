/*
 * Serializable record of one localization file. It is the unit that uploadLanguagePack takes in a
 * list and retrieveLocalizationFile returns. In the service, a file is addressed by locale code,
 * file type and the custom flag, so those three fields name it. The remaining fields carry its
 * name, version, contents, enabled state and who last changed it. Every field is null or false
 * until its setter is called.
 */
package com.eldanex.localization;

import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * A localization file of a locale: its type, name, version, contents, and whether it is custom and enabled.
 */
public class LocalizationFile implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String localeCode;
	private String localeName;
	private LocalizationFileType fileType;
	/**
	 * Kept apart from the file type, unlike GeneratedTemplateFile, whose name is derived from its
	 * type.
	 */
	private String fileName;
	private String fileVersion;
	private String fileContents;
	/**
	 * Tells a custom file from the shipped one of the same locale and type; LocalizationFileStatus
	 * holds one of each side by side.
	 */
	private boolean custom;
	/**
	 * False until set; updateLocalizationFileState addresses a file by the same locale, type and
	 * custom flag held here.
	 */
	private boolean enabled;
	private Date updateDate;
	private UserIdentifier updaterId;

	public LocalizationFile()
	{
	}

	public String getLocaleCode()
	{
		return localeCode;
	}

	public void setLocaleCode(String localeCode)
	{
		this.localeCode = localeCode;
	}

	public String getLocaleName()
	{
		return localeName;
	}

	public void setLocaleName(String localeName)
	{
		this.localeName = localeName;
	}

	public LocalizationFileType getFileType()
	{
		return fileType;
	}

	public void setFileType(LocalizationFileType fileType)
	{
		this.fileType = fileType;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getFileVersion()
	{
		return fileVersion;
	}

	public void setFileVersion(String fileVersion)
	{
		this.fileVersion = fileVersion;
	}

	public String getFileContents()
	{
		return fileContents;
	}

	public void setFileContents(String fileContents)
	{
		this.fileContents = fileContents;
	}

	public boolean isCustom()
	{
		return custom;
	}

	public void setCustom(boolean custom)
	{
		this.custom = custom;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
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

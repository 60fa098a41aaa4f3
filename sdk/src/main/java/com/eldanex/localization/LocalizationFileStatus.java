/*
 * Pairs the two variants of one localization file type within a language pack, the otmm file and
 * the custom file, along with the type and a file name. LanguagePack keeps a list of these, one
 * per file. Either LocalizationFile may be null, because nothing here sets them by default.
 */
package com.eldanex.localization;

import java.io.Serializable;

/**
 * The state of one localization file of a language pack: the shipped (OTMM) file and the custom one.
 */
public class LocalizationFileStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private LocalizationFileType fileType;
	private String fileName;
	private LocalizationFile otmmLocalizationFile;
	private LocalizationFile customLocalizationFile;

	public LocalizationFileStatus()
	{
	}

	/**
	 * Sets only the type; the name and both files stay null until their setters are called.
	 */
	public LocalizationFileStatus(LocalizationFileType fileType)
	{
		this.fileType = fileType;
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

	public LocalizationFile getOtmmLocalizationFile()
	{
		return otmmLocalizationFile;
	}

	public void setOtmmLocalizationFile(LocalizationFile otmmLocalizationFile)
	{
		this.otmmLocalizationFile = otmmLocalizationFile;
	}

	public LocalizationFile getCustomLocalizationFile()
	{
		return customLocalizationFile;
	}

	public void setCustomLocalizationFile(LocalizationFile customLocalizationFile)
	{
		this.customLocalizationFile = customLocalizationFile;
	}
}

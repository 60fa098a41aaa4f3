/*
 * Groups a language pack's summary with one status entry per file;
 * LocalizationService.retrieveLanguagePack returns this shape.
 */
package com.eldanex.localization;

import java.io.Serializable;
import java.util.List;

/**
 * A language pack: its summary and the state of each of its files.
 */
public class LanguagePack implements Serializable
{
	private static final long serialVersionUID = 1L;

	private LanguagePackSummary summary;
	/**
	 * The setter stores the list reference as given, so a caller's later changes to that list show
	 * through; it stays null until set.
	 */
	private List<LocalizationFileStatus> fileStatusList;

	public LanguagePack()
	{
	}

	public LanguagePackSummary getSummary()
	{
		return summary;
	}

	public void setSummary(LanguagePackSummary summary)
	{
		this.summary = summary;
	}

	public List<LocalizationFileStatus> getFileStatusList()
	{
		return fileStatusList;
	}

	public void setFileStatusList(List<LocalizationFileStatus> fileStatusList)
	{
		this.fileStatusList = fileStatusList;
	}
}

package com.eldanex.common.utils;

/**
 * How the server was set up: a new installation or an upgrade of an older one (its prompt is the
 * value the installation stores).
 */
public enum InstallationTypeEnum
{
	INSTALL("INSTALL"), UPGRADE("UPGRADE");

	private final String prompt;

	InstallationTypeEnum(String prompt)
	{
		this.prompt = prompt;
	}

	public String getPrompt()
	{
		return prompt;
	}
}

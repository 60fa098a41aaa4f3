package com.eldanex.localization;

/**
 * The template files the server generates from the localization files, with their file names.
 */
public enum GeneratedTemplateFileType
{
	UX_PROPERTIES("ui-messages.properties"),
	RESTAPI_MESSAGES("RestApiMessages.properties"),
	SDK_MESSAGES("SdkMessages.properties");

	private final String filename;

	private GeneratedTemplateFileType(String filename)
	{
		this.filename = filename;
	}

	public String getFilename()
	{
		return filename;
	}
}

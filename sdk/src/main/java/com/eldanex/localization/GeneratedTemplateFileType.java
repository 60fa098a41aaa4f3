package com.eldanex.localization;

/**
 * The template files the server generates from the localization files, with their file names.
 */
public enum GeneratedTemplateFileType
{
	UX_PROPERTIES("ui-messages.properties"),
	RESTAPI_MESSAGES("RestApiMessageResources.properties"),
	SDK_MESSAGES("MessageResources.properties");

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

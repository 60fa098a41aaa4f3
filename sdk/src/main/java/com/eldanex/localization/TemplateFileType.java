package com.eldanex.localization;

/**
 * The localization templates the server hands out: the file name of each and where it is read
 * from ("uxType": the web UI template directory, "restType"/"sdkType": the classpath).
 */
public enum TemplateFileType
{
	UX_PROPERTIES("ui-messages.properties", "uxType"),
	RESTAPI_MESSAGES("RestApiMessageResources.properties", "restType"),
	SDK_MESSAGES("MessageResources.properties", "sdkType");

	private final String filename;
	private final String type;

	private TemplateFileType(String filename, String type)
	{
		this.filename = filename;
		this.type = type;
	}

	public String getFilename()
	{
		return filename;
	}

	/**
	 * @return where the template is read from: "uxType", "restType" or "sdkType"
	 */
	public String getType()
	{
		return type;
	}
}

package com.eldanex.localization;

/**
 * The kinds of localization file a language pack holds: the web UI properties, the REST API
 * messages and the SDK messages.
 */
public enum LocalizationFileType
{
	UI_PROPERTIES, RESTAPI_MESSAGES, SDK_MESSAGES
}

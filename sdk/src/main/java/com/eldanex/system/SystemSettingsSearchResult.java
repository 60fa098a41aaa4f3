/*
 * Wraps the hits of SystemService.searchSystemSettings in one serializable object.
 */
package com.eldanex.system;

import java.io.Serializable;
import java.util.List;

/**
 * The system settings that a search found.
 */
public class SystemSettingsSearchResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; the getter hands back this same list, so changes a caller makes to it show
	 * in the result.
	 */
	private List<SystemSettingsSearchResponse> systemSettingsSearchResponses;

	public List<SystemSettingsSearchResponse> getSystemSettingsSearchResponses()
	{
		return systemSettingsSearchResponses;
	}

	public void setSystemSettingsSearchResponses(List<SystemSettingsSearchResponse> systemSettingsSearchResponses)
	{
		this.systemSettingsSearchResponses = systemSettingsSearchResponses;
	}
}

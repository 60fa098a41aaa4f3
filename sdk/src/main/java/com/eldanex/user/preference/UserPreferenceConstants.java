package com.eldanex.user.preference;

import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * Constants of user preferences.
 */
public class UserPreferenceConstants
{
	/** The preference template users get when none is given. */
	public static final TeamsNumberIdentifier DEFAULT_TEMPLATE_ID = new TeamsNumberIdentifier(1L);
}

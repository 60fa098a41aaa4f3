package com.eldanex.user.preference;

import java.io.Serializable;

/**
 * SKEL UserPreferenceGroup.
 */
public class UserPreferenceGroup implements Serializable
{
	private static final long serialVersionUID = 1L;
}

package com.eldanex.common;

/**
 * Constants of access to shared objects (e.g. user sets).
 */
public interface AccessConstants
{
	/** Which objects to retrieve by their access: the user's private ones or the public ones. */
	enum RetrieveByAccessType
	{
		PRIVATE, PUBLIC
	}
}

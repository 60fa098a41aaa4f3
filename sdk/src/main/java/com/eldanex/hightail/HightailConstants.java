package com.eldanex.hightail;

/**
 * Constants of the Hightail integration.
 */
public class HightailConstants
{

	/** Where a contact comes from: the system's users, Hightail's contacts, or both. */
	public enum ContactSource
	{
		OTMM, HIGHTAIL, BOTH
	}

	private HightailConstants()
	{
	}
}

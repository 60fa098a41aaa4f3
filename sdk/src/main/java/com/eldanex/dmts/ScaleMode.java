package com.eldanex.dmts;

/**
 * How an image is fitted into the requested size.
 */
public enum ScaleMode
{
	FIT("fit"),
	FILL("fill"),
	STRETCH("stretch");

	/** the value the service expects */
	public final String value;

	ScaleMode(String value)
	{
		this.value = value;
	}
}

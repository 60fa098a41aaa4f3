package com.eldanex.dmts;

/**
 * The output encodings of DMTS operations.
 */
public enum EncodeType
{
	JPG("jpg"),
	PDF("pdf"),
	GLTF("gltf"),
	PNG("png");

	/** the value the service expects */
	public final String value;

	EncodeType(String value)
	{
		this.value = value;
	}
}

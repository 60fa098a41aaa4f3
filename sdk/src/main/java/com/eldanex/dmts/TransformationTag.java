package com.eldanex.dmts;

/**
 * The tags DMTS operations and their results are known by.
 */
public enum TransformationTag
{
	THUMBNAIL("thumbnail"),
	PREVIEW("preview"),
	PDF_PREVIEW("pdf_preview"),
	ROLLOVER("rollover"),
	TRANSCODE("transcode"),
	PROPERTIES("properties"),
	WRITE_METADATA("write_metadata"),
	DEEP_ZOOM("deep_zoom");

	/** the value the service expects */
	public final String value;

	TransformationTag(String value)
	{
		this.value = value;
	}
}

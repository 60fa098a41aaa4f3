package com.eldanex.dmts;

/**
 * The kinds of operation the media transformation service runs.
 */
public enum TransformationType
{
	CONVERT_IMAGE("convert_image"),
	CONVERT_DOCUMENT("convert_document"),
	CONVERT_3D("convert_3d"),
	IMAGE_MAGICK("imagemagick"),
	IMAGE_RENDER("image_render"),
	FFMPEG("ffmpeg"),
	DEEP_ZOOM("deep_zoom"),
	EXTRACT_TEXT("extract_text"),
	PROPERTIES("properties"),
	MEDIA_INFO_PROPERTIES("mediainfo_properties"),
	EDIT_PROPERTIES("edit_properties");

	/** the value the service expects */
	public final String value;

	TransformationType(String value)
	{
		this.value = value;
	}
}

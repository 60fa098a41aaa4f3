package com.eldanex.video;

import com.eldanex.metadata.MetadataField;

import java.util.List;

/**
 * Holder of the older video streaming URL generator interface (superseded by com.eldanex.server.video.StreamingUrlGenerator, which still-older generator classes named in the VIDEO/TRANSCODE/STREAMING_URL_GENERATOR setting may implement).
 */
public class Generator
{
	/**
	 * A generator that rewrites, in place, the values of the given location fields of a video or audio asset into streaming URLs.
	 */
	public interface StreamingURLGenerator
	{
		/**
		 * @param fields the location fields (low and high resolution) whose values become URLs
		 * @param contentType the asset's content type ("VIDEO" or "AUDIO")
		 */
		void buildURL(List<MetadataField> fields, String contentType);
	}

	private Generator()
	{
	}
}

/*
 * Turns each non-null metadata field's string value into a streaming URL by prefixing a base URL
 * and a slash, and writes the result back into the same field. The video or audio base URL is
 * chosen per call from the content type. Both base URLs are read from preferences when the class
 * loads.
 */
package com.eldanex.server.asset.generator;

import com.eldanex.common.prefs.Preferences;
import com.eldanex.metadata.MetadataField;
import com.eldanex.video.Generator.StreamingURLGenerator;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultStreamingURLGenerator implements StreamingURLGenerator{
	
	private static final Log log = LogFactory.getLog(DefaultStreamingURLGenerator.class);
	private static String VIDEO_BASE_URL = Preferences.getPreference("VIDEO","TRANSCODE", "VIDEO_BASE_URL");
	private static String AUDIO_BASE_URL = Preferences.getPreference("VIDEO","TRANSCODE", "AUDIO_BASE_URL");
	
	@Override
	public void buildURL(List<MetadataField> metadataFieldList,String contentType) {
		log.trace(">>Using the default implementation class for generating the Streaming URL");
		String baseUrl = null;
		// This substring test is case-sensitive: "AUDIO_VIDEO" picks the video base, but "video"
		// or any other type gets the audio base.
		if(contentType.contains("VIDEO"))		
		{
			baseUrl = VIDEO_BASE_URL;
		}
		else
		{
			baseUrl = AUDIO_BASE_URL;
		}
		
		for(MetadataField metadataField : metadataFieldList)
		{
			if(metadataField!=null)
			{
				log.debug("Retrieving the default base URL entry from Tresource.");
				StringBuilder sb = new StringBuilder(baseUrl);
				sb.append("/");
				sb.append(metadataField.getValue().getStringValue());
				// The field is overwritten in place, so a second call on the same list adds the
				// base again.
				metadataField.setValue(sb.toString());
				log.debug(">> Generated Streaming URL for MetadataField " + metadataField.getId());
			}
		}
		log.trace("<<Using the default implementation class for generating the Streaming URL");
	}	
}

/*
 * Turns each non-null metadata field's value into a streaming URL by prefixing it with a base URL
 * from the VIDEO/TRANSCODE system settings. The prefix is chosen once per call from the content
 * type. Each field is then overwritten in place, so the caller's list holds the URLs afterwards.
 */
package com.eldanex.server.asset.generator;

import com.eldanex.metadata.MetadataField;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.video.Generator.StreamingURLGenerator;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class DefaultStreamingURLGenerator implements StreamingURLGenerator {
    private static final Log log = LogFactory.getLog(DefaultStreamingURLGenerator.class);

    @Override
    public void buildURL(List<MetadataField> metadataFieldList, String contentType) {

        log.trace(">>Using the default implementation class for generating the Streaming URL");

        String baseUrl = null;
        String videoBaseURL = SystemSettingTaskHelper.getSystemSetting("VIDEO", "TRANSCODE", "VIDEO_BASE_URL");
        String audioBaseURL = SystemSettingTaskHelper.getSystemSetting("VIDEO", "TRANSCODE", "AUDIO_BASE_URL");

        // Any content type containing "VIDEO" uses the video base; every other type, including one
        // with no media word at all, falls back to the audio base.
        if (contentType.contains("VIDEO")) {
            baseUrl = videoBaseURL;
        } else {
            baseUrl = audioBaseURL;
        }
        for (MetadataField metadataField : metadataFieldList) {
            if (metadataField != null) {
                log.debug("Retrieving the default base URL entry from Tresource.");
                // For a base B and a field value clip.mp4, the field becomes B/clip.mp4; a null
                // base makes the StringBuilder constructor throw a NullPointerException.
                StringBuilder sb = new StringBuilder(baseUrl);
                sb.append("/");
                sb.append(metadataField.getValue().getStringValue());
                metadataField.setValue(sb.toString());
                log.debug(">> Generated Streaming URL for MetadataField " + metadataField.getId());
            }
        }

        log.trace("<<Using the default implementation class for generating the Streaming URL");

    }

}

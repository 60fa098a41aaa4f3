package com.eldanex.video.transcode.services;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.video.VideoConfig;
import com.eldanex.video.VideoData;
import com.eldanex.video.transcode.helper.TranscodeStatus;
import com.eldanex.video.transcode.helper.VideoContent;

import java.util.List;

/**
 * A video transcoder as the server uses it; the class is named by the setting VIDEO/TRANSCODE/VIDEO_TRANSCODE_CLASS and needs a public no-argument constructor.
 */
public interface VideoTranscodeServices
{
	/**
	 * Submits a video for transcoding.
	 *
	 * @return the id of the transcode job
	 */
	String submitVideoForTranscode(VideoConfig videoConfig, SecuritySession session) throws BaseTeamsException;

	/**
	 * @return the state of a transcode job
	 */
	TranscodeStatus getTranscodeStatus(String transcodeJobId, SecuritySession session) throws BaseTeamsException;

	/**
	 * @return what a finished transcode job produced for the asset (video data, proxies, key frames)
	 */
	VideoContent retrieveVideoData(String transcodeJobId, String assetId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Reads what a finished transcode job produced for the asset into the video data given.
	 */
	void retrieveAndUpdateVideoData(String transcodeJobId, String assetId, VideoData videoData, SecuritySession session) throws BaseTeamsException;

	/**
	 * @return the technical data of the video files, read by the transcoder named
	 */
	VideoData extractVideoMetadataForTranscode(List<String> fileNames, String transcoderId, SecuritySession session) throws BaseTeamsException;

	/**
	 * @return the full path on the transcoder of the video the configuration names
	 */
	String getFullVideoPath(VideoConfig videoConfig, SecuritySession session) throws BaseTeamsException;
}

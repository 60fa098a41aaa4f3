/*
 * Runs video transcoding through FFmpeg by storing queued jobs and reading their results back from
 * disk. submitVideoForTranscode looks up the ffmpeg options, creates a job folder and stores a
 * QUEUED job with its request. When the transcoder runs locally, it also sends a JMS message to
 * the job processor queue. retrieveVideoData and retrieveAndUpdateVideoData later load the stored
 * job, pick its output files in the job folder and probe each with ffprobe through
 * extractVideoMetadataForTranscode. Every storage access goes through execute, which gives each
 * task its own request and closes its storage context.
 */
package com.eldanex.server.video.transcode;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.lang.ProcessResult;
import com.eldanex.common.lang.ProcessUtils;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.video.task.CreateOrUpdateVideoTranscodeJobTask;
import com.eldanex.server.video.task.RetrieveTranscodeJobStatusTask;
import com.eldanex.server.video.task.RetrieveTranscodeJobTask;
import com.eldanex.video.VideoConfig;
import com.eldanex.video.VideoConstants;
import com.eldanex.video.VideoData;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.transcode.helper.TranscodeJobRequest;
import com.eldanex.video.transcode.helper.TranscodeStatus;
import com.eldanex.video.transcode.helper.VideoContent;
import com.eldanex.video.transcode.services.VideoTranscodeServices;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The video transcode service of the program's own FFmpeg transcoder: jobs queued in OTMM_VIDEO_TRANSCODE_JOBS, run by AsyncVideoTranscodeJobProcessor, read with ffprobe.
 */
public class FFmpegVideoTranscodeServices implements VideoTranscodeServices
{
	private static final Log log = LogFactory.getLog(FFmpegVideoTranscodeServices.class);

	@Override
	public String submitVideoForTranscode(VideoConfig videoConfig, SecuritySession session) throws BaseTeamsException
	{
		// the transcode job names the setting that holds its ffmpeg options, as SubmitVideoForRolloverTask reads it
		String requestParameters = SystemSettingTaskHelper.getSystemSetting("VIDEO", "TRANSCODE", videoConfig.getTranscodeJob());
		// A blank or missing setting stops the submit before any folder or job record is made.
		if (StringUtils.isBlank(requestParameters))
		{
			throw new BaseTeamsException("message.error.video.transcode.job-not-configured", "No ffmpeg options in VIDEO/TRANSCODE/" + videoConfig.getTranscodeJob());
		}
		// The random id names both the stored job and its folder, so jobs from the same source
		// never share an output folder.
		String jobId = UUID.randomUUID().toString();
		// each job writes into its own folder under the target path (else the source's folder), as FFmpegRegisterVideoTranscodeJobToDB sets it
		String target = StringUtils.defaultIfEmpty(additionalProperties(videoConfig).get("TargetPath"),
			new File(videoConfig.getSrcFileNames().get(0)).getParent());
		// With target "/media/in" and id "abc", outputs go to "/media/in/abc/generated";
		// retrieveVideoData later lists this folder.
		File targetPath = new File(new File(target, jobId), "generated");
		// mkdirs also creates the job folder above "generated".
		targetPath.mkdirs();

		TranscodeJobRequest request = new TranscodeJobRequest();
		request.setSrcFiles(videoConfig.getSrcFileNames());
		request.setTargetPath(targetPath.getPath());
		request.setRequestParameters(requestParameters);
		request.setJobInstanceId(videoConfig.getJobInstanceId());
		request.setOtmmUserLoginName(session.getLoginName());
		request.setTranscodeService(getClass().getName());
		VideoTranscodeJob job = new VideoTranscodeJob();
		job.setJobId(jobId);
		job.setAssetId(videoConfig.getAssetId());
		job.setJobType(videoConfig.getJobType());
		job.setStatus(VideoConstants.VideoTranscodeStatus.QUEUED.name());
		job.setSubmitTime(new Date());
		job.setJobRequest(request);
		// The job is stored before any message is sent, so the processor can find it when the
		// message arrives.
		execute(new CreateOrUpdateVideoTranscodeJobTask(job), session);
		// the server's own job processor takes the queue when it is the transcode host; an FFmpegServer elsewhere polls it
		if (FFMpegUtil.isTranscoderRunningLocally())
		{
			// The message carries only the user's login name and session id; the queued job itself
			// is read from storage.
			Map<String, Object> message = new HashMap<String, Object>();
			message.put("loginName", session.getLoginName());
			message.put("sessionId", session.getId());
			JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME, "java:global/jms/video/transcode-job-processor", null,
				JmsUtil.buildMessageListForOneMessageMap(message), false, false);
		}
		log.debug("Queued transcode job " + jobId + " for asset " + videoConfig.getAssetId());
		return jobId;
	}

	@Override
	public TranscodeStatus getTranscodeStatus(String transcodeJobId, SecuritySession session) throws BaseTeamsException
	{
		return execute(new RetrieveTranscodeJobStatusTask(transcodeJobId), session);
	}

	@Override
	public VideoContent retrieveVideoData(String transcodeJobId, String assetId, SecuritySession session) throws BaseTeamsException
	{
		// A missing job is an error, but a job that is not yet COMPLETED gives content with an
		// empty proxy list.
		VideoTranscodeJob job = execute(new RetrieveTranscodeJobTask(transcodeJobId), session);
		if (job == null)
		{
			throw new BaseTeamsException("message.error.video.transcode.job-not-found", "No transcode job " + transcodeJobId);
		}
		VideoContent content = new VideoContent();
		content.setAssetId(assetId);
		List<VideoData> proxies = new ArrayList<VideoData>();
		// listFiles gives null when the folder does not exist, which also leads to an empty list;
		// File.listFiles promises no order.
		File[] files = new File(job.getJobRequest().getTargetPath()).listFiles();
		// a finished job's outputs are named as FFMpegAsyncTranscoder names them (the output name, else the source's)
		if (VideoConstants.VideoTranscodeStatus.COMPLETED.name().equals(job.getStatus()) && files != null)
		{
			for (File file : files)
			{
				for (String source : job.getJobRequest().getSrcFiles())
				{
					// With source "/in/clip.mov" and no output name, any file whose name starts
					// with "clip" matches, such as "clip.mp4"; each file is added at most once, at
					// its first matching source.
					String outputName = StringUtils.isBlank(job.getJobRequest().getOutputFileName())
						? FilenameUtils.getBaseName(source) : job.getJobRequest().getOutputFileName();
					if (file.getName().startsWith(outputName))
					{
						proxies.add(extractVideoMetadataForTranscode(Collections.singletonList(file.getPath()), null, session));
						break;
					}
				}
			}
		}
		content.setVideoProxyData(proxies);
		return content;
	}

	@Override
	public void retrieveAndUpdateVideoData(String transcodeJobId, String assetId, VideoData videoData, SecuritySession session)
		throws BaseTeamsException
	{
		// Only the first proxy is copied, and since file order is not fixed, which proxy that is
		// can vary when several match; with no proxies the video data is left as it was.
		List<VideoData> proxies = retrieveVideoData(transcodeJobId, assetId, session).getVideoProxyData();
		if (!proxies.isEmpty())
		{
			VideoData proxy = proxies.get(0);
			videoData.setDigitalEssenceLocation(proxy.getDigitalEssenceLocation());
			videoData.setDigitalEssenceName(proxy.getDigitalEssenceName());
			videoData.setVideoCodec(proxy.getVideoCodec());
			videoData.setFrameWidth(proxy.getFrameWidth());
			videoData.setFrameHeight(proxy.getFrameHeight());
			videoData.setBitRate(proxy.getBitRate());
		}
	}

	@Override
	public VideoData extractVideoMetadataForTranscode(List<String> fileNames, String transcoderId, SecuritySession session)
		throws BaseTeamsException
	{
		File file = new File(fileNames.get(0));
		JsonNode probe;
		try
		{
			// ffprobe prints format and stream details as JSON; the last argument is the
			// MAX_BUFFER_SIZE setting times 1024, which is 102400 with its default of 100.
			ProcessResult result = ProcessUtils.execCommand(new String[] { "ffprobe", "-v", "error", "-show_format", "-show_streams", "-of",
				"json", file.getPath() }, null, 0L, SystemSettingTaskHelper.getIntSystemSetting("COMMON", "SERVER", "MAX_BUFFER_SIZE", 100) * 1024);
			// A non-zero exit raises an error carrying the file path and ffprobe's standard error
			// text.
			if (result.getExitValue() != 0)
			{
				throw new BaseTeamsException("message.error.video.metadata.ffprobe", file.getPath() + ": " + result.getStandardErrContents());
			}
			probe = new ObjectMapper().readTree(result.getStandardOutContents());
		}
		catch (IOException e)
		{
			// IO failures from the process run or the JSON parse are rethrown with the cause kept.
			throw new BaseTeamsException("message.error.video.metadata.ffprobe", e.getMessage(), e);
		}
		VideoData data = new VideoData();
		data.setDigitalEssenceLocation(file.getParent());
		data.setDigitalEssenceName(file.getName());
		data.setFileSize(file.length());
		// path() gives a missing node instead of null, so an absent bit rate becomes 0 rather than
		// an exception.
		data.setBitRate(probe.path("format").path("bit_rate").asInt());
		int videoTracks = 0, audioTracks = 0;
		for (JsonNode stream : probe.path("streams"))
		{
			// With several video or audio streams, each one is counted, and the last one's codec
			// and sizes are the values that stay.
			if ("video".equals(stream.path("codec_type").asText()))
			{
				videoTracks++;
				data.setVideoCodec(stream.path("codec_name").asText());
				data.setFrameWidth(stream.path("width").asInt());
				data.setFrameHeight(stream.path("height").asInt());
				// asText(null) leaves the aspect ratio null when ffprobe omits it.
				data.setAspectRatio(stream.path("display_aspect_ratio").asText(null));
				// A rate of "30000/1001" gives about 29.97; an absent rate falls back to "0/1" and
				// gives 0.
				String[] rate = stream.path("r_frame_rate").asText("0/1").split("/");
				data.setFrameRate(Float.parseFloat(rate[0]) / Float.parseFloat(rate[1]));
			}
			else if ("audio".equals(stream.path("codec_type").asText()))
			{
				audioTracks++;
				data.setAudioCodec(stream.path("codec_name").asText());
				data.setAudioSampleRate(stream.path("sample_rate").asInt());
			}
		}
		data.setNumVideoTracks(videoTracks);
		data.setNumAudioTracks(audioTracks);
		return data;
	}

	/**
	 * With file path "/stage" and first source name "clip.mov", this gives "/stage/clip.mov";
	 * later source names are ignored.
	 */
	@Override
	public String getFullVideoPath(VideoConfig videoConfig, SecuritySession session) throws BaseTeamsException
	{
		// the transcoder reads the video from its staging folder under its own name
		return new File(videoConfig.getFilePath(), videoConfig.getSrcFileNames().get(0)).getPath();
	}

	/** Runs the program's task in a task request of its own; gives its result. */
	private static <T> T execute(TeamsTask<T> task, SecuritySession session) throws BaseTeamsException
	{
		// A fresh request per call means each task uses its own storage context, which the finally
		// block closes even when the task throws.
		TaskRequest taskRequest = new TaskRequest();
		try
		{
			return task.execute(taskRequest, session).getResultObject();
		}
		finally
		{
			taskRequest.getStorageContext().close();
		}
	}

	/** The "Name=value" pairs of the configuration's additional properties (";" between them). */
	private static Map<String, String> additionalProperties(VideoConfig videoConfig)
	{
		Map<String, String> properties = new HashMap<String, String>();
		// A null property string becomes empty, and StringUtils.split drops empty pieces, so ";;"
		// adds nothing; "TargetPath=/out;Mode" gives {TargetPath="/out", Mode=""}, and a repeated
		// name keeps its last value.
		for (String property : StringUtils.split(StringUtils.defaultString(videoConfig.getAdditionalProperties()), ';'))
		{
			properties.put(StringUtils.substringBefore(property, "="), StringUtils.substringAfter(property, "="));
		}
		return properties;
	}
}

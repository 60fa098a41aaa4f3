/*
 * Drives the deployed VideoBean through its remote interface with the session from DeployedServer,
 * alongside AssetBean, AssetImportBean and JobBean. Tests that need a real video call importVideo,
 * which runs the ffmpeg executable to write a clip into an import job's content directory and
 * imports it. The keyframe and clip tests lock that asset while saving metadata, timecode and
 * keyframes, then unlock it before reading. The proxy test finds the Retranscode job's id in the
 * database and runs the sub job's steps one by one inside the server through InServer.executor,
 * each step getting the JobContext the previous one returned. Ids, statuses and names carry
 * System.nanoTime so that runs do not collide.
 */
package com.eldanex.server.video.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.eldanex.video.VideoClip;
import com.eldanex.video.VideoClipList;
import com.eldanex.video.VideoConstants;
import com.eldanex.video.VideoData;
import com.eldanex.video.VideoKeyframe;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.interfaces.VideoService;
import com.eldanex.video.transcode.helper.TranscodeJobRequest;
import com.weldero.job.Job;
import com.weldero.job.JobContext;
import com.weldero.job.JobCriteria;
import com.weldero.job.Status;
import com.weldero.job.interfaces.JobService;
import com.weldero.server.job.step.export.ExportJobRemoteTest;
import com.weldero.server.job.step.transcode.ExtractVideoMetadataStep;
import com.weldero.server.job.step.transcode.GetTranscodeStatusStep;
import com.weldero.server.job.step.transcode.RetrieveAndUpdateVideoContentStep;
import com.weldero.server.job.step.transcode.StageContentStep;
import com.weldero.server.job.step.transcode.TranscodeAssetStep;
import com.weldero.server.job.step.transcode.TranscodeStatusDecider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * VideoBean on the deployed server. Transcode jobs: a job keeps its request (stored as XML), a
 * second import job of an asset replaces the first, the status of an asset's jobs is set at once,
 * and a job is deleted; a job without an id is refused. Proxy queue: two imported videos queued with
 * priorities are listed by status and priority, one moves on to another status; a video without an id
 * is refused. Keyframes and clips: a video (made by ffmpeg, imported with a supporting copy, as the
 * clips point at it) gets its metadata with the frame rate and its timecodes; two keyframes are saved
 * and read back by position with their content, two clips are cut from it and listed in order; a
 * keyframe range whose in comes after its out is refused. Proxies regenerated: the video's Retranscode job runs to
 * its first step's login, which the licence check refuses; its sub job's steps after their login stage the video,
 * read its metadata, transcode it and read the transcoded video into that metadata; an asset that is no video is
 * refused.
 */
public class VideoBeanRemoteTest
{
	/**
	 * Builds a QUEUED job submitted now, whose request has one source file, a fixed target path
	 * and parameters containing OTMM__INPUT__FILE and OTMM__OUTPUT__FILE as they stand; the
	 * parameters are checked back verbatim once stored.
	 */
	private static VideoTranscodeJob job(String jobId, String assetId, String jobType, String source)
	{
		TranscodeJobRequest request = new TranscodeJobRequest();
		request.setSrcFiles(Arrays.asList(source));
		request.setTargetPath("/staging/out");
		request.setRequestParameters("-i OTMM__INPUT__FILE -s 160x120 OTMM__OUTPUT__FILE.mp4");
		VideoTranscodeJob job = new VideoTranscodeJob();
		job.setJobId(jobId);
		job.setAssetId(new AssetIdentifier(assetId));
		job.setJobType(jobType);
		job.setStatus(VideoConstants.VideoTranscodeStatus.QUEUED.name());
		job.setSubmitTime(new Date());
		job.setJobRequest(request);
		return job;
	}

	@Test
	public void transcodeJobsAreStoredReplacedUpdatedAndDeleted() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		VideoService bean = DeployedServer.bean("VideoBean", VideoService.class);
		String unique = Long.toString(System.nanoTime());
		String first = "first-" + unique, second = "second-" + unique, export = "export-" + unique;
		// first and second are both IMPORT jobs of video-a, so storing second replaces first; the
		// EXPORT job belongs to video-b and is kept apart.
		bean.createOrUpdateVideoTranscodeJob(job(first, "video-a-" + unique, "IMPORT", "/in/a.mov"), session);
		bean.createOrUpdateVideoTranscodeJob(job(second, "video-a-" + unique, "IMPORT", "/in/b.mov"), session);
		bean.createOrUpdateVideoTranscodeJob(job(export, "video-b-" + unique, "EXPORT", "/in/c.mov"), session);

		// The replaced job is gone, not merely updated, while second keeps its own source b.mov.
		assertNull(bean.getTranscodeJob(first, session));
		TranscodeJobRequest request = bean.getTranscodeJob(second, session).getJobRequest();
		assertEquals(Arrays.asList("/in/b.mov"), request.getSrcFiles());
		assertEquals("-i OTMM__INPUT__FILE -s 160x120 OTMM__OUTPUT__FILE.mp4", request.getRequestParameters());

		// One call sets the status of every job of both assets, the IMPORT and the EXPORT alike.
		bean.updateTranscodeJobStatus(Arrays.asList(new AssetIdentifier("video-a-" + unique), new AssetIdentifier("video-b-" + unique)),
				VideoConstants.VideoTranscodeStatus.COMPLETED, session);
		assertEquals("COMPLETED", bean.getTranscodeJob(second, session).getStatus());
		assertEquals("COMPLETED", bean.getTranscodeJob(export, session).getStatus());

		bean.deleteTranscodeJob(export, session);
		assertNull(bean.getTranscodeJob(export, session));
		try
		{
			// Only the exception type is checked here, not its message.
			bean.getTranscodeJob(null, session);
			fail("a transcode job without an id was looked up");
		}
		catch (BaseTeamsException e)
		{
			// Parameter JobId cannot be null
		}
	}

	@Test
	public void proxyQueueHoldsVideosByStatusAndPriority() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		VideoService bean = DeployedServer.bean("VideoBean", VideoService.class);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("proxy-queue", 2);
		// The statuses are unique per run, so rows left by earlier runs never enter these
		// listings.
		String queued = "QUEUED-" + System.nanoTime(), done = "DONE-" + System.nanoTime();
		// The first asset is queued with priority 1, the second with priority 2.
		bean.addVideoToProxyQueue(ids.get(0), queued, 1, session);
		bean.addVideoToProxyQueue(ids.get(1), queued, 2, session);

		// With no priority filter both assets are listed; they are compared as sets because their
		// order is not asserted.
		assertEquals(new HashSet<AssetIdentifier>(ids), new HashSet<AssetIdentifier>(bean.getVideoAssetsFromProxyQueue(queued, null, session)));
		// Filtering by priority 2 returns only the second asset.
		assertEquals(Arrays.asList(ids.get(1)), bean.getVideoAssetsFromProxyQueue(queued, 2, session));
		// Moving the first asset to the done status takes it out of the queued listing and into
		// the done one.
		bean.updateProxyQueueInfo(ids.get(0), done, 1, new Date(), new Date(), session);
		assertEquals(Arrays.asList(ids.get(1)), bean.getVideoAssetsFromProxyQueue(queued, null, session));
		assertEquals(Arrays.asList(ids.get(0)), bean.getVideoAssetsFromProxyQueue(done, null, session));
		try
		{
			// A null asset id is refused with a BaseTeamsException.
			bean.addVideoToProxyQueue(null, queued, 1, session);
			fail("a video without an id was queued");
		}
		catch (BaseTeamsException expected)
		{
		}
	}

	@Test
	public void keyframesAndClipsOfAVideoWithItsFrameRate() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		VideoService bean = DeployedServer.bean("VideoBean", VideoService.class);
		AssetService assets = DeployedServer.bean("AssetBean", AssetService.class);
		AssetIdentifier video = importVideo(session);
		AssetIdentifier[] locked = { video };
		// Metadata, timecode and keyframes are saved while the asset is locked, and the lock is
		// released before anything is read.
		assets.lockAssets(locked, session);
		bean.saveVideoMetadata(video, videoData(), session);
		// The timecode runs from 00:00:00:00 to 00:00:02:00 at 25 frames a second, matching the
		// clip importVideo makes.
		bean.saveVideoTimecode(video, "00:00:00:00", "00:00:02:00", 25f, session);
		// Two keyframes, one second apart, whose thumbnails are the texts first and second; -1 is
		// passed as it stands.
		bean.saveVideoKeyframes(video, Arrays.asList(keyframe("00:00:00:00", "first"), keyframe("00:00:01:00", "second")), -1, session);
		assets.unlockAssets(locked, session);

		// Keyframes 1 to 2 by position. The second one, at SMPTE 00:00:01:00 (hours, minutes,
		// seconds, frames), is one second in, so it reads back as 1000 ms.
		VideoKeyframe[] keyframes = bean.retrieveKeyframes(video, 1, 2, ContentData.ContentDataSource.BYTE_ARRAY, session);
		assertEquals(2, keyframes.length);
		assertEquals(1000, keyframes[1].getMsecTimecode());
		// With BYTE_ARRAY asked for, the thumbnail bytes saved as second come back as the
		// keyframe's content bytes.
		assertEquals("second", new String(keyframes[1].getContentInfo().getContentData().getContentBytes(), StandardCharsets.UTF_8));
		assertEquals(Integer.valueOf(2), bean.retrieveKeyframeCount(video, session));

		// Two one-second clips are cut back to back from the video, each with an empty list of
		// security policies.
		AssetIdentifier first = bean.createClip(clip(video, "first", "00:00:00:00", "00:00:01:00"), new ArrayList<SecurityPolicy>(), session);
		AssetIdentifier second = bean.createClip(clip(video, "second", "00:00:01:00", "00:00:02:00"), new ArrayList<SecurityPolicy>(), session);
		List<VideoClip> clips = bean.retrieveClips(video, new AssetDataLoadRequest(), 1, 10, session).getVideoClipList();
		// Clips are listed in creation order, which here is also the order of their in-points.
		assertEquals(Arrays.asList(first, second), Arrays.asList(clips.get(0).getAssetId(), clips.get(1).getAssetId()));
		assertEquals("00:00:01:00", clips.get(1).getSmpteIn());
		try
		{
			// An in of 2 after an out of 1 must throw.
			bean.retrieveKeyframes(video, 2, 1, ContentData.ContentDataSource.BYTE_ARRAY, session);
			fail("a keyframe range whose in comes after its out was read");
		}
		catch (BaseTeamsException expected)
		{
		}
	}

	/** Keyframes read without a requested data type come with their thumbnails. */
	@Test
	public void keyframesReadWithoutADataTypeHaveTheirThumbnails() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		VideoService bean = DeployedServer.bean("VideoBean", VideoService.class);
		AssetService assets = DeployedServer.bean("AssetBean", AssetService.class);
		AssetIdentifier video = importVideo(session);
		AssetIdentifier[] locked = { video };
		assets.lockAssets(locked, session);
		bean.saveVideoMetadata(video, videoData(), session);
		bean.saveVideoTimecode(video, "00:00:00:00", "00:00:02:00", 25f, session);
		bean.saveVideoKeyframes(video, Arrays.asList(keyframe("00:00:00:00", "first")), -1, session);
		assets.unlockAssets(locked, session);

		// The single keyframe is read as the range 1 to 1.
		VideoKeyframe[] keyframes = bean.retrieveKeyframes(video, 1, 1, null, session);
		assertEquals("first", new String(keyframes[0].getThumbnail(), StandardCharsets.UTF_8));
	}

	/** A page of clips gives the number of all clips as total and the clips on the page as actual count. */
	@Test
	public void aPageOfClipsCountsAllClips() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		VideoService bean = DeployedServer.bean("VideoBean", VideoService.class);
		AssetService assets = DeployedServer.bean("AssetBean", AssetService.class);
		AssetIdentifier video = importVideo(session);
		AssetIdentifier[] locked = { video };
		assets.lockAssets(locked, session);
		bean.saveVideoMetadata(video, videoData(), session);
		bean.saveVideoTimecode(video, "00:00:00:00", "00:00:02:00", 25f, session);
		assets.unlockAssets(locked, session);
		// Clips are created after the unlock, while only metadata and timecode needed the lock.
		bean.createClip(clip(video, "first", "00:00:00:00", "00:00:01:00"), new ArrayList<SecurityPolicy>(), session);
		bean.createClip(clip(video, "second", "00:00:01:00", "00:00:02:00"), new ArrayList<SecurityPolicy>(), session);

		// With 2 and 1 as the paging arguments, only one of the two clips is on the page.
		VideoClipList page = bean.retrieveClips(video, new AssetDataLoadRequest(), 2, 1, session);
		assertEquals(2, page.getAssetCollectionSummary().getTotalNumberOfItems());
		assertEquals(1, page.getAssetCollectionSummary().getActualCountOfItems());
	}

	@Test
	public void regeneratedProxiesAreTranscodedByTheRetranscodeJob() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		VideoService bean = DeployedServer.bean("VideoBean", VideoService.class);
		AssetIdentifier video = importVideo(session);

		// The regeneration request itself returns result code 0 for the video, against 2 for the
		// non-video asset below.
		assertEquals(0, bean.regenerateVideoProxies(Arrays.asList(video), session).getResultCode());

		// The job fails at its first step's login, so the steps of its sub job are run by hand
		// below to reach the transcoding.
		Job job = retranscodeJob(video, session);
		assertEquals(Status.FAILED, job.getStatus());
		assertEquals("message.error.license.not.found", job.getJobContext().getData().get("statusMessageId"));
		// its sub job's steps (RetranscodeSubJob) after their login, on the video
		Long instance = ExportJobRemoteTest.instanceOf(job);
		JobContext context = new JobContext();
		// A fresh context carries only the asset id, which is all StageContentStep is given.
		context.getData().put("assetId", video.asString());
		// ExtractVideoMetadataStep and TranscodeAssetStep get transcoderId VIDEO_TRANSCODE_JOB;
		// the other steps get no properties.
		Map<String, String> none = Collections.emptyMap(), transcodeJob = Collections.singletonMap("transcoderId", "VIDEO_TRANSCODE_JOB");
		context = step(StageContentStep.class, none, instance, context, session);
		context = step(ExtractVideoMetadataStep.class, transcodeJob, instance, context, session);
		context = step(TranscodeAssetStep.class, transcodeJob, instance, context, session);
		String decision = "INPROGRESS";
		// Polls every 500 ms for up to 300,000 ms (five minutes). Each round runs
		// GetTranscodeStatusStep and then asks TranscodeStatusDecider, whose first result is the
		// decision; the loop stops once that is anything but INPROGRESS.
		for (long end = System.currentTimeMillis() + 300_000; "INPROGRESS".equals(decision) && System.currentTimeMillis() < end; Thread.sleep(500))
		{
			context = step(GetTranscodeStatusStep.class, none, instance, context, session);
			decision = (String) InServer.executor().execute(TranscodeStatusDecider.class.getName(), none, instance, context, session)[0];
		}
		// A timeout leaves the decision at INPROGRESS and fails here.
		assertEquals("COMPLETED", decision);
		context = step(RetrieveAndUpdateVideoContentStep.class, none, instance, context, session);
		// RetrieveAndUpdateVideoContentStep leaves the transcoded video's VideoData in the context
		// under videoData; its location and name must point at an existing file.
		VideoData proxy = (VideoData) context.getData().get("videoData");
		assertTrue(new File(proxy.getDigitalEssenceLocation(), proxy.getDigitalEssenceName()).isFile());

		// an asset that is no video is refused
		AssetIdentifier text = ImportedAssets.importAssets("retranscode", 1).get(0);
		BulkAssetResult refused = bean.regenerateVideoProxies(Arrays.asList(text), session);
		// The asset that is not a video gets result code 2 and its own exception in the per-asset
		// map, with the not-valid-asset-type message id.
		assertEquals(2, refused.getResultCode());
		assertEquals("message.error.asset.not-valid-asset-type", ((BaseTeamsException) refused.getAssetIdToExceptionMap().get(text)).getMessageId());
	}

	/** Runs the step as the job's Executor does after its login; gives the job context after it. */
	private static JobContext step(Class<?> step, Map<String, String> properties, Long instance, JobContext context, SecuritySession session)
		throws Exception
	{
		// execute returns the step's outcome at index 0 and its updated JobContext at index 1; the
		// step's simple name labels a failed assertion.
		Object[] after = InServer.executor().execute(step.getName(), properties, instance, context, session);
		assertEquals(step.getSimpleName(), "COMPLETED", after[0]);
		return (JobContext) after[1];
	}

	/** The Retranscode job of the asset, once it has ended. */
	private static Job retranscodeJob(AssetIdentifier asset, SecuritySession session) throws Exception
	{
		JobCriteria criteria = new JobCriteria();
		// The job context is loaded so the caller can read statusMessageId from it.
		criteria.setLoadJobContext(true);
		JobService jobs = DeployedServer.bean("JobBean", JobService.class);
		// Finds the Retranscode job through OTMM_JOB_ASSETS by the asset's id; only the first
		// matching row is used.
		try (Connection db = Database.connect(); PreparedStatement query = db.prepareStatement(
			"SELECT j.JOB_ID FROM OTMM_JOBS j JOIN OTMM_JOB_ASSETS a ON a.JOB_ID = j.JOB_ID WHERE a.ASSET_ID = ? AND j.JOB_TYPE = 'Retranscode'"))
		{
			query.setString(1, asset.asString());
			try (ResultSet rs = query.executeQuery())
			{
				assertTrue("a Retranscode job of the asset", rs.next());
				Job job = jobs.retrieveJob(rs.getLong(1), criteria, session);
				// Re-reads the job every 250 ms, up to 60 times (about 15 seconds), until it is
				// FAILED or COMPLETED; after that it is returned in whatever status it has, for
				// the caller to assert.
				for (int i = 0; i < 60 && job.getStatus() != Status.FAILED && job.getStatus() != Status.COMPLETED; i++)
				{
					Thread.sleep(250);
					job = jobs.retrieveJob(job.getJobId(), criteria, session);
				}
				return job;
			}
		}
	}

	/** Imports a two-second video (25 frames a second) made by ffmpeg, with a copy as its supporting content. */
	private static AssetIdentifier importVideo(SecuritySession session) throws Exception
	{
		AssetImportService service = DeployedServer.bean("AssetImportBean", AssetImportService.class);
		ImportJob job = service.createImportJob(session);
		String name = "video-" + System.nanoTime();
		// The master and its copy are written straight into the import job's root content
		// directory, and ContentInfo then names them by file name only.
		File master = new File(job.getRootContentDirectory(), name + ".mp4"), copy = new File(job.getRootContentDirectory(), name + "-proxy.mp4");
		// The lavfi test source gives 2 s at 160x120 and 25 frames a second, 50 frames in all; -v
		// error limits ffmpeg's output to errors.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=25", master.getPath())
				.redirectErrorStream(true).start();
		// Errors are merged into standard output, which is read to the end before waitFor, and
		// that text becomes the assertion message if the exit code is not 0.
		assertEquals(new String(ffmpeg.getInputStream().readAllBytes(), StandardCharsets.UTF_8), 0, ffmpeg.waitFor());
		Files.copy(master.toPath(), copy.toPath());
		Asset asset = new Asset();
		asset.setName(name);
		asset.setMetadata(new MetadataCollection());
		asset.setMasterContentInfo(content(master));
		asset.getAssetContentInfo().addSupportingContent(content(copy));
		// The ImportAsset is keyed by name, the same key under which the successful-id map is read
		// below.
		job.setImportAssetList(new ArrayList<ImportAsset>(Arrays.asList(new ImportAsset(name, asset))));
		AssetImportResult result = service.performLegacyImportJob(job, session);
		// Exactly one asset must have imported.
		assertEquals(1, result.getSuccessfulAssetIdMap().size());
		return new AssetIdentifier(result.getSuccessfulAssetIdMap().get(name).asString());
	}

	private static ContentInfo content(File file)
	{
		ContentInfo content = new ContentInfo();
		// Only the file name is given, as the file lies in the import job's root content
		// directory.
		content.setContentPath(file.getName());
		content.setMimeType("video/mp4");
		return content;
	}

	private static VideoData videoData()
	{
		VideoData data = new VideoData();
		// The values match the clip ffmpeg makes: 25 frames a second, 160x120 and no audio tracks.
		data.setFrameRate(25f);
		data.setFrameWidth(160);
		data.setFrameHeight(120);
		data.setBitRate(100000);
		data.setNumVideoTracks(1);
		data.setNumAudioTracks(0);
		data.setAudioSampleRate(0);
		data.setAudioSampleSize(0);
		data.setVideoCodec("h264");
		data.setVideoContentSource("ffmpeg testsrc");
		data.setContentSource("External");
		return data;
	}

	private static VideoKeyframe keyframe(String smpte, String thumbnail)
	{
		VideoKeyframe keyframe = new VideoKeyframe();
		keyframe.setSmpteTimecode(smpte);
		// The thumbnail is UTF-8 text, so the tests can compare what comes back as a string.
		keyframe.setThumbnail(thumbnail.getBytes(StandardCharsets.UTF_8));
		return keyframe;
	}

	private static VideoClip clip(AssetIdentifier video, String name, String in, String out)
	{
		VideoClip clip = new VideoClip();
		// A clip points at its parent video and carries only a name, SMPTE in and out points and
		// empty metadata.
		clip.setParentVideoId(video);
		clip.setVideoClipName(name);
		clip.setSmpteIn(in);
		clip.setSmpteOut(out);
		clip.setMetadata(new MetadataCollection());
		return clip;
	}
}

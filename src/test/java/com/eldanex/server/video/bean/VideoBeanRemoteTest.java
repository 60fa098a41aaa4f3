package com.eldanex.server.video.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.video.VideoConstants;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.interfaces.VideoService;
import com.eldanex.video.transcode.helper.TranscodeJobRequest;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * VideoBean on the deployed server. Transcode jobs: a job keeps its request (stored as XML), a
 * second import job of an asset replaces the first, the status of an asset's jobs is set at once,
 * and a job is deleted; a job without an id is refused. Proxy queue: two imported videos queued with
 * priorities are listed by status and priority, one moves on to another status; a video without an id
 * is refused. Keyframes and clips need a video asset with its frame rate stored (not yet: README).
 */
public class VideoBeanRemoteTest
{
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
		bean.createOrUpdateVideoTranscodeJob(job(first, "video-a-" + unique, "IMPORT", "/in/a.mov"), session);
		bean.createOrUpdateVideoTranscodeJob(job(second, "video-a-" + unique, "IMPORT", "/in/b.mov"), session);
		bean.createOrUpdateVideoTranscodeJob(job(export, "video-b-" + unique, "EXPORT", "/in/c.mov"), session);

		assertNull(bean.getTranscodeJob(first, session));
		TranscodeJobRequest request = bean.getTranscodeJob(second, session).getJobRequest();
		assertEquals(Arrays.asList("/in/b.mov"), request.getSrcFiles());
		assertEquals("-i OTMM__INPUT__FILE -s 160x120 OTMM__OUTPUT__FILE.mp4", request.getRequestParameters());

		bean.updateTranscodeJobStatus(Arrays.asList(new AssetIdentifier("video-a-" + unique), new AssetIdentifier("video-b-" + unique)),
				VideoConstants.VideoTranscodeStatus.COMPLETED, session);
		assertEquals("COMPLETED", bean.getTranscodeJob(second, session).getStatus());
		assertEquals("COMPLETED", bean.getTranscodeJob(export, session).getStatus());

		bean.deleteTranscodeJob(export, session);
		assertNull(bean.getTranscodeJob(export, session));
		try
		{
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
		String queued = "QUEUED-" + System.nanoTime(), done = "DONE-" + System.nanoTime();
		bean.addVideoToProxyQueue(ids.get(0), queued, 1, session);
		bean.addVideoToProxyQueue(ids.get(1), queued, 2, session);

		assertEquals(new HashSet<AssetIdentifier>(ids), new HashSet<AssetIdentifier>(bean.getVideoAssetsFromProxyQueue(queued, null, session)));
		assertEquals(Arrays.asList(ids.get(1)), bean.getVideoAssetsFromProxyQueue(queued, 2, session));
		bean.updateProxyQueueInfo(ids.get(0), done, 1, new Date(), new Date(), session);
		assertEquals(Arrays.asList(ids.get(1)), bean.getVideoAssetsFromProxyQueue(queued, null, session));
		assertEquals(Arrays.asList(ids.get(0)), bean.getVideoAssetsFromProxyQueue(done, null, session));
		try
		{
			bean.addVideoToProxyQueue(null, queued, 1, session);
			fail("a video without an id was queued");
		}
		catch (BaseTeamsException expected)
		{
		}
	}
}

/*
 * Covers the helpers around a transcode job. A VideoTranscodeJob and its request are marshalled to
 * XML and back, and TransformationJobData is built from a VideoConfig whose additional properties
 * are name=value pairs. The other tests check how a drop-frame timecode is told by its separator
 * and how a source file with a non-ASCII name is renamed after its asset id in its own folder.
 */
package com.eldanex.video.transcode.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.video.VideoConfig;
import com.eldanex.video.VideoTranscodeJob;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/**
 * The transcode helpers: the XML exchanged with the FFmpeg server, the job data rebuilt from a
 * video configuration, drop-frame timecodes and ASCII renaming of source files.
 */
public class TranscodeHelpersTest
{
	@Test
	public void transcodeJobXmlRoundTrip() throws Exception
	{
		TranscodeJobRequest request = new TranscodeJobRequest();
		request.setSrcFiles(Arrays.asList("/staging/a.mov"));
		request.setTargetPath("/staging/out");
		request.setProcessInstanceId("pi-7");
		VideoTranscodeJob job = new VideoTranscodeJob();
		job.setJobId("job-1");
		job.setAssetId(new AssetIdentifier("asset-1"));
		job.setStatus("QUEUED");
		job.setSubmitTime(new Date(1000));
		job.setJobRequest(request);

		// marshall and unmarshall both take the class, so the same type must be given in both
		// directions.
		String xml = FFMpegTranscodeHelper.marshall(job, VideoTranscodeJob.class);
		VideoTranscodeJob read = (VideoTranscodeJob) FFMpegTranscodeHelper.unmarshall(xml, VideoTranscodeJob.class);

		assertEquals("job-1", read.getJobId());
		assertEquals("asset-1", read.getAssetId().asString());
		assertEquals("/staging/out", read.getJobRequest().getTargetPath());
		assertEquals(Arrays.asList("/staging/a.mov"), read.getJobRequest().getSrcFiles());
		// The submit time survives as its millisecond value.
		assertEquals(1000L, read.getSubmitTime().getTime());
		// A null document gives null rather than an exception.
		assertNull(FFMpegTranscodeHelper.unmarshall(null, VideoTranscodeJob.class));
	}

	@Test
	public void jobDataComesFromTheVideoConfiguration()
	{
		VideoConfig config = new VideoConfig();
		config.setSrcFileNames(Arrays.asList("/in/clip.mov", "/in/other.mov"));
		config.setAdditionalProperties("TargetPath=/work/job9");
		config.setJobInstanceId("42");
		// The OTMM job id is the literal string "null", and the job data's OTMM id must come back
		// as a real null.
		config.setOtmmJobId("null");
		config.setTransformerInstanceId(new TeamsIdentifier("T1"));

		TransformationJobData data = VideoTransformationHelper.getTranscodeJobDataFromVideoConfig(config);

		// Only the first of the two source files becomes the transform content, and the working
		// directory comes from the TargetPath property.
		assertEquals(new File("/in/clip.mov"), data.getTransformContent().getFile());
		assertEquals(new File("/work/job9"), data.getWorkingDir());
		// The job instance id "42" is parsed into a Long.
		assertEquals(Long.valueOf(42), data.getJobInstanceId());
		assertNull(data.getOtmmJobId());
		assertEquals("T1", data.getTransformerId().asString());
	}

	@Test
	public void additionalPropertiesAreNameValuePairs()
	{
		// Pairs are split on ';' and names match regardless of case, so "targetpath" finds
		// TargetPath. A missing name or a null property string gives null.
		assertEquals("/x", VideoTransformationHelper.getAdditionalProperty("externalId=5;TargetPath=/x", "targetpath"));
		assertNull(VideoTransformationHelper.getAdditionalProperty("externalId=5", "TargetPath"));
		assertNull(VideoTransformationHelper.getAdditionalProperty(null, "TargetPath"));
	}

	@Test
	public void dropFrameIsMarkedBySemicolonOrDot()
	{
		// A semicolon or a dot before the frames marks drop-frame; a colon does not, and null
		// counts as not drop-frame.
		assertTrue(TranscodeUtil.isDropTimeFormat("00:00:01;02"));
		assertTrue(TranscodeUtil.isDropTimeFormat("00:00:01.02"));
		assertFalse(TranscodeUtil.isDropTimeFormat("00:00:01:02"));
		assertFalse(TranscodeUtil.isDropTimeFormat(null));
	}

	@Test
	public void nonAsciiSourceFileIsRenamedAfterTheAsset() throws Exception
	{
		File dir = Files.createTempDirectory("transcode").toFile();
		File source = new File(dir, "vid\u00e9o.mov");
		assertTrue(source.createNewFile());
		// The name built from the asset id is already taken, so the rename must choose the next
		// free name.
		File taken = new File(dir, "a_1.mov");
		assertTrue(taken.createNewFile());

		// The '/' in the asset id becomes '_', and "_1" is added because a_1.mov exists. The
		// extension is kept, and the source is moved rather than copied, as the last two asserts
		// show.
		String renamed = TranscodeUtil.renameToAsciiFileName("a/1", source.getAbsolutePath());

		assertEquals(new File(dir, "a_1_1.mov").getAbsolutePath(), renamed);
		assertTrue(new File(renamed).exists());
		assertFalse(source.exists());
	}
}

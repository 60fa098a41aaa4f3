/*
 * Checks the transcode helpers through their static methods. A VideoConfig is turned into
 * TransformationJobData, a TranscodeJobRequest goes through marshall and back through unmarshall,
 * and name=value property strings are searched. Drop-frame timecodes are recognised, and a
 * non-ASCII source file is renamed on disk. Each test builds its own input; only the
 * TemporaryFolder rule is shared, and it gives each test a new root.
 */
package com.eldanex.video.transcode.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.video.VideoConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The transcode helpers: the job data rebuilt from a video configuration, drop-frame timecodes and
 * ASCII renaming of source files.
 */
public class TranscodeHelpersTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void jobDataComesFromTheVideoConfiguration()
	{
		// The working directory comes from the TargetPath entry of the additional properties, so
		// the expected File is built first and passed in as "TargetPath=<path>".
		File target = new File(folder.getRoot(), "job9");
		VideoConfig config = new VideoConfig();
		// Two source names are given, but the job's content file is expected to be the first one
		// only.
		config.setSrcFileNames(Arrays.asList("/in/clip.mov", "/in/other.mov"));
		config.setAdditionalProperties("TargetPath=" + target.getPath());
		// The id goes in as the string "42" and must come out as Long 42.
		config.setJobInstanceId("42");
		// The text "null" is set, and the job data must hold a real null, not that string.
		config.setOtmmJobId("null");
		config.setTransformerInstanceId(new TeamsIdentifier("T1"));

		TransformationJobData data = VideoTransformationHelper.getTranscodeJobDataFromVideoConfig(config);

		assertEquals(new File("/in/clip.mov"), data.getTransformContent().getFile());
		assertEquals(target, data.getWorkingDir());
		assertEquals(Long.valueOf(42), data.getJobInstanceId());
		assertNull(data.getOtmmJobId());
		assertEquals("T1", data.getTransformerId().asString());
	}

	@Test
	public void transcodeServiceAndJobInstanceAreWrittenToTheRequestXml() throws Exception
	{
		TranscodeJobRequest request = new TranscodeJobRequest();
		request.setTranscodeService("FFMPEG");
		request.setJobInstanceId("42");

		// The request is written to XML and read back with the same class, so the asserts prove
		// both fields are written and read.
		TranscodeJobRequest read = (TranscodeJobRequest) FFMpegTranscodeHelper.unmarshall(
				FFMpegTranscodeHelper.marshall(request, TranscodeJobRequest.class), TranscodeJobRequest.class);

		assertEquals("FFMPEG", read.getTranscodeService());
		assertEquals("42", read.getJobInstanceId());
	}

	@Test
	public void additionalPropertiesAreNameValuePairs()
	{
		// The key matches without regard to case ("targetpath" finds "TargetPath") in
		// ';'-separated pairs; a missing key or a null property string gives null.
		assertEquals("/x", VideoTransformationHelper.getAdditionalProperty("externalId=5;TargetPath=/x", "targetpath"));
		assertNull(VideoTransformationHelper.getAdditionalProperty("externalId=5", "TargetPath"));
		assertNull(VideoTransformationHelper.getAdditionalProperty(null, "TargetPath"));
	}

	@Test
	public void dropFrameIsMarkedBySemicolonOrDot()
	{
		// ';' or '.' before the frames marks drop-frame; the all-colon form does not, and null
		// answers false instead of throwing.
		assertTrue(TranscodeUtil.isDropTimeFormat("00:00:01;02"));
		assertTrue(TranscodeUtil.isDropTimeFormat("00:00:01.02"));
		assertFalse(TranscodeUtil.isDropTimeFormat("00:00:01:02"));
		assertFalse(TranscodeUtil.isDropTimeFormat(null));
	}

	@Test
	public void nonAsciiSourceFileIsRenamedAfterTheAsset() throws Exception
	{
		File dir = Files.createTempDirectory("transcode").toFile();
		// The name holds an accented e, which is outside ASCII, so it must be renamed.
		File source = new File(dir, "vid\u00e9o.mov");
		assertTrue(source.createNewFile());
		// Taking this name forces the helper past its first choice.
		File taken = new File(dir, "a_1.mov");
		assertTrue(taken.createNewFile());

		// Trace: "a/1" becomes "a_1", and the ".mov" extension is kept. "a_1.mov" exists, so "_1"
		// is added to give "a_1_1.mov" in the same folder. The file is moved, not copied, and the
		// absolute path is returned.
		String renamed = TranscodeUtil.renameToAsciiFileName("a/1", source.getAbsolutePath());

		assertEquals(new File(dir, "a_1_1.mov").getAbsolutePath(), renamed);
		assertTrue(new File(renamed).exists());
		assertFalse(source.exists());
	}
}

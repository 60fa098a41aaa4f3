package com.eldanex.server.tools.application.videourl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The video URL extractor, run from its main on a QuickTime SMIL file: it takes a new video reference
 * from the database of $TEAMS_HOME (GET_NEW_VIDEO_REFERENCE) and writes videoURL.xml and the status
 * file (named relative to the working directory) there, exiting with status 0.
 */
public class VideoURLExtractorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void smilVideoBecomesAVideoUrlAsset() throws Exception
	{
		File smil = tmp.newFile("clip.smil");
		Files.write(smil.toPath(), "<smil><body>\n<video src=\"rtsp://media.example/clip.mov\"/>\n</body></smil>\n".getBytes(StandardCharsets.UTF_8));
		File work = tmp.newFolder("work");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), VideoURLExtractor.class.getName(),
				"-TEAMS_INPUT", smil.getPath(), "-TEAMS_STAT_FILE", "status.txt", "-TEAMS_WORKING_DIR", work.getPath())
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());

		String xml = new String(Files.readAllBytes(new File(work, "videoURL.xml").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(xml, xml.contains("MASTER_OBJ_MIME_TYPE=\"video/quicktime\""));
		assertTrue(xml, xml.contains("MASTER_LOCATION=\"rtsp://media.example/clip.mov\""));
		assertTrue(new String(Files.readAllBytes(new File(work, "status.txt").toPath()), StandardCharsets.UTF_8).startsWith("STATUS: 0"));
	}
}

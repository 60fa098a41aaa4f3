package com.eldanex.server.video.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.interfaces.ExportService;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.manageddirectory.interfaces.ManagedDirectoryService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.Database;
import com.eldanex.test.Deliveries;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.transformer.TransformerArguments;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shipped stitch transcode export (ELDANEX.TRANSFORMER.STITCH TRANSCODE, StitchTranscodeTransformer) in a synchronous
 * export of a video asset, transcode only: the asset's content staged into the video staging area (EXPORT/TRANSFORMER
 * PATH, written by scripts/start.sh), the export gives the source below it, the destination and the delivery profile
 * stitch of scripts/start.sh (a local folder); the TeleStream Flip Factory host's stand-in of scripts/start.sh delivers
 * the video transcoded by its factory mpeg into the destination's folder, and the export's start (3000703) is logged in
 * STATUS_LOGS. An export that gives the transformer two arguments only is refused.
 */
public class StitchTranscodeTransformerRemoteTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aVideoIsTranscodedByTheFlipFactoryHost() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		File video = new File(tmp.getRoot(), "video.mp4");
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=25", video.getPath())
			.inheritIO().start().waitFor());
		List<AssetIdentifier> ids = ImportedAssets.importAssets("stitch", 1, ".mp4", Files.readAllBytes(video.toPath()));
		ManagedDirectory staging = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class)
			.createManagedDirectory(new ManagedDirectory("VIDEO_FILE_STAGING_AREA", null, "stitch-" + System.nanoTime()), session);
		ExportService exports = DeployedServer.bean("ExportBean", ExportService.class);
		exports.stageContentToDirectory(ids, Collections.singletonList(new ContentDataRequest()), staging, session);
		String staged = new File(staging.getFullyQualifiedPath()).list()[0];
		String destination = "1|" + new File(tmp.getRoot(), "out/video.mpg").getPath();
		TransformerArguments stitch = new TransformerArguments(new TeamsIdentifier("ELDANEX.TRANSFORMER.STITCH TRANSCODE"),
			Arrays.asList("1|" + staging.getDirectoryName() + "/" + staged, destination, "stitch"));
		ExportRequest request = Deliveries.request();
		request.setExportJobTransformers(Collections.singletonList(stitch));
		String name = "stitch-" + System.nanoTime();

		Deliveries.export(name, ids, request, session);

		File delivered = new File(tmp.getRoot(), "out/" + staged.replaceFirst("\\.mp4$", ".mpg"));
		for (int i = 0; i < 120 && !delivered.isFile(); i++)
		{
			Thread.sleep(500);
		}
		assertTrue(delivered + " not delivered", delivered.length() > 0);
		assertEquals(Collections.singletonList("3000703"), Database.statusLogs(name, 1));

		stitch.setArguments(Arrays.asList("1|" + staging.getDirectoryName() + "/" + staged, destination));
		try
		{
			Deliveries.export(name + "-two", ids, request, session);
			fail("exported with two arguments of the stitch transformer");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("error.stitch.transformer.wrong.number.of.arguments", e.getMessageId());
		}
	}
}

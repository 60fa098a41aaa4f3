package com.eldanex.server.video.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.interfaces.AssetService;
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
import com.eldanex.video.VideoData;
import com.eldanex.video.interfaces.VideoService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The shipped stitch transcode export (ELDANEX.TRANSFORMER.STITCH TRANSCODE, StitchTranscodeTransformer) in a synchronous
 * export of a video asset, transcode only: the asset's content staged into the video staging area (EXPORT/TRANSFORMER
 * PATH, written by scripts/start.sh), the export gives the source below it, the destination and the delivery profile
 * stitch of scripts/start.sh (a local folder); the TeleStream Flip Factory host's stand-in of scripts/start.sh delivers
 * the video transcoded by its factory mpeg into the destination's folder, and the export's start (3000703) is logged in
 * STATUS_LOGS. An export that gives the transformer two arguments only is refused. With a shots list (the fourth argument)
 * a staged video whose video metadata was saved is stitched from its shots by the host into the destination's folder,
 * its start logged likewise; a shots list whose count does not match its shots is refused. A message from an FTP staging
 * area to an FTP destination (MessageHelper) pulls its source from the staging host and pushes to the destination host;
 * in a stitching message from a local folder the composite and its edits name the source file by its UUID.
 */
public class StitchTranscodeTransformerRemoteTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aVideoIsTranscodedByTheFlipFactoryHost() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		List<AssetIdentifier> ids = importVideo("testsrc=duration=1:size=160x120:rate=25");
		String staged = stage(ids, session);
		String destination = "1|" + new File(tmp.getRoot(), "out/video.mpg").getPath();
		TransformerArguments stitch = new TransformerArguments(new TeamsIdentifier("ELDANEX.TRANSFORMER.STITCH TRANSCODE"),
			Arrays.asList(staged, destination, "stitch"));
		ExportRequest request = Deliveries.request();
		request.setExportJobTransformers(Collections.singletonList(stitch));
		String name = "stitch-" + System.nanoTime();

		Deliveries.export(name, ids, request, session);

		assertDelivered(new File(tmp.getRoot(), "out/" + new File(staged).getName().replaceFirst("\\.mp4$", ".mpg")));
		assertEquals(Collections.singletonList("3000703"), Database.statusLogs(name, 1));

		stitch.setArguments(Arrays.asList(staged, destination));
		assertRefused("error.stitch.transformer.wrong.number.of.arguments", name + "-two", ids, request, session);
	}

	@Test
	public void aVideoIsStitchedFromItsShotsByTheFlipFactoryHost() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		List<AssetIdentifier> ids = importVideo("testsrc=duration=1:size=320x240:rate=25", "-f", "lavfi", "-i", "sine=duration=1", "-shortest");
		AssetIdentifier[] locked = ids.toArray(new AssetIdentifier[0]);
		AssetService assets = DeployedServer.bean("AssetBean", AssetService.class);
		assets.lockAssets(locked, session);
		VideoData data = new VideoData();
		data.setFrameWidth(320);
		data.setFrameHeight(240);
		data.setFrameRate(25f);
		data.setBitRate(100000);
		data.setNumVideoTracks(1);
		data.setNumAudioTracks(1);
		data.setAudioSampleRate(44100);
		data.setAudioSampleSize(16);
		data.setVideoCodec("h264");
		data.setContentSource("External");
		DeployedServer.bean("VideoBean", VideoService.class).saveVideoMetadata(ids.get(0), data, session);
		assets.unlockAssets(locked, session);
		String staged = stage(ids, session);
		String destination = "1|" + new File(tmp.getRoot(), "stitched/stitched.mpg").getPath();
		String shots = "|shot1|00:00:00:00|00:00:00:10|shot2|00:00:00:05|00:00:00:15";
		TransformerArguments stitch = new TransformerArguments(new TeamsIdentifier("ELDANEX.TRANSFORMER.STITCH TRANSCODE"),
			Arrays.asList(staged, destination, "stitch", "2" + shots));
		ExportRequest request = Deliveries.request();
		request.setExportJobTransformers(Collections.singletonList(stitch));
		String name = "stitch-" + System.nanoTime();

		Deliveries.export(name, ids, request, session);

		assertDelivered(new File(tmp.getRoot(), "stitched/" + new File(staged).getName().replaceFirst("\\.mp4$", ".mpg")));
		assertEquals(Collections.singletonList("3000703"), Database.statusLogs(name, 1));

		stitch.setArguments(Arrays.asList(staged, destination, "stitch", "3" + shots));
		assertRefused("error.stitch.transformer.invalid.shots.list", name + "-three", ids, request, session);
	}

	@Test
	public void anFtpSourceLeavesTheFtpDestinationOfTheMessage() throws Exception
	{
		HashMap<String, String> source = new HashMap<String, String>();
		source.put("type", "ftp");
		source.put("host", "staging.example");
		source.put("username", "staging");
		source.put("password", "staging-1");
		source.put("path", "");
		HashMap<String, String> destination = new HashMap<String, String>();
		destination.put("type", "ftp");
		destination.put("hostname", Deliveries.host() + ":" + Deliveries.FTP_PORT);
		destination.put("username", Deliveries.USER);
		destination.put("password", Deliveries.PASSWORD);
		destination.put("path", "");

		String message = new MessageHelper("demo", "mpeg", Deliveries.host(), "8105", "video.mp4", source, "out/video.mpg", destination, false)
			.buildTranscodeMessage().serialize();

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));
		XPath xpath = XPathFactory.newInstance().newXPath();
		assertEquals(message, destination.get("hostname") + " push", xpath.evaluate("//account//product/protocol/connection/parameter[@name='host']/@value", doc)
			+ " " + xpath.evaluate("//account//product/protocol/connection/@type", doc));
		assertEquals(message, "staging.example pull", xpath.evaluate("//content/file/protocol/connection/parameter[@name='host']/@value", doc)
			+ " " + xpath.evaluate("//content/file/protocol/connection/@type", doc));
	}

	@Test
	public void aLocalFolderSourceIsTheFileOfTheCompositeAndItsEdits() throws Exception
	{
		HashMap<String, String> source = new HashMap<String, String>();
		source.put("type", "Local Folder");
		HashMap<String, String> destination = new HashMap<String, String>();
		destination.put("type", "Local Folder");

		String message = new MessageHelper("demo", "mpeg", Deliveries.host(), "8105", "/in/video.mp4", source, "/out/video.mpg", destination, true)
			.buildCompositeMessage("00:00:00:10", "320", "240", "25.0", "2", "44100", new String[][] {{"shot1", "00:00:00:00", "00:00:00:10"}}).serialize();

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));
		XPath xpath = XPathFactory.newInstance().newXPath();
		String uuid = xpath.evaluate("//composite/file/@uuid", doc);
		assertTrue(message, uuid.length() > 0);
		assertEquals(message, new File("/in/video.mp4").getAbsolutePath() + " " + uuid,
			xpath.evaluate("//composite/file/@path", doc) + " " + xpath.evaluate("//layer/edit/@uuid", doc));
	}

	/** A video made by ffmpeg from the lavfi source (and the further input options) imported as an asset. */
	private List<AssetIdentifier> importVideo(String source, String... input) throws Exception
	{
		File video = new File(tmp.getRoot(), "video.mp4");
		List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", source));
		command.addAll(Arrays.asList(input));
		command.add(video.getPath());
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		return ImportedAssets.importAssets("stitch", 1, ".mp4", Files.readAllBytes(video.toPath()));
	}

	/** Stages the assets' content into a new directory of the video staging area; gives the sources argument of the first. */
	private static String stage(List<AssetIdentifier> ids, SecuritySession session) throws Exception
	{
		ManagedDirectory staging = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class)
			.createManagedDirectory(new ManagedDirectory("VIDEO_FILE_STAGING_AREA", null, "stitch-" + System.nanoTime()), session);
		DeployedServer.bean("ExportBean", ExportService.class).stageContentToDirectory(ids, Collections.singletonList(new ContentDataRequest()), staging, session);
		return "1|" + staging.getDirectoryName() + "/" + new File(staging.getFullyQualifiedPath()).list()[0];
	}

	private static void assertDelivered(File delivered) throws InterruptedException
	{
		for (int i = 0; i < 120 && !delivered.isFile(); i++)
		{
			Thread.sleep(500);
		}
		assertTrue(delivered + " not delivered", delivered.length() > 0);
	}

	private static void assertRefused(String messageId, String name, List<AssetIdentifier> ids, ExportRequest request, SecuritySession session) throws Exception
	{
		try
		{
			Deliveries.export(name, ids, request, session);
			fail("exported with the stitch transformer's arguments " + request.getExportJobTransformers().get(0).getArguments());
		}
		catch (BaseTeamsException e)
		{
			assertEquals(messageId, e.getMessageId());
		}
	}
}

/*
 * Three independent tests each fetch the bean and a session and import their own assets, so none
 * depends on another's state. Downloads go to fresh temporary directories. The assertions read the
 * returned files straight from the local disk, so they need the server to write to a file system
 * the test can reach.
 */
package com.eldanex.server.asset.content.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.interfaces.AssetContentService;
import com.eldanex.asset.content.services.AssetContentLoadRequest;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * AssetContentBean on the deployed server: the master content of two imported assets is written to a
 * download directory as the file that was imported; a file download without a directory is refused;
 * content retrieved onto a file that exists already is the asset's content;
 * the preview of an imported image turned 90 degrees counter-clockwise.
 */
public class AssetContentBeanRemoteTest
{
	@Test
	public void masterContentOfImportedAssetsIsDownloaded() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetContentService bean = DeployedServer.bean("AssetContentBean", AssetContentService.class);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("asset-content", 2);
		AssetContentLoadRequest request = new AssetContentLoadRequest();
		request.setLoadMasterContent(true);
		request.setRequestedFormat(ContentData.ContentDataSource.FILE);
		// At this point the request asks for file content but names no destination directory, so
		// the call must fail before it returns anything.
		try
		{
			bean.retrieveAssetContent(ids.get(0), request, new ContentDataRequest(), session);
			fail("file content was given without a destination directory");
		}
		catch (BaseTeamsException e)
		{
			// The check is on the message id rather than on the text, so it holds whatever wording
			// the message is given.
			assertEquals("message.error.common.required-parameter-not-set", e.getMessageId());
		}

		// A fresh temporary directory keeps each run's downloads apart, so the prefix check below
		// cannot be satisfied by an older file.
		File downloads = Files.createTempDirectory("asset-content").toFile();
		request.setDestinationDirectory(downloads);
		for (AssetIdentifier id : ids)
		{
			AssetContentInfo content = bean.retrieveAssetContent(id, request, new ContentDataRequest(), session);
			File file = content.getMasterContent().getFile();
			// The returned path must lie inside the requested directory; the path doubles as the
			// failure message.
			assertTrue(file.getPath(), file.getPath().startsWith(downloads.getPath()));
			// The assertion expects each imported file to hold "content of " followed by its name
			// without the .txt ending, for example "content of a" for a.txt.
			String name = file.getName().replace(".txt", "");
			assertEquals("content of " + name, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void contentRetrievedOntoAnExistingFileIsTheAssetsContent() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetContentService bean = DeployedServer.bean("AssetContentBean", AssetContentService.class);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("existing-file", 1);
		AssetContentLoadRequest request = new AssetContentLoadRequest();
		request.setLoadMasterContent(true);
		request.setRequestedFormat(ContentData.ContentDataSource.FILE);
		request.setDestinationDirectory(Files.createTempDirectory("existing-file").toFile());
		// This first download fixes the asset's real content, against which the second retrieval
		// is compared.
		ContentInfo master = bean.retrieveAssetContent(ids.get(0), request, new ContentDataRequest(), session).getMasterContent();
		// an earlier download of the content lies where it is retrieved to
		File earlier = new File(Files.createTempDirectory("existing-file").toFile(), master.getFile().getName());
		// The text "earlier" differs from the asset's content, so a retrieval that left the file
		// untouched would fail the comparison.
		Files.write(earlier.toPath(), "earlier".getBytes(StandardCharsets.UTF_8));
		File file = bean.retrieveContent(master.getId(), ContentData.ContentDataSource.FILE, new ContentDataRequest(), earlier, session)
				.getContentData().getFile();
		// Only contents are compared, so this holds whether the returned file is the overwritten
		// one or another path.
		assertEquals(new String(Files.readAllBytes(master.getFile().toPath()), StandardCharsets.UTF_8),
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void previewIsRotatedCounterClockwise() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetContentService bean = DeployedServer.bean("AssetContentBean", AssetContentService.class);
		// left half red, right half blue: turned counter-clockwise, the blue half is on top
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 100, 100);
		g.setColor(Color.BLUE);
		g.fillRect(100, 0, 100, 100);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// JPEG is lossy, which is why the colour checks below use a threshold of 128 instead of
		// exact values.
		ImageIO.write(image, "jpg", jpeg);
		// The same JPEG bytes become both the imported master and the preview below.
		List<AssetIdentifier> ids = ImportedAssets.importAssets("rotate", 1, ".jpg", jpeg.toByteArray());
		File previewFile = new File(Files.createTempDirectory("rotate").toFile(), "preview.jpg");
		Files.write(previewFile.toPath(), jpeg.toByteArray());
		ContentInfo previewInfo = new ContentInfo();
		previewInfo.setFile(previewFile);
		previewInfo.setMimeType("image/jpeg");
		previewInfo.setContentManagerId(new TeamsIdentifier("FILESYSTEM"));
		AssetService assets = DeployedServer.bean("AssetBean", AssetService.class);
		// The assets are locked around the replacement and unlocked right after, and only then is
		// the rotation called.
		assets.lockAssets(ids.toArray(new AssetIdentifier[0]), session);
		bean.replaceRenditionPreviewContent(ids.get(0), null, previewInfo, new ContentDataRequest(), session);
		assets.unlockAssets(ids.toArray(new AssetIdentifier[0]), session);

		// The test expects an empty collection from the rotation call.
		assertTrue(bean.rotateRenditionContent(ids, 90, false, true, session).isEmpty());

		RenditionLoadRequest load = new RenditionLoadRequest();
		load.setLoadPreview(true);
		load.setRequestedFormat(ContentData.ContentDataSource.FILE);
		load.setDestinationDirectory(Files.createTempDirectory("rotate").toFile());
		// The preview is downloaded after rotating, so its pixels show the effect of the call
		// above.
		File preview = bean.retrieveRenditionContent(ids.get(0), load, null, session).getPreviewContent().getFile();
		BufferedImage rotated = ImageIO.read(preview);
		// ImageIO.read returns null for bytes it cannot decode; the path is shown when that
		// happens.
		assertNotNull(preview.getPath(), rotated);
		assertTrue(rotated.getWidth() + "x" + rotated.getHeight(), rotated.getHeight() > rotated.getWidth());
		// In a 100 by 200 result, this samples (50, 50) in the upper half, and the line below
		// samples (50, 150) in the lower half; a counter-clockwise quarter turn moves the blue
		// right half to the top.
		Color top = new Color(rotated.getRGB(rotated.getWidth() / 2, rotated.getHeight() / 4));
		Color bottom = new Color(rotated.getRGB(rotated.getWidth() / 2, rotated.getHeight() * 3 / 4));
		assertTrue("top " + top, top.getBlue() > 128 && top.getRed() < 128);
		assertTrue("bottom " + bottom, bottom.getRed() > 128 && bottom.getBlue() < 128);
	}
}

package com.eldanex.server.tools.bulkgeneratefpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.AssetContentServices;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.tools.imageprocessing.GenerateAlternateImageHelper;
import com.eldanex.test.DeployedServer;

/**
 * The FPO generator, run from its main, refuses to run while IMAGE.FPO.FPO_GENERATION is not ON (its
 * shipped value), and with it ON logs in through the deployed server (scripts/start.sh), which
 * refuses the login without a licence. Its work after the login, tried with the internal session:
 * two imported JPEG assets are among the bitmaps without an FPO, and for each it downloads the
 * master, makes the watermarked FPO with its XMP (ImageMagick and the stand-ins under TEAMS_HOME/bin; the
 * FPO transformer's arguments map the asset's name into it), hands it to the server as the asset's FPO
 * rendition and unlocks the asset again. The server keeps the FPOs: a second run lists neither asset.
 */
public class BulkGenerateFPOTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fposOfTheImageAssetsAreGenerated() throws Exception
	{
		File config = tmp.newFolder("home", "config");
		Files.copy(new File(System.getenv("TEAMS_HOME"), "config/teams-client.properties").toPath(), new File(config, "teams-client.properties").toPath());
		Files.write(new File(config, "teams-preferences.properties").toPath(), "IMAGE.FPO.FPO_GENERATION=ON\n".getBytes(StandardCharsets.UTF_8));
		assertTrue(run(System.getenv("TEAMS_HOME")).contains("[message.error.common.invalid-configuration]"));
		assertTrue(run(config.getParent()).contains("[message.error.license.not.found]"));

		SecuritySession session = DeployedServer.session();
		AssetImportService importer = DeployedServer.bean("AssetImportBean", AssetImportService.class);
		ImportJob job = importer.createImportJob(session);
		List<ImportAsset> images = new ArrayList<ImportAsset>();
		for (int i = 0; i < 2; i++)
		{
			File file = new File(job.getRootContentDirectory(), "fpo" + i + ".jpg");
			assertEquals(0, new ProcessBuilder("convert", "-size", "64x48", "xc:blue", file.getPath()).start().waitFor());
			Asset asset = new Asset();
			asset.setName("fpo-" + System.nanoTime());
			asset.setContentType("BITMAP");
			asset.setMimeType("image/jpeg");
			asset.setMetadata(new MetadataCollection());
			ContentInfo content = new ContentInfo();
			content.setContentPath(file.getName());
			content.setMimeType("image/jpeg");
			asset.setMasterContentInfo(content);
			images.add(new ImportAsset("fpo" + i, asset));
		}
		job.setImportAssetList(images);
		List<AssetIdentifier> ids = new ArrayList<AssetIdentifier>();
		for (Object id : importer.performLegacyImportJob(job, session).getSuccessfulAssetIdMap().values())
			ids.add((AssetIdentifier) id);

		BulkGenerateFPO tool = new BulkGenerateFPO();
		set(tool, "_workingDirectory", tmp.newFolder("work"));
		GenerateAlternateImageHelper helper = new GenerateAlternateImageHelper();
		helper.init("", "image/jpeg", new TeamsIdentifier("FILESYSTEM"));
		set(tool, "_helper", helper);
		Method list = BulkGenerateFPO.class.getDeclaredMethod("getImageAssetsWithoutFPORenditions", SecuritySession.class);
		list.setAccessible(true);
		assertTrue(((List<?>) list.invoke(tool, session)).containsAll(ids));

		Method generate = BulkGenerateFPO.class.getDeclaredMethod("generateFPOForAsset", Asset.class, SecuritySession.class);
		generate.setAccessible(true);
		for (AssetIdentifier id : ids)
		{
			Asset asset = AssetServices.getInstance().retrieveAsset(id, new AssetDataLoadRequest(), session);
			generate.invoke(tool, asset, session);
			ContentInfo fpo = asset.getRenditionContent().getFPOContent();
			assertEquals("RENDITION", fpo.getContentKind());
			assertEquals("image/jpeg", fpo.getMimeType());
			assertFalse(AssetServices.getInstance().retrieveAsset(id, new AssetDataLoadRequest(), session).isLocked());
		}
		List<?> again = (List<?>) list.invoke(tool, session);
		for (AssetIdentifier id : ids)
			assertFalse(again.contains(id));

		RenditionLoadRequest load = new RenditionLoadRequest();
		load.setLoadFPO(true);
		load.setRequestedFormat(ContentData.ContentDataSource.FILE);
		load.setDestinationDirectory(tmp.newFolder("fpo"));
		File fpo = AssetContentServices.getInstance().retrieveRenditionContent(ids.get(0), load, null, session).getFPOContent().getFile();
		String xmp = new String(new ProcessBuilder("exiftool", "-b", "-xmp", fpo.getPath()).start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(xmp, xmp.contains("AssetName=\"" + AssetServices.getInstance().retrieveAsset(ids.get(0), new AssetDataLoadRequest(), session).getName() + "\""));
	}

	private static void set(BulkGenerateFPO tool, String name, Object value) throws Exception
	{
		Field field = BulkGenerateFPO.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(tool, value);
	}

	private static String run(String teamsHome) throws Exception
	{
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-DTEAMS_HOME=" + teamsHome, BulkGenerateFPO.class.getName(),
				"-user", "tsuper", "-password", "secret", "-dir", System.getProperty("java.io.tmpdir")).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}
}

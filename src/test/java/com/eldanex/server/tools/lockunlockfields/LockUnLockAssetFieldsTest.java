package com.eldanex.server.tools.lockunlockfields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.eldanex.test.Database.prepare;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.JDOMParseException;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.asset.metadata.services.AssetMetadataServices;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import evsara.admin.security.SecDbConnector;

/**
 * The field locking tool logs in through the deployed server (scripts/start.sh) before it reads its
 * file; without a licence the server refuses the login and the tool reports it. Its work after the
 * login, tried with the internal session through the calls it makes: the file, validated against
 * $TEAMS_HOME/data/LockUnlockUtility.dtd, names two imported assets with an unknown field (the element is skipped), then
 * the two and, last, an unknown id, a field to lock and one to unlock on both; a file whose field lacks its lock
 * attribute is refused by the DTD.
 */
public class LockUnLockAssetFieldsTest
{
	private static final String NAME = "ELDANEX.FIELD.ASSET NAME";

	private static final String DESCRIPTION = "ELDANEX.FIELD.ASSET DESCRIPTION";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fieldsOfTheFileAreLockedAndUnlocked() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetImportService importer = DeployedServer.bean("AssetImportBean", AssetImportService.class);
		ImportJob job = importer.createImportJob(session);
		List<ImportAsset> assets = new ArrayList<ImportAsset>();
		for (int i = 0; i < 2; i++)
		{
			File file = new File(job.getRootContentDirectory(), "lock" + i + ".txt");
			Files.write(file.toPath(), ("content " + i).getBytes(StandardCharsets.UTF_8));
			Asset asset = new Asset();
			asset.setName("lock-" + System.nanoTime());
			asset.setMetadata(new MetadataCollection());
			ContentInfo content = new ContentInfo();
			content.setContentPath(file.getName());
			asset.setMasterContentInfo(content);
			assets.add(new ImportAsset("lock" + i, asset));
		}
		job.setImportAssetList(assets);
		List<AssetIdentifier> ids = new ArrayList<AssetIdentifier>();
		for (Object id : importer.performLegacyImportJob(job, session).getSuccessfulAssetIdMap().values())
			ids.add((AssetIdentifier) id);
		AssetMetadataServices.getInstance().lockAssetMetadataFields(ids, Arrays.asList(new TeamsIdentifier(DESCRIPTION)), session);

		File xml = tmp.newFile("fields.xml");
		Files.write(xml.toPath(), ("<?xml version=\"1.0\"?>\n<!DOCTYPE assets SYSTEM \"LockUnlockUtility.dtd\">\n<assets><asset>"
				+ "<id>" + ids.get(0) + "</id><id>" + ids.get(1) + "</id><fields><field fid=\"NO.SUCH.FIELD\" lock=\"true\"/></fields></asset><asset>"
				+ "<id>" + ids.get(0) + "</id><id>" + ids.get(1) + "</id><id>no-such-asset</id><fields><field fid=\"" + NAME + "\" lock=\"true\"/>"
				+ "<field fid=\"" + DESCRIPTION + "\" lock=\"false\"/></fields></asset></assets>").getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream saved = System.err;
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try
		{
			new LockUnLockAssetFields().process("tsuper", "secret", xml.getPath());
		}
		finally
		{
			System.setErr(saved);
		}
		assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("[message.error.license.not.found]"));

		// the calls the tool makes after the login, on its file as it parses it
		for (Element assetElement : (List<Element>) parse(xml).getRootElement().getChildren("asset"))
		{
			List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
			AssetDataLoadRequest load = new AssetDataLoadRequest();
			load.setLoadMetadata(true);
			for (Element id : (List<Element>) assetElement.getChildren("id"))
			{
				// an unknown id is skipped, and the fields are looked up on the last valid id
				if (AssetServices.getInstance().retrieveAsset(new AssetIdentifier(id.getValue()), load, session) != null)
					assetIds.add(new AssetIdentifier(id.getValue()));
			}
			assertEquals(ids, assetIds);
			List<TeamsIdentifier> lock = new ArrayList<TeamsIdentifier>();
			List<TeamsIdentifier> unlock = new ArrayList<TeamsIdentifier>();
			boolean known = true;
			for (Element fields : (List<Element>) assetElement.getChildren("fields"))
			{
				for (Element field : (List<Element>) fields.getChildren("field"))
				{
					TeamsIdentifier fieldId = new TeamsIdentifier(field.getAttributeValue("fid"));
					// an unknown field (null) skips the element's locks and unlocks
					MetadataField found = AssetMetadataServices.getInstance().retrieveMetadataFieldForAsset(assetIds.get(assetIds.size() - 1), fieldId, session);
					if (found == null)
					{
						known = false;
						break;
					}
					assertEquals(fieldId, found.getId());
					("TRUE".equalsIgnoreCase(field.getAttributeValue("lock")) ? lock : unlock).add(fieldId);
				}
			}
			if (!known)
				continue;
			AssetMetadataServices.getInstance().lockAssetMetadataFields(assetIds, lock, session);
			AssetMetadataServices.getInstance().unlockAssetMetadataFields(assetIds, unlock, session);
		}

		Connection conn = new SecDbConnector().openSecDatabase();
		try
		{
			ResultSet rs = prepare(conn, "select UOI_ID, FIELD_ID from ASSET_METADATA_FIELD_LOCKS where UOI_ID in (?, ?) order by UOI_ID",
					ids.get(0).asString(), ids.get(1).asString()).executeQuery();
			List<String> locks = new ArrayList<String>();
			while (rs.next())
				locks.add(rs.getString(1) + " " + rs.getString(2));
			List<String> expected = Arrays.asList(ids.get(0) + " " + NAME, ids.get(1) + " " + NAME);
			expected.sort(null);
			assertEquals(expected, locks);
		}
		finally
		{
			conn.close();
		}

		Files.write(xml.toPath(), ("<?xml version=\"1.0\"?>\n<!DOCTYPE assets SYSTEM \"LockUnlockUtility.dtd\">\n<assets><asset>"
				+ "<id>" + ids.get(0) + "</id><fields><field fid=\"" + NAME + "\"/></fields></asset></assets>").getBytes(StandardCharsets.UTF_8));
		try
		{
			parse(xml);
			fail("a field without its lock attribute was accepted");
		}
		catch (JDOMParseException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("lock"));
		}
	}

	/** The tool's parser: validating, its DTD from $TEAMS_HOME/data whatever the file names. */
	private static Document parse(File xml) throws Exception
	{
		SAXBuilder builder = new SAXBuilder(true);
		builder.setEntityResolver(new LockUnLockUtilityDtdResolver());
		return builder.build(xml);
	}
}

/*
 * Helpers build each import locally. importAsset writes a text file into the job's working
 * directory and describes an asset pointing at it. runImport creates a job and runs one asset per
 * model id through performLegacyImportJob. readByModel and valueIn read metadata back by category
 * and field. Names and logins carry System.nanoTime(), so repeated runs against the same seeded
 * database do not collide in searches or lookups.
 */
package com.eldanex.server.asset.imprt.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.search.interfaces.AssetSearchService;
import com.eldanex.test.DeployedServer;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.interfaces.UserService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The deployed server on the seeded database (sql/postgresql/95-seed-models-fields.sql,
 * 96-seed-settings.sql): an import job gets its working directory in the seeded import working area
 * (CONTENT/CONFIG), and the import it starts creates assets with their content files under the
 * seeded models; a model id that no model has is refused. The metadata given with an import is
 * stored and read back under the categories of the asset's model, and a new user's participant
 * info under the participant model's (sql/postgresql/95-seed-models-fields.sql). The text file given
 * with an imported asset is stored as its content's full text (SetFullTextContentTask, OBJECT_STACKS of
 * 95-seed-object-stacks.sql) and read back with the asset; an empty text file is passed over.
 * Imported assets carry the default asset policy, which lets every user's group view them (a search with
 * the security filter finds them).
 */
public class AssetImportSeedRemoteTest
{
	/**
	 * These two field ids are both written by importAsset and read back by the tests.
	 */
	private static final TeamsIdentifier ASSET_NAME = new TeamsIdentifier("ELDANEX.FIELD.ASSET NAME");
	private static final TeamsIdentifier DESCRIPTION = new TeamsIdentifier("ELDANEX.FIELD.ASSET DESCRIPTION");

	/**
	 * Builds one import entry whose name is also its local reference id, so result maps keyed by
	 * that id can be matched back to it.
	 */
	private static ImportAsset importAsset(ImportJob job, String name, TeamsIdentifier modelId) throws Exception
	{
		// The file goes into the job's own working directory, and the content path below is only
		// the file name, relative to that directory.
		File file = new File(job.getRootContentDirectory(), name + ".txt");
		Files.write(file.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
		Asset asset = new Asset();
		asset.setName(name);
		asset.setMetadataModelId(modelId);
		MetadataCollection metadata = new MetadataCollection();
		// The read-back asset name comes from this field: for name "x" it is "named x", as the
		// first test's checks require.
		metadata.addMetadataElement(field(ASSET_NAME, "named " + name));
		metadata.addMetadataElement(field(DESCRIPTION, "described " + name));
		asset.setMetadata(metadata);
		ContentInfo content = new ContentInfo();
		content.setContentPath(file.getName());
		asset.setMasterContentInfo(content);
		return new ImportAsset(name, asset);
	}

	private static MetadataField field(TeamsIdentifier id, String value)
	{
		MetadataField field = new MetadataField(id);
		field.setValue(new MetadataValue(value));
		return field;
	}

	/** The assets with their metadata as the model of each groups it (RetrieveAssetsAndDataTask). */
	private static Asset[] readByModel(AssetIdentifier... ids) throws Exception
	{
		// Grouping by model places fields under categories, which is what valueIn searches.
		AssetDataLoadRequest request = new AssetDataLoadRequest();
		request.setLoadMetadata(true);
		request.setLoadMetadataByModel(true);
		return DeployedServer.bean("AssetBean", AssetService.class).retrieveAssets(new RetrieveAssetsCriteria(ids), request,
				DeployedServer.session());
	}

	/**
	 * Fails the test when the category or field is absent, and returns null when the field has no
	 * value, so a missing field and an empty one are told apart.
	 */
	private static String valueIn(Asset asset, String categoryId, TeamsIdentifier fieldId)
	{
		MetadataCategory category = (MetadataCategory) asset.getMetadata().findElementById(new TeamsIdentifier(categoryId));
		assertNotNull(categoryId + " of " + asset.getName(), category);
		MetadataField field = (MetadataField) category.findElementById(fieldId);
		assertNotNull(fieldId + " in " + categoryId, field);
		return field.getValue() == null ? null : field.getValue().getStringValue();
	}

	private static AssetImportResult runImport(String prefix, TeamsIdentifier... modelIds) throws Exception
	{
		AssetImportService service = DeployedServer.bean("AssetImportBean", AssetImportService.class);
		ImportJob job = service.createImportJob(DeployedServer.session());
		// Backslashes are turned into slashes so the same path check works on Windows paths; the
		// directory must also exist on disk.
		assertTrue("working directory " + job.getRootContentDirectory(),
				job.getRootContentDirectory().replace('\\', '/').contains("/data/cs/working_area/import/")
				&& new File(job.getRootContentDirectory()).isDirectory());
		List<ImportAsset> assets = new ArrayList<ImportAsset>();
		for (int i = 0; i < modelIds.length; i++)
		{
			// The format is prefix, clock, then index, for example "seed-import-123456-0", so
			// names differ within a run and across runs.
			assets.add(importAsset(job, prefix + "-" + System.nanoTime() + "-" + i, modelIds[i]));
		}
		job.setImportAssetList(assets);
		// The import runs synchronously, so the returned result already lists the created asset
		// ids.
		return service.performLegacyImportJob(job, DeployedServer.session());
	}

	@Test
	public void importCreatesAssetsWithTheirContentUnderTheSeededModels() throws Exception
	{
		// A null model id is allowed, so this imports one asset with no model set and one under
		// the project model.
		AssetImportResult result = runImport("seed-import", null, new TeamsIdentifier("ELDANEX.MODEL.PROJECT"));
		assertFalse(result.isJobFailed());
		assertEquals(0, result.getResultCode());
		assertEquals(2, result.getSuccessfulAssetIdMap().size());
		List<String> ids = new ArrayList<String>();
		// The map values are the created asset ids, keyed by local reference id.
		for (Object id : result.getSuccessfulAssetIdMap().values())
		{
			ids.add(id.toString());
		}
		// Two distinct ids show that two assets were created, not one reported twice.
		assertNotEquals(ids.get(0), ids.get(1));

		for (Asset asset : readByModel(new AssetIdentifier(ids.get(0)), new AssetIdentifier(ids.get(1))))
		{
			assertTrue(asset.getName(), asset.getName().startsWith("named seed-import-"));
			// Stripping "named " recovers the raw name: "named seed-import-9-0" becomes
			// "seed-import-9-0", and the description must then be "described seed-import-9-0".
			assertEquals("described " + asset.getName().substring("named ".length()),
					valueIn(asset, "ELDANEX.CATEGORY.ASSET INFO", DESCRIPTION));
			assertEquals(asset.getName(), valueIn(asset, "ELDANEX.CATEGORY.ASSET INFO", ASSET_NAME));
		}
	}

	@Test
	public void importedAssetsAreVisibleThroughTheDefaultPolicy() throws Exception
	{
		// The prefix is unique per run, so exactly the two assets imported here can match the
		// search below.
		String prefix = "seed-visible-" + System.nanoTime();
		assertEquals(2, runImport(prefix, null, null).getSuccessfulAssetIdMap().size());
		Search search = new Search();
		search.addCondition(new SearchScalarCondition(ASSET_NAME, SearchConstants.OPERATOR_ID__CHAR_CONTAINS, prefix));
		assertEquals(2, DeployedServer.bean("AssetSearchBean", AssetSearchService.class)
				.runAssetSearch(search, 100, true, DeployedServer.session()).getHitCount());
	}

	@Test
	public void aUsersParticipantInfoReadsBackUnderTheParticipantModel() throws Exception
	{
		// The remainder keeps at most nine digits, so the login is no longer than 17 characters.
		String login = "seedinfo" + (System.nanoTime() % 1000000000L);
		TeamsUser user = new TeamsUser();
		user.setLoginName(login);
		user.setName("Seed " + login);
		user.setFirstName("Seed");
		user.setLastName(login);
		user.setGroupId(1L);
		user.setDomainName("OTDS");
		user.setUserTypeId(new TeamsNumberIdentifier(2L));
		TeamsUser created = DeployedServer.bean("UserBean", UserService.class)
				.createEldanexUser(user, new ArrayList<Object>(), false, false, null, DeployedServer.session());
		// The participant is read as an asset through its id, with the same by-model grouping the
		// import tests use.
		Asset participant = readByModel(new AssetIdentifier(created.getParticipant().getUoiId()))[0];
		assertEquals(new TeamsIdentifier("ELDANEX.MODEL.PARTICIPANT"), participant.getMetadataModelId());
		String info = "ELDANEX.CATEGORY.PARTICIPANT INFO";
		assertEquals("Seed", valueIn(participant, info, new TeamsIdentifier("ELDANEX.FIELD.PARTICIPANT.FIRST NAME")));
		assertEquals(login, valueIn(participant, info, new TeamsIdentifier("ELDANEX.FIELD.PARTICIPANT.LAST NAME")));
		// The stored field holds the created user's id as a string, so the two are compared as
		// strings.
		assertEquals(created.getUserId().asString(),
				valueIn(participant, info, new TeamsIdentifier("ELDANEX.FIELD.PARTICIPANT.TEAMS USER ID")));
	}

	@Test
	public void theTextFilesOfImportedAssetsAreStoredAsTheirFullTextContent() throws Exception
	{
		AssetImportService service = DeployedServer.bean("AssetImportBean", AssetImportService.class);
		ImportJob job = service.createImportJob(DeployedServer.session());
		List<ImportAsset> assets = new ArrayList<ImportAsset>();
		for (int i = 0; i < 3; i++)
		{
			ImportAsset asset = importAsset(job, "seed-fulltext-" + System.nanoTime() + "-" + i, null);
			// The text file is named after the local reference id with a .text ending, next to the
			// .txt content file.
			File text = new File(job.getRootContentDirectory(), asset.getLocalReferenceId() + ".text");
			// The first two files get words and the third gets none, which checks that an empty
			// file stores no full text.
			Files.write(text.toPath(), (i < 2 ? "words of " + asset.getLocalReferenceId() : "").getBytes(StandardCharsets.UTF_8));
			asset.setTextContentFilePath(text.getName());
			assets.add(asset);
		}
		job.setImportAssetList(assets);
		AssetImportResult result = service.performLegacyImportJob(job, DeployedServer.session());
		assertFalse(result.isJobFailed());
		AssetIdentifier[] ids = new AssetIdentifier[assets.size()];
		for (int i = 0; i < ids.length; i++)
		{
			// The ids are looked up by local reference id, so ids[i] belongs to assets.get(i)
			// whatever order the map holds.
			ids[i] = new AssetIdentifier(result.getSuccessfulAssetIdMap().get(assets.get(i).getLocalReferenceId()).asString());
		}

		AssetDataLoadRequest request = new AssetDataLoadRequest();
		request.setLoadAssetContentInfo(true);
		request.setLoadAssetContentWithText(true);
		Asset[] read = DeployedServer.bean("AssetBean", AssetService.class).retrieveAssets(new RetrieveAssetsCriteria(ids), request,
				DeployedServer.session());
		for (int i = 0; i < ids.length; i++)
		{
			// This requires the assets to come back in the order they were asked for, which the
			// per-index comparison below relies on.
			assertEquals(ids[i], read[i].getAssetId());
			// The third, empty file must read back as null, not as an empty string.
			assertEquals(i < 2 ? "words of " + assets.get(i).getLocalReferenceId() : null,
					read[i].getAssetContentInfo().getMasterContent().getTextContent());
		}
	}

	@Test
	public void importOfAnAssetUnderAnUnknownModelIsRefused() throws Exception
	{
		// The refusal may come either as a failed job result or as an exception carrying the model
		// id, and both outcomes pass.
		try
		{
			AssetImportResult result = runImport("seed-badmodel", new TeamsIdentifier("ELDANEX.MODEL.NO SUCH MODEL"));
			assertTrue("an unknown model was accepted", result.isJobFailed());
		}
		catch (BaseTeamsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("has an model id set: ELDANEX.MODEL.NO SUCH MODEL"));
		}
	}
}

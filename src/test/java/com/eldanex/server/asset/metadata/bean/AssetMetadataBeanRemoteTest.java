/*
 * Imports two assets under a name made unique by the nanosecond clock in base 36 and checks the
 * model ids reported for the pair. It then locks both through AssetBean, saves one description
 * field to both and reads the text back from every returned collection. Last, it locks the field
 * on the first asset alone and expects a save for both assets to be refused with message
 * ComponentMsg131143.
 */
package com.eldanex.server.asset.metadata.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.metadata.interfaces.AssetMetadataService;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * AssetMetadataBean on the deployed server, on two imported assets: their model, a description saved
 * for both and read back (a UOIS column that the asset's own update leaves alone), and a save of a
 * field locked on one of them refused.
 */
public class AssetMetadataBeanRemoteTest
{
	/**
	 * The same identifier builds the field that is saved and picks that field back out of each
	 * retrieved collection.
	 */
	private static final TeamsIdentifier DESCRIPTION = new TeamsIdentifier("ELDANEX.FIELD.ASSET DESCRIPTION");

	@Test
	public void metadataIsSavedAndReadAndALockedFieldIsNotSaved() throws Exception
	{
		AssetMetadataService metadata = DeployedServer.bean("AssetMetadataBean", AssetMetadataService.class);
		// The base-36 nanosecond value makes asset names and description text differ between runs,
		// so a read cannot match text left by an earlier run.
		String unique = Long.toString(System.nanoTime(), 36);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("described-" + unique, 2);
		AssetIdentifier[] assets = ids.toArray(new AssetIdentifier[0]);
		// The expected list has one entry although two assets are asked about, so this holds only
		// if the bean returns a single model id for the pair.
		assertEquals(Arrays.asList(new TeamsIdentifier("ELDANEX.MODEL.DEFAULT")),
				metadata.retrieveMetadataModelIdsForAssets(new ArrayList<TeamsIdentifier>(ids), DeployedServer.session()));

		DeployedServer.bean("AssetBean", AssetService.class).lockAssets(assets, DeployedServer.session());
		metadata.saveMetadataForAssets(assets, new MetadataField[] {description("sunset at sea " + unique)}, DeployedServer.session());
		// Looping over every returned collection means each asset, not just one, must hold the
		// saved text.
		for (MetadataCollection collection : metadata.retrieveMetadataForAssets(assets, new TeamsIdentifier[] {DESCRIPTION}, null,
				DeployedServer.session()))
		{
			assertEquals("sunset at sea " + unique,
					((MetadataField) collection.findElementById(DESCRIPTION)).getValue().getStringValue());
		}

		// The field is locked on the first asset only, yet the next save names both assets, so a
		// lock on any one of them must make the whole call fail.
		metadata.lockAssetMetadataFields(Arrays.asList(ids.get(0)), Arrays.asList(DESCRIPTION), DeployedServer.session());
		try
		{
			metadata.saveMetadataForAssets(assets, new MetadataField[] {description("changed")}, DeployedServer.session());
			fail("a locked field was saved");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("ComponentMsg131143", e.getMessageId());
		}
	}

	/**
	 * Wraps the text in a MetadataValue on a field keyed by DESCRIPTION, the one shape both saves
	 * in the test use.
	 */
	private static MetadataField description(String text)
	{
		MetadataField field = new MetadataField(DESCRIPTION);
		field.setValue(new MetadataValue(text));
		return field;
	}
}

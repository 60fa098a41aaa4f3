/*
 * Seeds the settings cache under YOUTUBE/CONFIG and builds an asset of model MODEL.YT. The asset
 * holds a metadata table with a valued table field, followed by a plain field with its own value.
 * The test runs transformJobContent on that one asset and reads DESCRIPTION back from the XML
 * written into the working directory. The setting lists the table before the plain field, so a
 * description taken from the table shows that the search stops there.
 */
package com.eldanex.server.transformer.impl;

import static org.junit.Assert.assertEquals;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.TPrefJApi;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.server.transformer.TransformerAssetWrapper;

import java.io.File;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The YouTube delivery transformer writes each asset's title and description into YoutubeAssetProperties.xml,
 * taking them from the fields that the settings name for the asset's model, in their order (settings read
 * through the settings cache here, as the server keeps them).
 */
public class DelivertoYouTubeExportJobTransformerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Wraps one YOUTUBE/CONFIG setting as a cacheable string value and adds it to the settings
	 * cache; the value given may be null.
	 */
	private static void cache(String name, String value)
	{
		PrefData data = new PrefData("YOUTUBE", "CONFIG", name);
		data.setValue(value);
		data.setDataType(PrefData.PrefDataType.STRING);
		data.setCacheable(true);
		new TPrefJApi().addToCache(data);
	}

	@Test
	public void aTableFieldWithAValueEndsTheSearchOfTheModelsFields() throws Exception
	{
		// The five other title and description settings are cached with no value, which leaves the
		// model-field setting below as the only one with a value.
		for (String name : new String[] { "DEFAULT_YOUTUBE_ASSETS_TITLE", "DEFAULT_YOUTUBE_ASSETS_DESCRIPTION",
			"DEFAULT_FIELD_ID_YOUTUBE_ASSETS_TITLE", "DEFAULT_FIELD_ID_YOUTUBE_ASSETS_DESCRIPTION",
			"DEFAULT_MODEL_FIELD_ID_YOUTUBE_ASSETS_TITLE" })
		{
			cache(name, null);
		}
		// The value reads as a model id, a colon, then the field ids to try in order: F.NOTES
		// first, F.PLAIN second.
		cache("DEFAULT_MODEL_FIELD_ID_YOUTUBE_ASSETS_DESCRIPTION", "MODEL.YT:F.NOTES,F.PLAIN");
		MetadataTable notes = new MetadataTable(new TeamsIdentifier("F.NOTES"), "Notes");
		MetadataTableField note = new MetadataTableField(new TeamsIdentifier("F.NOTE"), "Note");
		note.setValues(new MetadataValue[] { new MetadataValue("from the table") });
		notes.addMetadataElement(note);
		MetadataField plain = new MetadataField(new TeamsIdentifier("F.PLAIN"), "Plain");
		plain.setValue(new MetadataValue("from the later field"));
		MetadataCollection metadata = new MetadataCollection();
		metadata.addMetadataElement(notes);
		metadata.addMetadataElement(plain);
		Asset asset = new Asset(new AssetIdentifier("yt-asset"));
		asset.setName("clip.mp4");
		// This id matches the part of the setting before the colon, so its field list applies to
		// this asset.
		asset.setMetadataModelId(new TeamsIdentifier("MODEL.YT"));
		asset.setMetadata(metadata);
		File workingDir = tmp.newFolder("work");

		// Only the asset list carries data; the other lists are empty and the remaining arguments
		// are null.
		new DelivertoYouTubeExportJobTransformer().transformJobContent(Collections.emptyList(),
			Collections.singletonList(new TransformerAssetWrapper(asset, null, null, null)), null, workingDir,
			Collections.emptyList(), null, null);

		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(workingDir, "YoutubeAssetProperties.xml"));
		assertEquals("from the table", xml.getElementsByTagName("DESCRIPTION").item(0).getTextContent());
	}
}

package com.weldero.server.reviewjob.collaborate;

import static org.junit.Assert.assertEquals;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetIdentifierArray;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import org.junit.Test;

/**
 * The asset ids of a Hightail upload message: AddAssetsToReviewJobTask writes them as XML, and
 * HightailCollaborateService.deliverAssets reads them back as an AssetIdentifierArray.
 */
public class HightailCollaborateServiceTest
{
	@Test
	public void assetIdsQueuedForUploadAreReadBackInOrder() throws Exception
	{
		AssetIdentifierArray queued = new AssetIdentifierArray();
		queued.setAssetIdentifiers(new AssetIdentifier[] { new AssetIdentifier("a1"), new AssetIdentifier("a2") });
		String xml = JaxbSerializationUtil.serializeObjectToString(queued);
		AssetIdentifierArray read = (AssetIdentifierArray) JaxbSerializationUtil.deserializeObjectFromString(xml, AssetIdentifierArray.class);
		assertEquals(2, read.getAssetIdentifiers().length);
		assertEquals("a2", read.getAssetIdentifiers()[1].asString());
	}
}

/*
 * Checks Asset's flags as its content and asset states change, and how BulkAssetResult keeps
 * successes and failures apart. It also checks that AssetIdMap finds an object put under an
 * AssetIdentifier through a TeamsIdentifier of the same value.
 */
package com.eldanex.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;

/**
 * The asset states the lock, delete and purge jobs test, and the failures a bulk result records.
 */
public class AssetStateTest
{
	@Test
	public void contentStateTellsDeletedSelectDeletedAndCheckedOut()
	{
		Asset asset = new Asset(new AssetIdentifier("A1"));
		asset.setContentState("NORMAL");
		assertTrue(asset.isContentEditable());
		// SEL_DEL counts as select-deleted but not deleted, and it makes content no longer
		// editable.
		asset.setContentState("SEL_DEL");
		assertTrue(asset.isSelectDeleted());
		assertFalse(asset.isDeleted());
		assertFalse(asset.isContentEditable());
		// LOCKED as a content state means checked out. Locked is set through the separate asset
		// state below.
		asset.setContentState("LOCKED");
		assertTrue(asset.isCheckedOut());
		assertFalse(asset.isContentEditable());
		asset.setAssetState("LOCKED");
		assertTrue(asset.isLocked());
	}

	@Test
	public void failedAssetIsRecordedWithItsException()
	{
		BulkAssetResult result = new BulkAssetResult();
		BaseTeamsException e = new BaseTeamsException("message.error", "failed");
		result.addFailedAsset(new AssetIdentifier("A2"), e);
		result.addSuccessfulAsset(new AssetIdentifier("A1"));
		// The successful asset is not counted among the failed objects.
		assertEquals(1, result.getFailedObjects().size());
		// The lookup uses a new identifier, so ids are matched by value.
		assertEquals(e, result.getExceptionForAssetId(new AssetIdentifier("A2")));
		assertEquals(new AssetIdentifier("A1"), result.getListOfSuccessfulAssetId().get(0));
	}

	@Test
	public void assetIdMapFindsObjectsByAnyIdWithTheSameValue()
	{
		AssetIdMap<String> map = new AssetIdMap<String>(2);
		map.putAssetIdAndAssociatedObject(new AssetIdentifier("A1"), "meta");
		assertEquals("meta", map.getAssociatedObjectForTeamsId(new TeamsIdentifier("A1")));
		assertEquals(1, map.getAssetIds().length);
	}
}

/*
 * Builds CollectionOperationResult objects by hand and checks how getResult derives a status from
 * what was recorded. Handled assets alone give PASSED, handled and failed together give PARTIAL,
 * and failed alone give ERROR. Further checks show that errors for the same asset or collection
 * merge into one entry holding several reasons. A descriptor's permission answers false until it
 * is set to true, and false again once it is set to false.
 */
package com.weldero.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.weldero.collection.security.CollectionAccessControlDescriptor;

import org.junit.Test;

/**
 * The outcome rules of collection operations (what RemoveAssetsFromAllCollectionsTask and
 * ProcessAssetSecurityUpdatesToAllCollectionsTask act on) and the permission checks of a collection descriptor.
 */
public class CollectionOperationResultTest {

	@Test
	public void operationWithoutErrorsPasses() {
		CollectionOperationResult result = new CollectionOperationResult();
		result.addValidAssetId(new AssetIdentifier("a1"));
		assertEquals(CollectionOperationResult.STATUS.PASSED, result.getResult());
	}

	@Test
	public void someFailedAndSomeHandledIsPartial() {
		CollectionOperationResult result = new CollectionOperationResult();
		result.addValidAssetId(new AssetIdentifier("a1"));
		// One valid asset (a1) and one failed asset (a2) together give PARTIAL; the valid asset
		// alone gives PASSED and the failure alone gives ERROR, as the tests around this one show.
		result.appendError(new AssetIdentifier("a2"), CollectionConstants.ERROR.DELETED_ASSET);
		assertEquals(CollectionOperationResult.STATUS.PARTIAL, result.getResult());
	}

	@Test
	public void reasonsOfOneAssetAreGatheredAndNothingHandledIsError() {
		CollectionOperationResult result = new CollectionOperationResult();
		// A second appendError for the same asset id adds a reason to the existing entry instead
		// of adding an entry. With no valid asset recorded, the status is ERROR.
		result.appendError(new AssetIdentifier("a2"), CollectionConstants.ERROR.DELETED_ASSET);
		result.appendError(new AssetIdentifier("a2"), CollectionConstants.ERROR.USER_NOT_ALLOWED);
		assertEquals(1, result.getErrorList().size());
		assertEquals(2, result.getErrorList().get(0).getReasons().size());
		assertEquals(CollectionOperationResult.STATUS.ERROR, result.getResult());
	}

	@Test
	public void collectionErrorIsListedOnceWithoutAssetId() {
		// CollectionBean.deleteCollectionById reads the failed collection from errorCollectionIdList.
		CollectionOperationResult result = new CollectionOperationResult();
		TeamsIdentifier collectionId = new TeamsIdentifier("17");
		// Two errors for collection 17 collapse into one entry in both the collection id list and
		// the error list. That entry has no asset id, and the failed collection is not counted
		// among the valid ones.
		result.appendCollectionError(collectionId, CollectionConstants.ERROR.OPERATION_NOT_ALLOWED);
		result.appendCollectionError(collectionId, CollectionConstants.ERROR.DATABASE_ERROR);
		assertEquals(1, result.getErrorCollectionIdList().size());
		assertEquals(1, result.getErrorList().size());
		assertNull(result.getErrorList().get(0).getAssetId());
		assertTrue(result.getValidCollectionList().isEmpty());
	}

	@Test
	public void permissionNeverSetOrWithdrawnIsNotGranted() {
		CollectionAccessControlDescriptor descriptor = new CollectionAccessControlDescriptor();
		// A permission never set counts as not granted, and a later false setting withdraws it
		// again, so a stored false does not count as granted.
		assertFalse(descriptor.hasPermission("text.collection.permission.AssetViewPermission"));
		descriptor.setPermission("text.collection.permission.AssetViewPermission", true);
		assertTrue(descriptor.hasPermission("text.collection.permission.AssetViewPermission"));
		descriptor.setPermission("text.collection.permission.AssetViewPermission", false);
		assertFalse(descriptor.hasPermission("text.collection.permission.AssetViewPermission"));
	}
}

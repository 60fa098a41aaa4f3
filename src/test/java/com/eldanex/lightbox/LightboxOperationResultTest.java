/*
 * Fills one LightboxOperationResult with three errors over two assets plus one valid asset, then
 * counts the errors, the reasons in the first error and the valid ids.
 */
package com.eldanex.lightbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.eldanex.asset.AssetIdentifier;

/**
 * The reasons a lightbox refuses an asset are kept together, one error per asset.
 */
public class LightboxOperationResultTest
{
	@Test
	public void reasonsForTheSameAssetShareOneError()
	{
		LightboxOperationResult result = new LightboxOperationResult();
		result.appendError(new AssetIdentifier("A1"), LightboxConstants.ERROR.ASSET_NOT_FOUND);
		result.appendError(new AssetIdentifier("A1"), LightboxConstants.ERROR.DELETED_ASSET);
		result.appendError(new AssetIdentifier("A2"), LightboxConstants.ERROR.EXISTING_ELEMENT);
		result.addValidAssetId(new AssetIdentifier("A3"));

		assertTrue(result.hasErrors());
		assertEquals(2, result.getErrorList().size());
		// Errors keep the order in which assets first failed, so the first entry is A1's and holds
		// both of its reasons.
		assertEquals(2, result.getErrorList().get(0).getReasons().size());
		assertEquals(1, result.getValidAssetIds().size());
	}
}

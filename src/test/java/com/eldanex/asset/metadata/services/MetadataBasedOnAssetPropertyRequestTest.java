package com.eldanex.asset.metadata.services;

import org.junit.Test;

/**
 * The asset property of a property-based metadata request must name a getter of Asset (read later by reflection).
 */
public class MetadataBasedOnAssetPropertyRequestTest {

	@Test(expected = NoSuchMethodException.class)
	public void propertyWithoutAnAssetGetterIsRefused() throws Exception {
		new MetadataBasedOnAssetPropertyRequest().setAssetPropertyName("noSuchProperty");
	}
}

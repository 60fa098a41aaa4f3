package com.eldanex.asset.metadata.services;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The asset property of a property-based metadata request must name a getter of Asset (read later by reflection).
 */
public class MetadataBasedOnAssetPropertyRequestTest {

	@Test
	public void propertyWithAnAssetGetterIsTaken() throws Exception {
		MetadataBasedOnAssetPropertyRequest request = new MetadataBasedOnAssetPropertyRequest();
		request.setAssetPropertyName("contentType");
		assertEquals("contentType", request.getAssetPropertyName());
	}

	@Test(expected = NoSuchMethodException.class)
	public void propertyWithoutAnAssetGetterIsRefused() throws Exception {
		new MetadataBasedOnAssetPropertyRequest().setAssetPropertyName("noSuchProperty");
	}
}

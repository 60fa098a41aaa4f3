package com.eldanex.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Which permissions an access control descriptor holds (the grant-all form the import job gives new assets).
 */
public class AccessControlDescriptorTest {

	@Test
	public void grantAllDescriptorHoldsEveryPermissionNotSetOtherwise() {
		AccessControlDescriptor acd = new AccessControlDescriptor(true);
		acd.setPermission("DELETE", false);
		assertTrue(acd.hasPermission("VIEW"));
		assertFalse(acd.hasPermission("DELETE"));
	}

	@Test
	public void plainDescriptorHoldsOnlyPermissionsGranted() {
		AccessControlDescriptor acd = new AccessControlDescriptor();
		acd.setPermission("VIEW", true);
		assertTrue(acd.hasPermission("VIEW"));
		assertFalse(acd.hasPermission("EDIT"));
	}
}

/*
 * Checks how RootIdentifier parses a TeamsIdentifier and what string it gives after setDetached.
 * It also checks that getRootMatrix and getRootIdentifier carry the tree id and the detached flag
 * into a TreeDescriptor and back out.
 */
package com.eldanex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Tests the id form of tree roots: tree id followed by N (the tree) or Y (its detached part).
 */
public class RootIdentifierTest {

	@Test
	public void parsesTheSuffixCaseInsensitively() {
		// A lowercase y suffix still counts as detached, and the parsed id equals the public
		// tree's orphans root.
		RootIdentifier r = new RootIdentifier(new TeamsIdentifier("ELDANEX.PUBLIC.TREEy"));
		assertEquals("ELDANEX.PUBLIC.TREE", r.getTreeId());
		assertTrue(r.isDetached());
		assertEquals(NestedTreeUtils.getPublicOrphans(), r);
	}

	@Test
	public void switchingToDetachedChangesTheId() {
		RootIdentifier r = new RootIdentifier("42", false);
		assertEquals("42N", r.asString());
		r.setDetached(true);
		assertEquals("42Y", r.asString());
		// equals takes the detached flag into account, so 42Y and 42N differ.
		assertFalse(r.equals(new RootIdentifier("42", false)));
	}

	@Test
	public void rootMatrixCarriesTheTreeOfTheRoot() {
		LinkMatrix m = NestedTreeUtils.getRootMatrix(new RootIdentifier("7", true));
		assertEquals(new TeamsIdentifier("7"), m.getTreeDescriptor().getTreeId());
		assertTrue(m.getTreeDescriptor().isDetached());
		assertEquals(new RootIdentifier("7", true), NestedTreeUtils.getRootIdentifier(m.getTreeDescriptor()));
	}
}

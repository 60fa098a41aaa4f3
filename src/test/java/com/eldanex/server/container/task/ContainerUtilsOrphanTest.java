/*
 * Checks ContainerUtils' orphan rules on inputs that need no storage: a root identifier judged by
 * its flag alone, and an empty id list.
 */
package com.eldanex.server.container.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eldanex.container.RootIdentifier;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The orphan-hierarchy checks that copy, insert and move refuse on (the cases decided without storage).
 */
public class ContainerUtilsOrphanTest {

	@Test
	public void detachedRootIsOrphanedAttachedRootIsNot() throws Exception {
		// The root's boolean flag alone settles the answer here, because both other arguments are
		// null: true counts as orphaned and false does not.
		assertTrue(ContainerUtils.isOrphanedContainer(new RootIdentifier("PUBLIC", true), null, null));
		assertFalse(ContainerUtils.isOrphanedContainer(new RootIdentifier("PUBLIC", false), null, null));
	}

	@Test
	public void noIdsGiveNoOrphans() throws Exception {
		// An empty id list yields an empty result even with every other argument null.
		assertTrue(ContainerUtils.getOrphansAssets(new ArrayList<RootIdentifier>(), null, null, null).isEmpty());
	}
}

/*
 * Three JUnit tests on plain objects that need no server. They check that AssetDeleteCriteria
 * turns its comma-separated value into asset ids, and that LockedAssetsCriteria.validate refuses a
 * mode whose value is unset. They also check that AssetIdMap matches AssetIdentifier and
 * TeamsIdentifier keys of equal value. The refusal checks share assertRefused, which passes only
 * when validate throws BaseTeamsException.
 */
package com.eldanex.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;

/**
 * The criteria of the deleted- and locked-asset admin lists and the asset id map the asset jobs pass
 * their data in.
 */
public class AssetCriteriaTest
{
	@Test
	public void deleteCriteriaSplitTheirValueIntoAssetIds()
	{
		AssetDeleteCriteria criteria = new AssetDeleteCriteria();
		criteria.setCriteria(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE.ASSET_IDS);
		// Spaces around the ids and the blank middle part must not reach the list: " A1, ,A2 " is
		// expected to yield exactly A1 and A2.
		criteria.setCriteriaValue(" A1, ,A2 ");
		assertEquals(Arrays.asList("A1", "A2"), criteria.getAssetIdList());
		// With no value set, the list is empty rather than null.
		assertTrue(new AssetDeleteCriteria().getAssetIdList().isEmpty());
	}

	@Test
	public void lockedAssetsCriteriaNeedTheValueTheirModeSelectsBy() throws BaseTeamsException
	{
		LockedAssetsCriteria criteria = new LockedAssetsCriteria();
		assertRefused(criteria);
		criteria.setCriteriaMode(LockedAssetsCriteria.CRITERIA_MODE.LOCK_OWNER);
		assertRefused(criteria);
		criteria.setLockOwner("jdoe");
		criteria.validate();
		criteria.setCriteriaMode(LockedAssetsCriteria.CRITERIA_MODE.ASSET_IDS);
		assertRefused(criteria);
		// An empty list already satisfies validate: the id list only has to be set, not filled.
		criteria.setAssetIds(Collections.<AssetIdentifier>emptyList());
		criteria.validate();
	}

	@Test
	public void anAssetIdMapFindsItsEntriesByAnyIdOfTheSameValue()
	{
		AssetIdMap<String> map = new AssetIdMap<String>();
		map.putTeamsIdAndAssociatedObject(new TeamsIdentifier("A1"), "one");
		// The entry was put under a TeamsIdentifier and is read back with an AssetIdentifier.
		assertEquals("one", map.getAssociatedObjectForAssetId(new AssetIdentifier("A1")));
		assertTrue(map.containsTeamsId(new TeamsIdentifier("A1")));
		assertTrue(map.getAssetIds()[0] instanceof AssetIdentifier);
	}

	private static void assertRefused(LockedAssetsCriteria criteria)
	{
		try
		{
			criteria.validate();
			// fail throws AssertionError, which the catch below does not take, so an accepted
			// criteria fails the test.
			fail("criteria without the value of their mode were accepted");
		}
		catch (BaseTeamsException expected)
		{
			// refused as it should be
		}
	}
}

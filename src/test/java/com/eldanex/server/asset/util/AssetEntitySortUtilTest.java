/*
 * Tests that AssetEntitySortUtil.sortMergedResults reorders a mutable list of AssetEntity in
 * place, by name or by content type, ascending or descending, and leaves the list alone for a
 * field it does not know. The two helpers build entities with only a name and a content type set
 * and read the names back, so each expectation is a list of names.
 */
package com.eldanex.server.asset.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.eldanex.asset.Asset;
import com.eldanex.server.asset.entity.AssetEntity;

/**
 * Sorting of merged asset lists by name, content type and direction.
 */
public class AssetEntitySortUtilTest
{
	/**
	 * The Asset is blank; only the name and content type matter to the sort.
	 */
	private static AssetEntity entity(String name, String contentType)
	{
		AssetEntity e = new AssetEntity(new Asset());
		e.setName(name);
		e.setContentType(contentType);
		return e;
	}

	private static List<String> names(List<AssetEntity> list)
	{
		List<String> out = new ArrayList<String>();
		for (AssetEntity e : list)
		{
			out.add(e.getName());
		}
		return out;
	}

	@Test
	public void sortsByNameIgnoringCaseWithNullsFirst()
	{
		// The list is copied into an ArrayList because the sort works in place on the list it is
		// given; "Alpha" sorts before "beta" only because case is ignored, and the null name comes
		// first.
		List<AssetEntity> list = new ArrayList<AssetEntity>(Arrays.asList(entity("beta", null), entity(null, null), entity("Alpha", null)));
		AssetEntitySortUtil.sortMergedResults(list, AssetEntitySortUtil.ASSET_NAME, true);
		assertEquals(Arrays.asList(null, "Alpha", "beta"), names(list));
	}

	@Test
	public void descendingReversesTheSortSoNullsComeLast()
	{
		// Ascending by content type would give b (null), c (BITMAP), a (VIDEO); descending
		// reverses that to a, c, b.
		List<AssetEntity> list = new ArrayList<AssetEntity>(Arrays.asList(entity("a", "VIDEO"), entity("b", null), entity("c", "BITMAP")));
		AssetEntitySortUtil.sortMergedResults(list, AssetEntitySortUtil.ASSET_CONTENT_TYPE, false);
		assertEquals(Arrays.asList("a", "c", "b"), names(list));
	}

	@Test
	public void unknownFieldKeepsTheInputOrder()
	{
		// "size" is not one of the field constants, so nothing moves.
		List<AssetEntity> list = new ArrayList<AssetEntity>(Arrays.asList(entity("b", null), entity("a", null)));
		AssetEntitySortUtil.sortMergedResults(list, "size", true);
		assertEquals(Arrays.asList("b", "a"), names(list));
	}
}

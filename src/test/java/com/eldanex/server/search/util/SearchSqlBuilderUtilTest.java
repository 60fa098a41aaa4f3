/*
 * Checks the from clause built when two tables are outer-joined to the core asset id.
 */
package com.eldanex.server.search.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The from list that SearchSqlBuilderUtil builds for tables joined to the core asset id.
 */
public class SearchSqlBuilderUtilTest
{
	@Test
	public void tablesOuterJoinedToTheCoreAssetIdAreLeftOuterJoins()
	{
		SearchSqlBuilderUtil sql = new SearchSqlBuilderUtil();
		// Each call returns the alias it gave the table, and the expected string reuses those
		// aliases.
		String first = sql.addFromTableJoinToCoreAssetId("first_values", true);
		String second = sql.addFromTableJoinToCoreAssetId("second_values", true);

		assertEquals("uois t0 LEFT OUTER JOIN first_values " + first + " ON t0.uoi_id = " + first + ".uoi_id"
				+ " LEFT OUTER JOIN second_values " + second + " ON t0.uoi_id = " + second + ".uoi_id", sql.getFromPart());
		// The outer joins land in the from part, so the join part stays empty.
		assertEquals("", sql.getJoinPart());
	}
}

package com.eldanex.server.metadata.util;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.sql.SqlStatementData;

/**
 * The asset id condition of the metadata statements (MetadataSqlBuilderUtil, 001_com): ids are bound
 * as parameters from position 1 in id order, one id as "= ?", more as IN lists of at most 1000.
 */
public class MetadataSqlBuilderUtilTest {

	private static AssetIdentifier[] ids(int n) {
		AssetIdentifier[] ids = new AssetIdentifier[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new AssetIdentifier("A" + (i + 1));
		}
		return ids;
	}

	@Test
	public void deleteOfOneAssetBindsItsIdOnce() {
		SqlStatementData sql = MetadataSqlBuilderUtil.buildDeleteRowsFromTableSql("MD_TABLE", ids(1));
		assertEquals("delete from MD_TABLE where UOI_ID = ?", sql.getSql());
		Map binds = sql.getObjectToBoundVariableIndexMap();
		assertEquals(1, binds.size());
		assertEquals("A1", binds.get(1));
	}

	@Test
	public void moreThanThousandIdsAreSplitIntoInListsJoinedWithOr() {
		SqlStatementData sql = MetadataSqlBuilderUtil.buildDeleteRowsFromTableSql("MD_TABLE", ids(2500));
		String where = sql.getSql().substring(sql.getSql().indexOf(" where ") + 7);
		assertEquals(3, where.split(" OR ").length);
		assertEquals(2500, where.length() - where.replace("?", "").length());
		Map binds = sql.getObjectToBoundVariableIndexMap();
		assertEquals(2500, binds.size());
		assertEquals("A1", binds.get(1));
		assertEquals("A1001", binds.get(1001));
		assertEquals("A2500", binds.get(2500));
	}
}

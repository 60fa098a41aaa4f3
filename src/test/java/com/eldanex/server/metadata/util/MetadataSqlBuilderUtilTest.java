/*
 * Tests the text of the statements MetadataSqlBuilderUtil builds and the bind map that comes with
 * them, which maps each parameter position to its bound value. The ids helper numbers its assets
 * so that asset Ak is expected at position k. The column and sortBy helpers make table fields and
 * sort criteria keyed by field id.
 */
package com.eldanex.server.metadata.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.sql.SqlStatementData;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataTableFieldSortCriteria;

/**
 * The asset id condition of the metadata statements (MetadataSqlBuilderUtil, 001_com): ids are bound
 * as parameters from position 1 in id order, one id as "= ?", more as IN lists of at most 1000;
 * and the order of tabular rows: asset, then SEQ_NUM where the table has it, then each sort criterion.
 */
public class MetadataSqlBuilderUtilTest {

	/**
	 * Ids start at A1, not A0, so the id of the k-th asset and its 1-based bind position match.
	 */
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
		// A single id gives an equality condition with no IN list.
		assertEquals("delete from MD_TABLE where UOI_ID = ?", sql.getSql());
		Map binds = sql.getObjectToBoundVariableIndexMap();
		assertEquals(1, binds.size());
		assertEquals("A1", binds.get(1));
	}

	@Test
	public void moreThanThousandIdsAreSplitIntoInListsJoinedWithOr() {
		SqlStatementData sql = MetadataSqlBuilderUtil.buildDeleteRowsFromTableSql("MD_TABLE", ids(2500));
		// Takes the text after " where ", which is 7 characters long, to count the OR terms and
		// placeholders.
		String where = sql.getSql().substring(sql.getSql().indexOf(" where ") + 7);
		// 2500 ids in lists of at most 1000 split as 1000 + 1000 + 500, giving 3 IN lists.
		assertEquals(3, where.split(" OR ").length);
		// The placeholders are counted as the length lost by removing every "?": one per id.
		assertEquals(2500, where.length() - where.replace("?", "").length());
		Map binds = sql.getObjectToBoundVariableIndexMap();
		assertEquals(2500, binds.size());
		assertEquals("A1", binds.get(1));
		// Position 1001 is the first id of the second list, so numbering carries on across the
		// lists.
		assertEquals("A1001", binds.get(1001));
		assertEquals("A2500", binds.get(2500));
	}

	private static MetadataTableField column(String id, String columnName) {
		MetadataTableField f = new MetadataTableField(new TeamsIdentifier(id));
		f.setColumnName(columnName);
		return f;
	}

	private static MetadataTableFieldSortCriteria sortBy(String fieldId, boolean ascending) {
		MetadataTableFieldSortCriteria criteria = new MetadataTableFieldSortCriteria();
		criteria.setMetadataTableFieldId(new TeamsIdentifier(fieldId));
		criteria.setAscendingSort(ascending);
		return criteria;
	}

	@Test
	public void tabularRowsAreOrderedByAssetSequenceThenEachSortCriterion() throws BaseTeamsException {
		// F2 descending comes before F1 ascending. The expected ORDER BY follows this array, not
		// the order of the field list.
		MetadataTableFieldSortCriteria[] sort = { sortBy("F2", false), sortBy("F1", true) };
		SqlStatementData sql = MetadataSqlBuilderUtil.buildTabularMetadataRetrievalSql("MD_ROWS",
				Arrays.asList(column("F1", "CITY"), column("F2", "YEAR")), ids(2), sort, true);
		// The select lists the fields in the given field order (CITY, YEAR). The final true
		// argument adds T.SEQ_NUM after the asset id in the ORDER BY.
		assertEquals("select U.UOI_ID,T.CITY,T.YEAR\nfrom UOIS U,MD_ROWS T\nwhere U.UOI_ID = T.UOI_ID\nAND ( U.UOI_ID in (?,?) )"
				+ "\norder by U.UOI_ID, T.SEQ_NUM,T.YEAR desc,T.CITY asc", sql.getSql());
		assertEquals(new TeamsIdentifier("F2"), sql.getResultSetIndexArray()[1]);
	}

	@Test(expected = BaseTeamsException.class)
	public void tabularRetrievalRefusesAnInvalidColumnName() throws BaseTeamsException {
		// A column name containing a semicolon is expected to be refused with an exception.
		MetadataSqlBuilderUtil.buildTabularMetadataRetrievalSql("MD_ROWS",
				Arrays.asList(column("F1", "CITY; drop table UOIS")), ids(1), null, false);
	}
}

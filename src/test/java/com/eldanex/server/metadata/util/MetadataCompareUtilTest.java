package com.eldanex.server.metadata.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;

/**
 * When two table fields count as holding the same rows (MetadataCompareUtil, 001_com): same row
 * count, same number of empty rows, and every value of the first found in the second.
 */
public class MetadataCompareUtilTest {

	private static MetadataTableField column(String... values) {
		MetadataTableField f = new MetadataTableField(new TeamsIdentifier("COL"));
		for (String v : values) {
			f.addValue(v == null ? null : new MetadataValue(v));
		}
		return f;
	}

	@Test
	public void sameValuesInAnotherOrderMatch() {
		assertTrue(MetadataCompareUtil.getInstance().metadataTablesMatch(column("a", "b", null), column(null, "b", "a")));
	}

	@Test
	public void differentRowCountsDiffer() {
		assertFalse(MetadataCompareUtil.getInstance().metadataTablesMatch(column("a"), column("a", "a")));
	}

	@Test
	public void differentNumbersOfEmptyRowsDiffer() {
		assertFalse(MetadataCompareUtil.getInstance().metadataTablesMatch(column("a", null), column("a", "b")));
	}

	@Test
	public void aValueMissingFromTheSecondDiffers() {
		assertFalse(MetadataCompareUtil.getInstance().metadataTablesMatch(column("a", "c"), column("a", "b")));
	}
}

package com.eldanex.metadata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Which database column types a field of each metadata data type may be stored in (the check the
 * metadata configuration validation makes).
 */
public class MetadataConstantsTest {

	@Test
	public void columnTypesOfEachDatabaseMatch() {
		assertTrue(MetadataConstants.isCharacterDatabaseType("character varying"));
		assertTrue(MetadataConstants.isCharacterDatabaseType("VARCHAR2"));
		assertTrue(MetadataConstants.isNumericDatabaseType("numeric"));
		assertTrue(MetadataConstants.isDateDatabaseType("timestamp without time zone"));
		assertTrue(MetadataConstants.isBlobDatabaseType("bytea"));
		assertFalse(MetadataConstants.isNumericDatabaseType("VARCHAR"));
		assertFalse(MetadataConstants.isDateDatabaseType(null));
	}

	@Test
	public void unboundedVarcharCountsAsLargeText() {
		assertTrue(MetadataConstants.isClobDatabaseType("text", 0));
		assertTrue(MetadataConstants.isClobDatabaseType("NVARCHAR", -1));
		assertFalse(MetadataConstants.isClobDatabaseType("NVARCHAR", 255));
	}
}

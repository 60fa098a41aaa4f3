/*
 * Checks how convertFieldname builds a dynamic Solr field name from a field id, a data type, a bit
 * set of traits and a field kind. It also checks that an unsupported type is refused, and that
 * serverIndex gives the same server for the same key and keeps a negative key in range.
 */
package com.eldanex.solr;

import static org.junit.Assert.assertEquals;

import java.util.BitSet;

import org.junit.Test;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Tests the names of the dynamic Solr fields of metadata fields.
 */
public class SolrUtilsTest {

	@Test
	public void nameCarriesTypeTraitsAndKind() {
		BitSet traits = new BitSet();
		traits.set(1);
		traits.set(5);
		// The dots of the id become underscores, and the CHAR type, bits 1 and 5 and the sort kind
		// give the rest of the expected name.
		assertEquals("ELDANEX_FIELD_NAME_cdh_sort",
				SolrUtils.convertFieldname(new TeamsIdentifier("ELDANEX.FIELD.NAME"), "CHAR", traits, SolrConstants.SORT_DYN_FIELD));
		assertEquals("F1_t_text", SolrUtils.convertFieldname(new TeamsIdentifier("F1"), "DATE", new BitSet(), SolrConstants.INDEX_DYN_FIELD));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unsupportedDataTypeIsRefused() {
		SolrUtils.convertFieldname(new TeamsIdentifier("F"), "BLOB", new BitSet(), SolrConstants.INDEX_DYN_FIELD);
	}

	@Test
	public void sessionsStayOnOneServer() {
		assertEquals(SolrServerWrapper.serverIndex(7, 3), SolrServerWrapper.serverIndex(7, 3));
		// A key of -1 over 3 servers gives 2, so a negative key wraps into 0..2 instead of giving
		// a negative index.
		assertEquals(2, SolrServerWrapper.serverIndex(-1, 3));
	}
}

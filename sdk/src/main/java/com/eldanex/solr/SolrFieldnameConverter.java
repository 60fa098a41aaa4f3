package com.eldanex.solr;

import java.util.BitSet;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Builds the names of the dynamic Solr fields of metadata fields (the older name of {@link SolrUtils}).
 */
public class SolrFieldnameConverter {

	private SolrFieldnameConverter() {
	}

	/** Returns the dynamic Solr field name of a metadata field. */
	public static String convertFieldname(TeamsIdentifier fieldId, String dataType, BitSet fieldTraits, SolrConstants.DYN_FIELD_TYPE dynamicFieldType) {
		return SolrUtils.convertFieldname(fieldId, dataType, fieldTraits, dynamicFieldType);
	}
}

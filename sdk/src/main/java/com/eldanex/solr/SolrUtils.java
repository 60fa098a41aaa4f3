package com.eldanex.solr;

import java.util.BitSet;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Builds the names of the dynamic Solr fields that metadata fields are indexed into.
 * <p>
 * A name is the field id with every character other than a letter or digit replaced by '_', then a
 * data type code, the trait letters of the field and the suffix of the dynamic field kind, e.g.
 * "ELDANEX_FIELD_NAME_c_text". Traits: bit 1 domained ("d"), bit 3 searched with the content ("s"),
 * bit 4 restricted ("r"), bit 5 cascading ("h").
 */
public class SolrUtils {

	private SolrUtils() {
	}

	/** Returns the dynamic Solr field name of a metadata field. */
	public static String convertFieldname(TeamsIdentifier fieldId, String dataType, BitSet fieldTraits, SolrConstants.DYN_FIELD_TYPE dynamicFieldType) {
		if (fieldId == null || fieldId.asString() == null)
			throw new IllegalArgumentException("A field id is needed");
		StringBuilder b = new StringBuilder();
		for (char c : fieldId.asString().toCharArray())
			b.append(Character.isLetterOrDigit(c) ? c : '_');
		b.append('_').append(dataTypeCode(dataType));
		if (fieldTraits != null) {
			if (fieldTraits.get(1))
				b.append('d');
			if (fieldTraits.get(3))
				b.append('s');
			if (fieldTraits.get(4))
				b.append('r');
			if (fieldTraits.get(5))
				b.append('h');
		}
		b.append(dynamicFieldType.getSuffix());
		return b.toString();
	}

	private static String dataTypeCode(String dataType) {
		if (dataType == null)
			return "c";
		String t = dataType.toUpperCase();
		if (t.startsWith("CHAR") || t.startsWith("VARCHAR") || t.equals("CLOB"))
			return "c";
		if (t.startsWith("NUMBER") || t.equals("INTEGER") || t.equals("LONG") || t.equals("DECIMAL") || t.equals("FLOAT") || t.equals("DOUBLE"))
			return "n";
		if (t.startsWith("DATE") || t.startsWith("TIMESTAMP"))
			return "t";
		throw new IllegalArgumentException("Data type not supported by the Solr search: " + dataType);
	}
}

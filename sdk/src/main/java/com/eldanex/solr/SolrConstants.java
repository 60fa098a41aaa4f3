package com.eldanex.solr;

/**
 * Constants of the Solr search: the setting naming the Solr server and the kinds of dynamic field.
 */
public class SolrConstants {

	/** System property (or teams-client.properties key) naming the Solr core URL(s), comma separated. */
	public static final String SEARCH_SVR = "teams.solr.url";

	/** Fields every Solr document of an asset carries. */
	public static final String[] REQUIRED_FIELDS = { "id", "uoi_id", "content_type", "model_id" };

	/** The kinds of dynamic Solr field a metadata field is indexed into. */
	public enum DYN_FIELD_TYPE {
		/** the searchable (index) field */
		INDEX("_text"),
		/** the flag telling that the field is empty */
		ISEMPTY("_empty"),
		/** the sort field */
		SORT("_sort"),
		/** the stored field that facets are counted on */
		FACET("_facet");

		private final String suffix;

		private DYN_FIELD_TYPE(String suffix) {
			this.suffix = suffix;
		}

		/** Returns the suffix of the dynamic field names of this kind. */
		public String getSuffix() {
			return suffix;
		}
	}

	public static final DYN_FIELD_TYPE INDEX_DYN_FIELD = DYN_FIELD_TYPE.INDEX;
	public static final DYN_FIELD_TYPE ISEMPTY_DYN_FIELD = DYN_FIELD_TYPE.ISEMPTY;
	public static final DYN_FIELD_TYPE SORT_DYN_FIELD = DYN_FIELD_TYPE.SORT;
	public static final DYN_FIELD_TYPE FACET_DYN_FIELD = DYN_FIELD_TYPE.FACET;
}

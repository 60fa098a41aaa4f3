package com.eldanex.solr;



/**
 * Builds the names of the dynamic Solr fields of metadata fields (the older name of {@link SolrUtils}).
 */
public class SolrFieldnameConverter {

	private SolrFieldnameConverter() {
	}
}

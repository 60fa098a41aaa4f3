package com.eldanex.search;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Constants of the search service: search plug-ins, comparison operators, full text scopes and options.
 */
public class SearchConstants {

	/** No limit on the number of hits. */
	public static final int UNLIMITED_MAX_HITS = -1;

	/** The plug-in that searches the database through the search tables. */
	public static final TeamsIdentifier DATABASE_SEARCH_PLUGIN_ID = new TeamsIdentifier("ELDANEX.PLUGIN.SEARCH.DATABASE");
	/** The plug-in that searches through Solr. */
	public static final TeamsIdentifier SOLR_SEARCH_PLUGIN_ID = new TeamsIdentifier("ELDANEX.PLUGIN.SEARCH.SOLR");
	/** The legacy database search plug-in. */
	public static final TeamsIdentifier LEGACY_SEARCH_PLUGIN_ID = new TeamsIdentifier("ELDANEX.PLUGIN.SEARCH.LEGACY");

	/** Creation type of searches built in the advanced search. */
	public static final TeamsIdentifier SEARCH_CREATION_TYPE_ADVANCED = new TeamsIdentifier("ELDANEX.SEARCH.CREATION.ADVANCED");

	/** Keywords are matched in the properties and the content. */
	public static final TeamsIdentifier FULLTEXT_SCOPE_PROPERTIES_AND_CONTENT = new TeamsIdentifier("1");
	/** Keywords are matched in the content of document files only. */
	public static final TeamsIdentifier FULLTEXT_SCOPE_DOCUMENT_FILE_CONTENT = new TeamsIdentifier("2");

	public static final TeamsIdentifier OPERATOR_ID__CHAR_IS = new TeamsIdentifier("ELDANEX.OPERATOR.CHAR.IS");
	public static final TeamsIdentifier OPERATOR_ID__CHAR_IS_NOT = new TeamsIdentifier("ELDANEX.OPERATOR.CHAR.IS NOT");
	public static final TeamsIdentifier OPERATOR_ID__CHAR_CONTAINS = new TeamsIdentifier("ELDANEX.OPERATOR.CHAR.CONTAINS");
	public static final TeamsIdentifier OPERATOR_ID__CHAR_DOES_NOT_CONTAIN = new TeamsIdentifier("ELDANEX.OPERATOR.CHAR.DOES NOT CONTAIN");
	public static final TeamsIdentifier OPERATOR_ID__CHAR_IS_EMPTY = new TeamsIdentifier("ELDANEX.OPERATOR.CHAR.IS EMPTY");
	public static final TeamsIdentifier OPERATOR_ID__CHAR_IS_NOT_EMPTY = new TeamsIdentifier("ELDANEX.OPERATOR.CHAR.IS NOT EMPTY");
	public static final TeamsIdentifier OPERATOR_ID__CHAR_IS_NOT_LIKE = new TeamsIdentifier("ELDANEX.OPERATOR.CHAR.IS NOT LIKE");
	public static final TeamsIdentifier OPERATOR_ID__DATE_IS = new TeamsIdentifier("ELDANEX.OPERATOR.DATE.IS");
	public static final TeamsIdentifier OPERATOR_ID__DATE_IS_BETWEEN = new TeamsIdentifier("ELDANEX.OPERATOR.DATE.IS BETWEEN");
	public static final TeamsIdentifier OPERATOR_ID__DATE_IS_TODAY = new TeamsIdentifier("ELDANEX.OPERATOR.DATE.IS TODAY");
	public static final TeamsIdentifier OPERATOR_ID__NUMBER_IS = new TeamsIdentifier("ELDANEX.OPERATOR.NUMBER.IS");
	public static final TeamsIdentifier OPERATOR_ID__NUMBER_IS_NOT = new TeamsIdentifier("ELDANEX.OPERATOR.NUMBER.IS NOT");
	public static final TeamsIdentifier OPERATOR_ID__NUMBER_IS_AT_LEAST = new TeamsIdentifier("ELDANEX.OPERATOR.NUMBER.IS AT LEAST");
	public static final TeamsIdentifier OPERATOR_ID__NUMBER_IS_BETWEEN = new TeamsIdentifier("ELDANEX.OPERATOR.NUMBER.IS BETWEEN");
	public static final TeamsIdentifier OPERATOR_ID__NUMBER_IS_EMPTY = new TeamsIdentifier("ELDANEX.OPERATOR.NUMBER.IS EMPTY");

	/**
	 * The kinds of object a search may be run for; each has one bit so that a set of them is stored
	 * as a mask.
	 */
	public enum CONTEXT_TYPE {
		ASSET(1), CONTAINER(2), USER(4);

		private final int typeValue;

		private CONTEXT_TYPE(int typeValue) {
			this.typeValue = typeValue;
		}

		/** Returns the bit of this context. */
		public int getTypeValue() {
			return typeValue;
		}
	}

	/** How much of a saved search is loaded. */
	public enum SaveSearchRetrievalType {
		BASE, SORT_CONDITIONS, FULL
	}
}

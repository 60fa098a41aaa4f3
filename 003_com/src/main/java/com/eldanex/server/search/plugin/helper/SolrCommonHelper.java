package com.eldanex.server.search.plugin.helper;

import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.search.SearchSortField;
import com.eldanex.search.SearchTabularCondition;
import com.eldanex.search.SearchTabularFieldCondition;
import com.eldanex.search.facet.FacetConfiguration;
import com.eldanex.search.facet.FacetFieldRequest;
import com.eldanex.search.facet.FacetFieldRestriction;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.solr.SolrConstants;
import com.eldanex.solr.SolrFieldnameConverter;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SolrCommonHelper
{

	private static final Log log = LogFactory.getLog(SolrCommonHelper.class);

	/**
	 * SOLR supports 2 types of ranges: inclusive and exclusive
	 */
	public enum RANGE_TYPE
	{
		INCLUSIVE, EXCLUSIVE
	};

	/**
	 * Utility class - no instantiation
	 */
	private SolrCommonHelper()
	{
	}

	/**
	 * Returns a set of MetadataFieldIds found in the list of SearchConditions
	 * that this Search contains
	 */
	public static Set<TeamsIdentifier> getMetadataFieldIdsForSearchConditions(Search search) throws BaseTeamsException
	{
		// A set, so a field id named by several conditions appears once; the result is empty,
		// never null, when there are no conditions.
		Set<TeamsIdentifier> metadataFieldIdSet = new HashSet<TeamsIdentifier>();

		// Process user search conditions first
		List<SearchCondition> userSuppliedConditionList = search.getConditionList();

		if (userSuppliedConditionList != null)
		{
			for (SearchCondition condition : userSuppliedConditionList)
			{
				// Single field search
				if (condition instanceof SearchMetadataCondition)
				{
					SearchMetadataCondition searchMetadataCondition = (SearchMetadataCondition) condition;
					// A null field id anywhere aborts the whole collection with an exception
					// rather than being skipped.
					metadataFieldIdSet.add(validateFieldIdNotNull(searchMetadataCondition.getMetadataFieldId()));
				}

				// Tabular
				if (condition instanceof SearchTabularCondition)
				{
					SearchTabularCondition searchTabularCondition = (SearchTabularCondition) condition;

					List<SearchTabularFieldCondition> tabularFieldConditionList = searchTabularCondition.getTabularFieldList();

					if (tabularFieldConditionList != null)
					{
						for (SearchTabularFieldCondition tabularFieldCondition : tabularFieldConditionList)
						{
							metadataFieldIdSet.add(validateFieldIdNotNull(tabularFieldCondition.getMetadataFieldId()));
						}
					}
				}
			}
		}

		// Process the fixed conditions second
		List<SearchCondition> fixedConditionList = search.getFixedConditionList();
		if (fixedConditionList != null)
		{
			for (SearchCondition condition : fixedConditionList)
			{
				// Single field search
				if (condition instanceof SearchMetadataCondition)
				{
					SearchMetadataCondition searchMetadataCondition = (SearchMetadataCondition) condition;
					metadataFieldIdSet.add(validateFieldIdNotNull(searchMetadataCondition.getMetadataFieldId()));
				}

				// Tabular
				if (condition instanceof SearchTabularCondition)
				{
					SearchTabularCondition searchTabularCondition = (SearchTabularCondition) condition;

					List<SearchTabularFieldCondition> tabularFieldConditionList = searchTabularCondition.getTabularFieldList();

					if (tabularFieldConditionList != null)
					{
						for (SearchTabularFieldCondition tabularFieldCondition : tabularFieldConditionList)
						{
							metadataFieldIdSet.add(validateFieldIdNotNull(tabularFieldCondition.getMetadataFieldId()));
						}
					}
				}
			}
		}

		return metadataFieldIdSet;
	}

	/**
	 * Adds to the given set of Search-related field ids those needed by the
	 * FacetFieldRestriction(s), the FacetConfiguration, the SortFields and the
	 * asset type counts, then retrieves the metadata fields for all of them.
	 */
	public static Map<TeamsIdentifier, MetadataField> getMetadataFieldEntitiesForOtherCriteria(Set<TeamsIdentifier> metadataFieldIdSet, Search search,
			StorageContext storageContext) throws BaseTeamsException
	{
		// Adds to the caller's set in place, so after the call that set also holds facet, sort and
		// type-count ids.
		Map<TeamsIdentifier, MetadataField> metadataIdMap = new HashMap<TeamsIdentifier, MetadataField>();

		// Facet Field Restrictions
		List<FacetFieldRestriction> facetFieldRestrictionList = search.getFacetFieldRestrictionList();

		if (facetFieldRestrictionList != null)
		{
			for (FacetFieldRestriction facetFieldRestriction : facetFieldRestrictionList)
			{
				// A null list entry is rejected here, where a null sort field entry further down
				// would raise a NullPointerException instead.
				if (facetFieldRestriction == null)
				{
					throw new BaseTeamsException("message.error.search.invalid.facet.restriction", "null facet field restriction");
				}

				metadataFieldIdSet.add(validateFieldIdNotNull(facetFieldRestriction.getFieldId()));
			}
		}

		// Facet Field Requests - these are the requested facet fields
		FacetConfiguration facetConfiguration = search.getFacetConfiguration();

		if (facetConfiguration != null)
		{
			List<FacetFieldRequest> facetFieldRequestList = facetConfiguration.getFacetFieldRequestList();

			if (facetFieldRequestList != null)
			{
				for (FacetFieldRequest facetFieldRequest : facetFieldRequestList)
				{
					if (facetFieldRequest == null)
					{
						throw new BaseTeamsException("message.error.search.invalid.facet.request", "null facet field request");
					}

					metadataFieldIdSet.add(validateFieldIdNotNull(facetFieldRequest.getFieldId()));
				}
			}
		}

		// Sort fields
		List<SearchSortField> sortFieldList = search.getSortFieldList();

		if (sortFieldList != null)
		{
			for (SearchSortField sortField : sortFieldList)
			{
				metadataFieldIdSet.add(validateFieldIdNotNull(sortField.getMetadataFieldId()));
			}
		}

		// Type Counts
		if (search.isTypeCountsRequested())
		{
			// Type counts need these two fields, so they are added even when no condition names
			// them.
			metadataFieldIdSet.add(MetadataFieldConstants.METADATA_FIELD_ID__MODEL);
			metadataFieldIdSet.add(MetadataFieldConstants.METADATA_FIELD_ID__UOI_DATA_TYPE);
		}

		// Got them all, so now build the fields
		if (!metadataFieldIdSet.isEmpty())
		{
			// Convert to array and grab from storage
			TeamsIdentifier[] metadataIds = metadataFieldIdSet.toArray(new TeamsIdentifier[metadataFieldIdSet.size()]);
			MetadataFieldEntity[] metadataFieldEntities = MetadataEntityStorageManager.getInstance().retrieveFieldEntities(storageContext, metadataIds);

			// Pairs each returned entity with the id at the same position, so this relies on the
			// entities coming back in the order of the ids passed in.
			for (int i = 0; i < metadataFieldEntities.length; i++)
			{
				MetadataField metadataField = metadataFieldEntities[i].getMetadataField();
				metadataIdMap.put(metadataIds[i], metadataField);
			}
		}

		return metadataIdMap;
	}

	/**
	 * Returns the given field id, or throws if it is null.
	 */
	private static TeamsIdentifier validateFieldIdNotNull(TeamsIdentifier fieldId) throws BaseTeamsException
	{
		if (fieldId == null)
		{
			throw new BaseTeamsException("message.error.search.field.not.found", "null field id");
		}

		return fieldId;
	}

	/**
	 * Given an unescaped query (value) to search for, escape some of the
	 * special chars.
	 */
	public static String escapeQueryChars(String s)
	{
		// Null passes through unchanged, unlike escapeStringChars, which throws on null.
		if (s == null)
		{
			return null;
		}

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);

			// These characters are part of the query syntax and must be
			// escaped
			if (c == '\\' || c == '+' || c == '-' || c == '!' || c == ':' || c == '^' || c == '[' || c == ']' || c == '{' || c == '}' || c == '~'
					|| c == '|' || c == '&' || c == ';')
			{
				sb.append('\\');
			}

			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * For a field of "string" type, escape the value and wrap it in quotes
	 * for SOLR query syntax.
	 */
	public static String convertStringFieldValueToSolrSyntax(String inputText) throws BaseTeamsException
	{
		// Throws when the input is null or empty, because escapeStringChars does. Example: say
		// "hi" becomes "say \"hi\"" wrapped in quotes.
		StringBuffer convertedTextBuffer = new StringBuffer();
		convertedTextBuffer.append("\"");
		convertedTextBuffer.append(escapeStringChars(inputText));
		convertedTextBuffer.append("\"");

		return convertedTextBuffer.toString();
	}

	/**
	 * For a field of "cascading" type, convert (via escaping) some characters
	 * to work with SOLR, and translate the value to SOLR query syntax.
	 */
	public static String convertCascadingFieldValueToSolrSyntax(List<String> componentList, boolean quote, boolean appendTrailer) throws BaseTeamsException
	{
		StringBuffer convertedTextBuffer = new StringBuffer();

		// The leading count is the number of components, less one when quoted. Example: ["a","b"]
		// quoted gives "1", then unit separator, a, unit separator, b, closing quote.
		if (quote)
		{
			convertedTextBuffer.append("\"");
			convertedTextBuffer.append(componentList.size() - 1);
		}
		else
		{
			convertedTextBuffer.append(componentList.size());
		}

		// Components are separated by the unit separator character
		for (String component : componentList)
		{
			convertedTextBuffer.append("\u001f");
			// A null component still writes its separator, so positions stay aligned; an empty,
			// non-null component makes escapeStringChars throw.
			if (component != null)
			{
				convertedTextBuffer.append(escapeStringChars(component));
			}
		}

		// The trailing separator marks the end of the last component.
		if (appendTrailer)
		{
			convertedTextBuffer.append("\u001f");
		}

		if (quote)
		{
			convertedTextBuffer.append("\"");
		}

		return convertedTextBuffer.toString();
	}

	/**
	 * Escapes the double quotes in the given value. Throws if the value is
	 * null or empty.
	 */
	public static String escapeStringChars(String s) throws BaseTeamsException
	{
		// Empty input is rejected the same way as null.
		if (s == null || s.length() == 0)
		{
			throw new BaseTeamsException("message.error.search.data.not.found", "text value is null");
		}

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);

			// Escape the '"'
			if (c == '\"')
			{
				sb.append('\\');
			}

			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Using the field id, a number of SOLR or API concepts are needed so that
	 * the correct dynamic field can be generated. This method should only be
	 * called for metadata fields indexed in SOLR.
	 */
	public static String generateFieldname(MetadataField metadataField, SolrConstants.DYN_FIELD_TYPE dynamicFieldType) throws BaseTeamsException
	{
		// The bit positions set below are passed as they are to SolrFieldnameConverter, so
		// renumbering them changes the generated field name.
		BitSet fieldTraits = new BitSet();

		if (metadataField == null)
		{
			throw new BaseTeamsException("message.error.search.field.not.found", "null metadata field");
		}

		// Field traits
		if (metadataField.isDomained())
		{
			fieldTraits.set(1);
		}

		if (metadataField.getCascadingGroupId() != null)
		{
			fieldTraits.set(5);
		}

		if ("1".equals(metadataField.getSearchableScopeId()))
		{
			fieldTraits.set(3);
		}

		if (metadataField.getRestrictionId() != null)
		{
			fieldTraits.set(4);
		}

		// Reject blobs
		if (metadataField.getDataType().equals("BLOB"))
		{
			throw new BaseTeamsException("message.error.search.metadata.datatype.unsupported",
					"Data type of " + metadataField.getDataType() + " for field [" + metadataField.getId().asString() + "] not supported");
		}

		// Sort names require a sortable field; index and is-empty names require a searchable one.
		// Any other dynamic type skips both checks.
		if (dynamicFieldType == SolrConstants.SORT_DYN_FIELD)
		{
			if (!metadataField.isEnabled() || !metadataField.isSortable())
			{
				throw new BaseTeamsException("message.error.search.sort.invalid", "field [" + metadataField.getId().asString() + "] not enabled for sorting");
			}
		}
		else if (dynamicFieldType == SolrConstants.INDEX_DYN_FIELD || dynamicFieldType == SolrConstants.ISEMPTY_DYN_FIELD)
		{
			if (!metadataField.isEnabled() || !metadataField.isSearchable())
			{
				throw new BaseTeamsException("message.error.search.field.not.found", "field [" + metadataField.getId().asString()
						+ "] not enabled for searching");
			}
		}

		return SolrFieldnameConverter.convertFieldname(metadataField.getId(), metadataField.getDataType(), fieldTraits, dynamicFieldType);
	}

	/**
	 * Given a set of data, generate the range query to send to SOLR. NOTE: case
	 * is important - "TO" must be hardcoded as uppercase.
	 */
	public static String createSolrRangeQuery(String startingValue, String endingValue, RANGE_TYPE rangeType)
	{
		// Values are appended as given, with no escaping or null check; a null value becomes the
		// text "null". Example: "1", "5", INCLUSIVE gives [1 TO 5].
		StringBuffer rangeBuffer = new StringBuffer();

		// Any value other than INCLUSIVE, null included, gives an exclusive range.
		if (rangeType == RANGE_TYPE.INCLUSIVE)
		{
			rangeBuffer.append("[");
		}
		else
		{
			rangeBuffer.append("{");
		}

		rangeBuffer.append(startingValue);
		rangeBuffer.append(" TO ");
		rangeBuffer.append(endingValue);

		if (rangeType == RANGE_TYPE.INCLUSIVE)
		{
			rangeBuffer.append("]");
		}
		else
		{
			rangeBuffer.append("}");
		}

		return rangeBuffer.toString();
	}

}

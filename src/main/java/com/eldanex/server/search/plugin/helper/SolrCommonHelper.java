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
import com.eldanex.solr.SolrUtils;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers that gather metadata field ids from a Search, build Solr field names and escape
 * or quote values for Solr query text. It has no state and cannot be instantiated.
 */
public class SolrCommonHelper
{

    private static final Log log = LogFactory.getLog(SolrCommonHelper.class);

    /**
     * Private so the class is used only through its static methods.
     */
    private SolrCommonHelper()
    {

    }

    /**
     * Gets a list of metadata field ids for all conditions in a given search
     * (both user-supplied and fixed):
     * 
     * @param search the Search
     * @return a set of TeamsIdentifier
     * @throws BaseTeamsException the base teams exception
     */
    public static Set<TeamsIdentifier> getMetadataFieldIdsForSearchConditions(
            Search search) throws BaseTeamsException
    {
        // A set, so a field used by several conditions is listed once and looked up once later.
        Set<TeamsIdentifier> metadataFieldIdSet = new HashSet<TeamsIdentifier>();

        // get user-supplied conditions:
        List<SearchCondition> userSuppliedConditionList = search
                .getConditionList();

        // A null condition list is treated as having no conditions. The fixed list below is
        // handled the same way.
        if (userSuppliedConditionList != null)
        {
            // loop through and get metadata field ids:
            for (SearchCondition condition : userSuppliedConditionList)
            {
                // The checks are two independent ifs, not an else-if. A condition matching neither
                // type adds no id.
                if (condition instanceof SearchMetadataCondition)
                {
                    // extract the field restriction id from the condition and
                    // add it to the list:
                    SearchMetadataCondition searchMetadataCondition = (SearchMetadataCondition) condition;

                    // A metadata condition without a field id fails the whole call rather than
                    // being skipped.
                    metadataFieldIdSet.add(validateFieldIdNotNull(searchMetadataCondition
                            .getMetadataFieldId()));
                }

                // extract metadata field id(s) from tabular condition -- only
                // searchable columns
                // should be present:
                if (condition instanceof SearchTabularCondition)
                {
                    SearchTabularCondition searchTabularCondition = (SearchTabularCondition) condition;
                    List<SearchTabularFieldCondition> tabularFieldConditionList = searchTabularCondition
                            .getTabularFieldList();

                    // A tabular condition with a null column list adds nothing, but a null id in
                    // any column throws.
                    if (tabularFieldConditionList != null)
                    {
                        // loop and extract ids:
                        for (SearchTabularFieldCondition tabularFieldCondition : tabularFieldConditionList)
                        {
                            metadataFieldIdSet.add(validateFieldIdNotNull(tabularFieldCondition
                                    .getMetadataFieldId()));
                        }
                    }

                }
            }
        }

        // get fixed conditions:
        List<SearchCondition> fixedConditionList = search
                .getFixedConditionList();

        // Same extraction as the user-supplied loop. Both lists feed one set, so an id used in
        // both appears once.
        if (fixedConditionList != null)
        {
            // loop through and get metadata field ids:
            for (SearchCondition condition : fixedConditionList)
            {
                if (condition instanceof SearchMetadataCondition)
                {
                    // extract the field restriction id from the condition and
                    // add it to the list:
                    SearchMetadataCondition searchMetadataCondition = (SearchMetadataCondition) condition;

                    metadataFieldIdSet.add(validateFieldIdNotNull(searchMetadataCondition
                            .getMetadataFieldId()));
                }

                // tabular conditions can be fixed -- extract metadata field
                // ids(s) from tabular condition -- only searchable columns
                // should be present:
                if (condition instanceof SearchTabularCondition)
                {
                    SearchTabularCondition searchTabularCondition = (SearchTabularCondition) condition;
                    List<SearchTabularFieldCondition> tabularFieldConditionList = searchTabularCondition
                            .getTabularFieldList();

                    if (tabularFieldConditionList != null)
                    {
                        // loop and extract ids:
                        for (SearchTabularFieldCondition tabularFieldCondition : tabularFieldConditionList)
                        {
                            metadataFieldIdSet
                                    .add(validateFieldIdNotNull(tabularFieldCondition
                                    .getMetadataFieldId()));
                        }
                    }

                }
            }
        }

        // May be empty when the search has no metadata or tabular conditions. Callers pass this
        // set on to getMetadataFieldEntitiesForOtherCriteria.
        return metadataFieldIdSet;
    }

    /**
     * Gets a map (keys: metadata IDs; values: metadata field entities) for all
     * other (other than the user-supplied or fixed search conditions --
     * otherCriteria will be like sort fields, facetting criteria, etc.):
     * 
     * @param metadataFieldIdSet a Set of TeamsIdentifier, extended with the ids found here
     * @param search the search
     * @param storageContext the storage context object
     * @return a Map of TeamsIdentifier and MetadataField
     * @throws BaseTeamsException the base teams exception
     */
    public static Map<TeamsIdentifier, MetadataField> getMetadataFieldEntitiesForOtherCriteria(
            Set<TeamsIdentifier> metadataFieldIdSet, Search search,
            StorageContext storageContext) throws BaseTeamsException
    {
        // The passed-in metadataFieldIdSet is modified: facet, sort and type-count ids are added
        // to it. The lookup below then covers those ids and any ids already in the set, such as
        // the condition ids.
        Map<TeamsIdentifier, MetadataField> metadataIdMap = new HashMap<TeamsIdentifier, MetadataField>();

        // get facetting fields:
        List<FacetFieldRestriction> facetFieldRestrictionList = search
                .getFacetFieldRestrictionList();

        if (facetFieldRestrictionList != null)
        {
            // loop through and get metadata field ids:
            for (FacetFieldRestriction facetFieldRestriction : facetFieldRestrictionList)
            {
                // check for a null restriction
                if (facetFieldRestriction == null)
                {
                    // A null entry in the restriction list is rejected rather than skipped. Ids
                    // gathered before the throw stay in the caller's set.
                    throw new BaseTeamsException(
                            "message.error.search.invalid.facet.restriction",
                            "null facet field restriction");
                }

                metadataFieldIdSet
                        .add(validateFieldIdNotNull(facetFieldRestriction
                        .getFieldId()));
            }
        }

        // get metadata field ids for facet requests:
        FacetConfiguration facetConfiguration = search
                .getFacetConfiguration();

        // No facet configuration means no facet-request ids. Only restrictions and sort fields can
        // then add ids.
        if (facetConfiguration != null)
        {
            List<FacetFieldRequest> facetFieldRequestList = facetConfiguration
                    .getFacetFieldRequestList();

            if (facetFieldRequestList != null)
            {
                for (FacetFieldRequest facetFieldRequest : facetFieldRequestList)
                {
                    // check for a null facet request
                    if (facetFieldRequest == null)
                    {
                        throw new BaseTeamsException(
                                "message.error.search.invalid.facet.request",
                                "null facet field request");
                    }

                    metadataFieldIdSet
                            .add(validateFieldIdNotNull(facetFieldRequest
                            .getFieldId()));
                }
            }
        }

        // get sort fields:
        List<SearchSortField> sortFieldList = search.getSortFieldList();

        // A null entry in the sort list is not checked here, unlike the facet lists above.
        if (sortFieldList != null)
        {
            // loop through and get metadata field ids:
            for (SearchSortField sortField : sortFieldList)
            {
                metadataFieldIdSet.add(validateFieldIdNotNull(sortField
                        .getMetadataFieldId()));
            }
        }

        // check if we need the system fields for the type-based counts
        if (search.isTypeCountsRequested())
        {
            // Type counts need these two system fields even when no condition, facet or sort names
            // them.
            metadataFieldIdSet
                    .add(MetadataFieldConstants.METADATA_FIELD_ID__MODEL);
            metadataFieldIdSet
                    .add(MetadataFieldConstants.METADATA_FIELD_ID__UOI_DATA_TYPE);
        }

        // use the IDs to retrieve metadata field entities:
        if (!metadataFieldIdSet.isEmpty())
        {
            // Ids are copied to an array in set order. That order is what pairs each id with its
            // entity below.
            TeamsIdentifier[] metadataIds = metadataFieldIdSet
                    .toArray(new TeamsIdentifier[metadataFieldIdSet.size()]);
            // One storage call fetches every field at once rather than one per id.
            MetadataFieldEntity[] metadataFieldEntities = MetadataEntityStorageManager
                    .getInstance().retrieveFieldEntities(storageContext,
                    metadataIds);

            // add entities to map:
            for (int i = 0; i < metadataFieldEntities.length; i++)
            {

                MetadataField metadataField = metadataFieldEntities[i]
                        .getMetadataField();
                // Entities are paired with ids by index, so this relies on the returned array
                // being in the same order as metadataIds. A shorter array leaves ids out of the
                // map, and a longer one overruns metadataIds.
                metadataIdMap.put(metadataIds[i], metadataField);
            }
        }

        // Empty when no ids were collected. The storage lookup is skipped in that case.
        return metadataIdMap;
    }

    /**
     * Gets a map (keys: metadata IDs; values: metadata fields) for the given metadata field ids.
     * 
     * @param metadataFieldIdSet a Set of TeamsIdentifier
     * @param storageContext the storage context object
     * @return a Map of TeamsIdentifier and MetadataField
     * @throws BaseTeamsException the base teams exception
     */
    public static Map<TeamsIdentifier, MetadataField> createMetadataFieldIdMap(
            Set<TeamsIdentifier> metadataFieldIdSet, StorageContext storageContext)
            throws BaseTeamsException
    {
        Map<TeamsIdentifier, MetadataField> metadataIdMap = new HashMap<TeamsIdentifier, MetadataField>();
        TeamsIdentifier[] metadataIds = metadataFieldIdSet
                .toArray(new TeamsIdentifier[metadataFieldIdSet.size()]);
        MetadataFieldEntity[] metadataFieldEntities = MetadataEntityStorageManager
                .getInstance().retrieveFieldEntities(storageContext, metadataIds);
        for (int i = 0; i < metadataFieldEntities.length; i++)
        {
            metadataIdMap.put(metadataIds[i], metadataFieldEntities[i].getMetadataField());
        }
        return metadataIdMap;
    }

    /**
     * Returns the id unchanged so callers can validate and add it in one expression.
     */
    private static TeamsIdentifier validateFieldIdNotNull(
            TeamsIdentifier fieldId) throws BaseTeamsException
    {
        if (fieldId == null)
        {
            throw new BaseTeamsException(
                    "message.error.search.field.not.found",
                    "null field id");
        } else
        {
            return fieldId;
        }
    }

    /**
     * Prefixes each query-syntax character with a backslash. For example, a:b-c becomes a\:b\-c.
     * Whitespace, quotes, * and ? pass through unchanged. Null in gives null out.
     */
    public static String escapeQueryChars(String s)
    {
        if (s == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {

            // These characters are part of the query syntax and must be escaped
            char c = s.charAt(i);
            if (c == '\\' || c == '+' || c == '-' || c == '!' || c == ':'
                    || c == '^' || c == '[' || c == ']' || c == '{' || c == '}'
                    || c == '~' || c == '|' || c == '&' || c == ';' || c == '/'
                    || c == '(' || c == ')')
            {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Escape string query chars (optionally including wildcards)
     * 
     * @param s
     * @param escapeWildcards should be true to prevent wildcards from being interpreted
     * @return
     */
    public static String escapeStringQueryChars(String s,
            boolean escapeWildcards)
    {
        // Null in gives null out, as in escapeQueryChars.
        if (s == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {

            // These characters are part of the query syntax and must be escaped
            char c = s.charAt(i);
            // Same character set as escapeQueryChars except parentheses, plus whitespace so a value stays one term.
            // With escapeWildcards, * and ? are escaped too, so a b* becomes a\ b\* instead of a\
            // b*.
            if (c == '\\' || c == '+' || c == '-' || c == '!' || c == ':'
                    || c == '^' || c == '[' || c == ']' || c == '{' || c == '}'
                    || c == '~' || c == '|' || c == '&' || c == ';' || c == '/'
                    || Character.isWhitespace(c)
                    // NOTE: 'or escapeWildcards' is not a typo
                    || (escapeWildcards && (c == '*' || c == '?')))
            {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Convert a string metadata field into syntax for Solr queries && at the
     * same time, escape characters for Solr queries:
     * @param inputText
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public static String convertStringFieldValueToSolrSyntax(String inputText)
            throws com.eldanex.common.exception.BaseTeamsException
    {
        // Wraps the value in double quotes after escaping any inner quotes. For example, say "hi"
        // becomes "say \"hi\"". A null or empty value throws through escapeStringChars.
        StringBuffer convertedTextBuffer = new StringBuffer();

        // add first "
        convertedTextBuffer.append("\"");

        // && escape the chars:
        convertedTextBuffer.append(escapeStringChars(inputText));

        // add last "
        convertedTextBuffer.append("\"");

        return convertedTextBuffer.toString();
    }

    /**
     * Convert a cascading metadata field into syntax for Solr queries && at the
     * same time, escape characters for Solr queries:
     * @param componentList
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public static String convertCascadingFieldValueToSolrSyntax(
            List<String> componentList, boolean quote, boolean appendTrailer)
            throws com.eldanex.common.exception.BaseTeamsException
    {
        StringBuffer convertedTextBuffer = new StringBuffer();

        // add first "

        if (quote)
        {
            convertedTextBuffer.append("\"");
            // number of tokens
            convertedTextBuffer.append(componentList.size() - 1);
        }
        else
        {
            // Unquoted output uses the full component count, while quoted output uses the count
            // minus one.
            convertedTextBuffer.append(componentList.size());
        }

        // now, add each token preceded by the separator
        for (String component : componentList)
        {
            convertedTextBuffer.append("\u001f");
            // A null component leaves an empty segment between separators. An empty string is
            // passed on and throws in escapeStringChars.
            if (component != null)
            {
                // && escape the chars:
                convertedTextBuffer.append(escapeStringChars(component));
            }
        }

        // add trailer
        if (appendTrailer)
        {
            // The trailer is an extra separator after the last component. It is written inside the
            // closing quote when quoting.
            convertedTextBuffer.append("\u001f");
        }

        if (quote)
        {
            // add last "
            convertedTextBuffer.append("\"");
        }

        return convertedTextBuffer.toString();
    }

    /**
     * Escapes double quotes and backslashes, for use inside a quoted value. Null or empty input throws
     * instead of producing an empty phrase.
     */
    public static String escapeStringChars(String s)
            throws com.eldanex.common.exception.BaseTeamsException
    {
        if (s == null || s.length() == 0)
        {
            throw new com.eldanex.common.exception.BaseTeamsException(
                    "message.error.search.data.not.found",
                    "text value is null");
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < s.length(); i++)
        {

            // These characters are part of the query syntax and must be escaped
            char c = s.charAt(i);
            if (c == '"' || c == '\\')
            {
                sb.append('\\');
            }

            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Generate the field name for a metadata-based field.
     * 
     * @param mlPrefix
     * @param metadataField
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public static String generateFieldname(String mlPrefix,
            MetadataField metadataField,
            SolrConstants.DYN_FIELD_TYPE dynamicFieldType)
            throws com.eldanex.common.exception.BaseTeamsException
    {
        // Same name as the two-argument form, prefixed as mlPrefix_name when a prefix is given. A
        // null prefix leaves the name unprefixed.
        String baseFieldName = generateFieldname(metadataField,
                dynamicFieldType);

        if (mlPrefix != null)
        {
            baseFieldName = mlPrefix + "_" + baseFieldName;
        }

        return baseFieldName;
    }

    /**
     * Generate the field name for a metadata-based field.
     * 
     * @param metadataField
     * @param dynamicFieldType
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public static String generateFieldname(MetadataField metadataField,
            SolrConstants.DYN_FIELD_TYPE dynamicFieldType)
            throws com.eldanex.common.exception.BaseTeamsException
    {
        // Each trait of the field sets one bit (1, 3, 4 or 5). SolrUtils.convertFieldname reads
        // these bits, so the bit numbers must match what it expects.
        BitSet fieldTraits = new BitSet();

        if (metadataField == null)
        {
            throw new com.eldanex.common.exception.BaseTeamsException(
                    "message.error.search.field.not.found",
                    "null metadata field");
        }

        if (metadataField.isDomained())
        {
            fieldTraits.set(1);
        }
        if (metadataField.getCascadingGroupId() != null)
        {
            fieldTraits.set(5);
        }
        // Compared as a string, so only the exact value "1" sets bit 3.
        if ("1".equals(metadataField.getSearchableScopeId()))
        {
            fieldTraits.set(3);
        }
        if (metadataField.getRestrictionId() != null)
        {
            fieldTraits.set(4);
        }
        // BLOB fields cannot be turned into a Solr field name for any dynamic field type.
        if (metadataField.getDataType().equals("BLOB"))
        {
            throw new com.eldanex.common.exception.BaseTeamsException(
                    "message.error.search.metadata.datatype.unsupported",
                    "Data type of " + metadataField.getDataType()
                    + " for field [" + metadataField.getId().asString()
                    + "] not supported");
        }
        
        // at this point, all sorts are allowed, other than:
        // 1) sorts on disabled metadata definitions
        // 2) sorts on non-sortable metadata definitions
        if (dynamicFieldType == SolrConstants.SORT_DYN_FIELD)
        {
           // Sort names require the field to be both enabled and sortable. Other dynamic field
           // types skip this check.
           if (!metadataField.isEnabled() || !metadataField.isSortable())
           {
               throw new com.eldanex.common.exception.BaseTeamsException(
                    "message.error.search.sort.invalid",
                    "field [" + metadataField.getId().asString()
                    + "] not enabled for sorting");
           }
        }
        
        else
            if (dynamicFieldType == SolrConstants.INDEX_DYN_FIELD || dynamicFieldType == SolrConstants.ISEMPTY_DYN_FIELD)
            {
                                    // this case only applies to search fields -- in this case, check if "enabled && searchable"
                if (!metadataField.isEnabled() || !metadataField.isSearchable())
                {
                    // Index and is-empty names require enabled and searchable. Any other dynamic
                    // field type gets a name with no enabled or searchable check.
                    throw new com.eldanex.common.exception.BaseTeamsException(
                            "message.error.search.field.not.found",
                            "field [" + metadataField.getId().asString()
                            + "] not enabled for searching");
                }
            }
        

        return SolrUtils.convertFieldname(metadataField.getId(),
                metadataField.getDataType(), fieldTraits, dynamicFieldType);
    }

    /**
     * Create a range query in Solr
     *
     * @param startingValue
     * @param endingValue
     * @param rangeType
     * @return
     */
    public static String createSolrRangeQuery(String startingValue,
            String endingValue, RANGE_TYPE rangeType)
    {
        // Uses the same boundary type at both ends. For example, ("1","5",INCLUSIVE) gives [1 TO
        // 5].
        return createSolrRangeQuery(startingValue, endingValue, rangeType, rangeType);
    }

    /**
     * Create a range query in Solr with different start incl/excl and end incl/excl
     *
     * @param startingValue
     * @param endingValue
     * @param startRangeType
     * @param endRangeType
     * @return
     */
    public static String createSolrRangeQuery(String startingValue,
            String endingValue, RANGE_TYPE startRangeType, RANGE_TYPE endRangeType)
    {
        // [ and ] include a bound, and { and } exclude it. For example,
        // ("1","5",INCLUSIVE,EXCLUSIVE) gives [1 TO 5}. Values are inserted as given, with no
        // escaping. A null is written as the text null.
        StringBuffer rangeBuffer = new StringBuffer();

        // Any value other than INCLUSIVE, including null, gives an exclusive bound.
        if (startRangeType == RANGE_TYPE.INCLUSIVE)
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
        if (endRangeType == RANGE_TYPE.INCLUSIVE)
        {
            rangeBuffer.append("]");
        }
        else
        {
            rangeBuffer.append("}");
        }

        return rangeBuffer.toString();
    }

    /**
     * Defines the two possible types of range boundaries in Solr.
     */
    public enum RANGE_TYPE
    {

        INCLUSIVE, EXCLUSIVE
    }
}

package com.eldanex.server.search.plugin.helper;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchContainerFilter;
import com.eldanex.search.SearchFulltextCondition;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.search.SearchSortField;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.search.plugin.helper.jjtree.SimpleNode;
import com.eldanex.server.search.plugin.helper.jjtree.SolrPreprocessor;
import com.eldanex.server.search.plugin.helper.jjtree.SolrQueryGeneratorVisitor;
import com.eldanex.server.search.plugin.helper.jjtree.VisitorData;
import com.eldanex.solr.SolrConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrQuery;

/**
 * Turns an SDK Search into a SolrQuery: the conditions become the main query (each condition one
 * field search, joined by the conditions' operators and parentheses and run through the
 * SolrPreprocessor), fixed conditions, security and container filter become filter queries, and
 * the sort fields become Solr sorts.
 */
public class SolrSearchHelper
{
    private static final Log log = LogFactory.getLog(SolrSearchHelper.class);

    /** Field holding the text of the asset's content files. */
    public static final String TEXT_CONTENT_FIELD = "text_content";
    /** Field holding the text of all unrestricted metadata (keywords) of the asset. */
    public static final String KEYWORDS_FIELD = "kw_key_text";
    /** Field holding the security policy ids of the asset. */
    public static final String SECURITY_POLICY_FIELD = "sec_policy_id";
    /** Field holding the ids of the containers the asset is in, directly or below. */
    public static final String CONTAINER_FIELD = "container_id";
    /** Field holding the ids of the containers the asset is directly in. */
    public static final String DIRECT_CONTAINER_FIELD = "parent_container_id";
    /** Field holding the model id of the asset. */
    public static final String MODEL_FIELD = "model_id";

    private SolrSearchHelper()
    {
    }

    /**
     * Builds the Solr query of the search.
     *
     * @param search the search
     * @param metadataFieldMap the metadata fields the search refers to, by id
     * @param securityIdList security policies whose assets the user may view; null applies no
     *            security filter
     * @param allowedRestrictedKeywordFieldIdList restricted keyword fields the user may search in
     *            full text (null when not needed)
     * @param multilingualLocaleIdList the non-default locales configured
     * @param resources the plug-in resources
     */
    public static SolrQuery convertSdkSearchToSolrQuery(Search search,
            Map<TeamsIdentifier, MetadataField> metadataFieldMap,
            List<TeamsIdentifier> securityIdList,
            List<TeamsIdentifier> allowedRestrictedKeywordFieldIdList,
            List<String> multilingualLocaleIdList,
            ServerPluginResources resources) throws BaseTeamsException
    {
        SolrQuery query = new SolrQuery();
        String defaultOperator = search.getDefaultOperator() == null ? "AND" : search.getDefaultOperator();

        // user conditions form the main query, joined with their own operators
        List<SolrSearchField> fieldList = convertConditions(search.getConditionList(), search, metadataFieldMap,
                allowedRestrictedKeywordFieldIdList, multilingualLocaleIdList, defaultOperator);
        // the search-box conditions are added to the user conditions with AND
        if (search.getFulltextConditionList() != null)
        {
            for (SearchFulltextCondition condition : search.getFulltextConditionList())
            {
                fieldList.add(convertFulltextCondition(condition, fieldList.isEmpty() ? null : "AND",
                        search, allowedRestrictedKeywordFieldIdList, multilingualLocaleIdList, defaultOperator));
            }
        }
        if (!fieldList.isEmpty())
        {
            query.setQuery(generateQuery(fieldList, defaultOperator));
        }

        // fixed conditions narrow the result without taking part in the relevance: one filter query,
        // joined with their own operators as the user conditions are
        List<SolrSearchField> fixedList = convertConditions(search.getFixedConditionList(), search, metadataFieldMap,
                allowedRestrictedKeywordFieldIdList, multilingualLocaleIdList, defaultOperator);
        if (!fixedList.isEmpty())
        {
            query.addFilterQuery(generateQuery(fixedList, defaultOperator));
        }

        if (securityIdList != null)
        {
            query.addFilterQuery(createSecurityFilterQuery(securityIdList));
        }

        SearchContainerFilter containerFilter = search.getContainerFilter();
        if (containerFilter != null && containerFilter.getAssetId() != null)
        {
            query.addFilterQuery(createContainerFilterQuery(containerFilter));
        }

        if (search.getSortFieldList() != null)
        {
            for (SearchSortField sortField : search.getSortFieldList())
            {
                MetadataField field = metadataFieldMap.get(sortField.getMetadataFieldId());
                if (field == null)
                {
                    throw new BaseTeamsException("message.error.search.field.not.found",
                            "sort field [" + sortField.getMetadataFieldId() + "] not found");
                }
                String sortName = SolrCommonHelper.generateFieldname(field, SolrConstants.SORT_DYN_FIELD);
                query.addSort(sortName, "asc".equalsIgnoreCase(sortField.getSortOrder())
                        ? SolrQuery.ORDER.asc : SolrQuery.ORDER.desc);
            }
        }

        return query;
    }

    /**
     * Restricts the hits to asset documents, i.e. documents that carry a model; a search that
     * names the model field itself needs no such filter.
     */
    public static void addConditionalModelFilterQuery(SolrQuery query)
    {
        query.addFilterQuery(MODEL_FIELD + ":[* TO *]");
    }

    /**
     * Filter query matching the assets of the given security policies; with no policy nothing
     * matches.
     */
    public static String createSecurityFilterQuery(List<TeamsIdentifier> securityIdList)
    {
        if (securityIdList.isEmpty())
        {
            return "-*:*";
        }
        StringBuilder fq = new StringBuilder(SECURITY_POLICY_FIELD).append(":(");
        for (int i = 0; i < securityIdList.size(); i++)
        {
            if (i > 0)
            {
                fq.append(" OR ");
            }
            fq.append(quote(securityIdList.get(i).asString()));
        }
        return fq.append(")").toString();
    }

    /**
     * Filter query of a container filter: "DIRECT" (any case) keeps the container's own children,
     * anything else the whole subtree.
     */
    public static String createContainerFilterQuery(SearchContainerFilter containerFilter)
    {
        String field = "DIRECT".equalsIgnoreCase(containerFilter.getRestrictionType())
                ? DIRECT_CONTAINER_FIELD : CONTAINER_FIELD;
        return field + ":" + quote(containerFilter.getAssetId().asString());
    }

    /**
     * Joins the fields' preprocessor strings and turns them into the Solr query through the
     * preprocessor and the query generator.
     */
    static String generateQuery(List<SolrSearchField> fieldList, String defaultOperator) throws BaseTeamsException
    {
        StringBuilder text = new StringBuilder();
        for (SolrSearchField field : fieldList)
        {
            text.append(field.toPreprocessorString());
        }
        return preprocess(text.toString(), new ArrayList<String>(), false, false, defaultOperator);
    }

    /**
     * Parses the text and generates the Solr query of it, each term searched in the given fields.
     */
    static String preprocess(String text, List<String> solrFieldList, boolean includesKeywordMetadata,
            boolean nondefaultMultilingual, String defaultOperator) throws BaseTeamsException
    {
        SimpleNode root;
        try
        {
            SolrPreprocessor preprocessor = new SolrPreprocessor(text);
            preprocessor.setDefaultOperator(defaultOperator);
            root = preprocessor.Start();
        }
        catch (SolrPreprocessor.ParseException e)
        {
            throw new BaseTeamsException("message.error.search.invalid.syntax", e.getMessage(), e);
        }
        VisitorData data = new VisitorData(solrFieldList, new ArrayList<String>(), includesKeywordMetadata,
                nondefaultMultilingual);
        root.jjtAccept(new SolrQueryGeneratorVisitor(), data);
        StringBuilder result = new StringBuilder();
        for (String piece : data.getWorkList())
        {
            if (result.length() > 0)
            {
                result.append(" ");
            }
            result.append(piece);
        }
        if (log.isDebugEnabled())
        {
            log.debug("preprocessed [" + text + "] to [" + result + "]");
        }
        return result.toString();
    }

    private static String connectingOperator(SearchCondition condition, String defaultOperator)
    {
        String operator = condition.getRelationalOperator();
        return (operator == null || operator.trim().isEmpty()) ? defaultOperator : operator.trim();
    }

    /** The conditions, each after the first joined to the one before it with its own operator. */
    private static List<SolrSearchField> convertConditions(List<SearchCondition> conditions, Search search,
            Map<TeamsIdentifier, MetadataField> metadataFieldMap, List<TeamsIdentifier> allowedRestrictedKeywordFieldIdList,
            List<String> multilingualLocaleIdList, String defaultOperator) throws BaseTeamsException
    {
        List<SolrSearchField> fieldList = new ArrayList<SolrSearchField>();
        if (conditions != null)
        {
            for (SearchCondition condition : conditions)
            {
                String operator = fieldList.isEmpty() ? null : connectingOperator(condition, defaultOperator);
                fieldList.add(convertCondition(condition, operator, search, metadataFieldMap,
                        allowedRestrictedKeywordFieldIdList, multilingualLocaleIdList, defaultOperator));
            }
        }
        return fieldList;
    }

    private static SolrSearchField convertCondition(SearchCondition condition, String operator, Search search,
            Map<TeamsIdentifier, MetadataField> metadataFieldMap, List<TeamsIdentifier> allowedRestrictedKeywordFieldIdList,
            List<String> multilingualLocaleIdList, String defaultOperator) throws BaseTeamsException
    {
        if (condition instanceof SearchFulltextCondition)
        {
            return convertFulltextCondition((SearchFulltextCondition) condition, operator, search,
                    allowedRestrictedKeywordFieldIdList, multilingualLocaleIdList, defaultOperator);
        }
        if (condition instanceof SearchMetadataCondition)
        {
            SearchMetadataCondition metadataCondition = (SearchMetadataCondition) condition;
            MetadataField field = metadataFieldMap.get(metadataCondition.getMetadataFieldId());
            if (field == null)
            {
                throw new BaseTeamsException("message.error.search.field.not.found",
                        "field [" + metadataCondition.getMetadataFieldId() + "] not found");
            }
            String mlPrefix = (field.isMultilingual() && search.getMultilingualLanguageCode() != null)
                    ? search.getMultilingualLanguageCode() : null;
            String indexName = SolrCommonHelper.generateFieldname(mlPrefix, field, SolrConstants.INDEX_DYN_FIELD);
            String emptyName = SolrCommonHelper.generateFieldname(mlPrefix, field, SolrConstants.ISEMPTY_DYN_FIELD);
            String[] fieldAndQuery = convertMetadataCondition(metadataCondition, indexName, emptyName);
            return new SolrStandardSearchField(fieldAndQuery[0], fieldAndQuery[1], condition.getLeftParen(),
                    condition.getRightParen(), operator);
        }
        throw new BaseTeamsException("message.error.search.condition.unsupported",
                "search condition " + condition.getClass().getSimpleName() + " not supported by the Solr search");
    }

    /**
     * Field name and query of a metadata condition, by its relational operator.
     */
    static String[] convertMetadataCondition(SearchMetadataCondition condition, String indexName, String emptyName)
            throws BaseTeamsException
    {
        TeamsIdentifier op = condition.getRelationalOperatorId();
        String value = condition.getValue();
        if (SearchConstants.OPERATOR_ID__CHAR_IS_EMPTY.equalsId(op) || SearchConstants.OPERATOR_ID__NUMBER_IS_EMPTY.equalsId(op))
        {
            return new String[] { emptyName, "true" };
        }
        if (SearchConstants.OPERATOR_ID__CHAR_IS_NOT_EMPTY.equalsId(op))
        {
            return new String[] { emptyName, "false" };
        }
        if (SearchConstants.OPERATOR_ID__CHAR_IS.equalsId(op) || SearchConstants.OPERATOR_ID__NUMBER_IS.equalsId(op)
                || SearchConstants.OPERATOR_ID__DATE_IS.equalsId(op))
        {
            return new String[] { indexName, SolrCommonHelper.convertStringFieldValueToSolrSyntax(value) };
        }
        if (SearchConstants.OPERATOR_ID__CHAR_IS_NOT.equalsId(op) || SearchConstants.OPERATOR_ID__NUMBER_IS_NOT.equalsId(op)
                || SearchConstants.OPERATOR_ID__CHAR_IS_NOT_LIKE.equalsId(op))
        {
            return new String[] { indexName, "* -" + SolrCommonHelper.convertStringFieldValueToSolrSyntax(value) };
        }
        if (SearchConstants.OPERATOR_ID__CHAR_CONTAINS.equalsId(op))
        {
            return new String[] { indexName, "*" + SolrCommonHelper.escapeQueryChars(value) + "*" };
        }
        if (SearchConstants.OPERATOR_ID__CHAR_DOES_NOT_CONTAIN.equalsId(op))
        {
            return new String[] { indexName, "* -*" + SolrCommonHelper.escapeQueryChars(value) + "*" };
        }
        if (SearchConstants.OPERATOR_ID__NUMBER_IS_AT_LEAST.equalsId(op))
        {
            return new String[] { indexName, SolrCommonHelper.createSolrRangeQuery(SolrCommonHelper.escapeQueryChars(value), "*",
                    SolrCommonHelper.RANGE_TYPE.INCLUSIVE) };
        }
        if (SearchConstants.OPERATOR_ID__NUMBER_IS_BETWEEN.equalsId(op) || SearchConstants.OPERATOR_ID__DATE_IS_BETWEEN.equalsId(op))
        {
            // "from AND to", split at the first "and" in any case
            int split = value == null ? -1 : value.toLowerCase().indexOf(" and ");
            if (split < 0)
            {
                throw new BaseTeamsException("message.error.search.invalid.value",
                        "invalid value for BETWEEN operator: [" + value + "]");
            }
            return new String[] { indexName, SolrCommonHelper.createSolrRangeQuery(
                    SolrCommonHelper.escapeQueryChars(value.substring(0, split).trim()),
                    SolrCommonHelper.escapeQueryChars(value.substring(split + 5).trim()),
                    SolrCommonHelper.RANGE_TYPE.INCLUSIVE) };
        }
        if (SearchConstants.OPERATOR_ID__DATE_IS_TODAY.equalsId(op))
        {
            return new String[] { indexName, SolrCommonHelper.createSolrRangeQuery("NOW/DAY", "NOW/DAY+1DAY",
                    SolrCommonHelper.RANGE_TYPE.INCLUSIVE, SolrCommonHelper.RANGE_TYPE.EXCLUSIVE) };
        }
        throw new BaseTeamsException("message.error.search.operator.unsupported",
                "relational operator [" + op + "] not supported by the Solr search");
    }

    private static SolrSearchField convertFulltextCondition(SearchFulltextCondition condition, String operator,
            Search search, List<TeamsIdentifier> allowedRestrictedKeywordFieldIdList,
            List<String> multilingualLocaleIdList, String defaultOperator) throws BaseTeamsException
    {
        List<String> solrFieldList = new ArrayList<String>();
        solrFieldList.add(TEXT_CONTENT_FIELD);
        boolean keywords = !SearchConstants.FULLTEXT_SCOPE_DOCUMENT_FILE_CONTENT.equalsId(condition.getScopeId());
        if (keywords)
        {
            solrFieldList.add(KEYWORDS_FIELD);
            if (multilingualLocaleIdList != null)
            {
                for (String localeId : multilingualLocaleIdList)
                {
                    solrFieldList.add(localeId + "_" + KEYWORDS_FIELD);
                }
            }
            if (allowedRestrictedKeywordFieldIdList != null)
            {
                for (TeamsIdentifier fieldId : allowedRestrictedKeywordFieldIdList)
                {
                    solrFieldList.add(restrictedKeywordFieldname(fieldId));
                }
            }
        }
        String keyword = condition.getKeyword();
        if (keyword == null || keyword.trim().isEmpty())
        {
            throw new BaseTeamsException("message.error.search.no.valid.condition", "full text condition without text");
        }
        String fieldsAndQueries = preprocess(keyword, solrFieldList, keywords, false, defaultOperator);
        return new SolrTextBoxSearchField(fieldsAndQueries, condition.getLeftParen(), condition.getRightParen(), operator);
    }

    /**
     * Keyword field of a restricted metadata field: its id with every character other than a letter
     * or digit replaced by '_', then "_key_text".
     */
    static String restrictedKeywordFieldname(TeamsIdentifier fieldId)
    {
        StringBuilder b = new StringBuilder();
        for (char c : fieldId.asString().toCharArray())
        {
            b.append(Character.isLetterOrDigit(c) ? c : '_');
        }
        return b.append("_key_text").toString();
    }

    /** The value as a quoted Solr phrase, inner quotes escaped. */
    private static String quote(String value)
    {
        return "\"" + value.replace("\"", "\\\"") + "\"";
    }
}

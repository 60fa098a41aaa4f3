package com.eldanex.server.search.plugin;

import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchFulltextCondition;
import com.eldanex.search.SearchSortField;
import com.eldanex.search.SearchSuggestionRequest;
import com.eldanex.search.SearchSuggestionResult;
import com.eldanex.search.SearchTypeCounts;
import com.eldanex.search.facet.FacetConfiguration;
import com.eldanex.search.facet.FacetFieldRequest;
import com.eldanex.search.facet.FacetFieldResponse;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.SearchPluginInterface;
import com.eldanex.server.search.SearchPluginResult;
import com.eldanex.server.search.plugin.helper.SolrCommonHelper;
import com.eldanex.server.search.plugin.helper.SolrFacetField;
import com.eldanex.server.search.plugin.helper.SolrFacetHelper;
import com.eldanex.server.search.plugin.helper.SolrSearchHelper;
import com.eldanex.server.search.plugin.helper.jjtree.SolrQueryGeneratorVisitor;
import com.eldanex.server.search.util.SearchUtil;
import com.eldanex.server.security.task.RetrieveAssetViewableSecurityPolicyIdListTask;
import com.eldanex.solr.SolrConstants;
import com.eldanex.solr.SolrServerWrapper;
import com.ibm.icu.text.Normalizer;
import com.ibm.icu.text.Normalizer2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SpellCheckResponse;
import org.apache.solr.client.solrj.response.TermsResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.ModifiableSolrParams;

/**
 *
 * Plugin implementation for using Solr for search
 *
 */
public class SolrV1SearchPlugin implements SearchPluginInterface  {

    /**
     * Shared by all instances; written only through the static initializers below.
     */
    private static Log log = LogFactory.getLog(SolrV1SearchPlugin.class);

    /**
     * Loaded once at class load from the "/utr30.nrm" resource on the classpath, in COMPOSE mode.
     * Partial terms for terms-based suggestions pass through it, so prefixes are compared in the
     * same normalized form.
     */
    private static final Normalizer2 normalizer = Normalizer2.getInstance(
            SolrQueryGeneratorVisitor.class.getResourceAsStream("/utr30.nrm"),
            "utr30", Normalizer2.Mode.COMPOSE);
    /**
     * Holds the plugin attributes from initialize; null or empty means every attribute takes its
     * default, for example terms-based suggestions.
     */
    private Map<String, String> attributeMap = null;

    /**
     * Invoked at plugin registration time; stores the attributes and connects to the Solr server
     * @param attributes key/value pairs of configuration file elements that are children of the attributes element
     * (empty if there are no attributes)
     * @throws BaseTeamsException If initialization fails
     *
     */
    @Override
    public void initialize( Map attributes ) throws BaseTeamsException{
        log.trace( ">>initialize()" );
        // The map is kept as given, not copied, and is read later by retrieveSearchSuggestions.
        attributeMap = attributes;
        if ( log.isDebugEnabled() ) {
            if ( attributeMap != null && !attributeMap.isEmpty() ) {
                Set<String> keyset = attributeMap.keySet();
                Iterator<String> iter = keyset.iterator();
                while ( iter.hasNext() ) {
                    String key = iter.next();
                    String value = attributeMap.get ( key );
                    log.debug ( "Attribute KEY = " + key + ", VALUE = " + value );
                }
            }
            else {
                log.debug("No attributes");
            }
        }
        // The plugin connects to the search server at registration, so later calls can send
        // queries through SolrServerWrapper without connecting again.
        SolrServerWrapper.connectToServer(SolrConstants.SEARCH_SVR);
        log.trace( "<<initialize()" );
    }

    /**
     * Method for performing asset searches from a teams server task
     * This is invoked when callers are doing a direct search and the number of assets that can be returned
     * may be limited by the maxHits parameter
     * @param search The Search definition
     * @param resources Handles to resources needed by the Plugin
     * @param maxHits The maximum number of hits to return
     * @param  applySecurity If true, apply the security filter
     * @return SearchPluginResult The search result
     * @throws BaseTeamsException if the search failed
     *
     */
    @Override
    public SearchPluginResult runAssetSearch( Search search, ServerPluginResources resources, Integer maxHits,
                                              boolean applySecurity )
            throws BaseTeamsException{
        // Unboxing maxHits means a null value throws before any search runs.
        int rows = maxHits;
        // Zero or a negative maxHits means no limit, so every matching asset is returned.
        if ( rows <= 0L ){
            rows = Integer.MAX_VALUE;
        }
        return runSearch(search, resources, 0, rows, applySecurity );
    }


    /**
     * Method for performing asset searches from a teams server task
     * This is invoked when callers are doing a direct search and the number of assets that can be returned
     * may be page limited
     * @param search The Search definition
     * @param resources Handles to resources needed by the Plugin
     * @param offset The offset for the first returned record.
     * @param  pageSize The maximum number of records to return.
     * @param  applySecurity If true, apply the security filter
     * @return SearchPluginResult The search result
     * @throws BaseTeamsException if the search failed
     *
     */
    @Override
    public SearchPluginResult runPagedAssetSearch( Search search, ServerPluginResources resources, Long offset,
                                                   Long pageSize, boolean applySecurity ) throws BaseTeamsException{
        // Offset and page size are narrowed to int, because runSearch and the Solr query take int
        // start and row values.
        int start = offset.intValue();
        int rows =  pageSize.intValue();
        // A page size of zero or less means "all remaining". The row count is reduced by start so
        // that start + rows stays at or below Integer.MAX_VALUE. For example, start 100 gives rows
        // of Integer.MAX_VALUE - 100.
        if ( rows <= 0L ){
            rows = Integer.MAX_VALUE - start;
        }
        return runSearch(search, resources, start, rows, applySecurity );
    }


    /**
     * Does a search that returns zero data but does return the search hit count
     * @param search The Search definition
     * @param resources Handles to resources needed by the Plugin
     * @param  applySecurity If true, apply the security filter
     * @return The total hit count
     * @throws BaseTeamsException if the search failed
     *
     */
    @Override
    public Integer getAssetSearchExpectedHitCount( Search search, ServerPluginResources resources,
                                                   boolean applySecurity ) throws BaseTeamsException{
        log.trace( ">>getAssetSearchExpectedHitCount()" );
        // Sorting, facets and type counts are cleared for the count-only query, so Solr is asked
        // for the hit count alone.
        List<SearchSortField> savedSortFieldList = search.getSortFieldList();
        FacetConfiguration savedFacetConfiguration = search.getFacetConfiguration() ;
        boolean savedTypeCountsRequested = search.isTypeCountsRequested() ;
        search.setSortFieldList(new ArrayList<SearchSortField>() );
        search.setFacetConfiguration(  null );
        search.setTypeCountsRequested(false);
        SearchPluginResult searchPluginResult = null;
        // A row count of 0 returns no documents but still reports numFound. Because no documents
        // come back, runSearch also skips facet, grouping and type-count handling.
        try {
            searchPluginResult = runSearch(search, resources, 0, 0, applySecurity );
        }
        finally {
            search.setSortFieldList(savedSortFieldList);
            search.setFacetConfiguration(savedFacetConfiguration);
            search.setTypeCountsRequested(savedTypeCountsRequested);
        }

        log.trace ( "<<getAssetSearchExpectedHitCount()" );
        return ( searchPluginResult.getTotalHitCount().intValue());
    }


    /**
     * Validates the search conditions object to ensure it has something to look for
     * @param search The search to validate
     * @throws BaseTeamsException If the conditions are not valid
     */
    private void validateHaveSearchConditions( Search search ) throws BaseTeamsException{
        // make sure the caller passed some search conditions, returning all of the assets is not supported
        List<SearchCondition> userSuppliedConditionList = search.getConditionList();
        // Any one non-empty kind of condition is enough. Checks run in order: user conditions,
        // fulltext, fixed, then container filter. Null and empty lists count as absent.
        if ( userSuppliedConditionList != null && userSuppliedConditionList.size() >0){
            return;
        }
        List<SearchFulltextCondition> fulltextConditionList = search.getFulltextConditionList();
        if ( fulltextConditionList != null && fulltextConditionList.size() > 0 ){
            return;
        }
        List<SearchCondition> fixedConditionList = search.getFixedConditionList();
        if ( fixedConditionList != null && fixedConditionList.size() > 0 ){
            return;
        }

        // Also try just a container filter
        if ( search.getContainerFilter() != null){
            return;
        }

        // A search with no criteria is rejected instead of being allowed to match every asset.
        throw new BaseTeamsException( "message.error.search.no.valid.condition",
                "no search criteria present in search" );
    }


    /**
     * Method for running asset searches as a TEAMS SERVER task.
     * @param search The Search definition
     * @param resources Handles to resources needed by the Plugin
     * @param start The offset of the first returned record
     * @param rows The maximum number of records to return
     * @param applySecurity If true, apply the security filter
     * @return SearchPluginResult The search result
     * @throws BaseTeamsException if the search failed
     *
     */
    private SearchPluginResult runSearch( Search search, ServerPluginResources resources,
                                          Integer start, Integer rows, boolean applySecurity) throws BaseTeamsException{
        log.trace( ">>runAssetSearch()" );

        // Validation runs first, so an unconstrained search fails before the security lookup or
        // the Solr round trip.
        validateHaveSearchConditions( search );
        List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
        List<FacetFieldResponse> facetFieldResponseList = null;
        SearchTypeCounts searchTypeCounts = null;

        List<TeamsIdentifier> securityIdList = null;
        Long totalHitCount = new Long(0);
        Map<String, Long> groupCountMap = new HashMap<String, Long> () ;
        // The session id is passed to queryWithAffinity so that queries from the same session go
        // through the same affinity path.
        int sessionId = resources.getSecuritySession().getId();

        if ( applySecurity ){
            // populate a security id list
            RetrieveAssetViewableSecurityPolicyIdListTask task =
                    new RetrieveAssetViewableSecurityPolicyIdListTask();
            TaskRequest taskr = new TaskRequest(resources.getStorageContext());
            TaskResult taskResult = task.execute(taskr, resources.getSecuritySession());
            // The policy ids found here are passed to query conversion, where they limit which
            // assets can match.
            securityIdList = (List<TeamsIdentifier>) taskResult.getResultDetails().getResultObject();

            // If the user has no security policies with view-asset permission,
            // return an empty result
            if (securityIdList == null || securityIdList.size() == 0) {
                log.warn("User has no security policies for which he has view asset permission, returning zero result");
                SearchPluginResult searchPluginResult = new SearchPluginResult();
                searchPluginResult.setHitCount(0L);
                searchPluginResult.setTotalHitCount(0L);
                searchPluginResult.setSecurityFilterApplied(true);
                searchPluginResult.setSearchResultCreated( false );
                searchPluginResult.setAssetIdsAreOrdered( true ); // does not matter
                searchPluginResult.setAssetIds( new AssetIdentifier[0] );
                return searchPluginResult;
            }
        }

        /* The keywords might be restricted for a user. If there is at least one fulltext condition
           not scoped to document content, the restricted keyword fields are limited to the ones
           the user is allowed to search
         */
        List<TeamsIdentifier> allowedRestrictedKeywordFieldIdList = null;
        // One condition outside the document-content scope is enough to need the list. Conditions
        // that only search file content never require the lookup.
        if ( search.getFulltextConditionList () != null ){
            boolean needAllowedRestrictedList = false;
            for ( SearchFulltextCondition fulltextCondition : search.getFulltextConditionList () ){
                if ( !SearchConstants.FULLTEXT_SCOPE_DOCUMENT_FILE_CONTENT.equalsId( fulltextCondition.getScopeId() )){
                    needAllowedRestrictedList = true;
                }
            }
            if ( needAllowedRestrictedList ){
                allowedRestrictedKeywordFieldIdList = SearchUtil.getAllowedRestrictedKeywordFieldsForUserList( resources.getStorageContext(),
                        resources.getSecuritySession() ) ;
            }
        }

        // add a conditional model restriction only if the MODEL field is not already referenced in
        // the query
        boolean needConditionalModelRestriction = true;
        // The set holds every metadata field the conditions reference. Grouping fields are added
        // to it below, so the metadata map fetched later also covers them.
        Set<TeamsIdentifier> metadataFieldIdSet = SolrCommonHelper.getMetadataFieldIdsForSearchConditions(search);
        if ( metadataFieldIdSet.contains( MetadataFieldConstants.METADATA_FIELD_ID__MODEL )){
            needConditionalModelRestriction = false;
        }

        TeamsIdentifier groupingMetadataID = null;
        // Grouping by content type uses the CONTENT_TYPE field; any other non-null grouping value
        // falls back to MODEL.
        if (search.getGroupBy() != null ) {
            if ( AssetConstants.GroupingAttribute.CONTENT_TYPE.equals( search.getGroupBy())){
                groupingMetadataID = MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_TYPE;
                metadataFieldIdSet.add( MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_TYPE );
            }
            else {
                groupingMetadataID = MetadataFieldConstants.METADATA_FIELD_ID__MODEL;
                metadataFieldIdSet.add( MetadataFieldConstants.METADATA_FIELD_ID__MODEL );
            }
        }

        Map< TeamsIdentifier, MetadataField> metadataFieldMap =
                SolrCommonHelper.getMetadataFieldEntitiesForOtherCriteria ( metadataFieldIdSet,
                search, resources.getStorageContext() );

        Map<Integer, String> queryFacetMap = null ;
        try {
            SolrQuery query = SolrSearchHelper.convertSdkSearchToSolrQuery( search, metadataFieldMap,
                    securityIdList, allowedRestrictedKeywordFieldIdList, resources);

            List<SolrFacetField> solrFacetFieldList = null;
            solrFacetFieldList = SolrFacetHelper.convertSdkFacetInputsToSolrFacetInputs(search, query,
                    metadataFieldMap );

            // The helper is told whether facet fields were also requested, and it adds query
            // facets for type counts. Its returned map is needed later to read the counts from the
            // response.
            if ( search.isTypeCountsRequested()){
                boolean hasFacetConfiguration = false;
                if ( search.getFacetConfiguration() != null ){
                    List<FacetFieldRequest> fieldList = search.getFacetConfiguration().getFacetFieldRequestList();
                    if ( fieldList != null && !fieldList.isEmpty()){
                        hasFacetConfiguration  = true;
                    }
                }
                queryFacetMap =  SolrFacetHelper.generateQueryFacetsForCounts ( query, metadataFieldMap, hasFacetConfiguration );
            }

            // This runs only when no condition references MODEL, so it never adds a second
            // restriction on a field the query already constrains.
            if ( needConditionalModelRestriction ){
                SolrSearchHelper.addConditionalModelFilterQuery ( query );
            }

            // Criteria may have become filter queries only, leaving the main query empty. "*:*"
            // matches everything, so the filters alone decide the hits.
            if ( query.getQuery()== null || query.getQuery().length() == 0 ){
                query.setQuery("*:*");
            }

            // Only the asset id field is fetched, since the result carries nothing but
            // AssetIdentifiers built from uoi_id.
            query.setFields( new String[]{"uoi_id"});
            query.setStart(start);
            query.setRows(rows);
            // The default operator is upper-cased, as Solr's q.op expects AND or OR.
            query.setParam("q.op", new String[]{search.getDefaultOperator().toUpperCase()} );

            try {
                // The query string is URL-encoded, so it is decoded for a readable log line. UTF-8
                // is always supported by the JVM, so the fallback branch only guards the checked
                // exception.
                log.info ( "Solr query is: " +  URLDecoder.decode(query.toString(),"UTF-8" ) );
            }
            catch ( UnsupportedEncodingException cannotHappen){
                log.info ( "Solr query is: " + query.toString());
            }

            // Generate the search URL to copy into the browser to submit manually
            if ( log.isDebugEnabled() ) {
                StringBuffer searchUrl = new StringBuffer();
                searchUrl.append( SolrServerWrapper.getSolrUrl(  ) );
                // The debug URL mirrors the posted query, so it can be pasted into a browser to
                // reproduce the search.
                searchUrl.append( "/select?indent=on&version=2.2&" );
                searchUrl.append( query.toString() );
                log.debug ( "Solr URL is: " + searchUrl.toString() );
            }


            QueryResponse queryResponse  = null;
            // POST is used so that long queries, such as those with large security id lists, are
            // not limited by URL length.
            queryResponse = SolrServerWrapper.queryWithAffinity( sessionId,
                    query, SolrRequest.METHOD.POST );

            SolrDocumentList docs = queryResponse.getResults();
            // numFound is the total number of matches, independent of start and rows. It differs
            // from the number of ids returned on this page.
            totalHitCount  = new Long(docs.getNumFound());
            // Facets, grouping counts and type counts are read only when the page holds documents.
            // An empty page, including the count-only call, leaves facetFieldResponseList null and
            // groupCountMap empty.
            if ( docs.size() > 0 ) {
                assetIdList = new ArrayList<AssetIdentifier>(docs.size());

                String groupFacetFieldSolrName = null ;
                if ( groupingMetadataID != null ) {
                    // If several facet fields share the grouping field id, the last match supplies
                    // the Solr field name.
                    for ( SolrFacetField facetField : solrFacetFieldList ){
                        if ( groupingMetadataID.equals ( facetField.getFacetFieldRequest().getFieldId())){
                            groupFacetFieldSolrName = facetField.getSolrFieldName();
                        }
                    }
                }

                FacetField groupingFacetField = queryResponse.getFacetField(groupFacetFieldSolrName);
                if ( groupingFacetField != null ) {
                    groupCountMap =  SolrFacetHelper.getGroupingMapFromResponse( groupingMetadataID,
                            groupingFacetField, queryResponse, resources.getStorageContext() );
                }

                for ( SolrDocument doc : docs ) {
                     String assetId = doc.getFieldValue("uoi_id").toString();
                     assetIdList.add ( new AssetIdentifier( assetId) );
                }
                // A facet response list is built only when facet inputs were produced, so callers
                // that requested none receive null.
                if (solrFacetFieldList.size() > 0 ) {
                    facetFieldResponseList = SolrFacetHelper.convertSolrFacetResponsesToSdkFacetResponses( queryResponse,
                            solrFacetFieldList );
                }
                if ( search.isTypeCountsRequested() ){
                    searchTypeCounts = SolrFacetHelper.convertQueryFacetsToTypeCounts ( queryResponse,   queryFacetMap, totalHitCount );
                }
            }
            else if ( search.isTypeCountsRequested() ) {
                // With type counts requested but no documents returned, an empty counts object is
                // set instead of null.
                searchTypeCounts = new SearchTypeCounts(); // no counts
            }
        }
        catch ( SolrServerException sse ) {
            throw new BaseTeamsException( "message.error.search.solr.runtime",
                    "Solr search runtime error", sse );
        }

        // assetIdList starts non-null and is only replaced by a new list, so this log line always
        // runs after a completed query.
        if ( assetIdList != null ) {
            log.info("Solr query matched " + totalHitCount + " assets, and returned " + assetIdList.size()  + " asset ids." );
        }

        SearchPluginResult searchPluginResult = new SearchPluginResult();
        searchPluginResult.setSecurityFilterApplied( applySecurity );
        searchPluginResult.setSearchResultCreated( false );
        searchPluginResult.setAssetIdsAreOrdered(true);
        // Ids keep Solr's result order, which is why the result is marked as ordered.
        searchPluginResult.setAssetIds(assetIdList.toArray(new AssetIdentifier[0]));
        searchPluginResult.setHitCount(  new Long (assetIdList.size()) );
        searchPluginResult.setTotalHitCount( totalHitCount );
        searchPluginResult.setFacetFieldResponseList( facetFieldResponseList  );
        searchPluginResult.setSearchTypeCounts( searchTypeCounts  );
        searchPluginResult.setGroupCountMap( groupCountMap );

        log.trace( "<<runAssetSearch()" );
        return  searchPluginResult;
    }


    /**
     * Direct asset retrieval using the search index; not supported by this plugin.
     * @param search The Search to run
     * @param resources  Handles to resources the plugin might need.
     * @param maxHits Maximum number of assets to return.
     * @param startPos The start position
     * @param endPos The end position
     * @param  applySecurity If true, apply the security filter
     * @return always null
     */
     @Override
     public SearchPluginResult runDirectAssetRetrievalSearch( Search search, ServerPluginResources resources, Integer maxHits,
                     Integer startPos,  Integer endPos, boolean applySecurity ) throws BaseTeamsException {
         return null; // Solr plugin doesn't do this
    }


    /**
     * Search suggestions are based on using the Solr "Suggester" or "terms"
     * Both are used here, specified by the attributes passed to initialize
     * @param suggestionRequest object containing partial search term and index dictionary to use to make a suggestion.
     * @param resources Handles to resources needed by the Plugin
     * @param maxSuggestions The maximum number of suggestions to return
     * @return List of suggestions. Empty list is returned if no suggestions available
     * @throws BaseTeamsException if the suggestion request failed
     */
    @Override
    public SearchSuggestionResult retrieveSearchSuggestions( SearchSuggestionRequest suggestionRequest,
                                                             ServerPluginResources resources,
                                                             Integer maxSuggestions ) throws BaseTeamsException {

        // defaults to the terms method
        boolean useTermsMethod = true;
        int sessionId = resources.getSecuritySession().getId();

        // Check for attributes for the plugin to see if we are using suggester or terms-based suggestions
        if ( attributeMap != null && !attributeMap.isEmpty() ) {
            // Only the value "SUGGESTER", in any letter case, selects the suggester. A missing or
            // unrecognized value keeps the terms method.
            String suggestionMethod = attributeMap.get ( "SUGGESTION_METHOD" );
            if ( log.isDebugEnabled() ){
                if ( "SUGGESTER".equalsIgnoreCase( suggestionMethod )){
                    log.debug ( "Using Suggester for search suggestions" );
                }
                else if ( "TERMS".equalsIgnoreCase ( suggestionMethod )){
                    log.debug ( "Using Terms for search suggestions" );
                }
                else {
                    log.debug ( "Unrecognized value for SUGGESTION_METHOD attribute, using default method." );
                }
            }

            if ( "SUGGESTER".equalsIgnoreCase( suggestionMethod )){
                useTermsMethod= false;
            }
        }

        List<String> suggestionList;
        if ( useTermsMethod ) {
            suggestionList = retrieveSuggestionsUsingTerms ( sessionId, suggestionRequest.getInput(),
                    suggestionRequest.getIndexId(), maxSuggestions );
        }
        else {
            suggestionList = retrieveSuggestionsUsingSuggester ( sessionId, suggestionRequest.getInput(),
                    suggestionRequest.getIndexId(), maxSuggestions );
        }

        return new SearchSuggestionResult( suggestionList );
    }


    private List<String> retrieveSuggestionsUsingSuggester ( int sessionId, String partialTerm, String dictionary,
                                                             Integer maxSuggestions ) throws BaseTeamsException {

        List<String> suggestionList = new ArrayList<String>();

        // Request maxSuggestions + 1, as the term itself may be in the dictionary.
        int suggestionCount = maxSuggestions ;
        // One extra suggestion is requested because the typed term itself may come back. The
        // increment is skipped at Integer.MAX_VALUE to avoid overflow, and for zero or negative
        // limits.
        if  ( maxSuggestions > 0  && maxSuggestions < Integer.MAX_VALUE ) {
            suggestionCount++;
        }
        ModifiableSolrParams params = new ModifiableSolrParams();
        params.set("spellcheck", new String[]{"on"});
        params.set("spellcheck.dictionary", new String[]{dictionary});
        params.set("spellcheck.q", new String[]{partialTerm});
        params.set("spellcheck.onlyMorePopular", new String[]{"true"});
        // onlyMorePopular limits alternatives to terms more frequent than the input.
        params.set("spellcheck.count", suggestionCount);
        params.set("qt", new String[]{"/suggester"});

        try {
            QueryResponse response = SolrServerWrapper.queryWithAffinity( sessionId,
                    params, SolrRequest.METHOD.POST);
            SpellCheckResponse spellCheckResponse = response.getSpellCheckResponse();
            if ( spellCheckResponse != null ){
                List<SpellCheckResponse.Suggestion> solrSuggestionList = spellCheckResponse.getSuggestions ();
                // Suggestions are only used when exactly one suggestion entry is returned
                if ( solrSuggestionList != null  && solrSuggestionList.size() == 1 ){
                    SpellCheckResponse.Suggestion solrSuggestion = solrSuggestionList.get( 0 );
                    if ( solrSuggestion!= null ){
                        List<String> solrAlternativeList = solrSuggestion.getAlternatives();
                        // The list is cut back to maxSuggestions, so the extra one requested above
                        // is dropped when the dictionary returns it.
                        for  (int i = 0; (i < solrAlternativeList.size() && i < maxSuggestions); i++){
                            suggestionList.add ( solrAlternativeList.get(i) );
                        }
                    }
                }
            }
            return suggestionList;
        }
        catch ( SolrServerException sse ) {
            throw new BaseTeamsException( "message.error.search.solr.runtime",
                    "Solr search runtime error", sse );
        }
    }


    private List<String> retrieveSuggestionsUsingTerms ( int sessionId, String partialTerm, String dictionary,
                                                         Integer maxSuggestions ) throws BaseTeamsException {

        List<String> suggestionList = new ArrayList<String>();
        // quickCheck avoids a full normalization pass when the input is already in normalized
        // form. A MAYBE or NO answer triggers normalization.
        if ( normalizer.quickCheck(partialTerm) != Normalizer.YES) {
            partialTerm =normalizer.normalize( partialTerm);
        }
        ModifiableSolrParams params = new ModifiableSolrParams();
        params.set( "terms.fl", new String[]{dictionary});
        // Sorting by count returns the most frequent indexed terms with the prefix first, and
        // terms.limit caps how many come back.
        params.set( "terms.sort",new String[]{"count"});
        params.set( "terms.prefix", new String[]{partialTerm});
        params.set(  "terms.limit", maxSuggestions.intValue());
        params.set( "qt", new String[]{"/terms"});
        try {
            QueryResponse response = SolrServerWrapper.queryWithAffinity( sessionId,
                    params, SolrRequest.METHOD.POST);
            TermsResponse termsResponse = response.getTermsResponse();

            if( termsResponse != null ) {
                // Terms are read back from the field named by dictionary, the same field sent as
                // terms.fl.
                List<TermsResponse.Term> termList = termsResponse.getTerms(dictionary);
                if( termList != null ) {
                    for( TermsResponse.Term term : termList) {
                        suggestionList.add ( term.getTerm() );
                    }

                }
            }
            return suggestionList;
        }
        catch ( SolrServerException sse ) {
            throw new BaseTeamsException( "message.error.search.solr.runtime",
                    "Solr search runtime error", sse );
        }
    }

}

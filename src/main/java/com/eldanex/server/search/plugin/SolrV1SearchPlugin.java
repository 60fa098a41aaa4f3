package com.eldanex.server.search.plugin;

import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataLocale;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchFulltextCondition;
import com.eldanex.search.SearchScalarCondition;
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
import com.eldanex.server.metadata.admin.task.RetrieveLocaleListTask;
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

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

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
import org.apache.solr.common.SolrException;
import org.apache.solr.common.params.ModifiableSolrParams;

/**
 * Using Solr for all search criteria.  Generate query where each search condition is translated to the
 * Solr field.
 */
public class SolrV1SearchPlugin implements SearchPluginInterface {

   private static Log log = LogFactory.getLog(SolrV1SearchPlugin.class);
   /**
    * The utr30 normalizer is built once, when the class loads, from a classpath resource. It is
    * shared by all suggestion requests.
    */
   private static final Normalizer2 normalizer = Normalizer2.getInstance(SolrQueryGeneratorVisitor.class.getResourceAsStream("/utr30.nrm"), "utr30", Normalizer2.Mode.COMPOSE);

   /**
    * Attribute map to control the specific sub plugin used of several possible within the main plugin,
    * or other functionality beyond the default functionality.
    */
   private Map<String,String> attributeMap = null;


   public SolrV1SearchPlugin() {
   }


   /**
    * Initialize the search plug-in
    *
    * @param attributes Map that has String,String entries of attribute name and value.
    *
    * @throws BaseTeamsException All exceptions from implementors of this method
    * should be BaseTeamsExceptions, or structured which could be converted to/from
    * a BaseTeamsException.
    */
   public void initialize(Map attributes)
   throws BaseTeamsException
   {
      // Initialization also connects to the search server. A search run before initialize has no
      // attribute map to read.
      log.trace(">>initialize()");

      // The caller's map is kept by reference, and its SUGGESTION_METHOD entry is read later by
      // retrieveSearchSuggestions.
      attributeMap = attributes;

      if (log.isDebugEnabled()) {
         if ( (attributeMap != null) && (!attributeMap.isEmpty()) ) {
            Set<String> keyset = attributeMap.keySet();
            Iterator<String> iter = keyset.iterator();
            while (iter.hasNext()) {
               String key = iter.next();
               String value = attributeMap.get(key);
               log.debug("Attribute KEY = " + key + ", VALUE = " + value);
            }
         }
         else {
            log.debug("No attributes");
         }
      }

      // connect to the search server
      SolrServerWrapper.connectToServer(SolrConstants.SEARCH_SVR);

      log.trace("<<initialize()");
   }


   /**
    * Run an asset search (does not retrieve asset data).
    *
    * @param search The Search definition.
    * @param resources ServerPluginResources instance.
    * @param maxHits The maximum number of hits to allow for this search.
    * A value of zero or less indicates no limit.
    * @param applySecurity If true, apply user asset security to this search.
    * @return SearchPluginResult instance, should contain the total hit count and
    * the AssetIdentifier list if search was successful.
    * @throws BaseTeamsException If an error occurs running the search.
    */
   public SearchPluginResult runAssetSearch(Search search,
                                            ServerPluginResources resources,
                                            Integer maxHits,
                                            boolean applySecurity)
   throws BaseTeamsException
   {
      // Zero or a negative maxHits means no limit. That becomes MAX_VALUE rows from start 0, which
      // cannot overflow.
      int rows = maxHits;
      if (rows <= 0L) {
         rows = Integer.MAX_VALUE;
      }

      return runSearch(search, resources, 0, rows, applySecurity);
   }


   /**
    * Run a paged asset search (does not retrieve asset data).  Pages are zero-based.
    *
    * @param search The Search definition.
    * @param resources ServerPluginResources instance.
    * @param offset The starting point (zero-based) inside the overall result
    * set from which to select the given page size of items.
    * @param pageSize The number of items in the result.  Zero means return
    * all items starting after the given offset.
    * @param applySecurity If true, apply user asset security to this search.
    * @return SearchPluginResult instance, should contain the total hit count and
    * the AssetIdentifier list if search was successful.
    * @throws BaseTeamsException If an error occurs running the search.
    */
   public SearchPluginResult runPagedAssetSearch(Search search,
                                                 ServerPluginResources resources,
                                                 Long offset,
                                                 Long pageSize,
                                                 boolean applySecurity)
   throws BaseTeamsException
   {
      // Offset and page size are narrowed with intValue(), so Solr only ever sees int paging
      // values.
      int start = offset.intValue();
      int rows = pageSize.intValue();
      if (rows <= 0L) {
         // Shrink the "all rows" request so that start + rows never exceeds Integer.MAX_VALUE. For
         // example, start 100 gives rows 2147483547 rather than MAX_VALUE.
         rows = (int)((long)Integer.MAX_VALUE - start);
      }

      return runSearch(search, resources, start, rows, applySecurity);
   }


   /**
    * Run an asset search for the specific purpose of returning the expected hit count for the given criteria.
    *
    * @param search The Search definition.
    * @param resources ServerPluginResources instance.
    * @param applySecurity If true, apply user asset security to this search.
    * @return Integer expected hit count.
    * @throws BaseTeamsException If an error occurs running the search.
    */
   public Integer getAssetSearchExpectedHitCount(Search search,
                                                 ServerPluginResources resources,
                                                 boolean applySecurity)
   throws BaseTeamsException
   {
      log.trace(">>getAssetSearchExpectedHitCount()");

      // Sorting, facets and type counts do not affect numFound, so they are switched off for a
      // count-only query. They are saved first because the caller's Search object is changed in
      // place.
      List<SearchSortField> savedSortFieldList = search.getSortFieldList();
      FacetConfiguration savedFacetConfiguration = search.getFacetConfiguration();
      boolean savedTypeCountsRequested = search.isTypeCountsRequested();
      search.setSortFieldList(new ArrayList<SearchSortField>());
      search.setFacetConfiguration(null);
      search.setTypeCountsRequested(false);

      SearchPluginResult result = null;
      try {
         // Zero rows makes Solr return only the hit count and no documents, so the returned id
         // list is empty.
         result = runSearch(search, resources, 0, 0, applySecurity);
      }
      finally {
         search.setSortFieldList(savedSortFieldList);
         search.setFacetConfiguration(savedFacetConfiguration);
         search.setTypeCountsRequested(savedTypeCountsRequested);
      }

      log.trace("<<getAssetSearchExpectedHitCount()");
      // runSearch either returns a result or throws, so result is non-null here.
      return result.getTotalHitCount().intValue();
   }


   /**
    * Ensure the search contains at least one criterion or condition.
    *
    * @param search
    * @throws BaseTeamsException If search doesn't have any criteria/conditions.
    */
   private void validateHaveSearchConditions( Search search )
   throws BaseTeamsException{
      // verify the user-supplied list is not empty
      List<SearchCondition> userSuppliedConditionList = search.getConditionList();
      // Any one of these is enough: user conditions, fulltext conditions, fixed conditions, or a
      // container filter on its own.
      if((userSuppliedConditionList != null) && (userSuppliedConditionList.size() > 0)){
         return;
      }

      List<SearchFulltextCondition> fulltextConditionList = search.getFulltextConditionList();
      if( (fulltextConditionList != null) && (fulltextConditionList.size() > 0) ){
         return;
      }

      List<SearchCondition> fixedConditionList = search.getFixedConditionList();
      if( (fixedConditionList != null) && (fixedConditionList.size() > 0) ){
         return;
      }

      if( (search.getContainerFilter() != null ) ){
         return;
      }

      throw new BaseTeamsException("message.error.search.no.valid.condition",
         "no search criteria present in search");
   }


   /**
    * If any metadata field specified in the search is configured as multilingual,
    * validate the locale code if present.  Also return the list of non-default locale ids
    * needed to process multilingual metadata fields.  If the locale code is set to
    * the default locale, null it out so it will be returned as the default locale.
    *
    * @param search Whose query is being invoked
    * @param metadataFieldMap Map of all metadata fields
    * @param haveAllowedRestrictedList Boolean flag if user has non-empty allowed restricted keyword field list
    * @param resources ServerPluginResources needed to check the validity of the locale.
    * @return List of String locale ids that may need to be processed as part of search.
    * @throws BaseTeamsException
    */
   private List<String> validateAndRetrieveMultilingualLocaleIdList( Search                      search,
                                                                     Map<TeamsIdentifier, MetadataField> metadataFieldMap,
                                                                     boolean                     haveAllowedRestrictedList,
                                                                     ServerPluginResources              resources )
   throws BaseTeamsException {

      List<String> multilingualLocaleIdList = new ArrayList<String>();

      // use of a multilingual metadata field requires using the user's locale param to perform operations on that metadata field
      String localeIdForSearch = search.getMultilingualLanguageCode();

      // A blank locale code is treated the same as no code, and the Search object is updated to
      // match.
      if(localeIdForSearch != null){
         localeIdForSearch = localeIdForSearch.trim();
         if(localeIdForSearch.isEmpty()){
            localeIdForSearch = null;

            // set it back to null so later we do not need to check empty
            search.setMultilingualLanguageCode(null);
         }
      }

      // Having allowed restricted keyword fields always forces the locale list to be retrieved.
      // Without them, a locale code plus at least one multilingual scalar condition is needed.
      boolean needToRetrieve = haveAllowedRestrictedList;
      if( (haveAllowedRestrictedList == false) &&
         (localeIdForSearch != null) ){
         // get the list of metadata fields referenced in the search and determine
         // if any of them are configured as multilingual
         List<SearchCondition> conditionList = search.getConditionList();
         if(conditionList != null){
            for(SearchCondition condition : conditionList){
               if( condition instanceof SearchScalarCondition ){
                  TeamsIdentifier fieldId = ((SearchScalarCondition)condition).getMetadataFieldId();
                  MetadataField field = metadataFieldMap.get(fieldId);
                  if( ( field != null) && ( field.isMultilingual() ) ){
                     needToRetrieve = true;
                     break;
                  }
               }
            }
         }
      }

      if( needToRetrieve ){
         // validate if the locale id is configured in the system
         boolean showInUse = false;
         RetrieveLocaleListTask task = new RetrieveLocaleListTask( showInUse );
         TaskRequest taskr = new TaskRequest( resources.getStorageContext() );
         TaskResult taskResult = task.execute( taskr, resources.getSecuritySession() );
         List<MetadataLocale> metadataLocaleList = (List<MetadataLocale>)taskResult.getResultDetails().getResultObject();
         boolean localeIdValid = false;
         // With no locale code there is nothing to validate, but the non-default locale list is
         // still built.
         if(localeIdForSearch == null){
            localeIdValid = true;
         }
         if(metadataLocaleList != null){
            for(MetadataLocale metadataLocale : metadataLocaleList){
               String localeCode = metadataLocale.getCode();
               // Matching ignores case, and only the first matching locale counts.
               if( ! localeIdValid ){
                  if( localeIdForSearch.equalsIgnoreCase(localeCode) ){
                     localeIdValid = true;
                     // Selecting the default locale is stored as a null code, which later code
                     // treats as the default.
                     if(metadataLocale.isDefault()){
                        // set it back to null so later we do not have to worry about the code when not necessary
                        search.setMultilingualLanguageCode(null);
                     }
                  }
               }

               // this list will be used to process only those fields configured as multilingual
               // we do not need to process the default localeId
               if(metadataLocale.isDefault()){
                  continue;
               }else{
                  multilingualLocaleIdList.add(localeCode);
               }
            }
         }

         // This can only fail when a non-blank code matched no configured locale.
         if(! localeIdValid ){
            throw new BaseTeamsException("message.error.search.invalid.ml.localeid", "mulitlingual locale id ["+localeIdForSearch+"] not configured");
         }

      }

      return multilingualLocaleIdList;
   }


   /**
    * Run an asset search.
    *
    * @param search The Search definition.
    * @param resources ServerPluginResources instance.
    * @param start Java Integer of starting point in overall result set.
    * @param rows Java Integer of number of result rows to return.
    * @param applySecurity
    * @return SearchPluginResult instance, should contain the total hit count and
    * the AssetIdentifier list if search was successful.
    * @throws BaseTeamsException If an error occurs running the search.
    */
   private SearchPluginResult runSearch(Search search,
                                        ServerPluginResources resources,
                                        Integer start,
                                        Integer rows,
                                        boolean applySecurity)
   throws BaseTeamsException
   {
      log.trace(">>runAssetSearch()");

      validateHaveSearchConditions(search);

      List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();

      List<FacetFieldResponse> facetFieldResponseList = null;

      SearchTypeCounts searchTypeCounts = null;

      List<TeamsIdentifier> securityIdList = null;

      Long totalHitCount = new Long(0L);

      // group-by count map
      Map<String, Long> groupCountMap = new HashMap<String, Long>();


      // The session id drives server affinity, so queries from one session are sent through the
      // same affinity key.
      int sessionId = resources.getSecuritySession().getId();
      if (applySecurity) {
         /*
          * Security filter is applied inside the search, using the security policy ids
          * for which the user may view assets.
          */
         RetrieveAssetViewableSecurityPolicyIdListTask task = new RetrieveAssetViewableSecurityPolicyIdListTask();
         TaskRequest taskr = new TaskRequest( resources.getStorageContext() );
         TaskResult taskResult = task.execute( taskr, resources.getSecuritySession() );
         securityIdList = (List<TeamsIdentifier>)taskResult.getResultDetails().getResultObject();

         // A user with no viewable security policy can see no asset. The search returns an empty
         // result without contacting Solr, and it still reports that the security filter was
         // applied.
         if (securityIdList == null || securityIdList.size() == 0) {
            log.warn("User has no security policies for which he has view asset permission, returning zero result");
            SearchPluginResult searchPluginResult = new SearchPluginResult();
            searchPluginResult.setHitCount(0L);
            searchPluginResult.setTotalHitCount(0L);
            searchPluginResult.setSecurityFilterApplied(true);
            searchPluginResult.setSearchResultCreated(false);
            searchPluginResult.setAssetIdsAreOrdered(true);
            searchPluginResult.setAssetIds(new AssetIdentifier[0]);
            return searchPluginResult;
         }
      }

      /*
       * Check if any fulltext condition is in the search whose scope is other than
       * document-file content.  These searches need the user's allowed restricted
       * keyword fields.
       */

      // null if not needed, list of field ids if needed
      List<TeamsIdentifier> allowedRestrictedKeywordFieldIdList = null;

      // true if we need the list of fields and restrictions for the user
      boolean needAllowedRestrictedList = false;

      // true if the user has a non-empty list of allowed restricted keyword fields
      boolean haveAllowedRestrictedList = false;

      // The allowed restricted keyword fields are fetched only when some fulltext condition has a
      // scope other than document file content. The top-level fulltext list is checked first, then
      // any fulltext conditions nested in the general condition list.
      if( (search.getFulltextConditionList() != null) ||
         (search.getConditionList() != null)
         ){

         if( search.getFulltextConditionList() != null ){
            for( SearchFulltextCondition fulltextCondition : search.getFulltextConditionList()){
               if( ! SearchConstants.FULLTEXT_SCOPE_DOCUMENT_FILE_CONTENT.equalsId(fulltextCondition.getScopeId()) ){
                  // any other than the document file scope will need the list of keyword fields and restrictions for the user
                  needAllowedRestrictedList = true;
                  break;
               }
            }
         }

         if( (needAllowedRestrictedList == false) &&
            (search.getConditionList() != null) ){
            for( SearchCondition condition : search.getConditionList() ){
               if( condition instanceof SearchFulltextCondition ){
                  SearchFulltextCondition fulltextCondition = (SearchFulltextCondition)condition;
                  if( ! SearchConstants.FULLTEXT_SCOPE_DOCUMENT_FILE_CONTENT.equalsId(fulltextCondition.getScopeId()) ){
                     // any other than the document file scope will need the list of keyword fields and restrictions for the user
                     needAllowedRestrictedList = true;
                     break;
                  }
               }
            }
         }

         if( needAllowedRestrictedList ){
            // A null or empty list leaves haveAllowedRestrictedList false. The list itself is
            // still passed on to query generation.
            allowedRestrictedKeywordFieldIdList = SearchUtil.getAllowedRestrictedKeywordFieldsForUserList(resources.getStorageContext(), resources.getSecuritySession());
            if( (allowedRestrictedKeywordFieldIdList != null) &&
               (allowedRestrictedKeywordFieldIdList.isEmpty() == false) ){
               haveAllowedRestrictedList = true;
            }
         }
      }


      // indicates if we need to restrict to assets with model filter query to conditional models
      boolean needConditionalModelRestriction = true;

      // get all metadata fields that are referenced in the search conditions
      Set<TeamsIdentifier> metadataFieldIdSet = SolrCommonHelper.getMetadataFieldIdsForSearchConditions(search);

      // When the search already references the model field, the conditional model filter query is
      // not added.
      if( metadataFieldIdSet.contains(MetadataFieldConstants.METADATA_FIELD_ID__MODEL) ){
         // the search already references the model field, so the conditional model
         // filter query would duplicate that condition
         needConditionalModelRestriction = false;
      }

      /**
       * Grouping attribute is either model or content-type.  If set, we want to add
       * it to the set of metadata fields needed to be retrieved.
       */
      TeamsIdentifier groupingMetadataID = null;
      // Any groupBy value other than CONTENT_TYPE groups by model. The grouping field is added to
      // the id set so that its MetadataField entity is loaded along with the condition fields.
      if( search.getGroupBy() != null ) {
         // set the metadata id for grouping, either model or content-type
         if (AssetConstants.GroupingAttribute.CONTENT_TYPE.equals(search.getGroupBy())) {
            groupingMetadataID = MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_TYPE;
            metadataFieldIdSet.add(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_TYPE);
         } else {
            groupingMetadataID = MetadataFieldConstants.METADATA_FIELD_ID__MODEL;
            metadataFieldIdSet.add(MetadataFieldConstants.METADATA_FIELD_ID__MODEL);
         }
      }

      // get metadata field entities for all metadata fields in the search conditions and/or grouping fields
      Map<TeamsIdentifier, MetadataField> metadataFieldMap = SolrCommonHelper.getMetadataFieldEntitiesForOtherCriteria(metadataFieldIdSet, search, resources.getStorageContext());

      // checks the search conditions
      // for multilingual fields
      // if no multilingual fields the multilingualLocaleIdList will be empty
      // otherwise we get list of configured locale ids
      List<String> multilingualLocaleIdList = validateAndRetrieveMultilingualLocaleIdList(search, metadataFieldMap, haveAllowedRestrictedList, resources);


      Map<Integer,String> queryFacetMap = null;
      try {
         SolrQuery query = SolrSearchHelper.convertSdkSearchToSolrQuery(search, metadataFieldMap, securityIdList, allowedRestrictedKeywordFieldIdList, multilingualLocaleIdList, resources);

         // Solr facet fields
         List<SolrFacetField> solrFacetFieldList = SolrFacetHelper.convertSdkFacetInputsToSolrFacetInputs(search, query, metadataFieldMap, resources);

         // if user requested search type counts
         if (search.isTypeCountsRequested()) {

            // true if the user explicitly requested facet field in the configuration
            boolean hasFacetConfiguration = false;
            if (search.getFacetConfiguration() != null) {
               List<FacetFieldRequest> fieldList = search.getFacetConfiguration().getFacetFieldRequestList();
               if (fieldList != null && !fieldList.isEmpty()) {
                  // facet configuration has fields in it, user explicitly request facets fields
                  hasFacetConfiguration = true;
               }
            }

            queryFacetMap = SolrFacetHelper.generateQueryFacetsForCounts(query, metadataFieldMap, hasFacetConfiguration);
         }

         if( needConditionalModelRestriction ){
            SolrSearchHelper.addConditionalModelFilterQuery( query );
         }

         // An empty main query becomes match-all, so a search made only of filter queries
         // (security, model, container) still returns documents.
         if ((query.getQuery() == null) || (query.getQuery().length() == 0)) {
            query.setQuery("*:*");
         }


         // Only the asset id field is requested, because asset data is not retrieved here.
         query.setFields("uoi_id");

         query.setStart(start);

         query.setRows(rows);

         // The default operator is upper-cased for q.op.
         query.setParam("q.op", search.getDefaultOperator().toUpperCase());

         // The server's default time zone is sent as TZ, which Solr uses for date math and date
         // rounding.
         query.setParam("TZ", TimeZone.getDefault().getID());



         // include Solr debug info when debug logging is enabled
         if (log.isDebugEnabled()) {
            // Solr debug output is requested only at debug level, because it is read back below
            // for the timing log.
            query.setParam("debugQuery", "on");
         }

         // show the resulting query
         try {
            // The query string is URL-encoded parameters, so it is decoded for readability. If
            // decoding fails, the raw form is logged instead.
            log.info("Solr query is: " + URLDecoder.decode(query.toString(), "UTF-8"));
         }
         catch (UnsupportedEncodingException e) {
            log.info("Solr query is: " + query.toString());
         }

         if (log.isDebugEnabled()) {

            StringBuffer searchUrl = new StringBuffer();
            searchUrl.append( SolrServerWrapper.getSolrUrl() );

            searchUrl.append("/select?indent=on&version=2.2&");
            searchUrl.append(query.toString());

            log.debug("Solr URL is: " + searchUrl.toString());
         }

         // POST is used so that long generated queries are not bound by URL length limits.
         QueryResponse queryResponse = SolrServerWrapper.queryWithAffinity( sessionId, query, SolrRequest.METHOD.POST);
         SolrDocumentList docs = queryResponse.getResults();
         // numFound is the total number of matches, independent of start and rows.
         totalHitCount = new Long(docs.getNumFound());


         if (log.isDebugEnabled()) {

            Map<String,Object> debugMap = queryResponse.getDebugMap();
            if (debugMap != null) {
               Object tObject = debugMap.get("timing");
               if (tObject != null) {
                  log.debug("Solr timings: " + tObject.toString());
               }
            }
         }

         // Grouping counts, facet responses and type counts are built only when the returned page
         // is non-empty. A count-only query with zero rows therefore gets none of them.
         if (docs.size() > 0) {
            assetIdList = new ArrayList<AssetIdentifier>(docs.size());

            // solr name of the result to return
            String groupFacetFieldSolrName = null;

            // identify field given by model or content type
            if (groupingMetadataID != null) {
               // The loop has no break, so if several facet fields match the grouping field, the
               // last one wins.
               for (SolrFacetField facetField : solrFacetFieldList) {
                  if (groupingMetadataID.equals(facetField.getFacetFieldRequest().getFieldId())) {
                     groupFacetFieldSolrName = facetField.getSolrFieldName();
                  }
               }
            }

            FacetField groupingFacetField = queryResponse.getFacetField(groupFacetFieldSolrName);
            if (groupingFacetField != null) {
               groupCountMap = SolrFacetHelper.getGroupingMapFromResponse(groupingMetadataID, groupingFacetField, queryResponse, resources.getStorageContext());
            }

            for (SolrDocument doc : docs) {

               // Every returned document is expected to carry uoi_id, because the field list is
               // limited to it.
               String assetId = doc.getFieldValue("uoi_id").toString();
               assetIdList.add(new AssetIdentifier(assetId));


            }

            if (solrFacetFieldList.size() > 0) {
               facetFieldResponseList = SolrFacetHelper.convertSolrFacetResponsesToSdkFacetResponses(queryResponse, solrFacetFieldList);
            }

            if (search.isTypeCountsRequested()) {
               searchTypeCounts = SolrFacetHelper.convertQueryFacetsToTypeCounts(queryResponse, queryFacetMap, totalHitCount);
            }

         }
         else {
            // An empty page still yields a type-counts object when one was requested, so callers
            // get a non-null value.
            if (search.isTypeCountsRequested()) {
               searchTypeCounts = new SearchTypeCounts();
            }
         }
      }
      catch (IOException | SolrServerException sse) {
         throw new BaseTeamsException("message.error.search.solr.runtime", "Solr search runtime error", sse);
      }
      catch (SolrException se) {
         log.error("Error returned from Solr server: " + se.getMessage());
         throw new BaseTeamsException("message.error.search.solr.runtime", "Solr search runtime error");
      }


      // The id list is never null at this point, because it starts as an empty list.
      if (assetIdList != null) {
         log.info("Solr query matched " + totalHitCount + " assets, and returned " + assetIdList.size() + " asset ids.");
      }


      SearchPluginResult searchPluginResult = new SearchPluginResult();
      searchPluginResult.setSecurityFilterApplied(applySecurity);
      searchPluginResult.setSearchResultCreated(false);
      // Ids keep Solr's result order, which is why the ids are reported as ordered.
      searchPluginResult.setAssetIdsAreOrdered(true);
      searchPluginResult.setAssetIds(assetIdList.toArray(new AssetIdentifier[0]));  // asset ids of the returned rows
      // The hit count is the size of this page, while the total hit count is Solr's full match
      // count.
      searchPluginResult.setHitCount(new Long(assetIdList.size()));
      searchPluginResult.setTotalHitCount(totalHitCount);
      searchPluginResult.setFacetFieldResponseList(facetFieldResponseList);
      searchPluginResult.setSearchTypeCounts(searchTypeCounts);
      searchPluginResult.setGroupCountMap(groupCountMap);

      log.trace("<<runAssetSearch()");
      return searchPluginResult;
   }


   /**
    * Direct retrieval is not supported, so this always returns null.
    */
   public SearchPluginResult runDirectAssetRetrievalSearch(Search search,
                                                           ServerPluginResources resources,
                                                           Integer maxHits,
                                                           Integer startPos,
                                                           Integer endPos,
                                                           boolean applySecurity)
   throws BaseTeamsException
   {
      // direct asset retrieval search is not supported by this plugin
      return null;
   }


   public SearchSuggestionResult retrieveSearchSuggestions(SearchSuggestionRequest suggestionRequest,
                                                           ServerPluginResources resources,
                                                           Integer maxSuggestions)
   throws BaseTeamsException
   {
      /*
       * default method uses terms component, if attribute present defining
       * the suggestion method to use, we use it.
       */
      boolean useTermsMethod = true;

      int sessionId = resources.getSecuritySession().getId();

      List<String> suggestionList;

      // The suggester is used only when the SUGGESTION_METHOD attribute equals SUGGESTER, ignoring
      // case. Any other value, or no attributes at all, uses the terms component.
      if (attributeMap != null && !attributeMap.isEmpty()) {

         // see if the suggestion method is defined
         String suggestionMethod = attributeMap.get("SUGGESTION_METHOD");

         if (log.isDebugEnabled()) {
            if ("SUGGESTER".equalsIgnoreCase(suggestionMethod)) {
               log.debug("Using Suggester for search suggestions");
            }
            else if ("TERMS".equalsIgnoreCase(suggestionMethod)) {
                  log.debug("Using Terms for search suggestions");
            }
            else {
               log.debug("Unrecognized value for SUGGESTION_METHOD attribute, using default method.");
            }
         }

         if ("SUGGESTER".equalsIgnoreCase(suggestionMethod)) {
            useTermsMethod = false;
         }
      }


      if (useTermsMethod) {
         suggestionList = retrieveSuggestionsUsingTerms(sessionId, suggestionRequest.getInput(), suggestionRequest.getIndexId(), maxSuggestions);
      }
      else {
         suggestionList = retrieveSuggestionsUsingSuggester(sessionId, suggestionRequest.getInput(), suggestionRequest.getIndexId(), maxSuggestions);
      }

      return new SearchSuggestionResult(suggestionList);
   }


   private List<String> retrieveSuggestionsUsingSuggester(int           sessionId,
                                                          String        partialTerm,
                                                          String        dictionary,
                                                          Integer       maxSuggestions)
   throws BaseTeamsException {

      List<String> suggestionList = new ArrayList<String>();

      int suggestionCount = maxSuggestions;

      // One extra suggestion is requested from the suggester, but the loop below returns at most
      // maxSuggestions. For example, 10 requested means 11 are asked for and at most 10 are
      // returned. Zero, negative values and MAX_VALUE are passed through unchanged, so MAX_VALUE +
      // 1 cannot overflow.
      if ( ( maxSuggestions > 0 ) && ( maxSuggestions < Integer.MAX_VALUE ) ) {
         // request one extra suggestion for any positive value less than max value
         suggestionCount = suggestionCount +1;
      }

      ModifiableSolrParams params = new ModifiableSolrParams();

      params.set("spellcheck", "on");
      params.set("spellcheck.dictionary", dictionary);
      params.set("spellcheck.q", partialTerm);
      params.set("spellcheck.onlyMorePopular", "true");
      params.set("spellcheck.count", suggestionCount);
      params.set("qt", "/suggester");

      try {
         QueryResponse response = SolrServerWrapper.queryWithAffinity(sessionId, params, SolrRequest.METHOD.POST);

         SpellCheckResponse spellCheckResponse = response.getSpellCheckResponse();
         if (spellCheckResponse != null) {
            List<SpellCheckResponse.Suggestion> solrSuggestionList = spellCheckResponse.getSuggestions();
            // Alternatives are read only when Solr reports exactly one suggestion entry. Zero or
            // several entries give an empty list.
            if (solrSuggestionList != null && solrSuggestionList.size() == 1) {
               SpellCheckResponse.Suggestion solrSuggestion = solrSuggestionList.get(0);

               if (solrSuggestion != null) {
                  List<String> solrAlternativeList = solrSuggestion.getAlternatives();

                  // The loop stops at the shorter of the alternatives list and maxSuggestions.
                  for (int i=0; (i < solrAlternativeList.size() && (i < maxSuggestions)); i++) {
                     suggestionList.add(solrAlternativeList.get(i));
                  }
               }
            }
         }
      }
      catch (IOException | SolrServerException sse) {
         throw new BaseTeamsException("message.error.search.solr.runtime", "Solr search runtime error", sse);
      }
      catch (SolrException se) {
         log.error("Error returned from Solr server: " + se.getMessage());
         throw new BaseTeamsException("message.error.search.solr.runtime", "Solr search runtime error");
      }

      return suggestionList;
   }


   private List<String> retrieveSuggestionsUsingTerms(int           sessionId,
                                                      String        partialTerm,
                                                      String        dictionary,
                                                      Integer       maxSuggestions)
   throws BaseTeamsException {

      List<String> suggestionList = new ArrayList<String>();

      String normalizedTerm = partialTerm;
      // quickCheck skips the normalize call when the input is already in normalized form. Both NO
      // and MAYBE lead to a full normalize.
      if (normalizer.quickCheck(partialTerm) != Normalizer.YES) {
         normalizedTerm = normalizer.normalize(partialTerm);
      }

      ModifiableSolrParams params = new ModifiableSolrParams();

      params.set("terms.fl", dictionary);
      params.set("terms.sort", "count");
      // The prefix is sent in its normalized form, so a term typed in a different Unicode form can
      // still match.
      params.set("terms.prefix",normalizedTerm);
      // maxSuggestions goes straight into terms.limit without any adjustment.
      params.set("terms.limit", maxSuggestions.intValue());
      params.set("qt", "/terms");

      try {
         QueryResponse response = SolrServerWrapper.queryWithAffinity(sessionId, params, SolrRequest.METHOD.POST);

         TermsResponse termsResponse = response.getTermsResponse();
         if (termsResponse != null) {
            List<TermsResponse.Term> termList = termsResponse.getTerms(dictionary);
            if (termList != null) {
               for (TermsResponse.Term term : termList) {
                  suggestionList.add(term.getTerm());
               }
            }
         }
      }
      catch (IOException | SolrServerException sse) {
         throw new BaseTeamsException("message.error.search.solr.runtime", "Solr search runtime error", sse);
      }
      catch (SolrException se) {
         log.error("Error returned from Solr server: " + se.getMessage());
         throw new BaseTeamsException("message.error.search.solr.runtime", "Solr search runtime error");
      }

      return suggestionList;
   }
}

/*
 * Declares the asset search operations a remote caller can invoke: running ad hoc and saved
 * searches, counting expected hits, and managing saved searches, search configurations and facet
 * configurations, plus fetching scopes, operators, filters and suggestions. Every method takes a
 * SecuritySession as its last argument and declares BaseTeamsException, so a caller needs a
 * session before any call and must handle that checked exception on each one. Saved searches,
 * search configurations and facet configurations each get their own delete, lock and unlock calls,
 * and all of these address the item by TeamsNumberIdentifier.
 */
package com.eldanex.search.interfaces;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConfiguration;
import com.eldanex.search.SearchFilter;
import com.eldanex.search.SearchPagedResult;
import com.eldanex.search.SearchRelationalOperator;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.search.SearchScope;
import com.eldanex.search.SearchSuggestionRequest;
import com.eldanex.search.SearchSuggestionResult;
import com.eldanex.search.facet.FacetConfiguration;
import com.eldanex.security.SecuritySession;
import java.util.List;

/**
 * Remote business interface of the asset search service (AssetSearchBean).
 */
public interface AssetSearchService {

	SearchScope[] retrieveSearchScopes( SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Datatypes arrive as plain strings rather than a typed identifier, and the operators come
	 * back as an array, not a List.
	 */
	SearchRelationalOperator[] retrieveSearchRelationalOperators( String[] datatypes, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * maxHits is a boxed Integer, so null can be passed, while applySecurityFilterForAdmin is a
	 * primitive and always has to be given.
	 */
	SearchResultSummary runAssetSearch( Search search, Integer maxHits, boolean applySecurityFilterForAdmin, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Pages by a Long offset and pageSize instead of capping hits, and returns a SearchPagedResult
	 * rather than the SearchResultSummary of runAssetSearch.
	 */
	SearchPagedResult runPagedAssetSearch( Search search, Long offset, Long pageSize, boolean applySecurityFilterForAdmin, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Pages a stored search picked by its TeamsNumberIdentifier; unlike runPagedAssetSearch it
	 * takes no admin security-filter flag.
	 */
	SearchPagedResult executePagedSavedSearch(TeamsNumberIdentifier searchId, Long offset, Long pageSize, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Takes the same Search as runAssetSearch but returns only an Integer, with neither maxHits
	 * nor the admin filter flag.
	 */
	Integer retrieveAssetSearchExpectedHitCount( Search search, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Result ids are primitive longs here, not the TeamsNumberIdentifier used by the saved-search
	 * calls.
	 */
	void deleteSearchResults(long[] searchResultIds, SecuritySession session) throws BaseTeamsException;

	Search createSavedSearch(Search search, SecuritySession session) throws BaseTeamsException;

	SearchConfiguration createSearchConfiguration(SearchConfiguration config, SecuritySession session) throws BaseTeamsException;

	Search retrieveSavedSearch(TeamsNumberIdentifier searchId, SecuritySession session) throws BaseTeamsException;

	/**
	 * typeFilter is a plain String; getCriteriaFlag is a boxed Boolean, the same flag the list
	 * retrievals below take.
	 */
	Search[] retrieveSavedSearchesByType(String typeFilter, Boolean getCriteriaFlag, SecuritySession session) throws BaseTeamsException;

	/**
	 * Array counterpart of retrieveSavedSearch: an array of ids in, an array of Search out.
	 */
	Search[] retrieveSavedSearchesByIds(TeamsNumberIdentifier[] searchIds, Boolean getCriteriaFlag, SecuritySession session) throws BaseTeamsException;

	Search updateSavedSearch(Search search, SecuritySession session) throws BaseTeamsException;

	SearchConfiguration updateSearchConfiguration(SearchConfiguration config, SecuritySession session) throws BaseTeamsException;

	void deleteSavedSearch(TeamsNumberIdentifier searchId, SecuritySession session) throws BaseTeamsException;

	void deleteSearchConfiguration(TeamsNumberIdentifier configId, SecuritySession session) throws BaseTeamsException;

	void lockSavedSearch(TeamsNumberIdentifier searchId, SecuritySession session) throws BaseTeamsException;

	void unlockSavedSearch(TeamsNumberIdentifier searchId, SecuritySession session) throws BaseTeamsException;

	void lockSearchConfiguration(TeamsNumberIdentifier configId, SecuritySession session) throws BaseTeamsException;

	void unlockSearchConfiguration(TeamsNumberIdentifier configId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Stored-search counterpart of runAssetSearch, with the same Integer maxHits and
	 * SearchResultSummary result but no admin filter flag.
	 */
	SearchResultSummary executeSavedSearch(TeamsNumberIdentifier searchId, Integer maxHits, SecuritySession session) throws BaseTeamsException;

	SearchConfiguration retrieveSearchConfiguration( TeamsNumberIdentifier searchConfigurationId, SecuritySession session ) throws BaseTeamsException;

	List<SearchConfiguration> retrieveSearchConfigurationList( Boolean getCriteriaFlag, SecuritySession session ) throws BaseTeamsException;

	List<SearchConfiguration> retrieveSearchConfigurationListByFieldId( TeamsIdentifier metadataFieldId, Boolean getCriteriaFlag, SecuritySession session ) throws BaseTeamsException;

	List<SearchConfiguration> retrieveSearchConfigurationListByModelId( TeamsIdentifier modelId, Boolean getCriteriaFlag, SecuritySession session ) throws BaseTeamsException;

	/**
	 * conditionType is a plain String, and the ByModelId variant below takes the same extra
	 * arguments with a model id in place of a field id.
	 */
	List<Search> retrieveSavedSearchListByFieldId( TeamsIdentifier metadataFieldId, String conditionType, Boolean getCriteriaFlag, SecuritySession session ) throws BaseTeamsException;

	List<Search> retrieveSavedSearchListByModelId( TeamsIdentifier modelId, String conditionType, Boolean getCriteriaFlag, SecuritySession session ) throws BaseTeamsException;

	List<SearchFilter> retrieveSearchFiltersForUser( SecuritySession session ) throws BaseTeamsException;

	/**
	 * maxSuggestions is a boxed Integer, so a caller can pass null.
	 */
	SearchSuggestionResult retrieveSearchSuggestions( SearchSuggestionRequest suggestionRequest, Integer maxSuggestions, SecuritySession session ) throws BaseTeamsException;

	FacetConfiguration createFacetConfiguration( FacetConfiguration config, SecuritySession securitySession) throws BaseTeamsException;

	FacetConfiguration updateFacetConfiguration( FacetConfiguration config, SecuritySession securitySession) throws BaseTeamsException;

	void deleteFacetConfiguration( TeamsNumberIdentifier configId, SecuritySession securitySession) throws BaseTeamsException;

	void lockFacetConfiguration( TeamsNumberIdentifier configId, SecuritySession securitySession) throws BaseTeamsException;

	void unlockFacetConfiguration( TeamsNumberIdentifier configId, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Facet configurations can be looked up by TeamsNumberIdentifier or by String name, whereas
	 * search configurations have only an id lookup in this interface.
	 */
	FacetConfiguration retrieveFacetConfigurationById( TeamsNumberIdentifier facetConfigurationId, SecuritySession securitySession) throws BaseTeamsException;

	FacetConfiguration retrieveFacetConfigurationByName( String facetConfigurationName, SecuritySession securitySession) throws BaseTeamsException;

	List<FacetConfiguration> retrieveFacetConfigurationList( Boolean getCriteriaFlag, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Returns bare AssetIdentifier values rather than a summary, and is the only search call here
	 * that takes Integer startPos and endPos besides maxHits.
	 */
	AssetIdentifier[] runAssetDirectSearch( Search search, Integer maxHits, boolean applySecurityFilterForAdmin, Integer startPos, Integer endPos, SecuritySession securitySession) throws BaseTeamsException;

}

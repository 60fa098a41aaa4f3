/*
 * Holds every setting of a search-based selection as plain fields with direct accessors; nothing
 * here runs a search or checks that the settings fit together. Which source is used (saved search,
 * search configuration or plugin) and how conditions, keywords, folder filter and facets combine
 * is left to the code reading the context. CategorySelectionContext extends it, so fields added
 * here reach category selections too.
 */
package com.eldanex.asset.selection;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.facet.FacetFieldRestriction;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchSortField;
import java.util.List;

/**
 * Selects the assets a search finds: a saved search, a search configuration or a new search of a plugin,
 * with conditions, keyword query and filters, folder filter, facet restrictions and sort.
 */
public class SearchSelectionContext extends SelectionContext
{
	private static final long serialVersionUID = 1L;

	/**
	 * Lists here start null, unlike the exclusion and permission lists of SelectionContext, which
	 * start empty; readers must allow for null.
	 */
	private List<SearchSortField> sortCriteria;
	/**
	 * savedSearchId, searchConfigId and searchPluginId are separate fields and no setter clears
	 * the others, so more than one source can be set at once.
	 */
	private TeamsNumberIdentifier savedSearchId;
	private TeamsNumberIdentifier searchConfigId;
	private String searchPluginId;
	/**
	 * A list apart from searchConditionList; ignoreSearchConditionList is stored with no tie to
	 * either, so which list it affects is up to the reader.
	 */
	private List<SearchCondition> fixedConditionList;
	private String folderFilterId;
	/**
	 * Free text, not an enum: the setter accepts any value, including null.
	 */
	private String defaultOperator;
	private String multilingualLanguageCode;
	private List<SearchCondition> searchConditionList;
	private List<FacetFieldRestriction> facetRestrictionList;
	/**
	 * Booleans default to false, so a new context applies no user filter preferences, merges no
	 * filters and ignores nothing.
	 */
	private boolean applySearchFilterUserPrefs;
	private String folderFilterType;
	private String keywordScopeId;
	private String keywordFilterScopeId;
	private boolean mergeFilters;
	/**
	 * Stored apart from keywordQuery, so setting it true keeps the query text and clearing it
	 * brings the same query back.
	 */
	private boolean ignoreKeywordQuery;
	private String keywordQuery;
	/**
	 * Setters store lists by reference, so later changes the caller makes to a list show through
	 * the getter.
	 */
	private List<String> keywordFilterList;
	private boolean ignoreSearchConditionList;
	private boolean ignoreFolderFilter;

	public List<SearchSortField> getSortCriteria()
	{
		return sortCriteria;
	}

	public void setSortCriteria(List<SearchSortField> sortCriteria)
	{
		this.sortCriteria = sortCriteria;
	}

	public TeamsNumberIdentifier getSavedSearchId()
	{
		return savedSearchId;
	}

	public void setSavedSearchId(TeamsNumberIdentifier savedSearchId)
	{
		this.savedSearchId = savedSearchId;
	}

	public TeamsNumberIdentifier getSearchConfigId()
	{
		return searchConfigId;
	}

	public void setSearchConfigId(TeamsNumberIdentifier searchConfigId)
	{
		this.searchConfigId = searchConfigId;
	}

	public String getSearchPluginId()
	{
		return searchPluginId;
	}

	public void setSearchPluginId(String searchPluginId)
	{
		this.searchPluginId = searchPluginId;
	}

	public List<SearchCondition> getFixedConditionList()
	{
		return fixedConditionList;
	}

	public void setFixedConditionList(List<SearchCondition> fixedConditionList)
	{
		this.fixedConditionList = fixedConditionList;
	}

	public String getFolderFilterId()
	{
		return folderFilterId;
	}

	public void setFolderFilterId(String folderFilterId)
	{
		this.folderFilterId = folderFilterId;
	}

	public String getDefaultOperator()
	{
		return defaultOperator;
	}

	public void setDefaultOperator(String defaultOperator)
	{
		this.defaultOperator = defaultOperator;
	}

	public String getMultilingualLanguageCode()
	{
		return multilingualLanguageCode;
	}

	public void setMultilingualLanguageCode(String multilingualLanguageCode)
	{
		this.multilingualLanguageCode = multilingualLanguageCode;
	}

	public List<SearchCondition> getSearchConditionList()
	{
		return searchConditionList;
	}

	public void setSearchConditionList(List<SearchCondition> searchConditionList)
	{
		this.searchConditionList = searchConditionList;
	}

	public List<FacetFieldRestriction> getFacetRestrictionList()
	{
		return facetRestrictionList;
	}

	public void setFacetRestrictionList(List<FacetFieldRestriction> facetRestrictionList)
	{
		this.facetRestrictionList = facetRestrictionList;
	}

	public boolean isApplySearchFilterUserPrefs()
	{
		return applySearchFilterUserPrefs;
	}

	/**
	 * Stored only; the preferences themselves are not held in this context.
	 */
	public void setApplySearchFilterUserPrefs(boolean applySearchFilterUserPrefs)
	{
		this.applySearchFilterUserPrefs = applySearchFilterUserPrefs;
	}

	public String getFolderFilterType()
	{
		return folderFilterType;
	}

	public void setFolderFilterType(String folderFilterType)
	{
		this.folderFilterType = folderFilterType;
	}

	public String getKeywordScopeId()
	{
		return keywordScopeId;
	}

	public void setKeywordScopeId(String keywordScopeId)
	{
		this.keywordScopeId = keywordScopeId;
	}

	public String getKeywordFilterScopeId()
	{
		return keywordFilterScopeId;
	}

	public void setKeywordFilterScopeId(String keywordFilterScopeId)
	{
		this.keywordFilterScopeId = keywordFilterScopeId;
	}

	public boolean isMergeFilters()
	{
		return mergeFilters;
	}

	/**
	 * Only records the flag; how filters are merged is up to the reader.
	 */
	public void setMergeFilters(boolean mergeFilters)
	{
		this.mergeFilters = mergeFilters;
	}

	public boolean isIgnoreKeywordQuery()
	{
		return ignoreKeywordQuery;
	}

	public void setIgnoreKeywordQuery(boolean ignoreKeywordQuery)
	{
		this.ignoreKeywordQuery = ignoreKeywordQuery;
	}

	public String getKeywordQuery()
	{
		return keywordQuery;
	}

	public void setKeywordQuery(String keywordQuery)
	{
		this.keywordQuery = keywordQuery;
	}

	public List<String> getKeywordFilterList()
	{
		return keywordFilterList;
	}

	public void setKeywordFilterList(List<String> keywordFilterList)
	{
		this.keywordFilterList = keywordFilterList;
	}

	public boolean isIgnoreSearchConditionList()
	{
		return ignoreSearchConditionList;
	}

	public void setIgnoreSearchConditionList(boolean ignoreSearchConditionList)
	{
		this.ignoreSearchConditionList = ignoreSearchConditionList;
	}

	public boolean isIgnoreFolderFilter()
	{
		return ignoreFolderFilter;
	}

	/**
	 * Changes only this flag; folderFilterId and folderFilterType keep their values.
	 */
	public void setIgnoreFolderFilter(boolean ignoreFolderFilter)
	{
		this.ignoreFolderFilter = ignoreFolderFilter;
	}

}

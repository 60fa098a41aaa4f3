package com.eldanex.asset.selection;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.SearchSortField;
import java.util.List;

/**
 * The search selection context of com.eldanex.asset.selection (the members its callers use).
 */
public class SearchSelectionContext extends SelectionContext
{
	private static final long serialVersionUID = 1L;

	private List<SearchSortField> sortCriteria;
	private TeamsNumberIdentifier savedSearchId;
	private TeamsNumberIdentifier searchConfigId;
	private List searchPluginId;
	private String fixedConditionList;
	private String folderFilterId;
	private String defaultOperator;
	private String multilingualLanguageCode;
	private String searchConditionList;
	private String facetRestrictionList;
	private boolean applySearchFilterUserPrefs;
	private String childType;
	private String folderFilterType;
	private String keywordScopeId;
	private String keywordFilterScopeId;
	private boolean mergeFilters;
	private boolean ignoreKeywordQuery;
	private String keywordQuery;
	private List keywordFilterList;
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

	public List getSearchPluginId()
	{
		return searchPluginId;
	}

	public void setSearchPluginId(List searchPluginId)
	{
		this.searchPluginId = searchPluginId;
	}

	public String getFixedConditionList()
	{
		return fixedConditionList;
	}

	public void setFixedConditionList(String fixedConditionList)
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

	public String getSearchConditionList()
	{
		return searchConditionList;
	}

	public void setSearchConditionList(String searchConditionList)
	{
		this.searchConditionList = searchConditionList;
	}

	public String getFacetRestrictionList()
	{
		return facetRestrictionList;
	}

	public void setFacetRestrictionList(String facetRestrictionList)
	{
		this.facetRestrictionList = facetRestrictionList;
	}

	public boolean isApplySearchFilterUserPrefs()
	{
		return applySearchFilterUserPrefs;
	}

	public void setApplySearchFilterUserPrefs(boolean applySearchFilterUserPrefs)
	{
		this.applySearchFilterUserPrefs = applySearchFilterUserPrefs;
	}

	public String getChildType()
	{
		return childType;
	}

	public void setChildType(String childType)
	{
		this.childType = childType;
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

	public List getKeywordFilterList()
	{
		return keywordFilterList;
	}

	public void setKeywordFilterList(List keywordFilterList)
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

	public void setIgnoreFolderFilter(boolean ignoreFolderFilter)
	{
		this.ignoreFolderFilter = ignoreFolderFilter;
	}

}

package com.eldanex.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.facet.FacetConfiguration;
import com.eldanex.search.facet.FacetFieldRestriction;
import com.eldanex.user.UserIdentifier;

/**
 * A search: its conditions (field, vocabulary, full text and external ones), sort fields, container
 * filter and facets, and, once saved, its name, owner and sharing.
 */
public class Search implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier id;
	private String name;
	private String description;
	private boolean isPublic;
	private boolean favorite;
	private boolean keywordSearchAllowed = true;
	private boolean isInternal;
	private UserIdentifier createUserId;
	private UserIdentifier updateUserId;
	private Date createDate;
	private Date updateDate;
	private Long lockingSessionId;
	private TeamsIdentifier legacyModelId;
	private TeamsIdentifier creationType;
	private TeamsIdentifier pluginId = SearchConstants.DATABASE_SEARCH_PLUGIN_ID;
	private String defaultOperator = "AND";
	private String multilingualLanguageCode;
	private List<SearchConstants.CONTEXT_TYPE> validSearchContextList = new ArrayList<SearchConstants.CONTEXT_TYPE>();
	private List<SearchCondition> conditionList = new ArrayList<SearchCondition>();
	private List<SearchCondition> fixedConditionList = new ArrayList<SearchCondition>();
	private List<SearchFulltextCondition> fulltextConditionList = new ArrayList<SearchFulltextCondition>();
	private List<SearchSortField> sortFieldList = new ArrayList<SearchSortField>();
	private List<SearchElementReference> candidateFieldList = new ArrayList<SearchElementReference>();
	private List<TeamsNumberIdentifier> userGroupIds = new ArrayList<TeamsNumberIdentifier>();
	private SearchContainerFilter containerFilter;
	private FacetConfiguration facetConfiguration;
	private TeamsNumberIdentifier facetConfigId;
	private List<FacetFieldRestriction> facetFieldRestrictionList;
	private AssetConstants.GroupingAttribute groupBy;
	private AssetIdentifier thumbnailAssetId;
	private ContentInfo thumbnailInfo;
	private boolean typeCountsRequested;
	private boolean applySearchFilterUserPrefs;

	/** Returns the id of the saved search, null before it is saved. */
	public TeamsNumberIdentifier getId() {
		return id;
	}

	public void setId(TeamsNumberIdentifier id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** Returns true when the saved search is shared with everyone. */
	public boolean isPublic() {
		return isPublic;
	}

	public void setIsPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	/** Returns true when the user may add keywords to this search. */
	public boolean isKeywordSearchAllowed() {
		return keywordSearchAllowed;
	}

	public void setKeywordSearchAllowed(boolean keywordSearchAllowed) {
		this.keywordSearchAllowed = keywordSearchAllowed;
	}

	/** Returns true for a search the system keeps for itself (not listed to users). */
	public boolean getIsInternal() {
		return isInternal;
	}

	public void setIsInternal(boolean isInternal) {
		this.isInternal = isInternal;
	}

	public UserIdentifier getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(UserIdentifier createUserId) {
		this.createUserId = createUserId;
	}

	public UserIdentifier getUpdateUserId() {
		return updateUserId;
	}

	public void setUpdateUserId(UserIdentifier updateUserId) {
		this.updateUserId = updateUserId;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	/** Returns the id of the session that holds the lock on the saved search, null if unlocked. */
	public Long getLockingSessionId() {
		return lockingSessionId;
	}

	public void setLockingSessionId(Long lockingSessionId) {
		this.lockingSessionId = lockingSessionId;
	}

	public TeamsIdentifier getLegacyModelId() {
		return legacyModelId;
	}

	public void setLegacyModelId(TeamsIdentifier legacyModelId) {
		this.legacyModelId = legacyModelId;
	}

	public TeamsIdentifier getCreationType() {
		return creationType;
	}

	public void setCreationType(TeamsIdentifier creationType) {
		this.creationType = creationType;
	}

	/** Returns the id of the search plug-in that runs this search. */
	public TeamsIdentifier getPluginId() {
		return pluginId;
	}

	public void setPluginId(TeamsIdentifier pluginId) {
		this.pluginId = pluginId;
	}

	/** Returns the operator that joins conditions that name none. */
	public String getDefaultOperator() {
		return defaultOperator;
	}

	public void setDefaultOperator(String defaultOperator) {
		this.defaultOperator = defaultOperator;
	}

	public String getMultilingualLanguageCode() {
		return multilingualLanguageCode;
	}

	public void setMultilingualLanguageCode(String multilingualLanguageCode) {
		this.multilingualLanguageCode = multilingualLanguageCode;
	}

	public List<SearchConstants.CONTEXT_TYPE> getValidSearchContextList() {
		return validSearchContextList;
	}

	public void setValidSearchContextList(List<SearchConstants.CONTEXT_TYPE> validSearchContextList) {
		this.validSearchContextList = validSearchContextList;
	}

	/** Returns the user's conditions. */
	public List<SearchCondition> getConditionList() {
		return conditionList;
	}

	public void setConditionList(List<SearchCondition> conditionList) {
		this.conditionList = conditionList == null ? new ArrayList<SearchCondition>() : conditionList;
	}

	/** Returns the user's conditions as an array. */
	public SearchCondition[] getConditions() {
		return conditionList.toArray(new SearchCondition[conditionList.size()]);
	}

	/** Adds a condition at the end. */
	public void addCondition(SearchCondition condition) {
		conditionList.add(condition);
	}

	/** Sets the external index condition, which then is the only condition of the search. */
	public void setExternalIndexCondition(SearchExternalIndexCondition condition) {
		conditionList = new ArrayList<SearchCondition>();
		conditionList.add(condition);
	}

	/** Returns true when the search is run by an external index (its first condition is an external one). */
	public boolean isExternalSearch() {
		return !conditionList.isEmpty() && conditionList.get(0) instanceof SearchExternalIndexCondition;
	}

	/** Returns true when the search has any condition or keyword. */
	public boolean hasConditions() {
		return !conditionList.isEmpty() || !fulltextConditionList.isEmpty();
	}

	/** Returns the conditions that always apply (of a search configuration). */
	public List<SearchCondition> getFixedConditionList() {
		return fixedConditionList;
	}

	public void setFixedConditionList(List<SearchCondition> fixedConditionList) {
		this.fixedConditionList = fixedConditionList == null ? new ArrayList<SearchCondition>() : fixedConditionList;
	}

	public List<SearchFulltextCondition> getFulltextConditionList() {
		return fulltextConditionList;
	}

	public void setFulltextConditionList(List<SearchFulltextCondition> fulltextConditionList) {
		this.fulltextConditionList = fulltextConditionList == null ? new ArrayList<SearchFulltextCondition>() : fulltextConditionList;
	}

	/** Adds a keyword condition. */
	public void addFulltextCondition(SearchFulltextCondition condition) {
		fulltextConditionList.add(condition);
	}

	public List<SearchSortField> getSortFieldList() {
		return sortFieldList;
	}

	public void setSortFieldList(List<SearchSortField> sortFieldList) {
		this.sortFieldList = sortFieldList == null ? new ArrayList<SearchSortField>() : sortFieldList;
	}

	/** Returns the sort fields as an array. */
	public SearchSortField[] getSortFields() {
		return sortFieldList.toArray(new SearchSortField[sortFieldList.size()]);
	}

	/** Adds a sort field after the others. */
	public void addSortField(SearchSortField sortField) {
		sortFieldList.add(sortField);
	}

	/** Removes all sort fields. */
	public void clearSortFields() {
		sortFieldList.clear();
	}

	/** Returns true when the search has sort fields. */
	public boolean hasSortFields() {
		return !sortFieldList.isEmpty();
	}

	/** Returns the fields and tables a search configuration offers. */
	public List<SearchElementReference> getCandidateFieldList() {
		return candidateFieldList;
	}

	public void setCandidateFieldList(List<SearchElementReference> candidateFieldList) {
		this.candidateFieldList = candidateFieldList;
	}

	/** Returns the user groups a saved search is shared with. */
	public List<TeamsNumberIdentifier> getUserGroupIds() {
		return userGroupIds;
	}

	public void setUserGroupIds(List<TeamsNumberIdentifier> userGroupIds) {
		this.userGroupIds = userGroupIds;
	}

	public SearchContainerFilter getContainerFilter() {
		return containerFilter;
	}

	public void setContainerFilter(SearchContainerFilter containerFilter) {
		this.containerFilter = containerFilter;
	}

	public FacetConfiguration getFacetConfiguration() {
		return facetConfiguration;
	}

	public void setFacetConfiguration(FacetConfiguration facetConfiguration) {
		this.facetConfiguration = facetConfiguration;
	}

	/** Returns the id of the facet configuration the search uses. */
	public TeamsNumberIdentifier getFacetConfigId() {
		return facetConfigId;
	}

	public void setFacetConfigId(TeamsNumberIdentifier facetConfigId) {
		this.facetConfigId = facetConfigId;
	}

	/** Returns the facet values the result is narrowed to. */
	public List<FacetFieldRestriction> getFacetFieldRestrictionList() {
		return facetFieldRestrictionList;
	}

	public void setFacetFieldRestrictionList(List<FacetFieldRestriction> facetFieldRestrictionList) {
		this.facetFieldRestrictionList = facetFieldRestrictionList;
	}

	/** Returns the attribute hits are grouped by, null for no grouping. */
	public AssetConstants.GroupingAttribute getGroupBy() {
		return groupBy;
	}

	public void setGroupBy(AssetConstants.GroupingAttribute groupBy) {
		this.groupBy = groupBy;
	}

	/** Returns the asset whose thumbnail stands for the saved search. */
	public AssetIdentifier getThumbnailAssetId() {
		return thumbnailAssetId;
	}

	public void setThumbnailAssetId(AssetIdentifier thumbnailAssetId) {
		this.thumbnailAssetId = thumbnailAssetId;
	}

	public ContentInfo getThumbnailInfo() {
		return thumbnailInfo;
	}

	public void setThumbnailInfo(ContentInfo thumbnailInfo) {
		this.thumbnailInfo = thumbnailInfo;
	}

	/** Returns true when hit counts per object type are asked for. */
	public boolean isTypeCountsRequested() {
		return typeCountsRequested;
	}

	public void setTypeCountsRequested(boolean typeCountsRequested) {
		this.typeCountsRequested = typeCountsRequested;
	}

	/** Returns true when the user's search filter preferences are added to the search. */
	public boolean isApplySearchFilterUserPrefs() {
		return applySearchFilterUserPrefs;
	}

	public void setApplySearchFilterUserPrefs(boolean applySearchFilterUserPrefs) {
		this.applySearchFilterUserPrefs = applySearchFilterUserPrefs;
	}
}

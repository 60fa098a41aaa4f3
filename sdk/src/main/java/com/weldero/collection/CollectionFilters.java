/*
 * Serializable bean carrying the filters for listing collections: a list of collection ids, a name
 * filter, the users the collections were shared by or with, the user groups shared with, and two
 * lists of filter-type constants from CollectionConstants. CollectionService.getUserCollections
 * takes it beside its paging and sort arguments. Every field starts null, and the accessors pass
 * values through unchanged.
 */
package com.weldero.collection;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.List;

/**
 * CollectionFilters value type of the collection area, carried between the server and its clients.
 */
public class CollectionFilters implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<TeamsIdentifier> collectionIdList;
	/**
	 * filterByName is stored exactly as given, with no trimming or change of case.
	 */
	private String filterByName;
	private List<UserIdentifier> sharedByUserIds;
	private List<UserIdentifier> sharedWithUserIds;
	/**
	 * filtersType and sharedFiltersType are separate lists of two different CollectionConstants
	 * enums, and each list is kept by reference.
	 */
	private List<CollectionConstants.CollectionFiltersType> filtersType;
	/**
	 * Users are identified by UserIdentifier but groups by TeamsNumberIdentifier, the same type
	 * that CollectionService.promoteCollection takes for user group ids.
	 */
	private List<TeamsNumberIdentifier> sharedWithUserGroupIds;
	private List<CollectionConstants.CollectionSharedFiltersType> sharedFiltersType;

	public List<TeamsIdentifier> getCollectionIdList() {
		return collectionIdList;
	}

	public void setCollectionIdList(List<TeamsIdentifier> collectionIdList) {
		this.collectionIdList = collectionIdList;
	}

	public String getFilterByName() {
		return filterByName;
	}

	public void setFilterByName(String filterByName) {
		this.filterByName = filterByName;
	}

	public List<UserIdentifier> getSharedByUserIds() {
		return sharedByUserIds;
	}

	public void setSharedByUserIds(List<UserIdentifier> sharedByUserIds) {
		this.sharedByUserIds = sharedByUserIds;
	}

	public List<UserIdentifier> getSharedWithUserIds() {
		return sharedWithUserIds;
	}

	public void setSharedWithUserIds(List<UserIdentifier> sharedWithUserIds) {
		this.sharedWithUserIds = sharedWithUserIds;
	}

	public List<CollectionConstants.CollectionFiltersType> getFiltersType() {
		return filtersType;
	}

	public void setFiltersType(List<CollectionConstants.CollectionFiltersType> filtersType) {
		this.filtersType = filtersType;
	}

	public List<TeamsNumberIdentifier> getSharedWithUserGroupIds() {
		return sharedWithUserGroupIds;
	}

	public void setSharedWithUserGroupIds(List<TeamsNumberIdentifier> sharedWithUserGroupIds) {
		this.sharedWithUserGroupIds = sharedWithUserGroupIds;
	}

	public List<CollectionConstants.CollectionSharedFiltersType> getSharedFiltersType() {
		return sharedFiltersType;
	}

	public void setSharedFiltersType(List<CollectionConstants.CollectionSharedFiltersType> sharedFiltersType) {
		this.sharedFiltersType = sharedFiltersType;
	}


}

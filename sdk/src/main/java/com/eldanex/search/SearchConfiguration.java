package com.eldanex.search;

import com.eldanex.entity.TeamsNumberIdentifier;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named search configuration: a search (its fields and fixed conditions), its facets and the user groups it is for.
 */
public class SearchConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier id;
	private String name;
	private String description;
	private Search search;
	private TeamsNumberIdentifier facetConfigurationId;
	private List<TeamsNumberIdentifier> userGroupIdList;

	/** Returns the id. */
	public TeamsNumberIdentifier getId() {
		return id;
	}

	/** Sets the id. */
	public void setId(TeamsNumberIdentifier id) {
		this.id = id;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Sets the name. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Sets the description. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Returns the search. */
	public Search getSearch() {
		return search;
	}

	/** Sets the search. */
	public void setSearch(Search search) {
		this.search = search;
	}

	/** Returns the facetConfigurationId. */
	public TeamsNumberIdentifier getFacetConfigurationId() {
		return facetConfigurationId;
	}

	/** Sets the facetConfigurationId. */
	public void setFacetConfigurationId(TeamsNumberIdentifier facetConfigurationId) {
		this.facetConfigurationId = facetConfigurationId;
	}

	/** Returns the userGroupIdList. */
	public List<TeamsNumberIdentifier> getUserGroupIdList() {
		return userGroupIdList;
	}

	/** Sets the userGroupIdList. */
	public void setUserGroupIdList(List<TeamsNumberIdentifier> userGroupIdList) {
		this.userGroupIdList = userGroupIdList;
	}

private boolean isCustomConfig;

public SearchConfiguration() {
	this.userGroupIdList = new ArrayList<TeamsNumberIdentifier>();
}

/** Returns true for a custom configuration. */
public boolean getIsCustomConfig() {
	return isCustomConfig;
}

/** Sets whether this is a custom configuration. */
public void setIsCustomConfig(boolean isCustomConfig) {
	this.isCustomConfig = isCustomConfig;
}
}

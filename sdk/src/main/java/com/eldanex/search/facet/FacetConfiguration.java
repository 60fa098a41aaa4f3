package com.eldanex.search.facet;

import com.eldanex.entity.TeamsNumberIdentifier;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named set of facet fields offered with search results.
 */
public class FacetConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier id;
	private String name;
	private String description;
	private Long lockingSession;
	private List<FacetFieldRequest> facetFieldRequestList;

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

	/** Returns the lockingSession. */
	public Long getLockingSession() {
		return lockingSession;
	}

	/** Sets the lockingSession. */
	public void setLockingSession(Long lockingSession) {
		this.lockingSession = lockingSession;
	}

	/** Returns the facetFieldRequestList. */
	public List<FacetFieldRequest> getFacetFieldRequestList() {
		return facetFieldRequestList;
	}

	/** Sets the facetFieldRequestList. */
	public void setFacetFieldRequestList(List<FacetFieldRequest> facetFieldRequestList) {
		this.facetFieldRequestList = facetFieldRequestList;
	}

public FacetConfiguration() {
	this.facetFieldRequestList = new ArrayList<FacetFieldRequest>();
}
}

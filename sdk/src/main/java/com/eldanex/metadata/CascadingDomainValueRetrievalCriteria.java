package com.eldanex.metadata;

import java.io.Serializable;

/**
 * Narrows the cascading domain values retrieved: to one stored value, or to values matching a search string.
 */
public class CascadingDomainValueRetrievalCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _domainValueId;
	private String _searchString;

	public CascadingDomainValueRetrievalCriteria() {
	}

	/** Stored value to retrieve; null for any. */
	public String getDomainValueId() {
		return _domainValueId;
	}

	public void setDomainValueId(String domainValueId) {
		_domainValueId = domainValueId;
	}

	/** Text the values must contain; null for any. */
	public String getSearchString() {
		return _searchString;
	}

	public void setSearchString(String searchString) {
		_searchString = searchString;
	}

}

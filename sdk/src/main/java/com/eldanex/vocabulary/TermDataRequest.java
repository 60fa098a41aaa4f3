/*
 * Holds what to load along with retrieved terms, and is passed as the requestedData argument of
 * the vocabulary service's retrieve methods. The no-argument constructor leaves every flag false
 * and the maximum null. The four-flag constructor sets only the flags, so the maximum stays null
 * there too. Each flag has both an is- and a get- accessor that read the same field, so a change
 * made through the setter shows through either name.
 */
package com.eldanex.vocabulary;

import java.io.Serializable;

/**
 * What to load with retrieved terms (children, asset counts, synonyms, related terms) and how many terms at most.
 */
public class TermDataRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive flags default to false, so anything not asked for is not loaded.
	 */
	private boolean _loadChildren;
	private boolean _loadAssetCount;
	private boolean _loadSynonyms;
	private boolean _loadRelatedTerms;
	/**
	 * A boxed Integer, so "not set" can be told apart from a number.
	 */
	private Integer _maxResults;

	public TermDataRequest() {
	}

	/**
	 * Leaves _maxResults null; set a limit afterwards through setMaxResults.
	 */
	public TermDataRequest(boolean loadChildren, boolean loadAssetCount, boolean loadSynonyms, boolean loadRelatedTerms) {
		_loadChildren = loadChildren;
		_loadAssetCount = loadAssetCount;
		_loadSynonyms = loadSynonyms;
		_loadRelatedTerms = loadRelatedTerms;
	}

	public boolean isLoadChildren() {
		return _loadChildren;
	}

	public void setLoadChildren(boolean loadChildren) {
		_loadChildren = loadChildren;
	}

	public boolean isLoadAssetCount() {
		return _loadAssetCount;
	}

	public void setLoadAssetCount(boolean loadAssetCount) {
		_loadAssetCount = loadAssetCount;
	}

	public boolean isLoadSynonyms() {
		return _loadSynonyms;
	}

	public void setLoadSynonyms(boolean loadSynonyms) {
		_loadSynonyms = loadSynonyms;
	}

	public boolean isLoadRelatedTerms() {
		return _loadRelatedTerms;
	}

	public void setLoadRelatedTerms(boolean loadRelatedTerms) {
		_loadRelatedTerms = loadRelatedTerms;
	}

	/** Maximum number of terms; null or 0 for no limit. */
	public Integer getMaxResults() {
		return _maxResults;
	}

	public void setMaxResults(Integer maxResults) {
		_maxResults = maxResults;
	}

	/**
	 * Same field as isLoadChildren, under a get- name; the three getters below pair with their is-
	 * forms the same way.
	 */
	public boolean getLoadChildren() {
		return _loadChildren;
	}

	public boolean getLoadAssetCount() {
		return _loadAssetCount;
	}

	public boolean getLoadSynonyms() {
		return _loadSynonyms;
	}

	public boolean getLoadRelatedTerms() {
		return _loadRelatedTerms;
	}
}

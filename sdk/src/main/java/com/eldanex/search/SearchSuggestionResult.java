package com.eldanex.search;

import java.io.Serializable;
import java.util.List;

/**
 * The completions suggested for a search input.
 */
public class SearchSuggestionResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<String> suggestionList;

	/** Returns the suggestionList. */
	public List<String> getSuggestionList() {
		return suggestionList;
	}

	/** Sets the suggestionList. */
	public void setSuggestionList(List<String> suggestionList) {
		this.suggestionList = suggestionList;
	}

public SearchSuggestionResult() {
}

/** The given suggestions. */
public SearchSuggestionResult(List<String> suggestionList) {
	this.suggestionList = suggestionList;
}
}

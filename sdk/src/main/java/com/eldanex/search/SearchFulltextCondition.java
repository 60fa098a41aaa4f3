package com.eldanex.search;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A keyword (full text) condition within one scope (properties, content or both).
 */
public class SearchFulltextCondition extends SearchCondition {

	private static final long serialVersionUID = 1L;

	private String keyword;
	private TeamsIdentifier scopeId;

	/** Returns the keyword; a condition read back from storage has only the keyword as typed. */
	public String getKeyword() {
		return keyword != null ? keyword : originalKeyword;
	}

	/** Sets the keyword. */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	/** Returns the scopeId. */
	public TeamsIdentifier getScopeId() {
		return scopeId;
	}

	/** Sets the scopeId. */
	public void setScopeId(TeamsIdentifier scopeId) {
		this.scopeId = scopeId;
	}

public SearchFulltextCondition() {
}

/** A condition on the keyword within the scope. */
public SearchFulltextCondition(String keyword, TeamsIdentifier scopeId) {
	this.keyword = keyword;
	this.scopeId = scopeId;
}
	private String originalKeyword;

	/** Returns the keyword as the user typed it, before any rewriting (the keyword where none was rewritten). */
	public String getOriginalKeyword() {
		return originalKeyword != null ? originalKeyword : keyword;
	}

	/** Sets the keyword as the user typed it. */
	public void setOriginalKeyword(String originalKeyword) {
		this.originalKeyword = originalKeyword;
	}
}

package com.eldanex.search;

import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * A condition on a vocabulary (category) term, optionally matching narrower or related terms too.
 */
public class SearchVocabularyCondition extends SearchCondition {

	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier nodeId;

	/** Returns the nodeId. */
	public TeamsNumberIdentifier getNodeId() {
		return nodeId;
	}

	/** Sets the nodeId. */
	public void setNodeId(TeamsNumberIdentifier nodeId) {
		this.nodeId = nodeId;
	}

private boolean shouldMatchNarrowerThan;
private boolean shouldMatchRelatedTerms;

public SearchVocabularyCondition() {
}

/** A condition on the given term. */
public SearchVocabularyCondition(TeamsNumberIdentifier nodeId) {
	this.nodeId = nodeId;
}

/** Returns true when narrower terms match too. */
public boolean getShouldMatchNarrowerThan() {
	return shouldMatchNarrowerThan;
}

/** Sets whether narrower terms match too. */
public void setShouldMatchNarrowerThan(boolean shouldMatchNarrowerThan) {
	this.shouldMatchNarrowerThan = shouldMatchNarrowerThan;
}

/** Returns true when related terms match too. */
public boolean getShouldMatchRelatedTerms() {
	return shouldMatchRelatedTerms;
}

/** Sets whether related terms match too. */
public void setShouldMatchRelatedTerms(boolean shouldMatchRelatedTerms) {
	this.shouldMatchRelatedTerms = shouldMatchRelatedTerms;
}
}

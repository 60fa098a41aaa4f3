package com.eldanex.search;

import java.io.Serializable;

/**
 * One condition of a search, with its parentheses and the operator (AND/OR) that joins it to the condition before it.
 */
public class SearchCondition implements Serializable {

	private static final long serialVersionUID = 1L;

	private String leftParen;
	private String rightParen;
	private String relationalOperator;
	private boolean filterCondition;

	/** Returns the leftParen. */
	public String getLeftParen() {
		return leftParen;
	}

	/** Sets the leftParen. */
	public void setLeftParen(String leftParen) {
		this.leftParen = leftParen;
	}

	/** Returns the rightParen. */
	public String getRightParen() {
		return rightParen;
	}

	/** Sets the rightParen. */
	public void setRightParen(String rightParen) {
		this.rightParen = rightParen;
	}

	/** Returns the relationalOperator. */
	public String getRelationalOperator() {
		return relationalOperator;
	}

	/** Sets the relationalOperator. */
	public void setRelationalOperator(String relationalOperator) {
		this.relationalOperator = relationalOperator;
	}

	/** Returns the filterCondition. */
	public boolean isFilterCondition() {
		return filterCondition;
	}

	/** Sets the filterCondition. */
	public void setFilterCondition(boolean filterCondition) {
		this.filterCondition = filterCondition;
	}

}

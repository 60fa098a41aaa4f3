/*
 * Adapts a SearchFulltextCondition transfer object, held by the SearchConditionEntity base, to
 * entity-style accessors. Keyword, scope and parenthesis accessors cast the stored condition and
 * delegate to it, so they assume it is a SearchFulltextCondition; only the sequence number lives
 * on the entity itself.
 */
package com.eldanex.server.search.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchFulltextCondition;

public class SearchFulltextConditionEntity extends SearchConditionEntity
{
	
	/**
	 * Kept only on this entity, never written into the transfer object; null until setSequenceNum
	 * is called.
	 */
	private Long _sequenceNum = null;
	

	public SearchFulltextConditionEntity()
	{
		// Installing an empty condition lets every accessor cast and delegate right after
		// construction.
		SearchFulltextCondition transferObject = new SearchFulltextCondition();
		super.setSearchCondition(transferObject);
	}
	
	public SearchFulltextConditionEntity(SearchFulltextCondition fulltextCondition)
	{
		super.setSearchCondition(fulltextCondition);
	}
	
	public void setSearchFulltextCondition(SearchFulltextCondition searchFulltextCondition) 
	{
		super.setSearchCondition(searchFulltextCondition);
	}
	
	public SearchFulltextCondition getSearchFulltextCondition() 
	{
		return (SearchFulltextCondition) super.getSearchCondition();
	}
	
	/**
	 * Returns the original keyword of the full-text condition.
	 */
	public String getKeyword()
	{
		return ((SearchFulltextCondition)super.getSearchCondition()).getOriginalKeyword();
	}
	
	public void setKeyword(String keyword)
	{
		((SearchFulltextCondition)super.getSearchCondition()).setOriginalKeyword(keyword);
	}
	

	// Get the Fulltext scope of search
	public Long getScopeId()
	{
		// The identifier's string is parsed as a decimal long, so scope 42 is stored as
		// TeamsIdentifier "42" and read back as 42L; a non-numeric identifier throws
		// NumberFormatException.
		return new Long(((SearchFulltextCondition)super.getSearchCondition()).getScopeId().asString());
	}
	/**
	 * A null scopeId throws NullPointerException when toString is called.
	 */
	public void setScopeId(Long scopeId)
	{
		((SearchFulltextCondition)super.getSearchCondition()).setScopeId(new TeamsIdentifier(scopeId.toString()));
	}

	@Override
	public String getLeftParen() 
	{
		return ((SearchFulltextCondition)super.getSearchCondition()).getLeftParen();
	}

	@Override
	public void setLeftParen(String leftParen) 
	{
		((SearchFulltextCondition)super.getSearchCondition()).setLeftParen(leftParen);
	}

	@Override
	public String getRightParen() 
	{
		return ((SearchFulltextCondition)super.getSearchCondition()).getRightParen();
	}

	@Override
	public void setRightParen(String rightParen) 
	{
		((SearchFulltextCondition)super.getSearchCondition()).setRightParen(rightParen);
	}
	

	public Long getSequenceNum() 
	{
		return _sequenceNum;
	}

	public void setSequenceNum(Long sequenceNum) 
	{
		_sequenceNum = sequenceNum;
	}

	
}

/*
 * Abstract base for the persistent wrapper around one search condition. It carries the condition
 * transfer object, its own row id and the owning search's id, and leaves the parenthesis accessors
 * to subclasses.
 */
package com.eldanex.server.search.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.SearchCondition;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * abstract class for any persistent object representing a particular
 * type of condition (leaf node) in the search hierarchy.
 */
public abstract class SearchConditionEntity implements TeamsEntity
{
	private SearchCondition _searchCondition = null;

	private Long	_searchId = null;
	private Long	_id = null;

	public SearchCondition getSearchCondition() 
	{
		return _searchCondition; 
	}

	public void setSearchCondition( 
			SearchCondition searchConditionTransferObject ) 
	{
		_searchCondition = searchConditionTransferObject;
	}

	public abstract String getLeftParen();
	public abstract void setLeftParen( String leftParenString );
	public abstract String getRightParen();
	public abstract void setRightParen( String rightParenString );
	
	public Long getId()
	{
		return _id;
	}
	public void setId( Long id )
	{
		_id = id;
	}

	public Long getSearchId() 
	{
		return _searchId;
	}

	public void setSearchId( Long id ) 
	{
		_searchId = id;
	}

	/**
	 * Both relational operator accessors delegate to the wrapped condition, so setSearchCondition
	 * must run first; with no condition set they throw a NullPointerException.
	 */
	public void setRelationalOperator( String relationalOperatorString )
	{
		getSearchCondition().setRelationalOperator( relationalOperatorString );
	}

	public String getRelationalOperator()
	{
		return getSearchCondition().getRelationalOperator();
	}

	/**
	 * Yields null while no id is set, otherwise a number identifier wrapping it.
	 */
	public TeamsIdentifier getEntityId()
	{
		if ( getId() != null )
		{
			return new TeamsNumberIdentifier(getId());
		}
		else
		{
			return null;
		}
	}
}

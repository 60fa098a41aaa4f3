package com.eldanex.server.search.logging.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchFulltextCondition;

/**
 * Persistence layer entity for a fulltext search condition.
 *
 */
public class SearchFulltextConditionLogEntryEntity extends SearchConditionLogEntryEntity
{

    /**
     * Constructor
     * 
     */
    public SearchFulltextConditionLogEntryEntity()
    {
        // A new empty condition is set so the delegating setters have an object to write into.
        SearchFulltextCondition  transferObject = new SearchFulltextCondition();
        super.setSearchCondition(transferObject);
    }

    /**
     * Set a fulltext search condition
     *
     * @param searchFulltextCondition
     */
    public void setSearchFulltextLogEntryCondition(final SearchFulltextCondition searchFulltextCondition)
    {
        super.setSearchCondition(searchFulltextCondition);
    }

    /**
     * Get the fulltext search condition
     *
     * @return the fulltext search condition
     */
    public SearchFulltextCondition getSearchFulltextCondition()
    {
        return (SearchFulltextCondition)super.getSearchCondition();
    }


    
	/**
	 * getKeyword
	 *
	 * @return
	 */
	public String getKeyword()
	{
		// Reads the original keyword, which is the value setKeyword writes.
		return ((SearchFulltextCondition)super.getSearchCondition()).getOriginalKeyword();
	}

	/**
	 * setKeyword
	 *
	 * @param keyword
	 */
	public void setKeyword(final String keyword)
	{
		((SearchFulltextCondition)super.getSearchCondition()).setOriginalKeyword(keyword);
	}

	/**
	 * getScopeId
	 *
	 * @return
	 */
	public Long getScopeId()
	{
		// The scope id string must parse as a long; a missing scope id or a non-numeric one throws
		// an exception.
		return new Long(((SearchFulltextCondition)super.getSearchCondition()).getScopeId().asString());
	}

	/**
	 * setScopeId
	 *
	 * @param scopeId
	 */
	public void setScopeId(final Long scopeId)
	{
		((SearchFulltextCondition)super.getSearchCondition()).setScopeId(new
				TeamsIdentifier(scopeId.toString()));
	}
    

	
}

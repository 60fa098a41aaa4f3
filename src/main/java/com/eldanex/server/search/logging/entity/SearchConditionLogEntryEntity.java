package com.eldanex.server.search.logging.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.SearchCondition;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Abstract persistence layer entity for a logged search condition.
 *
 */
public abstract class SearchConditionLogEntryEntity implements TeamsEntity
{
    /**
     * Every getter and setter that delegates to the condition dereferences this field, so it must
     * be set before any of them is used.
     */
    private SearchCondition _searchCondition = null;
    private Long _logId = null;
    private Long _id = null;
    /**
     * Numbered from 1 within each list of a search by the storage manager; all leaves produced
     * from one tabular condition share one number.
     */
    private Long _conditionSequence = null;
    /**
     * True only for entries that came from the search's fixed-condition list.
     */
    private boolean _isFixed = false;

    /**
     * Get the search condition
     * 
     */
    public SearchCondition getSearchCondition()
    {
        return _searchCondition;
    }

    /**
     * Set the search condition
     */
    public void setSearchCondition(final SearchCondition searchCondition)
    {
        _searchCondition = searchCondition;
    }

    /**
     * getLeftParen
     *
     * @return
     */
    public String getLeftParen()
    {
        // Throws NullPointerException if no search condition has been set.
        return getSearchCondition().getLeftParen();
    }

    /**
     * setLeftParen
     *
     * @param leftParen
     */
    public void setLeftParen(final String leftParen)
    {
        getSearchCondition().setLeftParen(leftParen);
    }

    /**
     * getRightParen
     *
     * @return
     */
    public String getRightParen()
    {
        return getSearchCondition().getRightParen();
    }

    /**
     * setRightParen
     *
     * @param rightParen
     */
    public void setRightParen(final String rightParen)
    {
        getSearchCondition().setRightParen(rightParen);
    }

    /**
     * Gets the id for this search logging condition
     *
     */
    public Long getId()
    {
        return _id;
    }

    /**
     * Sets the id for this search log entry condition
     *
     */
    public void setId(final Long id)
    {
        this._id = id;
    }

    /**
     * Get the logId for this class as it is in the DB
     *
     *
     */
    public Long getLogId()
    {
        return _logId;
    }

    /**
     * Set the logId for this class as it is in the DB
     *
     * @param logId The logId field for this SearchConditionEntity object.
     */
    public void setLogId(final Long logId)
    {
        this._logId = logId;

    }

    /**
     * setRelationalOperator()
     *
     * @param relationalOperator
     */
    public void setRelationalOperator(final String relationalOperator)
    {
        getSearchCondition().setRelationalOperator(relationalOperator);
    }

    /**
     * returns relational operator of this condition
     * @return String representation of the relational operator
     */
    public String getRelationalOperator()
    {
        return getSearchCondition().getRelationalOperator();
    }

    /**
     * Component of TeamsEntity
     */
    public TeamsIdentifier getEntityId()
    {
        // An entity not yet saved has no id, so a null identifier is returned instead of wrapping
        // null.
        if (getId() != null)
        {
            return new TeamsNumberIdentifier(getId());
        }
        else
        {
            return null;
        }
    }

    /**
     * Sets the _conditionSequence field for this SearchConditionLogEntryEntity object.
     *
     * @param conditionSequence The new _conditionSequence value.
     */
    public void setConditionSequence(final Long conditionSequence)
    {
        _conditionSequence = conditionSequence;
    }

    /**
     * Gets the _conditionSequence field for this SearchConditionLogEntryEntity object.
     *
     * @returns _conditionSequence
     */
    public Long getConditionSequence()
    {
        return _conditionSequence;
    }

    /**
     * Whether this is a fixed condition of the search
     */
    public boolean getIsFixed()
    {
        return _isFixed;
    }

    /**
     * Marks this as a fixed condition of the search
     */
    public void setIsFixed(final boolean isFixed)
    {
        this._isFixed = isFixed;
    }
}

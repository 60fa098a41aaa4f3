/*
 * Wraps a SearchTabularFieldCondition: each constructor hands one to setSearchCondition, and most
 * accessors read it back through getSearchCondition, cast it and delegate the get or set to it.
 * Only the condition sequence and metadata table id live in fields on this entity instead of on
 * the wrapped condition.
 */
package com.eldanex.server.search.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchTabularFieldCondition;

public class SearchTabularFieldConditionEntity extends SearchConditionEntity
{
	/**
	 * Held only on this entity and never written to the wrapped condition, so it stays null until
	 * setConditionSequence is called.
	 */
	private Long					_conditionSequence	= null;	
	/**
	 * Kept here like the sequence, while the field id below is read from and written to the
	 * wrapped condition.
	 */
	private TeamsIdentifier			_metadataTableId		= null;

	/**
	 * The default Constructor
	 */
	public SearchTabularFieldConditionEntity()
	{
		// A fresh empty condition is set so the delegating accessors have an object to cast and
		// call from the start.
		SearchTabularFieldCondition ssfc = new SearchTabularFieldCondition();
		super.setSearchCondition(ssfc);
	}

	/**
	 * Passes the transfer object reference to the EJB.
	 */
	public SearchTabularFieldConditionEntity(SearchTabularFieldCondition ssfc)
	{
		// The argument should be non-null, since every delegating accessor calls methods on the
		// object returned by getSearchCondition.
		super.setSearchCondition(ssfc);
	}

	public TeamsIdentifier getMetadataFieldId()
	{
		// The cast needs the held condition to be a SearchTabularFieldCondition; both constructors
		// set one, but another type set later through setSearchCondition would make this and every
		// delegating accessor throw ClassCastException.
		SearchTabularFieldCondition ssfc = (SearchTabularFieldCondition) super.getSearchCondition();
		return ssfc.getMetadataFieldId();
	}

	public void setMetadataFieldId(TeamsIdentifier mdfid)
	{
		SearchTabularFieldCondition ssfc = (SearchTabularFieldCondition) super.getSearchCondition();
		ssfc.setMetadataFieldId(mdfid);

	}

	public TeamsIdentifier getRelationalOperatorId()
	{
		SearchTabularFieldCondition ssfc = (SearchTabularFieldCondition) super.getSearchCondition();
		return ssfc.getRelationalOperatorId();
	}

	public void setRelationalOperatorId(TeamsIdentifier roid)
	{
		SearchTabularFieldCondition ssfc = (SearchTabularFieldCondition) super.getSearchCondition();
		ssfc.setRelationalOperatorId(roid);

	}

	public String getValue()
	{
		SearchTabularFieldCondition ssfc = (SearchTabularFieldCondition) super.getSearchCondition();
		return ssfc.getValue();
	}

	public void setValue(String v)
	{
		SearchTabularFieldCondition ssfc = (SearchTabularFieldCondition) super.getSearchCondition();
		ssfc.setValue(v);

	}

	public String getLeftParen()
	{
		SearchTabularFieldCondition ssfc = (SearchTabularFieldCondition) super.getSearchCondition();
		return ssfc.getLeftParen();
	}

	public void setLeftParen(String leftParen)
	{
		SearchTabularFieldCondition ssfc = (SearchTabularFieldCondition) super.getSearchCondition();
		ssfc.setLeftParen(leftParen);

	}

	public String getRightParen()
	{
		SearchTabularFieldCondition ssfc = (SearchTabularFieldCondition) super.getSearchCondition();
		return ssfc.getRightParen();
	}

	public void setRightParen(String rightParen)
	{
		SearchTabularFieldCondition ssfc = (SearchTabularFieldCondition) super.getSearchCondition();
		ssfc.setRightParen(rightParen);

	}
	
	public Long getConditionSequence()
	{
		return _conditionSequence;
	}


	public void setConditionSequence(Long sequence)
	{
		this._conditionSequence = sequence;
	}


	public TeamsIdentifier getMetadataTableId()
	{
		return _metadataTableId;
	}
	
	public void setMetadataTableId(TeamsIdentifier tableId)
	{
		this._metadataTableId = tableId;
	}

	public String getDisplayValue()
	{
		SearchTabularFieldCondition ssfc = (SearchTabularFieldCondition) super.getSearchCondition();
		return ssfc.getDisplayValue();
	}

	public void setDisplayValue(String v)
	{
		SearchTabularFieldCondition ssfc = (SearchTabularFieldCondition) super.getSearchCondition();	
		ssfc.setDisplayValue(v);
		
	}
	
}

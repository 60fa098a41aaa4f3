package com.eldanex.server.vocabulary.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

/**
 * A class to represent a relationship between terms in a Vocabulary.
 * 
 *
 */
public class TermRelationEntity implements TeamsEntity, Serializable 
{
	  
	/**
	 * Both node ids are Long and may be null until set, since the no-argument constructor leaves
	 * every field null.
	 */
	private Long	_childNodeId = null; // key of the child
	private Long	_parentNodeId = null; // key of the parent
	/**
	 * Free-form relationship label stored as given; this class does not validate its value.
	 */
	private String 	_relationShip = null;
	private String  _status = null;
	/**
	 * Sort order is held as a String, so any ordering on it is by text unless the caller converts
	 * it.
	 */
	private String  _sortOrder = null;
	private String  _description = null;
    
	/**
	 * Default constructor.
	 *
	 */
	public TermRelationEntity()
	{
		// intentionally blank
	}
	
	/**
	 * Basic constructor.
	 * @param childNodeId
	 * @param parentNodeId
	 * @param relationShip
	 */
	public TermRelationEntity(Long childNodeId, Long parentNodeId, String relationShip)
	{
		this._childNodeId = childNodeId;
		this._parentNodeId = parentNodeId;
		this._relationShip = relationShip;
	}
	
	/**
	 * Constructor with all arguments.
	 * 
	 * @param childNodeId
	 * @param parentNodeId
	 * @param relationShip
	 * @param status
	 * @param sortOrder
	 * @param description
	 */
	public TermRelationEntity(Long childNodeId, Long parentNodeId, String relationShip, String status, String sortOrder, String description)
	{
		this._childNodeId = childNodeId;
		this._parentNodeId = parentNodeId;
		this._relationShip = relationShip;
		this._status = status;
		this._sortOrder = sortOrder;
		this._description = description;
	}

	/**
	 * @return the childNodeId
	 */
	public Long getChildNodeId()
	{
		return _childNodeId;
	}
	/**
	 * @param childNodeId the childNodeId to set
	 */
	public void setChildNodeId(Long childNodeId)
	{
		this._childNodeId = childNodeId;
	}
	/**
	 * @return the parentNodeId
	 */
	public Long getParentNodeId()
	{
		return _parentNodeId;
	}
	/**
	 * @param parentNodeId the parentNodeId to set
	 */
	public void setParentNodeId(Long parentNodeId)
	{
		this._parentNodeId = parentNodeId;
	}
	/**
	 * @return the relationShip
	 */
	public String getRelationShip()
	{
		return _relationShip;
	}
	/**
	 * @param relationShip the relationShip to set
	 */
	public void setRelationShip(String relationShip)
	{
		this._relationShip = relationShip;
	}

	/**
	 * @return the status
	 */
	public String getStatus()
	{
		return _status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status)
	{
		this._status = status;
	}

	/**
	 * @return the sortOrder
	 */
	public String getSortOrder()
	{
		return _sortOrder;
	}

	/**
	 * @param sortOrder the sortOrder to set
	 */
	public void setSortOrder(String sortOrder)
	{
		this._sortOrder = sortOrder;
	}

	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return _description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description)
	{
		this._description = description;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
	 */
	@Override
	public TeamsIdentifier getEntityId()
	{
		return null;
	}

}

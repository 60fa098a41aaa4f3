/*
 * Holds one parent–child link between two vocabulary nodes, with the relation kind and optional
 * status, sort order and description kept as plain strings. Instances are built through either
 * constructor or the setters. Identity for equals and hashCode rests only on the child and parent
 * node ids, so two links between the same nodes match even when their relation kind or other text
 * differs.
 */
package com.eldanex.server.vocabulary.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;
import java.util.Objects;

public class TermRelationEntity 
implements TeamsEntity, Serializable  {

	/**
	 * The child and parent ids together form the key used by equals and hashCode. Either may be
	 * null, and a null id still matches another null id.
	 */
	private Long _childNodeId = null ;
	private Long _parentNodeId = null ;
	private String _relationShip = null ;
	private String _status = null ;
	private String _sortOrder = null ;
	private String _description = null ;
	
	public TermRelationEntity() {
	}
	
	/**
	 * Leaves status, sort order and description null.
	 */
	public TermRelationEntity( 	
					Long p_childNodeId, 
					Long p_parentNodeId, 
					String p_relationShip ) {
		
		_childNodeId = p_childNodeId ;
		_parentNodeId = p_parentNodeId ;
		_relationShip = p_relationShip ;
	}
	
	public TermRelationEntity( 	
					Long p_childNodeId, 
					Long p_parentNodeId, 
					String p_relationShip,
					String p_status,
					String p_sortOrder,
					String p_description ) {
		
		_childNodeId = p_childNodeId ;
		_parentNodeId = p_parentNodeId ;
		_relationShip = p_relationShip ;
		_status = p_status ;	
		_sortOrder = p_sortOrder ;
		_description = p_description ;
	}
	
	public Long getChildNodeId() {
		return _childNodeId;
	}

	public void setChildNodeId(Long childNodeId) {
		_childNodeId = childNodeId;
	}

	public Long getParentNodeId() {
		return _parentNodeId;
	}

	public void setParentNodeId(Long parentNodeId) {
		_parentNodeId = parentNodeId;
	}

	public String getRelationShip() {
		return _relationShip;
	}

	public void setRelationShip(String relationShip) {
		_relationShip = relationShip;
	}
	
	
	public String getStatus() {
		return _status;
	}

	public void setStatus(String status) {
		_status = status;
	}

	public String getSortOrder() {
		return _sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		_sortOrder = sortOrder;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	
	/**********************************************
	 * TeamsEntity Members
	 **********************************************/
	@Override
	public TeamsIdentifier getEntityId() {
		return null;
	}
	
	@Override
	public boolean equals( Object p_Object ) {
		
		boolean result = false ;
		
		// Comparing getClass rather than using instanceof means an instance of a subclass never
		// equals a plain TermRelationEntity.
		if ((null == p_Object) || (p_Object.getClass() != getClass()))  {
			result = false ;
		}
		else {
			TermRelationEntity relation = (TermRelationEntity) p_Object;
			if (Objects.equals(this._childNodeId, relation.getChildNodeId()) &&
					Objects.equals(this._parentNodeId, relation.getParentNodeId())) {
				result = true ;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mixes the same two ids that equals compares, so equal objects get equal hashes. For
		// child 5 and parent 7 the result is 31 * (31 * 1 + 5) + 7 = 1123, and a null id
		// contributes 0.
		result = prime * result
				+ ((_childNodeId == null) ? 0 : _childNodeId.hashCode());
		result = prime * result
				+ ((_parentNodeId == null) ? 0 : _parentNodeId.hashCode());
		return result;
	}
	


}

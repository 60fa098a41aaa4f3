/*
 * Wraps a LinkType for persistence and keeps the entity's string id and the link type's
 * TeamsIdentifier in step, whichever is set first; getEntityId reports the link type's id.
 */
package com.eldanex.server.links.entity;

import com.eldanex.common.util.CommonToStringStyle;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.LinkType;
import com.eldanex.server.common.entity.TeamsEntity;

import org.apache.commons.lang.builder.ToStringBuilder;

public class LinkTypeEntity implements TeamsEntity {

	private LinkType _linkType;

	private String _id;
	
	protected LinkTypeEntity() {}
	
	protected LinkTypeEntity(LinkType linkType) {
		setLinkType(linkType);
	}
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		return _linkType.getId();
	}
	
	protected String getId() {
		return _id;
	}
	
	/**
	 * When a link type is already attached, it receives the new id too.
	 */
	protected void setId(String id) {
		_id = id;
		if (_linkType != null) {
			_linkType.setId(new TeamsIdentifier(id));
		}		
	}
	public LinkType getLinkType() {
		return _linkType;
	}

	public void setLinkType(LinkType linkType) {
		_linkType = linkType;
		// An id already stored on the entity overrides the link type's own id; otherwise the
		// entity adopts the link type's id. linkType must not be null.
		if (_id != null) {
			_linkType.setId(new TeamsIdentifier(_id));
		} else if (_linkType.getId() != null) {
			_id = linkType.getId().asString();
		}
		
	}

	@Override
	public String toString() {
	    return ToStringBuilder.reflectionToString(this, CommonToStringStyle.getStyle());
	}
}

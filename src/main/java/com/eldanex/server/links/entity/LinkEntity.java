/*
 * Wraps a Link as a server entity and keeps its LinkIdentifier in a separate field. The id can be
 * set before or after the link, and it is copied onto the link whenever both are present.
 */
package com.eldanex.server.links.entity;

import com.eldanex.common.util.CommonToStringStyle;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

public class LinkEntity implements TeamsEntity, Serializable
{
	private Link _link;
	private LinkIdentifier _linkId;
	
	protected LinkEntity()
	{
		
	}
	
	protected LinkEntity(Link link)
	{
		_link = link;
		_linkId = link.getLinkId();
	}

	protected LinkEntity(LinkIdentifier linkId)
	{
		_linkId = linkId;
	}
	
	@Override
	public TeamsIdentifier getEntityId() 
	{
		// Reads the id from the wrapped link, so _link must be set; an entity built only from a
		// LinkIdentifier needs setLink first.
		return _link.getId();
	}
	
	public Link getLink()
	{
		return _link;
	}
	
	public void setLink(Link link)
	{
		_link = link;
		// The entity's stored id replaces whatever id the incoming link carried.
		if (_link != null && _linkId != null)
		{
			_link.setLinkId(_linkId);
		}
	}

	protected void setLinkId(LinkIdentifier linkId)
	{
		_linkId = linkId;
		if (_link != null)
		{
			_link.setLinkId(_linkId);
		}
	}
	
	protected LinkIdentifier getLinkId()
	{
		return _linkId;
	}

		
	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(
			this, CommonToStringStyle.getStyle()); 
	}
}

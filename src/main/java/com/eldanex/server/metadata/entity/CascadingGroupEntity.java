/*
 * Holds a CascadingGroup together with a string id, an optional CascadingDomainManager and an
 * attribute map, and mirrors the id and attributes onto the wrapped group. The id is copied from
 * the group when no id has been set yet. setId and setAttributes push their values down into the
 * group. setAttributes dereferences the group without a null check, so a group must be set before
 * it is called.
 */
package com.eldanex.server.metadata.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.server.metadata.CascadingDomainManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class CascadingGroupEntity.
 */
public class CascadingGroupEntity implements TeamsEntity
{
	
	private static final Log log = LogFactory.getLog(CascadingGroupEntity.class);
	private String id;
	private CascadingGroup group;
	private CascadingDomainManager domainManager;
	public CascadingGroupEntity()
	{
	    
	}
	private Map<String, String> _attributes;
	/**
	 * The group and its id must be non-null, because the id string is read from them immediately.
	 */
	public CascadingGroupEntity(CascadingGroup group)
	{
	    this.group = group;
	    this.id = this.group.getId().getTeamsId();
	}
	
	
	/**
	 * Gets the id.
	 * 
	 * @return the id
	 */
	public String getId()
	{
		return id;
	}
	
	/**
	 * Sets the id.
	 * 
	 * @param id
	 *        the id
	 */
	public void setId(String id)
	{
		// Stores the trimmed id; a null id throws from trim before anything changes.
		this.id = id.trim();
		if(group!=null){group.setId(new TeamsIdentifier(id));}	
	}
	
	
	
	/**
	 * @return the group
	 */
	public CascadingGroup getGroup()
	{
		return group;
	}
	
	/**
	 * @param group the group to set
	 */
	public void setGroup(CascadingGroup group)
	{
		this.group = group;
		// The id is taken from the group only when none was set, so an earlier setId value wins
		// over the group's own id.
		if(id ==null)
		{id = this.group.getId().getTeamsId();}
	}
	
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
	 */
	public TeamsIdentifier getEntityId()
	{
		return null;
	}
	/**
	 * @return the domainManager
	 */
	public CascadingDomainManager getDomainManager()
	{
		return domainManager;
	}
	
	/**
	 * @param domainManager the domainManager to set
	 */
	public void setDomainManager(CascadingDomainManager domainManager)
	{
	    this.domainManager = domainManager;
	}

	public Map<String, String> getAttributes()
	{
		return _attributes;
	}


	public void setAttributes(Map<String, String> attributes)
	{
		if(attributes==null){
			log.debug("No attributes");
		}else{
			log.debug("Setting attributes to "+ attributes + ":"+ attributes.getClass().getName() );
		}
		this._attributes = attributes;
		// A non-empty map is copied into a new HashMap for the group, so later edits to the
		// caller's map show through getAttributes but not in the group. A null or empty map clears
		// the group's attributes to null.
		if(attributes != null && !attributes.isEmpty()){
			group.setAttributes(new HashMap<String, String>(attributes));
		}else{
			group.setAttributes(null);
		}
	}
}

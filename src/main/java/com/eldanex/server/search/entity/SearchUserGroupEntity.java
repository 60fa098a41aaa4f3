package com.eldanex.server.search.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;
import java.util.Objects;

/**
 * Links a saved search to a user group. Two instances are equal when both ids match, and null ids
 * count as equal to each other.
 */
public class SearchUserGroupEntity implements TeamsEntity, Serializable
{
    private Long searchId = null; 
    private Long userGroupId = null;
    
    public Long getSearchId()
    {
        return searchId;
    }
    
    public Long getUserGroupId()
    {
        return userGroupId;
    }
    
    public void setSearchId(Long searchId)
    {
        this.searchId = searchId;
    }
    
    public void setUserGroupId(Long userGroupId)
    {
        this.userGroupId = userGroupId;
    }
    
	@Override
	public TeamsIdentifier getEntityId() 
	{
		// This entity has no single identifier, so equals is what tells instances apart.
		return null;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// The cast comes before the null check, so passing an object of another type throws
		// ClassCastException instead of returning false. hashCode below uses the same two ids.
		SearchUserGroupEntity sugEntity = (SearchUserGroupEntity)obj;
		if (sugEntity == null)
		{
			return false;
		}
		else if (Objects.equals(this.searchId, sugEntity.getSearchId()) && 
				Objects.equals(this.userGroupId, sugEntity.getUserGroupId()))
		{
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(searchId, userGroupId);
	}
}

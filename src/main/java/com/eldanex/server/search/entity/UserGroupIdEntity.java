/*
 * Holds a user group id, its own row id and a configuration id as plain nullable Longs, and
 * exposes the row id as the entity identifier.
 */
package com.eldanex.server.search.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

public class UserGroupIdEntity implements TeamsEntity
{
  private Long _id = null;
  private Long _configId = null;
  private Long _userGroupId = null;

  public UserGroupIdEntity()
  {
  }

  public UserGroupIdEntity(Long userGroupId)
  {
    _userGroupId = userGroupId;
  }

  public Long getUserGroupId()
  {
    return _userGroupId;
  }

  public void setUserGroupId(Long userGroupId)
  {
    _userGroupId = userGroupId;
  }

  public Long getId()
  {
    return _id;
  }

  public void setId(Long id)
  {
    _id = id;
  }

  public Long getConfigId()
  {
    return _configId;
  }

  public void setConfigId(Long configId)
  {
    _configId = configId;
  }

  /**
   * Returns null until an id is assigned; for example, a freshly built new UserGroupIdEntity(5L)
   * has no entity id yet.
   */
  @Override
  public TeamsIdentifier getEntityId()
  {
    if (this.getId() != null)
    {
      return new TeamsNumberIdentifier(this.getId());
    }
    return null;
  }
  
  
}

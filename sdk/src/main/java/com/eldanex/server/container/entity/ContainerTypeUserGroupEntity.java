/*
 * Link row that ties one container type id to one user group id. Equality and hash use both ids
 * together, so two rows with the same pair collapse into one entry in a HashSet or HashMap. The
 * no-argument constructor leaves both ids null until the setters fill them.
 */
package com.eldanex.server.container.entity;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.util.Objects;

/**
 * Row of the container type / user group link: a user group that may use a container type. The
 * two ids together are the key.
 */
public class ContainerTypeUserGroupEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    private TeamsIdentifier containerTypeId;
    /**
     * A boxed Long can be null, and equals and hashCode accept that through Objects.
     */
    private Long userGroupId;

    public ContainerTypeUserGroupEntity()
    {
    }

    public ContainerTypeUserGroupEntity(TeamsIdentifier containerTypeId, Long userGroupId)
    {
        this.containerTypeId = containerTypeId;
        this.userGroupId = userGroupId;
    }

    public TeamsIdentifier getContainerTypeId()
    {
        return containerTypeId;
    }

    public void setContainerTypeId(TeamsIdentifier containerTypeId)
    {
        this.containerTypeId = containerTypeId;
    }

    public Long getUserGroupId()
    {
        return userGroupId;
    }

    public void setUserGroupId(Long userGroupId)
    {
        this.userGroupId = userGroupId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof ContainerTypeUserGroupEntity)) return false;
        ContainerTypeUserGroupEntity other = (ContainerTypeUserGroupEntity) o;
        return Objects.equals(containerTypeId, other.containerTypeId)
            && Objects.equals(userGroupId, other.userGroupId);
    }

    @Override
    public int hashCode()
    {
        // Must use the same fields as equals; otherwise HashMap and HashSet lookups fail.
        return Objects.hash(containerTypeId, userGroupId);
    }
}

package com.eldanex.server.common.entity;

import com.eldanex.common.util.CommonToStringStyle;
import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Reusable class for a compound key that defines an assignment between two entities.
 * <p/>
 * This class is used as the compound key of assignment entities that assign one entity to another.
 * <p/>
 * The ID of the assigned entity is always held as a String internally.
 */
public class HibernateAssignmentId implements Serializable
{
    private String _idOfAssignedEntity;
    private String _entityId;

    /**
     * No-argument constructor for use by the persistence framework; the fields stay null until the
     * setters run.
     */
    protected HibernateAssignmentId()
    {
    }

    /**
     * Constructor for compound key with a String id for the assigned entity
     *
     * @param entityId             id for the entity performing the assignment
     * @param idOfAssignedEntity id of the entity being assigned to the other
     */
    public HibernateAssignmentId(String entityId, String idOfAssignedEntity)
    {
        setEntityId(entityId);
        setIdOfAssignedEntity(idOfAssignedEntity);
    }

    /**
     * Hash code implementation
     *
     * @return
     */
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal keys always hash alike; either field may be
        // null.
        return new HashCodeBuilder(9, 19).append(_idOfAssignedEntity).append(_entityId).toHashCode();
    }

    /**
     * equals() implementation
     *
     * @param o
     * @return
     */
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Subclass instances pass this check, so a number-id key and a string key with the same
        // strings compare equal; the Long field in the subclass is ignored.
        if (!(o instanceof HibernateAssignmentId))
        {
            return false;
        }
        HibernateAssignmentId rhs = (HibernateAssignmentId) o;

        // Both ids must match; nulls equal only nulls.
        return new EqualsBuilder().append(_idOfAssignedEntity, rhs._idOfAssignedEntity).append(_entityId, rhs._entityId).isEquals();
    }

    /**
     * toString() implementation
     *
     * @return
     */
    public String toString()
    {
        // Built by reflection, so subclass fields such as the Long id also appear.
        return ToStringBuilder.reflectionToString(this, CommonToStringStyle.getStyle());
    }

    /**
     * Convenience method to return the entity id as a TeamsIdentifier
     *
     * @return
     */
    public TeamsIdentifier getEntityTeamsId()
    {
        // A new identifier is built on every call, even when the entity id is null.
        return new TeamsIdentifier(_entityId);
    }

    /**
     * Get the id of the entity performing the assignment as a String
     *
     * @return
     */
    protected String getEntityId()
    {
        return _entityId;
    }

    /**
     * Set the id of the entity performing the assignment as a String
     *
     * @param entityId
     */
    protected void setEntityId(String entityId)
    {
        this._entityId = entityId;
    }

    /**
     * Get the id of the entity that is assigned as a String
     *
     * @return
     */
    protected String getIdOfAssignedEntity()
    {
        return _idOfAssignedEntity;
    }

    /**
     * Sets the id of the entity that is assigned as a String
     *
     * @param idOfAssignedEntity
     */
    protected void setIdOfAssignedEntity(String idOfAssignedEntity)
    {
        this._idOfAssignedEntity = idOfAssignedEntity;
    }
}

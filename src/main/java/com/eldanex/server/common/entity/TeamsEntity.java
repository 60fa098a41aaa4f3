package com.eldanex.server.common.entity;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Interface that any Teams entity should implement if they use TeamsIdentifiers as their
 * primary key and use TeamsIdGenerator as the Id generator for their entity object.
 */
public interface TeamsEntity
{
    /**
     * Get the entity ID as a TeamsIdentifier object. This method must be implemented
     * in any entity object that uses either TeamsIdentifier or a
     * subclass as the ID type and use TeamsIdGenerator as the
     * ID generator.
     * @return TeamsIdentifier
     */
    public TeamsIdentifier getEntityId();

}

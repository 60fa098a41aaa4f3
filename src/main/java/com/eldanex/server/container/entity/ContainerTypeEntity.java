package com.eldanex.server.container.entity;

import com.eldanex.container.ContainerType;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Represents a classification within the containment system that defines a hierarchy
 * through path information.
 * The entity id is kept in sync with the id of the wrapped container type.
 */
public class ContainerTypeEntity implements TeamsEntity
{
    private ContainerType containerType;
    private TeamsIdentifier _id;

    public ContainerTypeEntity() {
    }

    /**
     * _id is always null at this point, so the entity id is taken from the container type and then
     * written back to it by setContainerType.
     */
    public ContainerTypeEntity(ContainerType containerType) {
        if (_id == null) {
            this._id = containerType.getId();
        }
        setContainerType(containerType);
    }

    public ContainerType getContainerType()
    {
        return containerType;
    }

    /**
     * A set entity id overrides whatever id the container type carries.
     */
    public void setContainerType(ContainerType containerType)
    {
        this.containerType = containerType;
        if (_id != null) {
            containerType.setId(_id);
        }
    }

    public TeamsIdentifier getId() {
        return _id;
    }

    /**
     * Only a container type with no id takes this one, so an existing id on the wrapped type is
     * kept.
     */
    public void setId(TeamsIdentifier id) {
        _id = id;
        if (containerType != null && containerType.getId() == null) {
            containerType.setId(id);
        }
    }

    /**
     * Fails with a NullPointerException when no container type has been set.
     */
    @Override
    public TeamsIdentifier getEntityId()
    {
        return containerType.getId();
    }
}

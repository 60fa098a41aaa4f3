/*
 * Persistence wrapper around a Container, tagged with data type CONTAINER, that keeps the
 * container-table columns (the type id and the default property template id) in a separate
 * ContainerTableEntity. getAsset copies those columns and the metadata-state user names back onto
 * the container. getContainerTableEntity builds the table entity from the container, once, when
 * none was set.
 */
package com.eldanex.server.container.entity;

import com.eldanex.container.Container;
import com.eldanex.server.asset.entity.AssetEntity;

/**
 * Container entity.
 */
public class ContainerEntity extends AssetEntity
{
    /**
     * Once present, its type id and template id overwrite the container's own values every time
     * getAsset is called.
     */
    private ContainerTableEntity containerTableEntity;
    public ContainerEntity()
    {
        setDataType("CONTAINER");
    }    

    public ContainerEntity(Container asset)
    {
        setContainer(asset);
        setDataType("CONTAINER");
    }

    protected void setHbmContainer(Container container)
    {
        super.setAsset(container);
    }

    /**
     * Returns the stored container as is, without the table fields or user names that getAsset
     * applies.
     */
    protected Container getHbmContainer()
    {
        return (Container) super.getAsset();
    }

    /**
     * Returns the container with the container table fields and
     * metadata state user names applied.
     */
    @Override
    public Container getAsset()
    {
        Container container = (Container) super.getAsset();
        // The table values are copied only when both the container and the table entity exist.
        if(container != null && containerTableEntity != null) {
            container.setContainerTypeId(containerTableEntity.getContainerTypeId());
            container.setDefaultPropertyTemplateId(containerTableEntity.getDefaultPropertyTemplateId());
        }
        // copy the metadata state user name onto the container
        if(getMetadataStateUserName() != null) {
            container.setMetadataStateUserName(getMetadataStateUserName());
        }
        // copy the metadata lock state user name onto the container
        if(getMetadataLockStateUserName() != null) {
            container.setMetadataLockStateUserName(getMetadataLockStateUserName());
        }
        return container;
    }

    public Container getContainer()
    {
        return getAsset();
    }

    public void setContainer(Container container)
    {
        super.setAsset(container);
    }

    public ContainerTableEntity getContainerTableEntity() {
        // Built once and cached, so later changes to the container's type id or template id are
        // not reflected here. With no container, an empty table entity is returned.
        if(containerTableEntity == null) {
            Container asset = getContainer();
            containerTableEntity = new ContainerTableEntity();
            if(asset != null) {
                // The table row is keyed by the container's original asset id, not by its own id.
                containerTableEntity.setId(asset.getOriginalAssetId());
                containerTableEntity.setContainerTypeId(asset.getContainerTypeId());
                containerTableEntity.setDefaultPropertyTemplateId(asset.getDefaultPropertyTemplateId());
            }
        }
        return containerTableEntity;
    }

    public void setContainerTableEntity(ContainerTableEntity containerTableEntity) {
        this.containerTableEntity = containerTableEntity;
    }
}

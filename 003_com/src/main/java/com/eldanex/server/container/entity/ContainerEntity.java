package com.eldanex.server.container.entity;

import com.eldanex.container.Container;
import com.eldanex.server.asset.entity.AssetEntity;

/**
 * Asset entity holding a container, with its container table data kept in a
 * separate ContainerTableEntity.
 */
public class ContainerEntity extends AssetEntity
{

    private ContainerTableEntity containerTableEntity;
	/**
	 * Constructs an empty ContainerEntity.
	 */
	public ContainerEntity() 
	{
		super();
		// Every container entity is stored with data type CONTAINER.
		setDataType("CONTAINER");
	}

	/**
	 * Constructs a ContainerEntity using the given container.
	 * @param container
	 */
	public ContainerEntity(Container container)
	{
		super();
		setContainer(container);
        setDataType("CONTAINER");
	}

	protected void setHbmContainer(Container container)
	{
		super.setAsset(container);
	}

	protected Container getHbmContainer()
	{
		Container asset  = (Container)super.getAsset();
		return asset;
	}

    /**
     * Returns the container, with its container type and default property template
     * taken from the container table entity when one is set.
     * @return the container
     */
    @Override
    public Container getAsset()
    {
        // Values from the table entity override the ones on the asset each time this is read, so
        // the table row is what counts.
        Container iAsset = (Container) super.getAsset();
        if (containerTableEntity != null)
        {
	        iAsset.setContainerTypeId(containerTableEntity.getContainerTypeId());
	        iAsset.setDefaultPropertyTemplateId(containerTableEntity.getDefaultPropertyTemplateId());
        }
        if (getMetadataStateUserName() != null)
            iAsset.setMetadataStateUserName(getMetadataStateUserName());
        return iAsset;
    }


    public Container getContainer()
    {
        return (Container) getAsset();
    }

    public void setContainer(Container container)
    {
        super.setAsset(container);
    }

    public ContainerTableEntity getContainerTableEntity()
    {
        // Built lazily from the container on first access. After that, later changes to the
        // container's type or template are not copied in here.
        if (containerTableEntity == null)
        {
            Container container = getContainer();
            containerTableEntity = new ContainerTableEntity();
            if (container != null)
            {
                //this will use the container's original asset id as 
                //the id for the container table entity
                containerTableEntity.setId(container.getOriginalAssetId());
                containerTableEntity.setContainerTypeId(container.getContainerTypeId());
                containerTableEntity.setDefaultPropertyTemplateId(container.getDefaultPropertyTemplateId());
            }
        }
        return containerTableEntity;
    }

    public void setContainerTableEntity(ContainerTableEntity containerTableEntity)
    {
        this.containerTableEntity = containerTableEntity;
    }

    
}

package com.eldanex.server.container.entity;

import java.io.Serializable;

/**
 * Domain class of the container type to category map (a container type allowed in a category),
 * kept by ContainerTypeCategoryMapStorageManager under a string id.
 */
public class ContainerTypeCategoryMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String id;
    private String containerTypeId;
    private String categoryId;

    public ContainerTypeCategoryMap()
    {
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getContainerTypeId()
    {
        return containerTypeId;
    }

    public void setContainerTypeId(String containerTypeId)
    {
        this.containerTypeId = containerTypeId;
    }

    public String getCategoryId()
    {
        return categoryId;
    }

    public void setCategoryId(String categoryId)
    {
        this.categoryId = categoryId;
    }
}

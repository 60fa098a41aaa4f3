/*
 * Stores a Container under a string id and keeps that id in step with the container's asset id.
 * Whichever of the two setters runs second copies the id onto the container. refreshEntityId
 * copies the other way, from the container's asset id back into the id. The entity version is kept
 * as a plain counter.
 */
package com.eldanex.server.container.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.container.Container;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

public class ContainerDataEntity implements TeamsEntity
{

    private Container _container;
    private int _entityVersion = 0;
    private String _id;
    
    public ContainerDataEntity()
    {
    }
    
    public ContainerDataEntity(Container container)
    {
        setContainer(container);
    }

    public Container getContainer()
    {
        return _container;
    }

    public void setContainer(Container container)
    {
        _container = container;
        //if the id was already setup then we probably need to update the container info asset id
        if (_id != null)
        {
            // This copy happens only when the id was set first. If the container comes first,
            // setId does the copy instead.
            container.setAssetId(new AssetIdentifier(_id));
        }
    }

    @Override
    public TeamsIdentifier getEntityId()
    {
        // The id is taken from the container, not from the stored id, so a container must be set
        // before this is called.
        return getContainer().getAssetId();
    }

    public String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        _id = id;
        if (_container != null)
        {
            _container.setAssetId(new AssetIdentifier(_id));
        }
    }

    public int getEntityVersion()
    {
        return _entityVersion;
    }

    public void setEntityVersion(int v)
    {
        _entityVersion = v;
    }

    public void refreshEntityId()
    {
        if (_container != null)
        {
            // This is the reverse of setId: the container's asset id becomes the stored id, and
            // with no container the id is cleared.
            _id = _container.getAssetId().asString();
        }
        else
        {
            _id = null;
        }
    }
}

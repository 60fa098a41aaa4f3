/*
 * Persists one node of a containment tree together with a composite identifier and search data.
 * setNode builds the identifier from the node the first time a node arrives without an identifier;
 * the protected accessors read and write the same node and search fields.
 */
package com.eldanex.server.container.entity;

import com.eldanex.container.LinkMatrix;
import com.eldanex.container.LinkMatrixIdentifier;
import com.eldanex.container.LinkMatrixSearch;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Stores the data for a given containment tree
 */


public class LinkMatrixEntity implements TeamsEntity
{

    private LinkMatrixIdentifier id;
    private LinkMatrix node;
    private LinkMatrixSearch search;

    public LinkMatrixEntity() {
    }

    /**
     * Sets both fields directly, so no identifier is derived from the node.
     */
    public LinkMatrixEntity(LinkMatrixIdentifier id, LinkMatrix node) {
        this.id = id;
        this.node = node;
    }

    protected LinkMatrix getHbmNode() {
        return node;
    }

    protected void setHbmNode(LinkMatrix hbmNode) {
        this.node = hbmNode;
    }

    public LinkMatrix getNode() {
        return node;
    }

    public void setNode(LinkMatrix node) {
        this.node = node;
        // derive the identifier from the node when none has been set yet
        if(this.id == null && node != null)
        {
            LinkMatrixIdentifier id = new LinkMatrixIdentifier();
            id.setA11(node.getData().getA11());
            id.setA21(node.getData().getA21());
            id.setChildId(node.getChildId());

            id.setTreeId(node.getTreeDescriptor().getTreeId());
            id.setDetached(node.getTreeDescriptor().isDetached());

            setId(id);
        }
    }

    public LinkMatrixIdentifier getId()
    {
        return id;
    }

    public void setId(LinkMatrixIdentifier id)
    {
        this.id = id;
    }

    @Override
    public TeamsIdentifier getEntityId() {
        return this.id;
    }

    public LinkMatrixSearch getSearch()
    {
        return search;
    }

    protected void setSearch(LinkMatrixSearch search)
    {
        this.search = search;
    }


}

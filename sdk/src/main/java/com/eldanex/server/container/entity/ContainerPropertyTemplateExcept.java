/*
 * Composite key value whose identity is the pair of id and contentType. equals and hashCode both
 * use exactly these two fields, so an instance works as a map key only while neither field
 * changes.
 */
package com.eldanex.server.container.entity;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a container's property template exception: the container id and the content type the
 * exception applies to.
 */
public class ContainerPropertyTemplateExcept implements Serializable
{
    private static final long serialVersionUID = 1L;

    private TeamsIdentifier id;
    private String contentType;

    public TeamsIdentifier getId()
    {
        return id;
    }

    public void setId(TeamsIdentifier id)
    {
        this.id = id;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // instanceof rejects null and also accepts subclasses.
        if (!(o instanceof ContainerPropertyTemplateExcept)) return false;
        ContainerPropertyTemplateExcept other = (ContainerPropertyTemplateExcept) o;
        // Objects.equals allows either field to be null; two keys with both fields null are equal.
        return Objects.equals(id, other.id) && Objects.equals(contentType, other.contentType);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, contentType);
    }
}

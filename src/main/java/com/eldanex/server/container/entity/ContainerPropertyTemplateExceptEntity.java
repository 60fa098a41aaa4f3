/*
 * A serializable holder that pairs a ContainerPropertyTemplateExcept value with a property
 * template id. Both are set and returned through plain getters and setters with no checks.
 */
package com.eldanex.server.container.entity;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;

public class ContainerPropertyTemplateExceptEntity implements Serializable
{
    /**
     * Holds a ContainerPropertyTemplateExcept object, not an identifier.
     */
    private ContainerPropertyTemplateExcept contentExceptId;

    private TeamsIdentifier propertyTemplateId;

    public ContainerPropertyTemplateExcept getContentExceptId()
    {
        return contentExceptId;
    }

    public void setContentExceptId(ContainerPropertyTemplateExcept contentExceptId)
    {
        this.contentExceptId = contentExceptId;
    }

    public TeamsIdentifier getPropertyTemplateId()
    {
        return propertyTemplateId;
    }

    public void setPropertyTemplateId(TeamsIdentifier propertyTemplateId)
    {
        this.propertyTemplateId = propertyTemplateId;
    }

}

package com.eldanex.server.branding.entity;

import com.eldanex.branding.Branding;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

/**
 * Persistent holder that ties a Branding to the identifier it is stored under; the storage manager
 * gives it the same id that it also sets on the Branding itself.
 */
public class BrandConfigurationEntity implements TeamsEntity, Serializable
{
    private TeamsIdentifier id;
    
 
    /** The branding stored in this configuration. */
    private Branding _branding;

       
    
    /**
     * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
     */
    @Override
    public TeamsIdentifier getEntityId()
    {
        // Delegates to getId, so the entity id and the stored id are always the same value.
        return getId();
    }

    /**
     * @return  the id
     * @uml.property  name="id"
     */
    public TeamsIdentifier getId()
    {
        return id;
    }

    /**
     * @param aId  the id to set
     * @uml.property  name="id"
     */
    public void setId(TeamsIdentifier aId)
    {
        id = aId;
    }
    
    /**
     * @return  the _branding
     * @uml.property  name="_branding"
     */
    public Branding getBranding()
    {
        return _branding;
    }

    /**
     * @param branding  the _branding to set
     * @uml.property  name="_branding"
     */
    public void setBranding(Branding branding)
    {
        _branding = branding;
    }

}

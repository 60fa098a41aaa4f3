package com.eldanex.server.branding.entity;

import com.eldanex.branding.Branding;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Need to save a boolean or integer to the DB flagging which of the identities
 * is/are to be considered the DEFAULT 
 *  
 */
public class BrandingEntity implements TeamsEntity
{    
    /**
     * @uml.property  name="id"
     */
    private TeamsIdentifier id;
    
 
    /** The branding stored in this entity. */
    private Branding _branding;

    /**
     * @uml.property  name="_configurationLocation"
     */
    private String _configurationLocation;

    
    /**
     * @uml.property  name="_defaultBranding"
     */
    private boolean _defaultBranding;
    
    /**
     * @uml.property  name="version"
     */
    private int version;
       
    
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

    /**
     * @return
     * @uml.property  name="_defaultBranding"
     */
    public boolean isDefaultBranding() {
        // Kept as a primitive boolean, so an entity that was never set reads false rather than
        // null.
        return _defaultBranding;
    }

    /**
     * @param defaultSkin  the _defaultBranding to set
     * @uml.property  name="_defaultBranding"
     */
    public void setDefaultBranding(boolean defaultSkin) 
    {
        _defaultBranding = defaultSkin;
    }
    
    /**
     * @return
     * @uml.property  name="_configurationLocation"
     */
    public String getConfigurationLocation() {
        return _configurationLocation;
    }

    /**
     * @param configurationLocation  the _configurationLocation to set
     * @uml.property  name="_configurationLocation"
     */
    public void setConfigurationLocation(String configurationLocation) {
        _configurationLocation = configurationLocation;
    }

    /**
     * @return  the version
     * @uml.property  name="version"
     */
    public int getVersion()
    {
        // Set through setEntityVersion, not setVersion, so the getter and setter do not pair up
        // under bean naming rules.
        return version;
    }

    /**
     * @param version  the version to set
     * @uml.property  name="version"
     */
    public void setEntityVersion(int version)
    {
        // Only assigns the field; nothing in this class checks or increments it.
        this.version = version;
    }

}

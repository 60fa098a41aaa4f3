package com.eldanex.server.uoi.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.util.Date;

/**
 * Base entity for UOI objects.<br/>
 * Objects of this type represent a UOI within the UOI framework.<br/>
 */
public abstract class UoiEntity implements TeamsEntity
{
    /**
     * The two kinds of UOI; the data type is kept as a free String, so these values are not
     * enforced by the field.
     */
    public static enum DATATYPE
    {
        CONTAINER,
        ASSET
    }
    /**
     * Set through setImportUserName; subclasses may also read or write it directly because it is
     * protected.
     */
    protected String _importUserName;

    protected String _contentStateUserName;

    protected String _metadataStateUserName;

    /**
     * Constructor
     */
    public UoiEntity() {
        super();
    }

    /**
     * Only this constructor sets the data type; the no-argument one leaves it null until
     * setDataType is called.
     */
    public UoiEntity(final String dataType)
    {
        this.dataType = dataType;
    }

    private String dataType;
    private TeamsIdentifier originalUoiId;
    private String contentState;
    /**
     * Defaults to false, so a new entity is not the latest version until this is set explicitly.
     */
    private boolean latestUoiVersion;
    private String name;
    /**
     * Boxed so that a missing legacy model id stays null instead of reading as zero.
     */
    private java.lang.Integer legacyModelId;
    private java.util.Date dateImported;
    private String contentType;

    public String getDataType()
    {
        return dataType;
    }

    public void setDataType(final String dataType){

        this.dataType = dataType;
    }

    public TeamsIdentifier getOriginalUoiId() {
    	return originalUoiId;
	}

	public void setOriginalUoiId(final TeamsIdentifier originalUoiId) {
		this.originalUoiId = originalUoiId;
	}

	public boolean isLatestUoiVersion()
	{
		return latestUoiVersion;
	}

	public void setLatestUoiVersion(final boolean latestUoiVersion)
	{
		this.latestUoiVersion = latestUoiVersion;
	}

    /**
     * Returns the unique entity id for this uoi entity
     */
	 @Override
	 public abstract TeamsIdentifier getEntityId();

    /**
     * String form of the id that subclasses store; getEntityId returns the typed identifier.
     */
    protected abstract String getId();

    protected abstract void setId(String id);

    /**
     * The entity version of this node
     */
	 public abstract int getEntityVersion();

    public abstract void setEntityVersion(int entityVersion);

    /**
     * Subclasses use this to rebuild the entity id from their current state, for example after
     * setId.
     */
    public abstract void refreshEntityId();

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public String getContentState() {
    	return contentState;
	}

	public void setContentState(final String contentState) {
		this.contentState = contentState;
	}

    /**
     * Gets the legacy model id of this object in the teams system.
     * 
     * @return the legacy model id of this object in the teams system.
     */
    protected java.lang.Integer getLegacyModelId()
    {
        return legacyModelId;
    }

    /**
     * Sets the legacy model id of this object in the teams system.
     * 
     * @param modelId the legacy model id of this object in the teams system.
     */
    protected void setLegacyModelId(final java.lang.Integer modelId)
    {
        this.legacyModelId = modelId;
    }

    /**
     * @return the date this object was imported into the teams system.
     */
    public java.util.Date getDateImported()
    {
        // Returns the stored Date reference itself, so a caller that changes it changes this
        // entity's value too.
        return this.dateImported;
    }

    /**
     * Sets the date this object was imported into the teams system.
     * 
     * @param dateImported
     */
    public void setDateImported(final java.util.Date dateImported)
    {
        this.dateImported = dateImported;
    }

    public String getContentType(){

        return contentType;
    }

    public void setContentType(final String contentType){

        this.contentType = contentType;
    }

    public String getContentStateUserName(){

        return (this._contentStateUserName);
    }

    /**
     * Only the user name string is stored here, despite the parameter name.
     */
    public void setContentStateUserName(final String _contentLockedByUserEntity){

        this._contentStateUserName = _contentLockedByUserEntity;
    }

    public String getMetadataStateUserName(){

        return (this._metadataStateUserName);
    }

    /**
     * Only the user name string is stored here, despite the parameter name.
     */
    public void setMetadataStateUserName(final String _metadataLockedByUserEntity){

        this._metadataStateUserName = _metadataLockedByUserEntity;
    }

    public String getImportUserName(){

        return (this._importUserName);
    }

    /**
     * Only the user name string is stored here, despite the parameter name.
     */
    public void setImportUserName(final String _importByUserEntity){

        this._importUserName = _importByUserEntity;
    }
}

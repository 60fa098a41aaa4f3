/*
 * Abstract base for entities that hold one item's shared attributes: its data type, name, content
 * state and content type, import date, a latest-version flag, and the user names recorded for its
 * content, metadata, lock and deletion states. Subclasses must supply the identity and version
 * through the abstract id, version and refreshEntityId methods. The state here is plain fields
 * behind getters and setters, with no checks or call order.
 */
package com.eldanex.server.uoi.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.util.Date;

public abstract class UoiEntity implements TeamsEntity{
	
    /**
     * Nothing in this class ties dataType to these constants; dataType is a free String.
     */
    public static enum DATATYPE {CONTAINER,ASSET};
    
    private String dataType;

	private TeamsIdentifier originalUoiId;
	private String contentState;
	/**
	 * A primitive, so it reads false until setLatestUoiVersion is called.
	 */
	private boolean latestUoiVersion;
	private String name;
	private Integer legacyModelId;
	private Date dateImported;
	private String contentType;
	/**
	 * These two are protected so subclasses can use them directly; the other user-name fields are
	 * reachable only through their accessors.
	 */
	protected String _importUserName;
	protected String _contentStateUserName;
	private String _metadataStateUserName;
	private String _metadataLockStateUserName;
	private String _contentLockStateUserName;
	private String _deletionStateUserName;
	

	
	/**
	 * Constructor
	 */
	public UoiEntity(){		
	}

    /**
     * The no-argument constructor leaves dataType null; this one sets it, and setDataType can
     * still change it later.
     */
    public UoiEntity(String dataType){
    	this.dataType = dataType;
    }

	public String getDataType(){
		return dataType;
	}

	public void setDataType(String dataType){
		this.dataType = dataType;
	}

	public TeamsIdentifier getOriginalUoiId() {
		return originalUoiId;
	}

	public void setOriginalUoiId(TeamsIdentifier originalUoiId) {
		this.originalUoiId = originalUoiId;
	}

	public boolean isLatestUoiVersion() {
		return latestUoiVersion;
	}

	public void setLatestUoiVersion(boolean latestUoiVersion) {
		this.latestUoiVersion = latestUoiVersion;
	}
    
	/**
	 * This method will return the Id of the entity.
	 */
	@Override
	public abstract TeamsIdentifier getEntityId();
	
	/**
	 * This method will return the Id of the entity.
	 */
	protected abstract String getId();
	
	/**
	 * Counterpart of getId; each subclass decides where the id is kept.
	 */
	protected abstract void setId(String id);
	
    public abstract int getEntityVersion();
    
    public abstract void setEntityVersion(int entityVersion);
    
    public abstract void refreshEntityId();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

    public String getContentState(){
    	return this.contentState;
    }

    public void setContentState(String contentState){
    	this.contentState = contentState;
    }
    
    /**
     * An Integer, so it stays null until set; both accessors are open only to subclasses and this
     * package.
     */
    protected Integer getLegacyModelId() {
		return legacyModelId;
	}

	protected void setLegacyModelId(Integer modelId) {
		this.legacyModelId = modelId;
	}

	public Date getDateImported() {
		return dateImported;
	}

	public void setDateImported(Date dateImported) {
		this.dateImported = dateImported;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentStateUserName() {
		return _contentStateUserName;
	}

	/**
	 * The parameter name differs from the field, but the value is stored as given, null included.
	 */
	public void setContentStateUserName(String _contentLockedByUserEntity) {
		this._contentStateUserName = _contentLockedByUserEntity;
	}
	
	public String getMetadataStateUserName() {
		return _metadataStateUserName;
	}
	
	public void setMetadataStateUserName(String _metadataLockedByUserEntity) {
		this._metadataStateUserName = _metadataLockedByUserEntity;
	}
	
    public String getImportUserName() {
		return _importUserName;
	}

	public void setImportUserName(String _importByUserEntity) {
		this._importUserName = _importByUserEntity;
	}

	public String getMetadataLockStateUserName() {
		return _metadataLockStateUserName;
	}

	public void setMetadataLockStateUserName(String _metadataLockStateUserName) {
		this._metadataLockStateUserName = _metadataLockStateUserName;
	}

	public String getContentLockStateUserName() {
		return _contentLockStateUserName;
	}

	public void setContentLockStateUserName(String _contentLockStateUserName) {
		this._contentLockStateUserName = _contentLockStateUserName;
	}

	public String getDeletionStateUserName() {
		return _deletionStateUserName;
	}

	public void setDeletionStateUserName(String _deletionStateUserName) {
		this._deletionStateUserName = _deletionStateUserName;
	}

	
}

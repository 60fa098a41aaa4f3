/*
 * Represents one user's permission grant on an associated entity, kept as boolean flags that are
 * mirrored into a CollectionAccessControlDescriptor as each flag is set. The persistence layer
 * fills the fields through the protected setters. Callers read the assembled descriptor rather
 * than the individual flags. The parent entity id serves as the entity id.
 */
package com.weldero.server.collection.entity.security;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.collection.security.CollectionAccessControlDescriptor;

/**
 *
 * Entity that represents a permission grant on a collection to a particular user.
 *
 */
public class CollectionAccessControlDescriptorEntity implements  TeamsEntity  {


    /**
     * Created up front so the permission setters can write into it before any descriptor is
     * assigned; setAccessControlDescriptor replaces it, and flags set earlier are not copied into
     * the replacement.
     */
    private CollectionAccessControlDescriptor _accessControlDescriptor = new CollectionAccessControlDescriptor();
	private String _idOfAssociatedEntity;  // this is the parent entity id
	private String _userId;  // this is the user id
	
	// Permission flags, each mirrored into the access control descriptor when set.
	private boolean _assetViewPermission;
	private boolean _assetDownloadPermission;
	private boolean _assetCuratePermission;
	private boolean _manageCollectionPermission;

    /**
     * Used primarily by the infrastructure, this constructor should only be called by persistence manager or subclass. 
     */
    protected CollectionAccessControlDescriptorEntity() {    
        
    }
    
    /**
     * Built from the parent entity id, so grants for different users on the same entity share one
     * entity id.
     */
    public TeamsIdentifier getEntityId() {        
        return new TeamsIdentifier(_idOfAssociatedEntity);
    }


    protected String getIdOfAssociatedEntity() {
        return _idOfAssociatedEntity;
    }

    protected void setIdOfAssociatedEntity(String idOfAssociatedEntity) {
        this._idOfAssociatedEntity = idOfAssociatedEntity;
    }
    
    /**
     * Returns the held descriptor itself, so changes made through it are seen by this entity.
     */
    protected CollectionAccessControlDescriptor getAccessControlDescriptor() {
        return _accessControlDescriptor;
    }
    protected void setAccessControlDescriptor(CollectionAccessControlDescriptor accessControlDescriptor) {
        this._accessControlDescriptor = accessControlDescriptor;
    }
    
    
    /**
     * Getters return the stored flag, which can differ from the descriptor if the descriptor was
     * changed directly or replaced after the flag was set.
     */
    protected boolean isAssetViewPermission() {
		return _assetViewPermission;
	}
	protected void setAssetViewPermission(boolean assetViewPermission) {
		this._assetViewPermission = assetViewPermission;
		// Each setter writes its flag under a fixed permission-name key; the manage flag's key has
		// a different prefix from the keys of the three asset flags.
		_accessControlDescriptor.setPermission("text.collection.permission.AssetViewPermission", assetViewPermission);
	}
	protected boolean isAssetDownloadPermission() {
		return _assetDownloadPermission;
	}
	protected void setAssetDownloadPermission(boolean assetDownloadPermission) {
		this._assetDownloadPermission = assetDownloadPermission;
		_accessControlDescriptor.setPermission("text.collection.permission.AssetDownloadPermission", assetDownloadPermission);
	}
	protected boolean isAssetCuratePermission() {
		return _assetCuratePermission;
	}
	protected void setAssetCuratePermission(boolean assetCuratePermission) {
		this._assetCuratePermission = assetCuratePermission;
		_accessControlDescriptor.setPermission("text.collection.permission.AssetCuratePermission", assetCuratePermission);
	}
	
	protected boolean isManageCollectionPermission() {
		return _manageCollectionPermission;
	}
	protected void setManageCollectionPermission(boolean manageCollectionPermission) {
		this._manageCollectionPermission = manageCollectionPermission;
		_accessControlDescriptor.setPermission("text.securityPolicy.permission.CollectionManagePermission", manageCollectionPermission);
	}

    public String getUserId() {
        return _userId;
    }

    /**
     * The user id is kept only in this field and is never written into the descriptor.
     */
    public void setUserId(String userId) {
        this._userId = userId;
    }


}

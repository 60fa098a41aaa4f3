package com.eldanex.server.asset.entity;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.uoi.entity.UoiEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Persistence wrapper around an Asset. It holds content ids, the loaded content entities and
 * import data that are not stored directly on the Asset.
 */
public class AssetEntity extends UoiEntity implements TeamsEntity {
    
    private static final Log log = LogFactory.getLog(AssetEntity.class);
    
    private Asset _asset;
	
	private TeamsIdentifier _thumbnailObjectId;
	private TeamsIdentifier _previewObjectId;
	private TeamsIdentifier _thumbnailContentId;
	private TeamsIdentifier _previewContentId;
    private TeamsIdentifier _masterContentId;
    private TeamsIdentifier _pdfPreviewContentId;
    private TeamsIdentifier _macResourceContentId;
    
    private String _keywords;
    private String _synopsis;
    private String _legacyMasterPath;
    private String _legacyMasterFilename;

    // content info entities for the thumbnail, preview, pdf preview and mac resource content
    private ContentInfoEntity _thumbnailEntity;
    private ContentInfoEntity _previewEntity;
    private ContentInfoEntity _pdfPreviewEntity;
    private ContentInfoEntity _macResourceEntity;
	
	/**
	 * Starts at 0 for a new entity.
	 */
	private int _entityVersion = 0;
	/**
	 * Persistent string form of the asset id. It is kept in step with the wrapped Asset by setId,
	 * setAsset and refreshEntityId.
	 */
	private String _id;
	
	private String _importTextContentPath;
	private String _importProxyContentPath;
	private String _importProxyContentMimeType;
	private String _importLocalReferenceId;
	private ContentDataRequest _contentDataRequest;
	

	
    /**
     * Create asset entity.
     */
    protected AssetEntity() {
    }
    
    /**
     * Create asset entity.
     * @param asset the asset to wrap
     */
    public AssetEntity(Asset asset) {
        setAsset(asset);
    }
    
    /**
     * Get entity version.
     */
    public int getEntityVersion() {
        return _entityVersion;
    }

    /**
     * Set entity version.
     */
    public void setEntityVersion(int entityVersion) {
        _entityVersion = entityVersion;
    }

    /**
     * Get id of asset.
     */
    public String getId() {
        return _id;
    }
    
    /**
     * Set id of asset.
     */
    protected void setId(String id) {
        // Pushes the persisted id into the wrapped asset, so the Asset's id follows the stored
        // value if the asset is already set.
        _id = id;
        if(_asset != null) {
            _asset.setAssetId(new AssetIdentifier(_id));
        }
    }    

    /**
     * Set asset reference.
     * @param asset the asset to wrap
     */
    public void setAsset(Asset asset) {
        // A null asset combined with a non-null _id throws NullPointerException here.
        _asset = asset;
        if(_id != null) {
            // If the id was loaded before the asset was attached, the asset gets the stored id and
            // any id it already had is overwritten.
            _asset.setAssetId(new AssetIdentifier(_id));
        }
    }

    public Asset getAsset() {
        // The state and import user names are copied into the asset on every read, and only when
        // non-null. A null value on the entity therefore never clears a value already on the
        // asset.
        if (_asset != null) {
            if (getContentStateUserName() != null)
                _asset.setContentStateUserName(getContentStateUserName());
            if (getMetadataStateUserName() != null)
                _asset.setMetadataStateUserName(getMetadataStateUserName());
            if (getImportUserName() != null)
                _asset.setImportUserName(getImportUserName());
        }
        return _asset;
    }

    
    /**
     * Get entity id from asset.
     */
    public TeamsIdentifier getEntityId() {
        // Throws NullPointerException when no asset is wrapped, unlike getAsset itself.
        return getAsset().getAssetId();
    }

    /**
     * Refresh persistent entity id from asset.
     */
    public void refreshEntityId() {
        if(_asset != null) {
            // This is the reverse direction of setId: the asset's identifier becomes the
            // persistent id. It throws if the asset has a null id.
            _id = _asset.getAssetId().asString();
        } else {
            _id = null;
        }
    }
    
    /**
     * Get the asset preview content id.
     */
    public TeamsIdentifier getPreviewContentId() {
        return _previewContentId;
    }
    
    /**
     * Get the asset preview entity.
     */
    public ContentInfoEntity getPreviewEntity() {
        return _previewEntity;
    }

    /**
     * Get the asset thumbnail content id.
     */
    public TeamsIdentifier getThumbnailContentId() {
        return _thumbnailContentId;
    }

    /**
     * Get the asset thumbnail.
     */
    public ContentInfoEntity getThumbnailEntity() {
        return _thumbnailEntity;
    }

    /**
     * Set the asset preview.
     */
    public void setPreviewContentId(TeamsIdentifier previewId) {
        _previewContentId = previewId;
    }
    
    /**
     * Set the asset preview.
     */
    public void setPreviewEntity(ContentInfoEntity previewEntity) {
    	_previewEntity = previewEntity;
    }
    
    /**
     * Set the asset thumbnail.
     */
    public void setThumbnailContentId(TeamsIdentifier thumbnailId) {
        _thumbnailContentId = thumbnailId;
    }
    
    /**
     * Set the asset thumbnail.
     */
    public void setThumbnailEntity(ContentInfoEntity thumbnailEntity) {
    	_thumbnailEntity = thumbnailEntity;
    }
    
    public TeamsIdentifier getMasterContentId() {
        return _masterContentId;
    }

    public void setMasterContentId(TeamsIdentifier masterContentId) {
        _masterContentId = masterContentId;
    }

    /**
     * Get the asset as an array on a single asset entity.
     */
    public AssetEntity[] asArray() {
        AssetEntity[] ret = { this };
        return ret;
    }

	/**
	 * Get the keywords. Note - these work with the keywords and synopsis fields of the 
	 * rendition data object, which is part of the asset structure.
	 */
	public String getKeywords() {
		return _keywords;
	}

	/**
	 * Set the keywords.
	 */
	protected void setKeywords(String keywords) {
		_keywords = keywords;
	}

	/**
	 * Get the synopsis. Note - these work with the keywords and synopsis fields of the 
	 * rendition data object, which is part of the asset structure.
	 */
	public String getSynopsis() {
		return _synopsis;
	}

	/**
	 * Set the synopsis.
	 */
	protected void setSynopsis(String synopsis) {
		_synopsis = synopsis;
	}

	/**
	 * Synchronize entity data with asset data.
	 */
	public void synchronizeEntityDataWithAsset() {
		log.debug(">>synchronizeEntityDataWithAsset()");
        // if any of our data is loaded, push it up into the asset.
        if(	_keywords != null || _synopsis != null || 
                _thumbnailEntity != null || _previewEntity != null ||
                _pdfPreviewEntity != null || _macResourceEntity != null) {
            // get rendition content
            RenditionContentInfo renditionData = _asset.getRenditionContent();
            if(renditionData == null) {
                renditionData = new RenditionContentInfo();
                _asset.setRenditionContent(renditionData);
            }
            
            // Keywords and synopsis are always written, even when null, so they can clear values
            // already on the rendition. Content entries are set only when their entity is present.
            renditionData.setKeywords(_keywords);
            
            renditionData.setSynopsis(_synopsis);

            // set content info
            if(_thumbnailEntity != null) {
                renditionData.setThumbnailContent(_thumbnailEntity.getContentInfo());
            }
            if(_previewEntity != null) {
                renditionData.setPreviewContent(_previewEntity.getContentInfo());
            }
            if(_pdfPreviewEntity != null) {
                renditionData.setPdfPreviewContent(_pdfPreviewEntity.getContentInfo());
            }
            if(_macResourceEntity != null) {
                renditionData.setMacResourceContent(_macResourceEntity.getContentInfo());
            }
            
        }
        log.debug("<<synchronizeEntityDataWithAsset()");
	}

	/**
	 * Get the path to the asset's master.
	 */
	public String getLegacyMasterPath() {
		return _legacyMasterPath;
	}

	/**
	 * Set the path to the asset's master.
	 */
	public void setLegacyMasterPath(String legacyMasterPath) {
		_legacyMasterPath = legacyMasterPath;
	}

	/**
	 * Get the filename intended for the asset's master.
	 */
	public String getLegacyMasterFilename() {
		return _legacyMasterFilename;
	}

	/**
	 * Set the filename intended for the asset's master.
	 */
	public void setLegacyMasterFilename(String legacyMasterFilename) {
		_legacyMasterFilename = legacyMasterFilename;
	}
	
	public String getImportProxyContentPath() {
		return _importProxyContentPath;
	}

	public void setImportProxyContentPath(String imageProxyPath) {
		_importProxyContentPath = imageProxyPath;
	}
	
	public String getImportTextContentPath() {
		return _importTextContentPath;
	}

	public void setImportTextContentPath(String textProxyPath) {
		_importTextContentPath = textProxyPath;
	}

	public String getImportLocalReferenceId() {
		return _importLocalReferenceId;
	}

	public void setImportLocalReferenceId(String importLocalReferenceId) {
		_importLocalReferenceId = importLocalReferenceId;
	}

	public ContentDataRequest getContentDataRequest() {
		return _contentDataRequest;
	}

	public void setContentDataRequest(ContentDataRequest importContentDataRequest) {
		_contentDataRequest = importContentDataRequest;
	}

	public String getImportProxyContentMimeType() {
		return _importProxyContentMimeType;
	}

	public void setImportProxyContentMimeType(String importProxyContentMimeType) {
		_importProxyContentMimeType = importProxyContentMimeType;
	}
	
    /**
     * Copy (persistence-enabled) attributes from entity specified to this one.
     * @param copyFromEntity the entity to copy from
     */
    protected void copyPersistentAttributesFromEntity(AssetEntity copyFromEntity) {
        // The asset reference is shared, not copied. getAsset also pushes the source entity's user
        // names into that shared asset.
        _asset = copyFromEntity.getAsset();
        _thumbnailContentId = copyFromEntity.getThumbnailContentId();
        _previewContentId = copyFromEntity.getPreviewContentId();
        // Only the thumbnail, preview and master content ids are copied. The pdf preview, mac
        // resource and object ids, the loaded entities, the id and the version are not.
        _masterContentId = copyFromEntity.getMasterContentId();
        _keywords = copyFromEntity.getKeywords();
        _synopsis = copyFromEntity.getSynopsis();
        _legacyMasterPath = copyFromEntity.getLegacyMasterPath();
        _legacyMasterFilename = copyFromEntity.getLegacyMasterFilename();
    }

	public TeamsIdentifier getThumbnailObjectId() {
		return _thumbnailObjectId;
	}

	public void setThumbnailObjectId(TeamsIdentifier thumbnailObjectId) {
		_thumbnailObjectId = thumbnailObjectId;
	}

	public TeamsIdentifier getPdfPreviewContentId() {
		return _pdfPreviewContentId;
	}

	public void setPdfPreviewContentId(TeamsIdentifier pdfPreviewContentId) {
		_pdfPreviewContentId = pdfPreviewContentId;
	}
	
	public TeamsIdentifier getMacResourceContentId() {
		return _macResourceContentId;
	}

	public void setMacResourceContentId(TeamsIdentifier macResourceContentId) {
		_macResourceContentId = macResourceContentId;
	}

	public ContentInfoEntity getPdfPreviewEntity() {
		return _pdfPreviewEntity;
	}

	public void setPdfPreviewEntity(ContentInfoEntity pdfPreviewEntity) {
		_pdfPreviewEntity = pdfPreviewEntity;
	}
	
	public ContentInfoEntity getMacResourceEntity() {
		return _macResourceEntity;
	}

	public void setMacResourceEntity(ContentInfoEntity macResourceEntity) {
		_macResourceEntity = macResourceEntity;
	}

	public TeamsIdentifier getPreviewObjectId() {
		return _previewObjectId;
	}

	public void setPreviewObjectId(TeamsIdentifier previewObjectId) {
		_previewObjectId = previewObjectId;
	}
}

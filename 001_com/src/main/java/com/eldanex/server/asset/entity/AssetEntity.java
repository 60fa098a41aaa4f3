/*
 * Persistence-side wrapper around an Asset that keeps storage-only data: content and object
 * identifiers, rendition content entities, keywords, synopsis, legacy master location and import
 * paths. setId and setAsset keep the asset's id equal to _id whichever is called first, and
 * refreshEntityId copies in the other direction. Each getAsset call pushes the inherited state
 * user names, a computed delivery URL, the thumbnail content id and the data type into the wrapped
 * Asset before returning it. synchronizeEntityDataWithAsset moves keywords, synopsis and rendition
 * entities into the asset's RenditionContentInfo.
 */
package com.eldanex.server.asset.entity;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.container.Container;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.uoi.entity.UoiEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssetEntity  extends UoiEntity implements TeamsEntity {
	private static final Log log = LogFactory.getLog(AssetEntity.class);
    /**
     * The wrapped Asset; getAsset modifies and returns this same instance instead of a copy.
     */
    private Asset _asset;
    /**
     * Used in getAsset as the fallback thumbnail id when _thumbnailContentId is null.
     */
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
    /**
     * The four content entities below are only read by synchronizeEntityDataWithAsset, which
     * copies each non-null one into the rendition content.
     */
    private ContentInfoEntity _thumbnailEntity;
    private ContentInfoEntity _previewEntity;
	private ContentInfoEntity _pdfPreviewEntity;
    private ContentInfoEntity _macResourceEntity;
    
    /**
     * Starts at 0 and is only stored and returned by this class.
     */
    private int _entityVersion = 0;
    
    /**
     * String form of the asset id; setId and setAsset write it onto the Asset, and refreshEntityId
     * reads it back.
     */
    private String _id;
    private String _importTextContentPath;
    private String _importProxyContentPath;
    private String _importProxyContentMimeType;
    private String _importLocalReferenceId;
    private ContentDataRequest _contentDataRequest;

    
    /**
     * Leaves _asset null, so getAsset returns null, getEntityId throws, and refreshEntityId clears
     * _id until setAsset is called.
     */
    protected AssetEntity() {
    }
    
    public AssetEntity(Asset asset) {
        setAsset(asset);
    }
    
    public int getEntityVersion() {
        return _entityVersion;
    }

    public void setEntityVersion(int version) {
        _entityVersion = version;
    }

    public String getId() {
		return _id;
	}

	/**
	 * If no asset is attached yet, the id is stored only; setAsset applies it later.
	 */
	protected void setId(String id) {
		_id = id;
        if (_asset != null) {
            _asset.setAssetId(new AssetIdentifier(_id));
        }
	}

	/**
	 * A non-null _id overwrites the incoming asset's own id, so the entity id wins. The asset must
	 * be non-null whenever _id is already set, because the asset is dereferenced in that case.
	 */
	public void setAsset(Asset asset) {
        _asset = asset;
        if (_id != null) {
            _asset.setAssetId(new AssetIdentifier(_id));
        }
    }
    
    /**
     * Runs on every call, so repeated calls reapply the same values. Each user name is copied only
     * when non-null, except the deletion-state name, which is always copied even when null.
     */
    public Asset getAsset() {
        if (_asset != null) {
            // Populate the static (context independent) fields

            if (getContentStateUserName() != null) {
                _asset.setContentStateUserName(getContentStateUserName());
            }

            if (getContentLockStateUserName() != null) {
                _asset.setContentLockStateUserName(getContentLockStateUserName());
            }

            if (getMetadataStateUserName() != null) {
                _asset.setMetadataStateUserName(getMetadataStateUserName());
            }

            if (getMetadataLockStateUserName() != null) {
                _asset.setMetadataLockStateUserName(getMetadataLockStateUserName());
            }
            
            if (getImportUserName() != null) {
                _asset.setImportUserName(getImportUserName());
            }
            _asset.setDeletionStateUserName(getDeletionStateUserName());

            // Build the adaptive media delivery URL when adaptive media is enabled
            if (_asset.getDeliveryServiceURL() == null && _asset.getOriginalAssetId() != null) {
            	String adaptiveUrl = null;
            	boolean adaptiveEnabled = Preferences.getPreference ("ADAPTIVE_MEDIA",  
            			"CONFIG", "ADAPTIVE_MEDIA_ENABLED", "N").equalsIgnoreCase("Y") ;
            			
            	String BASE_URL = Preferences.getPreference ("ADAPTIVE_MEDIA",  
            			"CONFIG", "ADAPTIVE_MEDIA_URL") ;
            	
            	if (adaptiveEnabled && BASE_URL != null && !(_asset instanceof Container)){
            		// With base "x/" the result is "x/rendition?id=" plus the id; with base "x" a
            		// slash is inserted, giving the same "x/rendition?id=" form.
            		if(BASE_URL.endsWith("/"))
            			adaptiveUrl = BASE_URL + "rendition?id=" + _asset.getOriginalAssetId().asString();
            		else
            			adaptiveUrl = BASE_URL + "/rendition?id=" + _asset.getOriginalAssetId().asString();
            	}
            	_asset.setDeliveryServiceURL (adaptiveUrl);
            }
            
            // Precedence is thumbnail content id, then thumbnail object id, then null, so a stale
            // value on the asset is always replaced.
            if (getThumbnailContentId() != null) {
                _asset.setThumbnailContentId(getThumbnailContentId().asString());
            } else if (getThumbnailObjectId() != null) {
                _asset.setThumbnailContentId(getThumbnailObjectId().asString());
            } else {
                _asset.setThumbnailContentId(null);
            }
            _asset.setDataType(getDataType());
        }
        return _asset;
    }
    
    /**
     * Goes through getAsset, so it triggers the full state push and preference reads, and it
     * throws if no asset is attached.
     */
    public TeamsIdentifier getEntityId() {
        return getAsset().getAssetId();
    }

    // use the ID in the asset object to set the value for the entity ID
    public void refreshEntityId() {
        if (_asset != null) {
            // Expects the asset to carry a non-null id; otherwise asString is called on null.
            _id = _asset.getAssetId().asString();
        } else {
            _id = null;
        }
    }


    public TeamsIdentifier getPreviewContentId() {
        return _previewContentId;
    }
    
    public ContentInfoEntity getPreviewEntity() {
        return _previewEntity;
    }


    public TeamsIdentifier getThumbnailContentId() {
        return _thumbnailContentId;
    }

    public ContentInfoEntity getThumbnailEntity() {
        return _thumbnailEntity;
    }

    public void setPreviewContentId(TeamsIdentifier identifier) {
        _previewContentId = identifier;
    }
    
    public void setPreviewEntity(ContentInfoEntity entity) {
        _previewEntity = entity;
    }

    public void setThumbnailContentId(TeamsIdentifier identifier) {
        _thumbnailContentId = identifier;
    }

    public void setThumbnailEntity(ContentInfoEntity entity) {
        _thumbnailEntity = entity;
    }

    public TeamsIdentifier getMasterContentId() {
        return _masterContentId;
    }

    public void setMasterContentId(TeamsIdentifier identifier) {
        _masterContentId = identifier;
    }

    /**
     * Returns a one-element array holding this entity, for APIs that take arrays.
     */
    public AssetEntity[] asArray() {
        AssetEntity[] ret = { this };
        return ret;
    }

    public String getKeywords() {
        return _keywords;
    }

    protected void setKeywords(String keywords) {
        _keywords = keywords;
    }

    public String getSynopsis() {
        return _synopsis;
    }

    protected void setSynopsis(String synopsis) {
    	_synopsis = synopsis;
    }

	/**
	 * Does nothing unless at least one of the six fields is non-null, and then requires a non-null
	 * _asset. Keywords and synopsis are overwritten even when null, but content entities replace
	 * existing content only when set. A missing RenditionContentInfo is created and attached
	 * first.
	 */
	public void synchronizeEntityDataWithAsset() {
        log.debug(">>synchronizeEntityDataWithAsset()");
		if (_keywords != null || _synopsis != null || _thumbnailEntity != null || _previewEntity != null 
				|| _pdfPreviewEntity != null || _macResourceEntity != null) {
	        RenditionContentInfo info = _asset.getRenditionContent();
	        if (info == null) {
	            info = new RenditionContentInfo();
	            _asset.setRenditionContent(info);
	        }
	        info.setKeywords(_keywords);
	        info.setSynopsis(_synopsis);
			if (_thumbnailEntity != null) {
				info.setThumbnailContent(_thumbnailEntity.getContentInfo());
			}
			if (_previewEntity != null) {
				info.setPreviewContent(_previewEntity.getContentInfo());
			}
			if (_pdfPreviewEntity != null) {
				info.setPdfPreviewContent(_pdfPreviewEntity.getContentInfo());
			}
			if (_macResourceEntity != null) {
				info.setMacResourceContent(_macResourceEntity.getContentInfo());
			}
        }
        log.debug("<<synchronizeEntityDataWithAsset()");
	}
	
    public String getLegacyMasterPath() {
        return _legacyMasterPath;
    }

    public void setLegacyMasterPath(String legacyMasterPath) {
        _legacyMasterPath = legacyMasterPath;
    }

    public String getLegacyMasterFilename() {
        return _legacyMasterFilename;
    }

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
        this._contentDataRequest = importContentDataRequest;
    }

    public String getImportProxyContentMimeType() {
        return _importProxyContentMimeType;
    }

    public void setImportProxyContentMimeType(String importProxyContentMimeType) {
        _importProxyContentMimeType = importProxyContentMimeType;
    }
    
    /**
     * Copies only the asset reference, the thumbnail, preview and master content ids, keywords,
     * synopsis and legacy master location. Object ids, PDF-preview and Mac-resource ids, entities,
     * import fields, _id and version are not copied. The source's getAsset is called, so its state
     * push runs first, and both entities then share one Asset instance.
     */
    protected void copyPersistentAttributesFromEntity(AssetEntity copyFromEntity) {
		_asset = copyFromEntity.getAsset();
		_thumbnailContentId = copyFromEntity.getThumbnailContentId();
		_previewContentId = copyFromEntity.getPreviewContentId();
		_masterContentId = copyFromEntity.getMasterContentId();
		_keywords = copyFromEntity.getKeywords();
		_synopsis = copyFromEntity.getSynopsis();
		_legacyMasterPath = copyFromEntity.getLegacyMasterPath();
		_legacyMasterFilename = copyFromEntity.getLegacyMasterFilename();
    }

	public TeamsIdentifier getThumbnailObjectId() {
		return _thumbnailObjectId;
	}

	public void setThumbnailObjectId(TeamsIdentifier objectId) {
		_thumbnailObjectId = objectId;
	}

	public TeamsIdentifier getPdfPreviewContentId() {
		return _pdfPreviewContentId;
	}
	
	public void setPdfPreviewContentId(TeamsIdentifier contentId) {
		_pdfPreviewContentId = contentId;
	}
	
	public TeamsIdentifier getMacResourceContentId() {
		return _macResourceContentId;
	}
	
	public void setMacResourceContentId(TeamsIdentifier contentId) {
		_macResourceContentId = contentId;
	}

	public ContentInfoEntity getPdfPreviewEntity() {
		return _pdfPreviewEntity;
	}

	public void setPdfPreviewEntity(ContentInfoEntity _pdfPreviewEntity) {
		this._pdfPreviewEntity = _pdfPreviewEntity;
	}
	
	public ContentInfoEntity getMacResourceEntity() {
		return _macResourceEntity;
	}

	public void setMacResourceEntity(ContentInfoEntity _macResourceEntity) {
		this._macResourceEntity = _macResourceEntity;
	}

	public TeamsIdentifier getPreviewObjectId() {
		return _previewObjectId;
	}
	
	public void setPreviewObjectId(TeamsIdentifier objectId) {
		_previewObjectId = objectId;
	}
}

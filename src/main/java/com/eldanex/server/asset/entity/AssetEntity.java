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

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Server-side holder for an Asset that keeps content ids, rendition entities and import data
 * beside it. The entity owns the id, and getAsset pushes entity-held values onto the asset before
 * handing it out.
 */
public class AssetEntity extends UoiEntity implements TeamsEntity, Serializable {
    private static final Log log = LogFactory.getLog(AssetEntity.class);


    private Asset _asset ;
    private TeamsIdentifier _thumbnailObjectId;
    private TeamsIdentifier _previewObjectId;
    private TeamsIdentifier _thumbnailContentId;
    private TeamsIdentifier _previewContentId;
    private TeamsIdentifier _masterContentId;
    private TeamsIdentifier _pdfPreviewContentId;
    private TeamsIdentifier previewThreeDContentId;
    private TeamsIdentifier _macResourceContentId;
    private TeamsIdentifier _fpoContentId;
    private String _keywords;
    private String _synopsis;
    private String _legacyMasterPath;
    private String _legacyMasterFilename;
    private ContentInfoEntity _thumbnailEntity;
    private ContentInfoEntity _previewEntity;
    private ContentInfoEntity _pdfPreviewEntity;
    private ContentInfoEntity _3DPreviewEntity;
    private ContentInfoEntity _macResourceEntity;
    private int _entityVersion = 0;
    private String _id;

    /**
     * Used by import plugin implementations to specify the path to the textual content for an asset.
     */
    private String _importTextContentPath;

    /**
     * Used by import plugin implementations to specify the path to the proxy content for an asset.
     *
     * @deprecated Use ContentDataRequest
     */
    @Deprecated
    private String _importProxyContentPath;

    /**
     * Used by import plugin implementations to specify the mime type of the proxy content.
     *
     * @deprecated Use ContentDataRequest
     */
    @Deprecated
    private String _importProxyContentMimeType;

    /**
     * Container for the content attached to an asset during import.
     */
    private ContentDataRequest _contentDataRequest;

    /**
     * Used by import for the id of the asset in the local reference data store
     */
    private String _importLocalReferenceId;


    protected AssetEntity() { }

    public AssetEntity(Asset asset) {
        setAsset(asset);
    }

    /**
     * For optimistic locking
     */
    @Override
    public int getEntityVersion() {
        return _entityVersion;
    }

    /**
     * For optimistic locking.
     * @param entityVersion
     */
    @Override
    public void setEntityVersion(int entityVersion) {
        this._entityVersion = entityVersion;
    }

    @Override
    public String getId() {
        return _id;
    }

    /**
     * Sets the id and passes it on to the asset, if there is one.
     * @param id
     */
    @Override
    protected void setId(String id) {
        // The id is stored first and copied onto the asset only if one exists. If the asset comes
        // later, setAsset applies the stored id to it.
        _id = id;
        if ( _asset != null ) {
            _asset.setAssetId(new AssetIdentifier(_id));
        }
    }

    public void setAsset(Asset asset) {
        // A non-null id is pushed onto the new asset at once, so an asset set after setId still
        // gets the entity's id. Passing null here while an id is set fails at the next line.
        _asset = asset;
        if ( _id != null ) {
            _asset.setAssetId(new AssetIdentifier(_id));
        }
    }

    /**
     * Each call rewrites several asset fields from the entity, so callers should fetch the asset
     * through here rather than holding an old reference. Returns null when no asset has been set.
     */
    public Asset getAsset() {
        if ( _asset != null ) {
            // All fields are synchronized up to the asset object in actual methods in the entity, with exception being these items

            // stateful string fields are kept in the entity always, we need to send an update via the separate setters
            if ( getContentStateUserName() != null ) {
                _asset.setContentStateUserName(getContentStateUserName());
            }
            if ( getContentLockStateUserName() != null ) {
                _asset.setContentLockStateUserName(getContentLockStateUserName());
            }
            if ( getMetadataStateUserName() != null ) {
                _asset.setMetadataStateUserName(getMetadataStateUserName());
            }
            if ( getMetadataLockStateUserName() != null ) {
                _asset.setMetadataLockStateUserName(getMetadataLockStateUserName());
            }
            if ( getImportUserName() != null ) {
                _asset.setImportUserName(getImportUserName());
            }
            // Unlike the names above, the deletion state user name is copied even when null, so a
            // null here clears it on the asset.
            _asset.setDeletionStateUserName(getDeletionStateUserName());

            // Derive the delivery service URL from the adaptive media settings
            if ( _asset.getDeliveryServiceURL() == null && _asset.getOriginalAssetId() != null ) {
                // The enabled flag defaults to "N" when the preference is absent and matches "Y"
                // in any case.
                boolean adpMediaEnabled = Preferences.getPreference("ADAPTIVE_MEDIA", "CONFIG", "ADAPTIVE_MEDIA_ENABLED", "N").equalsIgnoreCase("Y");
                String adpMediaURL = Preferences.getPreference("ADAPTIVE_MEDIA", "CONFIG", "ADAPTIVE_MEDIA_URL");

                String deliveryServiceURL = null;

                // Containers never get a delivery URL, and neither does anything when the feature
                // is off or no base URL is configured. In those cases null is stored, and that
                // null lets the block run again on the next call.
                if (adpMediaEnabled && adpMediaURL != null && !(_asset instanceof Container)) {
                    if (adpMediaURL.endsWith("/")) {
                        deliveryServiceURL = adpMediaURL + "rendition" + "?" + "id" + "=" + _asset.getOriginalAssetId().asString();
                    } else {
                        deliveryServiceURL = adpMediaURL + "/rendition" + "?" + "id" + "=" + _asset.getOriginalAssetId().asString();
                    }
                }

                _asset.setDeliveryServiceURL(deliveryServiceURL);
            }

            // The thumbnail content id wins. The thumbnail object id is used only as a fallback,
            // and with neither set the asset's value is cleared.
            if ( getThumbnailContentId() != null )  {
                _asset.setThumbnailContentId(getThumbnailContentId().asString());
            } else if ( getThumbnailObjectId() != null ) {
                _asset.setThumbnailContentId(getThumbnailObjectId().asString());
            } else {
                _asset.setThumbnailContentId(null);
            }
            _asset.setDataType(getDataType());
        }

        return _asset;
    }

    @Override
    public TeamsIdentifier getEntityId() {
        // This goes through getAsset, so it has the same side effects. It throws when no asset is
        // set.
        return getAsset().getAssetId();
     }

    @Override
    public void refreshEntityId() {
        // This pulls the id back from the asset, the reverse of setId. The asset must have a
        // non-null asset id, or the call throws.
        if ( _asset != null ) {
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

    public void setPreviewContentId(TeamsIdentifier previewContentId) {
        this._previewContentId = previewContentId;
    }

    public void setPreviewEntity(ContentInfoEntity previewEntity) {
        this._previewEntity=previewEntity;
    }

    public void setThumbnailContentId(TeamsIdentifier thumbnailContentId) {
        this._thumbnailContentId = thumbnailContentId;
    }

    public void setThumbnailEntity(ContentInfoEntity thumbNailEntity) {
        this._thumbnailEntity=thumbNailEntity;
    }

    public TeamsIdentifier getMasterContentId() {
        return _masterContentId;
    }

    public void setMasterContentId(TeamsIdentifier masterContentId) {
        this._masterContentId = masterContentId;
    }

    /**
     * Returns a new one-element array holding this entity.
     */
    public AssetEntity[] asArray() {
        AssetEntity[] ret = { this };
        return ret;
    }


    /**
     * @return the keywords
     */
    public String getKeywords() {
        return _keywords;
    }

    /**
     * @param keywords the keywords to set
     */
    protected void setKeywords(String keywords) {
        this._keywords = keywords;
    }

    /**
     * @return the synopsis
     */
    public String getSynopsis() {
        return _synopsis;
    }

    /**
     * @param synopsis the synopsis to set
     */
    protected void setSynopsis(String synopsis) {
        this._synopsis = synopsis;
    }

    /**
     * Synchronize data in the entity object with the data in the asset object.
     */
    public void synchronizeEntityDataWithAsset() {
        log.debug(">>synchronizeEntityDataWithAsset()");
        if ( _keywords != null || _synopsis != null || _thumbnailEntity != null || _previewEntity != null || _pdfPreviewEntity != null || _macResourceEntity != null || _3DPreviewEntity != null ) {
            // When the asset has no rendition content yet, one is created and attached before it
            // is filled. This needs a non-null asset.
            RenditionContentInfo renditionContentInfo = _asset.getRenditionContent();
            if ( renditionContentInfo == null ) {
                renditionContentInfo = new RenditionContentInfo();
                _asset.setRenditionContent(renditionContentInfo);
            }
            // Keywords and synopsis are always written, even when null, so a null here clears the
            // asset's value. The content entities below are written only when non-null, so a null
            // one leaves the existing content in place.
            renditionContentInfo.setKeywords(_keywords);
            renditionContentInfo.setSynopsis(_synopsis);
            if ( _thumbnailEntity != null ) {
                renditionContentInfo.setThumbnailContent(_thumbnailEntity.getContentInfo());
            }
            if ( _previewEntity != null ) {
                renditionContentInfo.setPreviewContent(_previewEntity.getContentInfo());
            }
            if ( _pdfPreviewEntity != null ) {
                renditionContentInfo.setPdfPreviewContent(_pdfPreviewEntity.getContentInfo());
            }
            if ( _macResourceEntity != null ) {
                renditionContentInfo.setMacResourceContent(_macResourceEntity.getContentInfo());
            }
            if ( _3DPreviewEntity != null ) {
                renditionContentInfo.setPreview3DContent(_3DPreviewEntity.getContentInfo());
            }
        }
        log.debug("<<synchronizeEntityDataWithAsset()");
    }

    /**
     * @return the path of the master content saved when migrating
     */
    public String getLegacyMasterPath() {
        return _legacyMasterPath;
    }

    /**
     * @param legacyMasterPath the path of the master content saved when migrating
     */
    public void setLegacyMasterPath(String legacyMasterPath) {
        this._legacyMasterPath=legacyMasterPath;
    }

    /**
     * @return the legacy master filename
     */
    public String getLegacyMasterFilename() {
        return _legacyMasterFilename;
    }

    /**
     * @param legacyMasterFilename the legacy masterFilename to set
     */
    public void setLegacyMasterFilename(String legacyMasterFilename) {
        this._legacyMasterFilename = legacyMasterFilename;
    }

    /**
     * @return The path to an image proxy for the asset content, relative to the import root directory.
     */
    public String getImportProxyContentPath() {
        return _importProxyContentPath;
    }

    /**
     * This is used to specify an image proxy for an asset during import, where the proxy is relative to the import root data directory.
     * @param imageProxyPath The path to an image proxy for the asset content, relative to the import root directory.
     */
    public void setImportProxyContentPath(String imageProxyPath) {
        _importProxyContentPath=imageProxyPath;
    }

    /**
     * @return The path to the textual content for the asset, relative to the import root directory.
     */
    public String getImportTextContentPath() {
        return _importTextContentPath;
    }

    /**
     * This is used to specify a path to an asset's textual content during import, where the path is relative to the import root data directory.
     *
     * @param textProxyPath The path to an text proxy for the asset content, relative to the import root directory.
     */
    public void setImportTextContentPath(String textProxyPath) {
        _importTextContentPath=textProxyPath;
    }

    public String getImportLocalReferenceId() {
        return _importLocalReferenceId;
    }

    public void setImportLocalReferenceId(String importLocalReferenceId) {
        this._importLocalReferenceId = importLocalReferenceId;
    }

    /**
     * Get the content data request that was used to supply the content for the asset.
     */
    public ContentDataRequest getContentDataRequest() {
        return _contentDataRequest;
    }

    /**
     * Set the content data request that was used to supply the content for the asset.
     *
     * @param importContentDataRequest
     */
    public void setContentDataRequest(ContentDataRequest importContentDataRequest) {
        this._contentDataRequest = importContentDataRequest;
    }

    /**
     * @return The mime type of the proxy content.
     * @deprecated Use ContentDataRequest instead so that multiple proxies can be specified along with mime type.
     */
    @Deprecated
    public String getImportProxyContentMimeType() {
        return _importProxyContentMimeType;
    }

    /**
     * This is used to specify the mime type of the proxy content during import.
     *
     * @param importProxyContentMimeType The mime type of the proxy content.
     * @deprecated Use ContentDataRequest instead so that multiple proxies can be specified along with mime type.
     */
    @Deprecated
    public void setImportProxyContentMimeType(String importProxyContentMimeType) {
        _importProxyContentMimeType=importProxyContentMimeType;
    }



    /**
     * Copies only this subset of fields: asset, thumbnail, preview and master content ids,
     * keywords, synopsis and the legacy master path and filename. Object ids, PDF, 3D and mac
     * resource data, id and version are not copied. The asset is taken through getAsset, so the
     * source entity's values are first pushed onto it, and the asset is then shared rather than
     * duplicated.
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

	public void setThumbnailObjectId(TeamsIdentifier _thumbnailObjectId) {
		this._thumbnailObjectId = _thumbnailObjectId;
	}

	public TeamsIdentifier getPdfPreviewContentId() {
		return _pdfPreviewContentId;
	}

	public void setPdfPreviewContentId(TeamsIdentifier _pdfPreviewContentId) {
		this._pdfPreviewContentId = _pdfPreviewContentId;
	}

    public TeamsIdentifier getPreviewThreeDContentId() {
        return previewThreeDContentId;
    }

    public void setPreviewThreeDContentId(TeamsIdentifier previewThreeDContentId) {
        this.previewThreeDContentId = previewThreeDContentId;
    }

    public TeamsIdentifier getMacResourceContentId() {
		return _macResourceContentId;
	}

	public void setMacResourceContentId(TeamsIdentifier _macResourceContentId) {
		this._macResourceContentId = _macResourceContentId;
	}

	public TeamsIdentifier getFpoContentId() {
		return _fpoContentId;
	}

	public void setFpoContentId(TeamsIdentifier _fpoContentId) {
		this._fpoContentId = _fpoContentId;
	}

	public ContentInfoEntity getPdfPreviewEntity() {
		return _pdfPreviewEntity;
	}

	public void setPdfPreviewEntity(ContentInfoEntity _pdfPreviewEntity) {
		this._pdfPreviewEntity = _pdfPreviewEntity;
	}

	public ContentInfoEntity get3DPreviewEntity() {
		return _3DPreviewEntity;
	}

	public void set3DPreviewEntity(ContentInfoEntity _3DPreviewEntity) {
		this._3DPreviewEntity = _3DPreviewEntity;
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

	public void setPreviewObjectId(TeamsIdentifier _previewObjectId) {
		this._previewObjectId = _previewObjectId;
	}



}

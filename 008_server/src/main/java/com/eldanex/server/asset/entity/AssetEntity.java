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

public class AssetEntity extends UoiEntity
                                          implements TeamsEntity, Serializable
{
  private static final Log log = LogFactory.getLog(AssetEntity.class);

  private Asset _asset;
  private TeamsIdentifier _thumbnailObjectId;
  private TeamsIdentifier _previewObjectId;
  private TeamsIdentifier _thumbnailContentId;
  private TeamsIdentifier _previewContentId;
  private TeamsIdentifier _masterContentId;
  private TeamsIdentifier _pdfPreviewContentId;
  private TeamsIdentifier previewThreeDContentId;
  private TeamsIdentifier _macResourceContentId;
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
  private String _importTextContentPath;
  // Used during import
  private String _importLocalReferenceId;
  // Used during import
  private ContentDataRequest _contentDataRequest;

  /**
   * Leaves _asset null, so getAsset returns null and getEntityId throws a NullPointerException
   * until setAsset is called.
   */
  protected AssetEntity()
  {
  }

  /**
   * Constructor.
   *
   * @param asset
   *          The asset value object.
   */
  public AssetEntity(Asset asset)
  {
    // Set the entity the business entity adapter is wrapping.
    _asset = asset;
    // Synchronize the entity id.
    if(_id != null)
    {
      // _id can only be non-null here if it was assigned before this point; otherwise the asset
      // keeps whatever id it already carries.
      _asset.setAssetId(new AssetIdentifier(_id));
    }
  }

  /**
   * Get the entity version.
   *
   * @return int
   */
  @Override
  public int getEntityVersion()
  {
    return _entityVersion;
  }

  /** Set the entity version */
  @Override
  public void setEntityVersion(int version)
  {
    _entityVersion = version;
  }

  /**
   * Get the entity ID.
   *
   * @return The entity identifier or null if it has not been set.
   */
  @Override
  public String getId()
  {
    return _id;
  }

  /**
   * Set the entity ID.
   *
   * @param id
   *          The new entity identifier.
   */
  @Override
  protected void setId(String id)
  {
    // Keeps the entity id and the asset id in step. A null id is still wrapped and pushed to the
    // asset as an AssetIdentifier of null.
    _id = id;

    if(_asset != null)
    {
      // Synchronize the entity id.
      _asset.setAssetId(new AssetIdentifier(_id));
    }
  }

  public void setAsset(Asset asset)
  {
    _asset = asset;
    // Synchronize the entity id.
    if(_id != null)
    {
      // The id flows entity to asset only when the entity already has one. Otherwise the asset's
      // own id stands until refreshEntityId copies it back.
      _asset.setAssetId(new AssetIdentifier(_id));
    }
  }

  /**
   * Get the asset.
   *
   * @return The asset value object.
   */
  public Asset getAsset()
  {
    // This getter mutates the wrapped asset on every call by copying the entity's state onto it.
    // Callers such as getEntityId and copyPersistentAttributesFromEntity pick up these side
    // effects.
    if(_asset != null)
    {
      // Each user name is copied only when non-null, so a null here never clears a value the asset
      // already holds.
      if(getContentStateUserName() != null)
        _asset.setContentStateUserName(getContentStateUserName());

      if(getContentLockStateUserName() != null)
        _asset.setContentLockStateUserName(getContentLockStateUserName());

      if(getMetadataStateUserName() != null)
        _asset.setMetadataStateUserName(getMetadataStateUserName());

      if(getMetadataLockStateUserName() != null)
        _asset.setMetadataLockStateUserName(getMetadataLockStateUserName());

      if(getImportUserName() != null)
        _asset.setImportUserName(getImportUserName());

      // Unlike the fields above, the deletion user name is always copied, so a null clears it on
      // the asset.
      _asset.setDeletionStateUserName(getDeletionStateUserName());
      // The URL is built only while unset and only when an original asset id exists. Once a
      // non-null URL is stored it is never recomputed, even if the preferences change. When the
      // feature is off, null is stored, so preferences are read again on the next call.
      if(_asset.getDeliveryServiceURL() == null && _asset.getOriginalAssetId() != null)
      {
        boolean adaptiveMedia = Preferences.getPreference("ADAPTIVE_MEDIA",
                "CONFIG",
                "ADAPTIVE_MEDIA_ENABLED",
                "N").equalsIgnoreCase("Y");
        String adaptiveMediaFolderUrl = Preferences.getPreference("ADAPTIVE_MEDIA",
                "CONFIG",
                "CDN_ADAPTIVE_MEDIA_URL");
        // A blank CDN URL counts as unset. The fallback may itself be null, and then no URL is
        // built.
        if (adaptiveMediaFolderUrl == null || adaptiveMediaFolderUrl.isBlank())
        {
          //fall back to a default substitute if the CDN URL is not set for adaptiveMedia
          adaptiveMediaFolderUrl = Preferences.getPreference("ADAPTIVE_MEDIA",
                  "CONFIG",
                  "ADAPTIVE_MEDIA_URL");
        }
        String newUrl = null;
        // Containers never get a delivery URL; null is stored for them.
        if(adaptiveMedia && adaptiveMediaFolderUrl != null && !(_asset instanceof Container) )
        {
          // Avoids a doubled or missing slash. Both folder values "base" and "base/" with original
          // id A1 give "base/rendition?id=A1".
          if(adaptiveMediaFolderUrl.endsWith("/"))
            newUrl = adaptiveMediaFolderUrl + "rendition?id=" + _asset.getOriginalAssetId().asString();
          else
            newUrl = adaptiveMediaFolderUrl + "/rendition?id=" + _asset.getOriginalAssetId().asString();
        }
        _asset.setDeliveryServiceURL(newUrl);
      }


      // The thumbnail content id wins over the thumbnail object id. With neither set, the asset's
      // thumbnail id is cleared.
      if(getThumbnailContentId() != null)
        _asset.setThumbnailContentId(getThumbnailContentId().asString());
      else if(getThumbnailObjectId() != null)
        _asset.setThumbnailContentId(getThumbnailObjectId().asString());
      else
        _asset.setThumbnailContentId(null);
      
      _asset.setDataType(getDataType());
    }

    return _asset;
  }

  /**
   * Get the entity ID.
   *
   * @return The asset identifier.
   */
  @Override
  public TeamsIdentifier getEntityId()
  {
    // Goes through getAsset, so the side effects above apply. Throws if no asset is set.
    return getAsset().getAssetId();
  }

  /**
   * Refresh the entity id when the asset id changes. This is to enforce the rule of initializing the entity ID with
   * the asset ID so they are in sync.
   */
  @Override
  public void refreshEntityId()
  {
    if(_asset != null)
    {
      // Assumes the asset always has a non-null asset id; a null id here throws.
      _id = _asset.getAssetId().asString();
    }
    else
    {
      _id = null;
    }
  }

  /**
   * Get the preview content ID.
   *
   * @return The teams identifier of the preview content.
   */
  public TeamsIdentifier getPreviewContentId()
  {
    return _previewContentId;
  }

  /**
   * Get the preview content info.
   *
   * @return The content info containing persistent content info.
   */
  public ContentInfoEntity getPreviewEntity()
  {
    return _previewEntity;
  }

  /**
   * Get the thumbnail content ID.
   *
   * @return The teams identifier of the thumbnail content.
   */
  public TeamsIdentifier getThumbnailContentId()
  {
    return _thumbnailContentId;
  }

  /**
   * Get the thumbnail content info.
   *
   * @return The content info containing persistent content info.
   */
  public ContentInfoEntity getThumbnailEntity()
  {
    return _thumbnailEntity;
  }

  /**
   * Set the preview content ID.
   *
   * @param identifier
   *          The new preview content identifier.
   */
  public void setPreviewContentId(TeamsIdentifier identifier)
  {
    _previewContentId = identifier;
  }

  /**
   * Set the preview entity.
   *
   * @param entity
   *          The new preview entity.
   */
  public void setPreviewEntity(ContentInfoEntity entity)
  {
    _previewEntity = entity;
  }

  /**
   * Set the thumbnail content ID.
   *
   * @param identifier
   *          The new thumbnail content identifier.
   */
  public void setThumbnailContentId(TeamsIdentifier identifier)
  {
    _thumbnailContentId = identifier;
  }

  /**
   * Set the thumbnail entity.
   *
   * @param entity
   *          The new thumbnail entity.
   */
  public void setThumbnailEntity(ContentInfoEntity entity)
  {
    _thumbnailEntity = entity;
  }

  /**
   * Get the master content ID.
   *
   * @return The teams identifier of the master content.
   */
  public TeamsIdentifier getMasterContentId()
  {
    return _masterContentId;
  }

  /**
   * Set the master content ID.
   *
   * @param identifier
   *          The new master content identifier.
   */
  public void setMasterContentId(TeamsIdentifier identifier)
  {
    _masterContentId = identifier;
  }

  /**
   * Return the asset entity in array.
   *
   * @return AssetEntity []
   */
  public AssetEntity[] asArray()
  {
    // A fresh one-element array holding this entity, for callers that take arrays.
    AssetEntity ret[] =
    { this};
    return ret;
  }

  /**
   * Get the keywords associated with the asset.
   *
   * @return The keywords.
   */
  public String getKeywords()
  {
    return _keywords;
  }

  /**
   * Set the keywords associated with the asset.
   *
   * @param keywords
   *          The keywords.
   */
  protected void setKeywords(String keywords)
  {
    _keywords = keywords;
  }

  /**
   * Get the synopsis associated with the asset.
   *
   * @return The synopsis.
   */
  public String getSynopsis()
  {
    return _synopsis;
  }

  /**
   * Set the synopsis associated with the asset.
   *
   * @param synopsis
   *          The synopsis.
   */
  protected void setSynopsis(String synopsis)
  {
    _synopsis = synopsis;
  }

  /**
   * Synchronize the asset entity data with the asset value object.
   */
  public void synchronizeEntityDataWithAsset()
  {
    log.trace(">>synchronizeEntityDataWithAsset()");

    // Runs only if at least one rendition-related field is set; otherwise the asset's rendition
    // content is left untouched. Requires _asset to be non-null.
    if( (_keywords != null) || (_synopsis != null) || (_thumbnailEntity != null) || (_previewEntity != null) ||
        (_pdfPreviewEntity != null) || (_macResourceEntity != null) ||
        (_3DPreviewEntity != null) )
    {

      // The cast fails if the asset holds rendition content of another ContentInfo subtype.
      RenditionContentInfo contentInfo = ((RenditionContentInfo) _asset.getRenditionContent());
      if(contentInfo == null)
      {
        contentInfo = new RenditionContentInfo();
        _asset.setRenditionContent(contentInfo);
      }

      // Keywords and synopsis are always written once this block runs, so a null here clears an
      // existing value. The rendition entries below are only set when present and are never
      // cleared.
      contentInfo.setKeywords(_keywords);
      contentInfo.setSynopsis(_synopsis);

      // Synchronize the thumbnail entity data.
      if(_thumbnailEntity != null)
      {
        contentInfo.setThumbnailContent(_thumbnailEntity.getContentInfo());
      }

      // Synchronize the preview entity data.
      if(_previewEntity != null)
      {
        contentInfo.setPreviewContent(_previewEntity.getContentInfo());
      }

      // Synchronize the PDF preview entity data.
      if(_pdfPreviewEntity != null)
      {
        contentInfo.setPdfPreviewContent(_pdfPreviewEntity.getContentInfo());
      }

      // Synchronize the mac resource entity data.
      if(_macResourceEntity != null)
      {
        contentInfo.setMacResourceContent(_macResourceEntity.getContentInfo());
      }

      if(_3DPreviewEntity != null)
      {
        contentInfo.setPreview3DContent(_3DPreviewEntity.getContentInfo());
      }

    }

    log.trace("<<synchronizeEntityDataWithAsset()");
  }

  /**
   * @return the _legacyMasterPath
   */
  public String getLegacyMasterPath()
  {
    return _legacyMasterPath;
  }

  /**
   * @param legacyMasterPath
   *          the _legacyMasterPath to set
   */
  public void setLegacyMasterPath(String legacyMasterPath)
  {
    this._legacyMasterPath = legacyMasterPath;
  }

  /**
   * @return the _legacyMasterFilename
   */
  public String getLegacyMasterFilename()
  {
    return _legacyMasterFilename;
  }

  /**
   * @param legacyMasterFilename
   *          the _legacyMasterFilename to set
   */
  public void setLegacyMasterFilename(String legacyMasterFilename)
  {
    this._legacyMasterFilename = legacyMasterFilename;
  }

  /**
   * @return the _importTextContentPath
   */
  public String getImportTextContentPath()
  {
    return _importTextContentPath;
  }

  /**
   * @param textProxyPath
   *          the _importTextContentPath to set
   */
  public void setImportTextContentPath(String textProxyPath)
  {
    this._importTextContentPath = textProxyPath;
  }

  /**
   * @return the importLocalReferenceId
   */
  public String getImportLocalReferenceId()
  {
    return _importLocalReferenceId;
  }

  /**
   * @param importLocalReferenceId
   *          the importLocalReferenceId to set
   */
  public void setImportLocalReferenceId(String importLocalReferenceId)
  {
    this._importLocalReferenceId = importLocalReferenceId;
  }

  /**
   * Get the content data request.
   *
   * @return The content data request.
   */
  public ContentDataRequest getContentDataRequest()
  {
    return _contentDataRequest;
  }

  /**
   * Set the content data request.
   *
   * @param importContentDataRequest
   *          The content data request.
   */
  public void setContentDataRequest(ContentDataRequest importContentDataRequest)
  {
    this._contentDataRequest = importContentDataRequest;
  }

  /**
   * Copy the persistent attributes from the given asset entity to this asset entity.
   *
   * @param copyFromEntity
   *          The asset entity to copy the persistent attributes from.
   */
  protected void copyPersistentAttributesFromEntity(AssetEntity copyFromEntity)
  {
    // Takes the source's asset by reference, so both entities then share one asset object.
    // getAsset also applies its side effects to that asset first.
    _asset = copyFromEntity.getAsset();
    // Only these ids, keywords, synopsis and legacy fields are copied. Object ids, PDF, 3D and mac
    // resource ids, the content entities, _id and the version keep this entity's values.
    _thumbnailContentId = copyFromEntity.getThumbnailContentId();
    _previewContentId = copyFromEntity.getPreviewContentId();
    _masterContentId = copyFromEntity.getMasterContentId();
    _keywords = copyFromEntity.getKeywords();
    _synopsis = copyFromEntity.getSynopsis();
    // Legacy fields.
    _legacyMasterPath = copyFromEntity.getLegacyMasterPath();
    _legacyMasterFilename = copyFromEntity.getLegacyMasterFilename();
  }

  public TeamsIdentifier getThumbnailObjectId()
  {
    return _thumbnailObjectId;
  }

  public void setThumbnailObjectId(TeamsIdentifier _thumbnailObjectId)
  {
    this._thumbnailObjectId = _thumbnailObjectId;
  }

  public TeamsIdentifier getPdfPreviewContentId()
  {
    return _pdfPreviewContentId;
  }

  public void setPdfPreviewContentId(TeamsIdentifier _pdfPreviewContentId)
  {
    this._pdfPreviewContentId = _pdfPreviewContentId;
  }

  public TeamsIdentifier getPreviewThreeDContentId()
  {
    return previewThreeDContentId;
  }

  public void setPreviewThreeDContentId(TeamsIdentifier previewThreeDContentId)
  {
    this.previewThreeDContentId = previewThreeDContentId;
  }

	public TeamsIdentifier getMacResourceContentId()
	{
		return _macResourceContentId;
	}

	public void setMacResourceContentId(TeamsIdentifier _macResourceContentId)
	{
		this._macResourceContentId = _macResourceContentId;
	}

	public ContentInfoEntity getPdfPreviewEntity()
	{
		return _pdfPreviewEntity;
	}

	public void setPdfPreviewEntity(ContentInfoEntity _pdfPreviewEntity)
	{
		this._pdfPreviewEntity = _pdfPreviewEntity;
	}

	public ContentInfoEntity get3DPreviewEntity() {
		return _3DPreviewEntity;
	}

	public void set3DPreviewEntity( ContentInfoEntity _3DPreviewEntity) {
		this._3DPreviewEntity = _3DPreviewEntity;
	}

	public ContentInfoEntity getMacResourceEntity()
	{
		return _macResourceEntity;
	}

	public void setMacResourceEntity(ContentInfoEntity _macResourceEntity)
	{
		this._macResourceEntity = _macResourceEntity;
	}
  public TeamsIdentifier getPreviewObjectId()
  {
    return _previewObjectId;
  }

  public void setPreviewObjectId(TeamsIdentifier _previewObjectId)
  {
    this._previewObjectId = _previewObjectId;
  }
}

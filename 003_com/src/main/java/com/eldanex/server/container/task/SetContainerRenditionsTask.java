/*
 * Sets a container's thumbnail or preview to newly stored content and points the container at it.
 * The task loads the container with its content, thumbnail and preview info and requires it to be
 * locked by the current user. It then builds the content to store from one of two sources: the
 * caller's rendition info, or a copy of the thumbnail or preview bytes of a descendant asset. Each
 * item is stamped with a content manager, a fresh id and a name, then saved through
 * StoreNewContentTask. The stored ids are matched back by content kind and written onto the
 * container. The result is true only when the container was updated; it is false otherwise,
 * including when any BaseTeamsException occurs.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.ReplaceRenditionPreviewContentTask;
import com.eldanex.server.asset.content.task.RetrieveRenditionContentTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.StoreNewContentTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class  SetContainerRenditionsTask extends TeamsTask<Boolean> {

  private static final Log    log = LogFactory.getLog(ReplaceRenditionPreviewContentTask.class);
  private AssetIdentifier     _assetId = null;
  private TeamsIdentifier     _containerId;
  private ContentInfo         _renditionInfo;
  private ContentDataRequest  _contentDataRequest;
  private String              _renditionType;

  /**
   * Content manager used when the data request is null or names no manager.
   */
  private static final TeamsIdentifier FILESYSTEM_MANAGER_ID = new TeamsIdentifier("ELDANEX.CONTENT.FILESYSTEM");
  
  /**
   * Either rendition info or an asset id must be given, as validateRequestAndParameters requires.
   * renditionType is read only when copying from the asset and is compared case-insensitively
   * against "THUMBNAIL" and "PREVIEW".
   */
  public SetContainerRenditionsTask(TeamsIdentifier id, AssetIdentifier assetId, ContentInfo rendtionInfo,
      ContentDataRequest dataRequest, String renditionType) {
    this._containerId = id;
    this._renditionInfo = rendtionInfo;
    this._contentDataRequest = dataRequest;
    this._assetId = assetId;
    this._renditionType = renditionType;
  }

  protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    log.debug(">>>executeTask");
    AssetEntity _containerEntity;
    ArrayList<ContentInfo> nuContentInfoList = null;
    TeamsIdentifier thumbnailId = null;
    TeamsIdentifier previewId = null;
    ContentInfo _previewInfo = null;

    TaskResult<Boolean> resultBoolean = new TaskResult<Boolean>();
    try {

      AssetIdentifier containerIdentifier = new AssetIdentifier();
      containerIdentifier.setTeamsId(this._containerId.asString());

      AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
      // Asks for the container's content, thumbnail/keyword and preview/synopsis info along with
      // the entity itself.
      assetDataLoadRequest.setLoadAssetContentInfo(true);
      assetDataLoadRequest.setLoadThumbnailAndKeywordInfo(true);
      assetDataLoadRequest.setLoadPreviewAndSynopsisInfo(true);

      RetrieveAssetsAndDataTask task =
          new RetrieveAssetsAndDataTask(new AssetIdentifier[] { containerIdentifier }, assetDataLoadRequest);

      TaskResult<AssetEntity[]> result = task.execute(request, session);

      if (result.isResultSuccessful()) {
        // Only one identifier was requested, so only element 0 is used.
        _containerEntity = ((AssetEntity[]) ((AssetEntity[]) result.getResultObject()))[0];
      } else
        throw new BaseTeamsException("message.error.container.unable-to-get-containers", "Unable to get containers");

      // Throws when the lock check fails; the outer catch turns that into a false result.
      validateAssetIsLockedByCurrentUser(_containerEntity, session);

      nuContentInfoList = new ArrayList<ContentInfo>();

      /* Construct the ContentInfo list */
      if (_renditionInfo != null) {

        // Caller-supplied info with no kind is treated as a thumbnail, so it matches the THUMBNAIL
        // branch after storing.
        if (_renditionInfo.getContentKind() == null)
          _renditionInfo.setContentKind("THUMBNAIL");
      } else if (this._assetId != null) {
        // Copying is allowed only from assets below this container; otherwise the task fails and
        // the result is false.
        final Boolean isDescendant = (Boolean) new IsDescendantTask(this._containerId, this._assetId)
            .execute(request, session).getResultObject();
        if (!isDescendant)
          throw new BaseTeamsException("ComponentMsg65540", "Asset should be child of container");

        RenditionLoadRequest req = new RenditionLoadRequest();
        // Byte arrays are requested so the rendition bytes can be copied into new ContentInfo
        // objects.
        req.setRequestedFormat(ContentData.ContentDataSource.BYTE_ARRAY);

        req.setLoadThumbnail(true);
        req.setLoadPreview(true);
        TaskResult renditionResult = new RetrieveRenditionContentTask(this._assetId, req, null).execute(request,
            session);
        RenditionContentInfo rendInfo = (RenditionContentInfo) renditionResult.getResultObject();
        // At most one of the two copies happens per call. For example, a renditionType of
        // "preview" fills only _previewInfo and leaves _renditionInfo null. A null renditionType
        // throws a NullPointerException here, and the BaseTeamsException catch does not handle it.
        if (rendInfo.getThumbnailContent() != null && this._renditionType.equalsIgnoreCase("THUMBNAIL")) {
          if (_renditionInfo == null)
            _renditionInfo = new ContentInfo();

          _renditionInfo.setContentBytes(rendInfo.getThumbnailContent().getContentBytes());
          _renditionInfo.setContentKind("THUMBNAIL");
          _renditionInfo.setMimeType(rendInfo.getThumbnailContent().getMimeType());
        }

        if (rendInfo.getPreviewContent() != null && this._renditionType.equalsIgnoreCase("PREVIEW")) {
          if (_previewInfo == null)
            _previewInfo = new ContentInfo();
          _previewInfo.setContentBytes(rendInfo.getPreviewContent().getContentBytes());
          _previewInfo.setContentKind("PREVIEW");
          _previewInfo.setMimeType(rendInfo.getPreviewContent().getMimeType());
        }
      }

      if (_renditionInfo != null) {
        nuContentInfoList.add(_renditionInfo);
        // With overwrite set to true, every item gets a new unique id and the current manager id,
        // even if it already had them.
        prepareNewContentInfo(_renditionInfo, true);
      }

      if (_previewInfo != null) {
        nuContentInfoList.add(_previewInfo);
        prepareNewContentInfo(_previewInfo, true);
      }

      /* Save to Content Manager */
      StoreNewContentTask task1 = new StoreNewContentTask(nuContentInfoList,_contentDataRequest);
      TaskResult<List<ContentInfoEntity>> storeResult = task1.execute(request, session);

      // If storing fails, both ids stay null, nothing is updated and the result is false, with no
      // exception raised.
      if (storeResult.isResultSuccessful()) {
        log.debug("Content saved");
      
        List<ContentInfoEntity> contentList = storeResult.getResultObject();
        if (contentList == null) {
          throw new BaseTeamsException("message.error.common.internal-processing-error", "Unable to Save Content");
        }
        
        try {

          // Stored entities are matched by kind only; if two share a kind, the last one in the
          // list wins.
          for (Iterator<ContentInfoEntity> contentEntities = contentList.iterator(); contentEntities.hasNext();) {
            ContentInfoEntity entity = contentEntities.next();

            if (entity.getContentInfo().getContentKind().equalsIgnoreCase("THUMBNAIL"))
              thumbnailId = entity.getContentInfo().getId();
            else if (entity.getContentInfo().getContentKind().equalsIgnoreCase("PREVIEW")) {
              previewId = entity.getContentInfo().getId();

            }
          }
        } catch (Throwable t) {
          // Any failure while reading the stored entities, such as a null content kind, is wrapped
          // here and ends in a false result through the outer catch.
          throw new BaseTeamsException("message.error.content.store-content-failed", "Unable to assign content: " + t,
              t);
        }
      }
      
      boolean isUpdate = false;
      if (thumbnailId != null) {
        _containerEntity.setThumbnailObjectId(thumbnailId);
        isUpdate = true;
      }

      if (previewId != null) {
        _containerEntity.setPreviewObjectId(previewId);
        isUpdate = true;
      }

      // The container is persisted only when at least one rendition id changed.
      if (isUpdate) {
        AssetEntityStorageManager.getInstance().updateAssets(_containerEntity.asArray(), request.getStorageContext(),
            session);
        resultBoolean.setResultObject(true);
      }
      else
        resultBoolean.setResultObject(false);

    } catch(BaseTeamsException bte) {
      // Only BaseTeamsException is mapped to false; other runtime exceptions propagate to the
      // caller.
      resultBoolean.setResultObject(false);

    }
    log.debug(">>>executeTask");
    return resultBoolean;
  }

  /**
   * Fills the manager id and id when they are missing or overwrite is true, and the name only when
   * it is missing. The name comes from the backing file if one exists, otherwise from the MIME
   * type. For example, "image/jpeg" gives "renditionfile.jpg" and an unknown type gives
   * "renditionfile".
   */
  private void prepareNewContentInfo(ContentInfo info, boolean overwrite) throws BaseTeamsException {

    if (info.getContentManagerId() == null || overwrite) {
      if (_contentDataRequest == null || _contentDataRequest.getContentManagerId() == null) {
        info.setContentManagerId(FILESYSTEM_MANAGER_ID);
      } else {
        info.setContentManagerId(_contentDataRequest.getContentManagerId());
      }
    }

    if (info.getId() == null || overwrite) {
      info.setId(TeamsIdUtil.generateUniqueId());
    }

    if (info.getName() == null) {
      if (info.getContentData() != null && info.getContentData().getFile() != null)
        info.setName(info.getContentData().getFile().getName());
      else {
        if ("image/jpeg".equals(info.getMimeType()))
          info.setName("renditionfile.jpg");
        else if ("image/gif".equals(info.getMimeType()))
          info.setName("renditionfile.gif");
        else
          info.setName("renditionfile");
      }
    }
  }

  /**
   * Throws ComponentMsg131119 with the container's id recorded as the failed unit when the session
   * user does not hold its lock.
   */
  protected void validateAssetIsLockedByCurrentUser(AssetEntity asset, SecuritySession session)
      throws BaseTeamsException {
    log.debug("::validateAssetIsLockedByCurrentUser()");

    if (!AssetEntityUtil.isAssetLockedByUser(asset, session)) {
      log.info("Folder was not locked by the current user.");
      StringBuilder buf = new StringBuilder("This operation requires folder (")
          .append(asset.getAsset().getAssetId()).append(")  to be locked by the given user.");
      BaseTeamsException bte = new BaseTeamsException("ComponentMsg131119", buf.toString());
      bte.setIdsOfFailedUnits(asset.getAsset().getAssetId().asAssetIdArray());
      throw bte;
    }
  }

  /**
   * Rejects a request that has neither rendition info nor an asset id. Supplied rendition info
   * must also carry content data and a content kind.
   */
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    log.trace(">>validateRequestAndParameters()");


    if (this._renditionInfo == null && this._assetId == null)
      throw new BaseTeamsException("ComponentMsg65540", "Rendition Content cannot all be null");

    if (this._renditionInfo != null) {

      super.assertParameterNotNull("Rendtion.contentData", this._renditionInfo.getContentData());
      super.assertParameterNotNull("Rendtion.Content.Type", this._renditionInfo.getContentKind());
    }
    log.trace("<<validateRequestAndParameters()");
  }
}

/*
 * Adds the assets named by a selection context to a lightbox. If no lightbox id is given, it uses
 * the user's default lightbox and creates that lightbox when the user has none. Ids already in the
 * lightbox, ids rejected by LightboxHelper validation and ids beyond the preference-driven size
 * limit are reported as errors in a LightboxOperationResult, and the rest are saved and reported
 * as valid. The filtering order matters: existing and invalid ids are removed before the limit is
 * counted, so only ids that will really be saved use up slots. executeTask overwrites the
 * _lightboxId and _assetIds fields, so an instance keeps the state of its last run.
 */
package com.eldanex.server.lightbox.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.lightbox.Lightbox;
import com.eldanex.lightbox.LightboxConstants;
import com.eldanex.lightbox.LightboxError;
import com.eldanex.lightbox.LightboxOperationResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.lightbox.entity.LightboxElementEntity;
import com.eldanex.server.lightbox.entity.LightboxEntity;
import com.eldanex.server.lightbox.entity.LightboxStorageManager;
import com.eldanex.server.lightbox.util.LightboxHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds the selected assets to the specified lightbox
 * 
 */
public class AddAssetIdsLightboxTask extends TeamsTask<Lightbox> {

  private static final Log log = LogFactory
      .getLog(AddAssetIdsLightboxTask.class);

  /**
   * Null means the user's default lightbox; executeTask replaces it with the resolved id, which is
   * later stamped on each new element.
   */
  TeamsNumberIdentifier _lightboxId;
  /**
   * Stays null until executeTask fills it from the selection context, then shrinks as ids are
   * rejected, leaving only the ids to save.
   */
  List<AssetIdentifier> _assetIds;
  SelectionContext selectionContext;

  /**
   * The asset id list is derived later from the context, so only the context is stored here.
   */
  public AddAssetIdsLightboxTask(TeamsNumberIdentifier lightboxId, SelectionContext context) {
    this._lightboxId = lightboxId;
    this.selectionContext = context;
    this._assetIds = null;
  }

  /**
   * Only the selection context is required; a null lightbox id is a valid request for the default
   * lightbox.
   */
  @Override
  protected void validateRequestAndParameters(TaskRequest request,
      SecuritySession session) throws BaseTeamsException {
    // Check selection context object
    super.assertParameterNotNull("Asset Selection Context", this.selectionContext);
  }

  @Override
  protected TaskResult executeTask(TaskRequest request,
      SecuritySession session) throws BaseTeamsException {

    // Collects per-id errors and valid ids across every stage below, so one response can report
    // partial success.
    LightboxOperationResult lboxResult = new LightboxOperationResult();
    LightboxOperationResult validateResult = null;
    List<LightboxElementEntity> newElements = new ArrayList<LightboxElementEntity>();

    LightboxEntity lboxEntity = null;
    TaskResult result = new TaskResult();

    log.trace(">>>ExecuteTask. AddAssetIdsLightboxTask");

    // get lightbox destination data. Check if user has access to this lbox
    if (this._lightboxId == null) {
      // With no id given, the default lightbox of the session user is resolved and, if absent,
      // created under the default name, so this branch never fails because the default is missing.
      lboxEntity = LightboxStorageManager.getInstance().getDefaultLightboxByUser(
          session.getUserId(), request.getStorageContext());
      if (lboxEntity == null) {
        lboxEntity = LightboxStorageManager.getInstance().createLightbox(
            session.getUserId(), LightboxConstants.DEFAULT_LIGHTBOX_NAME, null, request.getStorageContext());
      }
      this._lightboxId = lboxEntity.getLightbox().getId();
    } else {
      // The user id is passed so that storage can refuse a lightbox this user may not access,
      // which leaves lboxEntity null.
      lboxEntity = LightboxStorageManager.getInstance().getLightboxById(
          this._lightboxId, session.getUserId(), request.getStorageContext());
    }

    // Reached when an explicit id cannot be resolved for this user.
    if (lboxEntity == null) {
      // destination lbox for the new elements cannot be resolved
      throw new BaseTeamsException("message.error.lightbox.lightbox-not-accessible", null);
    }

    // get max allowable lbox element count
    long maxCount = Preferences.getIntPreference("LIGHTBOX", "SERVER",
        "LIGHTBOX_ASSET_LIMIT", LightboxConstants.DEFAULT_LIGHTBOX_LIMIT);

    // Get list of asset ids from selection context
    SelectionContextTask selConTask = new SelectionContextTask(this.selectionContext);
    // The nested task runs with the same request and session, so the selection is resolved in the
    // caller's own context.
    List<TeamsIdentifier> assetIds = selConTask.execute(request, session).getResultObject();
    // Each generic identifier is converted to an AssetIdentifier through its string form.
    if (assetIds != null && assetIds.size() > 0) {
      this._assetIds = new ArrayList<AssetIdentifier>();
      for (TeamsIdentifier id : assetIds) {
        this._assetIds.add(new AssetIdentifier(id.asString()));
      }
    } else {
      log.warn("The selection context doesn't return any assets to add to the " +
               "lightbox with id:" + this._lightboxId);
      // For an empty or null selection on a new instance, _assetIds is still null from the
      // constructor, so the not-null assertion is what handles that case.
      super.assertParameterNotNull("Asset ID list", this._assetIds);
    }

    // remove ids of assets already existing in the destination lbox from
    // the input id list
    List<LightboxElementEntity> exstgElements = LightboxStorageManager.getInstance().getLightboxElements(
        this._lightboxId, null, true, 0, LightboxConstants.FETCH_ALL_ASSETS, request.getStorageContext());

    // All existing elements are fetched (offset 0, FETCH_ALL_ASSETS); contains and remove rely on
    // AssetIdentifier equality, and remove drops one matching occurrence per existing element.
    for (LightboxElementEntity elem : exstgElements) {
      if (this._assetIds.contains(elem.getElementId())) {
        // log as existing element error
        lboxResult.appendError(elem.getElementId(), LightboxConstants.ERROR.EXISTING_ELEMENT);
        // remove from list of ids to process
        this._assetIds.remove(elem.getElementId());
      }
    }

    // Validate the remaining asset ids
    validateResult = LightboxHelper.validateAssetList(request, this._assetIds,
        session);
    // A null error list means validation rejected nothing; each error's id is reported with every
    // reason it carries and is then removed from the ids to save.
    if (validateResult.getErrorList() != null) {
      // handle asset list validation processing errors
      List<LightboxError> errorList = validateResult.getErrorList();
      for (LightboxError err : errorList) {
        AssetIdentifier id = err.getId();
        List<LightboxConstants.ERROR> reasons = err.getReasons();
        for (LightboxConstants.ERROR reason : reasons) {
          lboxResult.appendError(id, reason);
        }
        // remove from list of ids to process
        this._assetIds.remove(id);
      }
    }

    // Prepare new elements for save to database
    long newCount = exstgElements.size();
    // The count starts at the existing size; for example, with a limit of 100 and 98 existing
    // elements, three remaining ids become 99 and 100 and are kept, and the third gets
    // EXCEEDED_LIMIT because 101 > 100.
    for (AssetIdentifier newId : this._assetIds) {
      if ((newCount + 1) > (maxCount)) {
        // exceeded max allowable element count
        lboxResult.appendError(newId, LightboxConstants.ERROR.EXCEEDED_LIMIT);
      } else {
        LightboxElementEntity elem = new LightboxElementEntity();
        elem.setLboxId(this._lightboxId);
        elem.setElementId(newId);
        newElements.add(elem);
        newCount++;
      }
    }

    // save to database
    try {
      // Ids are marked valid only after the save returns; any exception reports every prepared
      // element as DATABASE_ERROR, is not rethrown, and the task still returns a result.
      LightboxStorageManager.getInstance().addLightboxElements(lboxEntity,
          newElements, request.getStorageContext());
      for (LightboxElementEntity elem : newElements) {
        lboxResult.addValidAssetId(elem.getElementId());
      }
    } catch (Exception e) {
      for (LightboxElementEntity elem : newElements) {
        lboxResult.appendError(
            elem.getElementId(), LightboxConstants.ERROR.DATABASE_ERROR);
      }
    }

    // The lightbox is attached even when nothing was saved, so the caller always learns which
    // lightbox was targeted.
    lboxResult.setLightbox(lboxEntity.getLightbox());

    result.setResultObject(lboxResult);

    log.trace("<<<ExecuteTask. AddAssetIdsLightboxTask");
    return result;
  }

}

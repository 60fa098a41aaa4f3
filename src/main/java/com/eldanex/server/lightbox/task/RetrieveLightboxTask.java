/*
 * Resolves a lightbox for the session user and returns its data. With no id, the user's default
 * lightbox is used and is created under the default name if it does not exist. With an id, storage
 * resolves the lightbox for that user, and a null result becomes a not-accessible exception.
 */
package com.eldanex.server.lightbox.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.lightbox.Lightbox;
import com.eldanex.lightbox.LightboxConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.lightbox.entity.LightboxEntity;
import com.eldanex.server.lightbox.entity.LightboxStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the specified lightbox, or the user's default lightbox when no
 * id is given
 * 
 */
public class RetrieveLightboxTask extends TeamsTask<Lightbox> {

  private static final Log log = LogFactory
      .getLog(RetrieveLightboxTask.class);

  /**
   * Null selects the default lightbox; unlike the other tasks, this field is not overwritten with
   * the resolved id.
   */
  TeamsNumberIdentifier _lightboxId = null;

  public RetrieveLightboxTask(TeamsNumberIdentifier lightboxId) {
    this._lightboxId = lightboxId;
  }

  /**
   * No checks are needed, because a null id is a valid request for the default lightbox.
   */
  @Override
  protected void validateRequestAndParameters(TaskRequest request,
      SecuritySession session) throws BaseTeamsException {}

  @Override
  protected TaskResult<Lightbox> executeTask(TaskRequest request,
      SecuritySession session) throws BaseTeamsException {
    log.trace(">>>ExecuteTask. RetrieveLightboxTask");

    LightboxEntity lboxEntity;

    // get data from database
    if (this._lightboxId == null) {
      lboxEntity = LightboxStorageManager.getInstance().getDefaultLightboxByUser(
          session.getUserId(), request.getStorageContext());
        if (lboxEntity == null) {
            // Creating the missing default means a first request from a new user still returns a
            // lightbox.
            lboxEntity = LightboxStorageManager.getInstance().createLightbox(
                    session.getUserId(),
                    LightboxConstants.DEFAULT_LIGHTBOX_NAME, null, request.getStorageContext());
        }
    } else {
      // The user id is passed so storage can refuse a lightbox this user may not access, which
      // leaves lboxEntity null.
      lboxEntity = LightboxStorageManager.getInstance().getLightboxById(this._lightboxId,
          session.getUserId(), request.getStorageContext());
    }

    // Covers an inaccessible explicit id, and also the case where default creation returns null.
    if (lboxEntity == null) {
      throw new BaseTeamsException("message.error.lightbox.lightbox-not-accessible", null);
    } else {
      // prepare result
      TaskResult<Lightbox> result = new TaskResult<Lightbox>();
      Lightbox lightbox = lboxEntity.getLightbox();
      result.setResultObject(lightbox);

      log.trace("<<<ExecuteTask. RetrieveLightboxTask");
      return result;
    }
  }

}

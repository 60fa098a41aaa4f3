/*
 * Removes every element from a lightbox and returns that lightbox. A null id means the user's
 * default lightbox. Unlike adding, this task does not create a missing default lightbox and throws
 * instead.
 */
package com.eldanex.server.lightbox.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.lightbox.Lightbox;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.lightbox.entity.LightboxEntity;
import com.eldanex.server.lightbox.entity.LightboxStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes all elements from specified lightbox
 * 
 */
public class ClearLightboxTask extends TeamsTask<Lightbox> {

  private static final Log log = LogFactory
      .getLog(ClearLightboxTask.class);

  /**
   * Null selects the default lightbox; executeTask replaces it with the resolved id.
   */
  TeamsNumberIdentifier _lightboxId = null;

  public ClearLightboxTask(TeamsNumberIdentifier lboxId) {
    this._lightboxId = lboxId;
  }

  /**
   * No checks are needed, because a null id is a valid request for the default lightbox.
   */
  @Override
  protected void validateRequestAndParameters(TaskRequest request,
      SecuritySession session) throws BaseTeamsException {

  }

  @Override
  protected TaskResult<Lightbox> executeTask(TaskRequest request,
      SecuritySession session) throws BaseTeamsException {
    log.trace(">>>ExecuteTask. ClearLightboxTask");

    if (this._lightboxId == null) {
      LightboxEntity lboxEntity = LightboxStorageManager.getInstance().getDefaultLightboxByUser(
          session.getUserId(), request.getStorageContext());
      if (lboxEntity == null) {
        // Clearing a default lightbox that does not exist has nothing to act on, so this case is
        // reported as not accessible.
        throw new BaseTeamsException("message.error.lightbox.lightbox-not-accessible", null);
      }
      this._lightboxId = lboxEntity.getLightbox().getId();
    }

    // The user id goes to storage with the lightbox id, so access to an explicitly given lightbox
    // is checked there and not in this task.
    LightboxEntity lboxEntity = LightboxStorageManager.getInstance().clearLightbox(
        this._lightboxId, session.getUserId(), request.getStorageContext());

    // prepare result
    TaskResult<Lightbox> result = new TaskResult<Lightbox>();
    // The returned entity's lightbox is the result, which reflects the state after clearing.
    Lightbox lightbox = lboxEntity.getLightbox();
    result.setResultObject(lightbox);

    log.trace("<<<ExecuteTask. ClearLightboxTask");
    return result;
  }

}

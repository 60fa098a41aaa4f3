/*
 * Lists every lightbox of the session user and makes sure a default lightbox is among them.
 * Storage returns the user's lightboxes. If none of them has a name matching the default name,
 * including when the list is null or empty, a default lightbox is created and added at the end.
 * The lightbox data of each entity is then collected into the result list.
 */
package com.eldanex.server.lightbox.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.lightbox.Lightbox;
import com.eldanex.lightbox.LightboxConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.lightbox.entity.LightboxEntity;
import com.eldanex.server.lightbox.entity.LightboxStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fetches the lightboxes of the current user, creating the default lightbox
 * if the user has none.
 * 
 */

public class RetrieveUserLightboxListTask extends TeamsTask<List<Lightbox>> {

    private static final Log log = LogFactory
            .getLog(RetrieveUserLightboxListTask.class);

    public RetrieveUserLightboxListTask() {
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {}

    @Override
    protected TaskResult<List<Lightbox>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        // Stays true unless a lightbox with the default name is found, so an empty or null list
        // also leads to creation.
        boolean createDefault = true;
        log.trace(">>>ExecuteTask. RetrieveLightboxTask");
        LightboxEntity lboxEntity = null;
        List<Lightbox> lightboxList = new ArrayList<Lightbox>();

        // get data from database
        List<LightboxEntity> lboxEntityList = LightboxStorageManager.getInstance()
            .getLightboxListByUser(session.getUserId(), request.getStorageContext());
        if (lboxEntityList != null && lboxEntityList.size() > 0) {
            for (LightboxEntity elem : lboxEntityList) {
                // Null entries are skipped when looking for the default.
                if (elem != null) {
                    String name = elem.getLightbox().getName();
                    // String.matches treats the constant as a regular expression that must match
                    // the whole name, not as a substring test.
                    if (name.matches(LightboxConstants.DEFAULT_LIGHTBOX_NAME)) {
                        createDefault = false;
                        break;
                    }
                }
            }
        }
        // The new default is appended after the existing lightboxes, so it is listed last when it
        // had to be created.
        if (createDefault) {
            lboxEntity = LightboxStorageManager.getInstance().createLightbox(
                    session.getUserId(), LightboxConstants.DEFAULT_LIGHTBOX_NAME,
                    null, request.getStorageContext());
            // The storage call may return null; a new list is used so the created default can
            // still be returned.
            if (lboxEntityList == null) {
                lboxEntityList = new ArrayList<LightboxEntity>();
            }
            lboxEntityList.add(lboxEntity);
        }
        // construct resulting output
        TaskResult<List<Lightbox>> result = new TaskResult<List<Lightbox>>();
        // Each entity is turned into its lightbox, keeping storage order with any new default at
        // the end.
        for (LightboxEntity elem : lboxEntityList) {
            lightboxList.add(elem.getLightbox());
        }
        result.setResultObject(lightboxList);
        log.trace("<<<ExecuteTask. RetrieveLightboxTask");
        return result;
    }

}

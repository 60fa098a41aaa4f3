/*
 * Returns one page of a lightbox's asset ids, in the order given by the optional sort criteria. A
 * null id means the user's default lightbox, but a missing default is neither created nor reported
 * as an error: the result is simply an empty list. An explicit id the user cannot reach raises a
 * not-accessible exception. The sort enum is mapped to a storage field name, and the page offset
 * and size are passed through unchanged.
 */
package com.eldanex.server.lightbox.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.lightbox.LightboxConstants;
import com.eldanex.lightbox.LightboxSortCriteria;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.lightbox.entity.LightboxElementEntity;
import com.eldanex.server.lightbox.entity.LightboxEntity;
import com.eldanex.server.lightbox.entity.LightboxStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fetches the contents of the specified lightbox page and returns them as a
 * list of asset ids.
 * 
 */

public class RetrieveAssetIdsLightboxTask extends TeamsTask<List<AssetIdentifier>> {

    private static final Log log = LogFactory
            .getLog(RetrieveAssetIdsLightboxTask.class);

    /**
     * Null selects the default lightbox; executeTask may replace it with the resolved id.
     */
    TeamsNumberIdentifier   _lightboxId;
    /**
     * Optional; when null, the page is sorted by name in ascending order.
     */
    LightboxSortCriteria    _sortCriteria;
    /**
     * Offset of the first element of the page; passed to storage as is.
     */
    int                     _startPosition;
    /**
     * Page size; passed to storage as is.
     */
    int                     _count;

    public RetrieveAssetIdsLightboxTask(TeamsNumberIdentifier lightboxId,
                                           LightboxSortCriteria sortCriteria,
                                           int startPosition, int count) {
        this._lightboxId = lightboxId;
        this._sortCriteria = sortCriteria;
        this._startPosition = startPosition;
        this._count = count;
    }

    /**
     * No checks are done, so start position and count are not range-checked here.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {}

    @Override
    protected TaskResult<List<AssetIdentifier>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        log.trace(">>>ExecuteTask. RetrieveAssetIdsLightboxTask");

        LightboxEntity lboxEntity = null;
        List<LightboxElementEntity> elements = new ArrayList<LightboxElementEntity>();
        List<AssetIdentifier> ids = new ArrayList<AssetIdentifier>();

        // get data from database
        if (this._lightboxId == null) {
            lboxEntity = LightboxStorageManager.getInstance().getDefaultLightboxByUser(
                    session.getUserId(), request.getStorageContext());
        // When the user has no default lightbox, _lightboxId stays null, the fetch below is
        // skipped and an empty list is returned.
        if (lboxEntity != null) {
                this._lightboxId = lboxEntity.getLightbox()
                        .getId();
            }
        } else {
            lboxEntity = LightboxStorageManager.getInstance().getLightboxById(this._lightboxId,
                    session.getUserId(), request.getStorageContext());
            if (lboxEntity == null) {
                throw new BaseTeamsException(
                        "message.error.lightbox.lightbox-not-accessible", null);
            }
        }
        // Non-null here only when an explicit id resolved or a default was found.
        if (this._lightboxId != null) {
            // Name order, ascending, is used when no criteria are given or the field is not
            // matched below.
            String sortField = new String("name");
            boolean isAscending = true;

            if (this._sortCriteria != null) {
                LightboxConstants.LightboxSortField lboxSortField = this._sortCriteria
                    .getSortParameter();
                // Only CREATION_DATE (mapped to dateImported) and CONTENT_TYPE (mapped to
                // contentType) change the field; every other value keeps name.
                switch (lboxSortField) {
                    case CREATION_DATE: {
                        sortField = new String("dateImported");
                        break;
                    }
                    case CONTENT_TYPE: {
                        sortField = new String("contentType");
                        break;
                    }
                    default:
                        break;
                }

                // Any order other than ASCENDING, including null, gives descending; for example,
                // CONTENT_TYPE with a descending order sorts by contentType from high to low.
                if (this._sortCriteria.getSortOrder() != LightboxConstants.LightboxSortOrder.ASCENDING) {
                    isAscending = false;
                }
            }

            // Storage applies the sort and the offset/count window, so this list already is the
            // requested page.
            elements = LightboxStorageManager.getInstance().getLightboxElements(this._lightboxId,
                sortField, isAscending, this._startPosition, this._count, request.getStorageContext());

            // retrieve data from elements
            int limit = elements.size();
            // Only the element ids are returned, in page order.
            for (int i = 0; i < limit; i++) {
                LightboxElementEntity elem = elements.get(i);

                AssetIdentifier id = elem.getElementId();
                ids.add(id);
            }
        }

        // construct resulting output
        TaskResult<List<AssetIdentifier>> result = new TaskResult<List<AssetIdentifier>>();
        result.setResultObject(ids);
        log.trace("<<<ExecuteTask. RetrieveAssetIdsLightboxTask");
        return result;
    }

}

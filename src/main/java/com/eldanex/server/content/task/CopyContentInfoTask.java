/*
 * Stores a copy of an existing entity's content info as a new record, optionally with a different
 * content kind. Validation requires the source entity; execution copies the bean properties onto a
 * fresh ContentInfo, clears its id, and hands a one-element list to the storage manager. The first
 * created entity becomes the result object. Any failure is logged and rethrown as a
 * BaseTeamsException.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Copies Content Info Supports following new parameters
 * - new content kind
 */
public class CopyContentInfoTask extends TeamsTask {
    private ContentInfoEntity _contentInfoEntity;
    private String _newContentKind;

    /**
     * @param contentInfoEntity - objec to copy
     * @param newContentKind - the new content kind of the copied object, can be null
     */
    public CopyContentInfoTask(ContentInfoEntity contentInfoEntity,
                               String newContentKind) {
        _contentInfoEntity = contentInfoEntity;
        _newContentKind = newContentKind;
    }

    private static final Log log = LogFactory.getLog(CopyContentInfoTask.class);

    /**
     * Task execution logic for copying ContentInfoEntity
     * @param request
     * @param session
     * @return TaskResult
     * @throws BaseTeamsException
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        if(log.isTraceEnabled()){
            log.trace(">>>executeTask");
        }

        TaskResult taskResult = new TaskResult();
        ContentInfoEntity contentInfoEntity = null;
        try {

            ContentInfo contentInfo = _contentInfoEntity.getContentInfo();

            ContentInfo newContentInfo = new ContentInfo();
            // Property values are assigned by reference rather than deep-cloned, so mutable values
            // are shared with the source's content info.
            PropertyUtils.copyProperties(newContentInfo, contentInfo);
            // Clears the id copied from the source, so the new record does not carry the source's
            // id.
            newContentInfo.setId(null);
            // Null and "" both keep the source's kind, while "preview" would replace it.
            if (_newContentKind != null && !_newContentKind.equals("")) {
                newContentInfo.setContentKind(_newContentKind);
            }

            ArrayList<ContentInfo> contentInfoList = new ArrayList<ContentInfo>();
            contentInfoList.add(newContentInfo);

            // A one-element list goes in, so index 0 of the returned list is the new copy.
            List<ContentInfoEntity> contentInfoEntities = ContentInfoEntityStorageManager.getInstance().createContentInfoEntities(contentInfoList, request.getStorageContext());
            contentInfoEntity = contentInfoEntities.get(0);

        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append("Copy content info failed for content info with ID: [").append(_contentInfoEntity.getEntityId()).append("].");
            log.error(builder.toString(), e);
            throw new BaseTeamsException("message.error.content.copy-content-info-failed", builder.toString());
        }


        taskResult.setResultObject(contentInfoEntity);


        if(log.isTraceEnabled()){
            log.trace("<<<executeTask");
        }

        return taskResult;
    }

    /**
     * Only the source entity is checked, because a null new content kind is allowed.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)  throws BaseTeamsException {

        assertParameterNotNull("Content Info Entity", _contentInfoEntity);
    }
}

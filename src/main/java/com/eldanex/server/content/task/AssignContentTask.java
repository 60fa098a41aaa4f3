/*
 * Assigns a master content object and/or supporting content objects to one entity. The ids are
 * held in fields, set by the three-argument constructor or by setAssignmentInfo, so the task can
 * be reused with new ids. Validation requires an entity id plus either a master id or a non-empty
 * supporting list. Execution passes all three ids, with the request's storage context, to the
 * content info storage manager.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task implements the behavior required to assign content to a
 * particular entity
 */
public class AssignContentTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(AssignContentTask.class);

    private TeamsIdentifier _entityId;
    private TeamsIdentifier _masterContentId;
    /**
     * The caller's collection is kept by reference, not copied, so later changes to it by the
     * caller are seen here.
     */
    private Collection<TeamsIdentifier> _supportingContentIds;


    /**
     * Leaves all ids null; setAssignmentInfo must be called before validation, or the entityId
     * check fails.
     */
    public AssignContentTask()
    {
        super();
    }

    /**
     * @param entityId
     * @param masterContentId
     * @param supportingContentIds
     */
    public AssignContentTask(TeamsIdentifier entityId,
                             TeamsIdentifier masterContentId,
                             Collection<TeamsIdentifier> supportingContentIds)
    {
        setAssignmentInfo(entityId, masterContentId, supportingContentIds);
    }


    /**
     * This method sets up the assignment data for this task and can be used
     * if the task is to be reused
     *
     * @param entityId
     * @param masterContentId
     * @param supportingContentIds
     */
    public void setAssignmentInfo(TeamsIdentifier entityId,
                             TeamsIdentifier masterContentId,
                             Collection<TeamsIdentifier> supportingContentIds)
    {
        _entityId = entityId;
        _masterContentId = masterContentId;
        _supportingContentIds = supportingContentIds;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>validateRequestAndParameters()");

        //make sure required parameters were set
        super.assertParameterNotNull("entityId", _entityId);

        // For example, a null master with an empty list is rejected, a null master with one
        // supporting id passes, and a master id with a null list passes.
        if(_masterContentId == null && (_supportingContentIds == null || _supportingContentIds.isEmpty() == true))
        {
            throw new BaseTeamsException("message.error.common.required-parameter-not-set",
                "Must supply a master content id and/or supporting content ids");
        }

        log.trace("<<validateRequestAndParameters()");
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // Either the master id or the supporting list may be null here; both are passed on
        // unchanged, and the returned TaskResult carries no data.
        ContentInfoEntityStorageManager.getInstance().assignContentToEntity(_entityId, _masterContentId,
            _supportingContentIds, request.getStorageContext());

        log.trace("<<executeTask()");
        return new TaskResult();
    }
}

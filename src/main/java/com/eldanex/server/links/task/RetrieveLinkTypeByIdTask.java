/*
 * Looks up one link type by the code id given at construction and returns it in a TaskResult. The
 * lookup goes through the link type storage manager, using the storage context carried by the
 * request.
 */
package com.eldanex.server.links.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.links.LinkType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.links.entity.LinkTypeEntityStorageManager;

public class RetrieveLinkTypeByIdTask extends TeamsTask<LinkType>
{
    private String codeId = null;

    public RetrieveLinkTypeByIdTask(String codeId)
    {
        this.codeId = codeId;
    }

    @Override
    protected TaskResult<LinkType> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        TaskResult<LinkType> taskResult = new TaskResult<LinkType>();
        
        // Retrieve the Link Type from teams
        LinkType linkType = LinkTypeEntityStorageManager.getInstance().retrieveLinkTypeById(
                codeId ,request.getStorageContext());
        
        taskResult.setResultObject(linkType);
        return taskResult;
    }

    /**
     * No checks run here, so the code id reaches the storage manager as given, null included.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
    
    }

}

/*
 * Fetches all link types in the order given by a set of sort options, as a task. The options
 * captured at construction go, with the request's storage context, to the link type storage
 * manager. The list it returns becomes the task's result object as is.
 */
package com.eldanex.server.links.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.links.LinkSortOptions;
import com.eldanex.links.LinkType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.links.entity.LinkTypeEntityStorageManager;

import java.util.List;

public class RetrieveOrderedLinkTypesTask extends TeamsTask<List<LinkType>>
{
    
    /**
     * Passed unchanged to the storage manager; nothing in this task checks it for null.
     */
    private LinkSortOptions linkSortOptions = null; 

    public RetrieveOrderedLinkTypesTask(LinkSortOptions linkSortOptions)
    {
        this.linkSortOptions = linkSortOptions;
    } 
    
    @Override
    protected TaskResult<List<LinkType>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {

        TaskResult<List<LinkType>> taskResult = new TaskResult<List<LinkType>>();
        
        List<LinkType> linkTypes = LinkTypeEntityStorageManager.getInstance()
                .retrieveOrderedLinkTypes(linkSortOptions, request.getStorageContext());
        // The bean stores the list exactly as the storage manager produced it, without copying or
        // filtering.
        taskResult.setResultObject(linkTypes);
        return taskResult;
        
    }

    /**
     * No validation is done, so the task runs with whatever options it was built with.
     */
    @Override
    protected void validateRequestAndParameters(
            TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {

    }

}

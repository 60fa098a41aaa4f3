/*
 * Creates a new container type and places it under an existing parent in one task. runTask first
 * runs CreateContainerTypeTask, then passes the new type's id to AddChildContainerTypeTask. The
 * order matters: the child must exist and have an id before it can be linked. The result is the
 * child as returned by the linking task, with the parent in its parent types.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerType;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.task.ContainerUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddContainerTypeTask extends SysadminOnlyTask<ContainerType>
{
    
    private TeamsIdentifier _parent;
    private ContainerType _nuType;

    private static Log log = LogFactory.getLog(AddContainerTypeTask.class);
    
    @SuppressWarnings("unchecked")
    @Override
    protected TaskResult<ContainerType> runTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
     {
        log.trace("Executing task");

        ContainerType newType = new CreateContainerTypeTask(_nuType).execute(request, session).getResultObject();
        // newType is replaced by the linking task's result, which loads the type again by id
        // instead of reusing the created object.
        newType = new AddChildContainerTypeTask(_parent, newType.getId()).execute(request, session).getResultObject();
		
        return ContainerUtils.createTaskResult(newType);
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("Parent Container Type", _parent);
        super.assertParameterNotNull("Child ContainerType", _nuType);
        // A type whose id is already set is refused, so this task cannot relink an existing type;
        // the null check above must come first because this line reads _nuType.getId().
        super.assertParameter("Child Container Type should be new", _nuType.getId() == null, "Child Container Type should be new");
    }

    public AddContainerTypeTask(TeamsIdentifier  parent, ContainerType nuType) throws BaseTeamsException
    {
        _parent = parent;
        _nuType = nuType;
    }
}

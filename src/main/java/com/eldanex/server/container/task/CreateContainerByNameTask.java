/*
 * Creates a container from the name of its container type rather than its id. It resolves the type
 * by name, builds a Container with the trimmed name and that type's id, and hands it to
 * CreateContainerTask. The parent is either an explicit id or a root chosen by root type, and the
 * result of CreateContainerTask is returned unchanged.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerType;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.admin.task.GetContainerTypeByNameTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateContainerByNameTask extends TeamsTask<CreateContainerTask.Result> {
    private static final Log log = LogFactory.getLog(CreateContainerByNameTask.class);

    private String _containerName;
    private TeamsIdentifier _parentId;
    private String _containerTypeName;
    private ContainerConstants.RootType _rootType;


    /**
     * Each constructor sets only one source for the parent; the other field stays null.
     */
    public CreateContainerByNameTask(String containerName, TeamsIdentifier parentId, String containerTypeName) {
        _containerName = containerName;
        _parentId = parentId;
        _containerTypeName = containerTypeName;
    }

    public CreateContainerByNameTask(String containerName, ContainerConstants.RootType rootType, String containerTypeName) {
        _containerName = containerName;
        _rootType = rootType;
        _containerTypeName = containerTypeName;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("Contianer Type Name", _containerTypeName);
    }

    @Override
    protected TaskResult<CreateContainerTask.Result> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        GetContainerTypeByNameTask containerTypeTask = new GetContainerTypeByNameTask(_containerTypeName);
        TaskResult<ContainerType> containerTypeResult = containerTypeTask.execute(request, session);

        Container container = new Container();
        // Surrounding whitespace is trimmed; a null name stays null and is passed on as it is.
        String containerName = _containerName != null ? _containerName.trim() : _containerName;
        container.setName(containerName);
        container.setContainerTypeId(containerTypeResult.getResultObject().getId());


        CreateContainerTask task = null;
        // An explicit parent id wins. Otherwise the root type must be set, since a switch on a
        // null enum throws NullPointerException.
        if (_parentId != null) {
            task = new CreateContainerTask(container, _parentId);
        } else {
            task = new CreateContainerTask(container, getParent(_rootType, session));
        }

        return task.execute(request, session);
    }

    /**
     * The public root and public orphans come without the session, while the user root and user
     * orphans are resolved through it; any other root type leaves the parent null.
     */
    private TeamsIdentifier getParent(ContainerConstants.RootType rootType, SecuritySession session) {
        RootIdentifier rootId = null;
        switch (rootType) {
            case PUBLIC_ROOT:
                rootId = NestedTreeUtils.getPublicRoot();
                break;
            case PUBLIC_ORPHANS:
                rootId = NestedTreeUtils.getPublicOrphans();
                break;
            case USER_ROOT:
                rootId = NestedTreeUtils.getUserRoot(session);
                break;
            case USER_ORPHANS:
                rootId = NestedTreeUtils.getUserOrphans(session);
                break;
            default:
                break;
        }

        return rootId;
    }
}

package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerPath;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

/**
 * Retrieves list of container paths that correspond to the list FQN of strings that represent
 * a container path
 */
public class RetrieveContainerPathForStringTask extends TeamsTask {
    
    /**
     * Container identifier from which the path will be created
     */
    private TeamsIdentifier _parentContainerId;
    
    
    /**
     * The path in list of string form i.e "/folder1/folder2" would be ["folder1", "folder2"]
     */
    private List<String> _pathToConvert;

    
    /**
     * Constructor
     * @param path The path to convert, in list of string form i.e "folder1", "folder2"
     * @param fromContainerId The container id to convert the relative path from
     */
    public RetrieveContainerPathForStringTask(List<String> path, TeamsIdentifier fromContainerId ) {
        // No null checks are made here and validateRequestAndParameters is empty, so a null path
        // or parent id reaches convertPathToIds.
        this._parentContainerId = fromContainerId;
        this._pathToConvert = path;
    }
    
    
    
    /** 
     * {@inheritDoc}
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(
     * com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters( TaskRequest request,
            SecuritySession session ) throws BaseTeamsException {
    }

    
    
    /** 
     * {@inheritDoc}
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(
     * com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<List<ContainerPath>> executeTask( TaskRequest request,
            SecuritySession session ) throws BaseTeamsException {
        
        // The storage manager is a shared instance; every call goes through the request's storage
        // context, so lookups run in the caller's transaction.
        LinkMatrixStorageManager storageManager = LinkMatrixStorageManager.getInstance();
        
        StorageContext context = request.getStorageContext();

        // Both the path and the parent id are passed through as given; the conversion result,
        // including any null, is returned unchanged in the task result.
        List<ContainerPath> contPaths = storageManager.convertPathToIds( _pathToConvert, this._parentContainerId, 
                context, session );
        
        TaskResult<List<ContainerPath>> result = new TaskResult<List<ContainerPath>>();
        result.setResultObject( contPaths );
        return result;
    }

}

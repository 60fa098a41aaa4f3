/*
 * Fetches the edit type names from the admin storage manager and returns them as an array of
 * MetadataEdittype objects inside a TaskResult. Unlike the datatype and object type tasks, the
 * storage call is made without passing the request's JDBC connection. Validation accepts every
 * request because the task takes no inputs.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.MetadataEdittype;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrieve metadata edit types in the MRD store
 */
public class RetrieveMRDMetadataEditTypesTask extends TeamsTask<MetadataEdittype[]> {

    /**
     * The error log
     */
    private static final Log log = LogFactory.getLog(RetrieveMRDMetadataEditTypesTask.class);

    @Override
    protected TaskResult<MetadataEdittype[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>executeTask()"); 

        // create the returning object
        TaskResult<MetadataEdittype[]> result = new TaskResult<MetadataEdittype[]>();

        // call the storage layer to retrieve the metadata edit types
        List<String> metadataEdittypes = MetadataAdminStorageManager.getInstance().retrieveMetadataEditTypes();

        // The array matches the list's size and order; an empty list still produces an empty array
        // as the result object.
        MetadataEdittype[] metadataEdittypesArray = new MetadataEdittype[metadataEdittypes.size()];
        for(int i = 0; i < metadataEdittypes.size(); i++) {
            String edittypeName = metadataEdittypes.get(i);

            MetadataEdittype metadataEdittype = new MetadataEdittype();
            // Each element carries only the name, so ["x"] becomes one edit type named "x".
            metadataEdittype.setName(edittypeName);

            metadataEdittypesArray[i] = metadataEdittype;
        }
        // The result object is always set, whether or not any edit types exist.
        result.setResultObject(metadataEdittypesArray);
        
        log.trace("<<executeTask()");
        // return the result
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // no parameters to validate
    }


}

/*
 * Fetches the datatype names from the admin storage manager over the request's JDBC connection and
 * returns them as an array of MetadataDatatype objects inside a TaskResult. executeTask does all
 * the work, and validateRequestAndParameters accepts every request because the task takes no
 * inputs.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.MetadataDatatype;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrieve metadata datatypes in the MRD store
 */
public class RetrieveMRDMetadataDataTypesTask extends TeamsTask<MetadataDatatype[]> {

    /**
     * The error log
     */
    private static final Log log = LogFactory.getLog(RetrieveMRDMetadataDataTypesTask.class);

    @Override
    protected TaskResult<MetadataDatatype[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>executeTask()"); 

        // create the returning object
        TaskResult<MetadataDatatype[]> result = new TaskResult<MetadataDatatype[]>();

        // call the storage layer to retrieve the metadata datatypes
        List<String> metadataDatatypes = MetadataAdminStorageManager.getInstance().retrieveMetadataDatatypes(request.getStorageContext().getJDBCConnection());

        // The array is sized from the list, so index i of the list fills index i of the array; an
        // empty list yields an empty array rather than an unset result object.
        MetadataDatatype[] datatypesArray = new MetadataDatatype[metadataDatatypes.size()];
        for(int i = 0; i < metadataDatatypes.size(); i++) {
            String datatypeName = metadataDatatypes.get(i);

            MetadataDatatype datatype = new MetadataDatatype();
            // Only the name is filled in, so names ["a", "b"] become two datatypes in that same
            // order.
            datatype.setName(datatypeName);

            datatypesArray[i] = datatype;
        }
        // The result object is always set here, even when no names were found.
        result.setResultObject(datatypesArray);

        log.trace("<<executeTask()"); 
        // return the result
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // no parameters to validate
    }


}

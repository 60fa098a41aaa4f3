/*
 * Reads the model object type strings through the admin storage manager over the request's JDBC
 * connection and returns them as an array of ModelObjectType objects in a TaskResult.
 * validateRequestAndParameters accepts every request.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.ModelObjectType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrieve metadata model object types in the MRD store
 */
public class RetrieveMRDModelObjectTypesTask extends TeamsTask<ModelObjectType[]> {

    /**
     * The error log
     */
    private static final Log log = LogFactory.getLog(RetrieveMRDModelObjectTypesTask.class);

    @Override
    protected TaskResult<ModelObjectType[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>executeTask()"); 

        // create the returning object
        TaskResult<ModelObjectType[]> result = new TaskResult<ModelObjectType[]>();

        // call the storage layer to retrieve the metadata object types
        List<String> modelObjectTypes = MetadataAdminStorageManager.getInstance().retrieveModelObjectTypes(
                request.getStorageContext().getJDBCConnection());

        // Despite its name, metadataEdittypesArray holds ModelObjectType values; it is sized to
        // the list, so an empty list gives an empty array.
        ModelObjectType[] metadataEdittypesArray = new ModelObjectType[modelObjectTypes.size()];
        for(int i = 0; i < modelObjectTypes.size(); i++) {
            String objectType = modelObjectTypes.get(i);

            ModelObjectType modelObjectType = new ModelObjectType();
            // Only the object type string is set; for example, ["TABLE"] becomes one
            // ModelObjectType whose object type is "TABLE".
            modelObjectType.setObjectType(objectType);

            metadataEdittypesArray[i] = modelObjectType;
        }
        // The result object is always set, even when the array is empty.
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

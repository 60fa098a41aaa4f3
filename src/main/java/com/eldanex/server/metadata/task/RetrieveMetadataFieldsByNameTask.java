/*
 * Looks up metadata field entities by name, removes those the session may not access, and returns
 * the remaining fields as an array. The storage manager supplies the entities and
 * MetadataTaskUtils filters them. A warning is logged when the filter removed entities or returned
 * null. Unlike RetrieveFieldMapTask, a null from storage or from the filter reaches the caller as
 * a null result object rather than as an empty collection.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.util.MetadataTaskUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveMetadataFieldsByNameTask extends TeamsTask<MetadataField[]>
{
	private static final Log LOGGER = LogFactory.getLog(RetrieveMetadataFieldsByNameTask.class);

    /**
     * Passed unchanged to the storage lookup; validation does not check it.
     */
    private String _fieldName;
    private static MetadataTaskUtils metadataTaskUtils = MetadataTaskUtils.getInstance();

    public RetrieveMetadataFieldsByNameTask(String fieldName)
    {
        _fieldName = fieldName;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
    {
    }

    @Override
    protected TaskResult<MetadataField[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    	
    	LOGGER.trace(">>executeTask()");

    	// Stays null when storage or the filter returns null.
    	MetadataField[] ret = null;
        MetadataFieldEntity[] fields = MetadataEntityStorageManager.getInstance().retrieveFieldEntitiesByName(_fieldName, request.getStorageContext());
        // Field Security check
        int noOfFields =0;
        if(fields!= null)
        {
        	// The count before filtering is compared afterwards to detect removed entities.
        	noOfFields= fields.length;
        	fields= metadataTaskUtils.filterEntities(fields, request, session);
        	if(fields == null || (fields != null && noOfFields != fields.length))
        	{
        		LOGGER.warn("message.error.security.field.do-not-have-permissionUser does not have permission to some restricted fields ");
        	}        	
        }
        
        // An empty array from the filter gives a zero-length result, while null gives a null
        // result.
        if(fields != null)
        {
           ret = new MetadataField[fields.length];
           for (int i = 0; i < fields.length; i++)
           {
           	// Keeps the order in which the entities were returned.
           	ret[i] = fields[i].getMetadataField();
           }
        }

        TaskResult<MetadataField[]> result = new TaskResult<MetadataField[]>();
        result.setResultObject(ret);

        LOGGER.trace("<<executeTask()");
        return result;
    }

}

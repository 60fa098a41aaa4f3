/*
 * Returns the metadata fields for the given ids after removing ids the session may not access.
 * executeTask first passes _fieldIds through MetadataTaskUtils.filterFields and stores the result
 * back in the field. It then hands the filtered ids to the storage manager and unwraps each
 * returned entity into its MetadataField. Because the filter overwrites _fieldIds, running the
 * same instance again starts from the already filtered ids.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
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

public final class RetrieveFieldsTask extends TeamsTask<MetadataField[]>
{
    private static final Log log = LogFactory.getLog(RetrieveFieldsTask.class);

    /**
     * Replaced during executeTask by the filtered id array.
     */
    private TeamsIdentifier[] _fieldIds;
    private static MetadataTaskUtils metadataTaskUtils = MetadataTaskUtils.getInstance();

    public RetrieveFieldsTask(TeamsIdentifier[] fieldIds)
    {
        _fieldIds = fieldIds;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) 
    {
    }

    @Override
    protected TaskResult<MetadataField[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        //filter field ids
        if(_fieldIds != null)
        {
           int noOfFields = _fieldIds.length;
           // If the filter returns null, that null is what the storage call below receives.
           _fieldIds = metadataTaskUtils.filterFields(_fieldIds, request, session);
           //warn if some fields were filtered out.
           if(_fieldIds== null|| (_fieldIds != null && noOfFields != _fieldIds.length))
           {
                log.warn("message.error.security.field.do-not-have-permissionUser does not have permission to restricted fields ");
           }         
        }        
        
        // The result length comes from the storage call, not from the number of ids requested.
        MetadataFieldEntity[] fields = MetadataEntityStorageManager.getInstance().retrieveFieldEntities(request.getStorageContext(), _fieldIds);
        // Filled one to one, in the order storage returned the entities.
        MetadataField[] ret = new MetadataField[fields.length];
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = fields[i].getMetadataField();
        }

        TaskResult<MetadataField[]> result = new TaskResult<MetadataField[]>();
        result.setResultObject(ret);

        log.trace("<<executeTask()");

        return result;
    }
}

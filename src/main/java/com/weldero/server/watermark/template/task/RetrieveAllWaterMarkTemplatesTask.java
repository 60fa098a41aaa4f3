/*
 * Loads every stored watermark template through the WatermarkTemplateStorageManager singleton and
 * returns the list as the TaskResult's result object. The task takes no parameters, so validation
 * has nothing to check.
 */
package com.weldero.server.watermark.template.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.watermark.template.entity.WatermarkTemplateStorageManager;
import com.weldero.watermark.template.WatermarkTemplate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAllWaterMarkTemplatesTask extends TeamsTask<List<WatermarkTemplate>>{

    private static final Log log = LogFactory.getLog(RetrieveAllWaterMarkTemplatesTask.class);
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // nothing to do. 
    }

    @Override
    protected TaskResult<List<WatermarkTemplate>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>RetrieveWaterMarkTemplatesTask");
        List<WatermarkTemplate> results = new ArrayList<>();
        // The storage manager maps each entity returned by its named query to its
        // WatermarkTemplate and returns an empty list when no rows exist. A HibernateException
        // becomes a BaseTeamsException with the common database-error key.
        results = WatermarkTemplateStorageManager.getInstance().retrieveAllWatermarkTemplates(request.getStorageContext());
        TaskResult<List<WatermarkTemplate>> taskResult = new TaskResult<>();
        taskResult.setResultObject(results);
        log.debug("<<RetrieveWaterMarkTemplatesTask");
        return taskResult;
    }

}

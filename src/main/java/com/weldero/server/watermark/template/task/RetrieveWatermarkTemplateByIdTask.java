/*
 * Looks up one watermark template by id through the WatermarkTemplateStorageManager singleton and
 * returns it as the TaskResult's result object. Validation asserts only that the id is not null.
 */
package com.weldero.server.watermark.template.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.watermark.template.entity.WatermarkTemplateStorageManager;
import com.weldero.watermark.template.WatermarkTemplate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveWatermarkTemplateByIdTask extends TeamsTask<WatermarkTemplate> {

    private static final Log log = LogFactory.getLog(RetrieveWatermarkTemplateByIdTask.class);
    private TeamsNumberIdentifier templateId;

    public RetrieveWatermarkTemplateByIdTask(TeamsNumberIdentifier templateId) {
        this.templateId = templateId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("WaterMark Template Id", templateId);

    }

    @Override
    protected TaskResult<WatermarkTemplate> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>RetrieveWatermarkTemplateByIdTask");
        // The storage manager loads the entity by the id's long value and throws a
        // BaseTeamsException with the invalid.id key when no row exists, so a missing template
        // surfaces as an exception rather than as an empty result.
        WatermarkTemplate watermarkTemplate = WatermarkTemplateStorageManager.getInstance().retrieveWatermarkTemplateById(request.getStorageContext(),
                templateId);
        TaskResult<WatermarkTemplate> taskResult = new TaskResult<>();
        taskResult.setResultObject(watermarkTemplate);
        log.debug("<RetrieveWatermarkTemplateByIdTask");
        return taskResult;
    }

}

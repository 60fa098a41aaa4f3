/*
 * Deletes one watermark template by its id through the WatermarkTemplateStorageManager singleton,
 * using the request's storage context, and returns an empty TaskResult. Validation only asserts
 * that the id is not null. The delete itself is a named bulk-delete query whose row count is
 * discarded, so an id that matches no row is not reported as an error.
 */
package com.weldero.server.watermark.template.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.watermark.template.entity.WatermarkTemplateStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteWatermarkTemplateTask extends TeamsTask<Void> {

    private static final Log log = LogFactory.getLog(DeleteWatermarkTemplateTask.class);
    private TeamsNumberIdentifier templateId;
    
    public DeleteWatermarkTemplateTask(TeamsNumberIdentifier templateId) {
        this.templateId = templateId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("WaterMark Template Id", templateId);
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>DeleteWatermarkTemplateTask");
        WatermarkTemplateStorageManager.getInstance().deleteWaterMarkTemplate(request.getStorageContext(), templateId);
        log.debug("<DeleteWatermarkTemplateTask");
        return new TaskResult<Void>();
    }

}

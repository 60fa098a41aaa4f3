/*
 * Validates one watermark template, then creates or updates it through the
 * WatermarkTemplateStorageManager singleton using the request's storage context. The isUpdate
 * flag, set by the caller before the task runs, picks the branch: create needs a valid template
 * with no id, and update needs a valid template with an id. Any other combination throws a
 * BaseTeamsException carrying the matching error code. Success returns an empty TaskResult.
 */
package com.weldero.server.watermark.template.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.watermark.template.entity.WatermarkTemplateStorageManager;
import com.weldero.watermark.template.WatermarkTemplate;
import com.weldero.watermark.template.WatermarkTemplateConstants;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateOrUpdateWatermarkTemplateTask extends TeamsTask<Void> {

    private static final Log log = LogFactory.getLog(CreateOrUpdateWatermarkTemplateTask.class);;
    private WatermarkTemplate watermarkTemplate;

    /**
     * Package-private and false by default, so a task built only through the constructor takes the
     * create path.
     */
    boolean isUpdate = false;

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Only the template reference is checked here; field-level checks happen in executeTask
        // through isValidWatermarkTemplate.
        super.assertParameterNotNull("watermarkTemplate", watermarkTemplate);

    }

    public CreateOrUpdateWatermarkTemplateTask(WatermarkTemplate watermarkTemplate){
        this.watermarkTemplate = watermarkTemplate;
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>CreateOrUpdateWatermarkTemplateTask");
        TaskResult<Void> taskResult = new TaskResult<>();
        if (!isUpdate) {
            // A valid template that already has an id, with isUpdate false, lands in the else
            // branch and throws creation-failed.
            if(isValidWatermarkTemplate(watermarkTemplate) && watermarkTemplate.getId()==null) {
                // The caller's user id is stored on the new entity, and the storage manager
                // rejects a name already used by a stored template.
                WatermarkTemplateStorageManager.getInstance().createWatermarkTemplate(watermarkTemplate, request.getStorageContext(), session.getUserId().asString());      
            }else {
                BaseTeamsException bte = new BaseTeamsException("message.error.watermark.template.creation.failed",
                        "Watermark Template creation failed as the parameters required for creating watermark template are inconsitent");
                bte.setErrorCode(ErrorCode.WATERMARK_TEMPLATE.ERROR_CREATE_WATERMARK_TEMPLATE);
                throw bte;
            }
        } else {
            // The storage manager copies this id onto a fresh entity and issues an update for it,
            // so a non-null id is required here.
            if (isValidWatermarkTemplate(watermarkTemplate) && watermarkTemplate.getId()!=null) {
                WatermarkTemplateStorageManager.getInstance().updateWatermarkTemplate(watermarkTemplate, request.getStorageContext());      
            }else {
                BaseTeamsException bte = new BaseTeamsException("message.error.watermark.template.updation.failed",
                                "Watermark template updation failed the parameters required for updation of watermark template are inconsitent");
                bte.setErrorCode(ErrorCode.WATERMARK_TEMPLATE.ERROR_UPDATE_WATERMARK_TEMPLATE);
                throw bte;   
            }      
        }
        log.debug("<<CreateOrUpdateWatermarkTemplateTask");
        return taskResult;
    }

    /**
     * Validates the incoming parameters, rejecting inconsistent or wrong values sent by the client.
     */
    private boolean isValidWatermarkTemplate(WatermarkTemplate watermarkTemplate) {
        // The accepted position strings and rotation numbers are rebuilt from the constant enums
        // on every call.
        List<String> acceptedPositions = Stream.of(WatermarkTemplateConstants.Position.values()).map(x -> x.getValue()).collect(Collectors.toList());
        List<Integer> acceptedRotations = Stream.of(WatermarkTemplateConstants.Rotation.values()).map(x -> x.getValue()).collect(Collectors.toList());

        // StringUtils.isBlank counts null, empty and whitespace-only strings as blank, so name,
        // text colour and text all need visible characters. Position may be null or must equal an
        // enum value, while rotation must always equal a Rotation value.
        if (!StringUtils.isBlank(watermarkTemplate.getName()) && !StringUtils.isBlank(watermarkTemplate.getTextColour())
                && !StringUtils.isBlank(watermarkTemplate.getWatermarkText())
                && (watermarkTemplate.getPosition() == null || acceptedPositions.contains(watermarkTemplate.getPosition()))
                && acceptedRotations.contains(watermarkTemplate.getRotation())) {
            return true;
        }
        return false;
    }

    public void setIsUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }
}

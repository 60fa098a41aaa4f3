package com.eldanex.server.localization.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.localization.LocalizationFileType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.localization.entity.LocalizationFileEntity;
import com.eldanex.server.localization.entity.LocalizationStorageManager;

import java.util.Calendar;

/**
 * Deletes a localization file.
 *
 */
public class DeleteLocalizationFileTask extends BaseLocalizationStateChangeTask<Void> {

    private String localeCode;
    private LocalizationFileType fileType;
    private boolean custom;

    /**
     * Sole constructor
     * @param localeCode the localeCode of the file to delete (can't be null)
     * @param fileType the {@link LocalizationFileType} of the file to delete (can't be null)
     * @param custom whether the file to delete is custom content created by an administrator ( true ) or sourced from the default OTMM package ( false )
     */
    public DeleteLocalizationFileTask(String localeCode, LocalizationFileType fileType, boolean custom) {
        this.localeCode = localeCode;
        this.fileType = fileType;
        this.custom = custom;
    }

    /**
     * A sync is only triggered for REST API and SDK message types; deleting any other type changes
     * nothing on the other nodes.
     */
    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        //delete
        LocalizationStorageManager.getInstance().deleteLocalizationFile(localeCode, fileType, custom, request.getStorageContext());

        // Notify nodes to synchronize configuration if needed
        if (fileType.equals(LocalizationFileType.RESTAPI_MESSAGES)
                || fileType.equals(LocalizationFileType.SDK_MESSAGES)) {
            // Update modification date of the non-custom file to current server time
            LocalizationFileEntity entity = LocalizationStorageManager.getInstance().retrieveLocalizationFileEntity(localeCode, fileType, false, request.getStorageContext());
            // The OTMM file may be missing, so the date is only updated if it exists; the notify
            // below is sent either way.
            if (entity != null) {
                // Stamping the non-custom file with the current server time marks it as changed,
                // so nodes reading it after the custom override is gone take the default content.
                entity.getLocalizationFile().setUpdateDate(Calendar.getInstance().getTime());
                LocalizationStorageManager.getInstance().updateLocalizationFileEntity(entity, request.getStorageContext());
            }
            notifyNodesToSyncLocalizationFiles(session);
        } 


        return new TaskResult<Void>();
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("localeCode", localeCode);
        super.assertParameterNotNull("fileType", fileType);
        // Only custom files pass validation, so the delete above never removes OTMM-supplied
        // content.
        super.assertParameter("custom", custom, "OTMM supplied localization files cannot be individually deleted");
    }



}

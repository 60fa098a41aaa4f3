package com.eldanex.server.localization.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.localization.LocalizationFile;
import com.eldanex.localization.LocalizationFileType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.localization.entity.LocalizationStorageManager;

/**
 * Retrieves the localizationFile matching the localeCode, fileType and custom attributes passed in.
 *
 */
public class RetrieveLocalizationFileTask extends TeamsTask<LocalizationFile> {

    private String localeCode;
    private LocalizationFileType fileType;
    private boolean custom;

    /**
     * Sole constructor
     * @param localeCode the localeCode of the file to retrieve (can't be null)
     * @param fileType the {@link LocalizationFileType} of the file to retrieve (can't be null)
     * @param custom whether the file is custom content ( true ) versus defaultOTMM content ( false )
     */
    public RetrieveLocalizationFileTask(String localeCode, LocalizationFileType fileType, boolean custom) {
        this.localeCode = localeCode;
        this.fileType = fileType;
        this.custom = custom;
    }

    @Override
    protected TaskResult<LocalizationFile> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // Custom and OTMM copies are stored separately, so the custom flag decides which of the
        // two is returned; the result may be null.
        LocalizationFile localizationFile = LocalizationStorageManager.getInstance().retrieveLocalizationFile(
                localeCode, fileType, custom, request.getStorageContext());
        TaskResult<LocalizationFile> result = new TaskResult<LocalizationFile>();
        result.setResultObject(localizationFile);
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // custom is a primitive and always has a value, so only the two object parameters need
        // checking.
        super.assertParameterNotNull("localeCode", localeCode);
        super.assertParameterNotNull("fileType", fileType);
    }

}

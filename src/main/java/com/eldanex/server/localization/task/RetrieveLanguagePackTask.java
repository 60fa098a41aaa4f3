package com.eldanex.server.localization.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.localization.LanguagePack;
import com.eldanex.localization.LanguagePackSummary;
import com.eldanex.localization.LocalizationFile;
import com.eldanex.localization.LocalizationFileStatus;
import com.eldanex.localization.LocalizationFileType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.localization.entity.LocalizationStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Returns a fully populated language pack for the given language pack code. This includes summary information as
 * well as the actual {@link LocalizationFile}s
 *
 */
public class RetrieveLanguagePackTask extends TeamsTask<LanguagePack> {

    private String localeCode;

    /**
     * Sole constructor
     * @param localeCode the locale code to retrieve a language pack for (can't be null)
     */
    public RetrieveLanguagePackTask(String localeCode) {
        this.localeCode = localeCode;
    }

    @Override
    protected TaskResult<LanguagePack> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // A pack is always returned, even for an unknown locale code; in that case only the code
        // is set and every status is empty.
        LanguagePack languagePack = new LanguagePack();

        // Create summary object
        LanguagePackSummary summary = new LanguagePackSummary();
        summary.setLocaleCode(localeCode);
        languagePack.setSummary(summary);

        // Set up map and list
        Map<LocalizationFileType, LocalizationFileStatus> fileTypeToStatusMap = new HashMap<LocalizationFileType, LocalizationFileStatus>();
        List<LocalizationFileStatus> fileStatusList = new ArrayList<LocalizationFileStatus>();
        // One status is made for each file type, so the list always covers every
        // LocalizationFileType whether or not a file exists for it.
        for (LocalizationFileType fileType : LocalizationFileType.values()) {
            LocalizationFileStatus fileStatus = new LocalizationFileStatus(fileType);
            fileTypeToStatusMap.put(fileType, fileStatus);
            fileStatusList.add(fileStatus);
        }
        languagePack.setFileStatusList(fileStatusList);

        // Retrieve all base localization files for the given locale code
        List<LocalizationFile> existingBaseList = LocalizationStorageManager.getInstance()
                .retrieveBaseLocalizationFiles(localeCode, null, request.getStorageContext());

        // Iterate through these localization files and collate the status objects
        if (existingBaseList != null && !existingBaseList.isEmpty()) {

            for (LocalizationFile file : existingBaseList) {

                // Copy discovered summary information
                if (summary.getLocaleName() == null) {
                    summary.setLocaleName(file.getLocaleName());
                }
                if (summary.getVersion() == null) {
                    summary.setVersion(file.getFileVersion());
                }

                // Never null, because every enum value was put into the map above.
                LocalizationFileStatus fileStatus = fileTypeToStatusMap.get(file.getFileType());
                if (fileStatus.getFileName() == null) {
                    fileStatus.setFileName(file.getFileName());
                }
                // Add file to custom or otmm list based on type
                if (file.isCustom()) {
                    fileStatus.setCustomLocalizationFile(file);
                } else {
                    fileStatus.setOtmmLocalizationFile(file);
                }

            }
        }

        // Build and return task result
        TaskResult<LanguagePack> result = new TaskResult<LanguagePack>();
        result.setResultObject(languagePack);
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        super.assertParameterNotNull("localeCode", localeCode);
    }

}

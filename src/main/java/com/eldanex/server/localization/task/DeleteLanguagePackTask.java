/*
 * Deletes every localization file stored for one locale code. If the removed pack held REST API or
 * SDK message files, it then broadcasts a request for all nodes to resync their localization
 * files. The file list is read before the delete so the loop can check the removed files for those
 * two types afterwards.
 */
package com.eldanex.server.localization.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.localization.LocalizationFile;
import com.eldanex.localization.LocalizationFileType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.localization.entity.LocalizationStorageManager;

import java.util.List;

/**
 * Removes all language files for a locale code.
 *
 */
public class DeleteLanguagePackTask extends BaseLocalizationStateChangeTask<Void> {

    private String localeCode;

    /**
     * Sole constructor
     * @param localeCode the locale  code to remove (can't be null)
     */
    public DeleteLanguagePackTask(String localeCode) {
        this.localeCode = localeCode;
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        //retrieve language pack
        List<LocalizationFile> localizationFileList = LocalizationStorageManager.getInstance().retrieveBaseLocalizationFiles(localeCode, null, request.getStorageContext());

        //delete it
        LocalizationStorageManager.getInstance().deleteLanguagePack(localeCode, request.getStorageContext());

        //Notify nodes to synchronize configuration if needed
        boolean needSync = false;
        // The list was fetched before deleteLanguagePack ran, so it still describes the files that
        // were removed, and scanning it decides whether other nodes need to refresh.
        for (LocalizationFile localizationFile : localizationFileList) {
            if(localizationFile.getFileType().equals(LocalizationFileType.RESTAPI_MESSAGES)
                    || localizationFile.getFileType().equals(LocalizationFileType.SDK_MESSAGES)) {
                needSync = true;
                // One matching file is enough to send the single broadcast, so the scan stops at
                // the first hit; a pack with neither message type sends no message.
                break;
            }
        }
        if(needSync == true)
            notifyNodesToSyncLocalizationFiles(session);

        return new TaskResult<Void>();
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("localeCode", localeCode);
    }



}

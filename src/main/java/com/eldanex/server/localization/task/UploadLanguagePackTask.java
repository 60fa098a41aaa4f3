/*
 * Uploads a batch of localization files and optional notification messages, merging them into
 * stored localization file entities. executeTask first passes the notification messages to a
 * separate task. It then groups all stored entities by locale code and file type, and for each
 * uploaded file either swaps it into an existing entity with the same custom flag or queues it as
 * new. Updated entities and new files are saved in separate calls, and new files get a display
 * locale name first. Every locale code seen is then added to the supported-locales setting, and
 * nodes are told to resync when REST API or SDK message files were included.
 */
package com.eldanex.server.localization.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.localization.LocalizationFile;
import com.eldanex.localization.LocalizationFileType;
import com.eldanex.notifications.OtmmNotificationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.localization.entity.LocalizationFileEntity;
import com.eldanex.server.localization.entity.LocalizationStorageManager;
import com.eldanex.server.localization.util.LocalizationUtils;
import com.eldanex.server.notifications.task.UploadLanguagePackNotificationMessagesTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Returns no value; its only state is the two lists given to the constructor, which both
 * validation and execution read.
 */
public class UploadLanguagePackTask extends BaseLocalizationStateChangeTask<Void> {

    /**
     * Must be non-empty, with locale code, type, name and contents set on each entry; executeTask
     * changes these objects in place (version, enabled flag, updater, date, locale name).
     */
    private List<LocalizationFile> localizationFileList;
    /**
     * When null or empty, the notification step is skipped; otherwise their locale codes also feed
     * the supported-locales update.
     */
    private List<OtmmNotificationMessage> notificationMessageList;

    /**
     * Constructs a new upload localization file list task instance.
     * 
     * @param localizationFileList
     *            The list of localization files to upload to the otmm system.
     * @param notificationMessageList
     *            The notification messages to upload, may be null or empty.
     */
    public UploadLanguagePackTask(List<LocalizationFile> localizationFileList, List<OtmmNotificationMessage> notificationMessageList) {
        this.localizationFileList = localizationFileList;
        this.notificationMessageList = notificationMessageList;
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Gathers locale codes from both notification messages and files, so the supported-locales
        // setting is extended once at the end.
        Set<String> localeCodeSet = new HashSet<String>();
        if (notificationMessageList != null && !notificationMessageList.isEmpty()) {
            for (OtmmNotificationMessage notificationMessage : notificationMessageList) {
                localeCodeSet.add(notificationMessage.getLocale());
            }     
            // Runs as a nested task with the same request and session, before any localization
            // file is stored.
            UploadLanguagePackNotificationMessagesTask notificationTask = new UploadLanguagePackNotificationMessagesTask(notificationMessageList);
            notificationTask.execute(request, session);
        }
        List<LocalizationFile> newFileList = new ArrayList<LocalizationFile>();
        List<LocalizationFileEntity> updatedFileEntityList = new ArrayList<LocalizationFileEntity>();
        // Index of stored entities as locale code -> file type -> entities; for example, a custom
        // and a non-custom 'fr_FR' entity of one type share one list.
        Map<String, Map<LocalizationFileType, List<LocalizationFileEntity>>> existingEntityMap = new HashMap<String, Map<LocalizationFileType, List<LocalizationFileEntity>>>();
        List<LocalizationFileEntity> existingList = LocalizationStorageManager.getInstance().retrieveAllLocalizationFileEntities(request.getStorageContext());
        if (existingList != null) {
            for (LocalizationFileEntity entity: existingList) {
                Map<LocalizationFileType, List<LocalizationFileEntity>> subMap = existingEntityMap.get(entity.getLocaleCode());
                if (subMap == null) {
                    subMap = new HashMap<LocalizationFileType, List<LocalizationFileEntity>>();
                }
                List<LocalizationFileEntity> subList = subMap.get(entity.getFileType());
                if (subList == null) {
                    subList = new ArrayList<LocalizationFileEntity>();
                }
                subList.add(entity);
                // Both puts are needed because a freshly created inner map or list is not yet
                // linked into the outer structure.
                subMap.put(entity.getFileType(), subList);
                existingEntityMap.put(entity.getLocaleCode(), subMap);
            }
        }
        // Set when any uploaded file is a REST API or SDK messages file; other file types do not
        // trigger a node resync.
        boolean needSync = false;
        for (LocalizationFile localizationFile: this.localizationFileList) {
            localeCodeSet.add(localizationFile.getLocaleCode());
            if (localizationFile.getFileType().equals(LocalizationFileType.RESTAPI_MESSAGES) 
                    || localizationFile.getFileType().equals(LocalizationFileType.SDK_MESSAGES) ) {
                needSync = true;
            }
            // Custom files lose their file version, while non-custom files are forced to enabled.
            if (localizationFile.isCustom())
            {
                localizationFile.setFileVersion(null);
            }
            else
            {
                localizationFile.setEnabled(true);
            }
            // Each file is stamped with the uploading user and the current time, whether it ends
            // up as an update or an insert.
            localizationFile.setUpdaterId(session.getUserId());
            localizationFile.setUpdateDate(Calendar.getInstance().getTime());
            boolean foundMatch = false;
            Map<LocalizationFileType, List<LocalizationFileEntity>> subMap = existingEntityMap.get(localizationFile.getLocaleCode());
            if (subMap != null) {
                List<LocalizationFileEntity> subList = 
                    subMap.get(localizationFile.getFileType());
                if (subList != null) {
                    for (LocalizationFileEntity existingEntity: subList) {
                        // A stored entity matches only on equal locale code, file type and custom
                        // flag. The first match takes the new file and keeps its stored locale
                        // name, so populateLocaleName never sees that file.
                        if (existingEntity.isCustom() == localizationFile.isCustom()) {
                            // Reuse the locale name of the existing file
                            localizationFile.setLocaleName(existingEntity.getLocalizationFile().getLocaleName());
                            existingEntity.setLocalizationFile(localizationFile);
                            updatedFileEntityList.add(existingEntity);
                            foundMatch = true;
                            break;
                        }
                    }
                }
            }
            // Without a match the file is stored as new; for example, a custom 'de_DE' file is new
            // when only a non-custom one of that type exists.
            if (foundMatch == false) {
                newFileList.add(localizationFile);
            }
        }
        // Updates and inserts are separate storage calls, and each is skipped when its list is
        // empty.
        if (!updatedFileEntityList.isEmpty()) {
            LocalizationStorageManager.getInstance().updateLocalizationFileEntities(updatedFileEntityList, request.getStorageContext());
        }
        if (!newFileList.isEmpty()) {
            // New files have no stored entity to copy a name from, so names are derived here. An
            // invalid locale code throws at this point, after the updates above were already sent
            // to storage.
            populateLocaleName(newFileList);
            LocalizationStorageManager.getInstance().addLocalizationFiles(newFileList, request.getStorageContext());
        }
        // Update the supported locale system setting
        LocalizationUtils.updatedSupportedLocalesConfigSetting(localeCodeSet, request, session);
        // The resync notice comes last, after the storage and setting changes.
        if (needSync) {
            notifyNodesToSyncLocalizationFiles(session);
        }
        return new TaskResult<Void>();
    }

    /**
     * Validates the parameters for the upload localization file list task.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Verify that the localization file list and its children are valid.
        super.assertListNotEmpty("localizationFileList", localizationFileList);
        // These are null checks only; locale code validity is checked later, and only for new
        // files, in populateLocaleName.
        for (LocalizationFile localizationFile : localizationFileList) {
            super.assertParameterNotNull("localizationFile", localizationFile);
            super.assertParameterNotNull("localizationFile.localeCode", localizationFile.getLocaleCode());
            super.assertParameterNotNull("localizationFile.fileType", localizationFile.getFileType());
            super.assertParameterNotNull("localizationFile.fileName", localizationFile.getFileName());
            super.assertParameterNotNull("localizationFile.fileContents", localizationFile.getFileContents());
        }
    }

    /**
     * Populates the locale name in each localization file created by this task, using the display name
     * of the locale for its locale code.
     * 
     * @param newFileList the localization files being created
     * @throws BaseTeamsException thrown if a locale code is not valid
     */
    private void populateLocaleName(List<LocalizationFile> newFileList) throws BaseTeamsException {
        // Caches one display name per locale code, so each distinct code is validated once; three
        // 'fr_FR' files cause a single validateLocaleCode call.
        Map<String, String> localeCodeNameMap = new HashMap<String, String>();
        for (LocalizationFile localizationFile: newFileList) {
            String localeCode = localizationFile.getLocaleCode();
            String localeName = localeCodeNameMap.get(localeCode);
            if (localeName == null) {
                Locale localeObj = LocalizationUtils.validateLocaleCode(localeCode);
                // getDisplayName() uses the JVM's default display locale, so the stored name
                // depends on the server's language settings.
                localeName = localeObj.getDisplayName();
                localeCodeNameMap.put(localeCode, localeName);
            }
            localizationFile.setLocaleName(localeName);
        }
    }
}

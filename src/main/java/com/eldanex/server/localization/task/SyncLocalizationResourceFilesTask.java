package com.eldanex.server.localization.task;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.localization.LocalizationFile;
import com.eldanex.localization.LocalizationFileStatus;
import com.eldanex.localization.LocalizationFileType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.localization.entity.LocalizationStorageManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Brings the message resource files on disk in line with the database: writes missing or stale
 * ones, and deletes any whose locale has no enabled file. REST API files are synced first, then
 * SDK files.
 */
public class SyncLocalizationResourceFilesTask extends TeamsTask<Void> {

    private static Log log = LogFactory.getLog(SyncLocalizationResourceFilesTask.class);

    // This is the sub-directory off the teams home where the REST API message resources
    // files live
    private static final String RESTAPI_SUBDIR = "/data/i18n/restapi";
    private static final String RESTAPI_BASENAME = "RestApiMessageResources_";

    // This is the sub-directory off the teams home where the SDK message resources files live
    private static final String SDK_SUBDIR = "/data/i18n";
    private static final String SDK_BASENAME = "MessageResources_";

    /**
     * "?*" requires at least one character between the base name and ".properties", so a bare
     * MessageResources_.properties is never matched.
     */
    private static final String WILDCARD_PATTERN = "?*";
    private static final String PROPERTIES_EXT = ".properties";

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // Nothing to validate
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>>SyncLocalizationResourceFilesTask");

        // First we get a list of localization files of type RESTAPI_MESSAGES from the DB
        // The return from this is map of <locale_code, LocalizationFileStatus>
        // The LocalizationFileStatus object will only contain entries for available file types
        Map<String, LocalizationFileStatus> localeCodeToLocalizationFilesMap =
                buildLocaleCodeToFilesMap(LocalizationFileType.RESTAPI_MESSAGES, request);

        // Now we get a list of physical RestApiMessageResources_*.properties files (all files are placed off same dir)
        // The return from this is map of <locale_code, file>
        File fileDir = getFileDirectory(RESTAPI_SUBDIR);
        // Must be built after the directory check, since getFileDirectory throws when the
        // directory is missing and then nothing is synced or deleted.
        Map<String, File> localeCodeToPhysicalFileMap = buildLocaleCodeToPhysicalFileMap(fileDir, RESTAPI_BASENAME);

        // Now that we have both sets of data, we compare and add/update/delete physical OTMM rest message resource files to disk
        syncFilesToDisk(localeCodeToLocalizationFilesMap, fileDir, localeCodeToPhysicalFileMap, request);

        // Do the whole thing over for the SDK runtime localization files
        localeCodeToLocalizationFilesMap = buildLocaleCodeToFilesMap(LocalizationFileType.SDK_MESSAGES, request);

        // SDK files live in the parent of the REST API directory; the different base name keeps
        // RestApiMessageResources_ files from matching the SDK filter.
        fileDir = getFileDirectory(SDK_SUBDIR);
        localeCodeToPhysicalFileMap = buildLocaleCodeToPhysicalFileMap(fileDir, SDK_BASENAME);
        syncFilesToDisk(localeCodeToLocalizationFilesMap, fileDir, localeCodeToPhysicalFileMap, request);

        log.trace("<<<SyncLocalizationResourceFilesTask");

        return new TaskResult<Void>();
    }

    /**
     * Throws rather than creating the directory, so a missing directory aborts the whole sync.
     */
    private File getFileDirectory(String subdir) throws BaseTeamsException {
        String dirStr = SystemProperty.getTeamsHome() + subdir;

        // Ensure / is used throughout the path
        dirStr = dirStr.replace("\\", "/");
        File dir = new File(dirStr);
        if (dir.exists() && dir.isDirectory()) {
            return dir;
        } else {
            throw new BaseTeamsException("message.error.localization.dir.not-found",
                    "Localization file directory " + dirStr + " not found");
        }
    }

    /**
     * Groups the database rows by locale, with at most one custom and one standard file per
     * locale; if two rows of the same kind share a locale, the later one wins.
     */
    private Map<String, LocalizationFileStatus> buildLocaleCodeToFilesMap(LocalizationFileType fileType, TaskRequest request)
            throws BaseTeamsException {
        Map<String, LocalizationFileStatus> localeCodeToFilesMap = new HashMap<String, LocalizationFileStatus>();

        // Now we get a list of just the available localization files of the specified fileType
        List<LocalizationFile> localizationFileList =
                LocalizationStorageManager.getInstance()
                        .retrieveBaseLocalizationFiles(null, fileType, request.getStorageContext());

        for (LocalizationFile localizationFile : localizationFileList) {
            LocalizationFileStatus fileStatus = localeCodeToFilesMap.get(localizationFile.getLocaleCode());
            // The filename is taken from the first row seen for a locale, whether custom or
            // standard.
            if (fileStatus == null) {
                fileStatus = new LocalizationFileStatus(fileType);

                // Capture the filename
                fileStatus.setFileName(localizationFile.getFileName());
            }

            // Save the file into the proper attribute for the status depending on whether its custom or not
            if (localizationFile.isCustom()) {
                fileStatus.setCustomLocalizationFile(localizationFile);
            } else {
                fileStatus.setOtmmLocalizationFile(localizationFile);
            }

            localeCodeToFilesMap.put(localizationFile.getLocaleCode(), fileStatus);
        }

        return localeCodeToFilesMap;
    }

    /**
     * Keys are whatever follows the base name, e.g. MessageResources_fr_FR.properties gives
     * "fr_FR".
     */
    private Map<String, File> buildLocaleCodeToPhysicalFileMap(File fileDir, String baseFileName) {
        Map<String, File> localeCodeToPhysicalFileMap = new HashMap<String, File>();

        // Now we get a list of physical <baseFileName>*.properties files
        FileFilter fileFilter =
                new WildcardFileFilter(baseFileName + WILDCARD_PATTERN + PROPERTIES_EXT);
        File[] files = fileDir.listFiles(fileFilter);
        // listFiles returns null on an I/O error; the result is then an empty map, so nothing is
        // deleted.
        if (files != null) {
            for (File file : files) {
                String fileNameWithOutExt = FilenameUtils.removeExtension(file.getName());

                // Determine what the locale code so that it can be used to check the other map
                String localeCode = fileNameWithOutExt.replace(baseFileName, "");
                if (!StringUtils.isBlank(localeCode)) {
                    localeCodeToPhysicalFileMap.put(localeCode, file);
                }
            }
        }
        return localeCodeToPhysicalFileMap;
    }

    /**
     * Database updates and file writes are not atomic; a failed write is logged and the remaining
     * files are still processed.
     */
    private void syncFilesToDisk(
            Map<String, LocalizationFileStatus> localeCodeToLocalizationFilesMap, File fileDir,
            Map<String, File> localeCodeToPhysicalFileMap, TaskRequest request) {
        // Iterate over the database files and if there is a more recent one than the current physical file locally, then we need to sync it
        // We have to also check the Date in case an OTMM version was enabled after a custom version was disabled
        List<LocalizationFile> localizationFilesToAddUpdate = new ArrayList<LocalizationFile>();

        for (Entry<String, LocalizationFileStatus> localizationFilesEntry : localeCodeToLocalizationFilesMap
                .entrySet()) {
            String localeCode = localizationFilesEntry.getKey();
            LocalizationFileStatus fileStatus = localizationFilesEntry.getValue();

            LocalizationFile customLocFile = fileStatus.getCustomLocalizationFile();
            LocalizationFile otmmLocFile = fileStatus.getOtmmLocalizationFile();

            Date dateToCheck = null;
            LocalizationFile candidateLocFileToFlush = null;

            // Assumes every status holds at least one file; this branch dereferences otmmLocFile
            // without a null check.
            if (customLocFile == null) {
                // Only OTMM file available, its not custom so this 'has' to be enabled
                dateToCheck = otmmLocFile.getUpdateDate();
                candidateLocFileToFlush = otmmLocFile;
            } else if (otmmLocFile == null) {
                // Only custom file available, if its disabled then don't flush
                if (customLocFile.isEnabled()) {
                    dateToCheck = customLocFile.getUpdateDate();
                    candidateLocFileToFlush = customLocFile;
                }
            } else {
                // Both files are available, the most recent update date of the two is checked
                if (customLocFile.getUpdateDate().compareTo(otmmLocFile.getUpdateDate()) > 0) {
                    dateToCheck = customLocFile.getUpdateDate();
                } else {
                    dateToCheck = otmmLocFile.getUpdateDate();
                }

                // The custom file is flushed if it is enabled, otherwise the OTMM file
                if (customLocFile.isEnabled()) {
                    candidateLocFileToFlush = customLocFile;
                } else {
                    candidateLocFileToFlush = otmmLocFile;
                }
            }

            // Null only when the sole file is a disabled custom file; the locale stays in the
            // physical map and its file is deleted below.
            if (candidateLocFileToFlush != null) {
                File physicalFile = localeCodeToPhysicalFileMap.get(localeCode);

                if (physicalFile == null) {
                    // If there was no corresponding physical file we add
                    // This is an added file, this needs to be flushed to disk
                    localizationFilesToAddUpdate.add(candidateLocFileToFlush);
                } else {
                    // There was a match, but is the update date of the physical file less recent than the one retrieved from the DB, if
                    // yes, update it
                    Date physicalFileLastModified = new Date(physicalFile.lastModified());

                    if (physicalFileLastModified != null) {
                        // Check to see if the file from the database is newer than the one physically on disk
                        if (dateToCheck.compareTo(physicalFileLastModified) > 0) {
                            localizationFilesToAddUpdate.add(candidateLocFileToFlush);
                        }
                    }

                    // Either the DB file was not more recent or we added it to flush, in either case we remove it from the map because we
                    // dont want it flagged for deletion
                    localeCodeToPhysicalFileMap.remove(localeCode);
                }
            }
        }

        // At this point, any files still in the physical file map are 'extra' files that should no longer be used, so we delete them
        Collection<File> filesToDelete = localeCodeToPhysicalFileMap.values();
        // Deletion happens before writing, and only files not matched to any database locale are
        // left here, so newly written files are never deleted.
        for (File fileToDelete : filesToDelete) {
            if (!FileUtils.deleteQuietly(fileToDelete)) {
                log.error("Unable to delete obsolete message resources file : " + fileToDelete.getName());
            } else {
                log.debug("Deleted obsolete message resources file : " + fileToDelete.getName());
            }
        }

        // If there are any files identified as needing flushing, then we flush them now
        for (LocalizationFile localizationFile : localizationFilesToAddUpdate) {
            // The localizationFile object contains the locale code and file type, with that we can get a complete
            // LocalizationFile object from the DB
            File newFile = new File(fileDir, localizationFile.getFileName());
            try {
                LocalizationFile fullLocFile =
                        LocalizationStorageManager.getInstance().retrieveLocalizationFile(
                                localizationFile.getLocaleCode(), localizationFile.getFileType(),
                                localizationFile.isCustom(), request.getStorageContext());

                // This check prevents a NPE in case the file is no longer found in the DB
                if (fullLocFile != null) {
                    // Overwrites the whole file as UTF-8; false means the contents replace the
                    // file rather than being appended.
                    FileUtils.writeStringToFile(newFile, fullLocFile.getFileContents(),
                            StandardCharsets.UTF_8, false);
                } else {
                    log.warn("Localization file " + localizationFile.getFileName()
                            + " no longer found");
                }

            } catch (IOException | BaseTeamsException e) {
                log.error(
                        "Unable to write to localization file " + localizationFile.getFileName()
                                + " to disk", e);
            }
        }
    }
}

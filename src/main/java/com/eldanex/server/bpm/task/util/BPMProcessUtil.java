package com.eldanex.server.bpm.task.util;

import com.eldanex.bpm.ProcessDetails;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.context.AssetListProcessContext;
import com.eldanex.bpm.context.ExportJobProcessContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.export.ExportRequest;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.manageddirectory.task.IsManagedDirectoryDownloadableTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;
import com.eldanex.transfer.TransferSchemeFileItem;
import com.eldanex.transformer.TransformerArguments;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Some common utility methods that can be leveraged across all BPM Tasks.
 */
public class BPMProcessUtil {
    /** Log used for this class */
    private static final Log log = LogFactory.getLog(BPMProcessUtil.class);

    /**
     * Loads the ProcessDetails metadata which provides convenience access to
     * such information as content file pointers, webapps download urls, ...
     * 
     * @param processInstance
     *            uninitialized process instance.
     * @param request
     *            belonging to the current "task" request.
     * @param session
     *            the current user session.
     * @throws BaseTeamsException
     *             on failure to initialize the process details.
     */
    public static void loadProcessDetails(
            final ProcessInstance processInstance, final TaskRequest request,
            final SecuritySession session) throws BaseTeamsException {
        log.trace(">>loadProcessDetails()");

        // The details object is attached before anything else so that the export step below, which
        // reads it back from the process instance, finds it in place.
        final ProcessDetails details = new ProcessDetails();
        processInstance.setProcessDetails(details);

        // Export, before the download check below, which clears its URLs when not downloadable
        setExportDetailsForProcessInstance(processInstance);

        // Download URL is only set when the managed directory is downloadable
        final IsManagedDirectoryDownloadableTask isManDirDownTask = new IsManagedDirectoryDownloadableTask(
                processInstance.getId());
        // The task result is unboxed directly, so a null result object would throw here rather
        // than count as not downloadable.
        final boolean downloadable = ((Boolean) isManDirDownTask.execute(
                request, session).getResultObject()).booleanValue();
        if (!downloadable) {
            details.setDownloadUrl(null);
            details.setRelativeDownloadUrl(null);
        } else {
            // Size is only computed for downloadable directories; otherwise the export size is
            // left as the details object's own default.
            details.setExportSize(getDownloadSize(processInstance.getId(),
                    request, session));
        }

        // Asset Process
        final ProcessInstanceContext piContext = processInstance
                .getProcessInstanceContext();
        if (piContext != null) {
            // Check if this was an asset process
            @SuppressWarnings("rawtypes")
            final Class clazz = piContext.getClass();
            // isAssignableFrom also accepts subclasses of AssetListProcessContext, not only the
            // exact type.
            if ((clazz != null)
                    && AssetListProcessContext.class.isAssignableFrom(clazz)) {
                details.setAssetProcess(true);
            }
        }

        log.trace("<<loadProcessDetails()");
    }

    /**
     * Gets the size of the download. Returns Long value -1 indicates that the
     * file size could not be determined.
     * 
     * @param processInstanceId
     *            the process ID for which the download size is needed.
     * @param request
     *            request requested.
     * @param session
     *            belonging to the current session.
     * @return Long value indicating the download size. -1 indicates that the
     *         file size could not be determined.
     * @throws BaseTeamsException
     *             on failure to find the download size.
     */
    private static Long getDownloadSize(
            final ProcessInstanceId processInstanceId,
            final TaskRequest request, final SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>getDownloadSize()");

        // Stays -1 when the managed directory cannot be retrieved, as well as when no zip file is
        // found.
        Long zipFileSize = new Long(-1);
        final RetrieveManagedDirectoryTask retManagedDir = new RetrieveManagedDirectoryTask(
                processInstanceId);
        final TaskResult<ManagedDirectory> managedDirectory = retManagedDir
                .execute(request, session);
        if ((managedDirectory != null) && (managedDirectory.getResultObject() != null)) {

            // The stored path is checked for traversal before any file access in that directory.
            final File exportDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(
                    managedDirectory.getResultObject().getFullyQualifiedPath()));
        	File zipFile = null;
            String ext = null;
            // Scan for the *.zip file.
            if (exportDir.isDirectory() && exportDir.isAbsolute()) {
                // listFiles can return null on an I/O error even for a directory, and the loop
                // below does not guard against that.
                final File[] filesContained = exportDir.listFiles();
                // Only the first entry with a zip extension, compared case-insensitively, is
                // measured; listFiles gives no ordering, so with several zips the choice is
                // arbitrary.
                for (File subFile : filesContained) {
                    ext = FilenameUtils.getExtension(subFile.getName());
                    if (ext.equalsIgnoreCase("zip")) {
                    	zipFile = subFile;
                        break;
                    }
                }
            }
            if (zipFile != null) {
                zipFileSize = new Long(zipFile.length());
            } else {
                zipFileSize = new Long(-1);
            }
        }

        log.trace("<<getDownloadSize()");
        return zipFileSize;
    }

    /**
     * Sets the status and, for export processes, the download URLs, transfer
     * scheme details and export ZIP filename on the process details.
     */
    public static void setExportDetailsForProcessInstance(
            final ProcessInstance processInstance) {

        log.trace(">>setExportDetailsForProcessInstance()");

        // A null preference would be appended as the text "null" and would make webUrl.length()
        // below throw.
        final String webUrl = Preferences.getPreference("WEB_APPLICATIONS",
                "CONFIG", "WEB_APPS_BASE_URL");
        final StringBuilder sb = new StringBuilder();
        sb.append(webUrl);

        // Set export process details:
        final ProcessDetails processDetails = processInstance.getProcessDetails();
        // With no context the status, export flag and URLs are all left untouched.
        if (processInstance.getProcessInstanceContext() != null) {

            // Set the status
            final String status = processInstance.getProcessInstanceContext()
                    .getStatus();
            processDetails.setStatus(status);

            if (processInstance.getProcessInstanceContext() instanceof ExportJobProcessContext) {
                final ExportJobProcessContext exportProcessContext = (ExportJobProcessContext) processInstance
                        .getProcessInstanceContext();

                final StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(webUrl);

                // Check if this is a transfer or download by user:
                urlBuilder
                        .append("/content/GetMultiAssetContent.do?ProcessId=");
                urlBuilder.append(processInstance.getId().getId());
                if (exportProcessContext.getExportTransferSchemeName() != null) {
                    // HTTP exports are downloaded by the user, so only other schemes carry a file
                    // pointer and per-file transfer items.
                    if (!exportProcessContext.getExportTransferSchemeName()
                            .equals("HTTP")) {
                        processDetails
                                .setTransferSchemeFilePointer(exportProcessContext
                                        .getExportTransferSchemeFilePointer());
                        processDetails
                                .setTransferFileItems(getTransferSchemeFileList(exportProcessContext
                                        .getExportTransferSchemeFilePointer()));
                    }
                    processDetails
                            .setTransferSchemeName(exportProcessContext
                                    .getExportTransferSchemeName());
                }
                processDetails.setDownloadUrl(urlBuilder.toString());
                // Removing the base URL prefix leaves the relative form, e.g.
                // "/content/GetMultiAssetContent.do?ProcessId=42".
                urlBuilder.delete(0, webUrl.length());

                processDetails.setRelativeDownloadUrl(urlBuilder.toString());
                processDetails
                        .setExportZipFilename(getExportZipFilename(exportProcessContext));
                processDetails.setExport(true);
            } else {
                processDetails.setExport(false);
            }
        }

        log.trace("<<setExportDetailsForProcessInstance()");
    }

    /**
     * Method that reads set of filenames that was transferred using transfer
     * schemes and return in a list of TransferSchemeFileItem.
     */
    private static List<TransferSchemeFileItem> getTransferSchemeFileList(
            final String transferSchemeFileIds) {
        log.trace(">>getTransferSchemeFileList()");

        List<TransferSchemeFileItem> fileList = null;
        if (StringUtils.isNotBlank(transferSchemeFileIds)) {
            // The pointer is read as "key=<list>", where the list is wrapped in one delimiter
            // character on each side and the surrounding characters are stripped below. Everything
            // after a second '=' is dropped.
            final String[] parts = transferSchemeFileIds.split("=");
            if (parts != null && parts.length > 1) {
                // A value after '=' that is empty throws here, because substring(1, 0) is out of
                // range.
                final String fileIdsString = parts[1].substring(1,
                        parts[1].length() - 1);
                // Entries are separated by ":::" and fields by "::", e.g. "dir::id::name". Entries
                // with fewer than three fields are skipped, and blank fields become null.
                final String[] fileIds = fileIdsString.split(":::");
                if (fileIds != null && fileIds.length > 0) {
                    fileList = new ArrayList<TransferSchemeFileItem>();
                    String[] fileIdDescriptors = null;
                    for (String fileId : fileIds) {
                        fileIdDescriptors = fileId.split("::");
                        if (fileIdDescriptors != null
                                && fileIdDescriptors.length > 2) {
                            TransferSchemeFileItem file = new TransferSchemeFileItem();
                            file.setSchemeDirectory(StringUtils
                                    .isNotBlank(fileIdDescriptors[0]) ? fileIdDescriptors[0]
                                    : null);
                            file.setSchemeFileId(StringUtils
                                    .isNotBlank(fileIdDescriptors[1]) ? fileIdDescriptors[1]
                                    : null);
                            file.setSchemeFileName(StringUtils
                                    .isNotBlank(fileIdDescriptors[2]) ? fileIdDescriptors[2]
                                    : null);
                            file.setTransferStatus(null);
                            fileList.add(file);
                        }
                    }
                }
            }
        }
        log.trace("<<getTransferSchemeFileList()");

        // Returns null, not an empty list, when the pointer is blank or has no '='.
        return fileList;
    }

    /**
     * Gets the export ZIP filename.
     *
     * @param ejpc
     *            the Export Job Process Context.
     * @return String containing the export ZIP filename.
     */
    private static String getExportZipFilename(
            final ExportJobProcessContext ejpc) {
        log.trace(">>getExportZipFilename()");

        String filename = null;
        final ExportRequest exportRequest = ejpc.getExportRequest();
        if (exportRequest != null) {
            // The ZIP transformer id can be overridden by preference and is matched exactly
            // against each export transformer.
            final String zipTransformerId = Preferences.getPreference("UX",
                    "EXPORT", "ZIP_TRANSFORMER",
                    "ELDANEX.TRANSFORMER.ZIP COMPRESSION.DEFAULT");
            final List<TransformerArguments> transformerArgumentsList = exportRequest
                    .getExportJobTransformers();
            if (transformerArgumentsList != null) {
                for (TransformerArguments tranArg : transformerArgumentsList) {
                    if (zipTransformerId.equals(tranArg.getTransformerId()
                            .asString())) {
                        final List<String> argList = tranArg.getArguments();

                        // The filename is the second argument of the ZIP transformer
                        if (argList.size() >= 2) {
                            filename = argList.get(1);
                        }
                        break;
                    }
                }
            }
        }

        log.trace("<<getExportZipFilename()");
        return filename;
    }
}

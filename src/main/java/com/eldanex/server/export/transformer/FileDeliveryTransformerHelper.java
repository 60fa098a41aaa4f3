/*
 * Prepares an exported managed directory for download and, when configured, hands the result to a
 * non-HTTP transfer scheme. createZipFileForDownload resolves the directory, picks or creates a
 * zip inside it and packs the other files into it, returning the file to deliver.
 * checkAndPerformAlternateTransferSchemeForDownload then asks the transfer scheme manager which
 * scheme applies to that file. For any scheme other than HTTP it calls
 * performExportUsingAlternateTransferScheme, which connects, uploads the file in one session,
 * blocks until a listener reports the end, and disconnects. Results go back as entries written
 * into the caller's deliveryInfo map, and a true return means the caller should deliver over HTTP
 * instead.
 */
package com.eldanex.server.export.transformer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.ZipUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;
import com.eldanex.transfer.StatusEvent;
import com.eldanex.transfer.TransferSchemeAuthenticationFailedException;
import com.eldanex.transfer.TransferSchemeCredentials;
import com.eldanex.transfer.TransferSchemeException;
import com.eldanex.transfer.TransferSchemeFileItem;
import com.eldanex.transfer.TransferSchemeManager;
import com.eldanex.transfer.TransferSchemeStatusListener;
import com.eldanex.transfer.server.ServerTransferScheme;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless holder of static steps; the zip step is meant to run before the transfer step, which
 * takes the returned file as input.
 */
public class FileDeliveryTransformerHelper {

    private static final Log log = LogFactory.getLog(FileDeliveryTransformerHelper.class);

    /**
     * Returns the file to deliver, or null when the directory path is not an absolute directory or
     * holds no files. The directory is listed recursively, so a file named zipFileName in a
     * subdirectory also counts as the existing zip. Example: a directory holding a.txt and b.txt
     * with zipFileName "export.zip" yields a new export.zip at the directory root containing both
     * files.
     */
    public static File createZipFileForDownload(TeamsIdentifier managedDirectoryId, String zipFileName,
            ServerPluginResources serverPluginResources) throws BaseTeamsException {
        log.trace(">> createZipFileForDownload");
        File zipFile = null;
        RetrieveManagedDirectoryTask retManagedDir = new RetrieveManagedDirectoryTask(managedDirectoryId);
        // retrieve the managed directory that holds the files to export
        if (retManagedDir != null) {
            // The task runs with the plugin's storage context and security session; its result
            // object supplies the directory path.
            TaskResult<ManagedDirectory> dir = retManagedDir.execute(new TaskRequest(serverPluginResources
                    .getStorageContext()), serverPluginResources.getSecuritySession());

            // The path is passed through the traversal check before any file system access on it.
            File file = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(dir.getResultObject()
                    .getFullyQualifiedPath()));

            if (file.isDirectory() && file.isAbsolute()) {
                // get a list of all the files which need to be zipped, including the check to see if the zip already exists...
                Collection<File> filesContained = FileUtils.listFiles(file, null, true);
                // check with the certain preferences...
                if (filesContained != null) {
                    // The preference defaults to "TRUE", so a lone file is returned unchanged
                    // unless the preference is set to something other than "true" in any case.
                    String performZip = Preferences.getPreference("EXPORT", "SERVER",
                            "NO_COMPRESSION_SINGLE_FILE_EXPORT", "TRUE");
                    // if the 'perform-zip' is true and has only single file, then
                    // set that as zip file itself and dont do any further zipping...
                    if (Boolean.valueOf("true".equalsIgnoreCase(performZip)) && filesContained.size() == 1) {
                        // With exactly one file this becomes the delivered file; the loop below
                        // then skips it, leaving nothing to add, so no zip is written.
                        zipFile = filesContained.iterator().next();
                    } else {
                        // check if the items contains the zip file...
                        for (File subFile : filesContained) {
                            // Name matching ignores case, so "EXPORT.ZIP" already present is
                            // reused rather than a second zip being created.
                            if (zipFileName.equalsIgnoreCase(subFile.getName())) {
                                // found the zip, hence set it and break
                                zipFile = subFile;
                                // Stops at the first match; further files with the same name are
                                // added into the zip as ordinary content.
                                break;
                            }
                        }
                    }
                }
                // perform zipping only if there is at least one file...
                if (filesContained.size() >= 1) {
                    List<File> addingFilesToZip = new ArrayList<File>();
                    // if the Zip File is not found, then create it with the Zip name
                    if (zipFile == null) {
                        // A new zip is placed at the directory root, and its name goes through the
                        // filename traversal check so it cannot point outside that directory.
                        zipFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(dir.getResultObject()
                                .getFullyQualifiedPath()), FilenameConflictUtils
                                .validateFilenameForPathTraversal(zipFileName));
                        log.debug("Zip file is not found and hence it is created as " + zipFile.getAbsolutePath()
                                + " zipFileName : " + zipFileName + " " + zipFile.exists() + " " + zipFile.isFile());
                    } else {
                        log.debug("Zip file is found as " + zipFile.getAbsolutePath());
                    }

                    // all the remaining files except the zip itself need to be added to the zip file
                    for (File subFile : filesContained) {
                        // File.equals compares paths, so only the chosen zip itself is excluded;
                        // every other listed file, at any depth, is added.
                        if (!subFile.equals(zipFile)) {
                            addingFilesToZip.add(subFile);
                        }
                    }
                    boolean result = false;
                    try {
                        // Skipping an empty list leaves a reused or single file untouched and
                        // writes no empty zip.
                        if (!addingFilesToZip.isEmpty()) {
                            // A false result is only logged; the zip file is still returned and
                            // may be partial or missing.
                            result = ZipUtils.addFilesToZip(addingFilesToZip, zipFile, null, null);
                            if (!result) {
                                log.error("Adding files (" + addingFilesToZip.size() + ") into ZIP "
                                        + zipFile.getAbsolutePath()
                                        + ", result is false, hence it may not contain all items...");
                            }
                        }
                    } catch (IOException ioe) {
                        // A failed zip step fails the delivery instead of handing on a partial or
                        // missing zip file.
                        log.error("Adding files (" + addingFilesToZip.size() + ") into ZIP " + zipFile.getAbsolutePath()
                                + " is failed, hence it may not contain all items...");
                        throw new BaseTeamsException("message.error.transformer.failed",
                                "Unable to add files into ZIP " + zipFile.getAbsolutePath() + ": " + ioe, ioe);
                    }
                }
            }
            log.trace("<< createZipFileForDownload");
        }
        return zipFile;
    }

    /**
     * Returns nothing; its only effects are the entries that the alternate transfer writes into
     * deliveryInfo. When the scheme is HTTP or the alternate transfer falls back, deliveryInfo is
     * left unchanged and the caller's HTTP path applies.
     */
    public static void checkAndPerformAlternateTransferSchemeForDownload(File zipFile,
            Map<String, String> deliveryInfo, Map<Integer, String> valueMap, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">> checkAndPerformAlternateTransferSchemeForDownload");
        boolean useDefault = true;
        // check to see if alternate transfer scheme is used.
        Map<Object, Object> transferInfo = gatherTransferInfo(zipFile, session);
        // The returned array carries the scheme name at index 0 and, for non-HTTP schemes,
        // credential parts at indexes 1 to 3 that are read later.
        String[] transferSchemeInfo = TransferSchemeManager.getInstance().getTransferSchemeInfo(transferInfo);
        String transferSchemeToUse = transferSchemeInfo[0];
        if (!transferSchemeToUse.equals("HTTP")) {
            log.debug("Alternate transfer scheme is configured and being used for download.");
            // Called with isEmailDownload false, so no recipient or expiry data is sent and no
            // staged URLs are recorded.
            boolean fallback = performExportUsingAlternateTransferScheme(transferSchemeInfo, zipFile, false,
                    deliveryInfo, valueMap, session);
            // If transfer fails, then we use the default transfer mechanism
            if (!fallback) {
                useDefault = false;
            }
        }
        // useDefault only selects the log message; the HTTP transfer itself is not started here.
        if (useDefault) {
            log.debug("Using default transfer scheme (HTTP) for export.");
        }
        log.trace("<< checkAndPerformAlternateTransferSchemeForDownload");
    }

    /**
     * Builds the request data the scheme manager uses to choose a scheme for this single file.
     */
    private static Map<Object, Object> gatherTransferInfo(File zipFile, SecuritySession securitySession) {
        Map<Object, Object> transferInfo = new HashMap<Object, Object>();
        // size of zip file
        long fileSize = zipFile.length();
        String userLoginName = securitySession.getLoginName();
        String userDomainName = securitySession.getDomainName();
        String otmmSSOTicket = securitySession.getOtdsValidatedOTMMTicket();

        // The count is fixed at 1 because exactly one file, the zip, is transferred.
        transferInfo.put("NUMBER_OF_FILES_FOR_TRANSFER", 1);
        // File.length returns 0 for a missing file, so a zip that was never written reports zero
        // size.
        transferInfo.put("TOTAL_TRANSFER_SIZE", fileSize);
        transferInfo.put("USER_ID", userLoginName);
        transferInfo.put("DOMAIN", userDomainName);
        transferInfo.put("OTMM_SSO_TICKET", otmmSSOTicket);
        return transferInfo;
    }

    /**
     * Returns true when the caller must fall back to HTTP: a non-DONE final status, an interrupted
     * wait or any Throwable during connect, session setup, upload or result reading. Only on a
     * false return are TRANSFER_SCHEME, TRANSFER_SCHEME_FILE_POINTER and, for email downloads,
     * SHARE_ASSET_EMAIL_URL put into deliveryInfo, so that map must accept puts.
     */
    public static boolean performExportUsingAlternateTransferScheme(String[] transferSchemeInfo, File zipFile,
            boolean isEmailDownload, Map<String, String> deliveryInfo, Map<Integer, String> valueMap,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">> performExportUsingAlternateTransferScheme");
        boolean fallback = false;
        StringBuilder sb = null;
        StringBuilder emailURL = null;
        String message = null;
        ServerTransferScheme serverTransferScheme = null;
        String transferSchemeToUse = transferSchemeInfo[0];
        try {
            // Reading indexes 1 to 3 inside the try means a too-short array ends in the Throwable
            // branch and a fallback rather than escaping.
            TransferSchemeCredentials credentials = new TransferSchemeCredentials(transferSchemeInfo[1],
                    transferSchemeInfo[2], transferSchemeInfo[3]);
            serverTransferScheme = TransferSchemeManager.getInstance().getServerTransferScheme(transferSchemeToUse);
            // if no exception to this point that we can set and start our process...
            serverTransferScheme.setTransferSchemeCredentials(credentials);
            // Connect comes after the credentials are set; from here on the finally block
            // disconnects whatever the outcome.
            serverTransferScheme.connect();

            String transferSessionId = null;
            if (isEmailDownload) {
                Map<String, String> contextData = new HashMap<String, String>();
                contextData.put("EMAIL_DOWNLOAD", "Y");
                // Recipient addresses come from the value map entry under key 4, and the expiry
                // count from deliveryInfo.
                contextData.put("RECIPIENT_EMAIL_ADDRESSES", valueMap.get(4));
                contextData.put("NO_OF_DAYS_TO_EXPIRE", deliveryInfo.get("NO_OF_DAYS_TO_EXPIRE"));
                transferSessionId = serverTransferScheme.createSession(contextData);
            } else {
                transferSessionId = serverTransferScheme.createSession(null);
            }
            List<TransferSchemeFileItem> fileItemList = createTransferSchemeFileItemList(new File[] { zipFile });

            // add the items
            serverTransferScheme.addTransferSchemeFileItemList(fileItemList, transferSessionId);

            // create status listener
            final StatusHolder statusHolder = new StatusHolder();
            // The listener and this method share statusHolder: the listener raises its flag and
            // this method polls it.
            TransferSchemeListener listener = new TransferSchemeListener(statusHolder);

            // The listener is registered before startTransfer so that no DONE or FAILED event sent
            // after the start is missed.
            serverTransferScheme.setTransferSchemeStatusListener(listener);

            // we will make this blocking...
            serverTransferScheme.startTransfer(transferSessionId);
            // The caller blocks here until the listener reports DONE or FAILED, checking every 5
            // seconds. There is no timeout, and an interrupt ends the wait and leads to a fallback.
            while (!statusHolder.getStatus()) {
                try {
                    // Each poll sleeps 5000 ms, so completion is noticed up to five seconds late.
                    Thread.currentThread().sleep(5000);
                } catch (InterruptedException ie) {
                    log.error("", ie);
                    // Restoring the interrupt flag lets callers see the interrupt; the final
                    // status is then usually not DONE, which leads to a fallback.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // get the final results
            if (listener.getFinalStatus() == StatusEvent.TRANSFER_STATUS.DONE) {
                // results
                List<TransferSchemeFileItem> transferSchemeFileItemList = serverTransferScheme
                        .getTransferSchemeFileItems(transferSessionId);
                // save string
                sb = new StringBuilder("TransferSchemeFileIds=[");
                // The pointer format is "TransferSchemeFileIds=[dir::id::name:::dir::id::name]".
                // For items (d1, f1, a.zip) and (d2, f2, b.zip) it becomes
                // "TransferSchemeFileIds=[d1::f1::a.zip:::d2::f2::b.zip]".
                String transferSchemeFileId = null;
                String transferSchemeDirectory = null;
                // ignore for HTTP transfer scheme.
                if (!serverTransferScheme.getSchemeName().equals("HTTP")) {
                    for (TransferSchemeFileItem transferSchemeFileItem : transferSchemeFileItemList) {
                        transferSchemeFileId = transferSchemeFileItem.getSchemeFileId();
                        transferSchemeDirectory = transferSchemeFileItem.getSchemeDirectory();
                        sb.append(transferSchemeDirectory).append("::").append(transferSchemeFileId).append("::")
                                .append(transferSchemeFileItem.getSchemeFileName()).append(":::");
                    }
                    if (transferSchemeFileItemList.size() > 0) {
                        // Removes the three-character ":::" separator left after the last item
                        // before closing the bracket.
                        sb.delete(sb.length() - 3, sb.length());
                        sb.append(']');
                    } else {
                        sb.append(']');
                    }
                } else {
                    // An HTTP scheme gets an empty list, "TransferSchemeFileIds=[]".
                    sb.append(']');
                }

                if (isEmailDownload) {
                    emailURL = new StringBuilder();
                    // Each staged URL is followed by a newline, so the stored text ends with one.
                    List<String> urls = serverTransferScheme.getStagedURLs(transferSessionId);
                    for (String url : urls) {
                        emailURL.append(url);
                        emailURL.append("\n");
                    }
                }
            } else {
                // A FAILED status, or a null one after an interrupted wait, both count as failure.
                fallback = true;
            }
        } catch (TransferSchemeAuthenticationFailedException tsae) {
            fallback = true;
            message = String
                    .format(
                            "Authentication failed for otmm user %s@%s to transfer scheme %s. Suggesting default transfer scheme for use.",
                            session.getLoginName(), session.getDomainName(), transferSchemeInfo[0]);
            // Logged at info level because authentication failure is an expected reason to fall
            // back, not an error that stops delivery.
            log.info(message, tsae);
        } catch (TransferSchemeException tse) {
            fallback = true;
            log.info(tse.getMessage(), tse);
        } catch (Throwable t) {
            fallback = true;
            log.info(t.getMessage(), t);
        } finally { // to disconnect.
            if (serverTransferScheme != null) {
                try {
                    // A disconnect error is only logged and does not change the fallback result.
                    serverTransferScheme.disconnect();
                } catch (Throwable th) {
                    log.warn("unable to disconnect transfer scheme: " + serverTransferScheme.getSchemeName());
                }
            }
        }
        if (!fallback) {
            // sb is non-null here because fallback stays false only on the DONE branch that builds
            // it.
            deliveryInfo.put("TRANSFER_SCHEME", transferSchemeToUse);
            deliveryInfo.put("TRANSFER_SCHEME_FILE_POINTER", sb.toString());
            if (isEmailDownload)
                deliveryInfo.put("SHARE_ASSET_EMAIL_URL", emailURL.toString());
        }
        log.trace("<< performExportUsingAlternateTransferScheme");
        return fallback;
    }

    /**
     * Wraps each local file as an upload item that keeps its own name and sits in the scheme's
     * root directory, given as an empty directory string.
     */
    private static List<TransferSchemeFileItem> createTransferSchemeFileItemList(File[] downloadFiles) {
        List<TransferSchemeFileItem> fileItemList = new ArrayList<TransferSchemeFileItem>();
        for (File uploadFile : downloadFiles) {
            TransferSchemeFileItem uploadFileItem = new TransferSchemeFileItem();
            uploadFileItem.setLocalFile(uploadFile.getAbsoluteFile());
            uploadFileItem.setSchemeFileName(uploadFile.getName());
            // UPLOAD is the direction because the file moves from this server to the transfer
            // scheme.
            uploadFileItem.setTransferDirection(TransferSchemeFileItem.TRANSFER_DIRECTION.UPLOAD);
            uploadFileItem.setSchemeDirectory("");
            fileItemList.add(uploadFileItem);
        }
        return fileItemList;
    }

    /**
     * Turns status events into one final outcome; any status other than DONE or FAILED is ignored,
     * so the wait loop keeps polling.
     */
    private static class TransferSchemeListener implements TransferSchemeStatusListener {
        private StatusHolder statusHolder;
        private StatusEvent.TRANSFER_STATUS finalStatus;

        public TransferSchemeListener(StatusHolder statusHolder) {
            this.statusHolder = statusHolder;
        }

        public void statusUpdate(StatusEvent se) {
            switch (se.getTransferStatus()) {
            case DONE:
                // The final status is recorded before the flag is raised, so once the poll loop
                // sees the flag the outcome is already set.
                setFinalStatus(StatusEvent.TRANSFER_STATUS.DONE);
                statusHolder.setStatus(true);
                break;
            case FAILED:
                setFinalStatus(StatusEvent.TRANSFER_STATUS.FAILED);
                statusHolder.setStatus(true);
                break;
            default:
                break;
            }
        }

        public StatusEvent.TRANSFER_STATUS getFinalStatus() {
            return finalStatus;
        }

        public void setFinalStatus(StatusEvent.TRANSFER_STATUS finalStatus) {
            this.finalStatus = finalStatus;
        }
    }

    /**
     * Shared completion flag; both accessors are synchronized on the holder, so the listener's
     * write and the waiting thread's read use the same monitor.
     */
    private static class StatusHolder {
        private boolean status;

        public synchronized boolean getStatus() {
            return status;
        }

        public synchronized void setStatus(boolean status) {
            this.status = status;
        }
    }
}

/*
 * Runs a command-line bulk import into the asset server. main validates the options and, if a
 * target folder is given, checks that it exists; process then takes a lock file in the import
 * directory and logs in. It builds import assets either from each XML descriptor in turn or from
 * one plain file each. performImport removes links, splits the assets into batches and runs each
 * batch as an import job on a working folder, polling until the job leaves the active state, then
 * recreates the links using the new asset ids. Failed batches are reported into a failed folder,
 * queued originals are deleted, and instance fields plus static flags set by main carry this state
 * between the calls.
 */
package com.eldanex.server.tools.bulkimport;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.services.AssetImportServices;
import com.eldanex.asset.links.services.AssetLinksServices;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.bpm.ProcessDefinitionId;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.ProcessInstanceStatus;
import com.eldanex.bpm.context.ImportJobProcessContext;
import com.eldanex.bpm.context.ProcessContextFactory;
import com.eldanex.bpm.services.BusinessProcessServices;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.container.Container;
import com.eldanex.container.services.ContainerServices;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.legacy.ExportConstants;
import com.eldanex.links.Link;
import com.eldanex.links.LinkCollection;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.manageddirectory.services.ManagedDirectoryServices;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.search.services.AssetSearchServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.services.AuthenticationServices;
import com.eldanex.xml.asset.AssetXmlParser;
import com.eldanex.xml.asset.AssetXmlWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.FilenameSanitizer;

/**
 * This class is used to process all the contents Using xml file to get the
 * metadata information associated with the file and make a import job to import
 * the assets in the eldanex DAM.
 */
public class BulkImport {

    /** Constant representing Failed directory name. */
    private static final String FAILED_DIRECTORY_NAME = "failed";

    /** Constant representing Reports. */
    private static final String REPORT_DIRECTORY_NAME = "report";

    /** Logging mechanism. */
    private static final Log log = LogFactory.getLog(BulkImport.class);

    /** The name for the lock file. */
    private static final String LOCK_FILENAME = ".bulkimport.lck";

    /** The name for the report files. */
    private static final String REPORT_FILE_NAME = "FailedImportFileNames.log";
    /**
     * Validation report kept in the report subfolder: each missing file reference is appended to
     * it, and when a validating build finds none it writes "No Validation Errors". process deletes
     * it at the start of every run so each run starts a fresh report.
     */
    private static final String REPORT_FILE_NAME_DOES_NOT_EXISTS = "validatefileref.log";

    /** The _cleanup file list. */
    private Collection<ContentInfo> _cleanupFileList = new ArrayList<ContentInfo>();

    /** The copies in the working folder, each mapped to the original it was copied from. */
    private Map<File, File> _copiedFrom = new HashMap<File, File>();

    /** The the directory where the files should be imported from. */
    private File _importDirectory;

    /** Process instance ids of running imports (not populated). */
    private List<ProcessInstanceId> runningProcesses = new ArrayList<ProcessInstanceId>();
    
    /** 
     * failedAssets - Collects assets that fail and writes into a XML file  
     */
    List<Asset> failedAssets = new ArrayList<Asset>();
    
    /** 
     * failedAssetsXmls - Collect list of XMLs that represents the Assets when an import job fails
     */
    Collection<File> failedAssetsXmls = new ArrayList<File>();
    
    /** 
     * failedOriginalXmls - Collect list of original XMLs 
     */
    Collection<File> failedOriginalXmls = new ArrayList<File>();
    
    /**
     * Holds the current processing XML file. It is being used for reporting.
     */
    File processingXmlFile = null;
       
    /* Whether any import of this run has failed. */
    private static boolean isImportFailed = false;

    /** Flag indicating whether the original import folder copy should be deleted. The default value is true. */
    private static boolean isCopyToBeDeleted = true;
    
    /**
     * Set by main from the -move option before process runs; moveContent and dumpFailedImportJob
     * read this flag, not the forceMove argument, to decide between moving and copying, so a
     * caller other than main must set it too.
     */
    private static boolean forceMoveFlag = false;

    
    /**
     * Runs the bulk import for the files in the given directory.
     */
    public void process(String user, String password, String path,
            boolean isXmlImport, String profileInfo,
            Integer transactionFilesCount, boolean forceMove,
            boolean isFolderArgumentPassedIn, String containerIdString,
            boolean shouldDeleteOriginal, boolean ignore, boolean validate) throws BaseTeamsException {
        // The log line includes user, directory, mode and profile but not the password argument.
        if (log.isInfoEnabled()) {
            log.info("Processing bulk import request for user " + user
                    + " in dir " + path + " for XML ? " + isXmlImport
                    + " and with profile " + profileInfo);
        }

        // Make sure import directory is valid
        _importDirectory = new File(path);
        // Only existence is checked: if a plain file is passed, listFiles returns null,
        // collectFilesToProcess returns an empty list and the run ends at the "No files" branch
        // below.
        if (!_importDirectory.exists()) {
            log.error("Invalid directory: "
                    + _importDirectory.getAbsolutePath());
            // Thrown before the lock file or a session exists, so nothing needs undoing here.
            throw new BaseTeamsException(
                    "message.error.common.file-not-found",
                    "Invalid directory: " + _importDirectory.getAbsolutePath());
        }

        // Collect the files to work with
        Collection<File> fileList = collectFilesToProcess(_importDirectory,
                isXmlImport);
        // collectFilesToProcess never returns null; an empty list means no regular file old enough
        // was found, so no lock file is created and no login happens.
        if (fileList == null || fileList.isEmpty()) {
            // no files to process
            System.out.println("No files to process");
            log.info("No files found for processing");
            return;
        }

        // Look for & create lock file if not found
        File lockFile = new File(_importDirectory, LOCK_FILENAME);
        // A run that finds the lock returns before logging in or touching any file. Both exit
        // paths below delete the lock, but if the process dies mid-run the file stays and every
        // later run stops here until it is removed by hand.
        if (lockFile.exists()) {
            // previous job not done - return
            System.out.println("Found lock file - abandoning operation");
            log.info("Found lock file - abandoning operation");
            return;
        }

        // Remains false for the whole try block and is only set after it completes normally, so
        // the cleanup condition inside the catch block below is false there and queued originals
        // are not deleted when the run throws.
        boolean importSuccessful = false;

        // Set up session for use with AssetServices and others
        SecuritySession session = null;
        try {
            try {
                // Created before the login, so a login failure still passes through the catch
                // block that deletes the lock.
                createLockFile(lockFile);

                // Ready to go - open session
                log.debug("Logging in...");
                // This one session is used for every server call of the run and is logged out on
                // both the normal and the exceptional path.
                session = AuthenticationServices.getInstance().login(user,
                        password);

                // Look up the profile if a profile was specified
                TeamsIdentifier profileId = retrieveProfileId(profileInfo,
                        session);
                
                // remove an old validation report
                File reportdir = new File(_importDirectory, REPORT_DIRECTORY_NAME);                
                // Checked before the XML or file assets are built, so reports written during this
                // run are never deleted by this step.
                File reportFile = new File(reportdir, REPORT_FILE_NAME_DOES_NOT_EXISTS);
                // Removes last run's validation report; the folder delete only succeeds when the
                // folder is then empty, as File.delete does not remove non-empty directories.
                if(reportFile.exists()) {
                    reportFile.delete();
                    reportdir.delete();
                }
                
                // In XML mode each descriptor is imported on its own, so processingXmlFile,
                // failedAssets and the Failed_ output always refer to one XML at a time.
                if (isXmlImport) {
                    for (File xmlFile : fileList) {
                        ArrayList<File> xmlFileAsList = new ArrayList<File>();
                        xmlFileAsList.add(xmlFile);
                        
                        // performImport (batch) reads this to queue the descriptor for deletion or
                        // to mark it failed, and the report writers use it in their messages; it
                        // keeps the last XML after the loop ends.
                        processingXmlFile = new File(xmlFile.getAbsolutePath()); 
                        // With a -count value the assets of this one XML are split into batches;
                        // batches never mix assets from two descriptors.
                        performImport(xmlFileAsList, isXmlImport, profileId,
                                transactionFilesCount, forceMove,
                                isFolderArgumentPassedIn, containerIdString,
                                ignore, validate, session, shouldDeleteOriginal);
                        
                        // After bulk import of an XML file, any failed asset will be written to a new XML file.
                        if(failedAssets.size() > 0 ){
                            // Writes Failed_<name> into the import directory and records it in
                            // failedAssetsXmls; clearing the list afterwards keeps the next
                            // descriptor's output free of this one's assets.
                            writeFailedAssetsIntoXML();
                            failedAssets.clear();
                        }
                    }
                } else {
                    // Files mode passes every collected file in one call; processingXmlFile stays
                    // null, so no descriptor is queued or marked failed.
                    performImport(fileList, isXmlImport, profileId,
                            transactionFilesCount, forceMove,
                            isFolderArgumentPassedIn, containerIdString,
                            ignore, validate, session, shouldDeleteOriginal);
                }
            } catch (IOException e) {
                // Wrapped so the method only declares BaseTeamsException; the outer catch still
                // runs the full teardown before it is rethrown.
                throw new BaseTeamsException("message.error.common.filesystem-error", "I/O Error: "
                        + e, e);
            }
        } catch (Throwable e) {
            
            // After bulk import of an XML file, any failed asset will be moved back to the Failed folder. 
            if (isXmlImport && failedOriginalXmls.size() > 0) {
                // The teardown in this block mirrors the normal path after it: failed descriptors
                // move to the failed folder, Failed_ files follow, the lock is deleted and the
                // session closed before the exception is rethrown.
                moveXmlFilesToFailedDir(failedOriginalXmls);
            }
            
            // Handling the copy material here
            if (importSuccessful && isCopyToBeDeleted && !forceMove) {
                performCleanup();
            }
            
            // Move failed asset by moving the XML that represents the failed asset and moving to failed folder.
            if (failedAssetsXmls.size() > 0) {
                moveXmlFilesToFailedDir(failedAssetsXmls);
            }
            
            // Delete lock file
            if (!lockFile.delete()) {
                // File.delete also returns false when the file is already gone, so only a lock
                // that still exists is reported.
                if (lockFile.exists()) {
                    // if the file still exists, then delete did not work
                    System.out
                            .println("Unable to delete lock file at "
                                    + lockFile.getAbsolutePath()
                                    + " - please delete this file manually");
                    log.error("Unable to delete lock file at "
                            + lockFile.getAbsolutePath()
                            + " - please delete this file manually");
                }
            }
            
            // Obtained a session?
            if (session != null) {
                AuthenticationServices.getInstance().logout(session);
            }
            
            // Rethrowing a Throwable compiles here because the try block can only throw
            // BaseTeamsException or unchecked exceptions, which Java's precise rethrow accepts
            // under this method's throws clause.
            throw e;
        }
        
        // Reached only when no exception left the try block.
        importSuccessful = true;

        // Descriptors whose job failed were kept off the cleanup list, so they still exist and are
        // moved into the failed folder here.
        if (isXmlImport && failedOriginalXmls.size() > 0) {
            moveXmlFilesToFailedDir(failedOriginalXmls);
        }
        
        // Handling the copy material here
        if (importSuccessful && isCopyToBeDeleted && !forceMove) {
            // Skipped with -move, since moved files are no longer in the import directory, and
            // skipped when -nodelete without -move cleared isCopyToBeDeleted; otherwise deletes
            // whatever is still queued.
            performCleanup();
        }
        
        // Move failed asset by moving the XML that represents the failed asset and moving to failed folder.
        if (failedAssetsXmls.size() > 0) {
            // Moves the Failed_ descriptors written by writeFailedAssetsIntoXML out of the import
            // directory, so a later XML run does not collect them as input.
            moveXmlFilesToFailedDir(failedAssetsXmls);
        }

        // Delete lock file
        if (!lockFile.delete()) {
            if (lockFile.exists()) {
                // if the file still exists, then delete did not work
                System.out.println("Unable to delete lock file at "
                        + lockFile.getAbsolutePath()
                        + " - please delete this file manually");
                log.error("Unable to delete lock file at "
                        + lockFile.getAbsolutePath()
                        + " - please delete this file manually");
            }
        }

        // Obtained a session?
        if (session != null) {
            // Logged out last, after all file handling, which needs no session.
            AuthenticationServices.getInstance().logout(session);
        }
    }

    /**
     * Moves each given file into the failed subfolder of the import directory, keeping its name
     * unless a file of that name is already there. A rename that fails is only logged and the file
     * stays where it was; the mkdir result is not checked, so a missing folder shows up as these
     * warnings.
     */
    private void moveXmlFilesToFailedDir(Collection<File> fileList) {
        log.trace(">>moveXmlFilesToFailedDir()");
        File failedDir = new File(_importDirectory, FAILED_DIRECTORY_NAME);
        if(!failedDir.exists()){
            failedDir.mkdir();
        }
       
        for(File f: fileList){
            File failedFile = new File(failedDir, f.getName()); //new file       
            if (!failedFile.exists()) {
                if (!f.renameTo(failedFile)) {
                    log.warn("Failed to move XML file from "
                            + f.getAbsolutePath() + " to "
                            + failedFile.getAbsolutePath());
                }
            } else {
                // Names are collected afresh for each conflict, so files moved earlier in this
                // loop are already counted.
                Set<String> nameSet = FilenameConflictUtils.collectFilenames(failedDir);
                // The chosen name comes from FilenameConflictUtils and is unused in the folder at
                // collection time.
                String name = getUniqueName(failedFile.getName(), nameSet);
                log.info("Moving file <"+failedFile.getAbsolutePath()+">" + " is already existed and system is trying to rename it to " + name);
                failedFile = new File(failedDir, name);
                
                if (!f.renameTo(failedFile)) {
                    log.warn("Failed to move XML file from "
                            + f.getAbsolutePath() + " to "
                            + failedFile.getAbsolutePath());
                }
            }
        } // end-for
        log.trace("<<moveXmlFilesToFailedDir()");
    }
    
    /**
     * Get a unique file name. If the provided file name is already in the set, a new name is generated, 
     * added to the set, and returned.
     * <p>
     * If the file name is not already in the set, It will be added to the set and returned
     * untouched.
     * 
     * @param defaultName
     *            the default name to add to the set.
     * @param nameSet
     *            the set of unique names.
     * @return String the unique name (may be the same as defaultName if there were no conflicts)
     */
    private String getUniqueName(String defaultName, Set<String> nameSet) {
        String name = defaultName;
        if (nameSet.contains(name)) {
            // The set is mutated by the caller's reference: the new name is added below, so
            // repeated calls with the same set never hand out the same name twice.
            name = FilenameConflictUtils.generateUniqueFilename(name, nameSet); // name is changed to a unique value
            if (log.isDebugEnabled()) {
                log.debug("Name conflict found - new name is " + name);
            }
        }

        // Added in both cases, including the untouched name, so the set always reflects every name
        // handed out.
        nameSet.add(name);
        return name;
    }

    /**
     * Writes the assets gathered by dumpFailedImportJob for the current descriptor into an export
     * XML named Failed_ plus the descriptor name, or Failed_Assets.XML when no descriptor is set.
     * The file goes into the import directory and is only moved to the failed folder by process at
     * the end of the run.
     */
    private void writeFailedAssetsIntoXML() {
        String xmlFileName = null; 
        if(processingXmlFile != null){
            xmlFileName ="Failed_"+ processingXmlFile.getName();
        }else{
            xmlFileName ="Failed_Assets.XML";
        }
        File failedAssetsXML = new File(_importDirectory.getAbsoluteFile(), xmlFileName);
        try {
            List<Link> linkList = new ArrayList<Link>();
            // An empty link list is passed, so the failed-asset XML carries no links even when the
            // source descriptor had them.
            AssetXmlWriter.writeAssetXmlForExport(failedAssets, linkList, ExportConstants.EXPORT_OUTPUT_MODE.BOTH , failedAssetsXML, "No comments");
            // Only a file that was actually produced is scheduled to be moved.
            if (failedAssetsXML.isFile() && failedAssetsXML.exists()) {
                failedAssetsXmls.add(failedAssetsXML);
            }
        } catch (BaseTeamsException e) {
            // The write error is only logged; the caller still clears failedAssets, so these
            // assets are not written again.
            log.error("Error while writing failed assets [" + failedAssets.size() + "] into "+ failedAssetsXML.getName()+ ". \n"+ e.getMessage());
        }
    }

    /**
     * Deletes the file behind every queued ContentInfo (originals copied into working folders and
     * finished descriptors) and then empties the list. A delete that fails is only logged; nothing
     * is retried.
     */
    private void performCleanup() {
        log.trace(">>performCleanup()");
        for (ContentInfo contentInfo : _cleanupFileList) {
            File f = contentInfo.getFile();
            if (!f.delete()) {
                log.warn("Unable to delete file " + f.getAbsolutePath());
            } else {
                log.debug("Successfully deleted file " + f.getAbsolutePath());
            }
        }
        _cleanupFileList.clear();
        log.trace("<<performCleanup()");
    }

    /**
     * Builds the import assets, then, unless validating, strips their links, imports them whole or
     * in batches of transactionFilesCount, recreates the links, and optionally deletes queued
     * originals. In validate mode only the build step runs, which writes the validation report,
     * and no job is created.
     */
    private void performImport(Collection<File> fileList, boolean isXmlImport,
            TeamsIdentifier profileId, Integer transactionFilesCount,
            boolean forceMove, boolean isFolderArgumentPassedIn,
            String containerIdString, boolean ignore, boolean validate,
            SecuritySession session, boolean shouldDeleteOriginal) throws BaseTeamsException, IOException {
        log.trace(">>>PerformImport");
        List<ImportAsset> importAssetList = null;
        
        // Build the import asset list based on mode selection
        if (isXmlImport) {
            // May drop assets whose content is missing when ignore is set, and throws on
            // descriptor parse errors, which end the whole run.
            importAssetList = buildImportAssetsFromXml(fileList, session,
                    forceMove, ignore, validate);
        } else {
            // Builds one asset per file; missing files are reported or dropped according to
            // validate and ignore.
            importAssetList = buildImportAssetsFromFiles(fileList, forceMove,
                    ignore, validate,session);
        }
        
        // Validation stops here, so no job, working folder or cleanup happens and files stay
        // untouched.
        if (!validate) {
            // if profile id is not null, then add it to all import asset meta data
            if (profileId != null) {
                for (ImportAsset ia : importAssetList) {
                    // The same profile id is set on every asset of the list, whatever the asset
                    // came with from its descriptor.
                    ia.setMetadataProfileId(profileId);
                }
            }

            // Get rid of the links before import (this holds up the import job)
            List<LinkCollection> linkCollectionList = removeLinks(importAssetList);

            // Create the import job
            Map<String, AssetIdentifier> refToAssetIdMap = new HashMap<String, AssetIdentifier>();
            // refToAssetIdMap collects local reference to new asset id across all batches, so a
            // link between assets in different batches still resolves.
            Map<String, AssetIdentifier> refToAssetIdMapBatch = null;
            // No -count given: the whole list is one job.
            if (transactionFilesCount == null) {
                // result is null when the job could not be created or submitted, or polling never
                // read a result, and then no ids are added.
                AssetImportResult result = performImport(importAssetList,
                        session, transactionFilesCount,
                        isFolderArgumentPassedIn, containerIdString);
                if (result != null) {
                    refToAssetIdMapBatch = result.getSuccessfulAssetIdMap();
                    if (result.getSuccessfulAssetIdMap() != null) {
                        refToAssetIdMap.putAll(refToAssetIdMapBatch);
                    }
                }
            } else {
                // create a new import asset list to hold entries until it is
                // time to do the import
                List<ImportAsset> importAssetBatch = new ArrayList<ImportAsset>(
                        transactionFilesCount.intValue());

                // only import x amount at a time
                for (int i = 0; i < importAssetList.size(); i++) {
                    // Example: 25 assets with a count of 10 give batches of 10 and 10 inside the
                    // loop, and the remaining 5 are imported after it.
                    ImportAsset importAsset = importAssetList.get(i);
                    importAssetBatch.add(importAsset);

                    // importAssetBatch is the same list object passed to each job and cleared
                    // after it, so the job is finished with it before the clear.
                    if (importAssetBatch.size() >= transactionFilesCount
                            .intValue()) {

                        // Import the full batch
                        AssetImportResult result = performImport(
                                importAssetBatch, session,
                                transactionFilesCount,
                                isFolderArgumentPassedIn, containerIdString);
                        if (result != null) {
                            refToAssetIdMapBatch = result
                                    .getSuccessfulAssetIdMap();
                            if (result.getSuccessfulAssetIdMap() != null) {
                                // Merges this batch's ids; reference keys that appear in two
                                // batches keep the later id.
                                refToAssetIdMap.putAll(refToAssetIdMapBatch);
                            }
                        }
                        // batch cleared after every run
                        importAssetBatch.clear();
                    }
                }

                // cleanup for asset list smaller than flush size
                if (importAssetBatch.size() > 0) {
                    // Import the remaining partial batch
                    AssetImportResult result = performImport(importAssetBatch,
                            session, transactionFilesCount,
                            isFolderArgumentPassedIn, containerIdString);
                    // Imports the final partial batch, which exists whenever the asset count is
                    // not a multiple of the count value.
                    if (result != null) {
                        refToAssetIdMapBatch = result
                                .getSuccessfulAssetIdMap();
                        if (refToAssetIdMapBatch != null) {
                            refToAssetIdMap.putAll(refToAssetIdMapBatch);
                        }
                    }
                }
            }

            // Runs after every batch so that both ends of a link are already mapped to their new
            // asset ids.
            performLinksImport(linkCollectionList, refToAssetIdMap, session);
            
            if (shouldDeleteOriginal) {
                // In XML mode this runs once per descriptor, so originals copied for one
                // descriptor are deleted before the next descriptor is imported; the descriptor
                // itself is on the list once polling queued it.
                performCleanup();
            }
            log.trace("<<<PerformImport");
        }

    }

    /**
     * Runs one batch as an import job: creates the job, moves or copies each asset's content from
     * the import directory into a working folder named after the job id, points the job at that
     * folder, starts the import process and polls it until it is no longer active. The job's
     * result is returned; failures are reported through dumpFailedImportJob and the descriptor's
     * cleanup entry is adjusted.
     */
    private AssetImportResult performImport(List<ImportAsset> importAssetList,
            SecuritySession session, Integer transactionFilesCount,
            boolean isFolderArgumentPassedIn, String containerIdString) {
        log.trace(">>>PerformImport (batch).");
        AssetImportResult result = null;
        File newRoot = null;
        File impDirectory = null;
        try {
            // Create an import job
            log.info("Creating Job");
            // The job id created here names the working folder and is used to find the job's
            // managed directory.
            ImportJob ij = AssetImportServices.getInstance().createImportJob(session);
            ij.setImportAssetList(importAssetList);
            // Links were removed beforehand and are created by performLinksImport once all batches
            // are done.
            ij.setAllowLinkCreation(false); // Done after import

            // Safeguard the directory before we move the files
            impDirectory = new File(ij.getRootContentDirectory());
            // new File never yields null, so this only checks existence; the job's default content
            // directory is emptied before use and a failure to delete it is only logged.
            try {
                if (impDirectory != null && impDirectory.exists()) {
                    log.debug("Cleaning Directory: "
                            + impDirectory.getAbsolutePath());
                    FileUtils.deleteDirectory(impDirectory);
                }
            } catch (IOException e) {
                log.info("Unable to delete directory from import working area :"
                        + impDirectory.getAbsolutePath());
            }

            // Make the temp directory
            newRoot = new File(_importDirectory, ij.getImportJobId()
                    .getTeamsId());
            // The working folder is a subfolder of the import directory; collectFilesToProcess
            // only takes regular files, so later runs never treat it as input.
            newRoot.mkdir();

            // Move the files
            log.info("Using working directory: ");
            // moveContent only moves content whose parent folder equals this path; files in
            // subfolders or elsewhere are left where they are and used from there.
            String originalRootPath = _importDirectory.getAbsolutePath();
            log.info("Moving " + importAssetList.size()
                    + " assets to working directory:"
                    + newRoot.getAbsolutePath());
            // Reached with an empty list when no -count is set and every asset was dropped or the
            // descriptor held none; the exception is caught below, so the batch is reported failed
            // and null returned.
            if (importAssetList.size() == 0 || importAssetList.isEmpty()) {
                throw new BaseTeamsException("Import Failed",
                        "No files to Import");
            }
            // move all master and supporting content
            File file;
            for (ImportAsset importAsset : importAssetList) {
                // Assets without master content, including their supporting and rendition files,
                // are not moved at all.
                if (importAsset.getAsset() != null
                        && importAsset.getAsset().getMasterContentInfo() != null) {
                    // Move Master Content
                    moveContent(importAsset.getAsset().getMasterContentInfo(),
                            originalRootPath, newRoot, true);

                    // Move Supporting Content
                    AssetContentInfo assetContentInfo = importAsset.getAsset()
                            .getAssetContentInfo();
                    if (assetContentInfo != null) {
                        List<ContentInfo> supportingContentInfoList = assetContentInfo.getSupportingContentList();
                        if (supportingContentInfoList != null 
                                && supportingContentInfoList.size() > 0) {
                            // move supporting content and replace its pointer in importAsset.getProxyContentFilePath with its new location
                            for (ContentInfo contentInfo : supportingContentInfoList) {
                                // Get the 'old' file
                                File file1 = contentInfo.getFile();
                                // A supporting entry may carry only a path; the File is attached
                                // here so the comparison below has a file to work with.
                                if (file1 == null) {
                                    String contentPath = contentInfo.getContentPath();
                                    file1 = new File(contentPath);
                                    contentInfo.setFile(file1);
                                }

                                // Move file
                                File newFile = moveContent(contentInfo,
                                        originalRootPath, newRoot, true);
                                
                                // Found proxy mapped to this supporting file?
                                if (newFile != null && !newFile.equals(file1)) {
                                    // Adjust the asset's proxy content path
                                    String proxyContentFilePath = importAsset.getProxyContentFilePath();
                                    // Only a proxy path that equals the old file's path string
                                    // exactly is rewritten to the new location.
                                    if ((proxyContentFilePath != null) && proxyContentFilePath.equals(file1.getPath())) {
                                        importAsset.setProxyContentFilePath(newFile.getPath());
                                    }
                                }
                            }
                        }
                    }
                    
                    // Move the text content (that goes into the Asset's extracted text metadata column)
                    String textContentFilePath = importAsset.getTextContentFilePath();
                    if (textContentFilePath != null) {
                        // The ContentInfo made here is thrown away, so the new location reaches
                        // the asset only through setTextContentFilePath below; a null return means
                        // the file was not directly in the import directory and the old path
                        // stays.
                        file = moveContent(new ContentInfo(new File(textContentFilePath)), originalRootPath, newRoot, true);
                        if (file != null) {
                            importAsset.setTextContentFilePath(file.getPath());
                        }
                    }

                    // Rendition Content
                    RenditionContentInfo renditionContentInfo = importAsset.getAsset().getRenditionContent();
                    // moveContent returns at once for a null part, so missing rendition pieces
                    // need no separate checks.
                    if (renditionContentInfo != null) {
                        // MAC resource
                        moveContent(renditionContentInfo.getMacResourceContent(), originalRootPath, newRoot, true);

                        // Thumbnail
                        moveContent(renditionContentInfo.getThumbnailContent(), originalRootPath, newRoot, true);

                        // Preview
                        moveContent(renditionContentInfo.getPreviewContent(), originalRootPath, newRoot, true);
                        
                        // PDF preview
                        moveContent(renditionContentInfo.getPdfPreviewContent(), originalRootPath, newRoot, true);
                    }
                }
				else 
				{
					// The asset stays in the batch with its content untouched, and the job decides
					// its outcome.
					log.warn("Unable to move this file, as it might be metadata only asset...");
					// At this point, the 'leaving in place and letting the
					// import fail' behavior kicks in.
				}
            }

            // Set the root folder directory as the content directory after
            // moving the files
            ij.setRootContentDirectory(newRoot.getAbsolutePath());

            // If folder id has been passed in
            if (isFolderArgumentPassedIn) {
                // main sets the folder flag only after confirming the container exists, and an
                // empty id string still leaves the job without container ids.
                List<AssetIdentifier> containerIds = new ArrayList<AssetIdentifier>();

                if (containerIdString != null && !containerIdString.equals("")) {
                    containerIds.add(new AssetIdentifier(containerIdString));
                    ij.setContainerIds(containerIds);
                }
            }

            // Submit job
            log.info("Submitting import ...");
            BusinessProcessServices service = BusinessProcessServices
                    .getInstance();

            // The context carries the job to the business process started below.
            ImportJobProcessContext importJobProcessContext = (ImportJobProcessContext) ProcessContextFactory
                    .getInstance().createContext(
                            ImportJobProcessContext.class, session);
            importJobProcessContext.setImportJob(ij);
            // The process definition is looked up by the name stored in the
            // BPM/SERVER/DEFAULT_IMPORT preference.
            String importProcessName = Preferences.getPreference("BPM",
                    "SERVER", "DEFAULT_IMPORT");
            ProcessDefinitionId processDefinitionId = service
                    .retrieveProcessDefinitionByName(importProcessName,
                            importJobProcessContext, session).getId();
            
            // Fetched by job id before the process starts, then updated after it with the process
            // instance and the working folder.
            ManagedDirectory managedDirectory = ManagedDirectoryServices.getInstance()
                    .retrieveManagedDirectoryByJobId(ij.getImportJobId().asLong(), session);
            
            ProcessInstanceId processInstanceId = service.instantiateProcess(session, processDefinitionId, importJobProcessContext, true).getProcessInstanceId();
            log.info("Running Import Process Id: "+ processInstanceId);
            
            managedDirectory.getDirectoryName();
            // Links the managed directory to the running process.
            managedDirectory.setProcessInstanceId(processInstanceId);
            managedDirectory.setContentStaged(true);
            // The working folder is recorded as an absolute path, with the directory name cleared,
            // and marked as staged content with cleanup enabled.
            managedDirectory.setNamedLocation("ABSOLUTE_PATH");
            managedDirectory.setDirectoryName(null);
            managedDirectory.setContentCleanup(true);
            managedDirectory.setPathRelativeToNamedLocation(newRoot.getAbsolutePath());
            ManagedDirectoryServices.getInstance().updateManagedDirectory(managedDirectory, session);
            
            // Polls every 30 seconds, so each batch takes at least 30 seconds even if the job
            // finishes at once.
            boolean isRunning = true;
            while (isRunning) {
                // wait 30 seconds before checking again 
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    // An interrupt ends polling with an unchecked exception that passes through
                    // process's catch block, so the lock is still deleted there.
                    throw new RuntimeException(e);
                }
                ProcessInstance process = BusinessProcessServices.getInstance().retrieveProcessInstance(session, processInstanceId);
                log.info("Process Id: " + processInstanceId + " Status: " + process.getStatus());
                // Any status other than ACTIVE, not only success or ERROR, ends the loop after
                // this pass.
                if (!process.getStatus().equals(ProcessInstanceStatus.ACTIVE)) {
                    isRunning = false;
                }
                
                // ERROR only adds detail at debug level; failure handling below depends on the
                // import result, not on this status.
                if (process.getStatus().equals(ProcessInstanceStatus.ERROR)) {
                    log.info("The process is FAILED.");
                    StringBuilder sb = new StringBuilder();
                    sb.append("ImportProcess failed. Status is [");
                    if (process != null) {
                        sb.append(process.getStatus());
                    }
                    sb.append("] for processInstanceId [");
                    if (processInstanceId != null) {
                        sb.append(processInstanceId.getId());
                    }
                    sb.append("] processDefinitionId [");
                    if (processDefinitionId != null) {
                        sb.append(processDefinitionId.getProcessClassId());
                    }
                    sb.append("] for bulk import XML [");
                    if (processingXmlFile != null) {
                        sb.append(processingXmlFile.getAbsolutePath());
                    }
                    sb.append("]");

                    log.debug(sb.toString());
                }
                
                // The result is read once, on the pass that sees the process no longer active.
                if (!isRunning && process.getProcessInstanceContext() instanceof ImportJobProcessContext) {
                    ImportJobProcessContext importContext = (ImportJobProcessContext) process.getProcessInstanceContext();
                    result = importContext.getAssetImportResult();
                    // Success needs at least one returned asset id; example: 10 assets with 7 ids
                    // counts as success and none of the 10 is reported failed.
                    boolean jobSuccessfull = (result != null) && (result.getSuccessfulAssetIdMap() != null) && result.getSuccessfulAssetIdMap().size() > 0;
                    if (jobSuccessfull) {
                        log.info("Assets are imported. Process may still be running.");
                    } else {
                        // Reported as failed only when no result exists or the job is flagged
                        // failed; a result with no ids that is not flagged reports nothing.
                        boolean jobFail = (result == null || result.isJobFailed());
                        if (jobFail) {
                            log.info("Files did not Import.");
                            dumpFailedImportJob(importAssetList, newRoot);
                            // Marking the descriptor failed keeps the block below from queueing it
                            // again and makes process move it to the failed folder.
                            failedOriginalXmls.add(processingXmlFile);
                            Collection<ContentInfo> xmlInfoToRemove = new ArrayList<ContentInfo>();
                            for (ContentInfo queuedInfo : _cleanupFileList) {
                                // Entries are matched by file, so every copy queued by earlier
                                // passes or batches is removed.
                                if (queuedInfo != null && queuedInfo.getFile() != null && queuedInfo.getFile().equals(processingXmlFile)) {
                                    xmlInfoToRemove.add(queuedInfo);
                                }
                            }
                            _cleanupFileList.removeAll(xmlInfoToRemove);
                            isRunning = false;
                        }
                    }
                } // end of process
                
                // The source XML is queued for deletion on every polling pass unless its job has
                // failed, so it is added to the cleanup list once per pass. The delete loop in
                // performCleanup logs every attempt after the first as a failure. A failed XML is
                // taken off the list when an earlier batch queued it, so it can be moved into the
                // failed folder.
                if (processingXmlFile != null && !failedOriginalXmls.contains(processingXmlFile)) {
                    ContentInfo dummyInfoForXmlFile = new ContentInfo(processingXmlFile);
                    _cleanupFileList.add(dummyInfoForXmlFile);
                } else if (processingXmlFile != null) {
                    // Catches entries queued by earlier batches of the same descriptor before one
                    // of them failed.
                    Collection<ContentInfo> xmlInfoToRemove = new ArrayList<ContentInfo>();
                    for (ContentInfo queuedInfo : _cleanupFileList) {
                        if (queuedInfo != null && processingXmlFile.equals(queuedInfo.getFile())) {
                            xmlInfoToRemove.add(queuedInfo);
                        }
                    }
                    _cleanupFileList.removeAll(xmlInfoToRemove);
                }                  
            } 
            
            
        } catch (BaseTeamsException e) {
            // Job creation, submission or a missing process definition ends up here; the whole
            // batch is reported and result keeps whatever it held, usually null.
            log.error("Import Job failed.", e);
            dumpFailedImportJob(importAssetList, newRoot);
        }
        log.info("Import complete.");
        if (log.isDebugEnabled()) {
            log.debug("Import result: \n" + result);
        }
        log.trace("<<<PerformImport (batch).");
        // Null when the job could not be run or no result was read, which the callers treat as no
        // ids.
        return result;
    }

    /**
     * Reports a failed batch. On the first failure of the run it deletes any
     * FailedImportFileNames.log left by an earlier run. Each failed master file name is then
     * appended to that log, and a summary is written to the error log. Every asset is also added
     * to failedAssets for the Failed_ XML. With a forced move, each master file is moved back to
     * the import directory. Text and rendition files are moved back in either mode, supporting
     * files only with a forced move; none when the batch got no working folder.
     * Files that were moved back are also taken off the cleanup list, so they are not deleted.
     */
    private void dumpFailedImportJob(List<ImportAsset> importAssetList,
            File newRoot) {
        log.trace(">>>DumpFailedImportJob");

        // The failed folder is created on demand; a mkdir failure makes the report writes below
        // log I/O errors.
        File failedDir = new File(_importDirectory, FAILED_DIRECTORY_NAME);
        if (!failedDir.exists()) {
            failedDir.mkdir();
        }
        File failedReportFile = new File(failedDir, REPORT_FILE_NAME);

        // On the first failure of this run, delete the report left by an
        // earlier run; the failed filenames of this run are then appended.
        if (!isImportFailed) {
            // Static, so it is reset only when the JVM starts; main also reads it to exit with
            // code 5 after the run.
            isImportFailed = true;
            if (failedReportFile.exists()) {
                boolean status = failedReportFile.delete();
                if (!status) {
                    log.warn("Not able to delete the Old Report file");
                }
            }
        }

        // Log the failed records.
        if (importAssetList == null || importAssetList.size() == 0) {
            log.trace("<<<DumpFailedImportJob. Input was null or empty.");
        } else {
            StringBuilder sb = new StringBuilder("\n");
            sb.append("===================================\n");
            sb.append("= Failed Asset Import List Starts =\n");
            sb.append("===================================\n");
            // Each asset of the batch is handled, whether or not its content was moved.
            for (int i = 0; i < importAssetList.size(); i++) {
                ImportAsset importAsset = importAssetList.get(i);
                if (importAsset != null) {
                    String localRefId = importAsset.getLocalReferenceId();
                    if (localRefId == null) {
                        localRefId = "none";
                    }

                    // Get the master content file
                    Asset asset = importAsset.getAsset();
                    ContentInfo masterContentInfo = null;
                    String filePath = "unknown";
                    if (asset != null) {
                        masterContentInfo = asset.getMasterContentInfo();
                        // Every asset with an Asset object is queued for the Failed_ XML, even one
                        // with no master content.
                        failedAssets.add(asset);
                    }
                    if (masterContentInfo != null) {
                        // Attempt to get File object but fall-back on
                        // content-path (in case it is remote, etc)
                        File file = masterContentInfo.getFile();
                        // Falls back to the content path, and to "unknown" when that is null too.
                        if (file == null) {
                            String contentPath = masterContentInfo
                                    .getContentPath();
                            if (contentPath != null)
                                filePath = contentPath;
                            file = new File(filePath); // may be relative
                        } else {
                            filePath = file.getAbsolutePath(); // not relative
                        }
                        // Example: content path a.jpg with working folder /imp/123 resolves to
                        // /imp/123/a.jpg, the copy made by moveContent.
                        if (!file.isAbsolute() && newRoot != null) {
                            // Path is going to be relative to the new temp root
                            file = new File(newRoot, filePath);
                        }

                        sb = new StringBuilder("").append("Failed file : ")
                                .append(file.getName());
                        // Only the file name goes into FailedImportFileNames.log, one line per
                        // failed master file.
                        writeToFile(failedReportFile, sb.toString());

                        // Move the file back
                        try {
                            // Without force move the original never left the import directory, so
                            // only force move needs the file moved back.
                            if (forceMoveFlag) {
                                log.info("Moving failed file back to the original import directory."+ _importDirectory);
                                com.eldanex.common.io.FileUtils.moveFile(file,_importDirectory);
                            }
                        } catch(IOException e) {
                            // A failed move back is only logged; the file stays in the working
                            // folder.
                            log.warn("Unable to move file [" + file.getAbsolutePath() + "] back to original import directory.");
                        }
                        
                        // Remove from cleanup list since file no longer exists in temp root
                        Collection<ContentInfo> cleanupContentInfoList = this._cleanupFileList;
                        Collection<ContentInfo> infoToRemove = new ArrayList<ContentInfo>();
                        
                        for (ContentInfo contentInfo : cleanupContentInfoList) {
                            // Matches the working file itself or, through _copiedFrom, the
                            // original it was copied from. Example: /imp/a.jpg copied to
                            // /imp/123/a.jpg; the map returns /imp/a.jpg, whose queued entry is
                            // removed so the original survives the cleanup.
                            if (contentInfo != null && contentInfo.getFile() != null && (contentInfo.getFile().equals(file)
                                    || contentInfo.getFile().equals(_copiedFrom.get(file)))) {
                                infoToRemove.add(contentInfo);
                            }
                        }
                        // remove from cleanup list
                        _cleanupFileList.removeAll(infoToRemove);
                        
                        // Move back the text content (that goes into the Asset's extracted text metadata column);
                        // without a working folder (the job was not created) nothing was moved
                        if (importAsset.getTextContentFilePath() != null && newRoot != null) {
                            // Names are kept unsanitized on the way back; without force move
                            // moveContent copies the file back and queues the working copy for
                            // deletion instead.
                            moveContent(new ContentInfo(new File(importAsset.getTextContentFilePath())), newRoot.getAbsolutePath(), _importDirectory, false);
                        }
                        
                        // Move back supporting content
                        AssetContentInfo contentInfo = importAsset.getAsset().getAssetContentInfo();
                        if ((contentInfo != null) && (contentInfo.getSupportingContentList() != null 
                                &&  !contentInfo.getSupportingContentList().isEmpty())) {
                            List<ContentInfo> cilist = contentInfo.getSupportingContentList();
                            // Supporting files are only moved back under force move, since in copy
                            // mode their originals were never moved.
                            if (forceMoveFlag && newRoot != null) {
                                for (ContentInfo supportingContentInfo : cilist) {
                                    moveContent(supportingContentInfo, newRoot.getAbsolutePath(), _importDirectory, false);
                                }
                            }
                        }
                        
                        // Move back the rendition set
                        RenditionContentInfo renditionContentInfo = importAsset.getAsset().getRenditionContent();
                        // The four rendition parts go back in either mode; moveContent skips parts
                        // that are null or not directly in the working folder.
                        if (renditionContentInfo != null && newRoot != null) {
                            moveContent(renditionContentInfo.getMacResourceContent(), newRoot.getAbsolutePath(), _importDirectory, false);
                            moveContent(renditionContentInfo.getPdfPreviewContent(), newRoot.getAbsolutePath(), _importDirectory, false);
                            moveContent(renditionContentInfo.getPreviewContent(), newRoot.getAbsolutePath(), _importDirectory, false);
                            moveContent(renditionContentInfo.getThumbnailContent(), newRoot.getAbsolutePath(), _importDirectory, false);
                        }
                    }

                    // One line per asset with its reference id and the path used above, collected
                    // for the error log.
                    sb.append("Import Asset - Local Reference Id [")
                            .append(localRefId).append("], File [")
                            .append(filePath).append("].\n");
                }
            }
            sb.append("===================================\n");
            sb.append("= Failed Asset Import List Ends ===\n");
            sb.append("===================================\n");

            // The whole summary is written as one error log entry.
            log.error(sb.toString());

            log.trace("<<<DumpFailedImportJob");
        }
    }

    /**
     * Appends one line to the validation report for a missing file. Mode "file" writes a sentence
     * without the path; any other mode names the path and the descriptor being processed.
     */
    private void dumpFileNotExistsInfo(File file, String mode) {
        log.trace(">>>logFileNotExistsInfo");

        File reportdir = new File(_importDirectory, REPORT_DIRECTORY_NAME);
        if (!reportdir.exists()) {
            reportdir.mkdir();
        }

        File failedReportFile = new File(reportdir, REPORT_FILE_NAME_DOES_NOT_EXISTS);

        StringBuilder sb = new StringBuilder("The file ");
        if (mode.equals("file")) {
            sb.append("does not exist in file system.");
        } else {
            sb.append(file.getPath()).append(" mentioned in ")
                    .append(processingXmlFile).append(" file does not exist in file system.");
        }

        // Write into the error file
        writeToFile(failedReportFile, sb.toString());
    }

    /**
     * Opens the report in append mode, creating it if absent, and writes the message as one line.
     * I/O errors are only logged, so reporting never stops an import.
     */
    private void writeToFile(File reportFile, String message) {
        BufferedWriter bw = null;
        try {        
            bw = new BufferedWriter(new FileWriter(reportFile, true));
            bw.write(message);
            bw.newLine();
            bw.flush();
        } catch (IOException ioe) {
            log.error("I/O Error: ", ioe);
        } finally { // always close the file
            if (bw != null)
                try {
                    bw.close();
                } catch (IOException ioe2) {
                    log.error("I/O Error: ", ioe2);
                }
        }
    }

    /**
     * Takes the link collection off each asset and returns the collections in asset order, so the
     * job runs without links. Assets with no Asset object or no links add nothing.
     */
    private List<LinkCollection> removeLinks(List<ImportAsset> importAssetList) {
        log.trace(">>>RemoveLinks");
        List<LinkCollection> linkCollectionList = new ArrayList<LinkCollection>();

        // remove all links before performing import
        for (int i = 0; i < importAssetList.size(); i++) {
            ImportAsset importAsset = importAssetList.get(i);

            Asset asset = importAsset.getAsset();
            if (asset != null) {
                LinkCollection linkCollection = asset.getLinks();

                if (linkCollection != null) {
                    linkCollectionList.add(linkCollection);
                    // null out the asset's link collection so that nothing
                    // happens with it on creation
                    asset.setLinks(null);
                }
            }
        }

        log.trace("<<<RemoveLinks");
        return linkCollectionList;
    }

    /**
     * Creates the detached links once the import is done. Each collection is handled on its own:
     * the source assets are locked, the links are created, and the assets are then unlocked in a
     * finally block. A collection that yields no links is skipped, and later collections are still
     * processed. A lock failure returns at once, which skips the remaining collections. A
     * failure to create links is logged together with the link data, and the loop then continues.
     */
    private void performLinksImport(List<LinkCollection> linkCollectionList,
            Map<String, AssetIdentifier> refToAssetIdMap,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>>PerformLinksImport");
        if (linkCollectionList == null || linkCollectionList.size() == 0) {
            log.trace("<<<PerformLinksImport. Input link collection list is null or empty.");
            return;
        } else {

            // Create the asset link array
            AssetIdentifier[] assetIdArray = null; // keep compiler quiet
            Link[] linksArray = null; // keep compiler quiet

            // Allocate these upfront, may be more than actually needed.
            // They work as temporary working areas to capture arrays.
            List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
            List<Link> linksList = new ArrayList<Link>();

            // Step through the link collection list
            for (int i = 0; i < linkCollectionList.size(); i++) {

                // Clear the lists for each collection
                assetIdList.clear();
                linksList.clear();

                // Combine all the from and to links from the collection
                LinkCollection linkCollection = linkCollectionList.get(i);
                // Links from and to the source asset are combined into one create call for this
                // collection.
                Link[] fromLinks = linkCollection.getAllLinksFromSource();
                Link[] toLinks = linkCollection.getAllLinksToSource();
                // Replaces local reference ids with the new asset ids where the map has them;
                // unmatched ids are kept as they are.
                linksList.addAll(fixupLinkLocalReferences(fromLinks,
                        refToAssetIdMap));
                linksList.addAll(fixupLinkLocalReferences(toLinks,
                        refToAssetIdMap));
                if (!linksList.isEmpty()) {

                    // Make array for doing create
                    linksArray = new Link[linksList.size()];
                    linksArray = linksList.toArray(linksArray);

                    // Get the source asset for each link and put into array
                    for (int j = 0; j < linksArray.length; j++) {
                        // One source id per link, so an asset with several links appears several
                        // times in the lock and create arrays.
                        Link link = linksArray[j];
                        AssetIdentifier assetId = new AssetIdentifier(link
                                .getLinkSourceId().asString());
                        assetIdList.add(assetId);
                    }
                    // Make array for doing create
                    assetIdArray = new AssetIdentifier[assetIdList.size()];
                    assetIdArray = assetIdList.toArray(assetIdArray);
                    if (log.isDebugEnabled()) {
                        // The dump runs only at debug level because it logs every id and link.
                        dumpCreateLinkData(assetIdArray, linksArray);
                    }
                }

                // A collection with no links is skipped and the loop continues with the next one.
                if (linksList.isEmpty()) {
                    log.trace("<<<PerformLinksImport. No links to process.");
                    continue;
                } else {
                    // Lock
                    try {
                        log.debug("Locking Assets ...");
                        AssetServices.getInstance()
                                .lockAssets(assetIdArray, session);
                        log.debug("Assets locked.");
                    } catch (BaseTeamsException e) {
                        log.error(
                                "Unable to lock assets in order to create links.",
                                e);
                        // Returning here skips all later collections; their links are never
                        // created.
                        return;
                    }

                    // do the links
                    try {
                        log.debug("Creating asset links ...");
                        // The source ids and links arrays are index-aligned: entry j of each
                        // belongs to the same link.
                        AssetLinksServices.getInstance()
                                .createOrUpdateLinksForAssets(assetIdArray,
                                        linksArray, session);
                        log.debug("Asset links created.");
                    } catch (BaseTeamsException e) {
                        log.error("Unable to create asset links.", e);
                        // Logs the link ids so the missing links can be found; the loop then goes
                        // on with the next collection.
                        dumpLinkDataOnError(linksArray);
                    } finally {

                        // unlock
                        try {
                            log.debug("Unlocking assets ...");
                            // Runs in finally, so assets locked above are unlocked whether
                            // creation succeeded or not.
                            AssetServices.getInstance().unlockAssets(
                                    assetIdArray, session);
                            log.debug("Assets unlocked.");
                        } catch (BaseTeamsException e) {
                            log.error(
                                    "Unable to unlock assets after asset link creation.",
                                    e);
                        }
                    }
                }
            }

        }
        log.trace("<<<PerformLinksImport");
    }

    /**
     * Logs each non-null link's source and destination ids as one error entry; null ids are shown
     * as "null".
     */
    private void dumpLinkDataOnError(Link[] linksArray) {
        log.trace(">>>DumpLinkDataOnError");
        if (linksArray == null || linksArray.length == 0) {
            log.trace("<<<DumpLinkDataOnError. Input null or empty");
        } else {
            StringBuilder sb = new StringBuilder("\n");
            sb.append("========================================\n");
            sb.append("= Failed Asset Link Import List Starts =\n");
            sb.append("========================================\n");
            for (int i = 0; i < linksArray.length; i++) {
                Link link = linksArray[i];
                if (link != null) {
                    TeamsIdentifier sourceId = link.getLinkSourceId();
                    TeamsIdentifier destId = link.getLinkDestinationId();
                    String sourceIdStr = sourceId == null ? "null" : sourceId
                            .asString();
                    String destIdStr = destId == null ? "null" : destId
                            .asString();
                    sb.append("Import Asset Link")
                            .append(" - Source Id [").append(sourceIdStr)
                            .append("], Destination Id [").append(destIdStr)
                            .append("].\n");
                }
            }
            sb.append("========================================\n");
            sb.append("= Failed Asset Link Import List Ends ===\n");
            sb.append("========================================\n");

            log.error(sb.toString());

            log.trace("<<<DumpLinkDataOnError");
        }
    }

    /**
     * Logs each source asset id and each link at debug level; the caller only invokes it when
     * debug is enabled.
     */
    private void dumpCreateLinkData(AssetIdentifier[] assetIdArray,
            Link[] linksArray) {
        log.trace(">>>DumpCreateLinkData");

        // Dump the asset Ids.
        if (assetIdArray == null) {
            log.debug("Asset Id Array is null. This is bad.");
        } else {
            for (int i = 0; i < assetIdArray.length; i++) {
                AssetIdentifier assetIdentifier = assetIdArray[i];
                log.debug("Link Source Asset Id [" + assetIdentifier + "].");
            }
        }

        // Dump the links.
        if (linksArray == null) {
            log.debug("Links Array is null. This is bad.");
        } else {
            for (int i = 0; i < linksArray.length; i++) {
                Link link = linksArray[i];
                log.debug("Link - Source Id ["
                        + link.getLinkSourceId() + "], Destination Id ["
                        + link.getLinkDestinationId() + "].");
            }
        }

        log.trace("<<<DumpCreateLinkData");
    }

    /**
     * Rewrites each link's source and destination in place through its LinkIdentifier, looking ids
     * up in the map by their string form. An id not found is left as it is, as it may already be
     * an asset id. The returned list holds the same Link objects, or is empty when the array is
     * null.
     */
    private List<Link> fixupLinkLocalReferences(Link[] linkArray,
            Map<String, AssetIdentifier> refToAssetIdMap) {
        log.trace(">>>FixupLinkLocalReferences");
        List<Link> linksList = new ArrayList<Link>();

        // Check input
        if (linkArray != null) {

            for (int j = 0; j < linkArray.length; j++) {
                Link link = linkArray[j];
                LinkIdentifier linkId = link.getLinkId();
                
                // Fixup source link Id and Destination link Id only for Links Import
                String sourceLinkId = linkId.getSourceId().asString();
                String destLinkId = linkId.getDestinationId().asString();
                AssetIdentifier sourceAssetId = refToAssetIdMap.get(sourceLinkId);
                AssetIdentifier destAssetId = refToAssetIdMap.get(destLinkId);
                
                if (sourceAssetId != null) {
                    linkId.setSourceId(refToAssetIdMap.get(sourceLinkId));
                    log.debug("Replaced link source reference [" + sourceLinkId
                            + "] with asset id [" + sourceAssetId + "].");
                } else {
                    log.debug("Could not replace link source reference ["
                            + sourceLinkId
                            + "] with asset id. Could alreay be an asset id.");
                }
                if (destAssetId != null) {
                    linkId.setDestinationId(refToAssetIdMap.get(destLinkId));
                    log.debug("Replaced link destination reference ["
                            + destLinkId + "] with asset id [" + destAssetId
                            + "].");
                } else {
                    log.debug("Could not replace link destination reference ["
                            + destLinkId + "] with asset id. Could already be an asset id.");
                }
                linksList.add(link);

            }
        } else {
            log.debug("Input Link array is null.");
        }
        log.trace("<<<FixupLinkLocalReferences");
        return linksList;
    }

    /**
     * Wraps each file as an asset whose master content is that file. Example: the third file gets
     * reference bulkimport-2, since the index counts every file, including those left out below.
     */
    private List<ImportAsset> buildImportAssetsFromFiles(
            Collection<File> fileList, boolean forceMove, boolean ignore,
            boolean validate, SecuritySession session) {
        log.trace(">>buildImportAssetsFromFiles()");
        List<ImportAsset> importAssetList = new ArrayList<ImportAsset>(
                fileList.size());
        int i = 0;
        for (File f : fileList) {
            // new asset for each file
            ImportAsset ia = new ImportAsset("bulkimport-" + i, new Asset());
            ContentInfo masterContentInfo = new ContentInfo(f);
            ia.getAsset().setMasterContentInfo(masterContentInfo);

            // With force move, point the content path at the original file
            log.debug("(hotfix) Forcing move for file: " + f.getAbsolutePath());
            if (forceMove) {
                // With force move the content path is set to the file's absolute path in addition
                // to the File itself.
                masterContentInfo.setContentPath(f.getAbsolutePath());
            }

            // The files were listed moments earlier, so a missing file was removed after
            // collection.
            if (!f.exists()) { // Check for the file is existed or not.
                if (validate) {
                    // Validate only records the missing file; the asset is left out because no
                    // import follows.
                    dumpFileNotExistsInfo(f, "file");
                } else if (ignore) {
                    // With ignore, the missing file's asset is reported failed on its own and left
                    // out of the batch.
                    ArrayList<ImportAsset> failedimportAssetList = new ArrayList<ImportAsset>();
                    failedimportAssetList.add(ia);
                    ImportJob ij = null;
                    try {
                        // A job is created only to name the folder used for the failure report.
                        ij = AssetImportServices.getInstance().createImportJob(
                                session);
                    } catch (BaseTeamsException e) {
                        log.error(e);
                    }
                    File newRoot = new File(_importDirectory, ij
                            .getImportJobId().getTeamsId());
                    dumpFailedImportJob(failedimportAssetList, newRoot);
                } else {
                    // With neither flag the asset stays in and the job itself meets the missing
                    // file.
                    importAssetList.add(ia);
                }
            } else {
                importAssetList.add(ia);
            }
            i++;
        }
        log.trace("<<buildImportAssetsFromFiles()");
        // The report exists only if a missing file was recorded this run, since process deleted
        // any older one; otherwise "No Validation Errors" is written.
        if (validate) {
            File reportdir = new File(_importDirectory, REPORT_DIRECTORY_NAME);
            if (!reportdir.exists()) {
                reportdir.mkdir();
            }
            File reportFile = new File(reportdir, REPORT_FILE_NAME_DOES_NOT_EXISTS);
            if (!reportFile.exists()) {
                writeToFile(reportFile, "No Validation Errors");
            }
        }
        return importAssetList;

    }

    /**
     * Parses every given descriptor into import assets, then checks each master, supporting and
     * rendition reference with prepareContentFile. An asset is dropped when a reference is missing
     * and ignore is set. The loop walks a copy, so removing from importAssetList cannot disturb
     * the iteration, and removing an already removed asset is harmless.
     */
    private List<ImportAsset> buildImportAssetsFromXml(
            Collection<File> fileList, SecuritySession session,
            boolean forceMove, boolean ignore, boolean validate)
            throws BaseTeamsException, IOException {
        log.trace(">>buildImportAssetsFromXml()");
        ArrayList<ImportAsset> importAssetList = new ArrayList<ImportAsset>();
        for (File f : fileList) {
            importAssetList.addAll(AssetXmlParser
                    .parseAssetXmlForImport(f, false, session));
        }
        boolean removeImpAsset;
        
        ArrayList<ImportAsset> tempimportAssetList = new ArrayList<ImportAsset>();
        tempimportAssetList.addAll(importAssetList);
        
        // Loop all import asset
        for (ImportAsset impAsset : tempimportAssetList) {
            removeImpAsset = false;
            // Check for the file
            AssetContentInfo contentInfo = impAsset.getAsset()
                    .getAssetContentInfo();
            if (contentInfo != null) {

                // Check for Master content
                if (contentInfo.getMasterContent() != null) {
                    // Returns true only when the file is missing and ignore is set; in validate
                    // mode the miss is reported and the asset stays.
                    removeImpAsset = prepareContentFile(
                            contentInfo.getMasterContent(), validate, ignore,
                            impAsset, session);
                    if (removeImpAsset) {
                        importAssetList.remove(impAsset);
                    }

                    if (forceMove) {
                        // Under force move the content data is marked as a temp file.
                        contentInfo.getMasterContent().getContentData()
                                .setTempFile(true);
                    }
                }

                // Check for Supporting Content
                if (contentInfo.getSupportingContentList() != null
                        && !contentInfo.getSupportingContentList().isEmpty()) {
                    for (ContentInfo supInfo : contentInfo
                            .getSupportingContentList()) {
                        // Each supporting file is checked, so one asset can be reported failed
                        // more than once.
                        removeImpAsset = prepareContentFile(supInfo, validate,
                                ignore, impAsset, session);
                        if (removeImpAsset) {
                            importAssetList.remove(impAsset);
                        }

                        if (forceMove) {
                            supInfo.getContentData().setTempFile(true);
                        }
                    }
                }
            }

            // Check for Rendition Content
            RenditionContentInfo rendInfo = impAsset.getAsset()
                    .getRenditionContent();
            if (rendInfo != null) {

                // MAC Resource
                if (rendInfo.getMacResourceContent() != null) {
                    // Each rendition part is checked the same way as master content.
                    removeImpAsset = prepareContentFile(
                            rendInfo.getMacResourceContent(), validate, ignore,
                            impAsset, session);
                    if (removeImpAsset) {
                        importAssetList.remove(impAsset);
                    }

                    if (forceMove) {
                        rendInfo.getMacResourceContent().getContentData()
                                .setTempFile(true);
                    }
                }

                // PDF Preview
                if (rendInfo.getPdfPreviewContent() != null) {
                    removeImpAsset = prepareContentFile(
                            rendInfo.getPdfPreviewContent(), validate, ignore,
                            impAsset, session);
                    if (removeImpAsset) {
                        importAssetList.remove(impAsset);
                    }

                    if (forceMove) {
                        rendInfo.getPdfPreviewContent().getContentData()
                                .setTempFile(true);
                    }
                }

                // Thumbnail
                if (rendInfo.getThumbnailContent() != null) {
                    removeImpAsset = prepareContentFile(
                            rendInfo.getThumbnailContent(), validate, ignore,
                            impAsset, session);
                    if (removeImpAsset) {
                        importAssetList.remove(impAsset);
                    }

                    if (forceMove) {
                        rendInfo.getThumbnailContent().getContentData()
                                .setTempFile(true);
                    }
                }

                // Preview
                if (rendInfo.getPreviewContent() != null) {
                    removeImpAsset = prepareContentFile(
                            rendInfo.getPreviewContent(), validate, ignore,
                            impAsset, session);
                    if (removeImpAsset) {
                        importAssetList.remove(impAsset);
                    }

                    if (forceMove) {
                        rendInfo.getPreviewContent().getContentData()
                                .setTempFile(true);
                    }
                }
            }
        }

        log.trace("<<buildImportAssetsFromXml()");
        // Writes the "No Validation Errors" line when no missing reference was recorded during
        // this run.
        if (validate) {
            File reportdir = new File(_importDirectory, REPORT_DIRECTORY_NAME);
            if (!reportdir.exists()) {
                reportdir.mkdir();
            }
            File reportFile = new File(reportdir, REPORT_FILE_NAME_DOES_NOT_EXISTS);
            if (!reportFile.exists()) {
                writeToFile(reportFile, "No Validation Errors");
            }
        }
        return importAssetList;
    }

    /**
     * Resolves a content reference to a File: the attached File if present, otherwise the content
     * path, and if that is relative and not found, the path taken relative to the import
     * directory. Example: img/a.jpg missing from the working directory becomes <import
     * dir>/img/a.jpg. The File is stored back only when it exists. Returns true only when the file
     * is missing and ignore is set, after reporting the asset failed.
     */
    private boolean prepareContentFile(ContentInfo info, boolean validate,
            boolean ignore, ImportAsset impAsset, SecuritySession session)
            throws IOException {
        boolean flag = false;
        File f = info.getFile();
        if (f == null) {
            f = new File(info.getContentPath());
            if (!f.exists() && !f.isAbsolute()) {
                f = new File(_importDirectory, info.getContentPath());
            }
            if (f.exists()) {
                // Save the file for re-use!
                info.setFile(f);
            }
        }

        if (!f.exists()) {
            // Validate records the missing path in the validation report and keeps the asset.
            if (validate) {
                dumpFileNotExistsInfo(f, "xml");
            } else if (ignore) {
                ArrayList<ImportAsset> failedimportAssetList = new ArrayList<ImportAsset>();
                failedimportAssetList.add(impAsset);
                ImportJob ij = null;
                try {
                    // A job is created only so the failure report has a working-folder path to
                    // resolve against.
                    ij = AssetImportServices.getInstance().createImportJob(
                            session);
                } catch (BaseTeamsException e) {
                    log.error(e);
                }
                File newRoot = new File(_importDirectory, ij
                        .getImportJobId().getTeamsId());
                dumpFailedImportJob(failedimportAssetList, newRoot);
                flag = true;
            }
        }

        return flag;
    }

    /**
     * Creates a file to lock the import directory.
     * 
     * @param lockFile
     *            The lock file to create.
     * 
     * @throws IOException
     *             if there is a problem creating the file.
     */
    private void createLockFile(File lockFile) throws IOException {
        log.trace(">>createLockFile()");

        // Create task lock file
        FileOutputStream out = null;
        try {
            // Overwrites any existing file; only the lock's existence is checked anywhere, never
            // its content.
            out = new FileOutputStream(lockFile);
            out.write("j".getBytes()); // just leave some meaningless content
                                       // for now
        } finally {
            // Closes the stream even when the write throws; the IOException still reaches the
            // caller.
            IOUtils.closeQuietly(out);
        }
        log.trace("<<createLockFile()");
    }

    /**
     * Retrieves the metadata profile associated with this asset.
     * 
     * @param profileInfo
     *            the profile info
     * @param session
     *            the session
     * 
     * @return the profile id if available. If not available, returns null
     * 
     * @throws BaseTeamsException
     *             in any case that causes problem
     */
    private TeamsIdentifier retrieveProfileId(String profileInfo,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveProfileId()");
        if (profileInfo == null) {
            log.debug("No profile information provided");
            return null; // no profile
        }

        // Load the metadata profile first - 2 behaviors - attempt by ID
        // then attempt by name
        AssetIdentifier identifier = null;
        try {
            // try retrieval by ID first
            if (log.isDebugEnabled()) {
                log.debug("Attempting to retrieve metadata profile with id "
                        + profileInfo);
            }

            // First try: treat the value as an asset id; a failure is only logged and leads to the
            // name search.
            Asset asset = AssetServices.getInstance().retrieveAsset(
                    new AssetIdentifier(profileInfo),
                    new AssetDataLoadRequest(), session);
            if (asset != null) {
                identifier = asset.getAssetId();
                log.debug("Profile successfully loaded by id");
            }
        } catch (BaseTeamsException bte) {
            // retrieval by ID failed - try fallback to name search
            log.debug("Unable to load asset: " + bte.getDebugMessage());
        }
        // Also reached when retrieval returns null without throwing.
        if (identifier == null) {
            // retrieval by id failed - try by name
            log.debug("Unable to load metadata profile by ID - attempting search...");

            Search profileSearch = new Search();
            // An internal search through the database search plugin, with both conditions joined
            // by "and".
            profileSearch.setIsInternal(true);
            profileSearch.setPluginId(SearchConstants.DATABASE_SEARCH_PLUGIN_ID);

            SearchMetadataCondition smc1 = new SearchMetadataCondition(
                    MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME,
                    SearchConstants.OPERATOR_ID__CHAR_IS, profileInfo);
            smc1.setRelationalOperator("and");
            profileSearch.addCondition(smc1);

            // Restricts hits to assets whose content type is SHORTCUT.
            SearchMetadataCondition smc2 = new SearchMetadataCondition(
                    MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_TYPE,
                    SearchConstants.OPERATOR_ID__CHAR_IS, "SHORTCUT");
            smc2.setRelationalOperator("and");
            profileSearch.addCondition(smc2);

            SearchResultSummary summary = AssetSearchServices
                    .getInstance()
                    .runAssetSearch(profileSearch, 2, session); // limit 2
                                                                // results -
                                                                // only need to
                                                                // know if
                                                                // multiple were
                                                                // found
            if (summary.getHitCount() == 0) {
                System.out.println("No metadata profile found for "
                        + profileInfo);
                log.error("No metadata profile found for " + profileInfo);
                throw new BaseTeamsException(
                        "message.error.common.invalid-request",
                        "Invalid metadata profile information: " + profileInfo
                                + " - no profile found");
            } else if (summary.getHitCount() != 1) {
                System.out.println("Multiple metadata profiles found for "
                        + profileInfo);
                log.error("Multiple metadata profiles found for " + profileInfo);
                throw new BaseTeamsException(
                        "message.error.common.invalid-request",
                        "Multiple metadata profiles found with the name "
                                + profileInfo + " - cannot proceed");
            }

            // found the profile
            log.debug("Found profile from search");
            // Exactly one hit remains here; the id of that single hit is read from the result set.
            identifier = AssetServices.getInstance()
                    .retrieveAssetIdsFromResultSet(summary.getId(), 1, 1,
                            session)[0];
        }
        log.trace("<<retrieveProfileId()");
        return identifier;
    }

    /**
     * Collects and returns all supported files in the given directory.
     * 
     * @param dir
     *            the directory to retrieve files from
     * @param xmlOnly
     *            If true, only return files with '.xml' extension.
     * 
     * @return A collection of all supported files in the given directory.
     * 
     */
    private Collection<File> collectFilesToProcess(File dir, boolean xmlOnly) {
        ArrayList<File> fileList = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            // The cutoff is one minute before now; example: a file changed 30 seconds ago is
            // skipped on this run and taken by a later one.
            Date now = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            cal.add(Calendar.MINUTE, -1);
            Date oneMinAgo = cal.getTime();

            boolean debug = log.isDebugEnabled();
            for (int i = 0; i < files.length; i++) {
                // Only regular files count, so the lock file is excluded by name and the working,
                // failed and report subfolders are skipped; in XML mode the .xml test ignores
                // case.
                if (files[i].isFile() && !LOCK_FILENAME.equals(files[i]
                        .getName())
                        && (!xmlOnly || files[i].getName()
                                .toLowerCase().endsWith(".xml"))) {
                    Date lmDate = new Date(files[i].lastModified());
                    if (lmDate.before(oneMinAgo)) {
                        fileList.add(files[i]);
                        if (debug) {
                            log.debug("Added file " + files[i].getName());
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("File " + files[i].getName()
                                    + " is ignored as it is less than one minute old");
                        }
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * Moves or copies one content file from originalRootPath into newRoot and repoints the
     * ContentInfo at the new file. Only a file whose parent folder equals originalRootPath is
     * handled; any other file and a null ContentInfo give null. Sanitizing is used on the way in,
     * not on the way back.
     */
    private File moveContent(ContentInfo contentInfo, String originalRootPath,
            File newRoot, boolean sanitizeFile) {
        log.trace(">>moveContent()");
        File newFile = null;
        if (contentInfo != null) {
            File contentToMove = contentInfo.getFile();
            if (contentToMove == null) {
                String contentPath = contentInfo.getContentPath();
                contentToMove = new File(contentPath);
                contentInfo.setFile(contentToMove);
            }
            // check if content is in original root folder
            String contentToMovePath = FilenameUtils
                    .getFullPathNoEndSeparator(contentToMove.getAbsolutePath());
            // An exact string match on the absolute parent path, so files in subfolders are never
            // moved.
            if (contentToMovePath.equals(originalRootPath)) {
                try {
                    // File was found in original root folder, move it
                    String sanitizedFileName = FilenameSanitizer
                            .sanitizeFilename(contentToMove.getName(), "");
                    if (sanitizeFile) {
                        // Sanitize the filename before copy file - will have special characters and spaces stripped out
                        sanitizedFileName = FilenameSanitizer
                                .sanitizeFilename(contentToMove.getName(), "");
                    } else {
                        // Filename should remain unchanged when moving back
                        sanitizedFileName = contentToMove.getName();
                    }
                    String path = newRoot.getAbsolutePath();
                    newFile = new File(path + "/" + sanitizedFileName);
                    String ext = FilenameUtils.getExtension(sanitizedFileName);
                    String filenameWithoutExt = FilenameUtils
                            .removeExtension(sanitizedFileName);
                    int i = 0;
                    // Adds an index before the extension until the name is free; example: a.jpg
                    // taken gives a[0].jpg, then a[1].jpg.
                    while (newFile.exists()) {
                        log.debug("File is already exist. File Path is "
                                + newFile.getAbsolutePath());
                        newFile = new File(path + "/" + filenameWithoutExt
                                + "[" + i + "]" + "." + ext);
                        log.debug("Created a new file. File Path is "
                                + newFile.getAbsolutePath());
                        i++;
                    }
                    // Copy mode keeps the original, queues it for deletion after import and
                    // records the copy-to-original pair used by dumpFailedImportJob; force mode
                    // moves the file itself.
                    if (!forceMoveFlag) {
                        // Copy the master content file to the temp dir                
                        ContentInfo masterContentInfo = new ContentInfo(contentToMove);
                        FileUtils.copyFile(contentToMove, newFile);
                        // Mark the original for removal after the import
                        _cleanupFileList.add(masterContentInfo);                        
                        _copiedFrom.put(newFile, contentToMove);
                    } else {
                        FileUtils.moveFile(contentToMove, newFile);
                        contentInfo.setContentPath(newFile.getCanonicalPath());
                        contentInfo.setFile(newFile);
                    }

                    // Adjust the content data object now that the file has
                    // changed locations
                    contentInfo.setContentPath(newFile.getCanonicalPath());
                    // In both modes the ContentInfo ends up pointing at the working copy, so the
                    // job reads content from the working folder.
                    contentInfo.setFile(newFile);

                } catch (IOException ioe) {
                    // At this point, the 'leaving in place and letting the
                    // import fail' behavior kicks in.
                    log.warn("Unable to move this file.  Leaving the file in place and attempting import.");
                }
            }
        }
        log.trace("<<moveContent()");

        // newFile would be null if no file to move
        return newFile;
    }

    /**
     * <p>
     * This method is the entry point to this utility program. The options are
     * first parsed. If there is no error, then a BulkImport job is instantiated
     * with the corresponding parameters.
     * 
     * @param args
     *            is a list of the arguments passed to the program
     */
    public static void main(String[] args) {

        // Process command-line options
        Options commandOptions = buildCommandOptions();
        // GnuParser accepts the single-dash long option names defined in buildCommandOptions.
        CommandLineParser parser = new GnuParser();
        Integer transactionFilesCount = null;
        boolean isFolderArgumentPassedIn = false;
        try {
            CommandLine cmdLine = parser.parse(commandOptions, args);

            // Validate
            if (!cmdLine.hasOption("user") || !cmdLine.hasOption("password")
                    || !cmdLine.hasOption("dir") || !cmdLine.hasOption("mode")) {
                printHelp(commandOptions);
                System.exit(1);
            }

            if (cmdLine.hasOption("folder")) {
                String containerIdString = cmdLine.getOptionValue("folder");
                if (containerIdString != null
                        && !containerIdString.equals("")) {
                    AssetIdentifier importIntoContainerId = new AssetIdentifier(
                            containerIdString);

                    // A separate login only for the folder check; it is logged out in the finally
                    // block, and process logs in again.
                    SecuritySession session = null;
                    try {
                        log.debug("Logging in to check whether the Folder represented by the passed in AssetIdentifier exists in the system...");
                        session = AuthenticationServices.getInstance().login(
                                cmdLine.getOptionValue("user"),
                                cmdLine.getOptionValue("password"));
                    } catch (BaseTeamsException be) {
                        System.out
                                .println("Could not log in to check the validity of the passed in Folder AssetIdentifier");
                        log.error("Could not log in to check the validity of the passed in Folder AssetIdentifier");
                        throw new BaseTeamsException(
                                "Bulk Import into Folder failed",
                                "Could not log in to check the validity of the passed in Folder AssetIdentifier",
                                be);
                    }

                    try {
                        Container importIntoContainer = ContainerServices
                                .getInstance().getContainer(
                                        importIntoContainerId,
                                        new AssetDataLoadRequest(), session);

                        // A missing container exits with code 6; an empty folder value exits with
                        // code 5 below.
                        if (importIntoContainer == null) {
                            System.out
                                    .println("The container corresponding to the passed in AssetIdentifier does not exist in the system");
                            log.error("The container corresponding to the passed in AssetIdentifier does not exist in the system");
                            printHelp(commandOptions);
                            System.exit(6);
                        } else {
                            isFolderArgumentPassedIn = true;
                        }
                    } catch (BaseTeamsException be) {
                        log.error("Could not check the validity of the passed in Folder AssetIdentifier");
                        System.out
                                .println("Could not check the validity of the passed in Folder AssetIdentifier");
                        throw new BaseTeamsException(
                                "Bulk Import into Folder failed",
                                "Could not check the validity of the passed in Folder AssetIdentifier",
                                be);
                    } finally {
                        if (session != null) {
                            AuthenticationServices.getInstance().logout(session);
                        }
                    }
                } else {
                    System.out
                            .println("Please enter a valid AssetIdentifier representing the Folder perform the BulkImport into");
                    log.error("Please enter a valid AssetIdentifier representing the Folder perform the BulkImport into");
                    printHelp(commandOptions);
                    System.exit(5);
                }
            }

            if (cmdLine.hasOption("count")) {
                boolean countError = false;
                int count = 0;

                String countString = cmdLine.getOptionValue("count");
                try {
                    // Counts below 1 and non-numeric values both exit with code 3, the same code
                    // as a parse error.
                    count = Integer.parseInt(countString);
                    if (count < 1) {
                        // invalid user input for #of files
                        countError = true;
                    }
                } catch (NumberFormatException e) {
                    countError = true;
                }

                if (countError) {
                    System.out.println("Invalid files in import count: "
                            + countString);
                    printHelp(commandOptions);
                    System.exit(3);
                } else {
                    // assign int to property value here
                    transactionFilesCount = count;
                }
            }

            String modeString = cmdLine.getOptionValue("mode");
            // Mode is matched ignoring case; any value other than xml or files exits with code 2.
            if (!(modeString.equalsIgnoreCase("xml") || modeString
                    .equalsIgnoreCase("files"))) {
                System.out.println("Invalid mode: " + modeString);
                printHelp(commandOptions);
                System.exit(2);
            }

            boolean shouldDeleteOriginal = true;
            if (cmdLine.hasOption("nodelete")) {
                shouldDeleteOriginal = false;
            }
            
            // Ready to import
            boolean isXmlImport = modeString.equalsIgnoreCase("xml") ? true
                    : false;
            if (log.isDebugEnabled()) {
                log.debug("XML import? " + isXmlImport);
            }
            
            // forceMoveFlag must be set here, before process, because moveContent and
            // dumpFailedImportJob read it.
            forceMoveFlag = cmdLine.hasOption("move");
            // Deleting copies is switched off only for -nodelete without -move.
            if (!forceMoveFlag && !shouldDeleteOriginal) {
                isCopyToBeDeleted = false;
            }
                
            boolean ignore = cmdLine.hasOption("ignore");
            boolean validate = cmdLine.hasOption("validate");
            
            BulkImport importutility = new BulkImport();
            // The folder value is passed as given; performImport adds it to the job only when the
            // flag above is set.
            importutility.process(cmdLine.getOptionValue("user"),
                    cmdLine.getOptionValue("password"),
                    cmdLine.getOptionValue("dir"), isXmlImport, cmdLine
                            .getOptionValue("profile"), transactionFilesCount,
                    forceMoveFlag, isFolderArgumentPassedIn,
                    cmdLine.getOptionValue("folder"), shouldDeleteOriginal, ignore,
                    validate);
            // Exit with an error code if any import failed
            if (isImportFailed) {
               // Exit code 5 after the run means at least one batch was reported failed, the same
               // code used for an empty folder value.
               System.exit(5);
            }
        } catch (ParseException e) {
            log.error("An error occurred during parsing: " + e, e);
            System.out.println("Invalid command");
            printHelp(commandOptions);
            System.exit(3);
        } catch (BaseTeamsException e) {
            // Any BaseTeamsException from the folder check or the run is logged and exits with
            // code 4.
            LogUtils.logException(e);
            System.exit(4);
        }
    }

    private static void printHelp(Options options) {
        HelpFormatter hf = new HelpFormatter();
        hf.printHelp("BulkImport", options);
    }

    /**
     * Commons CLI's OptionBuilder keeps pending settings in static state that each create call
     * consumes, so every option's calls must come right before its create. move, nodelete, ignore
     * and validate take no argument and are plain flags.
     */
    @SuppressWarnings("static-access")
    private static Options buildCommandOptions() {
        Options options = new Options();
        OptionBuilder.withArgName("eldanex user");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Eldanex user to create import job with");
        options.addOption(OptionBuilder.create("user"));

        OptionBuilder.withArgName("eldanex user password");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Eldanex user password");
        options.addOption(OptionBuilder.create("password"));

        OptionBuilder.withArgName("directory");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Directory containing the import files");
        options.addOption(OptionBuilder.create("dir"));

        OptionBuilder.withArgName("xml | files");
        OptionBuilder.hasArg();
        OptionBuilder
                .withDescription("Mode of import. \"xml\" = only look for xml files. \"files\" = import all files in the directory");
        options.addOption(OptionBuilder.create("mode"));

        OptionBuilder.withArgName("id | name");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Metadata profile id or name (optional)");
        options.addOption(OptionBuilder.create("profile"));

        OptionBuilder.withArgName("file count");
        OptionBuilder.hasArg();
        OptionBuilder
                .withDescription("Number of files in each import transaction (optional)");
        options.addOption(OptionBuilder.create("count"));

        OptionBuilder.withArgName("import into folder");
        OptionBuilder.hasArg();
        OptionBuilder
                .withDescription("AssetIdentifier representing a pre-existing Folder in the system, in which to perform the BulkImport into (optional)");
        options.addOption(OptionBuilder.create("folder"));

        OptionBuilder.withDescription("Force file move (works in FILE/XML mode; optional)");
        options.addOption(OptionBuilder.create("move"));

        OptionBuilder.withDescription("Not to delete original content (optional- apply for both file and xml modes)");
        options.addOption(OptionBuilder.create("nodelete"));
        
        OptionBuilder
                .withDescription("Ignores errors occuring because of invalid file references "
                        + "and continue to import other assets in the batch. If this flag is "
                        + "not used, the default behavior is to fail the whole batch in case "
                        + "of any invalid file reference.");
        options.addOption(OptionBuilder.create("ignore"));
        
        OptionBuilder
                .withDescription("Verifies all the file references in the XML file and generates "
                        + "the report with information in the Report folder. Will not initiate the bulkimport");
        options.addOption(OptionBuilder.create("validate"));
        
        return options;
    }
    

}

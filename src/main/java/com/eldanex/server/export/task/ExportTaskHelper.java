/*
 * Moves an export job's content through the file system in two phases. exportContentFromRepository
 * pulls each asset's master, supporting and rendition content out of the repository. The files go
 * into a per-job working directory when any asset or job transformer applies, and otherwise
 * straight into the export directory; the files retrieved are then recorded on each ExportAsset.
 * completeExportProcessing then runs asset transformers, rewrites content paths, writes XML/CSV
 * descriptors, runs job transformers and moves the resulting files into the export directory with
 * name-conflict resolution, filling in the ExportResult. ExportJobData is the state the steps
 * share: its asset list shrinks as assets fail, and its workingAreaUsed flag decides whether files
 * are moved or only referenced. cleanupWorkingDirectory deletes the working directory, so it only
 * fits after the files have been moved out.
 */
package com.eldanex.server.export.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.common.NameValue;
import com.eldanex.common.TeamsConstants;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.internal.FilenameSanitizer;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.container.ContainerPath;
import com.eldanex.container.LightContainer;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.ContentResult;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.ExportResult;
import com.eldanex.export.ExportResultDataFilter;
import com.eldanex.export.SearchExportElement;
import com.eldanex.export.SetExportElement;
import com.eldanex.links.Link;
import com.eldanex.links.LinkCollection;
import com.eldanex.links.LinkTypeConstants;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataFromCriteriaTask;
import com.eldanex.server.common.task.TaskExecutionOptions;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.task.GetNamedContentAreasMapTask;
import com.eldanex.server.content.task.RetrieveContentToDirTask;
import com.eldanex.server.content.util.ContentUtils;
import com.eldanex.server.export.util.ExportEventUtil;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.task.RetrieveDefaultTransformerForClipAssetsTask;
import com.eldanex.server.transformer.task.RetrieveTransformerContentTypeMapTask;
import com.eldanex.server.transformer.task.RetrieveTransformerInfoEntityTask;
import com.eldanex.transformer.TransformerArguments;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.video.VideoTranscodeHelper;
import com.weldero.job.JobContext;
import com.weldero.server.job.factory.JobFactory;
import com.weldero.server.job.util.JobUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for Export task processing
 */
public class ExportTaskHelper {

    /**
     * Commons Logger for this class
     */
    private static final Log log = LogFactory.getLog(ExportTaskHelper.class);

    /**
     * Subdirectory of temp dir used as working directory for set export
     */
    private static final String SET_SUB_DIRECTORY = "set_id_";

    /**
     * Subdirectory of temp dir used as working directory for search export
     */
    private static final String SEARCH_SUB_DIRECTORY = "search_id_";

    /**
     * Named content area key for the export data directory
     */
    private static final String WORKING_DIRECTORY_NAMED_AREA = "EXPORT_WORKING_AREA";

    /**
     * Private constructor to prevent instantiation of this class
     */
    private ExportTaskHelper() {
    }

    /**
     * Determines if the supplied export list contains assets that need
     * transformation. An asset has a transformation if either an individual
     * asset transformation is specified within an asset element, or there is a
     * default transformation specified for the content type of the asset.
     * 
     * @param exportAssets The list of assets that have been found.
     * @param exportList The export list
     * @param exportRequest The export request
     * 
     * @return Returns true if asset transformations are present.
     */
    private static boolean containsAssetTransformations(
            Collection<ExportAsset> exportAssets, ExportList exportList,
            ExportRequest exportRequest) {
        // Collects the content types that have a default transformer in the export list. When no
        // map is given it uses an empty set, so the content-type test inside the loop can never
        // match.
        Set<String> contentTypesWithTransformers;
        if (exportList.getDefaultAssetTransformerMap() != null) {
            contentTypesWithTransformers = exportList
                    .getDefaultAssetTransformerMap().keySet();
        } else {
            contentTypesWithTransformers = Collections.EMPTY_SET;
        }
        // Returns true at the first asset that qualifies. The job-transformer check sits inside
        // the loop, so an empty asset list yields false even when job transformers are present in
        // the request.
        for (ExportAsset asset : exportAssets) {
            // An explicit transformer on the asset's own export element is tested first. Any asset
            // element, set element or search element that carries a transformer makes the export
            // use a working directory.
            if (asset.getExportElement() != null
                    && asset.getExportElement().getExportTransformer() != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Found asset transformation on asset "
                            + asset.getAssetId());
                }
                return true;
            }
            // Next comes a default transformer keyed by the asset's content type. For example, a
            // map with an entry for this asset's type returns true here even though the element
            // has no transformer of its own.
            if (contentTypesWithTransformers.contains(asset.getAsset()
                    .getContentType())) {
                if (log.isDebugEnabled()) {
                    log.debug("Found asset transformation on asset "
                            + asset.getAssetId()
                            + " based on default transformer mapping");
                }
                return true;
            }
            // Any non-empty list of job transformers also returns true for the first asset that
            // reaches this check. This is because job transformers rewrite files in the working
            // directory after the asset step.
            if (exportRequest.getExportJobTransformers() != null && !exportRequest.getExportJobTransformers().isEmpty() ) {
                if (log.isDebugEnabled()) {
                    log.debug("Found export Job transformation ");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the working directory used for the export. Deletion is determined
     * based on values supplied within the export request.
     * 
     * @param workingDir The working directory used during export processing
     * @param exportDir The export directory that was used (may be null).
     * @param request The request object (used to determine if the working directory
     * should be deleted).
     */
    public static void cleanupWorkingDirectory(File workingDir, File exportDir,
            ExportRequest request) {
        log.trace(">>cleanupManagedDirectory()");
        // Deletes only when all four conditions hold: the request asks for it, a directory was
        // given, it differs from the export directory and it exists. When no working area was
        // used, the working directory is the export directory itself (see
        // exportContentFromRepository), and the inequality test keeps the exported files from
        // being deleted.
        if (request.isRemoveWorkingDirectory() && workingDir != null
                && !workingDir.equals(exportDir) && workingDir.exists()) {
            log.debug("Removing export working directory "
                    + workingDir.getAbsolutePath());
            // A failed recursive delete is only logged as a warning, so cleanup never throws to
            // its caller.
            try {
                FileUtils.deleteDirectory(workingDir);
            } catch (IOException e) {
                log.warn("Unable to delete export working directory: "
                        + workingDir.getAbsolutePath());
            }
        }
        log.trace("<<cleanupManagedDirectory()");
    }

    /**
     * Copies processed content from the working directory to its final
     * destination as well as creating descriptor files within the export
     * directory. Asset transformations should be complete prior to calling this
     * method. This method handles supporting content files, files produced by
     * job transformers and writing descriptor files.
     * 
     * @param exportJobData Holds information about the export assets and their
     * files.
     * @param exportList The input export list.
     * @param exportRequest The export request.
     * @param request
     * @param session
     * 
     * @throws BaseTeamsException
     */
    public static ExportResult completeExportProcessing(ExportJobData exportJobData,
            ExportList exportList, ExportRequest exportRequest,
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>completeExportProcessing()");
       
        // If no transformations have moved the working content to the working
        // directory, then the working dir is the export dir. Files in the
        // working directory will be moved to the export directory or conflict
        // resolved files will be created and later moved.
        File workingDir = exportJobData.getExportResult().getWorkingDir();
        // The flag set here is what later makes packageExportResult record file names in place
        // instead of moving them, because there is no separate area to move them out of.
        if (workingDir == null) {
            workingDir = exportJobData.getExportResult().getExportDir();
            exportJobData.setWorkingAreaUsed(false);
        }

        // Perform any asset transformations
        performAssetTransformations(exportJobData, exportList, exportRequest,
                request, workingDir, session);

        // Handle supporting content files
        if (exportRequest.getContentRequest() != null
                && (exportRequest.getContentRequest()
                        .isExportMasterContent() || exportRequest
                        .getContentRequest().isExportPreviewContent())) {
            // Rewrites content paths on each asset so they are relative to the working directory.
            // It only runs when master or preview content was requested, and it runs before the
            // descriptor is written; both steps work on the same asset objects held in
            // exportJobData.
            updateContentInfo(exportJobData.getExportAssetList(), workingDir,
                    request);
        }

        // Write the export descriptor file(s)
        if (exportRequest.isWriteXml() || exportRequest.isWriteCsv()) {
            // The File returned by the descriptor step is discarded here. Packaging later reads
            // the XML file from exportJobData instead, so it does not depend on this return value.
            writeExportDescriptorFile(workingDir, exportList, exportJobData,
                    exportRequest, request, session);
        }

        // Perform Job level Transformations
        List<File> fileList = performJobTransformations(workingDir, exportList,
                exportJobData, exportRequest, request, session);
        
        
        // Flush out metadata from Asset if writeMetadata is disabled in System Settings or Write Metadata Default is not added
        Boolean writeMetadataEnabled = Boolean.valueOf(SystemSettingTaskHelper.getSystemSetting(
                "METADATA", "CONFIG", "WRITE_METADATA_ENABLED", "false"));
        // Looks for the write-metadata job transformer by comparing the string form of each
        // transformer id with a fixed id. The search stops at the first match.
        List<TransformerArguments> jobTransformers = exportRequest.getExportJobTransformers();
        boolean writeMetadataTransformerExists = false;

        // A null or empty transformer list leaves the flag false, so only the system setting can
        // then trigger the metadata flush below.
        if (jobTransformers != null && jobTransformers.size() > 0) {
             for (TransformerArguments transformerArguments: jobTransformers) {
                if (transformerArguments.getTransformerId().toString().equals("ELDANEX.TRANSFORMER.WRITE METADATA DEFAULT")) {
                    writeMetadataTransformerExists = true;
                    break;
                }
            }
        }
        
        // Metadata is dropped from every exported asset when the request did not ask to load
        // metadata and writing it is enabled, either by the system setting (read with a default of
        // "false") or by the job transformer. Job transformers ran above, so they still saw the
        // metadata before it is removed here.
        if ((writeMetadataEnabled || writeMetadataTransformerExists) && !exportRequest.getAssetDataLoadRequest().isLoadMetadata()) {
            for (ExportAsset exportAsset : exportJobData.getExportAssetList()) {
                Asset asset = exportAsset.getAsset();
                asset.setMetadata(null);
             }
        }

        // Copy all of the processed files (including original content where
        // processed) to the final export directory and update the result
        // information.
        packageExportResult(exportJobData, workingDir, fileList, request,
                exportRequest, session);
        
        log.trace("<<completeExportProcessing()");
        // Returns the ExportResult held by exportJobData. By this point packageExportResult has
        // filled in its paths, its assets and its result code.
        return exportJobData.getExportResult();
    }

    /**
     * Perform any job transformations on the provided files.
     * 
     * @param workingDir Temporary working directory
     * @param exportList The input export list
     * @param exportJobData Holds information about the export assets and their
     * files.
     * @param exportRequest The export request
     * @param request The request
     * @param session The security session
     * 
     * @return Returns the list of processed files (or unchanged list if there
     * are no job transformers, affected by the value of the preserve original
     * input flag)
     * 
     * @throws BaseTeamsException
     */
    public static List<File> performJobTransformations(File workingDir,
            ExportList exportList, ExportJobData exportJobData,
            ExportRequest exportRequest, TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>performJobTransformations()");
        List<File> fileList;
        // Deletes the original working files that will not be exported. This must happen before
        // any job transformer lists or packages the directory, so unwanted originals are gone
        // first.
        prepareWorkingDirectoryForJobLevelTranformation(exportJobData
                .getExportAssetList());
        // With job transformers, their final output list replaces the file list. Without them, the
        // list is built from each asset's master and supporting files by getExportedFiles.
        if (exportRequest.getExportJobTransformers() != null && !exportRequest.getExportJobTransformers().isEmpty()) {
            
            fileList = performJobLevelTransformations(workingDir, exportList,
                    exportJobData, exportRequest, request, session);
            
        } else {
            
            // Assets whose master file was cleared as duplicates, and clip masters, are left out
            // of this list.
            fileList = getExportedFiles(exportJobData.getExportAssetList());
        }
        log.trace("<<performJobTransformations()");
        return fileList;
    }

    /**
     * Perform the asset level transformations on the provided files.
     * 
     * @param exportList The input export list
     * @param exportTaskData The container object for processing information. This
     * transformed assets is updated.
     * @param exportRequest
     * @param request
     * @param workingDir working directory
     * @param session
     * 
     * @throws BaseTeamsException
     */
    public static void performAssetTransformations(ExportJobData exportTaskData,
            ExportList exportList, ExportRequest exportRequest,
            TaskRequest request, File workingDir, SecuritySession session)
            throws BaseTeamsException {
        log.debug("<<performAssetTransformations()");
        // Fails the whole export up front when retrieval left no assets. For example, every
        // content retrieval failed and each asset was already removed from the list.
        if (exportTaskData.getExportAssetList().isEmpty()) {
            throw new BaseTeamsException(
                    "message.error.export.no-assets-could-be-exported",
                    "None of the content could be copied to the working directory");
        }
        // Depending on the bulk error mode, this call can either throw on the first failing
        // transformer or remove the failing assets from the list.
        performAssetLevelTransformations(workingDir, exportList,
                exportTaskData, request, session);
        // A second check covers the case where every remaining asset failed transformation and was
        // removed, leaving nothing to export.
        if (exportTaskData.getExportAssetList().isEmpty()) {
            throw new BaseTeamsException(
                    "message.error.export.no-assets-could-be-exported",
                    "All assets failed transformation");
        }
        log.debug(">>performAssetTransformations()");
    }

    /*
     * Delete the original content files from the working directory if they are
     * no longer require (i.e. where the asset is not being included or where
     * the asset was not transformed)
     */
    private static void prepareWorkingDirectoryForJobLevelTranformation(
            List<ExportAsset> exportAssets) {
        // Determine the files to remove
        List<File> filesToRemove = determineFilesToRemove(exportAssets);
        // Remove unwanted files
        if (filesToRemove != null) {
            // The boolean result of delete is not checked, so a file that cannot be deleted simply
            // stays in the directory.
            for (File file : filesToRemove) {
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /*
     * Prepares the export task results for the export. This includes the
     * following: 1. Move any original content files 2. Move any exported
     * content files (may differ from working content if transformations occur)
     * 3. Move or copy the xml descriptor
     */
    public static void packageExportResult(ExportJobData exportJobData,
            File workingDir, List<File> fileList, TaskRequest request,
            ExportRequest exportRequest, SecuritySession session)
            throws BaseTeamsException {

        // Move the xml file to the final export directory
        if (exportJobData.getXmlFile() != null
                && exportJobData.getXmlFile().exists()) {
            // When a working area was used, the XML was written there and is moved out. Moving it
            // first lets it claim its own name in the export directory: content files moved
            // afterwards get renamed on a clash, while a clashing XML would fail.
            if (exportJobData.isWorkingAreaUsed()) {
                moveXmlFileToExportDirectory(exportJobData.getXmlFile(),
                        exportJobData.getExportResult(), request, session);
            } else {
                // Xml file has already been created in the export directory
                exportJobData.getExportResult().setXmlRelativePath(
                        exportJobData.getXmlFile().getName());
            }
        }

        // Move the exported files (transformed/output files) from the working
        // directory to the export directory, updating references in the export
        // result
        prepareExportedFiles(workingDir, exportJobData.isWorkingAreaUsed(),
                exportJobData.getExportResult(), exportJobData.getExportResult().getExportDir(),
                fileList);

        // Move any original content that has been restored into the working
        // directory because it was transformed
        prepareOriginalContent(exportJobData.getExportResult().getExportDir(),
                exportJobData.getExportAssetList(),
                exportJobData.getExportResult(), exportJobData.isWorkingAreaUsed());

        // Update the asset metadata to reflect location of the actual content
        // files
        updateResultInfo(exportJobData, exportRequest);

    }

    /*
     * Moves the xml descriptor file (that may have originated within a
     * transformer for example) to the final export directory
     */
    private static void moveXmlFileToExportDirectory(File xmlFile,
            ExportResult exportResult, TaskRequest request,
            SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>>MoveXmlFileToExportDirectory()");
        // The XML always goes to the top level of the export directory and keeps its own name.
        File destDir = exportResult.getExportDir();
        File destFile = new File(destDir, xmlFile.getName());
        // Unlike content files, a clashing descriptor name is not resolved. It fails the export
        // with the source and destination paths in the message.
        if (destFile.exists()) {
            StringBuilder msg = new StringBuilder();
            msg.append("Cannot copy export XML file as a file with the same name already exists in the export directory. ");
            msg.append("Source File [");
            msg.append(xmlFile.getAbsolutePath());
            msg.append("] Destination File [");
            msg.append(destFile.getAbsoluteFile());
            msg.append("]");
            throw new BaseTeamsException("message.error.export.copy.content",
                    msg.toString());
        } else {
            moveFile(xmlFile, destFile);
            // The relative path is just the bare name, because the file sits directly in the
            // export directory.
            exportResult.setXmlRelativePath(xmlFile.getName());
        }
        log.trace("<<<MoveXmlFileToExportDirectory()");
    }

    /**
     * Moves a file, creating missing parent directories first. When File.renameTo fails, as it can
     * across file systems, it falls back to copy-then-delete. An IOException from the copy is
     * rethrown as a BaseTeamsException.
     */
    public static void moveFile(File sourceFile, File destinationFile)
            throws BaseTeamsException {
        log.trace(">>moveFile()");
        try {
            boolean success = false;
    
            // Force creation of the parent directory
            if (!destinationFile.getParentFile().exists()) {
                log.debug("Creating parent directory ["
                        + destinationFile.getParentFile().getAbsolutePath()
                        + "].");
                // A failed mkdirs is only logged. The rename and copy that follow will then fail
                // on their own, and the copy failure surfaces as the wrapped IOException.
                if (!destinationFile.getParentFile().mkdirs()) {
                    log.warn("Unable to create parent directory ["
                            + destinationFile.getParentFile().getAbsolutePath()
                            + "].");
                }
            }
    
            // Try to move the file - this may fail if in different physical
            // locations.
            success = sourceFile.renameTo(destinationFile);
            // A successful rename leaves nothing else to do. The source no longer exists in the
            // working directory.
            if (success) {
                if (log.isDebugEnabled()) {
                    log.debug("Succeeded in moving working file ["
                            + sourceFile.getAbsolutePath()
                            + "] to staging file ["
                            + destinationFile.getAbsolutePath() + "].");
                }
            } else {
                if (log.isWarnEnabled()) {
                    log.warn("Forced to copy working file ["
                            + sourceFile.getAbsolutePath() + "] to staging file ["
                            + destinationFile.getAbsolutePath()
                            + "], and then delete source file.");
                }
                // After the copy the source is deleted without checking the result, so a source
                // that cannot be deleted remains behind in the working directory.
                FileUtils.copyFile(sourceFile, destinationFile);
                sourceFile.delete();
                log.warn("Copy of working file complete.");
            }
        } catch (IOException e) {
            throw new BaseTeamsException(
                    "message.error.export.copy.content",
                    "Failed to move content from working to final directory.",
                    e);
        }
        log.trace("<<moveFile()");
    }

    /*
     * Filter through the list of files, removing files from the list of files
     * to remove that are required for the original output. This list of files
     * to remove is then used to remove unwanted files from the file system.
     * Logic per asset: if the asset is not transformed, then its original
     * content is required If the asset is transformed, and the includeOriginal
     * flag is set, then the original content is needed. Add all of the general
     * files to a list, then remove the original content from the unwanted list.
     */
    private static List<File> determineFilesToRemove(
            List<ExportAsset> exportAssetList) {
        // Builds the list of files to delete. filesTokeep holds masters of transformed assets that
        // keep their originals, and masterFilesToKeep holds masters of untransformed non-clip
        // assets. Together they let a master file shared by several assets survive when any one of
        // those assets still needs it.
        List<File> filesToRemove = new ArrayList<File>();
        List<File> filesTokeep = new ArrayList<File>();
        List<File> masterFilesToKeep = new ArrayList<File>();

        for (ExportAsset exportAsset : exportAssetList) {
            // Clip assets are tested once per asset. Their working master is the parent video's
            // content, which is never exported as an original.
            boolean isClipAsset = VideoTranscodeHelper.isVideoClipAsset(exportAsset.getAsset());
            
            // An untransformed non-clip asset exports its original master, so that master is kept.
            // If an earlier asset already queued the same file for removal, it is taken back off
            // the list.
            if (!exportAsset.isTransformed() && !isClipAsset) {
                masterFilesToKeep.add(exportAsset.getOriginalWorkingAreaMasterFile());
                if (filesToRemove.contains(exportAsset
                        .getOriginalWorkingAreaMasterFile())) {
                    filesToRemove.remove(exportAsset
                            .getOriginalWorkingAreaMasterFile());
                }
            }
            // Only transformed assets whose element is an AssetExportElement are considered for
            // removal. Transformed assets that came from set or search elements never queue their
            // masters here.
            if (exportAsset.getExportElement() instanceof AssetExportElement
                    && exportAsset.isTransformed()) {
                AssetExportElement assetElement = (AssetExportElement) exportAsset
                        .getExportElement();
                File masterFile = exportAsset.getOriginalWorkingAreaMasterFile();
                // The asset keeps its original. If an earlier asset queued this master, both the
                // master and this asset's original supporting files come back off the list; the
                // supporting files are only touched in that case.
                if (assetElement.isIncludeOriginalContentIfTransformed()
                        && !isClipAsset) {
                    filesTokeep.add(masterFile);
                    if (filesToRemove.contains(masterFile)) {
                        filesToRemove.remove(masterFile);
                        if (exportAsset
                                .getOriginalWorkingAreaSupportingFiles() != null) {
                            for (File file : exportAsset
                                    .getOriginalWorkingAreaSupportingFiles()) {
                                filesToRemove.remove(file);
                            }
                        }
                    }
                } else {
                    
                    // Otherwise the master is queued unless another asset already claimed it, and
                    // transformed clip assets always reach this branch. The result depends on
                    // order. For example, asset A is transformed without originals and queues a
                    // shared master, then untransformed asset B takes it back off in its first
                    // branch.
                    if (!filesTokeep.contains(masterFile)
                            && !masterFilesToKeep.contains(exportAsset
                                    .getOriginalWorkingAreaMasterFile())) {
                        filesToRemove.add(masterFile);
                    }
                }
            }
        }
        return filesToRemove;
    }

    /*
     * Moves original content files (whose asset has been transformed)
     * persisted in the working dir to the final export dir
     */
    private static void prepareOriginalContent(File destinationDir,
            List<ExportAsset> exportAssetList, ExportResult exportResult,
            boolean moveFiles) throws BaseTeamsException {
        log.trace(">>prepareOriginalContent()");
        // Copies out originals only for transformed assets. Untransformed assets already export
        // their original master through the main file list, because their master file is the
        // original working file.
        for (ExportAsset exportAsset : exportAssetList) {
            boolean isClipAsset = VideoTranscodeHelper.isVideoClipAsset(exportAsset.getAsset());
            
            // Only AssetExportElement carries the include-original flag, so transformed assets
            // from set or search elements export no originals here.
            if (exportAsset.isTransformed() && exportAsset.getExportElement() instanceof AssetExportElement) {
                AssetExportElement assetElement = (AssetExportElement) exportAsset.getExportElement();
                if (assetElement.isIncludeOriginalContentIfTransformed()
                        && !isClipAsset) {
                    // A missing original master is logged rather than thrown, so the rest of the
                    // export goes on without it.
                    if (exportAsset.getOriginalWorkingAreaMasterFile() != null
                            && exportAsset.getOriginalWorkingAreaMasterFile()
                                    .exists()) {
                        prepareOriginalContentFile(exportAsset
                                .getOriginalWorkingAreaMasterFile(),
                                destinationDir, exportResult, moveFiles);
                    } else {
                        log.warn("Unable to move original content for asset "
                                + exportAsset.getAssetId()
                                + " as the file was not set");
                    }
                }
                // Original supporting files are carried over for every transformed asset with an
                // AssetExportElement, whether or not the include-original flag is set, as long as
                // they still exist on disk.
                if (exportAsset.getOriginalWorkingAreaSupportingFiles() != null) {
                    for (File file : exportAsset
                            .getOriginalWorkingAreaSupportingFiles()) {
                        if (file.exists()) {
                            prepareOriginalContentFile(file, destinationDir,
                                    exportResult, moveFiles);
                        }
                    }
                }
            }
        }
        log.trace("<<prepareOriginalContent()");

    }

    /*
     * Creates conflict resolved file, moves the file if any and adds to export
     * result.
     */
    private static void prepareOriginalContentFile(File originalFile,
            File exportDir, ExportResult exportResult, boolean moveFiles)
            throws BaseTeamsException {
        log.trace(">>prepareOriginalContentFile()");
        // Check for conflict resolution
        File destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(exportDir),
                FilenameConflictUtils
                        .validateFilenameForPathTraversal(originalFile
                                .getName()));
        // When moveFiles is false, the working directory is the export directory and the original
        // is already in place, so only its name is recorded.
        if (moveFiles) {
            // On a clash, a unique name is generated against every file name currently in the
            // export directory before the move.
            if (destFile.exists()) {
                
                log.debug("Existing file exists in export dir while moving original content ["
                        + destFile.getAbsolutePath() + "].");
                
                Set<String> names = FilenameConflictUtils.collectFilenames(exportDir);
                String name = FilenameConflictUtils.generateUniqueFilename(
                        destFile.getName(), names);
                destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(exportDir),
                        FilenameConflictUtils
                                .validateFilenameForPathTraversal(name));
            }
            moveFile(originalFile, destFile);
        }
        // Only the bare file name is recorded. Originals always land at the top of the export
        // directory, even when the source sat in a collection or hierarchy subfolder.
        exportResult.addExportedContentPath(destFile.getName());
        log.trace("<<prepareOriginalContentFile()");
    }

    /*
     * Move output files from the working dir to the final export dir.
     * Conflict resolution and updating of the export results will also be done.
     * If the moveFiles flag is set to false, no actual file move will take
     * place.
     */
    private static void prepareExportedFiles(File workingDir, boolean moveFiles,
            ExportResult exportResult, File exportDir, List<File> fileList)
            throws BaseTeamsException {
        log.trace(">>>MoveExportFilesToExportDirectory");
        try {
            // Uses the canonical form so that the prefix test in getDestinationFileRelativePath
            // compares resolved paths rather than raw strings.
            String workingDirPath = workingDir.getCanonicalPath();
            for (File file : fileList) {
                // Conflict resolution is skipped when files are not moved (ignoreExistingFile is
                // true), because each file is then already the existing file at its destination.
                String relPath = getDestinationFileRelativePath(workingDirPath,
                        file, exportDir, !moveFiles);
                if (moveFiles) {
                    // The relative path keeps subfolders such as set_id_ folders or preserved
                    // hierarchy folders. It passes the path-traversal validation before the
                    // destination File is built.
                    File destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(exportDir),
                            FilenameConflictUtils
                                    .validateFilenameForPathTraversal(relPath));
                    moveFile(file, destFile);
                }
                // The path is recorded whether or not the file was moved, so the result lists
                // every exported file.
                exportResult.addExportedContentPath(relPath);
            }
        } catch (IOException ie) {
            throw new BaseTeamsException("message.error.export.io-error",
                    "Moving exported files to export directory failed", ie);
        }
        log.trace("<<<MoveExportFilesToExportDirectory");
    }

    /*
     * Conflict-resolve export files before moving them from the working dir to
     * the final export dir. Also updates the returned result file list.
     */
    private static String getDestinationFileRelativePath(String workingDirPath,
            File file, File exportDir, boolean ignoreExistingFile)
            throws IOException, BaseTeamsException {
        log.trace(">>>GetDestinationFileRelativePath");
        if (log.isDebugEnabled()) {
            log.debug("Getting relative path from file ["
                    + file.getAbsolutePath() + "] in working directory ["
                    + workingDirPath + "] for final export directory ["
                    + exportDir.getAbsolutePath() + "].");
        }
        String filePath = file.getCanonicalPath();
        String relPath;
        // A file outside the working directory falls back to its bare name, so it lands at the top
        // of the export directory.
        if (!filePath.startsWith(workingDirPath)) {
            log.warn("Export file " + filePath
                    + " was not found in the working dir: " + workingDirPath);
            relPath = file.getName();
        } else {
            // Strips the working directory prefix plus one separator. For example, working
            // directory /w/17 and file /w/17/set_id_5/a.jpg give set_id_5/a.jpg.
            relPath = filePath.substring(workingDirPath.length() + 1);
        }

        // Do conflict resolution
        File destFile = new File(exportDir, relPath);
        // Conflicts are resolved within the file's own destination folder, using the names already
        // present there. The unique name therefore stays in the same subfolder.
        if (!ignoreExistingFile && destFile.exists()) {
            if (log.isDebugEnabled()) {
                log.debug("Existing destination file with same name already found - "
                        + destFile.getAbsolutePath());
            }
            File parentDir = destFile.getParentFile();
            Set<String> names = FilenameConflictUtils.collectFilenames(parentDir);
            String name = FilenameConflictUtils.generateUniqueFilename(
                    destFile.getName(), names);
            destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(parentDir),
                    FilenameConflictUtils.validateFilenameForPathTraversal(name));
            // Makes the renamed file relative to the canonical export directory. For example,
            // export directory /e and renamed file /e/set_id_5/a_1.jpg give set_id_5/a_1.jpg, with
            // the generated name coming from FilenameConflictUtils.
            relPath = destFile.getCanonicalPath().substring(
                    exportDir.getCanonicalPath().length() + 1);
        }
        if (log.isDebugEnabled()) {
            log.debug("Destination file is [" + destFile.getAbsolutePath()
                    + "].");
        }
        log.trace("<<<GetDestinationFileRelativePath");
        return relPath;
    }

    /*
     * Prepares a list of exported files from the list of assets.
     */
    private static List<File> getExportedFiles(
            List<ExportAsset> exportAssetList) {
        List<File> fileList = new ArrayList<File>();
        for (ExportAsset exportAsset : exportAssetList) {
            
           
            // Assets with no master file are skipped completely, including their supporting files.
            // This applies to duplicate video or audio assets whose master was cleared in
            // performAssetLevelTransformations.
            if (exportAsset.getMasterFile() != null) {
                
                boolean isClipAsset = VideoTranscodeHelper.isVideoClipAsset(exportAsset.getAsset());
                // A clip's master is its parent video's content, so it is not exported as a file.
                // Its supporting files still are.
                if(!isClipAsset){
                    fileList.add(exportAsset.getMasterFile());
                }
                
                if (exportAsset.getSupportingFiles() != null) {
                    fileList.addAll(exportAsset.getSupportingFiles());
                }
            }
        }
        return fileList;
    }

    /*
     * Perform transforms before packaging of exportable asset.
     */
    private static List<File> performJobLevelTransformations(File workingDir,
            ExportList exportList, ExportJobData exportTaskData,
            ExportRequest exportRequest, TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>>PerformJobLevelTransformations()");

        List<TransformerArguments> jobTransformers = exportRequest
                .getExportJobTransformers();
        List<TransformerArguments> transformersList = new ArrayList<TransformerArguments>();
       
        // No default value is passed for the setting here, unlike in completeExportProcessing.
        // Boolean.valueOf yields false for null or for any text other than "true" in any case.
        Boolean writeMetadata = Boolean.valueOf(SystemSettingTaskHelper.getSystemSetting("METADATA",
                "CONFIG", "WRITE_METADATA_ENABLED"));
        // When the setting is enabled, the write-metadata transformer is put first unless the
        // request already lists it. For example, request [T1] becomes [WRITE_METADATA, T1], while
        // request [WRITE_METADATA, T1] is left as it is.
        if (writeMetadata) {
            boolean transformerExists = false;
            if (jobTransformers != null) {
                for (TransformerArguments transformerArguments : jobTransformers) {
                    if (TransformerConstants.TRANSFORMER_ID_WRITE_METADATA
                            .equals(transformerArguments.getTransformerId())) {
                        transformerExists = true;
                        break;
                    }
                }
            }
            if (!transformerExists) {
                TransformerArguments transformerArguments = new TransformerArguments();
                transformerArguments
                        .setTransformerId(TransformerConstants.TRANSFORMER_ID_WRITE_METADATA);
                transformersList.add(transformerArguments);
            }
        }
        // The request's transformers follow any added one in their given order. This method is
        // only reached with a non-empty list, through performJobTransformations.
        transformersList.addAll(jobTransformers);
        List<File> fileList = new ArrayList<File>();
        List<TransformerAssetWrapper> wrapperList = new ArrayList<TransformerAssetWrapper>(exportTaskData.getExportAssetList().size());
        // Builds the same file list as getExportedFiles: masters of non-clip assets plus
        // supporting files, skipping assets whose master was cleared.
        for (ExportAsset exportAsset : exportTaskData.getExportAssetList()) {
          
            if (exportAsset.getMasterFile() != null) {
                
                boolean isClipAsset = VideoTranscodeHelper.isVideoClipAsset(exportAsset.getAsset());
                 if (!isClipAsset){
                    
                    fileList.add(exportAsset.getMasterFile());
                 }
                 
                if (exportAsset.getSupportingFiles() != null) {
                    fileList.addAll(exportAsset.getSupportingFiles());
                }
            }

            // Every asset gets a wrapper, including those without a master file, carrying both the
            // current files and the original working files.
            wrapperList.add(new TransformerAssetWrapper(exportAsset.getAsset(),
                    exportAsset.getMasterFile(), exportAsset
                            .getSupportingFiles(), exportAsset
                            .getOriginalWorkingAreaMasterFile(), exportAsset
                            .getOriginalWorkingAreaSupportingFiles()));

        }
        // Transformers run in sequence, each taking the previous one's output list as input. The
        // wrapper list, the XML file and the working directory stay the same for all of them.
        for (TransformerArguments transformerArgs : transformersList) {
            PerformExportJobTransformationTask transTask = new PerformExportJobTransformationTask(
                    fileList, wrapperList, transformerArgs, exportTaskData
                            .getXmlFile(), workingDir, exportList);

            ExportJobTransformationResult result = transTask
                    .execute(request, session).getResultObject();

            // The returned list replaces the input entirely. Whatever the last transformer returns
            // is what gets packaged.
            fileList = result.getTransformedFiles();
        }

        log.trace("<<<PerformJobLevelTransformations()");
        return fileList;
    }

    /*
     * Write the descriptor file(s) such as xml or CSV to the working area.
     */
    public static File writeExportDescriptorFile(File workingDir,
            ExportList exportList, ExportJobData exportTaskData,
            ExportRequest exportRequest, TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.debug("Writing descriptor file...");
        // The task writes into the given directory and returns the file it produced.
        WriteExportDescriptorTask writeXmlTask = new WriteExportDescriptorTask(
                workingDir, exportList, exportTaskData, exportRequest);

        TaskResult<File> result = writeXmlTask.execute(request, session);
        return result.getResultObject();
    }

    /*
     * Updates any assets with information about their supporting content files,
     * storing the new paths
     */
    public static void updateContentInfo(List<ExportAsset> exportAssetList,
            File workingDir, TaskRequest request) {
        log.trace(">>>UpdateContentInfo()");
        String workingDirPath = null;
        try {
            // A canonical working directory path is needed so that the prefix test in the per-file
            // overload matches canonical file paths.
            workingDirPath = workingDir.getCanonicalPath();
        } catch (IOException e) {
            log.error("Unable to determine canonical path of "
                    + workingDir.getAbsolutePath());
            // If the directory path cannot be resolved, no asset is updated at all. The export
            // goes on with its original content paths.
            return;
        }

        for (ExportAsset exportAsset : exportAssetList) {
            AssetContentInfo contentInfo = exportAsset.getAsset()
                    .getAssetContentInfo();
            RenditionContentInfo renditionInfo = exportAsset.getAsset()
                    .getRenditionContent();
            // Assets with neither content info nor rendition info are skipped.
            // exportContentFromRepository skips the same assets when retrieving.
            if (contentInfo == null && renditionInfo == null) {
                continue;
            }
            try {
                ContentInfo previewInfo = null;
                // Picks one preview in priority order: PDF preview, then preview, then thumbnail,
                // skipping any whose kind is MASTER. This is the same choice
                // updateExportAssetWithContent makes, so previewInfo matches the preview file that
                // was retrieved.
                if (renditionInfo != null) {
                    if (renditionInfo.getPdfPreviewContent() != null
                            && !"MASTER"
                                    .equals(renditionInfo.getPdfPreviewContent()
                                            .getContentKind())) {
                        previewInfo = renditionInfo.getPdfPreviewContent();
                    } else if (renditionInfo.getPreviewContent() != null
                            && !"MASTER"
                                    .equals(renditionInfo.getPreviewContent()
                                            .getContentKind())) {
                        previewInfo = renditionInfo.getPreviewContent();
                    } else if (renditionInfo.getThumbnailContent() != null
                            && !"MASTER".equals(renditionInfo
                                    .getThumbnailContent().getContentKind())) {
                        previewInfo = renditionInfo.getThumbnailContent();
                    }
                }
                // The preview path is only rewritten when a preview file was actually retrieved
                // for this asset.
                if (previewInfo != null
                        && exportAsset.getOriginalWorkingAreaPreviewFile() != null) {
                    updateContentInfo(previewInfo, exportAsset
                            .getOriginalWorkingAreaPreviewFile(),
                            workingDirPath, request);
                }
                if (contentInfo != null
                        && exportAsset.getOriginalWorkingAreaMasterFile() != null) {
                    updateContentInfo(contentInfo.getMasterContent(),
                            exportAsset.getOriginalWorkingAreaMasterFile(),
                            workingDirPath, request);
                }
                // Supporting files are paired with supporting content infos by index, so both
                // lists must have the same length. For example, 3 infos but 2 retrieved files (one
                // was not requested) skips the update with a warning.
                if (contentInfo != null
                        && exportAsset.getOriginalWorkingAreaSupportingFiles() != null
                        && !exportAsset
                                .getOriginalWorkingAreaSupportingFiles()
                                .isEmpty()) {
                    List<ContentInfo> supInfoList = contentInfo
                            .getSupportingContentList();
                    List<File> supportingFilesList = exportAsset
                            .getOriginalWorkingAreaSupportingFiles();
                    if (supInfoList == null
                            || supInfoList.size() != supportingFilesList
                                    .size()) {
                        log.warn("Unable to update supporting content paths for asset "
                                + exportAsset.getAssetId()
                                + " as the there is a mismatch in the supporting file information lists");
                    } else {
                        for (int i = 0; i < supportingFilesList.size(); i++) {
                            ContentInfo supInfo = supInfoList.get(i);
                            File file = supportingFilesList.get(i);
                            updateContentInfo(supInfo, file, workingDirPath,
                                    request);
                        }
                    }
                }
                // A transformed master is added as an extra supporting entry of kind TRANSFORMED.
                // The master entry keeps pointing at the original working file.
                if (exportAsset.getMasterFile() != null
                        && exportAsset.isTransformed()) {

                    ContentInfo transformedContentInfo = new ContentInfo();
                    transformedContentInfo
                            .setContentKind("TRANSFORMED");
                    updateContentInfo(transformedContentInfo, exportAsset
                            .getMasterFile(), workingDirPath, request);

                    contentInfo.addSupportingContent(transformedContentInfo);

                }
            } catch (IOException ie) {
                // An unresolvable path affects only this asset. It is logged, and the loop
                // continues with the next asset.
                log.warn("Unable to update paths for asset "
                        + exportAsset.getAssetId()
                        + " as canonical path could not be retrieved: " + ie,
                        ie);
            }
        }
        log.trace("<<<UpdateContentInfo()");
    }

    /*
     * Updates paths etc. within the supporting content files and adds it to the
     * supporting content info list
     */
    private static void updateContentInfo(ContentInfo contentInfo, File file,
            String workingDirPath, TaskRequest request) throws IOException {
        log.trace(">>>UpdateContentInfo");
        String path = file.getCanonicalPath();
        String relPath;
        // A file outside the working directory keeps its full canonical path. By contrast,
        // getDestinationFileRelativePath reduces such a file to its bare name.
        if (!path.startsWith(workingDirPath)) {
            log.warn("File " + path + " is not in the working directory: "
                    + workingDirPath);
            relPath = path;
        } else {
            // For example, working directory /w/17 and file /w/17/a/b.pdf give a/b.pdf.
            relPath = path.substring(workingDirPath.length() + 1);
        }
        // Clears inline data so the info refers to the exported file only by its path.
        contentInfo.setContentData(null);
        contentInfo.setContentPath(relPath);
        try {
            // The mime type comes from the file extension. A failed lookup only logs the debug
            // message and leaves the previous mime type in place.
            contentInfo.setMimeType(ContentUtils.getMimeTypeByFileExtension(
                    relPath, request));
        } catch (BaseTeamsException bte) {
            log.warn("Unable to set mime type for " + relPath + ": "
                    + bte.getDebugMessage());
        }
        log.trace("<<<UpdateContentInfo");
    }

    /*
     * Makes copies of the asset content files and transforms them according to
     * the asset transformer specified in the export list. Since the asset
     * content files may be masters or subfiles, the onus is on the app using
     * ExportElements to ensure that only files supported by their respective
     * transformers are specified. Since one asset could get several transforms,
     * also this results in the master file attribute there getting
     * overwritten.
     */
    private static void performAssetLevelTransformations(File workingDir,
            ExportList exportList, ExportJobData exportTaskData,
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException { 
        log.trace(">>transformAssets()");
        // The export list's default map supplies a transformer for an asset that has none of its
        // own, keyed by the asset's content type.
        Map<String, TransformerArguments> defaultTransMap = exportList
                .getDefaultAssetTransformerMap();
        ListIterator<ExportAsset> exportAssetIter = exportTaskData
                .getExportAssetList().listIterator();
        // Holds the master content ids of video and audio assets that were already transformed. A
        // later asset sharing that content is marked transformed without running the transformer
        // again.
        Set<TeamsIdentifier> stagedContentIds = new HashSet<TeamsIdentifier>();
        // Collects clip assets that already have a transformer and want their original content.
        // They get an extra export element after the loop.
        Set<AssetIdentifier> clipAssetsProcessedForOriginalConent = new HashSet<AssetIdentifier>();
        
        while (exportAssetIter.hasNext()) {
            ExportAsset exportAsset = exportAssetIter.next();
           
            
            
            // Assets whose master file was not retrieved are left untouched and stay
            // untransformed.
            if (exportAsset.getMasterFile() != null) {
                // Decide which transformer to use
                TransformerArguments transformerArgs = null;
                
                
                // For a clip, an export element is created if missing. With neither an explicit
                // transformer nor a default for its type, a clip-specific default transformer is
                // looked up for this one asset and stored on the element.
                if(VideoTranscodeHelper.isVideoClipAsset(exportAsset.getAsset())){
                    if (exportAsset.getExportElement() == null) {
                        AssetExportElement assetExportElement = new AssetExportElement();
                        exportAsset.setExportElement(assetExportElement);
                    }
                    
                    if (exportAsset.getExportElement().getExportTransformer() == null &&
                            (defaultTransMap == null || !defaultTransMap.containsKey(exportAsset.getAsset().getContentType()))){
                      
                        RetrieveDefaultTransformerForClipAssetsTask retrieveDefaultTransformerForClipAssets = new RetrieveDefaultTransformerForClipAssetsTask(
                                new AssetIdentifier[] { exportAsset.getAssetId() });
                        TaskResult<Map<AssetIdentifier, TransformerArguments>> taskResult = retrieveDefaultTransformerForClipAssets
                                .execute(request, session);
                        Map<AssetIdentifier, TransformerArguments> defaultArgs = taskResult
                                .getResultObject();
                        exportAsset.getExportElement().setExportTransformer(
                               defaultArgs.get(exportAsset.getAssetId()));
                    }else{
                        // A clip that already has a transformer and asks for its original is
                        // remembered. Its original is handled by the extra element added after the
                        // loop, not by the include-original path.
                        if(exportAsset.getExportElement()!=null && exportAsset.getExportElement() instanceof AssetExportElement){
                            AssetExportElement aExpElement = (AssetExportElement)exportAsset.getExportElement();
                            if(aExpElement.isIncludeOriginalContentIfTransformed()){
                                clipAssetsProcessedForOriginalConent.add(exportAsset.getAssetId());
                            }
                        }
                    
                    }
                    
                    
                }
                
                if (exportAsset.getExportElement() != null
                        && exportAsset.getExportElement()
                                .getExportTransformer() != null) {
                    
                    
                    // An explicit transformer on the element takes precedence over the default
                    // map.
                    transformerArgs = exportAsset.getExportElement().getExportTransformer();
                    // A transformer on a set or search element applies to many assets, so it is
                    // dropped for any asset whose content type the transformer does not support.
                    // Transformers on an AssetExportElement are applied without this check.
                    if (!(exportAsset.getExportElement() instanceof AssetExportElement)) {
                        // If it is a special export element, make sure that the
                        // transformer will process the asset
                        Set<TeamsIdentifier> transformerIdSet = getContentTypeToTransformerIdSetMap(
                                request, session).get(
                                exportAsset.getAsset().getContentType());
                        if (transformerIdSet == null
                                || !transformerIdSet.contains(transformerArgs
                                        .getTransformerId())) {
                            log.warn("Unable to apply transformer with id "
                                    + transformerArgs.getTransformerId()
                                    + " to asset "
                                    + exportAsset.getAssetId()
                                    + " as the transformer doesn't support this asset's content type ");
                            transformerArgs = null;
                        }
                    }
                    
                } else if (defaultTransMap != null
                        && defaultTransMap.containsKey(exportAsset.getAsset()
                                .getContentType())) {
                    // Used only when the element has no transformer of its own.
                    transformerArgs = defaultTransMap.get(exportAsset.getAsset()
                            .getContentType());
                }
                // The deduplication key is the master content id. For clips it is replaced below
                // by the parent video's master content id.
                TeamsIdentifier contentId = exportAsset.getAsset()
                        .getMasterContentInfo().getId();
                
                
                if(VideoTranscodeHelper.isVideoClipAsset(exportAsset.getAsset())){
                    
                    // The clip's parent is found through its video metadata. When no metadata is
                    // found, the export is aborted.
                    MetadataCollection[] collectionArray= VideoTranscodeHelper.getVideoMetadata(exportAsset.getAsset().getAssetId(), session);
                    String parentVideoAssetId=null;
                   
                    if(collectionArray!=null && collectionArray.length>0){
                        
                        parentVideoAssetId = VideoTranscodeHelper.getClipParentAssetId(collectionArray[0], session);
                    } else{
                        throw new BaseTeamsException(
                                "message.error.video.clip.master.asset.not.found"
                                        + exportAsset.getAsset().getName(),
                                "Unable to retrieve parent video of Clip "
                                        + exportAsset.getAsset().getName());
                    }
                   
                    AssetIdentifier parentAssetId = new AssetIdentifier(parentVideoAssetId);
                    AssetDataLoadRequest dataRequest = new AssetDataLoadRequest();
                    dataRequest.setLoadAssetContentInfo(true);
                    RetrieveAssetsAndDataFromCriteriaTask task = new RetrieveAssetsAndDataFromCriteriaTask(new RetrieveAssetsCriteria(parentAssetId), dataRequest);
                    // The parent lookup uses a fresh TaskRequest set to continue on errors,
                    // independent of the caller's request settings.
                    TaskRequest taskRequest = new TaskRequest();
                    taskRequest.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
                    TaskResult<Asset[]> result = task.execute(taskRequest, session);
                    if(!result.isResultSuccessful()){
                        throw new BaseTeamsException("message.error.default", "Unable to retrieve assets");                       
                    }
                    // The first returned asset is taken. If it has no master content info,
                    // contentId stays the clip's own master id.
                    Asset parentAsset = result.getResultObject()[0];
                    
                    if(parentAsset!=null && parentAsset.getMasterContentInfo()!=null ){
                        contentId=parentAsset.getMasterContentInfo().getId();
                    }
                    
                } 
               
                
                
                // The transformer runs only the first time this content id is seen, and only when
                // some transformer was chosen.
                if (!stagedContentIds.contains(contentId) && transformerArgs != null) {
                    PerformAssetExportTransformationTask transformTask = new PerformAssetExportTransformationTask(
                            null, null, workingDir);
                    transformTask.setExportAsset(exportAsset);
                    transformTask.setTransformerArguments(transformerArgs);
                    transformTask.setJobId(String.valueOf(exportTaskData.getJobId()));
                    try {

                        transformTask.execute(request, session);
                    } catch (BaseTeamsException bte) {
                        // Under ALL_OR_NOTHING or DEFAULT_HANDLING the failure aborts the export.
                        // Any other mode drops the asset, records it as failed, sends a
                        // failed-status event and moves on to the next asset.
                        if (BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING.
                                equals(request.getBulkErrorHandlingAction()) ||
                            BulkProcessingConstants.ErrorHandlingActions.DEFAULT_HANDLING.
                                equals(request.getBulkErrorHandlingAction())) {
                            // Stop processing
                            throw bte;
                        }
                        LogUtils.logException(bte, "Transformation of asset "
                                + exportAsset.getAssetId() + " failed", false);
                        // Removing through the ListIterator keeps the running iteration valid.
                        // This also shrinks the shared asset list that later steps read.
                        exportAssetIter.remove();
                        exportTaskData.getExportResult().addFailedAsset(
                                exportAsset.getAssetId(), null);
                        ExportEventUtil.sendAssetFailedStatusEvent(
                                exportTaskData.getJobId(), exportAsset
                                        .getAssetId(), exportAsset.getAsset()
                                        .getName(), bte.getMessage(), session);
                        continue;
                    }

                    
                    // Only VIDEO and AUDIO content is deduplicated. Other content types shared by
                    // several assets are transformed again for each asset.
                    if (exportAsset.getAsset().getContentType().equals("VIDEO") || exportAsset.getAsset().getContentType().equals("AUDIO")){
                        stagedContentIds.add(contentId);
                    }
                    // Marking the asset transformed decides later whether its original is deleted,
                    // exported or kept.
                    exportAsset.setTransformed(true);
                }

                else if(stagedContentIds.contains(contentId) && transformerArgs != null){
                    // A repeat of already-transformed video or audio is marked transformed but has
                    // its master file cleared. getExportedFiles and the job-level file list
                    // therefore skip it, and its files are not exported twice.
                    exportAsset.setTransformed(true);
                    exportAsset.setMasterFile(null);
                }
                
            }
            
        }
        
        // Appends one AssetExportElement per remembered clip, each carrying the clip default
        // transformer. This modifies the export list that the caller passed in.
        if(!clipAssetsProcessedForOriginalConent.isEmpty()){
            
            RetrieveDefaultTransformerForClipAssetsTask task = new RetrieveDefaultTransformerForClipAssetsTask(
                    clipAssetsProcessedForOriginalConent.toArray(new AssetIdentifier[0]));
            Map<AssetIdentifier, TransformerArguments> defaultClipAssetTransformerMap = task.execute(request, session).getResultObject();
            for(AssetIdentifier assetId: clipAssetsProcessedForOriginalConent){
                log.debug("Adding default transformation for the clip asset:" + assetId.asString());
                AssetExportElement exportElement = new AssetExportElement();
                exportElement.setAssetId(assetId);
                exportElement.setExportTransformer(defaultClipAssetTransformerMap.get(assetId));

                exportList.getElementList().add(exportElement);
            }
        }
        log.trace("<<transformAssets()");
    }

    /*
     * Accessor method for a content type /transformer map
     */
    private static Map<String, Set<TeamsIdentifier>> getContentTypeToTransformerIdSetMap(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        // Runs the retrieval task on every call; nothing is cached here. It is called once for
        // each asset that has a transformer on a set or search element.
        return new RetrieveTransformerContentTypeMapTask().execute(request,
                session).getResultObject();
    }

    /**
     * Assign a location to store the contents.
     * 
     * @param exportAssets Assets selected for export
     * @param exportJobId The current export job's id
     * @param exportList The current export list
     * @param exportRequest Request parameters
     * @param request request
     * @param session The security session
     * 
     * @return Returns the location
     * 
     * @throws BaseTeamsException
     */
    private static File getManagedDirectory(List<ExportAsset> exportAssets,
            long exportJobId, ExportList exportList,
            ExportRequest exportRequest, TaskRequest request,
            SecuritySession session)
            throws BaseTeamsException {
        File workingDir = null;
        // A working directory is only created when some transformation applies. It is named by the
        // job id, so job 42 gives <managed dir>/42.
        if (containsAssetTransformations(exportAssets, exportList,
                exportRequest)) {
            log.debug("Asset transformations found - the working directory will be used");
            workingDir = new File(getDefaultExportManagedDirectory(request,
                    session), Long.toString(exportJobId));
            // mkdirs returns false when the directory already exists. A directory left over with
            // the same job id therefore also stops the export with an I/O error.
            if (!workingDir.mkdirs()) {
                throw new BaseTeamsException(
                        "message.error.export.io-error",
                        "Unable to create working directory "
                                + workingDir.getAbsolutePath());
            }
        }
        // Null here tells the caller to work directly in the export directory.
        return workingDir;
    }

    /**
     * Allow retrieval of the export directory to be dependent on the system
     * configuration. If the managed dir configuration key has a value, then
     * that will be used to get the path, otherwise a directory below the
     * teams home will be used.
     * 
     * @param request
     * @param session 
     * 
     * @return Returns the directory to be used when creating the parent export
     * directory
     * 
     * @throws BaseTeamsException
     */
    private static File getDefaultExportManagedDirectory(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>>GetExportManagedDirectory");

        File managedDirectoryFile = null;

        // Resolve the named area
        String managedDirectoryStr = resolveNamedArea(WORKING_DIRECTORY_NAMED_AREA, request, session);

        // If the managed directory key had no value, then
        // "data/cs/working_area/export/" below the teams home will be used.
        if (managedDirectoryStr == null) {

            // Without a configured named area, the default data/cs/working_area/export folder
            // under the home directory is used.
            File teamsHomeFile = TeamsConstants.TEAMS_HOME_DIR;
            StringBuilder builder = new StringBuilder("data").append(
                    File.separator).append("cs").append(File.separator).append(
                    "working_area").append(File.separator).append("export");
            String relativeDir = builder.toString();
            managedDirectoryFile = new File(teamsHomeFile, relativeDir);
        } else {
            // A configured path passes the path-traversal check before it is used.
            managedDirectoryFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(managedDirectoryStr));
        }
        if (log.isDebugEnabled()) {
            log.debug("Export working directory is ["
                    + managedDirectoryFile.getAbsolutePath() + "].");
        }
        log.trace("<<<GetExportManagedDirectory");
        return managedDirectoryFile;
    }

    /**
     * Resolves a named area using the supplied identifier.
     * 
     * @param namedArea The named area identifier.
     * @param request
     * @param session task session information
     * 
     * @return Returns the directory represented by the named area or null if it
     * cannot be resolved.
     * 
     * @throws BaseTeamsException
     */
    public static String resolveNamedArea(String namedArea,
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>>ResolveNamedArea");
        String namedAreaDirectory = null;
        // Fetches the full named-area map on each call and then looks up one key.
        GetNamedContentAreasMapTask namedAreaTask = new GetNamedContentAreasMapTask();
        @SuppressWarnings("unchecked")
        TaskResult<Map<String, String>> taskResult = namedAreaTask.execute(
                request, session);

        Map<String, String> contentAreaMap = taskResult.getResultObject();
        // Null when the map has no entry for the name. getDefaultExportManagedDirectory then falls
        // back to its default path.
        namedAreaDirectory = contentAreaMap.get(namedArea);
        if (log.isDebugEnabled()) {
            log.debug("Named area [" + namedArea + "] resolved to named area directory ["
                    + namedAreaDirectory + "].");
        }
        log.trace("<<<ResolveNamedArea");
        return namedAreaDirectory;
    }

    /**
     * Exports associated content for a list of assets. This loads the master
     * files and any supporting files (where requested within the asset export
     * request or export element). Two possible scenarios occur: 1) Asset
     * transformation will be required and therefore the output is placed in the
     * working directory. The export result will be updated to reflect the file
     * locations 2) Asset transformation will not be required and supporting
     * content files will be stored in the export directory with conflict
     * resolution performed as necessary. The export results are updated.
     * 
     * @param exportRequest
     * @param exportJobData encapsulates all information relating to the export process
     * @param exportList The export list
     * @param asyncExport indicates if the export is running asynchronously
     * @param request TaskRequest object
     * @param session The session information of the user
     * 
     * @return Returns a list of the content objects that contain the retrieved
     * information.
     * 
     * @throws BaseTeamsException
     */
    public static List<ContentResult> exportContentFromRepository(
            ExportRequest exportRequest, ExportJobData exportJobData,
            ExportList exportList,
            boolean asyncExport, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>exportContentFromRepository()");

        List<ContentResult> retrievedContentList = new ArrayList<ContentResult>();
        ExportResult exportResult = exportJobData.getExportResult();
        // Decide on the output location
        File workingDir = getManagedDirectory(exportJobData.getExportAssetList(), exportJobData.getJobId(),
                exportList, exportRequest, request, session);
        // Without a working directory, the export directory is used directly and the working area
        // is marked unused. Packaging then records files rather than moving them. Both directories
        // can be null, which is only logged.
        if (workingDir == null) {
            workingDir = exportJobData.getExportResult().getExportDir();
            if (workingDir == null) {
                log.warn("No export directory or working directory has been set");
            }
            exportJobData.setWorkingAreaUsed(false);
        } else {
            exportJobData.setWorkingAreaUsed(true);
        }

        // Recording the directory on the result is how completeExportProcessing later finds it.
        exportJobData.getExportResult().setWorkingDir(workingDir);

        // Get the default content request object
        ContentDataRequest defaultContentDataRequest = null;
        if (exportRequest.getContentRequest() != null) {
            defaultContentDataRequest = exportRequest.getContentRequest()
                    .getDefaultContentDataRequest();
        }
        // Construct content id map
        RetrieveContentToDirTask exportTask = new RetrieveContentToDirTask();
        // Tells the retrieval task whether the job is asynchronous. Results then carry either
        // content data or async destination files, which updateExportAssetWithContent both handle.
        exportTask.setRestoreAsyncContent(asyncExport);

        boolean debug = log.isDebugEnabled();
        Map<TeamsIdentifier, AssetIdentifier> exportedContentInfoToAssetId = new HashMap<TeamsIdentifier, AssetIdentifier>();
        ContentDataRequest cdr;
        ListIterator<ExportAsset> exportAssetIter = exportJobData.getExportAssetList().listIterator();
        // Maps each content id to retrieve to its data request. Its key set is what the single
        // retrieval call fetches, so content shared by several assets is requested only once.
        Map<TeamsIdentifier, ContentDataRequest> contentToRequestMap = new HashMap<TeamsIdentifier, ContentDataRequest>();
        // Groups assets under one key content id each: the master id, or the first rendition id
        // when there is no master. An asset is listed once per content file added for it. The map
        // is used to trace failures back to assets and to drive updateExportAssetWithContent.
        Map<TeamsIdentifier, List<ExportAsset>> contentToExportAssetMap = new HashMap<TeamsIdentifier, List<ExportAsset>>();
        // Holds a destination folder for each content id. It is filled when folder hierarchy is
        // preserved or collection folders are created.
        Map<TeamsIdentifier,File> contentToDestDirMap= new HashMap<TeamsIdentifier, File>();
        while (exportAssetIter.hasNext()) {
            ExportAsset exportAsset = exportAssetIter.next();
            

           
            // Prepare output dir
            File outputDir = workingDir;

            // Set and search elements get their own set_id_ or search_id_ subfolder under the
            // working directory. Other elements keep the working directory.
            if (exportRequest.isCreateCollectionFolders()) {
                outputDir = prepareCollectionFolders(workingDir, exportAsset, outputDir);
            }
            AssetContentInfo contentInfo = null;
            // For clips, content comes from the parent video asset. That asset's supporting list
            // is cleared in loadMasterVideoAssetOfClipAsset, so only its master is fetched.
            if(VideoTranscodeHelper.isVideoClipAsset(exportAsset.getAsset())){
                contentInfo = loadMasterVideoAssetOfClipAsset(exportAsset.getAsset().getAssetId(), request, session).getAssetContentInfo();
            }
            else{
            	contentInfo = exportAsset.getAsset().getAssetContentInfo();
            }

            RenditionContentInfo renditionContentInfo = exportAsset.getAsset().getRenditionContent();
            String folderHierarchyDir = null;
            File tempfolderHierarchyDir = null;
            // An asset with no content info of either kind gets no files. It stays in the list but
            // is not in any retrieval map.
            if (contentInfo == null && renditionContentInfo == null) {
                // Some content couldn't be found
                continue;
            }
            // Element-level data request if present, otherwise the request-wide default. Either
            // may be null.
            cdr = getContentDataRequest(defaultContentDataRequest, exportAsset);

            if (exportRequest.isPreserveFolderHierarchy()) {
              // Null when no root folders were selected or the asset has no container paths. The
              // asset then goes to outputDir unchanged.
              folderHierarchyDir =  getFolderHierarchyRelativePath(exportAsset, exportRequest.getSelectedRootFolderIds());
              if(folderHierarchyDir!=null){
                
                tempfolderHierarchyDir= new File(outputDir,folderHierarchyDir);
                // The folder is created whenever it is not already a directory. The mkdirs outcome
                // is only traced.
                if(!tempfolderHierarchyDir.isDirectory() || !tempfolderHierarchyDir.isAbsolute()){
                    boolean created= tempfolderHierarchyDir.mkdirs();
                    if (log.isTraceEnabled()) {
                        log.trace("exportContentFromRepository>> tempfolderHierarchyDir "+ tempfolderHierarchyDir + " created "+created );
                    }                
                }
                // The relative path is recorded on the asset only when the folder exists after the
                // creation attempt.
                if(tempfolderHierarchyDir.isDirectory() && tempfolderHierarchyDir.exists()){
                    exportAsset.setRelativePath(folderHierarchyDir);
                    if (log.isTraceEnabled()) {
                        log.trace("exportContentFromRepository>> exportAsset " + exportAsset.getAssetId()  + " outputDir "+outputDir );
                    }
                   
                }
              }
            }
            // Determine the content request identifiers to export. This will
            // contain the master content id and any requested subfiles if
            // applicable
            TeamsIdentifier contentToExportMapKey = null;
            if (contentInfo != null && contentInfo.getMasterContent() != null) {
                if (exportRequest.isPreserveFolderHierarchy()) {
                    // Puts the master into its hierarchy folder. A later asset with the same
                    // master id overwrites the folder.
                    contentToDestDirMap.put(
                            contentInfo.getMasterContent().getId(), tempfolderHierarchyDir);
                }
                boolean loadContentInfo = true;
                if (exportedContentInfoToAssetId.containsKey(contentInfo
                        .getMasterContent().getId())) {
                    loadContentInfo = false;
                } else {
                    exportedContentInfoToAssetId.put(contentInfo
                            .getMasterContent().getId(), exportAsset
                            .getAssetId());
                }

                contentToExportMapKey = contentInfo.getMasterContent().getId();
                // A put overwrites any earlier value. When two assets share content but carry
                // different data requests, the later asset's request wins.
                contentToRequestMap.put(contentInfo.getMasterContent().getId(),
                        cdr);
                if (contentToExportAssetMap.get(contentToExportMapKey) == null) {
                    contentToExportAssetMap.put(contentToExportMapKey,
                            new ArrayList<ExportAsset>());
                }
                contentToExportAssetMap.get(contentToExportMapKey).add(
                        exportAsset);
                if (debug) {
                    log.debug("Added master content file with id "
                            + contentInfo.getMasterContent().getId()
                            + " to asset " + exportAsset.getAssetId() + "("
                            + exportAsset.getAsset().getName() + ")");
                }
                // Supporting files come in by one of three routes, tried in order: all of them
                // when the request asks for supporting content, all when the element includes all
                // subfiles, or only the ids listed on the element.
                boolean exportSupportingFiles = exportRequest
                        .getContentRequest() != null
                        && exportRequest.getContentRequest()
                                .isExportSupportingContent();
                if (exportSupportingFiles
                        && contentInfo.getSupportingContentList() != null) {
                    for (ContentInfo supInfo : contentInfo
                            .getSupportingContentList()) {
                        // Supporting ids are requested, but the asset is filed under its master
                        // key, so failures on these ids do not appear under a key of their own.
                        contentToRequestMap.put(supInfo.getId(), cdr);
                        if (contentToExportAssetMap
                                .get(contentToExportMapKey) == null) {
                            contentToExportAssetMap.put(
                                    contentToExportMapKey,
                                    new ArrayList<ExportAsset>());
                        }
                        contentToExportAssetMap.get(contentToExportMapKey).add(
                                exportAsset);
                        
                        if (debug) {
                            log.debug("Added sub content file with id "
                                    + supInfo.getId() + " to asset "
                                    + exportAsset.getAssetId() + "("
                                    + exportAsset.getAsset().getName() + ")");
                        }
                        if (exportRequest.isPreserveFolderHierarchy()) {
                            contentToDestDirMap.put(
                                    supInfo.getId(),
                                    tempfolderHierarchyDir);
                        }
                    }
                } else if (exportAsset.getExportElement() instanceof AssetExportElement) {
                    AssetExportElement assetExportElement = (AssetExportElement) exportAsset
                            .getExportElement();
                    if (assetExportElement.isIncludeAllSubfiles()
                            && contentInfo.getSupportingContentList() != null) {
                        for (ContentInfo supInfo : contentInfo
                                .getSupportingContentList()) {
                            contentToRequestMap.put(supInfo.getId(), cdr);
                            if (contentToExportAssetMap
                                    .get(contentToExportMapKey) == null) {
                                contentToExportAssetMap.put(
                                        contentToExportMapKey,
                                        new ArrayList<ExportAsset>());
                            }
                            contentToExportAssetMap.get(contentToExportMapKey)
                                    .add(exportAsset);
                           
                            if (debug) {
                                log.debug("Added sub content file with id "
                                        + supInfo.getId() + " to asset "
                                        + exportAsset.getAssetId() + "("
                                        + exportAsset.getAsset().getName()
                                        + ")");
                            }
                            if (exportRequest.isPreserveFolderHierarchy()) {
                                contentToDestDirMap.put(
                                        supInfo.getId(),
                                        tempfolderHierarchyDir);
                            }
                        }
                    } else {
                        boolean exportSpecificContent = assetExportElement
                                .getSubfilesContentIdsToExport() != null
                                && assetExportElement
                                        .getSubfilesContentIdsToExport().size() > 0;
                        // Only the listed subfile ids are requested. These ids are not checked
                        // against the asset's own supporting list.
                        if (exportSpecificContent) {
                            for (TeamsIdentifier id : assetExportElement
                                    .getSubfilesContentIdsToExport()) {
                                contentToRequestMap.put(id, cdr);
                                if (contentToExportAssetMap
                                        .get(contentToExportMapKey) == null) {
                                    contentToExportAssetMap
                                            .put(
                                                    contentToExportMapKey,
                                                    new ArrayList<ExportAsset>());
                                }
                                contentToExportAssetMap.get(
                                        contentToExportMapKey).add(exportAsset);
                                if (exportRequest.isPreserveFolderHierarchy()) {
                                    contentToDestDirMap.put(id,tempfolderHierarchyDir);
                                }
                            }
                        }
                    }
                }
            }
            // Requests one preview rendition: the PDF preview if present and not a MASTER kind,
            // otherwise the preview under the same test.
            if (renditionContentInfo != null) {
                ContentInfo pdfPreviewContentInfo = renditionContentInfo
                        .getPdfPreviewContent();
                
                if (pdfPreviewContentInfo != null
                        && !"MASTER".equals(pdfPreviewContentInfo
                                .getContentKind())) {
                    
                    // An asset with no master content uses its first rendition id as its grouping
                    // key.
                    if (contentToExportMapKey == null) {
                        contentToExportMapKey = pdfPreviewContentInfo.getId();
                    }
                    contentToRequestMap.put(pdfPreviewContentInfo.getId(), cdr);
                    if (contentToExportAssetMap.get(contentToExportMapKey) == null) {
                        contentToExportAssetMap.put(contentToExportMapKey,
                                new ArrayList<ExportAsset>());
                    }
                    contentToExportAssetMap.get(contentToExportMapKey).add(
                            exportAsset);
                    if (debug) {
                        log.debug("Added preview content file with id "
                                + pdfPreviewContentInfo.getId()
                                + " to asset " + exportAsset.getAssetId() + "("
                                + exportAsset.getAsset().getName() + ")");
                    }
                    if (exportRequest.isPreserveFolderHierarchy()) {
                        contentToDestDirMap.put(pdfPreviewContentInfo.getId(),tempfolderHierarchyDir);
                    }
                    
                } else {
                    ContentInfo previewContentInfo = renditionContentInfo
                            .getPreviewContent();
                    if (previewContentInfo != null
                            && !"MASTER".equals(previewContentInfo
                                    .getContentKind())) {
                        
                        if (contentToExportMapKey == null) {
                            contentToExportMapKey = previewContentInfo.getId();
                        }
                        contentToRequestMap.put(previewContentInfo.getId(), cdr);
                        if (contentToExportAssetMap.get(contentToExportMapKey) == null) {
                            contentToExportAssetMap.put(contentToExportMapKey,
                                    new ArrayList<ExportAsset>());
                        }
                        contentToExportAssetMap.get(contentToExportMapKey).add(
                                exportAsset);
                        if (debug) {
                            log.debug("Added preview content file with id "
                                    + previewContentInfo.getId()
                                    + " to asset " + exportAsset.getAssetId() + "("
                                    + exportAsset.getAsset().getName() + ")");
                        }
                        if (exportRequest.isPreserveFolderHierarchy()) {
                            contentToDestDirMap.put(previewContentInfo.getId(),tempfolderHierarchyDir);
                        }
                       
                    }
                }                
                // By Java operator precedence this reads (no preview and no PDF preview) or
                // (thumbnails requested). For example, an asset with a PDF preview gets a
                // thumbnail only when the content request asks for thumbnails.
                if (renditionContentInfo.getPreviewContent() == null
                        && renditionContentInfo.getPdfPreviewContent() == null
                        || exportRequest.getContentRequest() != null
                        && exportRequest.getContentRequest()
                                .isExportThumbnailContent()) {
                    ContentInfo thumbnailContentInfo = renditionContentInfo
                            .getThumbnailContent();
                    if (thumbnailContentInfo != null
                            && !"MASTER".equals(thumbnailContentInfo
                                    .getContentKind())) {
                        
                        if (contentToExportMapKey == null) {
                            contentToExportMapKey = thumbnailContentInfo.getId();
                        }
                        contentToRequestMap.put(thumbnailContentInfo.getId(), cdr);
                        if (contentToExportAssetMap.get(contentToExportMapKey) == null) {
                            contentToExportAssetMap.put(contentToExportMapKey,
                                    new ArrayList<ExportAsset>());
                        }
                        contentToExportAssetMap.get(contentToExportMapKey).add(
                                exportAsset);
                        if (debug) {
                            log.debug("Added thumbnail content file with id "
                                    + thumbnailContentInfo.getId()
                                    + " to asset " + exportAsset.getAssetId() + "("
                                    + exportAsset.getAsset().getName() + ")");
                        }
                        if (exportRequest.isPreserveFolderHierarchy()) {
                            contentToDestDirMap.put(thumbnailContentInfo.getId(),tempfolderHierarchyDir);
                        }
                    }
                }
                
            }
            
            // The map and the directory are set on each pass, so the task keeps only the output
            // directory of the last asset. Per-asset directories reach the task solely through
            // contentToDestDirMap, which is filled when folder hierarchy is preserved or
            // collection folders are created.
            if (exportRequest.isCreateCollectionFolders()) {
                // Only ids that have no folder yet are filled in, so a preserved hierarchy folder
                // takes precedence over the collection folder.
                for (TeamsIdentifier contentId : contentToRequestMap.keySet()) {
                    if (!contentToDestDirMap.containsKey(contentId)) {
                        contentToDestDirMap.put(contentId, outputDir);
                    }
                }
            }
            exportTask.setContentToRequestMap(contentToRequestMap);
            exportTask.setDirectory(outputDir);
            
        }
        log.trace("<<exportContentFromRepository()");
        
        // The destination map is handed to the task only when at least one asset contributed
        // content.
        if(!contentToExportAssetMap.isEmpty()){
            exportTask.setContentIdToDestDirectoryMap(contentToDestDirMap);
        }
        
        Set<ExportAsset> failedAsset = new HashSet<ExportAsset>();
        // When no content was requested at all, retrieval is skipped and no asset fails.
        if (!contentToRequestMap.isEmpty()) {
            failedAsset = retrieveContentForAsset(retrievedContentList,
                    exportResult, contentToRequestMap.keySet(), exportTask,
                    contentToExportAssetMap, request, session);
        }
        // Failed assets are removed from the shared list, so descriptor writing and packaging
        // never see them.
        if (!failedAsset.isEmpty()) {
            ListIterator<ExportAsset> exportAssetIterator = exportJobData.getExportAssetList().listIterator();
            while(exportAssetIterator.hasNext()){
                ExportAsset asset = exportAssetIterator.next();
                if(failedAsset.contains(asset)){
                    exportAssetIterator.remove();
                }
            }
        }
        log.trace("<<exportContentFromRepository()");
        return retrievedContentList;
    }

    private static Set<ExportAsset> retrieveContentForAsset(
            List<ContentResult> retrievedContentList,
            ExportResult exportResult,
            Set<TeamsIdentifier> contentIdList,
            RetrieveContentToDirTask exportTask,
            Map<TeamsIdentifier, List<ExportAsset>> contentToExportAssetMap,
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // Run the retrieval task
        TaskResult result = null;
        Set<ExportAsset> failedAsset = new HashSet<ExportAsset>();
        try {
            // Retrieval runs under ALL_OR_NOTHING execution options whatever the caller asked for.
            // The options are removed again on both the success path and the failure path.
            TaskExecutionOptions options = new TaskExecutionOptions(
                    BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING,
                    request.isPermissionsCheckingSuppressed(),
                    request.isEventSendingSuppressed());
            request.addExecutionOptions(options);
            
            result = exportTask.execute(request, session);
            Map<TeamsIdentifier, ContentResult> contentMap = (Map<TeamsIdentifier, ContentResult>) result
                    .getResultObject();
            request.removeExecutionOptions();
            // Expects one result per requested id. For example, 5 ids and 4 results throws, and
            // the handler below treats that like any other retrieval failure.
            if (contentMap.size() != contentIdList.size()) {
                throw new BaseTeamsException(
                        "message.error.common.internal-processing-error",
                        "Unexpected number of content objects returned");
            }
            // Every retrieved ContentResult is handed back to the caller through the supplied
            // list.
            retrievedContentList.addAll(contentMap.values());
            updateExportAssetWithContent(contentToExportAssetMap.values(),
                    contentMap, request, session);
            
        } catch (BaseTeamsException bte) {
            request.removeExecutionOptions();
            // Only the caller's own ALL_OR_NOTHING setting, or a retrieval that returned no
            // result, rethrows. Other settings map each failed content id back to its assets and
            // mark those assets as failed.
            if (result == null || BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING
                    .equals(request.getBulkErrorHandlingAction())) {
                // Stop processing
                throw bte;
            }
            // Failed ids come from the task result's details and are matched against the grouping
            // keys.
            Map<TeamsIdentifier, BaseTeamsException> failedMap = result
                    .getResultDetails().getFailedObjectToExceptionMap();
            for (TeamsIdentifier failedId: failedMap.keySet()) {
                List<ExportAsset> exportAssetList = contentToExportAssetMap.get(failedId);
                // A failed id that is not a grouping key, such as a supporting content id, is
                // skipped here.
                if (exportAssetList == null) {
                    continue;
                }
                for (ExportAsset exportAsset : exportAssetList){
                    LogUtils.logException(bte, "Content export of asset "
                            + exportAsset.getAssetId() + " failed", false);
                    // The same exception message is reported for every asset grouped under a
                    // failed id.
                    failedAsset.add(exportAsset);
                    exportResult.addFailedAsset(exportAsset.getAssetId(), null);
                    ExportEventUtil.sendAssetFailedStatusEvent(exportResult
                            .getJobId().asLong(), exportAsset.getAssetId(),
                            exportAsset.getAsset().getName(), bte.getMessage(),
                            session);
                }
            }
        }
        return failedAsset;
    }


    /**
     * Update the asset data to notify of the file location information
     */
    private static void updateExportAssetWithContent(
            Collection<List<ExportAsset>> exportAssetList,
            Map<TeamsIdentifier, ContentResult> contentMap, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        boolean debug = log.isDebugEnabled();
        ContentResult rcMaster = null;
        // An asset listed several times in its group is processed once per listing, each time with
        // the same outcome.
        for (List<ExportAsset> exportAssetColl: exportAssetList) {
            for(ExportAsset exportAsset: exportAssetColl){
            ContentInfo masterContentInfo = exportAsset.getAsset().getMasterContentInfo();
            if (masterContentInfo != null) {
                
                // For a clip, the parent video is loaded again to find the master content id that
                // was fetched. This happens once per listing of the clip.
                if(VideoTranscodeHelper.isVideoClipAsset(exportAsset.getAsset())){
                    rcMaster = contentMap.get(loadMasterVideoAssetOfClipAsset(exportAsset.getAsset().getAssetId(), request, session).getMasterContentInfo().getId());
                } else{       
                    rcMaster = contentMap.get(exportAsset.getAsset().getMasterContentInfo().getId());
                }
                
                // A master that is missing from the results aborts the whole update, because every
                // master id was part of the request.
                if (rcMaster == null) {
                    throw new BaseTeamsException(
                            "message.error.content.not.found",
                            "Unable to retrieve master content with id "
                                    + exportAsset.getAsset()
                                            .getMasterContentInfo().getId());
                }
                File masterFile;
                // Synchronous results carry the file in their content data. Asynchronous ones give
                // the destination file the content will be restored to.
                if (rcMaster.getContentData() != null) {
                    masterFile = rcMaster.getContentData().getFile();
                } else {
                    masterFile = rcMaster.getAsyncContentData()
                            .getDestinationFile();
                }
                exportAsset.setMasterFile(masterFile);
                // The original working-area master starts out equal to the master. Transformations
                // may later replace the master file, while this one keeps pointing at the
                // retrieved original.
                exportAsset.setOriginalWorkingAreaMasterFile(masterFile);
                if (debug) {
                    log.debug("Set master file to "
                            + masterFile.getName()
                            + " with id "
                            + rcMaster.getContentId()
                            + " for asset "
                            + exportAsset.getAssetId()
                            + "("
                            + exportAsset.getAsset()
                                    .getName() + ")");
                }
                AssetContentInfo assetContentInfo = exportAsset.getAsset()
                        .getAssetContentInfo();
                if (assetContentInfo != null
                        && assetContentInfo.getSupportingContentList() != null) {
                    List<ContentInfo> subList = assetContentInfo
                            .getSupportingContentList();
                    List<File> subfiles = new ArrayList<File>(subList.size());
                    for (ContentInfo subInfo : subList) {
                        ContentResult sub = contentMap.get(subInfo.getId());
                        // Supporting content that was not requested is absent from the map and
                        // is skipped.
                        if (sub == null) {
                            continue;
                        }
                        File subFile;
                        if (sub.getContentData() != null) {
                            subFile = sub.getContentData().getFile();
                        } else {
                            subFile = sub.getAsyncContentData()
                                    .getDestinationFile();
                        }
                        subfiles.add(subFile);
                        if (debug) {
                            log.debug("Added sub file "
                                    + subFile.getName()
                                    + " with id "
                                    + sub.getContentId()
                                    + " for asset "
                                    + exportAsset.getAssetId()
                                    + "("
                                    + exportAsset.getAsset()
                                            .getName() + ")");
                        }
                    }
                    // Only retrieved supporting files are listed, in supporting-list order. Both
                    // the current and the original supporting lists start out equal.
                    exportAsset.setSupportingFiles(subfiles);
                    exportAsset
                            .setOriginalWorkingAreaSupportingFiles(exportAsset
                                    .getSupportingFiles());
                }
            }
            RenditionContentInfo renditionContent = exportAsset.getAsset()
                    .getRenditionContent();
            if (renditionContent != null) {
                // Preview choice follows the same order as updateContentInfo: PDF preview, then
                // preview, then thumbnail, skipping MASTER kinds.
                ContentInfo preview = renditionContent.getPdfPreviewContent();
                if (preview == null
                        || "MASTER".equals(preview.getContentKind())) {
                    preview = renditionContent.getPreviewContent();   
                    if (preview == null
                            || "MASTER".equals(preview.getContentKind())) {
                        preview = renditionContent.getThumbnailContent();
                        if (preview != null
                                && "MASTER".equals(preview.getContentKind())) {
                            preview = null;
                        }
                    }
                }
                if (preview != null) {
                    ContentResult sub = contentMap.get(preview.getId());
                    if (sub == null) {
                        // Unlike supporting content, a chosen preview that is missing from the
                        // results is an error rather than being skipped.
                        throw new BaseTeamsException(
                                "message.error.content.not.found",
                                "Unable to retrieve supporting content with id "
                                        + preview.getId());
                    }
                    File previewFile;
                    if (sub.getContentData() != null) {
                        previewFile = sub.getContentData().getFile();
                    } else {
                        previewFile = sub.getAsyncContentData()
                                .getDestinationFile();
                    }
                    exportAsset.setPreviewFile(previewFile);
                    exportAsset.setOriginalWorkingAreaPreviewFile(previewFile);
                } else {
                    // Clears any earlier preview so the asset never keeps a stale preview file.
                    exportAsset.setPreviewFile(null);
                    exportAsset.setOriginalWorkingAreaPreviewFile(null);
                }
            }
        }
    }
    
}

    /**
     * Update the export result with metadata for the transferred assets
     */
    public static void updateResultInfo(ExportJobData jobData, ExportRequest exportRequest) {
        ExportResult exportResult = jobData.getExportResult();
        ExportResultDataFilter exportDataRequest = exportRequest.getExportResultDataFilter();
        // A missing filter is replaced by a freshly built one.
        if (exportDataRequest == null) {
            exportDataRequest = new ExportResultDataFilter();
        }
        List<Asset> assetList = new ArrayList<Asset>(jobData
                .getExportAssetList().size());
        
       // Suppression only applies when the system setting is "Y" (case-insensitive). The default
       // is "N", in which case assets are passed through unchanged.
       String exportResultDataFilterEnabled = SystemSettingTaskHelper
               .getSystemSetting("EXPORT", "SERVER",  "EXPORT_RESULT_DATA_FILTER_ENABLED", "N");

        for (ExportAsset exportAsset : jobData.getExportAssetList()) {
            Asset asset = exportAsset.getAsset();

            if ("Y".equalsIgnoreCase(exportResultDataFilterEnabled)) {
                if (exportDataRequest.isSuppressMetadata()) {
                    asset.setMetadata(null);
                }
                if (exportDataRequest.isSuppressAssetDescriptorData()) {
                    asset.setAccessControlDescriptor(null);
                }
                if (exportDataRequest.isSuppressLinkCollectionData()) {
                    asset.setLinks(null);
                }
                if (exportDataRequest.isSuppressRenditionContentInfo()) {
                    asset.setRenditionContent(null);
                }
                if (exportDataRequest.isSuppressSecurityPolicyInfo()) {
                    // The security policy list is emptied before the field is nulled, so any
                    // holder of the list also sees it empty.
                    if (asset.getSecurityPolicyList() != null) {
                        asset.getSecurityPolicyList().clear();
                    }
                    asset.setSecurityPolicies(null);
                }
                if (exportDataRequest.isSuppressVocabTermsInfo()) {
                    if (asset.getVocabTermList() != null) {
                        asset.getVocabTermList().clear();
                    }
                    asset.setVocabTerms(null);
                }
            }
            assetList.add(asset);
        }
        // Every asset still in the list counts as exported and successful, since failed assets
        // were removed earlier.
        exportResult.setExportedAssets(assetList);
        for (Asset asset : assetList) {
            exportResult.addSuccessfulAsset(asset.getAssetId());
        }
        // With failures, the result code is 2 when nothing was exported and 1 when some assets
        // were. With no failures, the code is left as it was.
        if (exportResult.getListOfFailedAssetId() != null && !exportResult.getListOfFailedAssetId().isEmpty()) {
            if (exportResult.getExportedAssets().isEmpty()) {
                
                exportResult.setResultCode(2);
            } else {
                
                exportResult.setResultCode(1);
            }
        }
    }
    
    /**
     * Finds a clip's parent video by loading the clip's links and following the first link of the
     * belongs-to-video type. It then loads that asset with its content info and throws when no
     * parent can be found.
     */
    private static Asset loadMasterVideoAssetOfClipAsset(AssetIdentifier clipAssetId, TaskRequest request, SecuritySession session) throws BaseTeamsException{
        
        Asset masterVideoAsset=null;
        RetrieveAssetsCriteria criteria = new RetrieveAssetsCriteria();
        
        criteria.setAssetIds(new AssetIdentifier[]{clipAssetId});
        
        AssetDataLoadRequest dataLoadRequest = new AssetDataLoadRequest();
        dataLoadRequest.setLoadDestinationLinks(true);
        
        RetrieveAssetsAndDataFromCriteriaTask task  = new RetrieveAssetsAndDataFromCriteriaTask(criteria, dataLoadRequest);
    
        TaskResult result= task.execute(request, session);
        
        if(result!=null && result.getResultObject()!=null && result.getResultObject() instanceof Asset[] ){

            Asset[] asset= (Asset[])result.getResultObject();
            TeamsIdentifier masterVideoAssetId=null;
            // The link search runs only when the first returned asset is the requested clip.
            if (asset.length> 0 && asset[0].getAssetId().equals(clipAssetId)){
                
                LinkCollection linkCollection = asset[0].getLinks();
                
                if (linkCollection != null) {
                    Link[] links= linkCollection.getAllLinksFromSource();
                    for (Link link: links) {
                        // The first matching link wins. Its destination id is the parent video
                        // asset.
                        if (link.getLinkTypeId().equals(LinkTypeConstants.BELONGS_TO_VIDEO_LINK_TYPE_ID)){
                            masterVideoAssetId=link.getLinkDestinationId();
                            break;
                            
                        }
                    
                }
            }
            }
            
            if(masterVideoAssetId!=null){
                criteria = new RetrieveAssetsCriteria();
                criteria.setAssetIds(new AssetIdentifier[]{ new AssetIdentifier(masterVideoAssetId.asString())});
                dataLoadRequest = new AssetDataLoadRequest();
                dataLoadRequest.setLoadAssetContentInfo(true);
                task = new RetrieveAssetsAndDataFromCriteriaTask(criteria, dataLoadRequest);
                // The second lookup loads content info only, which is all the callers read from
                // the parent.
                asset = task.execute(request, session).getResultObject();
                if(asset!=null && asset.length>0){
                    masterVideoAsset= asset[0];
                }
                
            }
            
        }
        
        // The parent's supporting list is cleared so that callers fetch and map only its master
        // content.
        if (masterVideoAsset != null) {
            if (masterVideoAsset.getAssetContentInfo() != null) {
                masterVideoAsset.getAssetContentInfo()
                        .setSupportingContentList(null);
            }
            return masterVideoAsset;
        }else{
            throw new BaseTeamsException(
                    "message.error.export.no-master-asset-for-clip",
                    "Unable to retrieve master asset of clip "
                            + clipAssetId);
        }
        
    }
    
    /**
     * Determines the content data request object to use for an individual asset.
     */
    private static ContentDataRequest getContentDataRequest(ContentDataRequest defaultContentDataRequest,ExportAsset exportAsset) {
        ContentDataRequest cdr;
        // An element's own data request overrides the request-wide default.
        if (exportAsset.getExportElement() != null && exportAsset.getExportElement().getContentDataRequest() != null) {
            cdr = exportAsset.getExportElement().getContentDataRequest();
        } else {
            cdr = defaultContentDataRequest;
        }
        return cdr;
    }

    /**
     * Configures the export dir for a an individual asset when it has been
     * requested that collection folders be created.
     */
    private static File prepareCollectionFolders(File destDir, ExportAsset exportAsset, File outputDir)
            throws BaseTeamsException {
            // A set element yields destDir/set_id_ followed by the set id's string form. The name
            // passes path-traversal validation, and the folder is created if missing.
            if (exportAsset.getExportElement() instanceof SetExportElement) {
                SetExportElement setElement = (SetExportElement) exportAsset.getExportElement();
                 outputDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(destDir),
                        FilenameConflictUtils
                                .validateFilenameForPathTraversal(SET_SUB_DIRECTORY
                                        + setElement.getSetId().asString()));
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }
            } else if (exportAsset.getExportElement() instanceof SearchExportElement) {
                // A search element yields a search_id_ folder in the same way.
                SearchExportElement searchElement = (SearchExportElement) exportAsset
                        .getExportElement();
                outputDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(destDir),
                        FilenameConflictUtils
                                .validateFilenameForPathTraversal(SEARCH_SUB_DIRECTORY
                                        + searchElement.getSearchId().asString()));
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }
            }
            // Other element kinds get the outputDir that was passed in, unchanged.
            return outputDir;
        
    }
    
    /**
     * This is to update the command export job context data before start Job
     * Processing. Export Request, Export List
     * @throws Exception 
     * 
     */
    public static void updateExportJobContext(ExportRequest _exportRequest, ExportList _exportList, ExportJobData _exportJobData, SecuritySession session) throws Exception{
        
        // Stores the request, list and job data under context keys and saves the context. Nothing
        // happens when no context exists for the job instance id.
        JobContext jobContext = JobFactory.getInstance().getJobService().retrieveJobContext(_exportRequest.getJobInstanceId());
        if (jobContext != null) {
            jobContext.getData().put(JobUtils.getKeyForContext("{exportRequest}"), _exportRequest);
            jobContext.getData().put(JobUtils.getKeyForContext("{exportList}"), _exportList);
            jobContext.getData().put(JobUtils.getKeyForContext("{exportJobData}"), _exportJobData);
        
            // Changes to the context's data map are persisted only by this explicit save.
            JobFactory.getInstance().getJobService().saveJobContext(_exportRequest.getJobInstanceId(), jobContext);
        }
        
    }
    
    /**
     * 
     * Get the Transformer Entity
     * 
     * @param tranformerId
     * @param request
     * @param session
     *
     * @return
     * @throws BaseTeamsException
     */
    public static TransformerInfoEntity getExportTransformer(TeamsIdentifier tranformerId,
            TaskRequest request, SecuritySession session) throws BaseTeamsException {
        RetrieveTransformerInfoEntityTask retrieveTransformerTask = null;
        retrieveTransformerTask = new RetrieveTransformerInfoEntityTask();
        // Looks up the transformer entity by id through its retrieval task and returns that task's
        // result object.
        retrieveTransformerTask.setTransformerId(tranformerId);

        return retrieveTransformerTask.execute(request, session)
                .getResultObject();
    }
    
    /**
     * Builds the relative folder path of an asset below the selected root
     * folders.
     * 
     * @param exportAsset
     * @param rootFolderSelected
     * @return
     */
    public static String  getFolderHierarchyRelativePath(ExportAsset exportAsset, List<TeamsIdentifier> rootFolderSelected ){ 
        String relativeFolderPath ="";
        List<ContainerPath> ContainerPathList= exportAsset.getAsset().getPathList();
        // A null root list returns null, even when the asset has container paths.
        if(rootFolderSelected== null){
            return null;
        }
        if(ContainerPathList!= null && (ContainerPathList.size()!=0 )){
            
            // Stops at the first container path that produced a non-empty result.
            for( ContainerPath containerPath:ContainerPathList){
                if(StringUtils.isNotBlank(relativeFolderPath)){
                    break;
                }
                for(LightContainer lightContainer: containerPath.getParents()){
                    
                    // Each parent that matches a selected root is prepended after sanitizing its
                    // name. For example, parents visited as A then B, with both selected, give
                    // B/A/ with a trailing separator.
                    if(rootFolderSelected.contains(lightContainer.getOriginalUoiId())) {
                        relativeFolderPath= FilenameSanitizer.getInstance().sanitize(lightContainer.getName())+File.separator+relativeFolderPath;
                        log.debug("Relative path for export asset :" +exportAsset.getAssetId().asString() +" is :"+relativeFolderPath);
                    }
                }
                
            }
            
            // Returns an empty string, not null, when no parent matched. The caller then builds
            // its folder from that empty path.
            return relativeFolderPath.toString();
        }else{
            return null;}
        
    }

    /**
     * Sends an Asset Converted event (from the master file in the original working area to the
     * transformed one) when the asset has a master file.
     */
    public static void sendAssetConvertedExportEvent(ExportAsset exportAsset, SecuritySession session)
        throws BaseTeamsException
    {
        // No event is sent when the master file is null, such as a duplicate video or audio asset
        // whose master was cleared.
        if (exportAsset.getMasterFile() != null)
        {
            Event event = new Event(
                EventConstants.EventContextType.INFO, 6, EventConstants.ASSET_EXPORT_CONVERSION_STATUS_EVENT_ID);
            event.setObjectType("ASSET");
            event.setObjectId(exportAsset.getAssetId().asString());
            event.setObjectName(exportAsset.getAsset().getName());
            event.setMessage("Asset is being converted on Export");
            List<NameValue> dataList = new ArrayList<NameValue>(2);
            // Uses file names only. An original working-area master must be set, because its name
            // is read directly.
            dataList.add(new NameValue("From", exportAsset.getOriginalWorkingAreaMasterFile().getName()));
            dataList.add(new NameValue("To", exportAsset.getMasterFile().getName()));
            event.setData(dataList);
            EventPublisher.sendTeamsEvent(event, false, session);
        }
    }
}

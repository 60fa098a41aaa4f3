package com.eldanex.server.tools.bulkimport;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.services.AssetImportServices;
import com.eldanex.asset.links.services.AssetLinksServices;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.internal.FilenameSanitizer;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerType;
import com.eldanex.container.RootIdentifier;
import com.eldanex.container.admin.ContainerTypeAdminServices;
import com.eldanex.container.services.ContainerServices;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.legacy.ExportConstants;
import com.eldanex.links.Link;
import com.eldanex.links.LinkCollection;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.manageddirectory.services.ManagedDirectoryServices;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataConstants;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.services.MetadataServices;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.search.services.AssetSearchServices;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.services.SecurityPolicyServices;
import com.eldanex.security.session.services.AuthenticationServices;
import com.eldanex.system.services.SystemServices;
import com.eldanex.xml.asset.AssetXmlParser;
import com.eldanex.xml.asset.AssetXmlWriter;
import com.weldero.job.DataType;
import com.weldero.job.Job;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobCriteria;
import com.weldero.job.JobParameter;
import com.weldero.job.JobRequest;
import com.weldero.job.Status;
import com.weldero.job.services.JobServices;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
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
import java.util.Properties;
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

/**
 * This class reads in the files found within a directory and then creates
 * import jobs for them.
 *
 */
public class BulkImport {
    
    /**
     * Subdirectory of the import directory that receives failed source XMLs, generated Failed_
     * XMLs and the failed-import report; moveXmlFilesToFailedDir and dumpFailedImportJob each
     * create it on demand.
     */
    private static final String FAILED_DIRECTORY_NAME = "failed";
    /**
     * Subdirectory of the import directory that holds the validation report; process deletes the
     * old report and tries to remove this directory at the start of each run.
     */
    private static final String REPORT_DIRECTORY_NAME = "report";
    
	private static final Log log = LogFactory.getLog(BulkImport.class);
	
	/**
	 * A directory holding this file makes process abandon the run (root) or makes
	 * collectFilesToProcess skip it (subdirectory); the file itself is also never collected for
	 * import.
	 */
	private static final String LOCK_FILENAME = ".bulkimport.lck";
	/**
	 * Report inside the failed directory with one "Failed file :" line per failed content file; it
	 * is deleted only on the first failure of a JVM run and appended to afterwards.
	 */
	private static final String REPORT_FILE_NAME="FailedImportFileNames.log";
	/**
	 * Validation report inside the report directory: one line per missing or directory file
	 * reference, or the single line "No Validation Errors" when the builders found none.
	 */
	private static final String REPORT_FILE_NAME_DOES_NOT_EXISTS="validatefileref.log";
	/**
	 * Property keys in the createfolder configuration that are read as settings; every other key
	 * becomes a metadata field in buildMetadataModel.
	 */
	private static final String SECURITY_POLICES = "security_policies";
	private static final String FOLDER_TYPE = "folder_type";
	
	public static final String STR_METADATA_FIELD_ID__ASSET_NAME = "ELDANEX.FIELD.ASSET NAME";
	/**
	 * Files that performCleanup deletes: originals that moveContent copied in copy mode and each
	 * processed source XML. dumpFailedImportJob and the batch import drop the entries of failed
	 * files so those survive.
	 */
	private Collection<ContentInfo> _cleanupFileList = new ArrayList<ContentInfo>();
	/**
	 * Maps each working-directory copy to the original it was copied from, so that
	 * dumpFailedImportJob, which sees only the staged file, can find and drop the original's
	 * cleanup entry.
	 */
	private Map<File, File> _copiedFrom = new HashMap<File, File>();
	
	/**
	 * Root directory given on the command line; relative content paths in XML are resolved against
	 * it, and the failed and report directories are created under it.
	 */
	private File _importDirectory;
    
	/**
	 * Assets of failed imports, filled by dumpFailedImportJob; in XML mode process writes them to
	 * a Failed_ XML after each source file and then clears the list.
	 */
	List<Asset> failedAssets = new ArrayList<Asset>();
	
	 /**
	  * Generated Failed_ XML files; process moves them into the failed directory in its finally
	  * block.
	  */
	 Collection<File> failedAssetsXmls = new ArrayList<File>();
	 /**
	  * Source XML files whose job failed or had nothing left to submit; the batch import removes
	  * them from the cleanup queue, and process moves them into the failed directory at the end.
	  */
	 Collection<File> failedOriginalXmls = new ArrayList<File>();
	
	 /**
	  * The XML file being imported, or null in files mode; used to name the Failed_ XML, in report
	  * and log text, and to queue or unqueue the XML for deletion.
	  */
	 File processingXmlFile = null;
	
	/**
	 * Static, set by the first dumpFailedImportJob call; it limits deleting the old report to once
	 * per run and makes main exit with status 5.
	 */
	private static boolean isImportFailed = false;
	
	/**
	 * Cleared by main when copy mode is combined with nodelete; process then skips its final
	 * performCleanup.
	 */
	private static boolean isCopyToBeDeleted = true;
	
	/**
	 * Static copy of the move option; moveContent moves instead of copying when set, and
	 * dumpFailedImportJob then moves failed master files back into the import directory.
	 */
	private static boolean forceMoveFlag = false;
	
	/**
	 * Set by retrievePropertyTemplateId from the template asset and passed to the XML parser;
	 * stays null when no template is given.
	 */
	private static TeamsIdentifier metadataModelId = null;
	
	/**
	 * Cache for the job type that defaultImportJob resets on every call, so the isAttachContent
	 * value of the moment always decides.
	 */
	private static String importJobType = null;
	
	/**
	 * The createfolder configuration file; collectFilesToProcess excludes any file with the same
	 * name so the configuration is not imported as content.
	 */
	private File _configFile;
	
	/**
	 * Set by performImport in XML mode from the first parsed asset; defaultImportJob reads it to
	 * pick the attach-content or the import job preference.
	 */
	private static boolean isAttachContent = false;
	
	/**
	 * Processes a directory tree full of assets for import
	 * 
	 * @param username The username to use to log in to Eldanex.  Code does not validate
	 * that user exists and is valid before importing content - you'll get back
	 * auth exceptions if the given user doesn't exist.
	 * 
	 * @param password The user's password
	 * @param path Path relative to Eldanex server
	 * @param isXmlImport true if source files are in XML format
	 * @param propertyTemplateInfo The name or id of a metadata property
	 * template to use for import.  This can be set to null if no property 
	 * template is desired.
	 * @param forceMove If set to true, content files are moved (rather than
	 * copied) into the import working directory, so they are removed from the
	 * original source.  This should only be used when the source files are not
	 * needed by anyone else.  When this mode is false, the files are copied and
	 * the originals are deleted after the import unless shouldDeleteOriginal is false.
	 * 
	 * @param transactionFilesCount if specified in this parameter, this utility  
	 * will commit the import files for every transaction file count. If null 
	 * then this utility will send all the import files in a single chunk.
	 * 
	 * @param isFolderArgumentPassedIn A flag indicating if the optional folder argument was passed into BulkImport on the command line.
	 * If set, the assets are imported into the Folder given by containerIdString.
	 * 
	 * @param containerIdString The string version of the AssetIdentifier representing the Folder to import into.
     * If this argument is passed in, it has been verified to represent a
     * Folder (Container) in the system.
     * 
	 * @param shouldDeleteOriginal If set to true (the default), any content files 
	 * found for import will be deleted by the client during import process cleanup.  
	 * If set to false, the content files will NOT be deleted during import process 
	 * cleanup.
	 * 
	 * @param ignore If set to true, will ignore the files having invalid file reference and continue importing rest of the files. If set to false, will fail the batch if there is a file reference error.
	 * 
	 * @param validate If set to true, will verify all the file references in the XML file and generates the report with information in the Report folder. 
	 * 
	 * @param configPath Resources of the additional properties file
	 * 
	 * @throws BaseTeamsException
	 */
	public void process(String username, String password, String path, boolean isXmlImport, String propertyTemplateInfo, Integer transactionFilesCount, boolean forceMove, boolean isFolderArgumentPassedIn, String containerIdString, boolean shouldDeleteOriginal, boolean ignore, boolean validate, String configPath, TeamsIdentifier businessUnitId) throws BaseTeamsException {
        if (log.isInfoEnabled()) {
            log.info("Processing bulk import request for user " + username + " in dir " + path + " for XML ? " + isXmlImport + " and with property template " + propertyTemplateInfo);
        }
        // The path is used as given, so a relative path resolves against the working directory of
        // the JVM.
        _importDirectory = new File(path);
        if (!_importDirectory.exists()) {
            log.error("Invalid directory: " + _importDirectory.getAbsolutePath());
            throw new BaseTeamsException("message.error.common.file-not-found", "Invalid directory: " + _importDirectory.getAbsolutePath());
        }
        Folder folder;
        boolean folderCreate = false;
        // Folder mode (folderCreate) is on only when the configuration path names an existing
        // file; it decides how files are collected, locked, imported and unlocked throughout this
        // method.
        if (configPath != null && !configPath.equals("")) {
            File propertiesFile = new File(configPath);
    		if (propertiesFile.exists()) {
    			folderCreate = true;
    			_configFile = propertiesFile;
    		}
        }
        // containerIdString becomes the root Folder's name, which populateFolderIds later treats
        // as an existing container id; when no folder option was given it is null.
        folder = collectFilesToProcess(_importDirectory, isXmlImport, containerIdString, folderCreate);	
        // In folder mode a root with no files of its own still proceeds if it has subfolders;
        // otherwise an empty collection ends the run before any lock or login.
        if (!folderCreate) {
    		if (folder.files == null || folder.files.isEmpty()) {
    			System.out.println("No files to process");
    			log.info("No files found for processing");
    			return;
    		}
    	} else if((folder.files == null || folder.files.isEmpty()) && (folder.folders == null || folder.folders.isEmpty())) {
    		System.out.println("No files to process");
			log.info("No files found for processing");
			return;
    	}
        
        // Check for lock file
        File lockFile = new File(_importDirectory, LOCK_FILENAME);
        // The lock is checked after collecting, so a concurrent run sees it and returns without
        // touching files; only the root lock is checked here, subdirectory locks are handled
        // during collection.
        if (lockFile.exists()) {
            System.out.println("Found lock file - abandoning operation");
            log.info("Found lock file - abandoning operation");
            return;
        }
            
        // Set only after every import call returns without an exception; it gates the final
        // cleanup in the finally block, so an aborted run deletes no originals there.
        boolean importSuccessful = false;
        SecuritySession session = null;
        try {
            // Folder mode writes a lock into the root and every collected subfolder, mirrored by
            // removeLockFiles in the finally block.
            if (!folderCreate) {
            	createLockFile(lockFile);
            } else {
            	createLockFiles(folder, _importDirectory);
            }
          
            log.debug("Logging in...");
            // The session is logged out in the finally block, whatever the outcome.
            session = AuthenticationServices.getInstance().login(username, password);
            
            // Resolved before any import because it also sets metadataModelId, which
            // buildImportAssetsFromXml passes to the parser.
            TeamsIdentifier propertyTemplateId = retrievePropertyTemplateId(propertyTemplateInfo, session);
            File reportdir = new File(_importDirectory, REPORT_DIRECTORY_NAME);
            File reportFile = new File(reportdir, REPORT_FILE_NAME_DOES_NOT_EXISTS);
            // Removes the report of an earlier run; the directory delete succeeds only if the
            // report was its sole entry.
            if (reportFile.exists()) {
            	reportFile.delete();
            	reportdir.delete();
            	
            }
            // XML mode takes this branch even with a configuration file, so no containers are
            // created then; each XML is imported on its own, and its failed assets are written to
            // Failed_<xml name> before the next XML starts.
            if (isXmlImport) {
            	for (File xmlFile : folder.files) {
            		ArrayList<File> xmlFileAsList = new ArrayList<File>();
            		xmlFileAsList.add(xmlFile);
            		processingXmlFile = new File(xmlFile.getAbsolutePath());
            		performImport(xmlFileAsList, isXmlImport, propertyTemplateId, transactionFilesCount, forceMove, isFolderArgumentPassedIn, containerIdString, ignore, validate, session, shouldDeleteOriginal, _importDirectory, folderCreate, businessUnitId);
            		if (failedAssets.size() > 0) {
            			writeFailedAssetsIntoXML();
            			failedAssets.clear();
            		}
            	}
            }else if(!folderCreate) {
            	// Files mode without folders imports every collected file in one call, which
            	// batches them by transactionFilesCount.
            	performImport(folder.files, isXmlImport, propertyTemplateId, transactionFilesCount, forceMove, isFolderArgumentPassedIn, containerIdString, ignore, validate, session, shouldDeleteOriginal, _importDirectory, folderCreate, businessUnitId);
            }else {
            	// Folder mode: the configuration supplies the container type, security policies
            	// and metadata, populateFolderIds creates a container per folder, and
            	// processFoldersImportProces then imports each folder's files into its container.
            	Properties properties = loadProperties(_configFile);
            	ContainerType containerType = loadContainerType(properties, session);
            	SecurityPolicy[] securityPolicies = loadSecurityPolicies(properties, session);
            	MetadataCollection collection = buildMetadataModel(properties);
            	populateFolderIds(folder, true, null, session, containerType, securityPolicies, collection);
            	processFoldersImportProces(folder, isXmlImport, propertyTemplateId, transactionFilesCount, forceMove, isFolderArgumentPassedIn, ignore, validate, session, shouldDeleteOriginal, _importDirectory, folderCreate, businessUnitId);
            }
            
            // All import jobs complete at this point
            importSuccessful = true;
        }
        catch (IOException ioe) {
            // Only I/O errors are wrapped here; BaseTeamsException passes through unchanged to
            // main.
            throw new BaseTeamsException("message.error.common.filesystem-error", "I/O Error: " + ioe, ioe);
        }
        finally {
        	// Cleanup runs in a fixed order: failed source XMLs are moved out, queued files are
        	// deleted, generated Failed_ XMLs are moved, locks are removed and the session ends,
        	// even when an exception is propagating.
        	if (isXmlImport && failedOriginalXmls.size() > 0) {
        		moveXmlFilesToFailedDir(failedOriginalXmls);
			}
            // common clean up.
			if(importSuccessful && isCopyToBeDeleted && !forceMove) {
        		performCleanup();
        	}
        	if(failedAssetsXmls.size() > 0) {
        		moveXmlFilesToFailedDir(failedAssetsXmls);
        	}
        	if (!folderCreate) {
        		// A message appears only when deletion failed and the lock still exists, so an
        		// already-missing lock is silent.
        		if (!lockFile.delete() && lockFile.exists()) {
        			System.out.println("Unable to delete lock file at " + lockFile.getAbsolutePath() + " - please delete this file manually");
        			log.error("Unable to delete lock file at " + lockFile.getAbsolutePath() + " - please delete this file manually");
        		}
        	} else {
        		removeLockFiles(folder, _importDirectory);
        	}
        	if (session != null) {
        		AuthenticationServices.getInstance().logout(session);
        	}
        }
    }
    
    /**
     * Moves each file into the failed directory by rename; a name already taken there is replaced
     * by a unique one, and a failed rename is only logged, leaving the file where it was.
     */
    private void moveXmlFilesToFailedDir(Collection<File> fileList) {
    	log.trace(">>moveXmlFilesToFailedDir()");
    	File failedDir = new File(_importDirectory, FAILED_DIRECTORY_NAME);
    	if(!failedDir.exists()) {
    		failedDir.mkdir();
    	}
    	for (File f : fileList) {
    		File failedFile = new File(failedDir, f.getName());
			if(!failedFile.exists()) {
				if (!f.renameTo(failedFile)) {
		  			log.warn("Failed to move XML file from " + f.getAbsolutePath() + " to " + failedFile.getAbsolutePath());
		  		}
			}else {
				// rename in case of conflicts
				Set<String> nameSet = FilenameConflictUtils.collectFilenames(failedDir);
				// The name set is rebuilt from the directory on each conflict, so it includes
				// files moved earlier in the same loop.
				String name = getUniqueName(failedFile.getName(), nameSet);
				log.info("Moving file <" + failedFile.getAbsolutePath() + "> is already existed and system is trying to rename it to " + name);
				failedFile = new File(failedDir, name);
				if (!f.renameTo(failedFile)) {
		  			log.warn("Failed to move XML file from " + f.getAbsolutePath() + " to " + failedFile.getAbsolutePath());
		  		}
			}
  		}
    	log.trace("<<moveXmlFilesToFailedDir()");
	}
    /**
     * Returns defaultName unless the set already holds it, otherwise a name generated by
     * FilenameConflictUtils; the chosen name is added to the set so later calls with the same set
     * avoid it.
     */
    private String getUniqueName(String defaultName, Set<String> nameSet) {
        String name = defaultName;

        // if name conflict
        if (nameSet.contains(name)) {
            // generate a new one
            name = FilenameConflictUtils.generateUniqueFilename(name, nameSet);
            if (log.isDebugEnabled()) {
                log.debug("Name conflict found - new name is " + name);
            }
        }
        nameSet.add(name);

        return name;
    }

    /**
     * Writes failedAssets as an export XML in the import directory and queues it for moving into
     * the failed directory; a write error is logged and the run continues without that file.
     */
    private void writeFailedAssetsIntoXML() {
    	String xmlFileName = null;
    	if(processingXmlFile != null) {
    		xmlFileName = "Failed_" + processingXmlFile.getName();
    	}else {
    		xmlFileName = "Failed_Assets.XML";
    	}
           File failedAssetsXML = new File(_importDirectory.getAbsoluteFile(),xmlFileName);
            try {
            	List<Link> linkList = new ArrayList<Link>();
				// An empty link list is passed, so the generated XML holds the assets without any
				// links.
				AssetXmlWriter.writeAssetXmlForExport(failedAssets, linkList, ExportConstants.EXPORT_OUTPUT_MODE.BOTH, failedAssetsXML,"No comments");
				// Queued only if the writer actually produced a file.
				if (failedAssetsXML.isFile() && failedAssetsXML.exists()) {
					failedAssetsXmls.add(failedAssetsXML);
				}
            }   catch (BaseTeamsException e) {
				log.error("Error while writing failed assets [" + failedAssets.size() +"] into " + failedAssetsXML.getName() + ". \n" + e.getMessage());
            }
    }

	/**
	 * Deletes every queued file and empties the queue; performImport calls it after each import
	 * when deletion is allowed, and process calls it once more at the end. A failed delete is
	 * logged only.
	 */
	private void performCleanup() {
        log.trace(">>performCleanup()");
        for (ContentInfo contentInfo : _cleanupFileList) {
        	File f =contentInfo.getFile();
        	if (!f.delete()) {
        		log.warn("Unable to delete file " + f.getAbsolutePath());
        	}
        	else {
        		log.debug("Successfully deleted file " + f.getAbsolutePath());
        	}
        }
        _cleanupFileList.clear();
        log.trace("<<performCleanup()");
    }
    
	/**
	 * Builds the import assets for the given files and imports them, in batches
	 * of transactionFilesCount if given, then creates their links.
     * 
	 * @param fileList
	 * @param isXmlImport
	 * @param propertyTemplateId
	 * @param transactionFilesCount
	 * @param forceMove
	 * @param isFolderArgumentPassedIn 
	 * @param containerIdString 
	 * @param shouldDeleteOriginal 
	 * @param ignore 
	 * @param validate 
	 * @param importDirectory 
	 * @throws BaseTeamsException
	 * @throws IOException
	 */
	private void performImport(Collection<File> fileList, boolean isXmlImport, TeamsIdentifier propertyTemplateId, Integer transactionFilesCount, boolean forceMove, boolean isFolderArgumentPassedIn, String containerIdString, boolean ignore, boolean validate, SecuritySession session, boolean shouldDeleteOriginal, File importDirectory, boolean folderCreate, TeamsIdentifier businessUnitId) throws BaseTeamsException, IOException {
		log.trace(">>>PerformImport");
		// The list built here is shared across all batches of this call; in validate mode nothing
		// after building runs.
		List<ImportAsset> importAssetList;
		if (isXmlImport) {
			importAssetList = buildImportAssetsFromXml(fileList, session,forceMove,ignore,validate);
			if(importAssetList != null && !importAssetList.isEmpty()) {
				// check whether given xml files are for creating new asset or for attaching content to existing asset
				// this utility not allow both XMLS in a single job.
				AssetIdentifier aId = importAssetList.get(0).getCheckinAssetId();
				// The first asset fixes the mode: a checkin asset id, or else the asset's own id,
				// means attach content; neither means a new asset.
				aId= (aId != null) ? aId : importAssetList.get(0).getAsset().getAssetId();
				boolean isImport = true;
				if(aId != null) {
					isImport = false;
					// This is a static flag that defaultImportJob reads to choose the preference.
					isAttachContent = true;
				}else {
					isImport = true;
					isAttachContent = false;
				}
				// Example: assets [new, attach] make the first one decide "create"; the second
				// then has an id while isImport is true, so the whole call fails before anything
				// is submitted.
				for (ImportAsset asset : importAssetList) {
					aId = asset.getCheckinAssetId();
					aId= (aId != null) ? aId : asset.getAsset().getAssetId();
					if((aId != null && isImport) || (aId == null && isAttachContent)) {
						log.error("This utility can be used either for Creating new assets or Attaching content to existing assets but not both in a single job.");
						System.out.println("This utility can be used either for Creating new assets or Attaching content to existing assets but not both in a single job.");
						throw new BaseTeamsException("Bulk Import failed", "This utility can be used either for Creating new assets or Attaching content to existing assets but not both in a single job");
					}
				}
			}
		} else {
			// Files mode builds one asset per file; missing files are dropped, reported or kept
			// according to validate and ignore.
			importAssetList = buildImportAssetsFromFiles(fileList,forceMove, ignore, validate, session,importDirectory);
		}
		// Validate mode stops after building: the builders have written the report, and nothing is
		// imported, linked or cleaned up.
		if(!validate) {
			if (propertyTemplateId != null) {
				for (ImportAsset ia : importAssetList) {
					// The same template id is applied to every asset in the list.
					ia.setMetadataProfileId(propertyTemplateId);
				}
			}

			// At this point, our import list is built - time to do the import
			List<LinkCollection> linkCollectionList = removeLinks(importAssetList);
			// Collects the local-reference-to-asset-id pairs of every batch, so that a link
			// between assets imported in different batches can still be resolved.
			Map<String, AssetIdentifier> refToAssetIdMap = new HashMap<String, AssetIdentifier>();
			Map<String, AssetIdentifier> refToAssetIdMapBatch = null;
			// A null count sends the whole list as one job.
			if (transactionFilesCount == null) {
				AssetImportResult result = performImport(importAssetList, session, transactionFilesCount, isFolderArgumentPassedIn, containerIdString, importDirectory, folderCreate, businessUnitId);
				if (result != null) {
					refToAssetIdMapBatch = result.getSuccessfulAssetIdMap();
					if (result.getSuccessfulAssetIdMap() != null) {
						refToAssetIdMap.putAll(refToAssetIdMapBatch);
					}
				}
			} else {
				// Example: 5 assets with count 2 give batches of 2 and 2 inside the loop, and the
				// remaining 1 is sent after it.
				List<ImportAsset> importAssetBatch = new ArrayList<ImportAsset>(
						transactionFilesCount);
				for (int i = 0; i < importAssetList.size(); i++) {
					ImportAsset importAsset = importAssetList.get(i);
					importAssetBatch.add(importAsset);
					if (importAssetBatch.size() >= transactionFilesCount) {
						AssetImportResult result = performImport(importAssetBatch, session, transactionFilesCount, isFolderArgumentPassedIn, containerIdString, importDirectory, folderCreate, businessUnitId);
						if (result != null) {
							refToAssetIdMapBatch = result.getSuccessfulAssetIdMap();
							if (result.getSuccessfulAssetIdMap() != null) {
								refToAssetIdMap.putAll(refToAssetIdMapBatch);
							}
						}
						// The same list object is reused for the next batch once the batch call
						// has returned.
						importAssetBatch.clear();
					}
				}
				if (importAssetBatch.size() > 0) {
					AssetImportResult result = performImport(importAssetBatch, session, transactionFilesCount, isFolderArgumentPassedIn, containerIdString, importDirectory, folderCreate, businessUnitId);
					if (result != null) {
						refToAssetIdMapBatch = result.getSuccessfulAssetIdMap();
						if (refToAssetIdMapBatch != null) {
							refToAssetIdMap.putAll(refToAssetIdMapBatch);
						}
					}
				}
			}
			// Runs after all batches so the map covers every imported asset.
			performLinksImport(linkCollectionList, refToAssetIdMap, session);
			// With deletion allowed, queued files are deleted after each call; in XML mode that is
			// after every source XML.
			if (shouldDeleteOriginal) {
				performCleanup();
			}
			log.trace("<<<PerformImport");
		}
	}

	private AssetImportResult performImport(List<ImportAsset> importAssetList, SecuritySession session, Integer transactionFilesCount, boolean isFolderArgumentPassedIn, String containerIdString, File importDirectory, boolean folderCreate, TeamsIdentifier businessUnitId) {
		// Stages one batch, submits it as a job, polls it to the end and returns its result, or
		// null when the job was not run or its result could not be read; failures are reported
		// through dumpFailedImportJob.
		log.trace(">>>PerformImport (batch)." );
			AssetImportResult result = null;
			File newRoot =null;
			File impDirectory =null;
			
		try {
			log.info("Creating Job");
			
			// At this point, our import list is built - time to do the import
			ImportJob ij = AssetImportServices.getInstance().createImportJob(session);
			ij.setImportAssetList(importAssetList);
			ij.setAllowLinkCreation(false);
			ij.setBusinessUnitId(businessUnitId);

			// If the job's preset root content directory exists locally it is deleted; a failure
			// only logs, and the job is later pointed at newRoot instead.
			impDirectory = new File(ij.getRootContentDirectory());
			
			try {
				if(impDirectory != null && impDirectory.exists() )
				{
					log.debug("Cleaning Directory: " +impDirectory.getAbsolutePath());
					FileUtils.deleteDirectory(impDirectory);
				}
			}
			catch (IOException e) {
				log.info("Unable to delete directory from import working area :" + impDirectory.getAbsolutePath());
			}

			// The working directory sits under the directory being imported; in folder mode that
			// is the folder's own directory.
			newRoot = new File(importDirectory,ij.getImportJobId().getTeamsId());			
			newRoot.mkdir();
			
			log.info("Using working directory: ");
			// moveContent stages only files whose parent directory equals this path, so references
			// into subdirectories or elsewhere stay in place.
			final String originalRootPath = importDirectory.getAbsolutePath();
			log.info("Moving "+importAssetList.size()+" assets to working directory:" + newRoot.getAbsolutePath());
			// An empty batch is caught below and reported with an empty list, which only prepares
			// the failed directory and report.
			if(importAssetList.size() == 0 || importAssetList.isEmpty())
			{
				throw new BaseTeamsException("Import Failed", "No files to Import");
			}
			List<AssetIdentifier> assetsToBeLocked = new ArrayList<AssetIdentifier>();
			// For each asset with master content, the master, supporting, text and rendition files
			// are staged and their ContentInfo objects repointed to the working directory.
			for (ImportAsset importAsset : importAssetList) {
				if (importAsset.getAsset() != null && importAsset.getAsset().getMasterContentInfo() != null) {
					moveContent(importAsset.getAsset().getMasterContentInfo(), originalRootPath, newRoot,true);
					
						AssetContentInfo assetContentInfo = importAsset.getAsset().getAssetContentInfo();
						if (assetContentInfo != null) {
							List<ContentInfo> supportingContentInfoList = assetContentInfo.getSupportingContentList();
							if (supportingContentInfoList != null && supportingContentInfoList.size() > 0) {
								for (ContentInfo contentInfo : supportingContentInfoList) {

									File supportingFile = contentInfo.getFile();
									// A supporting entry without a File is resolved from its
									// content path before staging.
									if (supportingFile == null) {
										String contentPath = contentInfo.getContentPath();
										supportingFile = new File (contentPath);
										contentInfo.setFile(supportingFile);
									}
									File newFile = moveContent(contentInfo, originalRootPath, newRoot,true);
									// When the supporting file that the proxy path named was
									// staged, the proxy path follows it to the new location.
									if(newFile != null && !newFile.equals(supportingFile)) {

										String proxyContentFilePath = importAsset.getProxyContentFilePath();
										if(proxyContentFilePath != null && proxyContentFilePath.equals(supportingFile.getPath())) {
											importAsset.setProxyContentFilePath(newFile.getPath());
										}
									}
								}
							}
						}
				
						// The text content path is a plain string, so it is wrapped in a
						// ContentInfo for staging and then replaced with the staged path.
						String textContentFilePath = importAsset.getTextContentFilePath();
						if(textContentFilePath != null) {

							File newFile = moveContent(new ContentInfo(new File(textContentFilePath)), originalRootPath, newRoot,true);
							if(newFile != null) {
								importAsset.setTextContentFilePath(newFile.getPath());
							}	
						}
				
					// moveContent ignores null entries, so missing rendition kinds are skipped.
					RenditionContentInfo renditionContentInfo = importAsset.getAsset().getRenditionContent();
					if (renditionContentInfo != null) {
						moveContent(renditionContentInfo.getMacResourceContent(), originalRootPath, newRoot,true);
						moveContent(renditionContentInfo.getThumbnailContent(), originalRootPath, newRoot,true);
						moveContent(renditionContentInfo.getPreviewContent(), originalRootPath, newRoot,true);
						moveContent(renditionContentInfo.getPdfPreviewContent(), originalRootPath, newRoot,true);
					}
					// Assets that attach content to an existing asset must be locked before the
					// job runs.
					if (importAsset.getCheckinAssetId() != null) {
						assetsToBeLocked.add(importAsset.getCheckinAssetId());
					}
				}
				else {
					// Assets without master content are neither staged nor checked for renditions
					// or locking.
					log.warn("Unable to move this file, as it might be metadata only asset...");
				}	
			}
			ij.setRootContentDirectory(newRoot.getAbsolutePath());
			// The container is set only when a folder was given or folder mode is on, and the id
			// string is non-empty.
			if (isFolderArgumentPassedIn || folderCreate) {
				List<AssetIdentifier> containerIds = new ArrayList<AssetIdentifier>();
				if (containerIdString != null && !containerIdString.equals("")) {
					containerIds.add(new AssetIdentifier(containerIdString));
					ij.setContainerIds(containerIds);
				}
			}
			// Attempting to lock the assets to which the content is to be attached.
			// Assets whose lock operation fails are excluded from the import job
			// and reported as failed assets.
			List<ImportAsset> failedImportAssetList = new ArrayList<ImportAsset>();
			// Assets whose lock failed are taken off the job's list and kept for reporting; the
			// job then runs with the rest.
			if(assetsToBeLocked.size() > 0 ) {
				log.info("Locking the assets .....");
				BulkAssetResult bulkAssetResult = AssetServices.getInstance().lockAssets(assetsToBeLocked.toArray(new AssetIdentifier[0]), session);
				List<AssetIdentifier> failedAssetIds = bulkAssetResult.getFailedObjects();
				List<ImportAsset> newImportAssets = new ArrayList<ImportAsset>();
				if(failedAssetIds != null && failedAssetIds.size() > 0) {
					for (ImportAsset importAsset : ij.getImportAssetList()) {
						if (importAsset.getCheckinAssetId() != null && failedAssetIds.contains(importAsset.getCheckinAssetId())) {
							failedImportAssetList.add(importAsset);
							log.warn("The asset lock operation is failed while performing attach content. So, ignoring the failed asset from the list. Asset Id: " + importAsset.getCheckinAssetId().asString());
							continue;
						}
						newImportAssets.add(importAsset);
					}
					ij.setImportAssetList(newImportAssets);
				}
			}
			
			
			// The job is submitted only if something remains after lock filtering; otherwise the
			// else branch reports the batch.
			if(ij.getImportAssetList() != null && ij.getImportAssetList().size() > 0 ) 
			{
				log.info("Submitting import ...");
				// Looked up per batch, since isAttachContent can differ between source XMLs.
				String defaultJob = defaultImportJob(session);
	
				// create a job request
				JobRequest jobRequest = new JobRequest();
				// The job request reuses the import job id, carries the ImportJob in its context
				// under "importJob" and repeats the id as the "importJobId" parameter.
				jobRequest.setJobId(ij.getImportJobId().asLong());
				jobRequest.setInitiatorLoginId(session.getLoginName());
				jobRequest.setJobName(defaultJob);
				jobRequest.setJobType(defaultJob);
				jobRequest.setJobClass(JobClass.IMPORT);
				
				// add the importJob to the Job context
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("importJob", ij);
	
				JobContext jobContext = new JobContext();
				jobContext.setData(data);
				jobRequest.setJobContext(jobContext);
	
				JobParameter jobParameter = new JobParameter();
				jobParameter.setKey("importJobId");
				jobParameter.setType(DataType.LONG);
				jobParameter.setValue(ij.getImportJobId().asLong());
				List<JobParameter> jobParameters = new ArrayList<JobParameter>();
				jobParameters.add(jobParameter);
				jobRequest.setJobParameters(jobParameters);
				
				Long jobId = JobServices.getInstance().initiateJob(jobRequest, session);
	
				ManagedDirectoryServices managedDirectoryServices = ManagedDirectoryServices.getInstance();
				// The job's managed directory is pointed at the working directory as an absolute
				// path and marked as staged with content cleanup before polling starts.
				ManagedDirectory managedDirectory = managedDirectoryServices.retrieveManagedDirectoryByJobId(jobId, session);
				log.info("Running Import Process Id: "+ij.getImportJobId());
	
				managedDirectory.setContentStaged(true);
				managedDirectory.setNamedLocation("ABSOLUTE_PATH");
				managedDirectory.setDirectoryName(null);
	
				managedDirectory.setContentCleanup(true);
				managedDirectory.setPathRelativeToNamedLocation(newRoot.getAbsolutePath());
	
				managedDirectoryServices.updateManagedDirectory(managedDirectory,session);
				boolean isRunning = true;
				// Polls every 30 seconds; the loop ends when the status is no longer INPROGRESS or
				// when a failure is detected.
				while(isRunning) 
				{
					try {
						// Poll the job status every 30 seconds
						Thread.sleep(30000);
					}
					catch (InterruptedException e) 
					{
						// An interrupt becomes a RuntimeException, which this method's catch does
						// not handle, so it leaves process as well.
						throw new RuntimeException(e);
					}
					Status jobStatus = JobServices.getInstance().retrieveJobStatus(jobId, session);
					isRunning = jobStatus == Status.INPROGRESS;
					// A FAILED status is only logged here; the outcome is decided from the result
					// once the job stops running.
					if (jobStatus.equals(Status.FAILED)) {
						log.info("The Job is FAILED.");
						StringBuilder sb = new StringBuilder();
						
						sb.append("ImportJob failed. Status is [");
						if (jobStatus != null) {
							sb.append(jobStatus);
						}
						sb.append("] for JobId [");
						if (jobId != null) {
							sb.append(jobId);
						}
						sb.append("] JobDefinitionId [");
						if (defaultJob != null) {
							sb.append(defaultJob);
						}
						sb.append("] for bulk import XML [");
						if(processingXmlFile != null) {
							sb.append(processingXmlFile.getAbsolutePath());
						}
						sb.append("]");
						log.debug(sb.toString());
					}
					boolean jobFail = false;
					// When the job stops, the result is read from the job context key
					// "assetImportResult"; at least one imported id counts as success, otherwise a
					// missing result or a failed-job flag counts as failure.
					if(!isRunning) {
						JobCriteria jobCriteria = new JobCriteria();
						jobCriteria.setLoadJobContext(true);
						Job job = JobServices.getInstance().retrieveJob(jobId, jobCriteria, session);
						result = (AssetImportResult) job.getJobContext().getData().get("assetImportResult");
						boolean jobSuccessfull = (result != null && result.getSuccessfulAssetIdMap() != null && result.getSuccessfulAssetIdMap().size()>0);
						if(jobSuccessfull) {
								log.info("Assets are imported. Process may still be running.");
						}else {
							// Example: a job that ends with an empty id map and isJobFailed false
							// is neither a success nor a failure, so the loop ends and nothing is
							// reported.
							jobFail = (result == null || result.isJobFailed());
							if(jobFail) {
								isRunning = false;
							}
						}
					}
					// Lock failures are reported even when the job succeeded; on job failure the
					// job's whole asset list is added, and in either case the source XML is marked
					// as failed.
					if(jobFail || failedImportAssetList.size() > 0)
					{
						if(jobFail) {
							failedImportAssetList.addAll(ij.getImportAssetList());
						}
						log.info("Files did not Import.");
						dumpFailedImportJob(failedImportAssetList, newRoot,importDirectory);	
						// Add the XML to failedOriginalList to move this into failed folder
						failedOriginalXmls.add(processingXmlFile);
						isRunning = false;
					}
				}
			}else {
				// Reached when every asset in the batch failed its lock, so the job is never
				// submitted.
				log.info("Files did not Import.");
				dumpFailedImportJob(failedImportAssetList, newRoot,importDirectory);
				
				// Add the XML to failedOriginalList to move this into failed folder
				failedOriginalXmls.add(processingXmlFile);
			}
			
			// The source XML is queued for deletion unless it failed; a failed XML is also taken
			// off the list when an earlier batch queued it, so it can be moved into the failed folder.
			if (processingXmlFile != null) {
				ContentInfo dummyInfoForXmlFile =new ContentInfo(processingXmlFile);
				
				_cleanupFileList.add(dummyInfoForXmlFile);
				// Example: an XML split into two batches has its entry queued by the first; if the
				// second fails, every queued entry for that XML is removed, so it is moved rather
				// than deleted.
				if (failedOriginalXmls.contains(processingXmlFile)) {
					Collection<ContentInfo> xmlInfoToRemove = new ArrayList<ContentInfo>();
					for (ContentInfo queuedInfo : _cleanupFileList) {
						if (queuedInfo != null && processingXmlFile.equals(queuedInfo.getFile())) {
							xmlInfoToRemove.add(queuedInfo);
						}
					}
					_cleanupFileList.removeAll(xmlInfoToRemove);
				}
			}
		
		}
		catch (BaseTeamsException bte) 
		{
			// On an exception, the whole batch is reported as failed, using the import directory
			// as the destination for moved-back files.
			log.error("Import Job failed.", bte);
			// newRoot may still be null here if the job was never created, in which case nothing
			// is moved back.
			dumpFailedImportJob(importAssetList, newRoot,importDirectory);
		}
		log.info("Import complete.");
		if (log.isDebugEnabled()) {
			log.debug("Import result: \n" + result);
		}
		log.trace("<<<PerformImport (batch)." );
		// Callers merge the successful id map of the result into the map used for link creation.
		return result;
	}

	private void dumpFailedImportJob(List<ImportAsset> importAssetList, File newRoot,File importDirectory) {

		log.trace(">>>DumpFailedImportJob");
		File failedDir = new File(importDirectory, FAILED_DIRECTORY_NAME);
		
		if(!failedDir.exists()) {
			failedDir.mkdir();
		}
		
		File failedReportFile=new File(failedDir,REPORT_FILE_NAME);
		// Only the first failure of the run deletes the old report, so later batches append to the
		// same file.
		if(!isImportFailed) {
			isImportFailed = true;
			if(failedReportFile.exists()) {
				// Deleting old report file, if exists
				  boolean status = failedReportFile.delete();
				  if(!status) {
					  log.warn("Not able to delete the Old Report file");
				  }
			}
		}

		// The failed directory and report are prepared even for an empty list.
		if (importAssetList == null || importAssetList.size() == 0) {
			log.trace("<<<DumpFailedImportJob. Input was null or empty.");
			return;
		}
		StringBuilder sb = new StringBuilder("\n");
		sb.append("===================================\n");
		sb.append("= Failed Asset Import List Starts =\n");
		sb.append("===================================\n");
		for (int i = 0; i < importAssetList.size(); i++) {
			ImportAsset importAsset = importAssetList.get(i);
			if (importAsset != null) {
				String localRefId = importAsset.getLocalReferenceId();
				if (localRefId == null) {
					localRefId = "none";
				}
				Asset asset = importAsset.getAsset();
				ContentInfo masterContentInfo = null;
				String filePath = "unknown";
				if (asset != null) {
					masterContentInfo = asset.getMasterContentInfo();
					failedAssets.add(asset);
				}
				if(masterContentInfo != null) {
					// The master file is taken from its File, else from its content path, else
					// named "unknown"; a relative path is placed under newRoot when one exists.
					File file = masterContentInfo.getFile();
					if (file == null) {
						String contentPath = masterContentInfo.getContentPath();
						if (contentPath != null) {
							filePath = contentPath;
						}
						file = new File(filePath);
					}
					else {
						filePath = file.getAbsolutePath();
					}
					if (!file.isAbsolute()) {
						if (newRoot != null) {
							file = new File(newRoot, filePath);
						}
					}
					sb.append("Failed file : ").append(file.getName());
					// One line per failed file is appended to the report, besides the block logged
					// at the end.
					writeToFile(failedReportFile, "Failed file : "+file.getName());
					try {
						// In move mode the originals were moved out of the import directory during
						// staging, so the master file is moved back there.
						if(forceMoveFlag) {
							log.info("Moving failed file back to the original import directory." + importDirectory);
							com.eldanex.common.io.FileUtils.moveFile(file, importDirectory);
						}
					} catch (IOException e) {
						log.warn("Unable to move file [" + file.getAbsolutePath() +"] back to original import directory.");
					}
					
					// Entries for the file itself or for the original it was copied from are
					// dropped. Example: a.jpg copied to <job>/a.jpg maps the copy to a.jpg, so a
					// failure on the copy keeps a.jpg from being deleted.
					Collection<ContentInfo>  cleanupContentInfoList = _cleanupFileList;
				Collection<ContentInfo> infoToRemove = new ArrayList<ContentInfo>();
					for (ContentInfo contentInfo : cleanupContentInfoList) {
						if (contentInfo != null && contentInfo.getFile() != null && (contentInfo.getFile().equals(file)
								|| contentInfo.getFile().equals(_copiedFrom.get(file)))) {
							infoToRemove.add(contentInfo);
						}
					}
					_cleanupFileList.removeAll(infoToRemove);

					
					// Without a working folder (the job was not created) nothing was moved.
					if(importAsset.getTextContentFilePath() != null && newRoot != null) {
						// Moves text content back without sanitizing names; in copy mode
						// moveContent copies instead and queues the working-directory copy for
						// deletion.
						moveContent(new ContentInfo(new File(importAsset.getTextContentFilePath())), newRoot.getAbsolutePath(),importDirectory,false);
					}
				
					
					// Supporting content is returned the same way; moveContent acts only on files
					// lying directly in newRoot.
					AssetContentInfo contentInfo = importAsset.getAsset().getAssetContentInfo();
					if(contentInfo != null && newRoot != null &&  contentInfo.getSupportingContentList() != null && !contentInfo.getSupportingContentList().isEmpty()) {
						for (ContentInfo supportingContentInfo : contentInfo.getSupportingContentList()) {
							moveContent(supportingContentInfo, newRoot.getAbsolutePath(), importDirectory,false);
						}
					}

					RenditionContentInfo renditionContentInfo = importAsset.getAsset().getRenditionContent();
					if(renditionContentInfo != null && newRoot != null) {
						moveContent(renditionContentInfo.getMacResourceContent(), newRoot.getAbsolutePath(), importDirectory,false);
						moveContent(renditionContentInfo.getPdfPreviewContent(), newRoot.getAbsolutePath(), importDirectory,false);	
						moveContent(renditionContentInfo.getPreviewContent(), newRoot.getAbsolutePath(), importDirectory,false);
						moveContent(renditionContentInfo.getThumbnailContent(), newRoot.getAbsolutePath(), importDirectory,false);
					}
				}
				// The logged line uses the resolved path string or "unknown" and the local
				// reference id or "none".
				sb.append("Import Asset")
				  .append(" - ")
				  .append("Local Reference Id [")
				  .append(localRefId)
				  .append("]")
				  .append(", ")
				  .append("File [")
				  .append(filePath)
				  .append("].\n");
			}
		}
		sb.append("===================================\n");
		sb.append("= Failed Asset Import List Ends ===\n");
		sb.append("===================================\n");
		log.error(sb.toString());
		log.trace("<<<DumpFailedImportJob");
	}
	
	/**
	 * Appends one validation line to the report: "file" mode gives a short message, any other mode
	 * names the path and the XML being processed and says whether the path is a directory or
	 * missing.
	 */
	private void dumpFileNotExistsInfo(File file, String mode) {
		log.trace(">>>logFileNotExistsInfo");
		
		File reportdir = new File(_importDirectory, REPORT_DIRECTORY_NAME);
		if(!reportdir.exists()) {
			reportdir.mkdir();
		}
		File failedReportFile=new File(reportdir,REPORT_FILE_NAME_DOES_NOT_EXISTS);
		StringBuilder sb = new StringBuilder("The file ");
		
		if(mode.equals("file")) {
			sb.append("does not exist in file system.");
		} else {
			sb.append("\"" +file.getPath() + "\"")
			  .append(" mentioned in ")
			  .append("\""+processingXmlFile+"\"");
			if(file.isDirectory()) 
				sb.append(" is a directory. Please give valid file path.");
			else
				sb.append(" file does not exist in file system.");
		}
		
		writeToFile(failedReportFile, sb.toString());
	}


	/**
	 * Appends msg and a line break to the file, creating it if needed; I/O errors are logged and
	 * never thrown.
	 */
	private void writeToFile(File reportFile, String msg) {
		
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(reportFile,true));
			
			bw.write(msg);

			bw.newLine();

			bw.flush();

		} catch (IOException ioe) {

			log.error("I/O Error: ", ioe);

		} finally {

			if (bw != null)
				try {
					bw.close();
				} catch (IOException ioe2) {
					log.error("I/O Error: ", ioe2);
				}

		}
	}
    
    /**
     * Removes Links from all assets in list, and returns corresponding LinkCollections
     * 
     * @param importAssetList ImportAsset list containing Assets
     * @return A List of LinkCollection objects
     */
    private List<LinkCollection> removeLinks(List<ImportAsset> importAssetList) {
    	log.trace(">>>RemoveLinks");
        List<LinkCollection> linkCollectionList = new ArrayList<LinkCollection>();
        for (int i = 0 ; i < importAssetList.size(); i++) {
            ImportAsset importAsset = importAssetList.get(i);
            Asset asset = importAsset.getAsset();
            if (asset != null) {
                LinkCollection linkCollection = asset.getLinks();
                if (linkCollection != null) {
                    linkCollectionList.add(linkCollection);
                    // Each asset that had links contributes one collection; clearing the asset's
                    // links keeps the import job from seeing them.
                    asset.setLinks(null);
                }
            }
        }
        log.trace("<<<RemoveLinks");
        return(linkCollectionList);
    }

    /**
     * Creates asset links, given import results and link collections to create
     * 
     * @param linkCollectionList A list of LinkCollection objects (1 per asset)
     * @param refToAssetIdMap Map of local reference ids to the ids of the imported assets
     * @param session The security session to use (required during link creation)
     * @throws BaseTeamsException on error
     */
    private void performLinksImport(List<LinkCollection> linkCollectionList, Map<String, AssetIdentifier> refToAssetIdMap, SecuritySession session) throws BaseTeamsException {
    	log.trace(">>>PerformLinksImport");
        if (linkCollectionList == null || linkCollectionList.size() == 0) {
        	log.trace("<<<PerformLinksImport. Input link collection list is null or empty.");
            return;
        }
        
        AssetIdentifier[] assetIdArray = null;
        Link[] linksArray = null;
        List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
        List<Link> linksList = new ArrayList<Link>();
        // Each collection is handled on its own: references are fixed, source assets locked, links
        // created, and the assets unlocked.
        for (int i = 0; i < linkCollectionList.size(); i++) {
            // Clear out lists
            assetIdList.clear();
            linksList.clear();
            
            // Place all links into the links list
            LinkCollection linkCollection = linkCollectionList.get(i);
            // Links in both directions are collected and rewritten from local references to the
            // new asset ids.
            Link[] fromLinks = linkCollection.getAllLinksFromSource();
            Link[] toLinks = linkCollection.getAllLinksToSource();
            linksList.addAll(fixupLinkLocalReferences(fromLinks, refToAssetIdMap));
            linksList.addAll(fixupLinkLocalReferences(toLinks, refToAssetIdMap));
            
            // A collection that yields no links is skipped, and the loop goes on with the next one.
            if (linksList.isEmpty()) {
            	log.trace("<<<PerformLinksImport. No links to process.");
            	continue;
            }

            linksArray = new Link[linksList.size()];
            linksArray = linksList.toArray(linksArray);
            
            // Build up list of source assets to be locked for link creation
            for (int j = 0; j < linksArray.length; j++) {
                Link link = linksArray[j];
                AssetIdentifier assetId = new AssetIdentifier(link.getLinkSourceId().asString());
                assetIdList.add(assetId);
            }
            
            assetIdArray = new AssetIdentifier[assetIdList.size()];
            assetIdArray = assetIdList.toArray(assetIdArray);
            
            if (log.isDebugEnabled()) {
            	dumpCreateLinkData(assetIdArray, linksArray);
            }
            
            try {
            	log.debug("Locking Assets ...");
                AssetServices.getInstance().lockAssets(assetIdArray, session);
                log.debug("Assets locked.");
            }
            catch (BaseTeamsException bte) {
            	log.error("Unable to lock assets in order to create links.", bte);
            	// A lock failure abandons this and every remaining collection; no unlock is
            	// attempted since nothing was locked here.
            	return;
            }
            
            try {
            	log.debug("Creating asset links ...");
                AssetLinksServices.getInstance().createOrUpdateLinksForAssets(assetIdArray, linksArray, session);
                log.debug("Asset links created.");
            }
            catch (BaseTeamsException bte) {
            	 log.error("Unable to create asset links.", bte);
            	 // A link creation failure is logged with the link data, and processing goes on
            	 // with the next collection.
            	 dumpLinkDataOnError(linksArray);
            }
            finally {
	            try {
	            	log.debug("Unlocking assets ...");
	                // Runs after every creation attempt, successful or not, so the source assets
	                // are not left locked.
	                AssetServices.getInstance().unlockAssets(assetIdArray, session);
	                log.debug("Assets unlocked.");
	            }
	            catch (BaseTeamsException bte) {
	            	log.error("Unable to unlock assets after asset link creation.", bte);
	            }
            }
        }
        log.trace("<<<PerformLinksImport");
    }
    
    /**
     * Utility method used to dump link data if link creation fails (for debug assistance)
     * 
     * @param linkArray Link to be dumped
     */
    private void dumpLinkDataOnError(Link[] linkArray) {
    	// Logs source and destination of each non-null link as one error block; a null id prints
    	// as "null".
    	log.trace(">>>DumpLinkDataOnError");
        if (linkArray == null || linkArray.length == 0) {
        	log.trace("<<<DumpLinkDataOnError. Input null or empty");
            return;
        }
        StringBuilder sb = new StringBuilder("\n");
        sb.append("========================================\n");
        sb.append("= Failed Asset Link Import List Starts =\n");
        sb.append("========================================\n");
        for (int i = 0; i < linkArray.length; i++) {
            Link link = linkArray[i];
            if (link != null) {
            	TeamsIdentifier sourceId = link.getLinkSourceId();
            	TeamsIdentifier destId = link.getLinkDestinationId();
            	String sourceIdStr = (sourceId == null ? "null" : sourceId.asString());
            	String destIdStr = (destId == null ? "null" : destId.asString());
                sb.append("Import Asset Link")
                  .append(" - ")
                  .append("Source Id [")
                  .append(sourceIdStr)
                  .append("]")
                  .append(", ")
                  .append("Destination Id [")
                  .append(destIdStr)
                  .append("].\n");
            }
        }
        sb.append("========================================\n");
        sb.append("= Failed Asset Link Import List Ends ===\n");
        sb.append("========================================\n");
        log.error(sb.toString());
        log.trace("<<<DumpLinkDataOnError");
    }
    
    /**
     * Utility method used to dump the Asset ids and Links to create (for debug assistance)
     * 
     * @param assetIdArray AssetIdentifier array to be dumped (will always represent source Assets)
     * @param linksArray Links to be dumped
     */
    private void dumpCreateLinkData(AssetIdentifier[] assetIdArray, Link[] linksArray) {
    	// Called only when debug logging is on; logs every source id and link before creation.
    	log.trace(">>>DumpCreateLinkData");
        if (assetIdArray == null) {
        	log.debug("Asset Id Array is null. This is bad.");
        }
        else {
	        for (int i = 0; i < assetIdArray.length; i++) {
	            AssetIdentifier assetIdentifier = assetIdArray[i];
				log.debug("Link Source Asset Id [" + assetIdentifier + "].");
	        }
        }
        if (linksArray == null) {
        	log.debug("Links Array is null. This is bad.");
        }
        else {
	        for (int i = 0; i < linksArray.length; i++) {
	            Link link = linksArray[i];
				log.debug("Link - Source Id [" + link.getLinkSourceId() + "], Destination Id [" + link.getLinkDestinationId() + "].");
	        }
        }
        log.trace("<<<DumpCreateLinkData");
    }
    
    /**
     * Replaces LocalReferenceIds in Link collections with AssetIdentifiers if the ids exist in the
     * import results source id map, so that links can be properly mapped to newly created assets.
     * 
     * @param linkArray An array of Links
     * @param refToAssetIdMap Map of local reference ids to the ids of the imported assets
     * @return A List of Link objects with replaced references.
     */
    private List<Link> fixupLinkLocalReferences(Link[] linkArray, Map<String, AssetIdentifier> refToAssetIdMap) {
    	log.trace(">>>FixupLinkLocalReferences");
        List<Link> linksList = new ArrayList<Link>();
        if (linkArray == null) {
        	log.debug("Input Link array is null.");
        }
        else {
	        for (int j = 0; j < linkArray.length; j++) {
	            Link link = linkArray[j];
	            // Rewrites the link identifiers in place and returns the same Link objects.
	            // Example: with the map {"ref1"->A1}, a link ref1->X gets source A1, and its
	            // destination X is left as it is.
	            LinkIdentifier linkId = link.getLinkId();
	            String sourceLinkId = linkId.getSourceId().asString();
	            String destLinkId = linkId.getDestinationId().asString();
	            AssetIdentifier sourceAssetId = refToAssetIdMap.get(sourceLinkId);
	            AssetIdentifier destAssetId = refToAssetIdMap.get(destLinkId);
	
	            if (sourceAssetId != null) {
	                linkId.setSourceId(refToAssetIdMap.get(sourceLinkId));
	                log.debug("Replaced link source reference [" + sourceLinkId + "] with asset id [" + sourceAssetId + "].");
	            }
	            else {
	                log.debug("Could not replace link source reference [" + sourceLinkId + "] with asset id. Could alreay be an asset id.");
	            }
	            if (destAssetId != null) {
	                linkId.setDestinationId(refToAssetIdMap.get(destLinkId));
	                log.debug("Replaced link destination reference [" + destLinkId + "] with asset id [" + destAssetId + "].");
	            }
	            else {
	                log.debug("Could not replace link destination reference [" + destLinkId + "] with asset id. Could already be an asset id.");
	            }
	            linksList.add(link);
	        }
        }
        log.trace("<<<FixupLinkLocalReferences");
        return(linksList);
    }
    
    /**
     * Builds up a List of ImportAssets from a collection of files to be imported (in files mode)
     * 
     * @param fileList The directory listing
     * @return A List of ImportAssets
     */
    private List<ImportAsset> buildImportAssetsFromFiles(Collection<File> fileList, boolean forceMove, boolean ignore, boolean validate, SecuritySession session, File importDirectory) {
    	log.trace(">>buildImportAssetsFromFiles()");
        // Local references are "bulkimport-" plus the file's position in the input, counting
        // skipped files too. Example: three files with the second missing under ignore give
        // bulkimport-0 and bulkimport-2.
        List<ImportAsset> importAssetList = new ArrayList<ImportAsset>(fileList.size());
        int i = 0;
        for (File f : fileList) {
            ImportAsset ia = new ImportAsset("bulkimport-" + i, new Asset());
            ContentInfo masterContentInfo = new ContentInfo(f);
			ia.getAsset().setMasterContentInfo(masterContentInfo);
			log.debug("(hotfix) Forcing move for file: " + f.getAbsolutePath());
			// In move mode the content path is set to the absolute path of the file.
			if(forceMove) {
				masterContentInfo.setContentPath(f.getAbsolutePath());	
			}
			// A missing file is reported and left out under validate, reported as failed and left
			// out under ignore, and kept in the list when neither is set.
			if(!f.exists()) {
				if(validate) {
					dumpFileNotExistsInfo(f, "file");
				}
				else if(ignore) {
					ArrayList<ImportAsset> failedimportAssetList = new ArrayList<ImportAsset>();
					failedimportAssetList.add(ia);
					ImportJob ij = null;
					try {
						ij = AssetImportServices.getInstance().createImportJob(session);
					} catch (BaseTeamsException e) {
						log.error(e);
					}
					// A fresh import job is created only so its id names the folder passed to
					// dumpFailedImportJob; nothing is staged there.
					File newRoot = new File(_importDirectory,ij.getImportJobId().getTeamsId());
					dumpFailedImportJob(failedimportAssetList, newRoot, importDirectory);
					
				}
				else {
					importAssetList.add(ia);
				}
			}
			else {
				importAssetList.add(ia);
			}
			i++;
        }
        log.trace("<<buildImportAssetsFromFiles()");
        // After validation, a report that does not yet exist is created with "No Validation
        // Errors".
        if(validate) {
			File reportdir = new File(_importDirectory, REPORT_DIRECTORY_NAME);
			if(!reportdir.exists()) {
				reportdir.mkdir();
			}
			File reportFile = new File(reportdir, REPORT_FILE_NAME_DOES_NOT_EXISTS);
			if(!reportFile.exists()) {
				writeToFile(reportFile, "No Validation Errors");
			}
        }
        return(importAssetList);
    }
    
    /**
	 * Builds up a List of ImportAssets from a collection of files to be
	 * imported (in XML mode)
	 * 
	 * 
	 * @param fileList
	 *            The directory listing
	 * @param session
	 * @param forceMove
	 * @param ignore 
	 * @param validate 
	 * @return A List of ImportAssets
	 * @throws IOException 
	 * @throws BaseTeamsException
	 */
    private List<ImportAsset> buildImportAssetsFromXml(Collection<File> fileList, SecuritySession session, boolean forceMove, boolean ignore, boolean validate) throws BaseTeamsException, IOException {
    	log.trace(">>buildImportAssetsFromXml()");
        // Every XML is parsed into import assets, then each content reference is resolved; under
        // ignore an asset with any unusable reference is dropped from the result.
        ArrayList<ImportAsset> importAssetList = new ArrayList<ImportAsset>();
        for (File f : fileList) {
            importAssetList.addAll(AssetXmlParser.parseAssetXmlForImport(f, false,metadataModelId, session));
        }
        // The loop runs over a copy so assets can be removed from the returned list while
        // iterating.
        ArrayList <ImportAsset> tempimportAssetList= new ArrayList<ImportAsset>();
        tempimportAssetList.addAll(importAssetList);
        for (ImportAsset impAsset : tempimportAssetList) {
        	boolean removeImpAsset = false;
        	AssetContentInfo contentInfo = impAsset.getAsset().getAssetContentInfo();
        	if(contentInfo != null) {
        		if(contentInfo.getMasterContent() != null ) {
        			// An asset can be removed more than once when several references fail;
        			// removing one that is already gone does nothing.
        			removeImpAsset = prepareContentFile(contentInfo.getMasterContent(),validate, ignore ,impAsset, session, _importDirectory);
        			if (removeImpAsset) {
        				importAssetList.remove(impAsset);
					}
        			// In move mode each referenced content's data gets setTempFile(true), whether
        			// or not its file was found.
        			if (forceMove) {
        				contentInfo.getMasterContent().getContentData().setTempFile(true);
					}
        		}
        		if(contentInfo.getSupportingContentList() != null && !contentInfo.getSupportingContentList().isEmpty() ) {
        			for (ContentInfo supInfo : contentInfo.getSupportingContentList()) {
        				removeImpAsset = prepareContentFile(supInfo,validate, ignore ,impAsset, session, _importDirectory);
        				if (removeImpAsset) {
            				importAssetList.remove(impAsset);
    					}
        				if (forceMove) {
        					supInfo.getContentData().setTempFile(true);
    					}
    				}
        		}
        	}
        	// Rendition content goes through the same check and flagging as master and supporting
        	// content.
        	RenditionContentInfo rendInfo = impAsset.getAsset().getRenditionContent();
        	if(rendInfo != null) {
        		if(rendInfo.getMacResourceContent() != null) {
        			removeImpAsset = prepareContentFile(rendInfo.getMacResourceContent(),validate,ignore ,impAsset, session, _importDirectory);
        			if (removeImpAsset) {
        				importAssetList.remove(impAsset);
					}
        			if (forceMove) {
        				rendInfo.getMacResourceContent().getContentData().setTempFile(true);
					}
        		}
        		if(rendInfo.getPdfPreviewContent() != null) {
        			removeImpAsset = prepareContentFile(rendInfo.getPdfPreviewContent(),validate,ignore ,impAsset, session, _importDirectory);
        			if (removeImpAsset) {
        				importAssetList.remove(impAsset);
					}
        			if (forceMove) {
        				rendInfo.getPdfPreviewContent().getContentData().setTempFile(true);
					}
        		}
        		if(rendInfo.getThumbnailContent() != null) {
        			removeImpAsset = prepareContentFile(rendInfo.getThumbnailContent(),validate,ignore ,impAsset, session, _importDirectory);
        			if (removeImpAsset) {
        				importAssetList.remove(impAsset);
					}
        			if (forceMove) {
        				rendInfo.getThumbnailContent().getContentData().setTempFile(true);
					}
        		}
        		if(rendInfo.getPreviewContent() != null) {
        			removeImpAsset = prepareContentFile(rendInfo.getPreviewContent(),validate,ignore ,impAsset, session, _importDirectory);
        			if (removeImpAsset) {
        				importAssetList.remove(impAsset);
					}
        			if (forceMove) {
        				rendInfo.getPreviewContent().getContentData().setTempFile(true);
					}
        		}
        	}
		}
        log.trace("<<buildImportAssetsFromXml()");
        if(validate) {
			File reportdir = new File(_importDirectory, REPORT_DIRECTORY_NAME);
			if(!reportdir.exists()) {
				reportdir.mkdir();
			}
			File reportFile = new File(reportdir, REPORT_FILE_NAME_DOES_NOT_EXISTS);
			if(!reportFile.exists()) {
				writeToFile(reportFile, "No Validation Errors");
			}
        }
        return(importAssetList);
    }
	private boolean prepareContentFile(ContentInfo info, boolean validate, boolean ignore, ImportAsset impAsset, SecuritySession session, File importDirectory) throws IOException {
		// Resolves the file from the File, else from the content path as given, else from that
		// path under the import directory; the File is stored only when it exists. Example:
		// "img/a.jpg" missing relative to the working directory is then tried as
		// <importDir>/img/a.jpg.
		boolean flag = false;
		File f = info.getFile();
		if(f == null) {
			f= new File(info.getContentPath());
			if(!f.exists() && !f.isAbsolute()) {
				f = new File(_importDirectory, info.getContentPath());
			}
			if (f.exists()) {
				info.setFile(f);
			}
		}
		// A missing file or a directory is reported under validate or failed under ignore; only
		// the ignore case returns true, telling the caller to drop the asset.
		if(!f.exists() || f.isDirectory()) {
			if (validate) {
				dumpFileNotExistsInfo(f, "xml");
			}
			else if(ignore) {
				ArrayList<ImportAsset> failedimportAssetList = new ArrayList<ImportAsset>();
				failedimportAssetList.add(impAsset);
				ImportJob ij = null;
				try {
					ij = AssetImportServices.getInstance().createImportJob(session);
				} catch (BaseTeamsException e) {
					log.error(e);
				}
				File newRoot = new File(_importDirectory,ij.getImportJobId().getTeamsId());
				dumpFailedImportJob(failedimportAssetList, newRoot, importDirectory);
				flag = true;
			}
		}
		return flag;
	}
    
    /**
     * Utility method to move content, if needed.  If found, will move
     * the file indicated in the given ContentInfo to the new root.  It
     * will also update the ContentInfo object to refer to the newly
     * relocated file.
     * 
     * @param contentInfo The ContentInfo object to refer to the most recent
     * location
     * @param originalRootPath The full path using to specify original import
     * working directory
     * @param newRoot The new working directory for the import.
     * @param sanitizeFile true if the file name is to be sanitized
     * @return the new file, or null if the content was not moved
     */
    private File moveContent(ContentInfo contentInfo, String originalRootPath, File newRoot, boolean sanitizeFile) {
      
    	// Stages one file into newRoot and repoints the ContentInfo at it; returns the new file,
    	// or null when the content is null or the file does not lie directly in originalRootPath.
    	log.trace(">>moveContent()");
    	File newFile = null;
    	if(contentInfo != null) {
    		File contentToMove = contentInfo.getFile();
    		if (contentToMove == null) {
    			String contentPath = contentInfo.getContentPath();
    			contentToMove = new File(contentPath);
    			contentInfo.setFile(contentToMove);
    		}
    		// The parent directory must equal originalRootPath exactly, so files in subdirectories
    		// or elsewhere stay where they are.
    		String contentToMovePath = FilenameUtils.getFullPathNoEndSeparator(contentToMove.getAbsolutePath());
    		if (contentToMovePath.equals(originalRootPath)) {
    			try {
    				String sanitizedFileName=FilenameSanitizer.getInstance().sanitizeFilename(contentToMove.getName(), "");
    				if(sanitizeFile) {
    					sanitizedFileName=FilenameSanitizer.getInstance().sanitizeFilename(contentToMove.getName(), "");
    				}
    				else {
    					sanitizedFileName = contentToMove.getName();
    				}
    				String path = newRoot.getAbsolutePath();
    				newFile= new File(path+"/"+sanitizedFileName);
    				String ext = FilenameUtils.getExtension(sanitizedFileName);
    				String filenameWithoutExt = FilenameUtils.removeExtension(sanitizedFileName);
    				int i=0;
    				// Existing names get an index before the extension. Example: a.jpg already
    				// present becomes a[0].jpg, then a[1].jpg.
    				while(newFile.exists()) {
    					log.debug("File is already exist. File Path is " + newFile.getAbsolutePath());
    					newFile= new File(path+"/"+filenameWithoutExt+"["+i+"]."+ext);
    					log.debug("Created a new file. File Path is " + newFile.getAbsolutePath());
    					i++;
    				}
    				// Copy mode queues the original for deletion, records copy-to-original for
    				// failure handling, then copies; move mode moves the file.
    				if(!forceMoveFlag ) {
    					ContentInfo masterContentInfo = new ContentInfo(contentToMove);
    					_cleanupFileList.add(masterContentInfo);
    					_copiedFrom.put(newFile, contentToMove);
    					FileUtils.copyFile(contentToMove, newFile);
    				}else {
    					FileUtils.moveFile(contentToMove, newFile);
    					contentInfo.setContentPath(newFile.getCanonicalPath());
    					contentInfo.setFile(newFile);
    				}
    				// In both modes the ContentInfo is repointed to the canonical path of the new
    				// file.
    				contentInfo.setContentPath(newFile.getCanonicalPath());
    				contentInfo.setFile(newFile);
    			}
    			catch (IOException ioe) {
    				// An I/O error is logged and the file is left in place.
    				log.warn("Unable to move this file.  Leaving the file in place and attempting import.");
    			}
    		}
    	}
    	log.trace("<<moveContent()");
    	return newFile;
    }
    
    /**
     * Retrieves property template to be used as part of import.  Note that is
     * parameter is allowed to be null - if so, no property template will be
     * used during import.  Otherwise, the method retrieves the property template
     * id and if needed, performs a lookup by name.
     * 
     * @param propertyTemplateInfo Can be null.  If not null, can be a resource id
     * or property template name
     * @param session The security session
     * @return property template id
     * @throws BaseTeamsException on error
     */
    private TeamsIdentifier retrievePropertyTemplateId(String propertyTemplateInfo, SecuritySession session) throws BaseTeamsException {
    	// Tries the value as an asset id first, then as an exact template name; either way
    	// metadataModelId is set from the loaded template. Null input returns null with no lookup.
    	log.trace(">>retrievePropertyTemplateId()");
        if (propertyTemplateInfo == null) {
            log.debug("No property template information provided");
            return(null);
        }
        
        TeamsIdentifier propertyTemplateId = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug("Attempting to retrieve property template with id " + propertyTemplateInfo);
            }
            Asset asset = AssetServices.getInstance().retrieveAsset(new AssetIdentifier(propertyTemplateInfo), new AssetDataLoadRequest(), session);
            if (asset != null) {
                propertyTemplateId = asset.getAssetId();
                metadataModelId = asset.getMetadataModelId();
                log.debug("Property template successfully loaded by id");
            }
        }
        catch (BaseTeamsException bte) {
            // A failed id lookup is only logged at debug level, so the name search below gets its
            // chance.
            log.debug("Unable to load asset: " + bte.getDebugMessage());
        }
        
        if (propertyTemplateId == null) {
            log.debug("Unable to load metadata property template by ID - attempting search...");
            // Does not appear that provided name was actually proper teams identifier - so assume name
            Search propertyTemplateSearch = new Search();
            propertyTemplateSearch.setIsInternal(true);
            propertyTemplateSearch.setPluginId(SearchConstants.DATABASE_SEARCH_PLUGIN_ID);
            // Exact-name match restricted to content type "SHORTCUT"; at most 2 hits are
            // requested, which is enough to tell one match from several.
            SearchScalarCondition smc1 = new SearchScalarCondition(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME, 
                                                                    SearchConstants.OPERATOR_ID__CHAR_IS, 
                                                                    propertyTemplateInfo); // Only matching names
            propertyTemplateSearch.addCondition(smc1);
            SearchScalarCondition smc2 = new SearchScalarCondition(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_TYPE,
                                                                    SearchConstants.OPERATOR_ID__CHAR_IS,
                                                                    "SHORTCUT"); // Shortcuts only
            smc2.setRelationalOperator("and");
            propertyTemplateSearch.addCondition(smc2);
            SearchResultSummary summary = AssetSearchServices.getInstance().runAssetSearch(propertyTemplateSearch, 2, session); // Max 2 results
            if (summary.getHitCount() == 0) { // No results
                System.out.println("No property template found for " + propertyTemplateInfo);
                log.error("No property template found for " + propertyTemplateInfo);
                throw new BaseTeamsException("message.error.common.invalid-request", "Invalid property template information: " + propertyTemplateInfo + " - no property template found");
            }
            if (summary.getHitCount() != 1) { // More than one result
                System.out.println("Multiple property templates found for " + propertyTemplateInfo);
                log.error("Multiple property templates found for " + propertyTemplateInfo);
                throw new BaseTeamsException("message.error.common.invalid-request", "Multiple" +
                                        "property templates found with the name " + propertyTemplateInfo + 
                                        " - cannot proceed");
            }
            // Exactly one match - load the property template by its id
            log.debug("Found property template from search");
            // The single hit's id is read from the result set and the asset is loaded again to
            // obtain its metadata model.
            propertyTemplateId = AssetServices.getInstance().retrieveAssetIdsFromResultSet(summary.getId(), 1, 1, session)[0];
            Asset asset = AssetServices.getInstance().retrieveAsset(new AssetIdentifier(propertyTemplateId.toString()), new AssetDataLoadRequest(), session);
            if (asset != null) {
                propertyTemplateId = asset.getAssetId();
                metadataModelId = asset.getMetadataModelId();
                log.debug("Profile successfully loaded by id");
            }
        }
        
        log.trace("<<retrievePropertyTemplateId()");
        return(propertyTemplateId);
    }
    
    /**
     * Takes in a directory to process, and returns the files found within
     * it that need to be processed.  The list is filtered to exclude
     * directories, the lock file, the configuration file, files less than
     * one minute old and non-XML files (if only dealing with XML).  When
     * folders are to be created, subdirectories without a lock file are
     * collected as sub folders.
     * 
     * @param dir The directory to process
     * @param xmlOnly If set to true, only XML files will be gathered (and all
     * other files will be ignored).
     * @param categoryIdString The name of the returned folder
     * @param folderCreate If set to true, subdirectories are collected too
     * @return a Folder holding the files to process (may be empty but never null)
     */
    private Folder collectFilesToProcess(File dir, boolean xmlOnly, String categoryIdString, boolean folderCreate) {
    	// Builds one Folder for dir with its eligible files and, in folder mode, a child Folder
    	// per subdirectory without a lock file.
    	Folder folder = new Folder();
    	folder.name = categoryIdString;
        ArrayList<File> fileList = new ArrayList<File>();
        File[] files = dir.listFiles();
        if ((files != null) && (files.length > 0)) {
        	// Files modified within the last minute are skipped. Example: run at 12:00:30, a file
        	// changed at 11:59:45 is later than 11:59:30, so it is not collected.
        	Date now = new Date();
        	Calendar cal = Calendar.getInstance();
        	cal.setTime(now);
        	cal.add(Calendar.MINUTE, -1);
        	Date oneMinAgo = cal.getTime();
            boolean debug = log.isDebugEnabled();
            for (int i = 0; i < files.length; i++) {
                // Non-files, the lock file, any file named like the configuration file, and
                // non-XML files in XML mode are excluded; the configuration is matched by name in
                // every directory.
                if ((!files[i].isFile()) || 
                    (LOCK_FILENAME.equals(files[i].getName())) || 
                    (_configFile != null && _configFile.exists() && _configFile.getName().equals(files[i].getName())) ||
                    (xmlOnly && (!files[i].getName().toLowerCase().endsWith(".xml")))) {
                	// Only folder mode outside XML mode descends, and each subfolder is named
                	// after its directory.
                	if (folderCreate && files[i].isDirectory() && !xmlOnly) {
                		File lockFile = new File(files[i], LOCK_FILENAME);
                		if (!lockFile.exists()) {
                			folder.folders.add(collectFilesToProcess(files[i], xmlOnly, files[i].getName(), folderCreate));
                		} else {
                			log.info("Found the lock file and ignoring the folder : " + files[i].getName());
                		}
                		
                	}
                 	continue;
                }
                Date lastModified = new Date(files[i].lastModified());
                if (lastModified.before(oneMinAgo)) {
                	fileList.add(files[i]);
                    if (debug) {
                        log.debug("Added file " + files[i].getName());
                    }
                } else {
                	if (log.isDebugEnabled()) {
						log.debug("File " + files[i].getName() + " is ignored as it is less than one minute old");
					}
                }
            }
        }
        folder.files = fileList;
        return(folder);
    }
    
    /**
     * Utility method that creates a lock file
     * 
     * @param lockFile The lock file
     * @throws IOException on I/O error
     */
    private void createLockFile(File lockFile) throws IOException {
    	// Writes a one-byte file, replacing any existing content.
    	log.trace(">>createLockFile()");
		FileOutputStream out = null;
		try {
		    out = new FileOutputStream(lockFile);
		    out.write("j".getBytes());
		}
		finally {
		    IOUtils.closeQuietly(out);
		}
		log.trace("<<createLockFile()");
    }
	
    /**
     * The default Import job type string accessed from preferences
     * 
     */
    private static String defaultImportJob(SecuritySession session) throws BaseTeamsException
    {
    	// The job type is looked up for every job, as it depends on isAttachContent. If the
    	// preference has no value, it falls back to "Import".
    	importJobType = null;
    	if (importJobType == null)
    	{
    		// The preference key depends on the attach-content flag set for the current XML.
    		String jobNamePref = (isAttachContent) ? "DEFAULT_ATTACHCONTENT" : "DEFAULT_IMPORT"; 
	    	PrefData prefData = SystemServices.getInstance().retrieveSystemSettingsByPrefDataId(new PrefDataId("JOB", "CONFIG", jobNamePref), session);
	        if (prefData != null)
	        {
	        	importJobType = prefData.getValue();
	        }

	        if (importJobType == null)
	        {
	        	importJobType = "Import";
	        }
    	}
    	return importJobType;
    }

    /**
     * Main method
     * 
     * @param args The CLI arguments
     */
    public static void main(String[] args) {
        // Exit codes: 1 missing required option, 2 bad mode, 3 bad count or unparsable command
        // line, 4 server error, 5 bad option value or any failed import, 6 unknown folder or
        // business unit.
        Options commandOptions = buildCommandOptions();
        CommandLineParser parser = new GnuParser();
        Integer transactionFilesCount = null;

        boolean isFolderArgumentPassedIn = false;
        try {
            CommandLine cmdLine = parser.parse(commandOptions, args);
            // user, password, dir and mode are required; all other options are optional.
            if (!cmdLine.hasOption("user")     ||
                !cmdLine.hasOption("password") ||
                !cmdLine.hasOption("dir")      ||
                !cmdLine.hasOption("mode")) {
                printHelp(commandOptions);
                System.exit(1);
            }
            
            // The configuration file must exist and be a regular file before any login is
            // attempted.
            if (cmdLine.hasOption("createfolder")) {
                String configFile = cmdLine.getOptionValue("createfolder");
                if (configFile != null && !configFile.equals("")) {
                	File file = new File(configFile);
                    if (!file.exists() || file.isDirectory()) {
                    	System.out.println("Please enter a valid configuration file to perform the BulkImport");
						log.error("Please enter a valid configuration file to perform the BulkImport");
						printHelp(commandOptions);
						System.exit(5);
                    }
                } else {
                	System.out.println("Please enter a valid configuration file to perform the BulkImport");
					log.error("Please enter a valid configuration file to perform the BulkImport");
					printHelp(commandOptions);
					System.exit(5);
                }
            }
            
            // The folder id is checked by logging in, loading the container and logging out; login
            // or lookup errors are rethrown and end in exit code 4.
            if (cmdLine.hasOption("folder")) {
                String containerIdString = cmdLine.getOptionValue("folder");
                if (containerIdString != null && !containerIdString.equals("")) {

                    AssetIdentifier importIntoContainerId = new AssetIdentifier(containerIdString);

                    // if folder argument has been passed in, make sure the AssetIdentifier represents an existing Folder in the system
                    SecuritySession session = null;
                    try {
                        log.debug("Logging in to check whether the Folder represented by the passed in AssetIdentifier exists in the system...");
                        session = AuthenticationServices.getInstance().login(cmdLine.getOptionValue("user"), cmdLine.getOptionValue("password"));
                    } catch (BaseTeamsException be) {
                        System.out.println("Could not log in to check the validity of the passed in Folder AssetIdentifier");
                        log.error("Could not log in to check the validity of the passed in Folder AssetIdentifier");
                        throw new BaseTeamsException("Bulk Import into Folder failed", "Could not log in to check the validity of the passed in Folder AssetIdentifier", be);
                    }

                    try {
                        Container importIntoContainer = ContainerServices.getInstance().getContainer(importIntoContainerId, new AssetDataLoadRequest(), session);
                        if (importIntoContainer == null) {
                            System.out.println("The container corresponding to the passed in AssetIdentifier does not exist in the system");
                            log.error("The container corresponding to the passed in AssetIdentifier does not exist in the system");
                            printHelp(commandOptions);
                            System.exit(6);
                        } else {
                            isFolderArgumentPassedIn = true;
                        }
                    } catch (BaseTeamsException be) {
                        log.error("Could not check the validity of the passed in Folder AssetIdentifier");
                        System.out.println("Could not check the validity of the passed in Folder AssetIdentifier");
                        throw new BaseTeamsException("Bulk Import into Folder failed", "Could not check the validity of the passed in Folder AssetIdentifier", be);
                    }  finally {
                         if (session != null) {
                                AuthenticationServices.getInstance().logout(session);            
                            }
                    }
                } else {
                    System.out.println("Please enter a valid AssetIdentifier representing the Folder perform the BulkImport into");
                    log.error("Please enter a valid AssetIdentifier representing the Folder perform the BulkImport into");
                    printHelp(commandOptions);
                    System.exit(5);
                }
            }

            TeamsIdentifier businessUnitId = null;
            // The business unit value is matched against all valid business unit domain values by
            // exact id, case-insensitive id, then display name.
            if (cmdLine.hasOption("businessunit")) {
                String businessUnitIdString = cmdLine.getOptionValue("businessunit");
                if (businessUnitIdString != null && !businessUnitIdString.equals("")) {

                    SecuritySession session = null;
                    try {
                        log.debug("Logging in to check whether the Business Unit represented by the passed in Business Unit identifier exists in the system...");
                        session = AuthenticationServices.getInstance().login(cmdLine.getOptionValue("user"), cmdLine.getOptionValue("password"));
                    } catch (BaseTeamsException be) {
                        System.out.println("Could not log in to check the validity of the passed in Business Unit identifier");
                        log.error("Could not log in to check the validity of the passed in Business Unit identifier");
                        throw new BaseTeamsException("Bulk Import with assigned Business Unit failed", "Could not log in to check the validity of the passed in Business Unit identifier", be);
                    }

                    try {
                        List<DomainValue> valueList = MetadataServices.getInstance().retrieveAllValidDomainValuesForDomain(MetadataConstants.BUSINESS_UNIT_DOMAIN_ID, session);
                        if (valueList != null && !valueList.isEmpty()) {
                            businessUnitId = findMatchingBusinessUnitId(valueList, businessUnitIdString);

                            if (businessUnitId == null) {
                                System.out.println("The Business Unit corresponding to the passed in Business Unit identifier does not exist in the system");
                                log.error("The Business Unit corresponding to the passed in Business Unit identifier does not exist in the system");
                                printHelp(commandOptions);
                                System.exit(6);
                            }
                        } else {
                            System.out.println("No Business Units defined in the system");
                            log.error("No Business Units defined in the system");
                            printHelp(commandOptions);
                            System.exit(6);
                        }
                    } catch (BaseTeamsException be) {
                        log.error("Could not check the validity of the passed in Business Unit identifier");
                        System.out.println("Could not check the validity of the passed in Business Unit identifier");
                        throw new BaseTeamsException("Bulk Import with assigned Business Unit failed", "Could not check the validity of the passed in Business Unit identifier", be);
                    }  finally {
                         if (session != null) {
                                AuthenticationServices.getInstance().logout(session);            
                            }
                    }
                } else {
                    System.out.println("Please enter a valid Business Unit identifier representing the Business Unit the imported assets will be associated with");
                    log.error("Please enter a valid Business Unit identifier representing the Business Unit the imported assets will be associated with");
                    printHelp(commandOptions);
                    System.exit(5);
                }
            }
            
            // The count must parse as an integer of at least 1. Example: "0" or "abc" exits with
            // code 3.
            if (cmdLine.hasOption("count")) {
            	boolean countError = false;
            	int count = 0;
            	String countString = cmdLine.getOptionValue("count");
                try {
                	count = Integer.parseInt(countString);
                	if (count < 1) {
                		countError = true;
                	}
                }
                catch (NumberFormatException nfe) {
                	countError = true;
                }
                if (countError) {
                    System.out.println("Invalid files in import count: " + countString);
                    printHelp(commandOptions);
                    System.exit(3);
                }
                else {
                    transactionFilesCount = count;
                }
            }
            // The mode is matched case-insensitively, so "XML" and "Files" are accepted.
            String modeString = cmdLine.getOptionValue("mode");
            if ((!modeString.equalsIgnoreCase("xml")) &&
                (!modeString.equalsIgnoreCase("files"))) {
                System.out.println("Invalid mode: " + modeString);
                printHelp(commandOptions);
                System.exit(2);
            }

           boolean shouldDeleteOriginal = true; 
           if (cmdLine.hasOption("nodelete")) {
        	   shouldDeleteOriginal = false;
           }
            boolean isXmlImport = modeString.equalsIgnoreCase("xml");
            if (log.isDebugEnabled()) {
                log.debug("XML import? " + isXmlImport);
            }
            
            // Stored statically because moveContent and dumpFailedImportJob read it directly.
            forceMoveFlag = cmdLine.hasOption("move");
            // Only copy mode with nodelete keeps the copied originals; move mode has already taken
            // them out of the source.
            if(!forceMoveFlag && !shouldDeleteOriginal) {
            	// Keep the copied original content
            	isCopyToBeDeleted = false;
            }
            
            boolean ignore = cmdLine.hasOption("ignore");
            boolean validate = cmdLine.hasOption("validate");
            BulkImport importProcess = new BulkImport();
            importProcess.process(   cmdLine.getOptionValue("user"), 
                                     cmdLine.getOptionValue("password"), 
                                     cmdLine.getOptionValue("dir"), 
                                     isXmlImport, 
                                     cmdLine.getOptionValue("propertytemplate"),
                                     transactionFilesCount,
                                     forceMoveFlag,
                                     isFolderArgumentPassedIn,
                                     cmdLine.getOptionValue("folder"),
                                     shouldDeleteOriginal,
                                     ignore,
									 validate,
                                     cmdLine.getOptionValue("createfolder"),
                                     businessUnitId);
            // Set by any dumpFailedImportJob call during the run, so a partly failed import still
            // exits with 5.
            if(isImportFailed) {
            	System.exit(5);
            }
        }
        catch (ParseException pe) {
            log.error("An error occurred during parsing: " + pe, pe);
            System.out.println("Invalid command");
            printHelp(commandOptions);
            System.exit(3);
        }
        catch (BaseTeamsException be) {
            LogUtils.logException(be);
            System.exit(4);
        }
    }
    
    /**
     * Print out help text to console
     * 
     * @param options The options to print out
     */
    private static void printHelp(Options options) {
        HelpFormatter hf = new HelpFormatter();
        hf.printHelp("BulkImport", options);
    }
    
    /**
     * Utility method used to build a list of commandline options
     * 
     * @return An Options object populated with options
     */
    private static Options buildCommandOptions() {
        // OptionBuilder keeps its settings statically until create consumes them, so each option's
        // calls must come directly before its create; move, nodelete, ignore and validate take no
        // argument.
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
        OptionBuilder.withDescription(
            "Mode of import. \"xml\" = only look for xml files. \"files\" = import all files in the directory"
        );
        options.addOption(OptionBuilder.create("mode"));
        OptionBuilder.withArgName("id | name");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Property template id or name (optional)");
        options.addOption(OptionBuilder.create("propertytemplate"));
        OptionBuilder.withArgName("file count");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Number of files in each import transaction (optional)");
        options.addOption(OptionBuilder.create("count"));
        OptionBuilder.withArgName("import into folder");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("AssetIdentifier representing a pre-existing Folder in the system, in which to perform the BulkImport into (optional)");
        options.addOption(OptionBuilder.create("folder"));
        OptionBuilder.withDescription("Force file move (works in FILE/XML mode; optional)");
        options.addOption(OptionBuilder.create("move"));
        OptionBuilder.withDescription("Not to delete original content (optional- apply for both file and xml modes)");
        options.addOption(OptionBuilder.create("nodelete"));
        OptionBuilder.withDescription(
            "Ignores errors occuring because of invalid file references and continue to import other assets in the batch. " + 
            "If this flag is not used, the default behavior is to fail the whole batch in case of any invalid file reference.");
        options.addOption(OptionBuilder.create("ignore"));
        OptionBuilder.withDescription(
            "Verifies all the file references in the XML file and generates the report with information in the Report folder. " +
            "Will not initiate the bulkimport");
        options.addOption(OptionBuilder.create("validate"));
        OptionBuilder.withArgName("configuration file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("configuration file for create sub folders which includes folder_type, security_policies"
        		+ "(comma seperated list) and metadata required fields. (optional)");
        options.addOption(OptionBuilder.create("createfolder"));
        OptionBuilder.withArgName("business unit id");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription( "Business Unit identifier representing the pre-existing Business Unit the imported assets" +
        							   " will be associated with. If not specified, assets will be associated with the Business Unit the user performing the import" +
        							   " is assigned to. (optional)");
        options.addOption(OptionBuilder.create("businessunit"));
        return(options);
    }

    /**
     * Assigns a container id to every Folder, depth first: a named root reuses that id, an unnamed
     * root gets a new container named after the import directory under the public root, and each
     * subfolder gets a new container under its parent's.
     */
    private void populateFolderIds(Folder folder, boolean isRoot, String parentId, SecuritySession session, 
    		ContainerType containerType, SecurityPolicy[] securityPolicies, MetadataCollection collection) throws BaseTeamsException {
    	if (isRoot && folder.name != null && !folder.name.equals("")) {
    		folder.id = folder.name;
		} else {
			if (isRoot) {
				try {
					RootIdentifier publictRoot = ContainerServices.getInstance().getPublictRoot(session);
					String fileName = _importDirectory.getName();
					Container rootContainer = new Container();
		        	rootContainer.setName(fileName);
		        	rootContainer.setMetadataModelId(containerType.getMetadataModelId());
					rootContainer.setContainerTypeId(containerType.getId());
					rootContainer.setSecurityPolicies(securityPolicies);
					rootContainer.setMetadata(collection);
					rootContainer =  ContainerServices.getInstance().createContainer(rootContainer, publictRoot, session);
					folder.id = rootContainer.getContainerId().asString();
				} catch (BaseTeamsException e) {
					log.error("Could not create the container with the name " + _importDirectory.getName());
					System.out.println("Could not create the container with the name " + _importDirectory.getName());
					throw new BaseTeamsException("Bulk Import into Folder failed", "Could not create the container with the name " + _importDirectory.getName(), e);
				}
			} else {
				try {
					Container container = new Container();
					container.setName(folder.name);
					container.setMetadataModelId(containerType.getMetadataModelId());
					container.setContainerTypeId(containerType.getId());
					container.setSecurityPolicies(securityPolicies);
					container.setName(folder.name);
					container.setMetadata(collection);
					// If the parent container cannot be loaded, this folder's id stays null and
					// its subfolders are created with a null parent id.
					Container parentContainer = ContainerServices.getInstance().getContainer(new AssetIdentifier(parentId), new AssetDataLoadRequest(), session);
					if (parentContainer != null) {
						container = ContainerServices.getInstance().createContainer(container, parentContainer.getContainerId(), session);
						folder.id = container.getContainerId().asString();
					}
				} catch (BaseTeamsException e) {
					log.error("Could not create the container with the name " + folder.name);
					System.out.println("Could not create the container with the name " + folder.name);
					throw new BaseTeamsException("Bulk Import into Folder failed", "Could not create the container with the name " + folder.name, e);
				}
			}
		}
    	if (folder.folders != null) {
    		for (Folder subFolder : folder.folders) {
        		populateFolderIds(subFolder, false, folder.id, session, containerType, securityPolicies, collection);
    		}
    	}
	}
    
    /**
     * Imports each folder's own files into its container, passing folder.id as the container id,
     * then recurses with the subfolder's directory under the current one.
     */
    private void processFoldersImportProces(Folder folder, boolean isXmlImport, TeamsIdentifier propertyTemplateId, Integer transactionFilesCount, boolean forceMove, boolean isFolderArgumentPassedIn, boolean ignore, boolean validate, SecuritySession session, boolean shouldDeleteOriginal, File importDirectory, boolean folderCreate, TeamsIdentifier businessUnitId) throws BaseTeamsException, IOException {
    	if (folder.files != null && !folder.files.isEmpty()) {
    		performImport(folder.files, isXmlImport, propertyTemplateId, transactionFilesCount, forceMove, isFolderArgumentPassedIn, folder.id, ignore, validate, session, shouldDeleteOriginal, importDirectory, folderCreate, businessUnitId);
    	}
    	if (folder.folders != null && !folder.folders.isEmpty()) {
    		for (Folder subFolder : folder.folders) {
    			processFoldersImportProces(subFolder ,isXmlImport, propertyTemplateId, transactionFilesCount, forceMove, isFolderArgumentPassedIn, ignore, validate, session, shouldDeleteOriginal, new File(importDirectory, subFolder.name), folderCreate, businessUnitId);
    		}
    	}
	}
    
    /**
     * Writes a lock into the root and every collected subfolder; a failure is reported and the
     * next folders are still locked.
     */
    private void createLockFiles(Folder folder, File path) {
    	File file = new File(path, LOCK_FILENAME);
    	try {
			createLockFile(file);
		} catch (IOException e) {
			System.out.println("Unable to create lock file at " + file.getAbsolutePath() + " - please delete this file manually");
			log.error("Unable to create lock file at " + file.getAbsolutePath());
		}
    	if (folder.folders != null && !folder.folders.isEmpty()) {
    		for (Folder subFolder : folder.folders) {
    			createLockFiles(subFolder, new File(path, subFolder.name));
    		}
    	}
    	
	}
    
    /**
     * Mirrors createLockFiles over the same tree, reporting each lock that cannot be removed.
     */
    private void removeLockFiles(Folder folder, File path) {
    	File file = new File(path, LOCK_FILENAME);
    	if (!file.delete() && file.exists()) {
			System.out.println("Unable to delete lock file at " + file.getAbsolutePath() + " - please delete this file manually");
			log.error("Unable to delete lock file at " + file.getAbsolutePath() + " - please delete this file manually");
		}
    	if (folder.folders != null && !folder.folders.isEmpty()) {
    		for (Folder subFolder : folder.folders) {
    			removeLockFiles(subFolder, new File(path, subFolder.name));
    		}
    	}
    	
	}

	/**
	 * Tree node for folder mode: id is the container id set by populateFolderIds, name is the
	 * directory name (the folder option for the root), files are the eligible files, folders the
	 * child nodes.
	 */
	private class Folder {
    	 private String id;
    	 private String name;
    	 private List<File> files = new ArrayList<File>();
    	 private List<Folder> folders = new ArrayList<Folder>();
    	 public Folder() {
    	 }
     }

	private Properties loadProperties(File file) throws BaseTeamsException {
		Properties properties = new Properties();
		try {
			// Any read error, including a missing file, is rethrown as BaseTeamsException and ends
			// the run.
			properties.load(new FileInputStream(file));
		} catch (IOException e) {
			System.out.println("Unable to find the properties file " + file.getAbsolutePath());
			log.error("Unable to find the properties file " + file.getAbsolutePath());
			throw new BaseTeamsException("Bulk Import into Folder failed", " Unable to find the properties file " + file.getAbsolutePath(), e);
		}
		return properties;
	}
	
	private MetadataCollection buildMetadataModel(Properties properties) throws BaseTeamsException {
        MetadataCollection collection = new MetadataCollection();
        // Every key except folder_type and security_policies becomes a metadata field whose id is
        // the key. Example: folder_type, security_policies and FIELD.X=abc yield one field FIELD.X
        // with value abc.
        for (String key : properties.stringPropertyNames()) {
        	if (!key.equals(SECURITY_POLICES) && !key.equals(FOLDER_TYPE)) {
        		String value = properties.getProperty(key);
        		if (value != null) {
        			MetadataField field = new MetadataField(new TeamsIdentifier(key));
        			field.setValue(value);
        			collection.addMetadataElement(field);
        		}
        	}
		}
		return collection;
	}

	private SecurityPolicy[] loadSecurityPolicies(Properties properties, SecuritySession session) throws BaseTeamsException {
		SecurityPolicy[] securityPolicies = null;
		try {
			SecurityPolicyServices policyServices = SecurityPolicyServices.getInstance();
			if (properties.getProperty(SECURITY_POLICES) == null) {
				System.out.println("Security policies ids are not found in properties file");
				throw new BaseTeamsException("Bulk Import into Folder failed","Security policoes ids are not found in properties file");
			}
			// The value is a comma-separated list of numeric policy ids, and each must name an
			// existing policy.
			String[] ploicies = properties.getProperty(SECURITY_POLICES).split(",");
			securityPolicies = new SecurityPolicy[ploicies.length];
			for (int i = 0; i < ploicies.length; i++) {
				SecurityPolicy securityPolicy = policyServices.retrieveSecurityPolicy(new TeamsNumberIdentifier(Long.parseLong(ploicies[i])), session);
				if (securityPolicy == null) {
					System.out.println("The security policy corresponding to the passed id does not exist in the system. id : " + ploicies[i]);
					throw new BaseTeamsException("Bulk Import into Folder failed", "The security policy corresponding to the passed id does not exist in the system, id : " + ploicies[i]);
				}
				securityPolicies[i] = securityPolicy;
			}
		} catch (BaseTeamsException be) {
			log.error("Could not check the validity of the passed in security policies");
			System.out.println("Could not check the validity of the passed in security policies");
			// Both a missing key and an unknown id end here and are rethrown with the original as
			// cause.
			throw new BaseTeamsException("Bulk Import into Folder failed", "Could not check the validity of the passed in security policies", be);
		}
		return securityPolicies;
	}

	private ContainerType loadContainerType(Properties properties, SecuritySession session) throws BaseTeamsException {
		ContainerType containerType = null;
		try {
			String folderType = properties.getProperty(FOLDER_TYPE);
			// The folder_type value is looked up as a container type; an unknown type aborts
			// folder mode.
			containerType = ContainerTypeAdminServices.getInstance().getContainerType(folderType, session);
			if (containerType == null) {
				System.out.println("The container corresponding to the passed in folder type does not exist in the system");
				throw new BaseTeamsException("Bulk Import into Folder failed", "The container corresponding to the passed in folder type does not exist in the system");
			}
		} catch (BaseTeamsException be) {
			log.error("Could not check the validity of the passed folder type");
			System.out.println("Could not check the validity of the passed folder type");
			throw new BaseTeamsException("Bulk Import into Folder failed", "Could not check the validity of the passed folder type", be);
		}
		return containerType;
	}

	/**
	 * This method loops through the provided List of business unit identifiers searching for a match for the given
	 * businessUnitIdString. If no match is found, null is returned. 
	 * 
	 * @param valueList The list of business unit identifiers to look through.
	 * @param businessUnitIdString The businessUnit identifier to find a match for.
	 * @return A TeamsIdentifier instance that is an exact match for the specified businessUnitIdString, or null if no match is found.
	 * @throws BaseTeamsException If a match cannot be determined - either no exact match for businessUnitIdString is found and multiple
	 * case insensitive matches are found or no match is found for businessUnitIdString and multiple matches on name found.
	 */
    private static TeamsIdentifier findMatchingBusinessUnitId(List<DomainValue> valueList, String businessUnitIdString) throws BaseTeamsException {
        // Three passes: exact id, case-insensitive id, case-insensitive display name; a later pass
        // runs only when the earlier ones found nothing.
        TeamsIdentifier businessUnitId = null;

        // check if businessUnitIdString represents an exact match for an identifier in the list
        for (DomainValue value : valueList) {
            String id = (String) value.getFieldValue();
            if (businessUnitIdString.equals(id)) {
                businessUnitId = new TeamsIdentifier(id);
                break;
            }
        }

        // check if businessUnitIdString represents a case insensitive match for an identifier in the list
        if (businessUnitId == null) {
            int matchCount = 0;
            for (DomainValue value : valueList) {
                String id = (String) value.getFieldValue();
                // Example: ids "BU1" and "bu1" with input "Bu1" give two case-insensitive matches
                // and no exact one, so the lookup fails.
                if (businessUnitIdString.equalsIgnoreCase(id)) {
                    businessUnitId = new TeamsIdentifier(id);
                    ++matchCount;
                }
            }
            if (matchCount > 1) {
                System.out.println("No exact match for the specified Business Unit identifier found and multiple case insensitive matches found");
                throw new BaseTeamsException( "Bulk Import using a Business Unit identifier failed",
                                              "No exact match for the specified Business Unit identifier found and multiple case insensitive matches found"
                );
            }
        }

        // check if businessUnitIdString represents a case insensitive match for a name in the list of Business Units
        if (businessUnitId == null) {
            int matchCount = 0;
            for (DomainValue value : valueList) {
                String id = (String) value.getFieldValue();
                // A name match yields the id of the matching value; two equal names throw, and no
                // match returns null.
                if (businessUnitIdString.equalsIgnoreCase(value.getDisplayValue())) {
                    businessUnitId = new TeamsIdentifier(id);
                    ++matchCount;
                }
            }
            if (matchCount > 1) {
                System.out.println("No match for the specified Business Unit identifier found and multiple matches on name found");
                throw new BaseTeamsException( "Bulk Import using a Business Unit identifier failed",
                                              "No match for the specified Business Unit identifier found and multiple matches on name found"
                );
            }
        }

        return businessUnitId;
    }
}

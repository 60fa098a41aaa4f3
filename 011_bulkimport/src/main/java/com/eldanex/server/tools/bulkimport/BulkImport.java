/*
 * Scans a directory for content files or asset XML descriptors, logs in, and hands the content to
 * server-side import jobs, polling each job until it stops. main checks the command-line options,
 * sets the static flags forceMoveFlag and isCopyToBeDeleted, and then calls process, which writes
 * lock files, resolves an optional metadata profile and imports in one of three ways: one XML file
 * at a time, all files at once, or folder by folder after creating containers from a properties
 * file. The list-based performImport builds the import assets, detaches their links and splits
 * them into batches. The batch performImport moves or copies each batch's content into a working
 * folder named after the job id, submits the job, polls it, and returns the created asset ids,
 * which are then used to create the links. Failures are collected through dumpFailedImportJob into
 * a report, a rewritten XML and the failed folder, and the shared _cleanupFileList decides which
 * originals are deleted at the end.
 */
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
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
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
 * Class responsible for scanning the specified directory, and initiating an
 * import job with the contents.
 */
@SuppressWarnings("deprecation")
public class BulkImport {

	/**
	 * Subfolder of the import directory, created on demand, that receives the failure report, the
	 * original XML files whose batch failed, and the Failed_ XML files.
	 */
	private static final String FAILED_DIRECTORY_NAME = "failed";

	/**
	 * Subfolder that holds the validate-mode report. process deletes that report at startup, and
	 * the folder too when nothing else is left in it.
	 */
	private static final String REPORT_DIRECTORY_NAME = "report";
	
	private static final Log log = LogFactory.getLog(BulkImport.class);

	/**
	 * While a file with this name exists in the import directory, process returns without logging
	 * in. Scanning also skips the file itself, and in folder mode it skips every subdirectory that
	 * contains one.
	 */
	private static final String LOCK_FILENAME = ".bulkimport.lck";
	
	/**
	 * Report of failed file names, one appended line per file. dumpFailedImportJob deletes an old
	 * copy only the first time it runs in this JVM, so later failures in the same run are
	 * appended.
	 */
	private static final String REPORT_FILE_NAME = "FailedImportFileNames.log";
	
	/**
	 * Validate-mode report. When no reference problem was written during the run, the line "No
	 * Validation Errors" is written to it instead.
	 */
	private static final String REPORT_FILE_NAME_DOES_NOT_EXISTS = "validatefileref.log";
	
	/**
	 * Key in the -createfolder properties file that holds comma-separated numeric security policy
	 * ids. buildMetadataModel skips it, so it never becomes a metadata field.
	 */
	private static final String SECURITY_POLICES = "security_policies";

	/**
	 * Key in the -createfolder properties file that names the container type used for every folder
	 * created. It is also excluded from the metadata fields.
	 */
	private static final String FOLDER_TYPE = "folder_type";
	
	public static final String STR_METADATA_FIELD_ID__ASSET_NAME = "ELDANEX.FIELD.ASSET NAME";
	
	/**
	 * Originals queued for deletion: each source file copied into a working folder, plus each
	 * processed XML file. performCleanup deletes and clears them, and dumpFailedImportJob removes
	 * the entries of failed assets so their files stay on disk.
	 */
	private Collection<ContentInfo> _cleanupFileList = new ArrayList<ContentInfo>();

	/**
	 * Maps each copy in a working folder back to the original it was copied from.
	 * dumpFailedImportJob uses it to find a failed copy's original in _cleanupFileList.
	 */
	private Map<File, File> _copiedFrom = new HashMap<File, File>();

	private File _importDirectory;
	
	/**
	 * Assets gathered by dumpFailedImportJob while one XML file is imported. process writes them
	 * to Failed_<xml name> and then clears the list before the next XML file.
	 */
	List<Asset> failedAssets = new ArrayList<Asset>();
	
	/**
	 * Failed_ XML files produced by writeFailedAssetsIntoXML. process moves them into the failed
	 * folder after all imports.
	 */
	Collection<File> failedAssetsXmls = new ArrayList<File>();
	
	/**
	 * Source XML files with at least one failed batch. process moves these into the failed folder,
	 * but only in XML mode; in files mode the entries added here are null.
	 */
	Collection<File> failedOriginalXmls = new ArrayList<File>();
	
	/**
	 * The XML file currently being imported, or null in files mode. It names the Failed_ output
	 * file, appears in the report texts, and is queued for cleanup after each batch.
	 */
	File processingXmlFile = null;

	/**
	 * Set the first time dumpFailedImportJob runs. Because it is static it spans the whole run,
	 * and main exits with status 5 when it is set even though process returned normally.
	 */
	private static boolean isImportFailed = false;
	
	/**
	 * Cleared by main only when -nodelete is given without -move. process then skips its final
	 * performCleanup, so copied originals stay in the import directory.
	 */
	private static boolean isCopyToBeDeleted = true;

	/**
	 * Mirrors the -move option. moveContent then moves files instead of copying them, and
	 * dumpFailedImportJob moves failed files back into the import directory.
	 */
	private static boolean forceMoveFlag = false;

	/**
	 * Metadata model of a profile that was loaded by asset id. It is passed to the XML parser, so
	 * retrieveProfileId must run before any XML is parsed, as process arranges.
	 */
	private static TeamsIdentifier metadataModelId = null;

	/**
	 * Job name and type sent with each job request; defaultImportJob recomputes it on every call.
	 */
	private static String importJobType = null;
	
	/**
	 * The -createfolder properties file, set only when it exists. collectFilesToProcess skips any
	 * file with the same name so the file itself is not imported.
	 */
	private File _configFile;
		
	/**
	 * True when the current XML's first asset refers to an existing asset. defaultImportJob reads
	 * it to choose the attach-content job preference, and it keeps its last value across XML files
	 * and in files mode.
	 */
	private static boolean isAttachContent = false;
	
	/**
	 * Processes the specified import directory. This will scan the
	 * directory for files and then initiate the import.
	 * 
	 * @param user
	 *            The user to perform the import
	 * @param password
	 *            The user's password
	 * @param path
	 *            The import directory
	 * @param isXmlImport
	 *            Only process XML files?
	 * @param profileInfo
	 *            The (optional) metadata profile
	 * @param transactionFilesCount
	 *            Optional number of files per import transaction - default is
	 *            to import as single transaction
	 * @param forceMove
	 *            Force file move (works in FILE/XML mode; optional)
	 * @param isFolderArgumentPassedIn
	 *            Flag indicating whether a pre-existing folder corresponding to
	 *            the passed in {@link AssetIdentifier} is the import target
	 * @param containerIdString
	 *            (optional) string representing the Asset Id of a pre-existing
	 *            {@link Container}
	 * @param shouldDeleteOriginal
	 *            flag indicating whether to delete original files from import
	 *            directory
	 * @param ignore
	 *            flag indicating whether to ignore errors occuring because of
	 *            invalid file references and continue to import other assets in
	 *            the batch. If this flag is not used, the default behavior is
	 *            to fail the whole batch in case of any invalid file reference.
	 * @param validate
	 *            flag indicating whether to verify all the file references in
	 *            the XML file and generate log file with invalid file
	 *            references.
	 * @param configPath
	 *            (optional) path of the configuration file used to create
	 *            sub folders
	 * @throws BaseTeamsException
	 *             Thrown when any Eldanex exception occurs
	 */
	public void process(String user, String password, String path,
			boolean isXmlImport, String profileInfo,
			Integer transactionFilesCount, boolean forceMove, boolean isFolderArgumentPassedIn,
			String containerIdString,  boolean shouldDeleteOriginal, boolean ignore, boolean validate, String configPath) throws BaseTeamsException {
		
		// Only the user, directory, mode and profile are logged here, not the password.
		if (log.isInfoEnabled()) {
			log.info("Processing bulk import request for user " + user
					+ " in dir " + path + " for XML ? " + isXmlImport
					+ " and with profile " + profileInfo);
		}

		// Only existence is checked. A path naming a plain file passes, its listing is null, and
		// the scan below reports "No files to process".
		_importDirectory = new File(path);
		if (!_importDirectory.exists()) {
			log.error("Invalid directory: " + _importDirectory.getAbsolutePath());
			throw new BaseTeamsException("message.error.common.file-not-found",
					"Invalid directory: " + _importDirectory.getAbsolutePath());
		}
		
		// Folder mode depends only on the config path naming an existing file; main has already
		// rejected an empty or missing path.
		boolean folderCreate = false;	
		if(configPath != null && !configPath.equals("")) {			
			File propertiesFile = new File(configPath);
			if (propertiesFile.exists()) {
				folderCreate = true;
				_configFile = propertiesFile;
			}
		}
		
		// Scanning happens before the lock check, so an empty directory returns early without
		// writing a lock. Files modified within the last minute are not collected.
		Folder folder = collectFilesToProcess(_importDirectory, isXmlImport,
				containerIdString,folderCreate);
		// In plain mode only files count. In folder mode a root holding nothing but subdirectories
		// still goes ahead, because each subfolder can hold its own files.
		if (!folderCreate) {
			if (folder.files == null || folder.files.isEmpty()) {
				System.out.println("No files to process");
				log.info("No files found for processing");
				return;				
			}
		} else {
			if ((folder.files == null || folder.files.isEmpty()) && (folder.folders == null || folder.folders.isEmpty())) {
				System.out.println("No files to process");
				log.info("No files found for processing");
				return;
			}
		}
		
		// The lock is checked after the scan. An existing lock stops this run before login and
		// leaves that lock file in place.
		File lockFile = new File(_importDirectory, LOCK_FILENAME);
		if (lockFile.exists()) {
			System.out.println("Found lock file - abandoning operation");
			log.info("Found lock file - abandoning operation");
			return;
		}
		
		boolean importSuccessful = false;
		SecuritySession session = null;
		try {
			try {
				// Plain mode locks only the import directory. Folder mode writes a lock into the
				// root and into every collected subfolder, so other runs skip the whole tree.
				if (!folderCreate)
				{
					createLockFile(lockFile); 
				} else { 
					createLockFiles(folder, _importDirectory);
				}
				log.debug("Logging in...");
				session = AuthenticationServices.getInstance().login(user,
						password);
				// The profile is resolved before any import because the lookup also sets
				// metadataModelId, which the XML parser reads.
				TeamsIdentifier profileId = retrieveProfileId(profileInfo,
						session);
				// A validate report left over from an earlier run is removed so this run's
				// validation output starts empty. reportdir.delete has no effect while other files
				// remain in it.
				File reportdir = new File(_importDirectory, REPORT_DIRECTORY_NAME);
				File reportFile = new File(reportdir, REPORT_FILE_NAME_DOES_NOT_EXISTS);
				if(reportFile.exists()) {
					reportFile.delete();
					reportdir.delete();
				}
				// Each XML file gets its own performImport call, so batching, the create-or-attach
				// check and the job preference apply per file. processingXmlFile is set first so
				// that failures and cleanup entries are attributed to this file.
				if (isXmlImport) {	
					for (File xmlFile : folder.files) {
						ArrayList<File> xmlFileAsList = new ArrayList<File>(); 
						xmlFileAsList.add(xmlFile);
						processingXmlFile = new File(xmlFile.getAbsolutePath()); 
						performImport(xmlFileAsList, isXmlImport, profileId, 
							transactionFilesCount, forceMove, isFolderArgumentPassedIn, containerIdString,
							ignore, validate, session, shouldDeleteOriginal, _importDirectory, folderCreate);
						// Assets that dumpFailedImportJob collected during this XML are written to
						// Failed_<name> and then cleared, so the next XML file starts with an
						// empty list.
						if(failedAssets.size() > 0)
						{
							writeFailedAssetsIntoXML();
							failedAssets.clear();
						}
					}
				} else {
						// Files mode without a config file: every collected file goes into one
						// performImport call, and that call does its own batching.
						if (!folderCreate) {
							performImport(folder.files, isXmlImport, profileId,
									transactionFilesCount, forceMove, isFolderArgumentPassedIn,
									containerIdString, ignore, validate,
									session, shouldDeleteOriginal, _importDirectory, folderCreate);
						} else {
							// The config is read and checked in this order: properties, container
							// type, policies, metadata. populateFolderIds must create every
							// container before processFoldersImportProces runs, because each
							// folder's import targets folder.id.
							Properties properties = loadProperties(_configFile);
							ContainerType containerType = loadContainerType(properties, session);
							SecurityPolicy[] securityPolicies = loadSecurityPolicies(properties, session);
							MetadataCollection collection = buildMetadataModel(properties);	
							populateFolderIds(folder, true, null, session,
									containerType, securityPolicies, collection);
							processFoldersImportProces (folder, isXmlImport,profileId,
									transactionFilesCount, forceMove, isFolderArgumentPassedIn,
									ignore, validate, session, shouldDeleteOriginal, _importDirectory, folderCreate);
						}
					}
			} catch (IOException e) {
				// Filesystem errors from locking, parsing or moving surface as one
				// BaseTeamsException with the filesystem error code and the cause kept.
				throw new BaseTeamsException("message.error.common.filesystem-error", "I/O Error: "	+ e, e);
			}
		} catch (Throwable e) {	
			if(isXmlImport && failedOriginalXmls.size() > 0) {
				moveXmlFilesToFailedDir(failedOriginalXmls);
			}
			if(importSuccessful && isCopyToBeDeleted && (!forceMove)) {
				performCleanup();
			}
			if(failedAssetsXmls.size() > 0) {
				moveXmlFilesToFailedDir(failedAssetsXmls);
			}
			
			if (!folderCreate) {
				if (!lockFile.delete() && lockFile.exists()) {
					System.out.println("Unable to delete lock file at "
							+ lockFile.getAbsolutePath()
							+ " - please delete this file manually");
					log.error("Unable to delete lock file at "
							+ lockFile.getAbsolutePath()
							+ " - please delete this file manually");
				}
			} else {
				removeLockFiles(folder, _importDirectory);
			}
			if (session != null) {
				AuthenticationServices.getInstance().logout(session);
			}
			throw e;
		}
		
		// On success, cleanup needs copy mode and no -nodelete. Without flags the originals are
		// deleted; with -nodelete alone isCopyToBeDeleted is false; with -move the files are
		// already gone from the import directory.
		importSuccessful = true;		
		// Failed originals are moved before cleanup. Their entries were removed from
		// _cleanupFileList when they failed, so cleanup cannot delete them.
		if(isXmlImport && failedOriginalXmls.size() > 0) {
			moveXmlFilesToFailedDir(failedOriginalXmls);
		}
		if(importSuccessful && isCopyToBeDeleted && (!forceMove)) {
			performCleanup();
		}
		if(failedAssetsXmls.size() > 0) {
			moveXmlFilesToFailedDir(failedAssetsXmls);
		}
		if (!folderCreate)
		{
			// A failed delete is reported only if the file is still there, so a lock that has
			// already vanished is not an error.
			if (!lockFile.delete() && lockFile.exists())
			{
				System.out.println("Unable to delete lock file at "
						+ lockFile.getAbsolutePath()
						+ " - please delete this file manually");
				log.error("Unable to delete lock file at "
						+ lockFile.getAbsolutePath()
						+ " - please delete this file manually");
			}
		} else {
			removeLockFiles(folder, _importDirectory);
		}
		
		if (session != null)
		{
			AuthenticationServices.getInstance().logout(session);
		}
	}

	/**
	 * Moves each given file into the failed folder under its own name, or under a unique variant
	 * when that name is taken. Rename failures are only logged and leave the file where it was.
	 */
	private void moveXmlFilesToFailedDir(Collection<File> fileList) {
		log.trace(">>moveXmlFilesToFailedDir()");
		File failedDir = new File(_importDirectory, FAILED_DIRECTORY_NAME);
		if (!failedDir.exists()) {
			failedDir.mkdir();
		}
		for (File f : fileList) {
			File failedFile = new File(failedDir, f.getName());
			if(!failedFile.exists()) {
				if (!f.renameTo(failedFile)) {
					log.warn("Failed to move XML file from "
							+ f.getAbsolutePath() + " to "
							+ failedFile.getAbsolutePath());
				}
			} else {
				// The names already in the failed folder are collected so that getUniqueName can
				// pick a name that is not in use.
				Set<String> nameSet = FilenameConflictUtils.collectFilenames(failedDir);
				String name = getUniqueName(failedFile.getName(), nameSet);
				log.info("Moving file <"+failedFile.getAbsolutePath()+"> is already existed and system is trying to rename it to "+name);
				failedFile = new File(failedDir, name);
				if (!f.renameTo(failedFile)) {
					log.warn("Failed to move XML file from "
							+ f.getAbsolutePath() + " to "
							+ failedFile.getAbsolutePath());
				}				
			}
			
		}
		log.trace("<<moveXmlFilesToFailedDir()");
	}
	
	/**
	 * This method generate new unique file name using set of file names and default name.
	 * 
	 * @param defaultName
	 * @param nameSet
	 * @return
	 */
	private String getUniqueName(String defaultName, Set<String> nameSet) {
		// A free name is returned unchanged. Either way the chosen name is added to nameSet, so
		// later calls with the same set will not choose it again.
		String name = defaultName;
        if (nameSet.contains(name)) {
            name = FilenameConflictUtils.generateUniqueFilename(name, nameSet);
            if (log.isDebugEnabled()) {
                log.debug("Name conflict found - new name is " + name);
            }
        }
        nameSet.add(name);
        return name;
	}

	/**
	 * Writes failedAssets as an export XML in the import directory, named Failed_ plus the current
	 * XML's name, for example orders.xml gives Failed_orders.xml. No links are written, and a
	 * write error is only logged, so the run goes on.
	 */
	private void writeFailedAssetsIntoXML()
	{
		String xmlFileName = null;
		if(processingXmlFile!=null) {
			xmlFileName = "Failed_"+processingXmlFile.getName();
		}else {
			xmlFileName = "Failed_Assets.XML";
		}
		File failedAssetsXML = new File(_importDirectory.getAbsoluteFile(), xmlFileName);		
		try {
			List<Link> linkList = new ArrayList<>();
			AssetXmlWriter.writeAssetXmlForExport(failedAssets, linkList, ExportConstants.EXPORT_OUTPUT_MODE.BOTH, 
					failedAssetsXML, "No comments");
			// The file is registered for the move into the failed folder only if the writer
			// actually produced it.
			if(failedAssetsXML.isFile() && failedAssetsXML.exists()) {
				failedAssetsXmls.add(failedAssetsXML);
			}
			
		} catch (BaseTeamsException e) {
			log.error("Error while writing failed assets [" + failedAssets.size() + "] into "
					+ failedAssetsXML.getName() + ". \n" + e.getMessage());
		}
	}
	
	/**
	 * Deletes every queued original and logs each result. The list is cleared afterwards because
	 * this runs after each list-based import when originals are to be deleted, and again at the
	 * end of process.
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
	 * Builds the import assets for one set of files or XML descriptors and imports them in batches
	 * of transactionFilesCount, or as a single batch when that is null. It then creates the
	 * detached links using the asset ids gathered from every batch. In validate mode it stops
	 * after building, so only the reports are written.
	 */
	private void performImport(Collection<File> fileList,
			boolean isXmlImport, TeamsIdentifier profileId, Integer transactionFilesCount,
			boolean forceMove, boolean isFolderArgumentPassedIn, String containerIdString, 
			boolean ignore, boolean validate, SecuritySession session, boolean shouldDeleteOriginal, File importDirectory, boolean folderCreate) 
					throws BaseTeamsException, IOException {
		
		log.trace(">>>PerformImport");
		
		List<ImportAsset> importAssetList;
		
		if (isXmlImport) {
			importAssetList = buildImportAssetsFromXml(fileList,session, forceMove, ignore, validate);
			
			if (null != importAssetList && !importAssetList.isEmpty()) { // If no assets available then no need to check
				
				// The first asset decides the job kind: a check-in id, or else an asset id, makes
				// this an attach-content job. Every asset must then agree. For example, if the
				// first asset has an asset id and the second has none, the whole call fails.
				AssetIdentifier aId = importAssetList.get(0).getCheckinAssetId();
				aId = (aId != null)? aId	: importAssetList.get(0).getAsset().getAssetId();
				
				boolean isImport = true;
				if (aId != null) {
					isImport = false;
					isAttachContent = true;
				} else {
					isImport = true;
					isAttachContent = false;
				}			
				for (ImportAsset asset : importAssetList) {
					// The same id lookup is repeated for each asset. One mismatch either way
					// throws before anything is imported, and the outer handler in process then
					// moves files and releases the locks.
					aId = asset.getCheckinAssetId();
					aId = (aId != null)? aId	: asset.getAsset().getAssetId();
					
					// check the whether the first asset is attached to checkin asset id or getting created asset for all assets in the list
					if ( (aId != null && isImport) || (aId == null && isAttachContent)) {
						log.error("This utility can be used either for Creating new assets or Attaching content to existing assets but not both in a single job.");
						System.out.println("This utility can be used either for Creating new assets or Attaching content to existing assets but not both in a single job.");
						throw new BaseTeamsException("Bulk Import failed",
								"This utility can be used either for Creating new assets or Attaching content to existing assets but not both in a single job");
					}
				}
			}
		} else {
			// Files mode builds one asset per file and never changes isAttachContent.
			importAssetList = buildImportAssetsFromFiles(fileList, forceMove, ignore, validate, session, importDirectory);
		}
		
		// Check for validate mode
		if(!validate) {
			
			// This step and everything after it run only outside validate mode. A resolved profile
			// id is set on every asset before batching, so all batches share it.
			if (profileId != null) {
				for (ImportAsset ia : importAssetList) {
					ia.setMetadataProfileId(profileId);
				}
			}
			
			// Links are taken out of the assets and created after the assets have been imported.
			List<LinkCollection> linkCollectionList = removeLinks(importAssetList);
			
			// Accumulates the local reference to new asset id mappings from every batch. A link
			// between assets that land in different batches can still be resolved, because links
			// are created only after the last batch.
			Map<String,AssetIdentifier> refToAssetIdMap = new HashMap<String,AssetIdentifier>();
			Map<String,AssetIdentifier> refToAssetIdMapBatch = null;	

			if (transactionFilesCount == null) {
				
				AssetImportResult result = performImport(importAssetList,
						session, transactionFilesCount, isFolderArgumentPassedIn, 
						containerIdString, importDirectory, folderCreate);
				
				if(result != null) {
					refToAssetIdMapBatch = result.getSuccessfulAssetIdMap();
					if (result.getSuccessfulAssetIdMap() != null) {
						refToAssetIdMap.putAll(refToAssetIdMapBatch);
					}				
				}
				
			} else {
				
				// Example with 5 assets and a count of 2: [a0,a1] and [a2,a3] are imported inside
				// the loop, and [a4] after it. The same list object is reused, and it is cleared
				// only after the batch call returns, which happens once polling has ended.
				List<ImportAsset> importAssetBatch = new ArrayList<ImportAsset>(transactionFilesCount);
				
				for (int i = 0; i < importAssetList.size(); i++) {
					ImportAsset importAsset = importAssetList.get(i);
					importAssetBatch.add(importAsset);
					
					if (importAssetBatch.size() >= transactionFilesCount) {
						AssetImportResult result = performImport(importAssetBatch,
								session, transactionFilesCount, isFolderArgumentPassedIn, containerIdString, importDirectory, folderCreate);
						
						if(result != null) {
							refToAssetIdMapBatch = result.getSuccessfulAssetIdMap();
							if (result.getSuccessfulAssetIdMap() != null) {
								refToAssetIdMap.putAll(refToAssetIdMapBatch);
							}
						}
						importAssetBatch.clear();
					}
				}
				
				// The remainder smaller than the count is imported here; with an exact multiple
				// nothing is left and no extra job is created.
				if (importAssetBatch.size() > 0) {
					AssetImportResult result = performImport(importAssetBatch,
							session, transactionFilesCount, isFolderArgumentPassedIn, containerIdString, importDirectory, folderCreate);
					if(result != null) {
						refToAssetIdMapBatch = result.getSuccessfulAssetIdMap();
						if (refToAssetIdMapBatch != null) {
							refToAssetIdMap.putAll(refToAssetIdMapBatch);
						}
					}
				}
			}
			
			// Links are created after every batch has finished, so both ends of a link between new
			// assets already have ids.
			performLinksImport(linkCollectionList, refToAssetIdMap, session);
			
			// Originals queued during this call are deleted here unless -nodelete was given. In
			// XML mode this runs once per XML file.
			if (shouldDeleteOriginal) {
				performCleanup();
			}
			
			log.trace("<<<PerformImport");
		}
	}
	
	/**
	 * Runs a single import job for one batch and returns the job's AssetImportResult, or null when
	 * none was obtained. It moves or copies the content into <importDirectory>/<import job id>,
	 * locks the check-in assets, submits the job, points its managed directory at that folder, and
	 * polls every 30 seconds. Failed assets are handed to dumpFailedImportJob, and the current XML
	 * is queued for cleanup or marked failed.
	 */
	private AssetImportResult performImport(List<ImportAsset> importAssetList,
			SecuritySession session, Integer transactionFilesCount, boolean isFolderArgumentPassedIn, String containerIdString, 
			File importDirectory, boolean folderCreate) {
		
		log.trace(">>>PerformImport (batch).");
		
		AssetImportResult result = null;
		File newRoot = null;
		ImportJob ij = null;
		File impDirectory = null;
		
		try {
			log.info("Creating Job");
			ij = AssetImportServices.getInstance().createImportJob(session);
			ij.setImportAssetList(importAssetList);
			ij.setAllowLinkCreation(false);

			// Check if import directory already contains files in it.
			impDirectory = new File(ij.getRootContentDirectory());

			// The new job's root content directory is removed if it already exists, so leftovers
			// cannot join this batch. A failed delete is only logged.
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
			
			// The working folder lies inside the import directory and is named after the job id,
			// so it is unique per batch.
			newRoot = new File(importDirectory, ij
					.getImportJobId().getTeamsId());
			newRoot.mkdir();

			log.info("Using working directory: ");

			String originalRootPath = importDirectory.getAbsolutePath();
			log.info("Moving " + importAssetList.size()
					+ " assets to working directory:" + newRoot.getAbsolutePath());
			
			// An empty batch throws, and the catch at the end of this method dumps it. Because the
			// list is empty, that dump only resets the report and sets isImportFailed, and the
			// method returns null.
			if (importAssetList.size() == 0 || importAssetList.isEmpty())
			{
				throw new BaseTeamsException("Import Failed",
						"No files to Import");
			}
			
			List<AssetIdentifier> assetsToBeLocked = new ArrayList<AssetIdentifier>(); // Collect all the assets to be locked (attach content) for import
			
			for (ImportAsset importAsset : importAssetList) {
				
				//Consider scenario-1 (Only Metadata asset) i.e asset without content info
				// and scenario-2 (missing asset content info)
				// Filter the Metadata only assets and WC metadata assets with missing content
				if (importAsset.getAsset() == null || importAsset.getAsset().getMasterContentInfo() == null) {
					// Assets without master content, such as metadata-only assets, keep their
					// place in the job but none of their content is moved.
					log.warn("Unable to move this file, as it might be metadata only asset...");
					continue ;
				}				

				// The content is sanitized and relocated only when it lies directly in
				// originalRootPath; moveContent leaves content in subdirectories in place.
				moveContent(importAsset.getAsset().getMasterContentInfo(),
						originalRootPath, newRoot, true);
				AssetContentInfo assetContentInfo = importAsset.getAsset().getAssetContentInfo();
				if(null != assetContentInfo){
                    List<ContentInfo> supportingContentInfoList = assetContentInfo.getSupportingContentList();
                    if (null != supportingContentInfoList && supportingContentInfoList.size() > 0) {
                        for (ContentInfo contentInfo : supportingContentInfoList) {
                            File file = contentInfo.getFile();
                            // Supporting content that has no File yet gets one from its content
                            // path, so that the moved-file comparison below has something to
                            // compare.
                            if (file == null) {
                                String contentPath = contentInfo.getContentPath();
                                file = new File(contentPath);
                                contentInfo.setFile(file);
                            }
                            File newFile = moveContent(contentInfo, originalRootPath, newRoot, true);
                            // When a supporting file was relocated and the asset's proxy path
                            // named its old location, the proxy path is pointed at the copy in the
                            // working folder.
                            if (newFile != null && !newFile.equals(file)) {
                                String proxyContentFilePath = importAsset.getProxyContentFilePath();
                                if (proxyContentFilePath != null && proxyContentFilePath.equals(file.getPath())) {
                                    importAsset.setProxyContentFilePath(newFile.getPath());                            
                                }
                            }
                        }
                    }
                }
				String textContentFilePath = importAsset.getTextContentFilePath();
				if (textContentFilePath != null) {
					// Text content is relocated through a temporary ContentInfo, and the asset's
					// path is updated only when a new file was produced.
					ContentInfo textContent = new ContentInfo(new File(textContentFilePath));
					File newFile = moveContent(textContent, originalRootPath, newRoot, true);
					if(newFile != null) {
						importAsset.setTextContentFilePath(newFile.getPath());
					}
				}
				RenditionContentInfo renditionContentInfo = importAsset.getAsset().getRenditionContent();				
				if (renditionContentInfo != null) {
					moveContent(renditionContentInfo.getMacResourceContent(),
							originalRootPath, newRoot, true);
					moveContent(renditionContentInfo.getThumbnailContent(),
							originalRootPath, newRoot, true);
					moveContent(renditionContentInfo.getPreviewContent(),
							originalRootPath, newRoot, true);
					moveContent(renditionContentInfo.getPdfPreviewContent(),
							originalRootPath, newRoot, true);					
				}
				
				if(importAsset.getCheckinAssetId()!=null) {
					assetsToBeLocked.add(importAsset.getCheckinAssetId());
				}
			}
			// The job's content root is switched to the working folder only after every file is in
			// place.
			ij.setRootContentDirectory(newRoot.getAbsolutePath());

			//If we get a passed in container id string, lets set it
			if(isFolderArgumentPassedIn || folderCreate) {
				// The target container is set only in folder mode or with -folder, and only for a
				// non-empty id; otherwise the job carries no container ids.
				List<AssetIdentifier> containerIds = new ArrayList<AssetIdentifier>();
				if(containerIdString != null && !containerIdString.equals("")) {
					containerIds.add(new AssetIdentifier(containerIdString));
					ij.setContainerIds(containerIds);
				}
			}
			
			List<ImportAsset> failedImportAssetList = new ArrayList<ImportAsset>();
			
			// If check-in assets are presents, then the assets must be locked.
			if (assetsToBeLocked.size() > 0) {
				
				// Every check-in asset is locked in one bulk call. Assets whose lock failed are
				// moved to failedImportAssetList, and the job keeps only the rest.
				log.info("Locking the assets .....");
				
				BulkAssetResult bulkAssetResult = AssetServices
						.getInstance().lockAssets(
								assetsToBeLocked.toArray(new AssetIdentifier[0]),
								session);

				List<AssetIdentifier> failedAssetIds = bulkAssetResult
						.getFailedObjects();

				List<ImportAsset> newImportAssets = new ArrayList<ImportAsset>();
				if (failedAssetIds != null && failedAssetIds.size() > 0) {
					for (ImportAsset importAsset : ij.getImportAssetList()) {
						if (importAsset.getCheckinAssetId() != null
								&& failedAssetIds.contains(importAsset.getCheckinAssetId()) ) {
							failedImportAssetList.add(importAsset);
							log.warn("The asset lock operation is failed while performing attach content. So, ignoring the failed asset from the list. Asset Id: "+importAsset.getCheckinAssetId().asString());
						}else {
							newImportAssets.add(importAsset);
						}
					}
					ij.setImportAssetList(newImportAssets);
				}
			}
			
			// if new assets found to be imported or attachcontent
			if (ij.getImportAssetList() != null && ij.getImportAssetList().size() > 0) {

				// A job is submitted only if assets remain after the lock step. Otherwise the else
				// branch dumps the lock failures and marks the XML failed.
				log.info("Submitting import ...");
				
				//Kick off job
				String defaultJob =  defaultImportJob(session);
				
				// The job request reuses the import job id as its id, carries the ImportJob in its
				// context under "importJob", and repeats the id as the LONG parameter importJobId.
				JobRequest jobRequest = new JobRequest();
				jobRequest.setJobId(ij.getImportJobId().asLong());
				jobRequest.setInitiatorLoginId(session.getLoginName());
				jobRequest.setJobName(defaultJob);
				jobRequest.setJobType(defaultJob);
				jobRequest.setJobClass(JobClass.IMPORT);	
				
				Map<String, Object> data = new HashMap<>();
				data.put("importJob", ij);

				JobContext jobContext = new JobContext();
				jobContext.setData(data);				
				jobRequest.setJobContext(jobContext);
				
				JobParameter jobParameter = new JobParameter();
				jobParameter.setKey("importJobId");
				jobParameter.setType(DataType.LONG);
				jobParameter.setValue(ij.getImportJobId().asLong());			
				
				List<JobParameter> jobParameters = new ArrayList<>();
				jobParameters.add(jobParameter);
				jobRequest.setJobParameters(jobParameters);
				
				// call job wrapper to initiate the job
				Long jobId = JobServices.getInstance().initiateJob(jobRequest, session);
				
				// set up managed directory
				ManagedDirectoryServices managedDirectoryServices = ManagedDirectoryServices.getInstance();
				// The managed directory record created for the job is fetched by the returned job
				// id and pointed at the working folder's absolute path, with staging and cleanup
				// turned on.
				ManagedDirectory managedDirectory = managedDirectoryServices.retrieveManagedDirectoryByJobId(jobId, session);
				
				log.info("Running Import Process Id: " + ij.getImportJobId());
				managedDirectory.setContentStaged(true);
				managedDirectory.setNamedLocation("ABSOLUTE_PATH");
				managedDirectory.setDirectoryName(null);
				managedDirectory.setContentCleanup(true);
				managedDirectory.setPathRelativeToNamedLocation(newRoot.getAbsolutePath());
				managedDirectoryServices.updateManagedDirectory(managedDirectory, session);				
				
				boolean isRunning = true;
				
				// Each pass sleeps 30 seconds before checking. An interrupt becomes a
				// RuntimeException, which this method does not catch and which reaches process.
				while (isRunning) {		
					
					//Sleep for 30 seconds
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}

					Status jobStatus = JobServices.getInstance().retrieveJobStatus(jobId, session);

					// Polling continues only while the status is INPROGRESS; any other status ends
					// the loop after this pass.
					isRunning = Status.INPROGRESS == jobStatus;
					
					// A FAILED status is only described at debug level. Whether the batch counts
					// as failed is decided from the job result below.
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
						if (processingXmlFile!=null) {
							sb.append(processingXmlFile.getAbsolutePath());
						}
						sb.append("]");
						
						log.debug(sb.toString());
					}
					
					//check if job is complete (unsuccessfully)
					boolean jobFail = false;
					// Once the job has stopped, it is reloaded with its context to read
					// assetImportResult. At least one returned asset id counts as success.
					// Otherwise the batch fails when the result is missing or flagged: for example
					// status FAILED with no result dumps the whole batch.
					if (!isRunning) {
						
						JobCriteria jobCriteria = new JobCriteria();
						jobCriteria.setLoadJobContext(true);
						Job job = JobServices.getInstance().retrieveJob(jobId, jobCriteria, session);
						result = (AssetImportResult) job.getJobContext().getData().get("assetImportResult");

						boolean jobSuccessfull = result != null && result.getSuccessfulAssetIdMap() != null && result.getSuccessfulAssetIdMap().size() > 0;
						
						//if we have successful assets let's continue, we will catch these in the lower block with a job/asset failure, so the files will be properly moved
						if (jobSuccessfull) {
							log.info("Assets are imported. Process may still be running.");
						} else {
							jobFail = result == null || result.isJobFailed();
							if (jobFail) {
								isRunning = false;
							}
						}
					}
					
					// Lock failures alone also enter this branch on the first poll. The locked-out
					// assets are dumped and polling stops, even while the job is still in
					// progress.
					if (jobFail || failedImportAssetList.size() > 0) {
						
						if (jobFail) {
							// When the job failed, every asset still in the job is added to the
							// lock failures, so each one is reported and has its file kept.
							failedImportAssetList.addAll(ij.getImportAssetList());
						}
						
						log.info("Files did not Import.");
		                // dump the job into a failed directory for later examination.
		                dumpFailedImportJob(failedImportAssetList, newRoot, importDirectory);
		                // Marking the XML as failed moves it into the failed folder later instead
		                // of deleting it.
		                failedOriginalXmls.add(processingXmlFile);
		                isRunning = false; //if we have successful and failed, we still want to end
					}
				} 
			} else {
				log.info("Files did not Import.");
				dumpFailedImportJob(failedImportAssetList, newRoot, importDirectory);
				failedOriginalXmls.add(processingXmlFile);
			}

            //Add dummy content for xml file that is processed, unless it failed: a failed xml is
			//also taken off the list when an earlier batch added it, so it can be moved into the failed folder
			if(processingXmlFile != null) {
				// The XML is queued for cleanup after every batch. Once it is marked failed, every
				// queued entry for it is removed, including entries added by earlier successful
				// batches of the same XML.
				ContentInfo dummyInfoForXmlFile = new ContentInfo(processingXmlFile);
				_cleanupFileList.add(dummyInfoForXmlFile);
				if(failedOriginalXmls.contains(processingXmlFile)) {
					Collection<ContentInfo> xmlInfoToRemove = new ArrayList<ContentInfo>();
					for (ContentInfo queuedInfo : _cleanupFileList) {
						if(queuedInfo != null && processingXmlFile.equals(queuedInfo.getFile())) {
							xmlInfoToRemove.add(queuedInfo);
						}
					}
					_cleanupFileList.removeAll(xmlInfoToRemove);
				}
			}
			
		} catch (BaseTeamsException e) {
			// Any BaseTeamsException dumps the whole batch. If job creation failed, newRoot is
			// still null, and the dump then skips moving content back.
			log.error("Import Job failed.", e);
			// dump the job into a failed directory for later examination.
			dumpFailedImportJob(importAssetList, newRoot, importDirectory);
		}
		
		log.info("Import complete.");
		if (log.isDebugEnabled()) {
			log.debug("Import result: \n" + result);			
		}
		log.trace("<<<PerformImport (batch).");
		
		return result;
	}

	/**
	 * This method will dump the failed import job. This will be helpful in finding out the failed assets from the 
	 * bulk of assets which are successfully imported.
	 * 
	 * The names of the failed files are written to a report in the "failed" folder.
	 * 
	 * @param importAssetList
	 * @param newRoot
	 * @param importDirectory
	 */
	private void dumpFailedImportJob(List<ImportAsset> importAssetList, File newRoot, File importDirectory) {
		// Runs on every failure path: the lock step, a failed job, an exception, or a missing file
		// under -ignore.
		log.trace(">>>DumpFailedImportJob");
		File failedDir = new File(importDirectory, FAILED_DIRECTORY_NAME);
		if (!failedDir.exists()) {
			failedDir.mkdir();
		}
		
		File failedReportFile = new File(failedDir, REPORT_FILE_NAME);
		// The old report is deleted only on the first call of the run. The same call sets
		// isImportFailed, which main turns into exit status 5, even when the list turns out to be
		// empty.
		if(!isImportFailed) {
			isImportFailed = true;
			if(failedReportFile.exists()) {
				boolean status = failedReportFile.delete();
				if(!status) {
					log.warn("Not able to delete the Old Report file");
				}
			}
		}
		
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
			if(importAsset == null) {
				continue;
			}
			String localRefId = importAsset.getLocalReferenceId();
			if (localRefId == null) {
				localRefId = "none";
			}
			Asset asset = importAsset.getAsset();
			ContentInfo masterContentInfo = null;
			String filePath = "unknown";

			// Every asset that has an Asset object is added to failedAssets, so it appears in the
			// Failed_ XML written for the current XML file.
			if (asset != null){
				masterContentInfo = asset.getMasterContentInfo();
				failedAssets.add(asset);
			}
				
			if (masterContentInfo != null) {
				File file = masterContentInfo.getFile();
				// The file comes from the ContentInfo's File when it has one. Otherwise it comes
				// from its content path, or the literal "unknown" when that path is null.
				if (file == null) {
					String contentPath = masterContentInfo.getContentPath();
					if (contentPath != null) {
						filePath = contentPath;
					}
					file = new File(filePath);
				} else {
					filePath = file.getAbsolutePath();
				}

				// A relative path is taken to lie in the working folder, so for example a.jpg
				// becomes <importDir>/<jobId>/a.jpg.
				if (!file.isAbsolute() && newRoot != null) {
					file = new File(newRoot, filePath);
				}				
				
				sb.append("Failed file : ").append(file.getName());
				// Only the file's name, not its path, goes into the report file, one line per
				// failed file.
				writeToFile(failedReportFile,"Failed file : "+file.getName());

				try {
					// With -move the original no longer exists, so the failed master file is moved
					// back into the import directory. A failed move is only logged.
					if (forceMoveFlag)
					{
						log.info("Moving failed file back to the original import directory." + importDirectory);
						com.eldanex.common.io.FileUtils.moveFile(file, importDirectory);
					}
				} catch (IOException e) {
					log.warn("Unable to move file ["
							+ file.getAbsolutePath() + "] back to original import directory.");
				}
				// Entries are removed when they match the failed file itself or the original it
				// was copied from. For example, the working copy 123/a.jpg maps through
				// _copiedFrom to a.jpg, whose cleanup entry is dropped, so a.jpg is kept.
				Collection<ContentInfo> cleanupContentInfoList = _cleanupFileList;
				//We are removing items from the _cleanupFileList for failed entries, this will leave in place the failed import files
				//so users can examine why they failed
				Collection<ContentInfo> infoToRemove = new ArrayList<ContentInfo>();
				for (ContentInfo contentInfo : cleanupContentInfoList) {

					if(contentInfo != null && contentInfo.getFile() != null && (contentInfo.getFile().equals(file)
							|| contentInfo.getFile().equals(_copiedFrom.get(file))))
					{
						infoToRemove.add(contentInfo);
					}
				}
				_cleanupFileList.removeAll(infoToRemove);

				// Without a working folder (the job was not created) nothing was moved.
				if(importAsset.getTextContentFilePath() != null && newRoot != null) {
					// Text, supporting and rendition content are returned to the import directory
					// only if they lie directly in the working folder. Without -move moveContent
					// copies them back and queues the working copies for cleanup.
					moveContent(new ContentInfo(new File
							(importAsset.getTextContentFilePath())), 
							newRoot.getAbsolutePath(), importDirectory, false);
				}
				AssetContentInfo contentInfo = importAsset.getAsset().getAssetContentInfo();
				if(contentInfo != null && newRoot != null
						&& contentInfo.getSupportingContentList() != null && !contentInfo.getSupportingContentList().isEmpty()) {
					for(ContentInfo supportingContentInfo : contentInfo.getSupportingContentList()){
						moveContent(supportingContentInfo, 
								newRoot.getAbsolutePath(), importDirectory, false);
					}
				}
				RenditionContentInfo renditionContentInfo = importAsset.getAsset().getRenditionContent();
				if (renditionContentInfo != null && newRoot != null) {
					moveContent(renditionContentInfo.getMacResourceContent(), 
							newRoot.getAbsolutePath(), importDirectory, false);
					moveContent(renditionContentInfo.getPdfPreviewContent(), 
							newRoot.getAbsolutePath(), importDirectory, false);
					moveContent(renditionContentInfo.getPreviewContent(), 
							newRoot.getAbsolutePath(), importDirectory, false);
					moveContent(renditionContentInfo.getThumbnailContent(), 
							newRoot.getAbsolutePath(), importDirectory, false);
				}
			}
			// One line per asset, including assets without master content, which show the file
			// "unknown".
			sb.append("Import Asset - Local Reference Id [")
				.append(localRefId)
				.append("], File [")
				.append(filePath)
				.append("].\n");
		}
		
        sb.append("===================================\n");
        sb.append("= Failed Asset Import List Ends ===\n");
        sb.append("===================================\n");
        
    	log.error(sb.toString());
		
		log.trace("<<<DumpFailedImportJob");
	}
	
	/**
	 * This method will generate the report file in the report folder located in the root of the import directory.
	 * The generated file will contain the reference information of the invalid files which are mentioned in the 
	 * passed in xml or file list. 
	 * 
	 * This method will be called only if the UI/user passes the "validate" flag.
	 * 
	 * @param file 
	 * @param mode 
	 */
	private void dumpFileNotExistsInfo(File file, String mode) {
		
		// Appends one line per invalid reference. It is called only in validate mode, from both
		// the files path and the XML path.
		log.trace(">>>logFileNotExistsInfo");
		File reportdir = new File(_importDirectory, REPORT_DIRECTORY_NAME);
		if (!reportdir.exists()) {
			reportdir.mkdir();
		}
	
		File failedReportFile = new File(reportdir, REPORT_FILE_NAME_DOES_NOT_EXISTS);
        
        StringBuilder sb = new StringBuilder("The file ");
        // In "file" mode the line has no path at all. Other modes name the path and the current
        // XML file and say whether the path is a directory.
        if(mode.equals("file")) {
        	sb.append("does not exist in file system.");
        }else {
        	sb.append("\""+file.getPath()+"\"")
            .append(" mentioned in ")
            .append("\""+processingXmlFile+"\"");
        	if(file.isDirectory()) {
        		sb.append(" is a directory. Please give valid file path.");
        	} else {
        		sb.append(" file does not exist in file system.");
        	}
        }
        writeToFile(failedReportFile, sb.toString());
	}
	
	/**
	 * Opens the file in append mode on every call and writes one line. I/O errors are logged and
	 * not rethrown, so report writing never stops an import.
	 */
	private void writeToFile(File reportFile, String message) {
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(reportFile, true));
			bw.write(message);
			bw.newLine();
			bw.flush();
		} catch (IOException e) {
			log.error("I/O Error: " , e);
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException ie) {
					log.error("I/O Error: " , ie);
				}
			}
		}
	}
	
	/**
	 * Takes each asset's LinkCollection off the asset and returns the collections in asset order.
	 * The job then imports assets without links, and link creation is turned off on the job as
	 * well.
	 */
	private List<LinkCollection> removeLinks(List<ImportAsset> importAssetList) {
		
		log.trace(">>>RemoveLinks");
		List<LinkCollection> linkCollectionList = new ArrayList<LinkCollection>();
		
		for (int i = 0; i < importAssetList.size(); i++) {
			ImportAsset importAsset = importAssetList.get(i);
			Asset asset = importAsset.getAsset();
			if (asset != null) {
				LinkCollection linkCollection = asset.getLinks();
				if (linkCollection != null) {
					linkCollectionList.add(linkCollection);
					asset.setLinks(null);
				}
			}
		}
		
		log.trace("<<<RemoveLinks");
		return linkCollectionList;
	}
	
	/**
	 * For each link collection in turn: rewrites local references to real asset ids, locks every
	 * link source, creates or updates the links, and unlocks in a finally block. Link creation
	 * errors are logged with the link list and do not stop the loop.
	 */
	private void performLinksImport(List<LinkCollection> linkCollectionList,
			Map<String, AssetIdentifier> refToAssetIdMap, SecuritySession session)
			throws BaseTeamsException {
		
		log.trace(">>>PerformLinksImport");
		
		if (linkCollectionList == null || linkCollectionList.size() == 0) {
			log.trace("<<<PerformLinksImport. Input link collection list is null or empty.");
			return;
		}
		
		AssetIdentifier[] assetIdArray = null;
		Link[] linksArray = null;
		List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
		List<Link> linksList = new ArrayList<Link>();

		for (int i = 0; i < linkCollectionList.size(); i++) {
			
			// The two working lists are reused, so they are cleared at the start of each
			// collection.
			assetIdList.clear();
			linksList.clear();

			LinkCollection linkCollection = linkCollectionList.get(i);
			Link[] fromLinks = linkCollection.getAllLinksFromSource();
			Link[] toLinks = linkCollection.getAllLinksToSource();

			linksList.addAll(fixupLinkLocalReferences(fromLinks, refToAssetIdMap));
			linksList.addAll(fixupLinkLocalReferences(toLinks, refToAssetIdMap));
						
			// A link collection whose links are empty after fixup is skipped, and the loop
			// continues with the next one.
			if (linksList.isEmpty())
			{
				// A collection that has no links is skipped, and the loop goes on with the next
				// collection.
				log.trace("<<<PerformLinksImport. No links to process.");
				continue;
			}

			linksArray = new Link[linksList.size()];
			linksArray = linksList.toArray(linksArray);

			for (int j = 0; j < linksArray.length; j++) {
				Link link = linksArray[j];
				// All the link source assets are locked, all the links are
				// created, and then all the assets are unlocked.
				AssetIdentifier assetId = new AssetIdentifier(link
						.getLinkSourceId().asString());
				// One source id is taken per link, so a source with several links is listed once
				// for each of them.
				assetIdList.add((assetId));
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
			} catch (BaseTeamsException e) {
				log.error("Unable to lock assets in order to create links.", e);
				// A lock failure ends the whole method, so the links of this collection and of all
				// later collections are not created.
				return; // nothing to do
			}
			
			try {					
				try {
					log.debug("Creating asset links ...");
					AssetLinksServices.getInstance()
						.createOrUpdateLinksForAssets(assetIdArray, linksArray, session);
					log.debug("Asset links created.");
				} catch (BaseTeamsException e) {
					log.error("Unable to create asset links.", e);
					// log the links that could not be created
					dumpLinkDataOnError(linksArray);
				}
			} finally {
				try {
					log.debug("Unlocking assets ...");
					// Unlocking runs whether or not link creation succeeded, and an unlock error
					// is only logged.
					AssetServices.getInstance()
					.unlockAssets(assetIdArray, session);
					log.debug("Assets unlocked.");
				} catch (BaseTeamsException e) {
					log.error("Unable to unlock assets after asset" +
							" link creation.", e);
				}
			}
		}
		
		log.trace("<<<PerformLinksImport");
	}

	/**
	 * Logs the source and destination of each link that could not be created, printing "null" for
	 * a missing id and skipping null links.
	 */
	private void dumpLinkDataOnError(Link[] linksArray) {
		
		log.trace(">>>DumpLinkDataOnError");
		
		if (linksArray == null || linksArray.length == 0) {
			log.trace("<<<DumpLinkDataOnError. Input null or empty");
			return;
		}
		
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
				String destIdStr = destId == null ? "null" : destId.asString();
				sb.append("Import Asset Link - Source Id [")
					.append(sourceIdStr)
					.append("], Destination Id [")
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
	 * Debug trace of the lock ids and links that are about to be submitted; performLinksImport
	 * calls it only when debug logging is on.
	 */
	private void dumpCreateLinkData(
			AssetIdentifier[] assetIdArray, Link[] linksArray) {

		log.trace(">>>DumpCreateLinkData");
		
		if (assetIdArray == null) {
			log.debug("Asset Id Array is null. This is bad.");
		} else {
			for (int i = 0; i < assetIdArray.length; i++) {
				AssetIdentifier assetIdentifier = assetIdArray[i];
				log.debug("Link Source Asset Id ["
						+ assetIdentifier + "].");
			}
		}

		if (linksArray == null) {
			log.debug("Links Array is null. This is bad.");
		} else {
			for (int i = 0; i < linksArray.length; i++) {
				Link link = linksArray[i];
				log.debug(
						"Link - Source Id ["
						+ link.getLinkSourceId() 
						+ "], Destination Id ["
						+ link.getLinkDestinationId() + "].");
			}
		}
		
		log.trace("<<<DumpCreateLinkData");
	}

	/**
	 * Rewrites each link's source and destination in place when the id string is a key of the
	 * reference map, and leaves it unchanged otherwise. For example, with the map {ref-1 -> A100},
	 * the link ref-1 -> A42 becomes A100 -> A42. Every link is returned, mapped or not.
	 */
	private List<Link> fixupLinkLocalReferences(
			Link[] linkArray, Map<String, AssetIdentifier> refToAssetIdMap) {
		
		log.trace(">>>FixupLinkLocalReferences");
		
		List<Link> linksList = new ArrayList<Link>();
		
		if (linkArray != null) {
			
			for (int j = 0; j < linkArray.length; j++) {
				
				Link link = linkArray[j];
				LinkIdentifier linkId = link.getLinkId();
				String sourceLinkId = linkId.getSourceId().asString();
				String destLinkId = linkId.getDestinationId().asString();
				AssetIdentifier sourceAssetId = refToAssetIdMap.get(sourceLinkId);
				AssetIdentifier destAssetId = refToAssetIdMap.get(destLinkId);
			
				if (sourceAssetId != null) {
					linkId.setSourceId(refToAssetIdMap.get(sourceLinkId));
					log.debug("Replaced link source reference [" 
							+ sourceLinkId + "] with asset id ["
							+ sourceAssetId + "].");
				} else {
					log.debug("Could not replace link source reference [" 
							+ sourceLinkId + "] with asset id. Could alreay be an asset id.");
				}
			
				if (destAssetId != null) {
					linkId.setDestinationId(refToAssetIdMap.get(destLinkId));
					log.debug("Replaced link destination reference [" 
							+ destLinkId + "] with asset id ["
							+ destAssetId + "].");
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

	private List<ImportAsset> buildImportAssetsFromFiles(
			Collection<File> fileList, boolean forceMove, boolean ignore, 
			boolean validate, SecuritySession session, 
			File importDirectory) {
		
		log.trace(">>buildImportAssetsFromFiles()");
		// The counter rises for every file, including skipped ones. For example, with three files
		// and the second missing under -ignore, the assets are bulkimport-0 and bulkimport-2.
		List<ImportAsset> importAssetList = new ArrayList<ImportAsset>(
				fileList.size());
		int i = 0;
		for (File f : fileList) {
			final ImportAsset ia = new ImportAsset("bulkimport-" + i, new Asset());
			final ContentInfo masterContentInfo = new ContentInfo(f);
			ia.getAsset().setMasterContentInfo(masterContentInfo);

			log.debug("(hotfix) Forcing move for file: " + f.getAbsolutePath());
			// With -move the content path is set to the file's absolute path.
			if(forceMove) {
				masterContentInfo.setContentPath(f.getAbsolutePath());
			}
			
			// Scanning lists only existing files, so this branch matters for a file removed after
			// the scan. Validate reports it and leaves it out; -ignore dumps it and leaves it out;
			// otherwise it stays in the list.
			if (!f.exists()) {
				
				if (validate) {
					// If the validate flag is passed, add the invalid content path to report/validatefileref.log file
					dumpFileNotExistsInfo(f, "file");	
				}
				else if (ignore) {
					// If ignore flag is mentioned do not add content to the asset or break the loop. 
					// Log the asset to failed/FailedImportFileNames.log
					ArrayList<ImportAsset> failedimportAssetList = new ArrayList<ImportAsset>();
					failedimportAssetList.add(ia);
					ImportJob ij = null;
					try {
						ij = AssetImportServices.getInstance().createImportJob(session);
					} catch (BaseTeamsException e) {
						log.error(e);
					}
					// An import job is created only to name a working folder for
					// dumpFailedImportJob; that job is never submitted.
					File newRoot = new File(_importDirectory, ij
							.getImportJobId().getTeamsId());
					dumpFailedImportJob(failedimportAssetList, newRoot, importDirectory);					
				}
				else {
					// The missing file is kept in the batch and makes the import fail
					importAssetList.add(ia);
				}				
			} else {
				importAssetList.add(ia);
			}
			i++;
		}
		log.trace("<<buildImportAssetsFromFiles()");
		// In validate mode the placeholder line is written when no invalid reference produced the
		// report file.
		if(validate) {
    		File reportdir = new File(_importDirectory, REPORT_DIRECTORY_NAME);
    		if (!reportdir.exists()) {
    			reportdir.mkdir();
    		}
    		
    		File reportFile = new File(reportdir, REPORT_FILE_NAME_DOES_NOT_EXISTS);
    		if(!reportFile.exists()) {
    			writeToFile(reportFile, "No Validation Errors");
    		}			
		}
		return importAssetList;
	}

	/**
	 * Parses every given XML with the metadata model of the profile, then checks each master,
	 * supporting and rendition reference through prepareContentFile. Under -ignore an asset with a
	 * bad reference is dropped, and it is dumped once for each bad reference.
	 */
	private List<ImportAsset> buildImportAssetsFromXml(
			Collection<File> fileList,  SecuritySession session, boolean forceMove, 
					boolean ignore, boolean validate) throws BaseTeamsException, IOException {
		
		log.trace(">>buildImportAssetsFromXml()");
		
		ArrayList<ImportAsset> importAssetList = new ArrayList<ImportAsset>();

		for (File f : fileList) {
			importAssetList.addAll(AssetXmlParser.parseAssetXmlForImport(f,
					false, metadataModelId, session));
		}
		
		/* Iterate over a copy, so that removing import assets from importAssetList
		 * does not alter the list being iterated.
		 */
		ArrayList<ImportAsset> tempimportAssetList = new ArrayList<ImportAsset>();
		// The loop runs over a copy, so removing an asset from importAssetList does not disturb
		// the iteration; remove on an asset that is already gone has no effect.
		tempimportAssetList.addAll(importAssetList);
		
		for (ImportAsset impAsset : tempimportAssetList) {
			boolean removeImpAsset = false;
			AssetContentInfo contentInfo = impAsset.getAsset().getAssetContentInfo();
			if (contentInfo != null) {
				if (contentInfo.getMasterContent() != null) {
					removeImpAsset = prepareContentFile(contentInfo.getMasterContent(), validate, ignore, impAsset, session, _importDirectory);
					if(removeImpAsset) {
						importAssetList.remove(impAsset);
					}
					if (forceMove) {
						// With -move every checked content reference has its data marked as a temp
						// file, including references found invalid.
						contentInfo.getMasterContent().getContentData().setTempFile(true);
					}
				}
				if (contentInfo.getSupportingContentList() != null
						&& !contentInfo.getSupportingContentList().isEmpty()) {
					for (ContentInfo supInfo : contentInfo
							.getSupportingContentList()) {
						removeImpAsset = prepareContentFile(supInfo, validate, ignore, impAsset, session, _importDirectory);
						if(removeImpAsset) {
							importAssetList.remove(impAsset);
						}
						if (forceMove) {
							supInfo.getContentData().setTempFile(true);
						}
					}
				}
			}
			RenditionContentInfo rendInfo = impAsset.getAsset()
					.getRenditionContent();
			if (rendInfo != null) {
				if (rendInfo.getMacResourceContent() != null)
				{
					removeImpAsset = prepareContentFile(rendInfo.getMacResourceContent(), validate, ignore, impAsset, session, _importDirectory);
					if(removeImpAsset) {
						importAssetList.remove(impAsset);
					}
					if (forceMove)
					{
						rendInfo.getMacResourceContent().getContentData().setTempFile(true);
					}
				}
				if (rendInfo.getPdfPreviewContent() != null)
				{
					removeImpAsset = prepareContentFile(rendInfo.getPdfPreviewContent(), validate, ignore, impAsset, session, _importDirectory);
					if(removeImpAsset) {
						importAssetList.remove(impAsset);
					}
					if (forceMove)
					{
						rendInfo.getPdfPreviewContent().getContentData().setTempFile(true);
					}
				}
				if (rendInfo.getThumbnailContent() != null)
				{
					removeImpAsset = prepareContentFile(rendInfo.getThumbnailContent(), validate, ignore, impAsset, session, _importDirectory);
					if(removeImpAsset) {
						importAssetList.remove(impAsset);
					}
					if (forceMove)
					{
						rendInfo.getThumbnailContent().getContentData().setTempFile(true);
					}
				}
				if (rendInfo.getPreviewContent() != null)
				{
					removeImpAsset = prepareContentFile(rendInfo.getPreviewContent(), validate, ignore, impAsset, session, _importDirectory);
					if(removeImpAsset) {
						importAssetList.remove(impAsset);
					}
					if (forceMove)
					{
						rendInfo.getPreviewContent().getContentData().setTempFile(true);
					}
				}
			}
		}
		log.trace("<<buildImportAssetsFromXml()");
		// As in files mode, the validate report gets its placeholder line when no invalid
		// reference was written.
		if(validate) {
    		File reportdir = new File(_importDirectory, REPORT_DIRECTORY_NAME);
    		if (!reportdir.exists()) {
    			reportdir.mkdir();
    		}
    		
    		File reportFile = new File(reportdir, REPORT_FILE_NAME_DOES_NOT_EXISTS);
    		if(!reportFile.exists()) {
    			writeToFile(reportFile, "No Validation Errors");
    		}			
		}
		return importAssetList;
	}
	
	private boolean prepareContentFile(ContentInfo info, boolean validate,
			boolean ignore, ImportAsset impAsset, SecuritySession session,
			File importDirectory) throws IOException {
		// Returns true only when the reference is missing or a directory and -ignore is set
		// without -validate; the caller then drops the asset. Validate mode only writes the report
		// line and returns false.
		File f = info.getFile();
		boolean flag = false;
		if (f == null) {
			f = new File(info.getContentPath());

			// Resolve relative paths against the import directory
			if (!f.exists() && !f.isAbsolute()) {
				// A relative path that does not exist from the working directory is retried under
				// the import directory. For example img/a.jpg becomes <importDir>/img/a.jpg.
				f = new File(this._importDirectory, info.getContentPath());
			}

			if (f.exists()) {
				// The resolved File is stored only when it exists, so a missing reference keeps no
				// File on its ContentInfo.
				info.setFile(f);
			}
		}
		// A directory counts as an invalid reference just like a missing file.
		if (!f.exists() || f.isDirectory()) {
			if (validate) {
				// If the validate flag is passed, add the invalid content path to report/validatefileref.log file
				dumpFileNotExistsInfo(f, "xml");
			}
			else if (ignore) {
				// If ignore flag is mentioned do not add content to the asset or break the loop. 
				// Log the asset to failed/FailedImportFileNames.log
				ArrayList<ImportAsset> failedimportAssetList = new ArrayList<ImportAsset>();
				failedimportAssetList.add(impAsset);
				ImportJob ij = null;
				try {
					ij = AssetImportServices.getInstance().createImportJob(session);
				} catch (BaseTeamsException e) {
					log.error(e);
				}
				File newRoot = new File(_importDirectory, ij
						.getImportJobId().getTeamsId());
				// The asset is dumped right away, which also adds it to failedAssets for the
				// current XML's Failed_ file.
				dumpFailedImportJob(failedimportAssetList, newRoot, importDirectory);
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * Creates or overwrites the lock file with a single byte. The stream is closed quietly, so
	 * only an error from opening or writing reaches the caller.
	 */
	private void createLockFile(File lockFile) throws IOException {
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
	 * First tries profileInfo as an asset id, which also records the metadata model id on success.
	 * If that fails, it searches for an asset whose name equals profileInfo and whose content type
	 * is SHORTCUT. The search must give exactly one hit, and it does not set the metadata model.
	 */
	private TeamsIdentifier retrieveProfileId(String profileInfo,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveProfileId()");
		
		if (profileInfo == null) {
			log.debug("No profile information provided");
			return null;
		}
		
		TeamsIdentifier profileId = null;
		
		try {
			if (log.isDebugEnabled()) {
				log.debug("Attempting to retrieve metadata profile with id "
						+ profileInfo);
			}
			Asset asset = AssetServices.getInstance().retrieveAsset(
					new AssetIdentifier(profileInfo),
					new AssetDataLoadRequest(), session);
			if (asset != null) {
				profileId = asset.getAssetId();
				metadataModelId = asset.getMetadataModelId();
				log.debug("Profile successfully loaded by id");
			}
		} catch (BaseTeamsException bte) {
			log.debug("Unable to load asset: " + bte.getDebugMessage());
		}

		if (profileId == null) {

			log.debug("Unable to load metadata profile by ID - attempting search...");

			Search profileSearch = new Search();
			profileSearch.setIsInternal(true);
			profileSearch
					.setPluginId(SearchConstants.DATABASE_SEARCH_PLUGIN_ID);

			SearchScalarCondition smc1 = new SearchScalarCondition(
					MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME,
					SearchConstants.OPERATOR_ID__CHAR_IS, profileInfo);

			profileSearch.addCondition(smc1);

			SearchScalarCondition smc2 = new SearchScalarCondition(
					MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_TYPE,
					SearchConstants.OPERATOR_ID__CHAR_IS, "SHORTCUT");
			smc2.setRelationalOperator("and");
			profileSearch.addCondition(smc2);

			SearchResultSummary summary = AssetSearchServices.getInstance()
					.runAssetSearch(profileSearch, 2, session);
			// No hit, or more than one hit, aborts before any file is touched, because process
			// resolves the profile before importing.
			if (summary.getHitCount() == 0) {
				System.out.println("No metadata profile found for " + profileInfo);
				log.error("No metadata profile found for " + profileInfo);
				throw new BaseTeamsException("message.error.common.invalid-request",
						"Invalid metadata profile information: " + profileInfo + " - no profile found");
			} else if (summary.getHitCount() != 1) {
				System.out.println("Multiple metadata profiles found for " + profileInfo);
				log.error("Multiple metadata profiles found for " + profileInfo);
				throw new BaseTeamsException("message.error.common.invalid-request",
						"Multiple metadata profiles found with the name " + profileInfo + " - cannot proceed");
			}

			log.debug("Found profile from search");
			// With exactly one hit, the single id read from the search's result set is the profile
			// id.
			profileId = AssetServices.getInstance()
					.retrieveAssetIdsFromResultSet(summary.getId(),
							1, 1, session)[0];
		}

		log.trace("<<retrieveProfileId()");
		return profileId;
	}

	/**
	 * Returns a tree node holding the directory's importable files. In folder mode it recurses
	 * into each subdirectory that has no lock file. The root node's name is the -folder id, which
	 * may be null, and each child is named after its directory.
	 */
	private Folder collectFilesToProcess(File dir, boolean xmlOnly, String categoryIdString, boolean folderCreate) {
		Folder folder = new Folder();
		folder.name = categoryIdString;
		
		ArrayList<File> fileList = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null && files.length > 0) {
			// The cutoff is computed once per directory. For example, a scan at 10:00:30 sets it
			// to 09:59:30, so a file modified at 09:59:45 is skipped until a later run.
			Date now = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(now);
			cal.add(Calendar.MINUTE, -1);
			Date oneMinAgo = cal.getTime();
			boolean debug = log.isDebugEnabled();
			for (int i = 0; i < files.length; i++) {
				// Excludes non-files, the lock file, a file named like the config file, and, in
				// XML mode, names that do not end in .xml in any letter case. Subdirectories land
				// in this branch, where folder-mode recursion happens.
				if (!files[i].isFile() || LOCK_FILENAME.equals(files[i].getName())
						|| (_configFile != null && _configFile.exists()
								&& _configFile.getName().equals(files[i].getName()))
						|| (xmlOnly && !files[i].getName().toLowerCase().endsWith(".xml"))) {
					// Recursion is limited to folder mode without XML mode, so in XML mode only
					// top-level XML files are imported.
					if (folderCreate && files[i].isDirectory() && !xmlOnly) { 
						File lockFile = new File(files[i], LOCK_FILENAME);
						if (!lockFile.exists()) { 
							folder.folders.add(collectFilesToProcess(files[i],
									xmlOnly, files[i].getName(), folderCreate));
						} else {
							log.info("Found the lock file and ignoring the folder : "
									+ files[i].getName());
						}
					}
					continue;
				}
				if (new Date(files[i].lastModified()).before(oneMinAgo)) {
					fileList.add(files[i]);
					if (debug) {
						log.debug("Added file " + files[i].getName());
					}
				} else if (log.isDebugEnabled()){
					log.debug("File " + files[i].getName() + " is ignored as it is less than one minute old");
				}
			}
		}
		folder.files = fileList;
		return folder;
	}
	
	/**
	 * Move the content from the original location to the new root location.
	 * 
	 * @param contentInfo
	 * @param originalRootPath
	 * @param newRoot
	 * @param sanitizeFile
	 * @return the newly copied file object
	 */
	private File moveContent(ContentInfo contentInfo,
			String originalRootPath, File newRoot, boolean sanitizeFile) {
		
		log.trace(">>moveContent()");
		
		File newFile = null;
		
		if (contentInfo == null) { 
			log.trace("<<moveContent()");
			return newFile;
		}
			
		// A ContentInfo without a File gets one from its content path here, which also updates the
		// caller's object.
		File contentToMove = contentInfo.getFile();
		if (contentToMove == null) {
			String contentPath = contentInfo.getContentPath();
			contentToMove = new File(contentPath);
			contentInfo.setFile(contentToMove);
		}
		
		// Only a file whose parent directory equals originalRootPath exactly is relocated;
		// otherwise null is returned. For example, with the root /in, /in/sub/a.jpg is left alone.
		String contentToMovePath = FilenameUtils.getFullPathNoEndSeparator(contentToMove
				.getAbsolutePath());

		// move the content we want to import
		if (contentToMovePath.equals(originalRootPath)) {
			try {
				
				String sanitizedFileName = FilenameSanitizer.getInstance().sanitizeFilename(contentToMove.getName(), "");				
				
				// Names are sanitized on the way into the working folder; on the way back from
				// dumpFailedImportJob the original name is kept.
				if(sanitizeFile) {
					sanitizedFileName = FilenameSanitizer.getInstance().sanitizeFilename(contentToMove.getName(), "");				
				}else {
					sanitizedFileName = contentToMove.getName();
				}
				String path = newRoot.getAbsolutePath();
				newFile = new File(path + "/"  + sanitizedFileName);
				String ext = FilenameUtils.getExtension( sanitizedFileName );
				String filenameWithoutExt = FilenameUtils.removeExtension(sanitizedFileName);
				
				int i = 0;
				// On a name clash an index is inserted before the extension until the name is
				// free. For example, a.jpg becomes a[0].jpg, then a[1].jpg.
				while( newFile.exists() ) {
					log.debug("File is already exist. File Path is "+newFile.getAbsolutePath());
					newFile = new File( path + "/"+filenameWithoutExt+"["+ i +"]"+"." + ext );
					log.debug("Created a new file. File Path is "+newFile.getAbsolutePath());
					i++;
				}
				
				// In copy mode the original is queued for deletion and the copy is mapped back to
				// it before copying. In move mode the file is moved. Either way the ContentInfo
				// then points at the new file by its canonical path.
				if(!forceMoveFlag) {
					ContentInfo masterContentInfo = new ContentInfo(contentToMove);
					_cleanupFileList.add(masterContentInfo);
					_copiedFrom.put(newFile, contentToMove);
					FileUtils.copyFile(contentToMove, newFile);
				} else {
					FileUtils.moveFile(contentToMove, newFile);
					contentInfo.setContentPath(newFile.getCanonicalPath());
					contentInfo.setFile(newFile);
				}
				contentInfo.setContentPath(newFile.getCanonicalPath());
				contentInfo.setFile(newFile);
			} catch (IOException e) {
				// On an I/O error the ContentInfo keeps its old location, while the target File
				// that was computed is still returned.
				log.warn("Unable to move this file.  "
						+ "Leaving the file in place and attempting import.");
			}
		} 
		
		log.trace("<<moveContent()");

		return newFile;
	}
	
	/**
	 * Picks the job name from the system preference JOB/CONFIG/DEFAULT_ATTACHCONTENT or
	 * JOB/CONFIG/DEFAULT_IMPORT, depending on isAttachContent, and falls back to "Import". The
	 * static is reset on every call, so a change of job kind between XML files takes effect.
	 */
	private static String defaultImportJob(SecuritySession session) throws BaseTeamsException  
	{

		importJobType = null;
		if (importJobType == null)
		{
			String jobNamePref = isAttachContent ? "DEFAULT_ATTACHCONTENT":
				"DEFAULT_IMPORT";
			
			PrefData prefData = SystemServices.getInstance().retrieveSystemSettingsByPrefDataId(new PrefDataId("JOB", "CONFIG", jobNamePref), session);
			
			if (prefData != null) {
				importJobType = prefData.getValue();
			}

			if (importJobType == null) {
				importJobType = "Import";
			}
		}
		
		return importJobType;
	}
	
	/**
	 * Entry point for the BulkImport Utility. Takes in several arguments to control
	 * its processing.
	 * 
	 * Attempts to import all files in the specified directory as the specified
	 * user.
	 * 
	 * Note that this utility creates a lock file in the specified directory
	 * (.bulkimport.lck) while it is running. This is to prevent simultaneous
	 * runs (which is A Bad Thing).
	 * 
	 * @param args
	 *            The command-line arguments
	 */
	public static void main(String[] args) {

		// Exit codes: 1 for missing required options, 2 for an invalid mode, 3 for a bad count or
		// a parse error, 4 for a BaseTeamsException, 5 for a bad config or folder value or any
		// failed asset, and 6 for a folder id with no container.
		Options commandOptions = buildCommandOptions();
		CommandLineParser parser = new GnuParser();
		
		Integer transactionFilesCount = null;
		boolean isFolderArgumentPassedIn = false;
		
		try {
			CommandLine cmdLine = parser.parse(commandOptions, args);
			if (!(cmdLine.hasOption("user") && cmdLine.hasOption("password")
					&& cmdLine.hasOption("dir") && cmdLine.hasOption("mode"))) {

				printHelp(commandOptions);

				System.exit(1);
			}
			
			// Only the config file's existence is checked here; its contents are read in process
			// after login.
			if (cmdLine.hasOption("createfolder"))
			{
				String configFile = cmdLine.getOptionValue("createfolder");
				if (configFile != null && !configFile.equals("")) {
					File file = new File(configFile);
					if (!file.exists() || file.isDirectory()) {
						System.out.println("Please enter a valid configuration file to perform the BulkImport");
						log.error("Please enter a valid configuration file to perform the BulkImport");
						printHelp(commandOptions);
						System.exit(5);
					}
				} else
				{
					System.out.println("Please enter a valid configuration file to perform the BulkImport");
					log.error("Please enter a valid configuration file to perform the BulkImport");
					printHelp(commandOptions);
					System.exit(5);
				}
			}

			if (cmdLine.hasOption("folder")) {
				// The -folder id is checked with a separate login that ends in the finally block,
				// before process logs in again.
				String containerIdString = cmdLine.getOptionValue("folder");

				if (containerIdString != null
						&& (!containerIdString.equals(""))) {
					AssetIdentifier importIntoContainerId = new AssetIdentifier(
							containerIdString);

					//first check if the passed in AssetIdentifier corresponds to an existing container in the system
					SecuritySession session = null;
					try {
						log.debug("Logging in to check whether the Folder represented by the passed in AssetIdentifier exists in the system...");
						session = AuthenticationServices.getInstance().login(
								cmdLine.getOptionValue("user"),
								cmdLine.getOptionValue("password"));
					}
					catch (BaseTeamsException be) {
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
						}
						else {
							isFolderArgumentPassedIn = true;
						}
					}
					catch (BaseTeamsException be) {
						log.error("Could not check the validity of the passed in Folder AssetIdentifier");
						System.out.println("Could not check the validity of the passed in Folder AssetIdentifier");
						throw new BaseTeamsException("Bulk Import into Folder failed", "Could not check the validity of the passed in Folder AssetIdentifier", be);
					}
					finally {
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

			// The count must parse as an integer of at least 1. For example, "0" and "abc" both
			// exit with status 3.
			if (cmdLine.hasOption("count")) {
				boolean countError = false;
				int count = 0;
				String countString = cmdLine.getOptionValue("count");
				try {
					count = Integer.parseInt(countString);
					
					//Enforce limits
					if (count < 1) {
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
					transactionFilesCount = count;
				}
			}
			
			String modeString = cmdLine.getOptionValue("mode");
			// The mode is matched ignoring case, so XML and Files are accepted as well.
			if (!(modeString.equalsIgnoreCase("xml") || modeString
					.equalsIgnoreCase("files"))) {
				System.out.println("Invalid mode: " + modeString);
				printHelp(commandOptions);
				System.exit(2);
			}			
			
			boolean shouldDeleteOriginal = true;
			if(cmdLine.hasOption("nodelete"))
			{
				shouldDeleteOriginal = false;
			}
			
			boolean isXmlImport = modeString.equalsIgnoreCase("xml");
			if (log.isDebugEnabled()) {
				log.debug("XML import? " + isXmlImport);
			}
			// These static flags are set before process runs because moveContent,
			// dumpFailedImportJob and the cleanup step read them directly.
			forceMoveFlag = cmdLine.hasOption("move");
			if(!forceMoveFlag && !shouldDeleteOriginal) {
				isCopyToBeDeleted = false;
			}
			
			boolean ignore = cmdLine.hasOption("ignore");
			boolean validate = cmdLine.hasOption("validate");
			BulkImport importer = new BulkImport();
			importer.process(cmdLine.getOptionValue("user"), cmdLine
					.getOptionValue("password"), cmdLine.getOptionValue("dir"),
					isXmlImport, cmdLine.getOptionValue("profile"),
					transactionFilesCount, forceMoveFlag, isFolderArgumentPassedIn,
					cmdLine.getOptionValue("folder"), shouldDeleteOriginal, ignore, validate, cmdLine.getOptionValue("createfolder"));
			// process does not throw for individual asset failures, so this flag is what turns
			// them into exit status 5.
			if(isImportFailed){
				System.exit(5);
			}
		} catch (ParseException e) {
			log.error("An error occurred during parsing: " + e, e);
			System.out.println("Invalid command");
			printHelp(commandOptions);

			System.exit(3);
		} catch (BaseTeamsException e) {
			LogUtils.logException(e);
			System.exit(4);
		}

	}
	
	private static void printHelp(Options options) {
		
		HelpFormatter hf = new HelpFormatter();
		
		hf.printHelp("BulkImport", options);
	}

	/**
	 * Each OptionBuilder call configures a static builder that create consumes. Options built
	 * without hasArg (move, nodelete, ignore, validate) are plain flags.
	 */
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
				.withDescription("Mode of import. \"xml\" = only look for xml files. "
						+ "\"files\" = import all files in the directory");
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
		
		OptionBuilder.withDescription(
				"Not to delete original content (optional- apply for both file and xml modes)");
		options.addOption(OptionBuilder.create("nodelete"));
		
		OptionBuilder.withDescription(
				"Ignores errors occuring because of invalid file references and continue to import other assets in the batch. If this flag is not used, the default behavior is to fail the whole batch in case of any invalid file reference.");
		options.addOption(OptionBuilder.create("ignore"));
		
		OptionBuilder.withDescription(
				"Verifies all the file references in the XML file and generates the report with information in the Report folder. Will not initiate the bulkimport");
		options.addOption(OptionBuilder.create("validate"));	
		
		OptionBuilder.withArgName("configuration file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("configuration file for create sub folders which includes folder_type, security_policies(comma seperated list) and metadata required fields. (optional)");
		options.addOption(OptionBuilder.create("createfolder"));		
		
		return options;
	}
	
	/**
	 * Node of the scanned directory tree. name is the directory name, or the -folder id at the
	 * root; id is the container id that populateFolderIds assigns and that imports then target.
	 */
	private class Folder {
		private String id;
		private String name;
		private List<File> files = new ArrayList<File>();
		private List<Folder> folders = new ArrayList<Folder>();
	}

	/**
	 * This method populates the folder ids for folders and sub folders.
	 * 
	 * @param folder
	 * @param isRoot
	 * @param parentId
	 * @param session
	 * @param containerType
	 * @param securityPolicies
	 * @param collection
	 * @throws BaseTeamsException
	 */
	private void populateFolderIds(Folder folder, boolean isRoot,
			String parentId, SecuritySession session,
			ContainerType containerType, SecurityPolicy[] securityPolicies,
			MetadataCollection collection) throws BaseTeamsException {
		
		// A root with a -folder id uses that id directly. A root without one gets a new container,
		// named after the import directory, under the public root.
		if (isRoot && folder.name != null && (!folder.name.equals(""))) {
			folder.id = folder.name;
		} else if (isRoot) {
			try {

				RootIdentifier publictRoot = ContainerServices.getInstance()
						.getPublictRoot(session);
				String fileName = _importDirectory.getName();

				Container rootContainer = new Container();
				rootContainer.setName(fileName);
				rootContainer.setMetadataModelId(containerType
						.getMetadataModelId());
				rootContainer.setContainerTypeId(containerType.getId());
				rootContainer.setSecurityPolicies(securityPolicies);
				rootContainer.setMetadata(collection);
				rootContainer = ContainerServices.getInstance()
						.createContainer(rootContainer, publictRoot, session);

				folder.id = rootContainer.getContainerId().asString();

			} catch (BaseTeamsException e) {
				log.error("Could not create the container with the name "
						+ _importDirectory.getName());
				System.out.println("Could not create the container with the name "
						+ _importDirectory.getName());
				throw new BaseTeamsException("Bulk Import into Folder failed",
						"Could not create the container with the name "
								+ _importDirectory.getName(), e);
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

				// A subfolder's container is created under its parent's container. If the parent
				// lookup returns null, no container is created and this folder's id stays null.
				Container parentContainer = ContainerServices
						.getInstance().getContainer(
								new AssetIdentifier(parentId),
								new AssetDataLoadRequest(), session);

				if (parentContainer != null) {
					container = ContainerServices.getInstance()
							.createContainer(container,
									parentContainer.getContainerId(), session);
					folder.id = container.getContainerId().asString();
				}

			} catch (BaseTeamsException e) {
				log.error("Could not create the container with the name "
						+ folder.name);
				System.out.println("Could not create the container with the name "
						+ folder.name);
				throw new BaseTeamsException("Bulk Import into Folder failed",
						"Could not create the container with the name "
								+ folder.name, e);
			}
		}

		// Depth-first, parent before children, because each child needs its parent's id. All
		// folders share one container type, one set of policies and one metadata set.
		if (folder.folders != null) {
			for (Folder subFolder : folder.folders) {
				populateFolderIds(subFolder, false, folder.id, session,
						containerType, securityPolicies, collection);
			}
		}
	}
	/**
	 * This method will perform import operation at each folder and its files.
	 * 
	 * @param folder
	 * @param isXmlImport
	 * @param profileId
	 * @param transactionFilesCount
	 * @param forceMove
	 * @param isFolderArgumentPassedIn
	 * @param ignore
	 * @param validate
	 * @param session
	 * @param shouldDeleteOriginal
	 * @param importDirectory
	 * @throws BaseTeamsException
	 * @throws IOException
	 */
	private void processFoldersImportProces (Folder folder, boolean isXmlImport, 
			TeamsIdentifier profileId, Integer transactionFilesCount, boolean forceMove,
			boolean isFolderArgumentPassedIn, boolean ignore, boolean validate, SecuritySession session,
			boolean shouldDeleteOriginal, File importDirectory, boolean folderCreate) throws BaseTeamsException, IOException
	{
		// The import directory passed down is the subfolder's own directory, which is the root
		// that moveContent compares against. For example, /in/a/x.jpg is imported with /in/a as
		// the root and /in/a/<jobId> as the working folder.
		if (folder.files != null && (!folder.files.isEmpty())) {
			performImport(folder.files, isXmlImport, profileId,
					transactionFilesCount, forceMove, isFolderArgumentPassedIn, folder.id, ignore, validate,
					session, shouldDeleteOriginal, importDirectory, folderCreate);
		}
		if (folder.folders != null && (!folder.folders.isEmpty())) {
			for (Folder subFolder : folder.folders) {
				processFoldersImportProces (subFolder, isXmlImport, profileId,
						transactionFilesCount, forceMove,  isFolderArgumentPassedIn,
						ignore, validate, session, shouldDeleteOriginal, new File(importDirectory,
						subFolder.name), folderCreate);
			}
		}
	}
	
	/**
	 * This method will iterate each folder and create the lock files at each level.
	 * 
	 * @param folder
	 * @param path
	 */
	private void createLockFiles (Folder folder, File path) {
		// A lock that cannot be created is reported, and the walk continues with the subfolders.
		File file = new File(path, LOCK_FILENAME);
		try {
			createLockFile(file);
		} catch (IOException e) {
			System.out.println("Unable to create lock file at "
					+ file.getAbsolutePath()
					+ " - please delete this file manually");
			log.error("Unable to create lock file at "
					+ file.getAbsolutePath());
		}
		if (folder.folders != null && (!folder.folders.isEmpty())) {
			for (Folder subFolder : folder.folders) {
				createLockFiles(subFolder, new File(path, subFolder.name));
			}
		}
	}
	
	/**
	 * This method will iterate each folder and remove the lock files at each level.
	 * 
	 * @param folder
	 * @param path
	 */
	private void removeLockFiles (Folder folder, File path) {
		// Mirrors createLockFiles over the same tree, so every lock written at startup is removed.
		File file = new File(path, LOCK_FILENAME);
		if (!file.delete() && file.exists()) {
			System.out.println("Unable to delete lock file at "
					+ file.getAbsolutePath()
					+ " - please delete this file manually");
			log.error("Unable to delete lock file at "
					+ file.getAbsolutePath()
					+ " - please delete this file manually");
		}
		if (folder.folders != null && (!folder.folders.isEmpty())) {
			for (Folder subFolder : folder.folders) {
				removeLockFiles(subFolder, new File(path, subFolder.name));
			}
		}
	}
	
	/**
	 * This method will read the passed in propertied file and return the list of matched properties.
	 * 
	 * @param file
	 * @return
	 * @throws BaseTeamsException
	 */
	private Properties loadProperties(File file) throws BaseTeamsException {
		// Any read error is reported as a missing file and aborts before any container is created.
		Properties properties = new Properties();
		try {
			properties.load(new FileInputStream(file));
		} catch (IOException e) {
			System.out.println("Unable to find the properties file "
					+ file.getAbsolutePath());
			log.error("Unable to find the properties file "
							+ file.getAbsolutePath());
			throw new BaseTeamsException("Bulk Import into Folder failed",
					" Unable to find the properties file "
							+ file.getAbsolutePath(), e);
		}
		return properties;
	}
	
	/**
	 * This method will read the required fields meta datas from the properties
	 * and returns the collection of meta field meta data models.
	 * 
	 * @param properties
	 * @return
	 */
	private MetadataCollection buildMetadataModel(Properties properties)
			throws BaseTeamsException {
		MetadataCollection collection = new MetadataCollection();
		// Every key other than the two reserved ones becomes a metadata field, with the key as the
		// field id and the value as given. For example, with folder_type, security_policies and
		// one other key, exactly one field is built.
		for (String key : properties.stringPropertyNames()) {
			if (key.equals(SECURITY_POLICES) || key.equals(FOLDER_TYPE)) {
				continue;
			}

			String value = properties.getProperty(key);
			if (value != null) {
				MetadataField field = new MetadataField(new TeamsIdentifier(key));
				field.setValue(value);
				collection.addMetadataElement(field);
			}
		}
		return collection;
	}

	/**
	 * This method will verify the passed in security policies are available in
	 * the system or not. If the security policies are found validated
	 * successfully will return the list of security policies. If the security
	 * policies are not available in the system or passed id is invalid will
	 * throw exception with the proper message.
	 * 
	 * @param properties
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	private SecurityPolicy[] loadSecurityPolicies(Properties properties,
			SecuritySession session) throws BaseTeamsException {
		SecurityPolicy[] securityPolicies = null;
		try {
			SecurityPolicyServices policyServices = SecurityPolicyServices.getInstance();
			if (properties.getProperty(SECURITY_POLICES) == null) {
				System.out.println("Security policies ids are not found in properties file");
				throw new BaseTeamsException(
						"Bulk Import into Folder failed",
						"Security policoes ids are not found in properties file");
			}

			// The value is split on commas and each part is parsed as a long without trimming. For
			// example "10,12" gives two lookups, and every policy must exist.
			String[] ploicies = properties.getProperty(SECURITY_POLICES).split(",");
			securityPolicies = new SecurityPolicy[ploicies.length];

			for (int i = 0; i < ploicies.length; i++) {
				SecurityPolicy securityPolicy = policyServices
						.retrieveSecurityPolicy(new TeamsNumberIdentifier(Long
								.parseLong(ploicies[i])), session);
				if (securityPolicy == null) {
					System.out.println("The security policy corresponding to the passed id does not exist in the system. id : "
							+ ploicies[i]);
					throw new BaseTeamsException(
							"Bulk Import into Folder failed",
							"The security policy corresponding to the passed id does not exist in the system, id : "
									+ ploicies[i]);
				}
				securityPolicies[i] = securityPolicy;
			}
		} catch (BaseTeamsException be) {
			log.error("Could not check the validity of the passed in security policies");
			System.out.println("Could not check the validity of the passed in security policies");
			throw new BaseTeamsException("Bulk Import into Folder failed",
					"Could not check the validity of the passed in security policies",
					be);
		}
		return securityPolicies;
	}

	/**
	 * This method will verify the passed in folder type is available in the
	 * system or not. If the folder type is found succesfully will return the
	 * model for container type. If the folder type is not avaiable in the
	 * system throws the exception with the proper message.
	 * 
	 * @param properties
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	private ContainerType loadContainerType(Properties properties,
			SecuritySession session) throws BaseTeamsException {
		ContainerType containerType = null;
		try {
			// The folder_type value is passed as it is, so a missing key means a lookup with null,
			// and a null container type aborts the folder import.
			String folderType = properties.getProperty(FOLDER_TYPE);
			containerType = ContainerTypeAdminServices.getInstance().getContainerType(folderType, session);
			if (containerType == null) {
				System.out.println("The container corresponding to the passed in folder type does not exist in the system");
				throw new BaseTeamsException(
						"Bulk Import into Folder failed",
						"The container corresponding to the passed in folder type does not exist in the system");
			}
		} catch (BaseTeamsException be) {
			log.error("Could not check the validity of the passed folder type");
			System.out.println("Could not check the validity of the passed folder type");
			throw new BaseTeamsException("Bulk Import into Folder failed",
					"Could not check the validity of the passed folder type",
					be);
		}
		return containerType;
	}
	
}

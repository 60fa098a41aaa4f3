package com.eldanex.bulkdataloader;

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
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkCollection;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.search.services.AssetSearchServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.services.AuthenticationServices;
import com.eldanex.xml.asset.AssetXmlParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command-line bulk importer. It takes every file (or every XML file) in one directory and imports
 * it as assets. An instance holds per-run state: the import directory, the cleanup list and the
 * last batch outcome. Use each instance for only one process call.
 */
public class BulkImport {
	/**
	 * Directory name to store failed XML files in
	 */
	private static final String FAILED_DIRECTORY_NAME = "failed";

	private static final Log log = LogFactory.getLog(BulkImport.class);

	private static final String LOCK_FILENAME = ".bulkimport.lck";

	private Collection<File> _cleanupFileList = new ArrayList<File>();


	private File _importDirectory;
	
	private boolean importResult = false;

	private int importBatchSize = 0;
	/**
	 * Processes the requested import job
	 * @param user
	 * @param password
	 * @param path
	 * @param isXmlImport
	 * @param profileInfo
	 * @param transactionFilesCount
	 * @throws BaseTeamsException 
	 */
	public void process(String user, String password, String path, boolean isXmlImport, String profileInfo, Integer transactionFilesCount) throws BaseTeamsException {
		// Holds the start time in milliseconds. It is reused later to hold the elapsed seconds.
		// For example, a start of 1000 and an end of 4500 gives (4500 - 1000) / 1000.0 = 3.5.
		double duration = System.currentTimeMillis();
		if (log.isInfoEnabled()) {
			log.info("Processing bulk import request for user " + user + " in dir " + path + " for XML ? " + isXmlImport + " and with profile " + profileInfo);
		}
		
		// validate the directory
		_importDirectory = new File(path);
		if (!_importDirectory.exists()) {
			log.error("Invalid directory: " + _importDirectory.getAbsolutePath());
			throw new BaseTeamsException("message.error.common.file-not-found", "Invalid directory: " + _importDirectory.getAbsolutePath());
		}

		// get a list of the files to process
		Collection<File> fileList = collectFilesToProcess(_importDirectory, isXmlImport);
		// An empty directory returns before any lock file is created or any login happens, so
		// there is nothing to clean up.
		if ((fileList == null) || (fileList.isEmpty())) {
			// nothing to process
			System.out.println("No files to process");
			log.info("No files found for processing");
			return;
		}

		// find or create a lock file
		File lockFile = new File(_importDirectory, LOCK_FILENAME);
		// The lock file is what stops two runs on the same directory from overlapping. The check
		// and the later create are separate steps, so two runs starting at the same moment can
		// both pass this check.
		if (lockFile.exists()) {
			// already processing as far as we can tell
			System.out.println("Found lock file - abandoning operation");
			log.info("Found lock file - abandoning operation");
			return;
		}

		boolean importSuccessful = false;
		SecuritySession session = null;
		try {
			// The lock is created inside the try block so that the finally block removes it even
			// if login, profile lookup or import fails.
			createLockFile(lockFile);

			log.debug("Logging in...");
			session = AuthenticationServices.getInstance().login(user, password);

			// returns the IdentifierValue of the metadata profile (should be an asset)
			TeamsIdentifier profileId = retrieveProfileId(profileInfo, session);

			// DO IMPORT HERE
			performImport(fileList, isXmlImport, profileId, transactionFilesCount, session);

			importSuccessful = true;
			// importResult only reflects the last batch submitted. An earlier failed batch is
			// overwritten by a later success, and importBatchSize is the size of the last batch,
			// not the total.
			if(importResult) {
				duration = (System.currentTimeMillis() - duration) / 1000.0;
				System.out.println("Time consumed to import " + importBatchSize + " assets is : " + duration + " seconds.");
			}
		} catch (IOException ioe) {
			throw new BaseTeamsException("message.error.common.filesystem-error", "I/O Error: " + ioe, ioe);
		} finally {
			// Imported files are deleted only when everything reached this point and the last
			// batch succeeded. Otherwise, in XML mode, the source XML files are moved aside, while
			// in files mode they stay in place and are picked up again on the next run.
			if (importSuccessful && importResult) {
				performCleanup();
			} else if (isXmlImport) { // if error and XML import, move files to failed dir
				moveXmlFilesToFailedDir(fileList);
			}
			// delete() returns false both on failure and when the file is already gone. The
			// exists() check means only a lock file that is really left behind gets reported.
			if (!lockFile.delete()) {
				if (lockFile.exists()) {
					System.out.println("Unable to delete lock file at " + lockFile.getAbsolutePath() + " - please delete this file manually");
					log.error("Unable to delete lock file at " + lockFile.getAbsolutePath() + " - please delete this file manually");
				}
			}
			// Session is still null if login itself threw, so logout is skipped in that case.
			if (session != null) {
				AuthenticationServices.getInstance().logout(session);
			}
		}
	}

	/**
	 * Moves the files in fileList to the failed directory
	 * within the input directory
	 * 
	 * @param fileList
	 */
	private void moveXmlFilesToFailedDir(Collection<File> fileList) {
		log.trace(">>moveXmlFilesToFailedDir()");

		// make failed dir
		File failedDir = new File(_importDirectory, FAILED_DIRECTORY_NAME);
		if (!failedDir.exists()) {
			failedDir.mkdir();
		}

		// now move the files
		for (File f : fileList) {
			// A file already in the failed directory with the same name can make renameTo fail.
			// That is only logged, and the file stays in the import directory.
			File failedFile = new File(failedDir, f.getName());
			if (!f.renameTo(failedFile)) {
				log.warn("Failed to move XML file from " + f.getAbsolutePath() + " to " + failedFile.getAbsolutePath());
			}
		}

		log.trace("<<moveXmlFilesToFailedDir()");
	}

	/**
	 * Cleans up any files copied over during a successful import
	 */
	private void performCleanup() {
		log.trace(">>performCleanup()");

		for (File f : _cleanupFileList) {
			if (!f.delete()) {
				log.warn("Unable to delete file " + f.getAbsolutePath());
			}
		}
		// The list is cleared so that a later process call on the same instance does not try to
		// delete these files again.
		_cleanupFileList.clear();
		
		log.trace("<<performCleanup()");
	}

	/**
	 * Handles the Import of the assets
	 * @param fileList
	 * @param isXmlImport
	 * @param profileId
	 * @param transactionFilesCount
	 * @param session
	 * @throws BaseTeamsException
	 * @throws IOException
	 */
	private void performImport(Collection<File> fileList, boolean isXmlImport,
			TeamsIdentifier profileId, Integer transactionFilesCount, SecuritySession session) throws BaseTeamsException, IOException {
		log.trace(">>>PerformImport");

		// This is the original list of assets for import from all source files
		// (may include links).
		List<ImportAsset> importAssetList;

		if (isXmlImport) {
			// we are importing from XML, so we must build a model of the
			// assets to import
			importAssetList = buildImportAssetsFromXml(fileList, session);
		}
		else {
			// just importing all the files as-is, so build list from
			// the files listed
			importAssetList = buildImportAssetsFromFiles(fileList);
		}

		if (profileId != null) {
			// update the assets with the profile if necessary
			for (ImportAsset ia : importAssetList) {
				ia.setMetadataProfileId(profileId);
			}
		}
				

		// A null count sends all assets in one job with their links left attached. With a count,
		// links are stripped first and created after every batch is done, because an asset can
		// link to one that is only created in a later batch.
		if (transactionFilesCount == null) {
			// just do the entire import at once - no link workarounds necessary
			performImport(importAssetList, session);
		}
		else {
			// batch the import
			List<LinkCollection> linkCollectionList = removeLinks(importAssetList);
			// Stores the relationship between the original local reference ids
			// and the asset ids that were created.  This is needed so that we
			// know how to resolve the asset Ids for the links during links
			// import.
			Map<String, AssetIdentifier> refToAssetIdMap = new HashMap<String, AssetIdentifier>();
			Map<String, AssetIdentifier> refToAssetIdMapBatch = null;
			List<ImportAsset> importAssetBatch = new ArrayList<ImportAsset>(transactionFilesCount.intValue());
			ImportAsset importAsset;
			AssetImportResult result;
			// Batches are filled in list order. For example, 7 assets with a count of 3 are sent
			// as batches of 3, 3 and then a final 1.
			for (int i=0; i<importAssetList.size(); i++) {
				importAsset = importAssetList.get(i);
				importAssetBatch.add(importAsset);
				if (importAssetBatch.size() >= transactionFilesCount.intValue()) {
					result = performImport(importAssetBatch, session);
					// A failed batch returns null, so its reference ids never reach the map. Links
					// that point to those assets keep their local reference ids.
					if (result != null) {
						refToAssetIdMapBatch = result.getSuccessfulAssetIdMap();
						refToAssetIdMap.putAll(refToAssetIdMapBatch);
					}
					importAssetBatch.clear();
				}
			}
			// now import any remaining assets as a run with < batch size files
			if (importAssetBatch.size() > 0) {
				result = performImport(importAssetBatch, session);
				if (result != null) {
					refToAssetIdMapBatch = result.getSuccessfulAssetIdMap();
					refToAssetIdMap.putAll(refToAssetIdMapBatch);
				}
			}

			// import the links now - they have all been collected
			performLinksImport(linkCollectionList, refToAssetIdMap, session);
		}

		log.trace("<<<PerformImport");
	}

	/**
	 * Performs an import of assets.  If the assets have links defined, problems
	 * will occur since the links have not been resolved to real asset Ids.
	 *
	 * @param importAssetList
	 * @param session
	 * @return
	 */
	private AssetImportResult performImport(List<ImportAsset> importAssetList, SecuritySession session) {
		log.trace(">>>PerformImport (batch).");

		// create the import job
		ImportJob ij = new ImportJob(importAssetList);
		// set the root content directory based on where files were imported from.  No need for absolute paths!
		ij.setRootContentDirectory(_importDirectory.getAbsolutePath());

		log.info("Submitting import ...");
		AssetImportResult result = null;
		// A failure is logged and swallowed, and null is returned. Callers go on with the next
		// batch, and the failure shows only through importResult.
		try {
			// the server imports the job at once, creating it first (submitImportJob only waits for a
			// job that a business process runs)
			result = AssetImportServices.getInstance().performLegacyImportJob(ij, session);
			importResult = true;
			importBatchSize = importAssetList.size();
		} catch (BaseTeamsException e) {
			log.error("Import Job failed." , e);
			importResult = false;
			dumpFailedImportJob(importAssetList);
		}
		log.info("Import complete.");

		if (log.isDebugEnabled()) {
			log.debug("Import result: \n" + result);
		}
		
		log.trace("<<<PerformImport (batch).");

		return result;
	}

	/**
	 * Dumps information about a failed asset import. Let's us determine
	 * what asset caused a failure.
	 * @param importAssetList
	 */
	private void dumpFailedImportJob(List<ImportAsset> importAssetList) {
		log.trace(">>>DumpFailedImportJob");
		// Skips the banner entirely when there is nothing to list.
		if ((importAssetList == null) || (importAssetList.size() == 0)) {
			log.trace("<<<DumpFailedImportJob. Input was null or empty.");
			return;
		}

		StringBuilder sb = new StringBuilder("\n");

		sb.append("===================================\n");
		sb.append("= Failed Asset Import List Starts =\n");
		sb.append("===================================\n");
		ImportAsset importAsset;
		for (int i=0; i<importAssetList.size(); i++) {
			importAsset = importAssetList.get(i);
			if (importAsset == null) {
				continue;
			}
			String localRefId = importAsset.getLocalReferenceId();
			if (localRefId == null) {
				localRefId = "none";
			}
			Asset asset = importAsset.getAsset();
			ContentInfo masterContentInfo = null;
			String filePath = "unknown";
			if (asset != null) {
				masterContentInfo = asset.getMasterContentInfo();
			}
			// The file path is preferred. If there is none, the content path string is used, and
			// "unknown" stays when both are null.
			if (masterContentInfo != null) {
				File file = masterContentInfo.getFile();
				if (file == null) {
					String contentPath = masterContentInfo.getContentPath();
					if (contentPath != null) {
						filePath = contentPath;
					}
				}
				else {
					filePath = file.getAbsolutePath();
				}
				
			}
			sb.append("Import Asset - Local Reference Id [").append(localRefId).append("], File [").append(filePath).append("].\n");
		}
		sb.append("===================================\n");
		sb.append("= Failed Asset Import List Ends ===\n");
		sb.append("===================================\n");
		log.error(sb.toString());
		log.trace("<<<DumpFailedImportJob");

	}

	/**
	 * Walks the list of Asset Import objects and extracts any links contained
	 * in their link collections.  It then returns a list of the link collection
	 * objects that had been removed.  We already have the original asset list
	 * passed in as a parameter, thus we can remove the links without creating
	 * any side effects.
	 *
	 * @param importAssetList
	 */
	private List<LinkCollection> removeLinks(List<ImportAsset> importAssetList) {
		log.trace(">>>RemoveLinks");
		List<LinkCollection> linkCollectionList = new ArrayList<LinkCollection>();

		LinkCollection linkCollection;
		ImportAsset importAsset;
		Asset asset;
		// Each asset's link collection is detached here and nulled on the asset. This mutates the
		// shared ImportAsset list, so those assets are imported without links. The returned list
		// keeps the order of the assets that had links.
		for (int i=0; i<importAssetList.size(); i++) {
			importAsset = importAssetList.get(i);
			asset = importAsset.getAsset();
			if (asset != null) {
				// First obtain a reference to the link collection.
				linkCollection = asset.getLinks();
				if (linkCollection != null) {
					// we have a list, set aside so we can process
					// links later
					linkCollectionList.add(linkCollection);
					// Now, remove from asset so the import succeeds.
					// Since this state modification of the asset in the
					// importAssetList is transient as far as the caller
					// is concerned (since they passed it in), there is no
					// real harm in doing this.
					asset.setLinks(null);
				}
			}
		}

		log.trace("<<<RemoveLinks");
		return linkCollectionList;
	}

	/**
	 * Performs import of all the links contained in the LinkCollections.
	 * The Link Id will contain a local reference id instead of the 
	 * assets real id as we removed that info for the import service.
	 *
	 * The refToAssetIdMap contains information that allows us to map the
	 * local reference id of assets to the real asset id. As we walk through
	 * the list of link collections, any references to local reference id's
	 * will be replaced with the real asset id that corresponds to the
	 * link collection.
	 *
	 * @param linkCollectionList
	 * @param refToAssetIdMap
	 * @param session
	 * @throws BaseTeamsException 
	 */
	private void performLinksImport(List<LinkCollection> linkCollectionList,
			Map<String, AssetIdentifier> refToAssetIdMap, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>PerformLinksImport");
		if ((linkCollectionList == null) || (linkCollectionList.size() == 0)) {
			log.trace("<<<PerformLinksImport. Input link collection list is null or empty.");
			return;
		}
		AssetIdentifier[] assetIdArray = null;
		Link[] linksArray = null;
		List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
		List<Link> linksList = new ArrayList<Link>();
		LinkCollection linkCollection;
		Link[] fromLinks;
		Link[] toLinks;
		Link link;
		AssetIdentifier assetId;
		// Each link collection is locked, linked and unlocked as its own unit, and the lists are
		// reused on every pass.
		for (int i=0; i<linkCollectionList.size(); i++) {
			// Reuse the lists for each link collection.
			assetIdList.clear();
			linksList.clear();
			linkCollection = linkCollectionList.get(i);
			fromLinks = linkCollection.getAllLinksFromSource();
			toLinks = linkCollection.getAllLinksToSource();

			linksList.addAll(fixupLinkLocalReferences(fromLinks, refToAssetIdMap));
			linksList.addAll(fixupLinkLocalReferences(toLinks, refToAssetIdMap));

			// A collection with no links is skipped, and the loop goes on with the next one.
			if (linksList.isEmpty()) {
				log.trace("<<<PerformLinksImport. No links to process.");
				continue;
			}
			linksArray = new Link[linksList.size()];
			linksArray = linksList.toArray(linksArray);
			// One source id is added per link, so assetIdArray has the same length as linksArray,
			// and an id repeats when several links share a source.
			for (int j=0; j<linksArray.length; j++) {
				link = linksArray[j];
				assetId = new AssetIdentifier(link.getLinkSourceId().asString());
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
			} catch (BaseTeamsException e) {
				log.error("Unable to lock assets in order to create links.", e);
				return;
			}
			try {
				log.debug("Creating asset links ...");
				AssetLinksServices.getInstance().createOrUpdateLinksForAssets(assetIdArray, linksArray, session);
				log.debug("Asset links created.");
			} catch (BaseTeamsException e) {
				log.error("Unable to create asset links." , e);
				dumpLinkDataOnError(linksArray);
			} finally {
				try {
					log.debug("Unlocking assets ...");
					AssetServices.getInstance().unlockAssets(assetIdArray, session);
					log.debug("Assets unlocked.");
				} catch (BaseTeamsException e) {
					log.error("Unable to unlock assets after asset link creation.", e);
				}
			}
		}

		log.trace("<<<PerformLinksImport");
	}

	/**
	 * Dumps information about a failed asset link creation attempt. Lets us determine
	 * what link information caused a failure.
	 * @param linksArray
	 */
	private void dumpLinkDataOnError(Link[] linksArray) {
		log.trace(">>>DumpLinkDataOnError");
		if ((linksArray == null) || (linksArray.length == 0)) {
			log.trace("<<<DumpLinkDataOnError. Input null or empty");
			return;
		}

		StringBuilder sb = new StringBuilder("\n");

		sb.append("========================================\n");
		sb.append("= Failed Asset Link Import List Starts =\n");
		sb.append("========================================\n");
		Link link;
		for (int i=0; i<linksArray.length; i++) {
			link = linksArray[i];
			if (link == null) {
				continue;
			}
			TeamsIdentifier sourceId = link.getLinkSourceId();
			TeamsIdentifier destId = link.getLinkDestinationId();
			String sourceIdStr = (sourceId == null) ? "null" : sourceId.asString();
			String destIdStr = (destId == null) ? "null" : destId.asString();

			sb.append("Import Asset Link - Source Id [").append(sourceIdStr).append("], Destination Id [").append(destIdStr).append("].\n");
		}
		sb.append("========================================\n");
		sb.append("= Failed Asset Link Import List Ends ===\n");
		sb.append("========================================\n");
		log.error(sb.toString());
		log.trace("<<<DumpLinkDataOnError");
	}

	/**
	 * Dumps link creation data. Written to the debug log. Used for
	 * link debugging.
	 * @param assetIdArray
	 * @param linksArray
	 */
	private void dumpCreateLinkData(AssetIdentifier[] assetIdArray,
			Link[] linksArray) {
		log.trace(">>>DumpCreateLinkData");

		// The loop below calls link.getLinkSourceId() without a null check, unlike
		// dumpLinkDataOnError.
		if (assetIdArray == null) {
			log.debug("Asset Id Array is null. This is bad.");
		}
		else {
			AssetIdentifier assetIdentifier;
			for (int i=0; i<assetIdArray.length; i++) {
				assetIdentifier = assetIdArray[i];
				log.debug("Link Source Asset Id [" + assetIdentifier + "].");
			}
		}

		if (linksArray == null) {
			log.debug("Links Array is null. This is bad.");
		}
		else {
			Link link;
			for (int i=0; i<linksArray.length; i++) {
				link = linksArray[i];
				log.debug("Link - Source Id [" + link.getLinkSourceId() + "], Destination Id [" + link.getLinkDestinationId() + "].");
			}
		}
		log.trace("<<<DumpCreateLinkData");
	}

	
	/**
	 * Replaces the local reference ids contained in the link with the real
	 * asset id found in the refToAssetIdMap during the initial asset import
	 * based on the link source and destination information contained in the
	 * link Id object.
	 *
	 * @param linkArray
	 * @param refToAssetIdMap
	 * @return
	 */
	private List<Link> fixupLinkLocalReferences(Link[] linkArray, Map<String, AssetIdentifier> refToAssetIdMap) {
		log.trace(">>>FixupLinkLocalReferences");
		List<Link> linksList = new ArrayList<Link>();
		if (linkArray != null) {
			for (int j=0; j < linkArray.length; j++) {
				Link link = linkArray[j];
				// Both the source and destination ids must be non-null here. Any id not found in
				// the map is left as it is.
				LinkIdentifier linkId = link.getLinkId();
				String sourceLinkId = linkId.getSourceId().asString();
				String destLinkId = linkId.getDestinationId().asString();
				// See if we have an asset id mapping.
				AssetIdentifier sourceAssetId = refToAssetIdMap.get(sourceLinkId);
				AssetIdentifier destAssetId = refToAssetIdMap.get(destLinkId);
				if (sourceAssetId != null) {
					// found in map, so replace the local reference with the
					// real asset Id.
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
		else {
			log.debug("Input Link array is null.");
		}
		log.trace("<<<FixupLinkLocalReferences");

		return linksList;
	}

	/**
	 * Builds a list of ImportAsset import models from the list of files
	 * @param fileList
	 * @return
	 */
	private List<ImportAsset> buildImportAssetsFromFiles(Collection<File> fileList) {
		log.trace(">>buildImportAssetsFromFiles()");

		List<ImportAsset> importAssetList = new ArrayList<ImportAsset>(fileList.size());

		int i = 0;
		for (File f : fileList) {
			// Reference ids are "bulkimport-0", "bulkimport-1" and so on, in iteration order.
			// Every input file is queued for deletion once the import succeeds.
			ImportAsset ia = new ImportAsset("bulkimport-" + i, new Asset());
			ia.getAsset().setMasterContentInfo(new ContentInfo(f));
			importAssetList.add(ia);

			_cleanupFileList.add(f);

			i++;
		}

		log.trace("<<buildImportAssetsFromFiles()");
		
		return importAssetList;
	}

	/**
	 * Handles building the ImportAsset models from the list of files
	 * @param fileList
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 * @throws IOException
	 */
	private List<ImportAsset> buildImportAssetsFromXml(Collection<File> fileList, SecuritySession session) throws BaseTeamsException, IOException {
		log.trace(">>buildImportAssetsFromXml()");

		ArrayList<ImportAsset> importAssetList = new ArrayList<ImportAsset>();

		for (File f : fileList) {
			// true is passed through to the parser unchanged. Every XML file is queued for
			// deletion after a successful import.
			importAssetList.addAll(AssetXmlParser.parseAssetXmlForImport(f, true, session));

			// mark this for cleanup at end
			_cleanupFileList.add(f);
		}

		// attempt to mark non-XML files for deletion
		// mainly so that we can get the proxy and text
		// thumbnail versions (these will not get deleted by default)
		String canonicalImportDir = _importDirectory.getCanonicalPath();

		// look at the content files to see if we can add any to cleanup
		for (ImportAsset impAsset : importAssetList) {
			if (impAsset.getTextContentFilePath() != null) {
				addFileToCleanupListIfNecessary(new File(impAsset.getTextContentFilePath()), canonicalImportDir);
			}
			if (impAsset.getProxyContentFilePath() != null) {
				addFileToCleanupListIfNecessary(new File(impAsset.getProxyContentFilePath()), canonicalImportDir);
			}
			AssetContentInfo contentInfo = impAsset.getAsset().getAssetContentInfo();
			if (contentInfo != null) {
				if (contentInfo.getMasterContent() != null) {
					addContentInfoToCleanupListIfNecessary(contentInfo.getMasterContent(), canonicalImportDir);
				}
				if (contentInfo.getSupportingContentList() != null && !contentInfo.getSupportingContentList().isEmpty()) {
					for (ContentInfo supInfo : contentInfo.getSupportingContentList()) {
						addContentInfoToCleanupListIfNecessary(supInfo, canonicalImportDir);
					}
				}
			}
			RenditionContentInfo rendInfo = impAsset.getAsset().getRenditionContent();
			if (rendInfo != null) {
				if (rendInfo.getMacResourceContent() != null) {
					addContentInfoToCleanupListIfNecessary(rendInfo.getMacResourceContent(), canonicalImportDir); 
				}
				if (rendInfo.getPdfPreviewContent() != null) {
					addContentInfoToCleanupListIfNecessary(rendInfo.getPdfPreviewContent(), canonicalImportDir);
				}
				if (rendInfo.getThumbnailContent() != null) {
					addContentInfoToCleanupListIfNecessary(rendInfo.getThumbnailContent(), canonicalImportDir);
				}
				if (rendInfo.getPreviewContent() != null) {
					addContentInfoToCleanupListIfNecessary(rendInfo.getPreviewContent(), canonicalImportDir);
				}
			}
		}

		log.trace("<<buildImportAssetsFromXml()");
		
		return importAssetList;
	}

	/**
	 * Extracts file information from a content info object and attempts to mark it
	 * for deletion if the file is an absolute path or a relative path within the
	 * import directory
	 * 
	 * @param info
	 * @param canonicalImportDir the import directory's canonical path
	 * @throws IOException
	 */
	private void addContentInfoToCleanupListIfNecessary(ContentInfo info, String canonicalImportDir) throws IOException {
		File f = info.getFile();
		if (f == null) {
			// When there is no File, the content path is tried first as given from the working
			// directory, and then relative to the import directory.
			f = new File(info.getContentPath());
			if (!f.exists()) {
				// hmm, not there, normalize to import directory in case that is where it is
				f = new File(_importDirectory, info.getContentPath());
			}
		}
		addFileToCleanupListIfNecessary(f, canonicalImportDir);
	}

	/**
	 * Adds a file to the cleanup list if f is an absolute path or
	 * a relative path with the import directory
	 * 
	 * @param f the file to check
	 * @param canonicalImportDir the import dir's canonical path
	 * @throws IOException
	 */
	private void addFileToCleanupListIfNecessary(File f, String canonicalImportDir) throws IOException {
		File fileToClean = null;
		// A relative path that exists under the import directory is chosen here. The canonical
		// check below may then replace it with f itself.
		if (!f.isAbsolute()) {
			// relative path - assume it is relative to the import dir

			File testFile = new File(canonicalImportDir, f.getPath());
			if (testFile.exists()) {
				fileToClean = testFile;
			}
		}
		// This is a plain string prefix test. For example, "/data/in" also matches
		// "/data/inbox/x".
		if (f.getCanonicalPath().startsWith(canonicalImportDir)) {
			// inside import dir - this is okay to delete
			fileToClean = f;
		}
		if (fileToClean != null) {
			// clean this one up
			_cleanupFileList.add(fileToClean);
			if (log.isDebugEnabled()) {
				log.debug("Added file " + fileToClean.getAbsolutePath() + " to cleanup list");
			}
		}
		else {
			if (log.isDebugEnabled()) {
				log.debug("File is not in the import directory - not cleaning up: " + f.getAbsolutePath());
			}
		}
	}

	/**
	 * This method creates the lock file
	 * @param lockFile
	 * @throws IOException
	 */
	private void createLockFile(File lockFile) throws IOException {
		log.trace(">>createLockFile()");

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(lockFile);
			// The content of the lock file does not matter. Only its existence is checked.
			out.write("j".getBytes());
		} finally {
			IOUtils.closeQuietly(out);
		}

		log.trace("<<createLockFile()");
	}

	/**
	 * Handles retrieving the profile Id
	 * @param profileInfo
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	private TeamsIdentifier retrieveProfileId(String profileInfo, SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveProfileId()");

		// No profile means the assets keep whatever profile the import assigns.
		if (profileInfo == null) {
			log.debug("No profile information provided");
			return null;
		}

		AssetIdentifier identifier = null;

		// try to load by ID first...
		try {
			if (log.isDebugEnabled()) {
				log.debug("Attempting to retrieve metadata profile with id " + profileInfo);
			}
			Asset asset = null;
			asset = AssetServices.getInstance().retrieveAsset(new AssetIdentifier(profileInfo), new AssetDataLoadRequest(), session);
			if (asset != null) {
				identifier = asset.getAssetId();
				log.debug("Profile successfully loaded by id");
			}
		} catch (BaseTeamsException bte) {
			log.debug("Unable to load asset: " + bte.getDebugMessage());
		}

		if (identifier == null) {
			// fall back to a search by name
			log.debug("Unable to load metadata profile by ID - attempting search...");
			Search profileSearch = new Search();
			profileSearch.setIsInternal(true);
			profileSearch.setPluginId(SearchConstants.DATABASE_SEARCH_PLUGIN_ID);
			SearchMetadataCondition smc1 = new SearchMetadataCondition(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME,
					SearchConstants.OPERATOR_ID__CHAR_IS,
					profileInfo);
			smc1.setRelationalOperator("and");
			profileSearch.addCondition(smc1);
			SearchMetadataCondition smc2 = new SearchMetadataCondition(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_TYPE,
					SearchConstants.OPERATOR_ID__CHAR_IS,
					"SHORTCUT");
			smc2.setRelationalOperator("and");
			profileSearch.addCondition(smc2);

			// Up to 2 hits are requested, which is enough to tell "exactly one" apart from "more
			// than one".
			SearchResultSummary summary = AssetSearchServices.getInstance().runAssetSearch(profileSearch, 2, session);
			
			if (summary.getHitCount() == 0l) {
				System.out.println("No metadata profile found for " + profileInfo);
				log.error("No metadata profile found for " + profileInfo);

				throw new BaseTeamsException("message.error.common.invalid-request", "Invalid metadata profile information: " + profileInfo + " - no profile found");
			}

			if (summary.getHitCount() != 1l) {
				System.out.println("Multiple metadata profiles found for " + profileInfo);
				log.error("Multiple metadata profiles found for " + profileInfo);

				throw new BaseTeamsException("message.error.common.invalid-request", "Multiple metadata profiles found with the name " + profileInfo + " - cannot proceed");
			}

			log.debug("Found profile from search");
			// found it - retrieve the asset
			identifier = AssetServices.getInstance().retrieveAssetIdsFromResultSet(summary.getId(), 1, 1, session)[0];
		}

		log.trace("<<retrieveProfileId()");
		return identifier;
	}

	/**
	 * Returns a list of the files that should be processed in this import.
	 * Will ignore directories and files less than one minute old.
	 * If xmlOnly is true, only processes files with an .xml extension.
	 * 
	 * @param dir
	 * @param xmlOnly
	 * @return
	 */
	private Collection<File> collectFilesToProcess(File dir, boolean xmlOnly) {
		ArrayList<File> fileList = new ArrayList<File>();

		// listFiles returns null when dir is not a directory or cannot be read, and that case
		// yields an empty list.
		File files[] = dir.listFiles();
		if ((files != null) && (files.length > 0)) {
			// get date that is one minute ago
			Date now = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(now);
			cal.add(Calendar.MINUTE, -1);
			Date oneMinAgo = cal.getTime();

			// loop through files and add to list if appropriate
			boolean debug = log.isDebugEnabled();
			for (int i=0; i<files.length; i++) {
				// This is not recursive. The lock file is excluded, and in XML mode the ".xml"
				// suffix check ignores case.
				if (   (files[i].isFile())
						&& (!LOCK_FILENAME.equals(files[i].getName()))
						&& ((!xmlOnly) || (files[i].getName().toLowerCase().endsWith(".xml"))))
				{
					// only process files where the last modified date is at
					// least one minute old

					Date lastModDate = new Date(files[i].lastModified());
					// Files modified within the last minute are skipped, so files still being
					// copied in are not imported. A file stamped exactly one minute ago is also
					// skipped.
					if (!lastModDate.before(oneMinAgo)) {
						if (log.isDebugEnabled()) {
							log.debug("File " + files[i].getName() + " is ignored as it is less than one minute old");
						}
						continue;
					}
					fileList.add(files[i]);

					if (debug) {
						log.debug("Added file " + files[i].getName());
					}
				}
			}
		}
		return fileList;
	}





	/**
	 *
	 * Main method / entry point.  Handles parsing and invoking import logic
	 * @param args
	 */
	public static void main(String[] args) {
		// Exit codes: 1 means a required option is missing, 2 an invalid mode, 3 an invalid count
		// or a parse failure, 4 an import failure.
		Options commandOptions = buildCommandOptions();
		CommandLineParser parser = new GnuParser();
		Integer transactionFilesCount = null;
		try {
			CommandLine cmdLine = parser.parse(commandOptions, args);
			if (!cmdLine.hasOption("user") || !cmdLine.hasOption("password") || !cmdLine.hasOption("dir") || !cmdLine.hasOption("mode")) {
				printHelp(commandOptions);
				System.exit(1);
			}

			// The count must parse as an integer of at least 1. For example, "0", "-5" and "abc"
			// all exit with code 3. Leaving count out gives a null count, which makes process
			// import everything in one job.
			if (cmdLine.hasOption("count")) {
				boolean countError = false;
				int count = 0;
				String countString = cmdLine.getOptionValue("count");
				try {
					count = Integer.parseInt(countString);
					if (count < 1) {
						countError = true;
					}
				} catch (NumberFormatException nfe) {
					countError = true;
				}
				if (countError) {
					System.out.println("Invalid files in import count: " + countString);
					printHelp(commandOptions);
					System.exit(3);
				}else{
					transactionFilesCount = count;
				}
			}

			String modeString = cmdLine.getOptionValue("mode");
			// The mode is matched without regard to case, so "XML" and "Files" are both accepted.
			if (!(modeString.equalsIgnoreCase("xml") || modeString.equalsIgnoreCase("files"))) {
				System.out.println("Invalid mode: " + modeString);
				printHelp(commandOptions);
				System.exit(2);
			}

			boolean isXmlImport = modeString.equalsIgnoreCase("xml");
			if (log.isDebugEnabled()) {
				log.debug("XML import? " + isXmlImport);
			}

			
			BulkImport bi = new BulkImport();
			bi.process(cmdLine.getOptionValue("user"),
					cmdLine.getOptionValue("password"),
					cmdLine.getOptionValue("dir"),
					isXmlImport,
					cmdLine.getOptionValue("profile"),
					transactionFilesCount);

		} catch (ParseException e) {
			log.error("An error occurred during parsing: " + e, e);
			System.out.println("Invalid command");
			printHelp(commandOptions);
			System.exit(3);
		} catch(BaseTeamsException teamsException){

			LogUtils.logException(teamsException);
			System.exit(4);
		}
	}

	/**
	 * Prints out the command line help
	 * @param options
	 */
	private static void printHelp(Options options) {
		HelpFormatter hf = new HelpFormatter();
		hf.printHelp("BulkImport", options);
	}

	/**
	 * Builds the command line options
	 * @return
	 */
	private static Options buildCommandOptions() {
		// Each option takes exactly one argument. Only user, password, dir and mode are enforced
		// as required, and main does that check rather than the option definitions.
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
		OptionBuilder.withDescription("Mode of import. \"xml\" = only look for xml files. \"files\" = import all files in the directory");
		options.addOption(OptionBuilder.create("mode"));
		OptionBuilder.withArgName("id | name");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Metadata profile id or name (optional)");
		options.addOption(OptionBuilder.create("profile"));
		OptionBuilder.withArgName("file count");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Number of files in each import transaction (optional)");
		options.addOption(OptionBuilder.create("count"));

		return options;
	}
}

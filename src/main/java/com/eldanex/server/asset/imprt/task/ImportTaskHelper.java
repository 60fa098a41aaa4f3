package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.AssetTemplate;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.util.AssetUtil;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.container.Container;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.links.Link;
import com.eldanex.links.LinkCollection;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.asset.content.task.SaveAssetContentInfoTask;
import com.eldanex.server.asset.content.task.SaveRenditionContentInfoTask;
import com.eldanex.server.asset.metadata.task.SaveIndividualAssetMetadataTask;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.server.content.util.ContentUtils;
import com.eldanex.server.manageddirectory.task.CreateManagedDirectoryTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryByJobIdTask;
import com.eldanex.server.metadata.admin.task.RetrieveAllPotentialMetadataTablesTask;
import com.eldanex.server.security.entity.SystemStorageManager;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.vocabulary.task.RetrieveTermsByIdTask;
import com.eldanex.user.UserIdentifier;
import com.eldanex.vocabulary.Term;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper methods used by the import task.
 */
public class ImportTaskHelper {
	private static final Log log = LogFactory.getLog(ImportTaskHelper.class);
	
	private ImportTaskHelper() {}
	
	/**
	 * Applies the defaults of the given asset template to the import assets.
	 */
	public static void initializeMetadata(List<ImportAsset> importAssetList,
			AssetTemplate defaultAssetTemplate) throws BaseTeamsException {
		if (defaultAssetTemplate != null) {
			for (ImportAsset importAsset : importAssetList) {
				Asset asset = importAsset.getAsset();
				
				if (asset.getVocabTermList() == null ||
						asset.getVocabTermList().size() == 0) {
					asset.setVocabTermList(defaultAssetTemplate.getCategories());
				}
				
				if (asset.getMetadataModelId() == null) {
					asset.setMetadataModelId(defaultAssetTemplate.getMetadataModelId());
				}
				
				// The template metadata is applied when the asset has none or when its
				// collection has no fields; an asset that already contains fields keeps its
				// own metadata.
				if (asset.getMetadata() == null || !asset.getMetadata()
                        .containsFields()) {
					MetadataCollection clonedCollection = null; 
					if (defaultAssetTemplate.getMetadataCollection() != null) {
						// A deep clone is taken so assets sharing one template never share one
						// metadata collection; editing one asset would otherwise change all of
						// them.
						clonedCollection = MetadataUtils.
								createDeepClone(defaultAssetTemplate.getMetadataCollection());
					} else if (asset.getMetadata() != null) {
						clonedCollection = MetadataUtils.
								createDeepClone(asset.getMetadata());
					}
					// This may set null when both the template and the asset have no metadata.
					asset.setMetadata(clonedCollection);
				}
				
				if (asset.getSecurityPolicies() == null || asset.
						getSecurityPolicies().length == 0) {
					asset.setSecurityPolicies(defaultAssetTemplate.
							getSecurityPolicies());
				}
				
				setMimeTypes(importAsset, defaultAssetTemplate.getMimeTypeToFilename());
			}
		}
	}

    /**
     * Applies mime types from the given file name map to the master and rendition content.
     */
    private static void setMimeTypes(ImportAsset importAsset, Map<String, String> mimeTypesMap) throws BaseTeamsException {
        if (importAsset != null && importAsset.getAsset() != null && importAsset.getAsset().getMasterContentInfo() != null) {
            ContentInfo masterContentInfo = importAsset.getAsset().getMasterContentInfo();
            setMimeTypes(masterContentInfo, mimeTypesMap);

            if (importAsset.getAsset().getRenditionContent() != null) {
                RenditionContentInfo renditionContentInfo = importAsset.getAsset().getRenditionContent();
                setMimeTypes(renditionContentInfo.getMacResourceContent(), mimeTypesMap);
                setMimeTypes(renditionContentInfo.getPdfPreviewContent(), mimeTypesMap);
                setMimeTypes(renditionContentInfo.getPreviewContent(), mimeTypesMap);
                setMimeTypes(renditionContentInfo.getThumbnailContent(), mimeTypesMap);
            }
        }
    }

    /**
     * Sets the mime type mapped to the content's file name, if there is one.
     */
    private static void setMimeTypes(ContentInfo contentInfo, Map<String, String> mimeTypesMap) throws BaseTeamsException {
        if (mimeTypesMap != null && contentInfo != null && contentInfo.getContentPath() != null) {
            String assetFileName = null;
            try {
                // A failure to extract the name is only logged; the lookup then runs with a null
                // key and normally finds no mime type.
                assetFileName = getImportAssetFileName(contentInfo.getContentPath());
            } catch (BaseTeamsException ie) {
                log.error(ie);
            }
            String mimeType = mimeTypesMap.get(assetFileName);
            // Blank mapped values are ignored so an empty entry in the map never clears an
            // existing mime type.
            if (mimeType != null && mimeType.trim().length() > 0) {
                contentInfo.setMimeType(mimeType);
            }
        }
    }

    /**
     * Returns the part of the path after the last backslash.
     *
     * @param importAssetContentPath Fully qualified file path
     * @return The filename minus the path, or null if the path is empty.
     * @throws BaseTeamsException If the file name cannot be extracted from the path.
     */
    private static String getImportAssetFileName (String importAssetContentPath) throws BaseTeamsException {
        String importFileName = null;
        if (importAssetContentPath != null && importAssetContentPath.trim().length() > 0) {
            try {
                // Only the backslash is treated as a separator, so a path using forward slashes is
                // returned whole, for example "C:\\in\\a.jpg" gives "a.jpg" but "/in/a.jpg" stays
                // "/in/a.jpg". Without any backslash lastIndexOf returns -1 and the whole path is
                // kept.
                importFileName = importAssetContentPath.substring(importAssetContentPath.lastIndexOf("\\")+1, importAssetContentPath.length());
            } catch (IndexOutOfBoundsException ioe) {
                log.error("Index Out of Bounds Exception ", ioe);
                throw new BaseTeamsException("error.parsing.file.name", "Error parsing file name", ioe);
            }
        }
        return importFileName;
    }

	/**
	 * Helper method used to resolve a file path that might contain a fully qualified
	 * or relative reference.
	 * 
	 * @param filePath A path to resolve.
	 * @param rootDir The root dir for relative ref'd files.
	 * @return File A file corresponding to the filepath.
	 * @throws BaseTeamsException If the file specified by the path cannot
	 * be found.
	 */
	private static File resolvePath(String filePath, File rootDir, String assetReferenceId)
			throws BaseTeamsException {
		
		log.debug("Resolving file path for path " + filePath + " and root dir "
				+ rootDir);
		// Check if the file path is fully qualified
		File f = new File(FilenameConflictUtils.validateFilenameForPathTraversal(filePath));
		if (!f.exists()) {
			if (rootDir != null) {
              // Since the filepath is relative to the root dir
              // and we apply validation to the filepath, it is necessary to
              // also verify that adding the filename to the root dir does not
              // cause it to move elsewhere on the server (data traversal)
              f = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(rootDir),
                  			FilenameConflictUtils.validateFilenameForPathTraversal(filePath));
              FilenameConflictUtils.verifyFilePathForDataTraversal(f.getAbsolutePath());
			}
			
			// When rootDir is null only the path as given is tried, so relative paths then fail
			// here.
			if (!f.exists()) {
				throw new BaseTeamsException("message.error.import.file-not-found",
					"Cannot find file specified for import for asset with " +
						"local reference " + assetReferenceId + ": " + filePath);
			}
		}
		
		return f;
	}

	/**
	 * Performs transformations on the assets that will cause their content files
	 * to be copied to working directory.
	 * 
	 * @param jobWrapper A job wrapper containing the asset to transform, the
	 * task request and security session.
	 * @param workingDir The working dir to use for transformations.
	 * @throws BaseTeamsException If the transformation fails for any asset.
	 */	
	public static void transformAssets(ImportJobWrapper jobWrapper,
			File workingDir) throws BaseTeamsException {
		log.trace(">>transformAssets()");
		
		PerformImportTransformationsTask transformTask =
				new PerformImportTransformationsTask();
		transformTask.setWorkingDir(workingDir);
		
		boolean debug = log.isDebugEnabled();
		
		Iterator<ImportAssetWrapper> assets = jobWrapper.getAllAssetList().iterator();
		while (assets.hasNext()) {
			AssetEntity asset = assets.next().getAssetEntity();
			
			// Assets with neither proxy content nor any content info are skipped because there is
			// nothing to copy into the working directory.
			if (asset.getImportProxyContentPath() == null &&
					asset.getAsset().getAssetContentInfo() == null) {
				if (debug) {
					log.debug("Skipping transformation of asset " +
							getAssetIdDebugString(asset) + " because it has no content");
				}
				continue;
			}
			
			if (debug) {
				log.debug("Transforming asset " + getAssetIdDebugString(asset));
			}
			
			transformTask.setAssetEntity(asset);
			// One task instance is reused for all assets; its asset entity is replaced before each
			// run, so the runs happen one after another.
			TaskResult result = transformTask.execute(
					jobWrapper.getRequest(), jobWrapper.getSession());
			
			// The first failed asset stops the loop, and assets after it are not transformed.
			if (!result.isResultSuccessful()) {
				throw new BaseTeamsException(
					"message.error.import.transformation-failed",
						"Transformation failed for asset with local " +
							"reference " + getAssetIdDebugString(asset));
			}
		}
		
		log.trace("<<transformAssets()");
	}
	
	/**
	 * Returns an ID string showing the asset id and the local reference id
	 * (useful for debugging).
	 */
	protected static String getAssetIdDebugString(AssetEntity asset) {
		StringBuilder bldr = new StringBuilder(100);
		
		bldr.append(asset.getAsset().getAssetId().asString())
			.append(" (").append(asset.getImportLocalReferenceId())
			.append(')');
		
		return bldr.toString();
	}
	
	/**
	 * Initializes assets in preparation for saving.
	 * @param importAssetList The list of assets to import.
	 * @param jobWrapper A job wrapper containing a task request and session.
	 */
	public static void initializeAssets(List<ImportAsset> importAssetList,
			ImportJobWrapper jobWrapper) throws BaseTeamsException {
		log.trace(">>initializeAssets()");
		File rootDir;										
		try{
			rootDir = new File(FilenameConflictUtils.
					verifyFilePathForDataTraversal(jobWrapper.getImportJob()
							.getRootContentDirectory()));
		} catch (BaseTeamsException e) {
			log.error(" Provided path is invadlid ");
			throw new BaseTeamsException(
					"Invalid file path. It has data traversal issue.",
					"The given file path (" + jobWrapper.getImportJob().getRootContentDirectory() +
					") is invalid. Data traversal characters are in it.");
		}
		// First initialize each asset.  Validate ids, resolve file paths
		Iterator<ImportAsset> impAssets = importAssetList.iterator();
		while (impAssets.hasNext() ) {
			ImportAsset impAsset = impAssets.next();
			initAssetEntity(impAsset, rootDir, jobWrapper);
		}		
		
		// Validate any user supplied vocab terms, if necessary
		validateUserVocabTerms(jobWrapper);
				
		// Validate model ids and security policies, initialize core fields and ids
		if (!jobWrapper.getNewAssetList().isEmpty()) {
			initializeAndValidateNewAssets(jobWrapper);
		}
				
		// Handle any check in assets
		if (!jobWrapper.getCheckinAssetList().isEmpty()) {
			initializeAndValidateCheckinAssets(jobWrapper);
		}
		
		log.trace("<<initializeAssets()");
	}
	
	
	
	/**
	 * Validates user-supplied vocab terms.
	 */
	private static void validateUserVocabTerms(ImportJobWrapper jobWrapper)
			throws BaseTeamsException {
		log.trace(">>validateUserVocabTerms()");
		
		if (!jobWrapper.getUserVocabTermIds().isEmpty()) {
			RetrieveTermsByIdTask retrieveTermTask = new
				RetrieveTermsByIdTask(jobWrapper.getUserVocabTermIds());
			List<Term> termList = retrieveTermTask.execute(
					jobWrapper.getRequest(), jobWrapper.getSession()).getResultObject();
			
			// An empty result means none of the requested ids exist, so all of them are reported
			// as failed.
			if (termList == null || termList.isEmpty()) {
				BaseTeamsException bte = new BaseTeamsException(
						"message.error.import.invalid-vocab-term-id",
						"One or more vocab term ids is not valid");
				bte.setFailedUnitIdCol(jobWrapper.getUserVocabTermIds());
				throw bte;								
			} else if (termList.size() != jobWrapper.getUserVocabTermIds().size()) {
				// Find out which ids we didn't get
				HashSet<TeamsNumberIdentifier> retrievedIdSet = new
						HashSet<TeamsNumberIdentifier>(termList.size());
				Iterator<Term> terms = termList.iterator();
				while (terms.hasNext()) {
					retrievedIdSet.add(terms.next().getTermId());
				}
				
				// This removes the found ids from the job's own set, so after this call the set
				// holds only ids that were not found.
				jobWrapper.getUserVocabTermIds().removeAll(retrievedIdSet);
				
				// A non-empty set here means some requested ids were not found, which is reported
				// as an error; when no ids remain missing only a warning is logged and the import
				// continues.
				if (!jobWrapper.getUserVocabTermIds().isEmpty()) {
					BaseTeamsException bte = new BaseTeamsException(
							"message.error.import.invalid-vocab-term-id",
							"One or more vocab term ids is not valid");
					bte.setFailedUnitIdCol(jobWrapper.getUserVocabTermIds());
					throw bte;					
				} else {
					log.warn("Unexpected number of results returned for term retrieval");
				}
			}
		}
		
		log.trace("<<validateUserVocabTerms()");
	}
	
	/**
	 * Loads the given assets for check-in.
	 * @param coAssetIds The ids of the checked-out assets.
	 * @return The loaded asset entities.
	 * @throws BaseTeamsException If one or more assets cannot be loaded.
	 */
	private static AssetEntity[] retrieveCheckedOutAssets(AssetIdentifier[]
	                                coAssetIds, ImportJobWrapper jobWrapper)
			throws BaseTeamsException {
		
		TaskRequest request = jobWrapper.getRequest();
		SecuritySession session = jobWrapper.getSession(); 
		return loadAssetsWithData(coAssetIds, request, session);	
	}
	
	public static AssetEntity[] loadAssetsWithData(AssetIdentifier[]
	                                coAssetIds, TaskRequest request, 
	                                SecuritySession session)
	throws BaseTeamsException {
		
		// Metadata, multilingual values, policies, terms and destination links are all loaded
		// because check-in merges each of them into the new version.
		AssetDataLoadRequest dataRequest = new AssetDataLoadRequest();
		dataRequest.setLoadMetadata(true);
		dataRequest.setLoadMultilingualFieldValues(true);
		dataRequest.setLoadSecurityPolicies(true);
		dataRequest.setLoadVocabularyTerms(true);
		dataRequest.setLoadMetadataByModel(true);
        dataRequest.setLoadDestinationLinks(true);
		
		RetrieveAssetsAndDataTask retrTask = new RetrieveAssetsAndDataTask(coAssetIds, dataRequest);
		TaskResult result = retrTask.execute(request, session);
		
		// A single failed load rejects the whole request and every requested id is marked as
		// failed.
		if (!result.isResultSuccessful()) {
			log.error("Unable to load one or more assets specified for check-in");
			BaseTeamsException bte = new BaseTeamsException(
					"message.error.import.invalid-checkin-request",
					"Unable to load one or more assets specified for check-in");
			bte.setIdsOfFailedUnits(coAssetIds);
			throw bte;
		}
		
		return (AssetEntity[])result.getResultObject();
	}
	
	private static void initializeAndValidateCheckinAssets(ImportJobWrapper jobWrapper)
			throws BaseTeamsException {
		log.trace(">>initializeAndValidateCheckinAssets()");
		Connection connection = jobWrapper.getRequest().getStorageContext()
				.getJDBCConnection();
		
		AssetIdentifier[] coAssetIds = new AssetIdentifier[jobWrapper.getCheckinAssetList().size()];
		int idx = 0;
		Iterator<ImportAssetWrapper> wrapperIterator = jobWrapper.getCheckinAssetList().iterator();
		// This iterator is created before the loop below so it can remove container wrappers from
		// the check-in list itself; positions in coAssetIds and coAssets line up with it only
		// because idx advances exactly once per element, including removed ones.
		for (ImportAssetWrapper wrapper : jobWrapper.getCheckinAssetList()) {		
			coAssetIds[idx++] = wrapper.getImportAsset().getCheckinAssetId();
		}
		idx = 0;
		AssetEntity[] coAssets = retrieveCheckedOutAssets(coAssetIds, jobWrapper);
		// Lock validation runs over all loaded assets before any wrapper is processed, so one
		// asset not locked by the user stops the entire check-in.
		validateAssetlocks(coAssets, jobWrapper.getSession());
		Map<String,DatabaseTable> tablesMap =new HashMap<String,DatabaseTable>();
		while (wrapperIterator.hasNext()) {
			ImportAssetWrapper wrapper = wrapperIterator.next();
			AssetEntity ciAssetEntity = wrapper.getAssetEntity();
			Asset ciAsset = ciAssetEntity.getAsset();
			
			// Make sure the asset specified for check-in was found
			AssetEntity coAssetEntity = coAssets[idx];
			if (coAssetEntity == null) {
				throw new BaseTeamsException("message.error.import.invalid-checkin-request",
                        "Unable to load asset " + coAssetIds[idx], coAssetIds[idx]);
			}
			Asset coAsset = coAssetEntity.getAsset();
			
			if (coAsset instanceof Container) {
				log.info("initializeAndValidateCheckinAssets>> ignoring Container ["
						+coAsset.getAssetId()+"] to be checked-in....");
				// Removing the wrapper drops the container from the check-in list, so no later
				// step of the job sees it; idx is still advanced so the next wrapper pairs with
				// the next loaded asset.
				wrapperIterator.remove();
				idx++;
				continue;
			}
			
			// Validate that we have permission to check-in
			validateCheckedOutAssetPermissions(jobWrapper, coAsset);
			
			// First see if this an asset where no content exists and just a set of metadata was created
			if ("NONE".equals(coAsset.getContentType())) {
				// This is allowed, so we'll just use the existing asset object/id, replacing content,
				// metadata, etc with the new versions from the check in, but preserving the
				// asset id, version number and latest version flag.
				if (log.isInfoEnabled()) {
					StringBuilder bldr = new StringBuilder("Version 1 metadata asset found - reusing asset for check-in. Asset id=");
					bldr.append(coAsset.getAssetId()).append("; local reference=")
						.append(wrapper.getImportAsset().getLocalReferenceId());
					log.info(bldr.toString());
				}
								
				ciAsset.setVersion(coAsset.getVersion());
				ciAsset.setAssetId(coAsset.getAssetId());
				ciAsset.setLatestVersion(coAsset.isLatestVersion());
				
				// The entity id is derived from the asset id, so it has to be refreshed after
				// setAssetId above or the entity would keep the id it was built with.
				ciAssetEntity.refreshEntityId();
				// The entity version of the loaded asset is carried over because the existing row
				// is updated rather than a new one inserted.
				ciAssetEntity.setEntityVersion(coAssetEntity.getEntityVersion());
			} else {
				// This is a standard check-in, so perform the other validations
				validateAssetIsCheckedOutByCurrentUser(jobWrapper, coAsset);

				// Generate an asset id and increment the version number, force to true
				// since we REQUIRE a new version for check-in.
				ciAsset.setAssetId(AssetEntityUtil.generateAssetId(connection));
				
		        if (log.isInfoEnabled()) {
		            log.info(new StringBuilder("Generated asset id " +
		            		ciAsset.getAssetId() + " as new version of asset " +
		            		coAsset.getAssetId()));
		        }
		        
		        // With the latest version checked out, the new version is one above it, for
		        // example version 3 becomes version 4.
		        if (coAsset.isLatestVersion()) {
		        	ciAsset.setVersion(coAsset.getVersion() + 1);	
		        } else {
		        	// The checked-out asset is not the latest version, so the
		        	// new version number is based on the highest version
		        	// number of the asset
		        	log.warn("Performing a check-in on an asset that is not the latest version of the asset. The checked out asset has an id of " + coAsset.getAssetId());		        	
		        	// A stale version cannot just add one because a higher version already exists;
		        	// the highest stored version of the original asset id is used instead, for
		        	// example highest 5 gives 6 even when version 2 was checked out.
		        	int version = AssetEntityStorageManager.getInstance().
		        		getHighestVersionNumberForAsset(new AssetIdentifier(coAsset.
		        		getOriginalAssetId().asString()), jobWrapper.getRequest().getStorageContext());		       
					
		        	ciAsset.setVersion(version + 1);
		        }
		        	
		        
		        // The new version is always marked as latest, whichever branch produced its
		        // version number.
		        ciAsset.setLatestVersion(true);	
			}
						
			// Keep the checked-out asset entity on the wrapper
			wrapper.setCheckedOutAssetEntity(coAssetEntity);
			
			// Apply from old asset to new asset
			updateCoreAttributesForCheckin(ciAsset, coAsset);			
			
			// Update security policies if appropriate
			if (ciAsset.getSecurityPolicyList() !=null && !ciAsset.getSecurityPolicyList().isEmpty()) {
				log.debug("Using security policies from the input object");			
			} else if (!wrapper.isAttachContentCheckin()) {				
				ciAsset.setSecurityPolicyList(coAsset.getSecurityPolicyList());
			} else {
				log.debug("Using existing policies assigned to metadata only asset");
			}
			
			// Allow user to give name to Group
			updateCheckinAssetName(ciAsset);
			
			// Update only the user given set of fields
			mergeMetadataForCheckin(coAsset, ciAsset, jobWrapper,tablesMap);
			
			// Vocabulary terms are copied from the checked-out asset only for a normal check-in,
			// matching the policy handling above.
			if (!wrapper.isAttachContentCheckin()) {
				AssetUtil.copyVocabTerms(coAsset, ciAsset);
			}
			
			// Merge in links from the original asset that are not out of scope
			mergeLinks(jobWrapper, coAsset, ciAsset);
			idx++;
		}

		log.trace("<<initializeAndValidateCheckinAssets()");
	}
	
	/**
	 * Validates that the current user has permission to check-in assets.
	 */
	private static void validateCheckedOutAssetPermissions(ImportJobWrapper jobWrapper,
			Asset coAsset) throws BaseTeamsException {
		// Content edit permission is required even for the metadata-only branch, which reuses the
		// existing asset.
		if (!coAsset.getAccessControlDescriptor().hasPermission(
				"text.securityPolicy.permission.ContentEditPermission")) {
			String msg = new StringBuilder("User ")
				.append(jobWrapper.getSession().getLoginName())
				.append(" does not have content edit permission to for asset ")
				.append(coAsset.getAssetId())
				.append(" - checkin not allowed").toString();
			
			log.error(msg);
			
			throw new BaseTeamsException("message.error.import." +
					"permission-denied-for-checkin", msg, coAsset.getAssetId());
		}
	}

	/**
	 * If the name is available in the asset, it is kept, else the
	 * filename of the master content is used. If that is unavailable
	 * either (if it is of type group) it is set to "NOT SPECIFIED".
	 * @param ciAsset
	 */
	private static void updateCheckinAssetName(Asset ciAsset) {

		// A name already set is kept, even an empty one.
		if(ciAsset.getName()==null){
			
			if(ciAsset.getAssetContentInfo()!=null && ciAsset.getAssetContentInfo().getMasterContent()!=null){
				
				ContentInfo master = ciAsset.getAssetContentInfo().getMasterContent();
				ciAsset.setName(master.getName());
			}
			else if(ciAsset.getName()==null){
			
				ciAsset.setName("NOT SPECIFIED");
			}
		}
	}

	private static void validateAssetIsCheckedOutByCurrentUser(ImportJobWrapper
			jobWrapper, Asset coAsset) throws BaseTeamsException {
		// An asset that is not checked out is rejected before the lock owner is compared, so a
		// null lock user is never dereferenced here.
		if (!coAsset.isCheckedOut()) {
			String msg = new StringBuilder("Asset ")
				.append(coAsset.getAssetId())
				.append(" is not checked out: check-in not allowed.")
				.toString();
			
			log.error(msg);
			
			throw new BaseTeamsException("message.error.import." +
					"asset-not-checked-out", msg, coAsset.getAssetId());
		} else if (!coAsset.getContentLockStateUserId().equalsId(jobWrapper
				.getSession().getUserId())) {
			String msg = new StringBuilder("Asset ")
				.append(coAsset.getAssetId())
				.append(" is checked out by another user: check-in not allowed.")
				.append(" The asset is checked out by the user with id ")
				.append(coAsset.getContentLockStateUserId()).toString();
			
			log.error(msg);
			
			throw new BaseTeamsException("message.error.import." +
					"asset-checked-out-by-another-user", msg, coAsset.getAssetId());
		}
	}

	/**
	 * Used to merge links from the check out asset for the check in
	 * request.
	 */
	private static void mergeLinks(ImportJobWrapper jobWrapper,
			Asset coAsset,
			Asset ciAsset) throws BaseTeamsException {
		log.trace(">>mergeLinks()");
		
		boolean debug = log.isDebugEnabled();
		
		if (debug) {
			log.debug("Merging links from " + coAsset.getAssetId() +
			    " to " + ciAsset.getAssetId());
		}
		
		// Only links whose source is the checked-out asset are merged; links pointing to it are
		// not copied.
		if (coAsset.getLinks() != null) {
			LinkCollection coLinks = coAsset.getLinks();
			
			// Filter out links of certain types
			Link[] links = coLinks.getAllLinksFromSource();
			if (links != null && links.length > 0) {
				ArrayList<Link> linkList = new ArrayList<Link>(links.length);
				
				// Filter out non-copyable links
				Set<TeamsIdentifier> doNotCopySet = jobWrapper
					.getNonCopyableCheckinLinkTypeIds();
				for (int i = 0; i < links.length; i++) {
					// Link types listed as non-copyable for check-in are dropped from the new
					// version.
					if (!doNotCopySet.contains(links[i].getLinkTypeId())) {
						linkList.add(links[i]);
					} else if (debug) {
						log.debug("Filtered out a link " + links[i].toString());
					}
				}				
				
				if (!linkList.isEmpty()) {
					// Copy the links, creating the check-in link collection if needed
					LinkCollection ciLinkCol = ciAsset.getLinks();
					if (ciLinkCol == null) {
						ciLinkCol = new LinkCollection(ciAsset.getAssetId());
						ciAsset.setLinks(ciLinkCol);
					}
				
					Link[] ciLinks = ciLinkCol.getAllLinksFromSource();

					if (ciLinks == null || ciLinks.length == 0) {
						// Check-in asset does not have any links, so just copy all
						Iterator<Link> linkIter = linkList.iterator();
						while (linkIter.hasNext()) {
							Link link = linkIter.next();
							// Each copy gets the check-in asset as its source; destination, type,
							// follow-latest flag and sequence come from the original.
							Link linkCopy = new Link(ciLinkCol.getSourceId(),
									link.getLinkDestinationId(), link.getLinkTypeId());
							linkCopy.setFollowLatestVersionOfDestination(link.
									getFollowLatestVersionOfDestination());
							linkCopy.setSequence(link.getSequence());
							ciLinkCol.addLink(linkCopy);
						}
					} else {
						// Check-in asset has some links, so we have to iterate and only
						// copy links that are not already present
						Iterator<Link> linkIter = linkList.iterator();
						while (linkIter.hasNext()) {
							Link l = linkIter.next();
							
							boolean foundLink = false;
							// ciLinks is taken before any copies are added, so duplicates within
							// the checked-out list itself are not detected against each other.
							for (int i = 0; i < ciLinks.length; i++) {
								// A link counts as a duplicate when both type and destination
								// match; sequence and follow-latest flag are not compared, and the
								// input's own link wins.
								if (l.getLinkTypeId().equals(ciLinks[i].getLinkTypeId()) &&
									l.getLinkDestinationId().equals(ciLinks[i].getLinkDestinationId())) {
									foundLink = true;
									
									if (debug) {
										log.debug("Found duplicate link: " + l.toString());
									}
									
									break;
								}
							}
							
							if (!foundLink) {
								Link linkCopy = new Link(ciLinkCol.getSourceId(),
										l.getLinkDestinationId(), l.getLinkTypeId());
								linkCopy.setFollowLatestVersionOfDestination(l
									.getFollowLatestVersionOfDestination());
								linkCopy.setSequence(l.getSequence());
								ciLinkCol.addLink(linkCopy);
							}
						}
					}
				}
			}
		}
		
		log.trace("<<mergeLinks()");
	}

	/**
	 * Core attribute copying for the check in process.
	 */
	private static void updateCoreAttributesForCheckin(Asset checkInAsset,
			Asset checkedOutAsset) {
		checkInAsset.setOriginalAssetId(checkedOutAsset.getOriginalAssetId());		
		checkInAsset.setMetadataModelId(checkedOutAsset.getMetadataModelId());
		checkInAsset.setLegacyModelId(checkedOutAsset.getLegacyModelId());		
	}

	/**
	 * Merges the metadata supplied with the check-in asset into the
	 * editable metadata of the checked-out asset and sets the result on
	 * the check-in asset.
	 */
	private static void mergeMetadataForCheckin(Asset coAsset, Asset ciAsset, ImportJobWrapper jobWrapper, Map<String,DatabaseTable> tablesMap) {
		log.info(">>mergeMetadataForCheckin ");
		
		// The checked-out asset's metadata is edited in place and then becomes the check-in
		// asset's metadata, so the loaded checked-out object no longer holds its full original
		// collection after this method.
		MetadataCollection destMeta =coAsset.getMetadata();
		// View-mapped and external fields are removed first so values that cannot be written are
		// not carried into the new version.
		removeViewOnlyFieldsFromCollection(destMeta, jobWrapper, tablesMap);
		MetadataUtils.removeFieldsWithNullValuesFromCollection(destMeta);
		
		AssetUtil.removeCoreAssetMetadataFields(destMeta);
		
		MetadataCollection srcMeta =ciAsset.getMetadata();       
		// Only merge if metadata is available in the check-in asset
		if(srcMeta!=null){
			// Fields supplied with the check-in override those of the checked-out asset; when none
			// are supplied the trimmed existing metadata is used as is.
			MetadataUtils.mergeMetadataCollections(destMeta, srcMeta, true);         
		}
		ciAsset.setMetadata(destMeta);
	}	

	/**
	 * Validation and initialization specific to new assets.
	 */
	private static void initializeAndValidateNewAssets(ImportJobWrapper jobWrapper)
			throws BaseTeamsException {
		log.trace(">>initializeAndValidateNewAssets()");
		Connection connection = jobWrapper.getRequest().getStorageContext()
			.getJDBCConnection();
		boolean debug = log.isDebugEnabled();
		Iterator<ImportAssetWrapper> entities = jobWrapper.getNewAssetList().iterator();
		while (entities.hasNext()) {
			ImportAssetWrapper wrapper = entities.next();
			AssetEntity entity = wrapper.getAssetEntity();
			Asset asset = entity.getAsset();
			
			// Every new asset gets a generated id here, replacing anything supplied, and starts at
			// version 1 below.
			AssetIdentifier assetId = AssetEntityUtil.generateAssetId(connection);
			asset.setAssetId(assetId);
            if (debug) {
                log.debug("Generated asset id " + assetId + 
                    " for local reference " + wrapper.getImportAsset().getLocalReferenceId());
            }			
            
			// Handle asset profile import - we merge missing asset data
			if (wrapper.getImportAsset().getMetadataProfileId() != null  &&
			    jobWrapper.getImportJob().getMergeImportTemplateData()) {
				mergeProfileData(jobWrapper, wrapper, wrapper
					.getImportAsset().getMetadataProfileId());
			} 
			
            // Validate the model id and set the asset name
            validateModel(jobWrapper, wrapper, asset);            
            
			// Validate the supplied security policies or apply the default policy
            if (asset.getSecurityPolicyList() != null && !asset.
            		getSecurityPolicyList().isEmpty()) {
            	validatePolicyListForNewAsset(jobWrapper, asset
            		.getSecurityPolicyList(), wrapper.getImportAsset()
            		.getMetadataProfileId());
            } else {
                log.debug("Set default security policy");            	
            	// Apply the default security policy
            	String policyIdStr = SystemStorageManager.getInstance()
            		.querySystemParameters("SECURITY", "DEFAULT_ASSET_POLICY",
            			jobWrapper.getRequest().
            			getStorageContext(), jobWrapper.getSession());            	
            	SecurityPolicy sp = new SecurityPolicy();
            	sp.setId(new TeamsNumberIdentifier(Long
            			.valueOf(policyIdStr)));
            	asset.addSecurityPolicy(sp);
            }
            
			asset.setVersion(1);              
		}
		
		log.trace("<<initializeAndValidateNewAssets()");
	}
	
    private static void validateModel(ImportJobWrapper jobWrapper, ImportAssetWrapper wrapper, Asset asset)
    		throws BaseTeamsException {
    	if (asset.getMetadataModelId() == null) {
    		// A legacy model id of 0 means none was given, so the system default model is used.
    		if (asset.getLegacyModelId() == 0) {
    		    // No model id set, so use default
    		    log.debug("Setting default model id");
    			TeamsIdentifier defaultModelId = new TeamsIdentifier(SystemSettingTaskHelper.
    				getSystemSetting("IMPORT",
    				"SERVER", "DEFAULT_MODEL_ID", "ELDANEX.MODEL.DEFAULT")); 			
    			asset.setMetadataModelId(defaultModelId);
    		} else {            			
    			// A non-zero legacy id must be present in the job's legacy map or the asset is
    			// rejected.
    			TeamsIdentifier modelId = jobWrapper.getLegacyModelIdMap().get(
    					asset.getLegacyModelId());
    			if (modelId == null) {
    				throw new BaseTeamsException("message.error.import.invalid-request",
    						"Asset with local reference " + wrapper.getImportAsset()
    						.getLocalReferenceId() + " has an invalid legacy " +
    						"model id set: " + asset.getLegacyModelId());
    			} else {
    				asset.setMetadataModelId(modelId);
    			}
    		}
    	} else {
    		// Validate the user-supplied model id
    		if (!jobWrapper.getModelIdSet().contains(asset.getMetadataModelId())) {
    			throw new BaseTeamsException("message.error.import.invalid-request",
    					"Asset with local reference " + wrapper.getImportAsset()
    					.getLocalReferenceId() + " has an model id set: " + asset
    					.getMetadataModelId());
    		}
    	}
    	
        if (asset.getAssetContentInfo() != null && asset
        		.getAssetContentInfo().getMasterContent() != null) {
        	// master content exists, extract name and use it to set the
        	// asset name, if the asset name does not already exist and it wasn't specified in the request
        
        	ContentInfo master = asset.getAssetContentInfo().getMasterContent();
        		if (asset.getName() == null) {
        			// Use the asset name metadata field value if one was specified

        			MetadataField assetName = asset.getMetadata() != null ? (MetadataField) asset.getMetadata().
        			findElementById(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME)
        			: null;
        			if (assetName == null) {
        				log.debug("Metadata Field ELDANEX.FIELD.ASSET NAME was not specified,"
        						+ "setting filename as asset name");
        				asset.setName(master.getName());
        			} else if (assetName.getValue() != null && assetName.getValue().getStringValue() == null
        					|| assetName.getValue() == null) {
        				log.debug("Metadata Field ELDANEX.FIELD.ASSET NAME value is empty,"
        						+ "setting filename as asset name");
        				assetName.setValue(master.getName());

        				asset.setName(master.getName());
        			} else {
        				log.debug("setting the asset name to the value specified "
        						+ "for Metadata Field ELDANEX.FIELD.ASSET NAME");
        				asset.setName(assetName.getValue().getValue().toString());
        			}

        		}
        } else {
        	
        	
        	if (asset.getName() == null) {

        		MetadataField assetName = asset.getMetadata() != null ? (MetadataField) asset.getMetadata().
        		findElementById(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME)
        		: null;
        		if (assetName == null) {
        			asset.setName("NOT SPECIFIED");
        		} else if (assetName.getValue().getValue().toString().isEmpty()) {

        			assetName.setValue("NOT SPECIFIED");
        			asset.setName("NOT SPECIFIED");
        		} else {
        			asset.setName(assetName.getValue().getValue().toString());
        		}
        	}
        	
        }
    }
	
	
	/**
	 * Fills in data inherited from an asset profile on the import
	 * asset object.
	 */
	private static void mergeProfileData(ImportJobWrapper jobWrapper,
			ImportAssetWrapper wrapper, TeamsIdentifier metadataProfileId)
			throws BaseTeamsException {
		log.trace(">>mergeProfileData()");
		
		Asset profileAsset = jobWrapper.retrieveMetadataProfile(metadataProfileId);
		Asset asset = wrapper.getAssetEntity().getAsset();
		
		if (log.isDebugEnabled()) {
			log.debug("Merge profile data from " + metadataProfileId + " into asset "
			    + asset.getAssetId());
		}
		
		// Profile data is copied onto the asset, and the model id is taken from the profile only
		// when the asset still has none.
		AssetUtil.copyAssetData( profileAsset, asset);
		if (asset.getMetadataModelId() == null) {
			asset.setMetadataModelId(profileAsset.getMetadataModelId());
		}
		log.trace("<<mergeProfileData()");
	}
	
	/**
	 * Ensures that the policies assigned to the asset are either assigned
	 * to the metadata profile or assignable by the user.
	 */
	private static void validatePolicyListForNewAsset(ImportJobWrapper jobWrapper,
				List<SecurityPolicy> policyList, TeamsIdentifier metadataProfileId)
			throws BaseTeamsException {
		Set<TeamsIdentifier> assignableSet = jobWrapper
			.getAssignableSecurityPolicyIdSet();
		
		HashSet<TeamsIdentifier> templatePolicySet = new HashSet<TeamsIdentifier>();
		
		// Collect the policies assigned to the profile, if any
		if (metadataProfileId != null) {
			Asset profileAsset = jobWrapper.retrieveMetadataProfile(metadataProfileId);
			List<SecurityPolicy> profileSecurityPolicies = profileAsset.getSecurityPolicyList();
			if (profileSecurityPolicies != null && !profileSecurityPolicies.isEmpty()) {
				for (SecurityPolicy profilePolicy : profileSecurityPolicies) {
					templatePolicySet.add(profilePolicy.getId());
				}
			}
		}
		
		// Now check the user supplied policy set
		Iterator<SecurityPolicy> userPolicies= policyList.iterator();
		while (userPolicies.hasNext()) {
			SecurityPolicy sp = userPolicies.next();
			// Each supplied policy must be assigned to the profile or assignable by the user; the
			// first one that is neither rejects the asset.
			if (!templatePolicySet.contains(sp.getId()) && !assignableSet.contains(sp.getId())) {				
				throw new BaseTeamsException("message.error.import.invalid-sec-policy-id", 
					"User " + jobWrapper.getSession().getLoginName() +
					" does not have permission to assign security policy " +
					sp.getId() + " or the policy id is not valid");
			}
		}
	}
	
	/**
	 * Validates that user-supplied metadata corresponds to valid metadata
	 * fields.
	 */
	private static void validateUserMetadata(ImportJobWrapper jobWrapper,
			MetadataCollection metadata) throws BaseTeamsException {
		Map<TeamsIdentifier, MetadataField> idToFieldMap = jobWrapper.
				getIdToFieldMap();
		
		MetadataField[] fields = metadata.getAllMetadataFields();
		for (int i = 0; i < fields.length; i++) {
			// Only top-level fields returned by getAllMetadataFields are checked against the job's
			// field map.
			if (!idToFieldMap.containsKey(fields[i].getId())) {
				throw new BaseTeamsException(
					"message.error.import.invalid-meta-field-id",
					"Invalid metadata field id specified for import: " +
					fields[i].getId());
			}
		}
	}

	/**
	 * Initializes the asset entity.
	 */
	private static void initAssetEntity(ImportAsset impAsset, File rootDir,
			ImportJobWrapper jobWrapper) throws BaseTeamsException {
		log.trace(">>initAssetEntity()");
		
		// Content is initialized before the entity is built so resolved files and kinds are
		// already on the asset.
		initAssetContent(impAsset, rootDir, jobWrapper);
		
		Asset asset = impAsset.getAsset();
		AssetEntity entity = new AssetEntity(asset);
		
		// Resolve file paths for text and proxy content
		if (impAsset.getTextContentFilePath() != null) {
			File f = resolvePath(impAsset.getTextContentFilePath(),
					rootDir, impAsset.getLocalReferenceId());
			if (log.isDebugEnabled()) {
				log.debug("Found text content file: " +	f.getAbsolutePath());
			}
			entity.setImportTextContentPath(f.getAbsolutePath());
		}
		
		if (impAsset.getProxyContentFilePath() != null) {
			File f = resolvePath(impAsset.getProxyContentFilePath(),
					rootDir, impAsset.getLocalReferenceId());
			if (log.isDebugEnabled()) {
				log.debug("Found proxy content file: " + f.getAbsolutePath());
			}
			entity.setImportProxyContentPath(f.getAbsolutePath());
			
			if (impAsset.getProxyContentMimeType() != null &&
					!"unspecified".equals(impAsset.getProxyContentMimeType())) {
				validateMimeType(jobWrapper, impAsset.getProxyContentMimeType(), 
						impAsset.getLocalReferenceId());
			} else {
				// Guess the mime type
				String proxyMimeType = 
					ContentUtils.getMimeTypeByFileExtension(f.getName(),
							jobWrapper.getRequest());
				
				if (proxyMimeType == null) {
					throw new BaseTeamsException("message.error.import." +
							"invalid-proxy-config", "The mime type of the proxy " +
							"file could not be determined. A mime type should be " +
							"specified when supplying a proxy content file. " +
							"The asset with reference " + impAsset.getLocalReferenceId() + 
							" failed proxy validation.");
				}
				
				impAsset.setProxyContentMimeType(proxyMimeType);
			}
			
			entity.setImportProxyContentMimeType(impAsset.getProxyContentMimeType());
		}

		// User metadata is validated only when a non-empty collection is present.
		if (asset.getMetadata() != null && !asset.getMetadata().isEmpty()) {
			validateUserMetadata(jobWrapper, asset.getMetadata());
		}
		
		
		// Set the content file paths on the asset
		if (impAsset.getProxyContentFilePath() != null) {
			File proxyFile = resolvePath(impAsset.getProxyContentFilePath(),
					rootDir, impAsset.getLocalReferenceId());
			entity.setImportProxyContentPath(proxyFile.getAbsolutePath());
		}
		
		if (impAsset.getTextContentFilePath() != null) {
			File textFile = resolvePath(impAsset.getTextContentFilePath(),
					rootDir, impAsset.getLocalReferenceId());
			entity.setImportTextContentPath(textFile.getAbsolutePath());
		}
		
		// Set request for storing
		if (impAsset.getContentDataRequest() != null) {
			entity.setContentDataRequest(impAsset.getContentDataRequest());		
		} else {
			entity.setContentDataRequest(jobWrapper.getImportJob().getDefaultContentDataRequest());
		}
			
		// Set the import local reference id
		entity.setImportLocalReferenceId(impAsset.getLocalReferenceId());
				
		ImportAssetWrapper wrapper = new ImportAssetWrapper(impAsset, entity);
		
		// Add to the appropriate asset ref map
		if (impAsset.isNewVersionForCheckin()) {
			jobWrapper.addCheckinAsset(wrapper);
		} else {
			jobWrapper.addNewAsset(wrapper);
		}
		
		// Perform core initialization
		initializeCoreAttributes(asset, jobWrapper);

		// Track user supplied vocab terms so that they can be validated
		if (asset.getVocabTermList() != null && !asset.getVocabTermList().isEmpty()) {
			Iterator<Term> terms = asset.getVocabTermList().iterator();
			while (terms.hasNext()) {
				jobWrapper.addUserVocabTermId(terms.next().getTermId());
			}
		}
		
		log.trace("<<initAssetEntity()");
	}
	
	/**
	 * Initializes fields used by the system during import (dates, locks,
	 * states).
	 */
	private static void initializeCoreAttributes(Asset asset,
			ImportJobWrapper jobWrapper) {
		Date now = new Date();
		UserIdentifier userId = jobWrapper.getSession().getUserId();
		
		// Imported assets start with both asset and content locked by the importing user, with the
		// same timestamp for every date field.
		asset.setAssetState("LOCKED");
		asset.setContentState("LOCKED");
		asset.setCreatorId(jobWrapper.getSession().getUserId());
		asset.setDateImported(now);
		asset.setAssetLockStateUserId(userId);
		asset.setAssetLockStateLastUpdateDate(now);
		asset.setContentLockStateUserId(userId);
		asset.setContentLockStateLastUpdateDate(now);
		
		// A missing content type becomes "NONE", which check-in later uses to detect metadata-only
		// assets.
		if (asset.getContentType() == null) {
			asset.setContentType("NONE");
		}
	}

	/**
	 * Initializes asset content information and resolves file paths
	 * for all content.
	 */
	private static void initAssetContent(ImportAsset impAsset, File rootDir,
			ImportJobWrapper jobWrapper) throws BaseTeamsException {
		Asset asset = impAsset.getAsset();
		ContentDataRequest assetRequest = impAsset.getContentDataRequest();
		String assetReferenceId = impAsset.getLocalReferenceId();
		ContentDataRequest defaultContentRequest = jobWrapper.getImportJob()
				.getDefaultContentDataRequest(); 
		AssetContentInfo assetContentInfo = asset.getAssetContentInfo();
		if (assetContentInfo != null) {
			ContentInfo master = assetContentInfo.getMasterContent();
			if (master != null) {
			    initContentInfo(jobWrapper, rootDir, master, assetRequest, defaultContentRequest,
						assetReferenceId);
			    master.setContentKind("MASTER");
			    // Set mime type to application/octet-stream if not specified
			    if (master.getMimeType() == null || "unspecified".equals(master.getMimeType())) {
	                    String mimeType = null;
	                    if(mimeType == null){
	                    	mimeType = "application/octet-stream";
	                    }
	                    master.setMimeType(mimeType);
			    }
			}
			if (assetContentInfo.getSupportingContentList() != null &&
					!assetContentInfo.getSupportingContentList().isEmpty()) {
				// Supporting files require a master file; the asset is rejected otherwise.
				if (master == null) {
					throw new BaseTeamsException("message.error.import.invalid-request",
							"Invalid request for asset with local reference " +
							assetReferenceId + ": cannot specify supporting/subfiles " +
							"without specifying a master file");
				}
				
				Iterator<ContentInfo> subs = assetContentInfo.getSupportingContentList()
						.iterator();
				while (subs.hasNext()) {
					ContentInfo sub = subs.next();
					initContentInfo(jobWrapper, rootDir, sub, assetRequest, 
							defaultContentRequest,assetReferenceId);
					sub.setContentKind("SUPPORTING");
				}
			}
		}
		
		RenditionContentInfo rendInfo = asset.getRenditionContent();
		if (rendInfo != null) {
			if (rendInfo.getThumbnailContent() != null) {
				initContentInfo(jobWrapper, rootDir, rendInfo.getThumbnailContent(),
					assetRequest, defaultContentRequest, assetReferenceId);
				rendInfo.getThumbnailContent().setContentKind("THUMBNAIL");
			}
			
			if (rendInfo.getPreviewContent() != null) {
				initContentInfo(jobWrapper, rootDir, rendInfo.getPreviewContent(),
					assetRequest, defaultContentRequest, assetReferenceId);	
				rendInfo.getPreviewContent().setContentKind("PREVIEW");
			}
			
			if (rendInfo.getPdfPreviewContent() != null) {
				initContentInfo(jobWrapper, rootDir, rendInfo.getPdfPreviewContent(),
					assetRequest, defaultContentRequest, assetReferenceId);
				rendInfo.getPdfPreviewContent().setContentKind("PDFRENDITION");
			}
			
			if (rendInfo.getMacResourceContent() != null) {
				initContentInfo(jobWrapper, rootDir, rendInfo.getMacResourceContent(),
						assetRequest, defaultContentRequest, assetReferenceId);
				rendInfo.getMacResourceContent().setContentKind("RENDITION");
			}
		}
	}
	
	/**
	 * Initializes content info.
	 */
	private static void initContentInfo(ImportJobWrapper jobWrapper, File rootDir, 
			ContentInfo contentInfo, ContentDataRequest assetRequest, 
			ContentDataRequest defaultRequest, String assetReferenceId) throws BaseTeamsException {
		File contentFile = contentInfo.getFile();
		// The file is checked for traversal before its existence is tested, including when it is
		// null.
		FilenameConflictUtils.verifyFilePathForDataTraversal(contentFile);
		// If there is a file specified, it must be able to be found.  If no
		// file is specified, there MUST be a content path that we can resolve
		if (contentFile == null || !contentFile.exists()) {
			if (contentInfo.getContentPath() == null) {
				StringBuilder msg = new StringBuilder();
				msg.append("Invalid file reference for asset with reference ");
				msg.append(assetReferenceId);
				msg.append(" - file path ");
				if (contentFile != null) {
					msg.append(contentFile.getAbsolutePath());
				} else {
					msg.append(" is not specified.");
				}
				
				String message = msg.toString();
				log.warn(message);
				throw new BaseTeamsException("message.error.import.invalid-request", message);
			}
				
			contentFile = resolvePath(contentInfo.getContentPath(), rootDir,
					assetReferenceId);
			contentInfo.setFile(contentFile);
		}
			
		// If there is a mime type set, verify it is legal
		if (contentInfo.getMimeType() != null && !"unspecified"
				.equals(contentInfo.getMimeType())) {
			validateMimeType(jobWrapper, contentInfo.getMimeType(), assetReferenceId);
		} else {
			// Guess the mime type
			contentInfo.setMimeType(
					ContentUtils.getMimeTypeByFileExtension(contentInfo.getFile().getName(), jobWrapper.getRequest()));
		}
			
		// If no name is set for the content, set it to the file name
		if (contentInfo.getName() == null || contentInfo.getName().length() ==0) {
			contentInfo.setName(contentFile.getName());
		}
			
		// Set up the content manager id for the content info - priority order:
		// 1 - content manager id specified at the content level
		// 2 - content manager id specified at the asset import (content request) level
		// 3 - content manager id specified for the whole import job
		// 4 - import system setting, defaulting to ELDANEX.CONTENT.FILESYSTEM.
		if (contentInfo.getContentManagerId() == null) {
			if (assetRequest != null && assetRequest.getContentManagerId() != null) {
				contentInfo.setContentManagerId(assetRequest.getContentManagerId());
			} else if (defaultRequest != null && defaultRequest.getContentManagerId() != null) {
				contentInfo.setContentManagerId(defaultRequest.getContentManagerId());
			} else {
                // Import specific parameter to set the default content manager id
                TeamsIdentifier defaultContentManagerId = new TeamsIdentifier(
                		SystemSettingTaskHelper.getSystemSetting("IMPORT", "SERVER",
                                "DEFAULT_CONTENT_MANAGER_ID", "ELDANEX.CONTENT.FILESYSTEM"));
				
				contentInfo.setContentManagerId(defaultContentManagerId);
			}
		}
		
		// Set up storage attributes for the content.  Priority order:
		// 1 - attributes set at the content info level
		// 2 - attributes set at the content request (asset) level
		// 3 - attributes set at the default content request (import job) level
		// 4 - Null, leave it alone!
		if (contentInfo.getStorageAttributesMap() == null) {
			if (assetRequest != null && assetRequest.getStorageAttributesMap() != null) {
				contentInfo.setStorageAttributesMap(assetRequest.getStorageAttributesMap());
			}  else if (defaultRequest != null && defaultRequest.getStorageAttributesMap() != null) {
				contentInfo.setStorageAttributesMap(defaultRequest.getStorageAttributesMap());
			}
		}											
	}
	
	/**
	 * Verifies that the mime type is one of the mime types known to
	 * the import job.
	 */
	private static void validateMimeType(ImportJobWrapper jobWrapper,
			String mimeType, String assetReferenceId) throws BaseTeamsException {
		// The mime type must be known to the job's mime type list; the check is by name.
		if (jobWrapper.getMimeTypes().getMimeTypeByName(mimeType) == null) {
			throw new BaseTeamsException("message.error.import.invalid.mime",
					"Invalid mime type specified: " + mimeType + " for local reference " + 
					assetReferenceId + ". Mime type= " + mimeType);			
		}
	}

	/**
	 * Returns the collection of links that we need to create after
	 * importing the assets.  Also substitutes the generated asset ids
	 * for the local reference ids on both the source and destination
	 * ends of the links.
	 */
	public static Collection<Link> collectAndPrepareLinksForSaving(
			ImportJobWrapper jobWrapper) {
		log.trace(">>collectAndPrepareLinksForSaving()");
		Map<String, AssetIdentifier> idMap = jobWrapper.getLocalReferenceIdToAssetIdMap();
		boolean debug = log.isDebugEnabled();
		
		List<ImportAssetWrapper> assets = jobWrapper.getAllAssetList();
		List<AssetEntity> assetList = new ArrayList<AssetEntity>();
		for(ImportAssetWrapper wrp: assets) {
			assetList.add(wrp.getAssetEntity());
		}
		
		ArrayList<Link> linkList = new ArrayList<Link>();	
		for (AssetEntity entity: assetList) {
			Asset asset = entity.getAsset();			
			if (asset.getLinks() != null && !asset.getLinks().isEmpty()) {
				if (debug) {
					log.debug("Collecting links for asset " + asset.getAssetId() + 
							" with local ref " + entity.getImportLocalReferenceId());
				}
				LinkCollection lc = asset.getLinks();
				// The link collection source is rewritten to the generated asset id before the
				// links are collected.
				lc.setSourceId(asset.getAssetId());
				Link[] srcLinks = lc.getAllLinksFromSource();
				if (srcLinks != null) {
					for (int i = 0; i < srcLinks.length; i++) {
					    LinkIdentifier linkId = srcLinks[i].getLinkId();
					    linkId.setSourceId(asset.getAssetId());
						// Destinations are looked up by local reference id; destinations not found
						// in the job are kept as given, so they must already be real asset ids.
						AssetIdentifier destId = idMap.get(linkId.getDestinationId().asString());
						if (destId != null) { 
                            if (debug) {
                                log.debug("Found matching dest asset " + 
                                    destId.asString() + " for local ref " + 	
                                    linkId.getDestinationId().asString());
                            }
							linkId.setDestinationId(destId);
						} else {
                            if (debug) {
                                log.debug("No matching local dest asset found for id " + 
                                    linkId.getDestinationId().asString());
                            }
						}
						linkList.add(srcLinks[i]);
					}
				}

				Link[] destLinks = lc.getAllLinksToSource();
				if (destLinks != null) {
					for (int i = 0; i < destLinks.length; i++) {
						LinkIdentifier linkId = destLinks[i].getLinkId();
						linkId.setDestinationId(asset.getAssetId());
						
						// Translate the other end of the link to the new
						// import asset id
						AssetIdentifier srcId = idMap.get(linkId.getSourceId().asString());
						if (srcId != null) {
                            if (debug) {
                                log.debug("Found matching src asset " + 
                                    srcId.asString() + " for local ref " +
                                    linkId.getSourceId().asString());
                            }
							linkId.setSourceId(srcId);
						} else {
							if (debug) {
	                              log.debug("No matching local source asset found for id " + 
	                                linkId.getSourceId().asString());
							}
							
							jobWrapper.addAdditionalSourceAssetIdOfLink(
									new AssetIdentifier(linkId.getSourceId().asString()));
						}
						
						linkList.add(destLinks[i]);
					}
				}			
			}
		}
		
		log.trace("<<collectAndPrepareLinksForSaving()");
		
		return linkList;
	}
	
	/**
	 * Returns the working directory of the given import job, creating a
	 * managed directory for it if none exists yet.
	 */
	public static File createImportWorkingDirectory(TaskRequest request, SecuritySession session, long jobId)
			throws BaseTeamsException {
		RetrieveManagedDirectoryByJobIdTask task = 
				new RetrieveManagedDirectoryByJobIdTask(jobId);
		ManagedDirectory workingDirectory = task.execute(request, session).getResultObject();
		
		// An existing directory for the job is reused, so repeated calls give the same path.
		if (workingDirectory == null) {
			CreateManagedDirectoryTask createWorkingDirectoryTask = new 
				CreateManagedDirectoryTask("IMPORT_WORKING_AREA");
			createWorkingDirectoryTask.setDirectoryName(String.valueOf(jobId));
			createWorkingDirectoryTask.setJobId(jobId);
			// The expiry is now plus the cleanup threshold in minutes, 120 by default, for example
			// created at 10:00 it expires at 12:00.
			int ageThreshold = SystemSettingTaskHelper.getIntSystemSetting(
			    "APPLICATION",
			    "CONTENT_SHARE",
			    "CLEANUP_FILE_AGE_THRESHOLD", 120);
			Calendar expirationTime = Calendar.getInstance();
			expirationTime.add(Calendar.MINUTE, ageThreshold);
			createWorkingDirectoryTask.setExpiry(expirationTime);
			workingDirectory = createWorkingDirectoryTask.execute(request, session).getResultObject();
		}
		
		// Verify that the working dir path does not lead outside
		// of the managed dir area
		File workingDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDirectory.getFullyQualifiedPath()));
		
		return workingDir;
	}

	/**
	 * Sends out an event ending the import process.
	 */
	public static void sendImportCompletedEvent(AssetImportResult importResult,
            int numSuccessfulAssets, int numFailedAssets, ImportJob importJob,
            SecuritySession session) throws BaseTeamsException {
		TeamsIdentifier jobId = importJob.getImportJobId();
        // Six slots are allocated; the last stays null when serialization fails, since that
        // failure is only logged.
        NameValue[] attrValues = new NameValue[6];
        assert (numFailedAssets >= 0) : (
            "Unexpected failure number: " + numFailedAssets
        );
                
        attrValues[0] = new NameValue("Success Count",
            numSuccessfulAssets);
        attrValues[1] = new NameValue("Fail Count",
                numFailedAssets);
        // The total is success plus failure, for example 8 and 2 give 10; percentage is always
        // reported as 100 because the job has ended.
        attrValues[2] = new NameValue("Total Count",
            numSuccessfulAssets + numFailedAssets);
        attrValues[3] = new NameValue("Percentage Complete",
                100);
        // The job id must be a numeric string, otherwise NumberFormatException is raised.
        attrValues[4] = new NameValue("JobId", new Long(importJob.
            getImportJobId().asString()).longValue());
        
        try {
        	byte[] resultBytes = ObjectSerializationUtils.serializeObject(importResult);
        	// The serialized result is Base64 encoded so binary data can travel as a string
        	// attribute.
        	byte[] b64 = Base64.encodeBase64(resultBytes);
        	String resultXml = new String(b64);
        	attrValues[5] = new NameValue("Result XML", resultXml);
        } catch (IOException e) {
        	log.warn("Unable to serialize the export result: " + e, e);
        }
        
        Event event = new Event(EventConstants.EventContextType.INFO,
            5, EventConstants.
            IMPORT_JOB_FINISHED_EVENT_ID, attrValues);
        event.setObjectType("JOB");
        event.setObjectId(jobId.asString());
        event.setObjectName("Import " + jobId.asString());
        event.setMessage("Ending import job");

        EventPublisher.sendTeamsEvent(event, false, session);		        
	}	
	
	/**
	 * Removes fields that come from an external data source or are mapped
	 * to a view from the collection, including nested collections.
	 * 
	 * @param collection
	 *            The metadata collection to process.
	 */
	public static void removeViewOnlyFieldsFromCollection(
	    MetadataCollection collection, ImportJobWrapper jobWrapper, Map<String,DatabaseTable> tablesMap) {

		if (log.isTraceEnabled()) {
			log.trace(">>removViewOnlyFieldsFromCollection()");
		}

		boolean debug = log.isDebugEnabled();
		
		if (debug) {
		    log.debug("Processing collection " + collection.getId());
		}
		
		// The element array is taken before removal, so removing fields during the loop does not
		// skip elements.
		MetadataElement[] elements = collection.getMetadataElements();

		for (int i = 0; i < elements.length; i++) {
			MetadataElement element = elements[i];
			if (element.isContainer()) {
				if (debug) {
				    log.debug("Is a container :" + element.getId());
				}
				
				// Nested collections are processed recursively with the same table cache.
				removeViewOnlyFieldsFromCollection((MetadataCollection) element, jobWrapper, tablesMap);
			} else {
				MetadataField field = (MetadataField) element;
				if (isEitherExternalDataSourceOrViewMapped(field, jobWrapper.getRequest(), jobWrapper.getSession(), tablesMap)) {
					collection.removeMetadataElement(field);
					if (debug) {
					    log.debug("Removed removViewOnlyFieldsFromCollection field " + field.getId());
					}
				}
			}
		} // end of for loop.

		if (log.isTraceEnabled()) {
			log.trace("<<removeNonEditableFieldsFromCollection()");
		}

	}

	/**
	 * Returns true if either the external datasource of the field is set or
	 * its table is mapped to a VIEW.
	 * 
	 * @param field
	 * @param request
	 * @param session
	 * @param tablesMap cache of tables by name, populated if empty
	 * @return
	 */
	public static Boolean isEitherExternalDataSourceOrViewMapped(MetadataField field, TaskRequest request,
			SecuritySession session, Map<String, DatabaseTable> tablesMap) {

		boolean isEitherExternalDataSourceOrViewMapped = false;
		// A field with an external data source is excluded without needing the table list.
		if (field.getExternalDatasourceId() != null) {
			return true;
		}
		// now check the tablesMap, If not already  populated,populate.
		if (tablesMap == null || tablesMap.isEmpty()) {
			
			try {
				
				List<DatabaseTable> tables = (List<DatabaseTable>) new RetrieveAllPotentialMetadataTablesTask()
						.execute(request, session).getResultObject();
				for (DatabaseTable table : tables) {
					tablesMap.put(table.getTableName(), table);
				}
			} catch (Exception e) {
				log.error("Checking whether field <" + field.getId() + "> mapped to VIEW is skipped as ");
				log.error(e);
			}
		}
		// now check in tablesMap
		DatabaseTable mappedTable = tablesMap.get(field.getTableName());
		// Only fields whose table is a view count; unknown tables count as editable.
		if (mappedTable != null && mappedTable.isView()) {
			return true;
		}
		return isEitherExternalDataSourceOrViewMapped;
	}
	
	/** 
     * Utility method to ensure that the assets are locked by a 
     * specific user.
	 * 
	 * @param assetEntities
	 * @param session
	 * @throws BaseTeamsException
	 */
	private static void validateAssetlocks(AssetEntity[] assetEntities, SecuritySession session)
	throws BaseTeamsException {
		
		log.trace(">>validateAssetLocks");
		if (assetEntities != null) {
			for (AssetEntity assetEntity: assetEntities) {				
				Asset asset = assetEntity.getAsset();
				// Null entries and assets are skipped here; a missing asset is reported later by
				// the check-in loop.
				if (asset != null) {
					if (!AssetEntityUtil.isAssetLockedByUser(assetEntity, session)) {
						StringBuilder buf = new StringBuilder("Operation requires " +
								"asset to be locked by the given user.")
								.append(" Asset ").append(assetEntity.getEntityId())
								.append(" is not locked by the given user.");
						throw new BaseTeamsException("ComponentMsg131119",
								buf.toString(), assetEntity.getAsset().getAssetId());
					}
				}
			}
		}
		
		log.trace("<<validateAssetLocks");
	}

	/**
	 * Saves what an import transformation produced for the assets: the metadata for a METADATA
	 * transformer, the content and renditions for an ASSET_CONTENT transformer, else the renditions
	 * and the metadata.
	 */
	public static void saveAsset(List<AssetEntity> assetEntities, String transformerType, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>saveAsset()");
		if (TransformerConstants.TRANSFORMER_TYPE.METADATA.getStringValue().equalsIgnoreCase(transformerType)) {
			saveAssetMetadata(assetEntities, request, session);
		} else if (TransformerConstants.TRANSFORMER_TYPE.ASSET_CONTENT.getStringValue().equalsIgnoreCase(transformerType)) {
			saveAssetContent(assetEntities, request, session);
			saveAssetRenditions(assetEntities, request, session);
		} else {
			saveAssetRenditions(assetEntities, request, session);
			saveAssetMetadata(assetEntities, request, session);
		}
		log.trace("<<saveAsset()");
	}

	/**
	 * Saves the thumbnail, preview and Mac resource content of the assets that have any.
	 */
	public static void saveAssetRenditions(List<AssetEntity> assetEntities, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		List<AssetEntity> assetsWithRenditions = new ArrayList<AssetEntity>();
		for (AssetEntity assetEntity : assetEntities) {
			RenditionContentInfo rendInfo = assetEntity.getAsset().getRenditionContent();
			if (rendInfo != null && (rendInfo.getThumbnailContent() != null || rendInfo.getPreviewContent() != null
					|| rendInfo.getMacResourceContent() != null)) {
				assetsWithRenditions.add(assetEntity);
			}
		}
		if (!assetsWithRenditions.isEmpty()) {
			SaveRenditionContentInfoTask saveContentTask = new SaveRenditionContentInfoTask(assetsWithRenditions);
			saveContentTask.setUpdateAssetEntities(false);
			saveContentTask.setUpdateMetadataFlag(false);
			TaskResult saveRes = saveContentTask.execute(request, session);
			if (!saveRes.isResultSuccessful()) {
				throw new BaseTeamsException("message.error.content.store-content-failed", "Rendition save failed");
			}
		}
	}

	/** Saves the master content of the assets that have any. */
	private static void saveAssetContent(List<AssetEntity> assetEntities, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		List<AssetEntity> assetsWithContent = new ArrayList<AssetEntity>();
		for (AssetEntity assetEntity : assetEntities) {
			Asset asset = assetEntity.getAsset();
			if (asset.getAssetContentInfo() != null && asset.getAssetContentInfo().getMasterContent() != null) {
				assetsWithContent.add(assetEntity);
			}
		}
		if (!assetsWithContent.isEmpty()) {
			SaveAssetContentInfoTask saveContentTask = new SaveAssetContentInfoTask(assetsWithContent);
			saveContentTask.setUpdateAssetEntities(false);
			saveContentTask.setUpdateMetadataFlag(false);
			TaskResult saveRes = saveContentTask.execute(request, session);
			if (!saveRes.isResultSuccessful()) {
				throw new BaseTeamsException("message.error.content.store-content-failed", "Content save failed");
			}
		}
	}

	/** Saves the metadata of the assets that have fields, with events suppressed on a copy of the request. */
	private static void saveAssetMetadata(List<AssetEntity> assetEntities, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		List<AssetEntity> assetsWithMeta = new ArrayList<AssetEntity>();
		for (AssetEntity assetEntity : assetEntities) {
			Asset asset = assetEntity.getAsset();
			if (asset.getMetadata() != null && asset.getMetadata().containsFields()) {
				assetsWithMeta.add(assetEntity);
			}
		}
		if (!assetsWithMeta.isEmpty()) {
			TaskRequest requestCopy = (TaskRequest) request.clone();
			requestCopy.setEventSendingSuppressed(true);
			SaveIndividualAssetMetadataTask metaTask = new SaveIndividualAssetMetadataTask(assetsWithMeta);
			metaTask.setUpdateMetadataFlag(false);
			metaTask.setUpdateAssetEntities(false);
			TaskResult saveRes = metaTask.execute(requestCopy, session);
			if (!saveRes.isResultSuccessful()) {
				throw new BaseTeamsException("message.error.asset.cannot-save-metadata", "Metadata assignment failed");
			}
		}
	}
}

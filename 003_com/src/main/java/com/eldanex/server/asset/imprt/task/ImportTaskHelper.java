/*
 * Provides the static steps of an asset import job. It fills template defaults into incoming
 * assets, finds and checks their content files, and turns each ImportAsset into an AssetEntity
 * wrapped in an ImportAssetWrapper. initializeAssets puts each wrapper on the job wrapper's
 * new-asset or check-in list, then validates those lists and gives each asset its id, version,
 * model, name and policies. transformAssets, collectAndPrepareLinksForSaving and
 * sendImportCompletedEvent then work on those wrappers. The shared state is the ImportJobWrapper
 * passed to every step: its asset lists, its collected vocabulary term ids and its extra link
 * source ids grow as the steps run, and link rewriting reads the asset ids that initializeAssets
 * set.
 */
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
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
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
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.util.ContentUtils;
import com.eldanex.server.manageddirectory.task.CreateManagedDirectoryTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;
import com.eldanex.server.security.entity.SystemStorageManager;
import com.eldanex.server.vocabulary.task.RetrieveTermsByIdTask;
import com.eldanex.vocabulary.Term;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds only static methods, and the private constructor stops anyone creating an instance. Each
 * job's state lives in the ImportJobWrapper that callers pass in. The two default identifiers are
 * read from preferences once, when the class loads, so changing a preference later has no effect
 * until the class loads again.
 */
public class ImportTaskHelper {
    private static final Log log = LogFactory.getLog(ImportTaskHelper.class);

	/**
	 * Identifier of default asset model to use for imports if none was supplied or specified 
	 */
	static private final TeamsIdentifier DEFAULT_MODEL_ID = new TeamsIdentifier(Preferences.getPreference("IMPORT", "SERVER", "DEFAULT_MODEL_ID", "ELDANEX.MODEL.DEFAULT"));
	/**
	 * Identifier of default content manager to use for imports if none was supplied
	 */
	static private final TeamsIdentifier DEFAULT_CONTENT_MANAGER_ID = new TeamsIdentifier(Preferences.getPreference("IMPORT", "SERVER", "DEFAULT_CONTENT_MANAGER_ID", "ELDANEX.CONTENT.FILESYSTEM"));
	
	/**
	 * Constructor made private so that users of this helper class will be prevented
	 * from instantiating an object. 
	 */
	private ImportTaskHelper()
	{}
	
    /*-----------------------------------------------------------------------
                        Populate default metadata objects
     -----------------------------------------------------------------------*/
	public static void initializeMetadata(List<ImportAsset> importAssetList, AssetTemplate defaultAssetTemplate) throws BaseTeamsException
	{
		// With a null template the list is left exactly as it came in. Otherwise each asset takes
		// template values only for the parts it lacks, so values the importer supplied always win
		// over the template.
		if(defaultAssetTemplate != null) {
			for (ImportAsset importAsset : importAssetList) {
				//Populate default metadata
				Asset asset = importAsset.getAsset();
	
				// A null term list and an empty term list count the same way: either one takes the
				// template's category list.
				if(asset.getVocabTermList() == null || asset.getVocabTermList().size() == 0) {
					asset.setVocabTermList(defaultAssetTemplate.getCategories());
				}
			
				// Only a null model id is replaced. A model id that was supplied is kept here and
				// checked later by validateModel.
				if(asset.getMetadataModelId() == null) {
					asset.setMetadataModelId(defaultAssetTemplate.getMetadataModelId());
				}
				// The template metadata replaces the asset's metadata when the asset has none or
				// when it contains no fields; the collection is deep-cloned so assets never
				// share one template instance.
				if(asset.getMetadata() == null || !asset.getMetadata().containsFields())
				{
					// If the template has no metadata collection, the fallback deep-clones the
					// asset's own collection, which has no fields. When the template and the asset
					// both have none, the asset's metadata is set to null.
					MetadataCollection clonedCollection = null;
					if(defaultAssetTemplate.getMetadataCollection() != null)
					{
						clonedCollection = (MetadataCollection)MetadataUtils.createDeepClone(defaultAssetTemplate.getMetadataCollection());
					}
					else if(asset.getMetadata() != null)
					{
						clonedCollection = (MetadataCollection)MetadataUtils.createDeepClone(asset.getMetadata());
					}
					asset.setMetadata(clonedCollection);
				}
				// The policies are held as an array here. A null array and a zero-length array
				// both take the template's policies.
				if(asset.getSecurityPolicies() == null || asset.getSecurityPolicies().length == 0) {
					asset.setSecurityPolicies(defaultAssetTemplate.getSecurityPolicies());
				}
				
				// Mime types are matched by bare file name against the template's map. This runs
				// for every asset in the list, whether or not its metadata was replaced above.
				setMimeTypes(importAsset, defaultAssetTemplate.getMimeTypeToFilename());
			}
 		}
	}
	
	/**
	 * Nothing happens unless the asset has master content info. Rendition parts are handled only
	 * after the master, and each of the four renditions may be null, because the ContentInfo
	 * overload skips null entries.
	 */
	private static void setMimeTypes(ImportAsset importAsset, Map<String,String> filesToMimeType) throws BaseTeamsException
	{
		if(importAsset != null && importAsset.getAsset() != null && importAsset.getAsset().getMasterContentInfo()!=null)
		{
			ContentInfo masterContentInfo = importAsset.getAsset().getMasterContentInfo();
			// The same map lookup is applied to the master file and to each rendition file, so
			// each part gets its own mime type from its own name.
			setMimeTypes(masterContentInfo,filesToMimeType);
			if(importAsset.getAsset().getRenditionContent() != null)
			{
				RenditionContentInfo renditionContentInfo = importAsset.getAsset().getRenditionContent();
				setMimeTypes(renditionContentInfo.getMacResourceContent(),filesToMimeType);
				setMimeTypes(renditionContentInfo.getPdfPreviewContent(),filesToMimeType);
				setMimeTypes(renditionContentInfo.getPreviewContent(),filesToMimeType);
				setMimeTypes(renditionContentInfo.getThumbnailContent(),filesToMimeType);
			}
		}
	}
	
	/**
	 * A content part with no path, or a null map, is left unchanged. The map key is the part of
	 * the content path after the last backslash, not the full path.
	 */
	private static void setMimeTypes(ContentInfo contentInfo, Map<String,String> filesToMimeType) throws BaseTeamsException
	{ 
		if(filesToMimeType != null && contentInfo != null && contentInfo.getContentPath() != null)
		{
			String assetFileName = null;
			try
			{
				// A failure to parse the name is logged and not rethrown. The lookup below then
				// goes ahead with a null name, and one bad path never stops the metadata pass.
				assetFileName = getImportAssetFileName(contentInfo.getContentPath());
            }
            catch (BaseTeamsException ie)
            {
                log.error(ie);
            }
            String mimeType = filesToMimeType.get(assetFileName);
            // Mime types that are null, empty or only whitespace are ignored, so the content info
            // keeps whatever mime type it already had.
            if (mimeType != null && mimeType.trim().length() > 0)
            {
                contentInfo.setMimeType(mimeType);
			}
		}
	}
	
	/**
	 * Returns null for a null or blank path, which means callers may get null back as well as a
	 * name.
	 */
	private static String getImportAssetFileName(String importAssetContentPath) throws BaseTeamsException
	{
		String importFileName = null;
		if(importAssetContentPath != null && importAssetContentPath.trim().length() > 0)
		{
			try
            {
                // Takes the text after the last backslash. For example, "C:\in\photo.jpg" gives
                // "photo.jpg". With no backslash, lastIndexOf returns -1, so the whole string is
                // kept, and "dir/photo.jpg" stays "dir/photo.jpg" because forward slashes are not
                // split.
                importFileName = importAssetContentPath.substring(importAssetContentPath.lastIndexOf("\\") + 1, importAssetContentPath.length());
            } 
            catch(IndexOutOfBoundsException ioe)
            {
                log.error("Index Out of Bounds Exception ",ioe);
                // The catch turns an index error into the checked BaseTeamsException with key
                // "error.parsing.file.name", so callers only deal with one exception type.
                throw new BaseTeamsException("error.parsing.file.name", "Error parsing file name", ioe);
            }
		}
		return importFileName;
	}
	
	
    /**
     * Tries the path as given first, which is either absolute or relative to the process working
     * directory. Only if no file exists there is it joined under rootDir. The returned File is
     * known to exist when the method returns.
     */
    private static  File resolvePath(String filePath,File rootDir,String assetReferenceId) throws BaseTeamsException
    {
        log.debug("Resolving file path for path " + filePath + " and root dir " + rootDir);
        // The raw path goes through the FilenameConflictUtils path-traversal validation before any
        // File is built from it. Whatever that call throws propagates to the caller unchanged.
        File f = new File(FilenameConflictUtils.validateFilenameForPathTraversal(filePath));
        if (!f.exists())
        {
            if (rootDir != null)
            {
				// This method checks path trasversal
                f = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(rootDir),
                												FilenameConflictUtils.validateFilenameForPathTraversal(filePath));
                // The joined absolute path is checked again after combining, because the root and
                // the name can each pass on their own and still combine into a path outside the
                // root.
                FilenameConflictUtils.verifyFilePathForDataTraversal(f.getAbsolutePath());
            }
            // When rootDir is null, f is still the first attempt, so a missing file throws here
            // with the asset's local reference in the message.
            if (!f.exists())
            {
                throw new BaseTeamsException("message.error.import.file-not-found",
                                "Cannot find file specified for import for asset with local reference " + assetReferenceId + ": " + filePath);
            }
        }
        return f;
    }

	/*-----------------------------------------------------------------------
                        Transform assets
	-----------------------------------------------------------------------*/
	public static void transformAssets(ImportJobWrapper jobWrapper, File workingDir) throws BaseTeamsException
	{
		// One PerformImportTransformationsTask is built and reused for every asset. Its working
		// directory is set once, and only the asset entity is swapped on each pass, so the task
		// must not be shared with another thread during this loop.
		log.trace(">>transformAssets()");
		PerformImportTransformationsTask transformTask = new PerformImportTransformationsTask();
		transformTask.setWorkingDir(workingDir);

		boolean debug = log.isDebugEnabled();
		for(Iterator<ImportAssetWrapper> assets = jobWrapper.getAllAssetList().iterator(); assets.hasNext();)
		{
			AssetEntity asset = assets.next().getAssetEntity();
			// An asset is skipped only when it has neither a proxy path nor asset content info.
			// Metadata-only assets therefore reach the next stage untransformed.
			if(asset.getImportProxyContentPath()==null && asset.getAsset().getAssetContentInfo()==null) 
			{
				if(debug)
				{
					log.debug("Skipping transformation of asset " + getAssetIdDebugString(asset) + " because it has no content");
				}
			}
			else
			{
			    if(debug)
			    {
			        log.debug("Transforming asset " + getAssetIdDebugString(asset));
			    }
				transformTask.setAssetEntity(asset);
				// The first asset whose transformation fails throws and ends the loop. Assets
				// already transformed earlier in the list keep their results, and later assets are
				// never attempted.
				if(!transformTask.execute(jobWrapper.getRequest(), jobWrapper.getSession()).isResultSuccessful())
				{
					throw new BaseTeamsException("message.error.import.transformation-failed", "Transformation failed for asset with local reference " + getAssetIdDebugString(asset));
				}
			}
		}
		log.trace("<<transformAssets()");
	}
	
	/**
	 * Returns a string that contains the asset id and local reference id of the given asset.
	 * @param asset
	 * @return
	 */
	protected static String getAssetIdDebugString(AssetEntity asset)
	{
		// Builds "id (localRef)". For example, asset id "A100" with local reference "img-7" gives
		// "A100 (img-7)". It needs the asset id to be set, so it is used after ids are assigned.
		StringBuilder bldr = new StringBuilder(100);
		bldr.append(asset.getAsset().getAssetId().asString());
		bldr.append(" (");
		bldr.append(asset.getImportLocalReferenceId());
		bldr.append(')');
		return bldr.toString();
	}

	/*-----------------------------------------------------------------------
                        Initialize (validate) assets
     -----------------------------------------------------------------------*/
	public static void initializeAssets(List<ImportAsset> importAssetList, ImportJobWrapper jobWrapper) throws BaseTeamsException
	{
		log.trace(">>initializeAssets()");
		File rootDir;
		try {
			// The root content directory is checked once for the whole job, before any asset is
			// looked at. Any failure of that check is rethrown as one exception that names the
			// configured path.
			rootDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(jobWrapper.getImportJob().getRootContentDirectory()));
			
		} catch (BaseTeamsException e) {
			log.error(" Provided path is invadlid ");
			throw (new BaseTeamsException("Invalid file path. It has data traversal issue.", "The given file path (" + jobWrapper.getImportJob().getRootContentDirectory() + ") is invalid. Data traversal characters are in it."));
		}
		
		
        // Every asset is first turned into an entity and put on the new or check-in list.
        // Vocabulary term ids are gathered from all assets in the same pass, so the term check
        // below needs only one retrieval for the whole job.
        for(Iterator<ImportAsset> impAssets = importAssetList.iterator(); impAssets.hasNext();)
        {
            ImportAsset impAsset = impAssets.next();
			
            initAssetEntity(impAsset, rootDir, jobWrapper);
        }
        // Terms are validated before any asset id is generated, so a bad term id fails the job
        // before any database id is used.
        validateUserVocabTerms(jobWrapper);
        // New assets and check-ins are validated separately. Each block runs only when its list
        // has entries, which avoids a retrieval call with an empty id array.
        if(!jobWrapper.getNewAssetList().isEmpty())
        {
            initializeAndValidateNewAssets(jobWrapper);
        }
        if(!jobWrapper.getCheckinAssetList().isEmpty())
        {
            initializeAndValidateCheckinAssets(jobWrapper);
        }
		log.trace("<<initializeAssets()");
	}
	
	
	private static void validateUserVocabTerms(ImportJobWrapper jobWrapper) throws BaseTeamsException
	{
		log.trace(">>validateUserVocabTerms()");
		// No retrieval happens when no asset named any terms.
		if(!jobWrapper.getUserVocabTermIds().isEmpty())
		{
			// Retrieves all collected term ids in one task call. The result is cast to a Term
			// list, and a null result is handled below.
			List<Term> termList = (List<Term>)new RetrieveTermsByIdTask(jobWrapper.getUserVocabTermIds()).execute(jobWrapper.getRequest(), jobWrapper.getSession()).getResultObject();
			if(termList == null || termList.isEmpty()) 
			{
				//None of the terms were found
				BaseTeamsException bte = new BaseTeamsException("message.error.import.invalid-vocab-term-id", "One or more vocab term ids is not valid");
				
				// When nothing came back, every requested id is reported as failed, because none
				// of them could be confirmed.
				bte.setFailedUnitIdCol(jobWrapper.getUserVocabTermIds());
				throw bte;
			}
			else if (termList.size() != jobWrapper.getUserVocabTermIds().size())
			{
				// Builds the set of ids that were found and removes them from the collection the
				// wrapper returned. For example, if ids {1, 2, 3} were requested and terms 1 and 2
				// came back, only {3} is left and it is reported.
				HashSet<TeamsNumberIdentifier> retrievedIdSet = new HashSet<TeamsNumberIdentifier>(termList.size());
				for(Iterator<Term> terms = termList.iterator(); terms.hasNext();)
				{
					retrievedIdSet.add(terms.next().getTermId());
				}
				jobWrapper.getUserVocabTermIds().removeAll(retrievedIdSet);
				// If removing the found ids leaves any, those ids are missing and are reported as
				// the failure list.
				if(!jobWrapper.getUserVocabTermIds().isEmpty())
				{
					BaseTeamsException bte = new BaseTeamsException("message.error.import.invalid-vocab-term-id", "One or more vocab term ids is not valid");
					bte.setFailedUnitIdCol(jobWrapper.getUserVocabTermIds());
					throw bte;
				}
                // Reached when the difference came only from duplicate results; the import logs a
                // warning here and goes on.
                log.warn("Unexpected number of results returned for term retrieval");
			}
		}
		log.trace("<<validateUserVocabTerms()");
	}

	/**
	 * Pulls the request and session out of the job wrapper and delegates to loadAssetsWithData.
	 */
	private static AssetEntity[] retrieveCheckedOutAssets(AssetIdentifier[] coAssetIds, ImportJobWrapper jobWrapper) 
		throws BaseTeamsException
	{
		TaskRequest request = jobWrapper.getRequest();
		SecuritySession session = jobWrapper.getSession();
		
		AssetEntity[] coAssets = loadAssetsWithData(coAssetIds, request, session);
		return coAssets;
	}
	
	/**
	 * Loads an array of assets using the given assetIdentifiers and returns them as AssetEntity objects.
	 * The returned assets are loaded with metadata, security policies, vocabulary terms and destination links.
	 * 
	 * @param assetIdentifiers
	 * @param request
	 * @param session
	 * @return An array of AssetEntity objects
	 * @throws BaseTeamsException if one or more of the assets could not be loaded
	 */
	public static AssetEntity[] loadAssetsWithData(AssetIdentifier[] assetIdentifiers,
													TaskRequest request, 
													SecuritySession session) 
		throws BaseTeamsException
	{
		// Asks for metadata, metadata by model, security policies, vocabulary terms and
		// destination links. Check-in needs each of these to merge into the new version.
		AssetDataLoadRequest dataRequest = new AssetDataLoadRequest();
		dataRequest.setLoadMetadata(true);
		dataRequest.setLoadSecurityPolicies(true);
		dataRequest.setLoadVocabularyTerms(true);
		dataRequest.setLoadMetadataByModel(true);
		dataRequest.setLoadDestinationLinks(true);
		RetrieveAssetsAndDataTask retrTask = new RetrieveAssetsAndDataTask(assetIdentifiers, dataRequest);
		TaskResult result = retrTask.execute(request, session);
		// A failed retrieval reports every requested id as failed, since the result does not say
		// which ones failed.
		if(!result.isResultSuccessful())
		{
			log.error("Unable to load one or more assets specified for check-in");
			BaseTeamsException bte = new BaseTeamsException("message.error.import.invalid-checkin-request", "Unable to load one or more assets specified for check-in");
			bte.setIdsOfFailedUnits(assetIdentifiers);
			throw bte;
		}
		// The caller reads this array by position, taking entry i as the asset for id i, and it
		// checks each entry for null.
		AssetEntity[] coAssets = (AssetEntity[])result.getResultObject();
		return coAssets;
	}
	
	
	/**
	 * Each check-in wrapper is paired with the asset it checks out. The check-in asset either
	 * reuses the existing id of a metadata-only asset or gets a new id and the next version
	 * number. It then inherits model ids, policies, metadata, categories and links from the
	 * checked-out asset.
	 */
	private static void initializeAndValidateCheckinAssets(ImportJobWrapper jobWrapper) throws BaseTeamsException
	{
		log.trace(">>initializeAndValidateCheckinAssets()");
		// This connection is only used to generate new asset ids for check-ins.
		Connection connection = jobWrapper.getRequest().getStorageContext().getJDBCConnection();
		
		//Retrieve existing assets corresponding to the checkins which are in progress. This is the set of assets being checked out.
		AssetIdentifier[] coAssetIds = new AssetIdentifier[jobWrapper.getCheckinAssetList().size()];
		int idx = 0;
		for(ImportAssetWrapper wrapper : jobWrapper.getCheckinAssetList())
		{
			// Ids are gathered in list order, so that coAssets[idx] below matches the wrapper at
			// the same position.
			coAssetIds[idx++] = wrapper.getImportAsset().getCheckinAssetId();
		}
		AssetEntity[] coAssets = retrieveCheckedOutAssets(coAssetIds, jobWrapper);
		
		
		idx = 0;
		//Iterate over the collection that was supplied as the update data for the assets being checked out 
		for(ImportAssetWrapper wrapper : jobWrapper.getCheckinAssetList())
		{
			//Grab the asset to be checked in
			AssetEntity ciAssetEntity = wrapper.getAssetEntity();
			Asset ciAsset = ciAssetEntity.getAsset();
			
			//Grab the asset that was checked out.
			AssetEntity coAssetEntity = coAssets[idx];
			// A null entry means that one id could not be loaded, and the exception names that id.
			if(coAssetEntity==null)
			{
				throw new BaseTeamsException("message.error.import.invalid-checkin-request", "Unable to load asset " + coAssetIds[idx], coAssetIds[idx]);
			}
			
			Asset coAsset = coAssetEntity.getAsset();
			
			//Check permissions
			validateCheckedOutAssetPermissions(jobWrapper, coAsset);

			
			//Determine if this is a v1 metadata only asset
			if("NONE".equals(coAsset.getContentType()))
			{
				//USe the existing asset as the actual checked in asset and set the version to match that of the original asset.
				if(log.isInfoEnabled())
				{
					// Shown only when info logging is on, so the string is not built otherwise.
					StringBuilder bldr = new StringBuilder("Version 1 metadata asset found - reusing asset for check-in. Asset id=" + coAsset.getAssetId() + "; local reference=" + wrapper.getImportAsset().getLocalReferenceId());
					log.info(bldr.toString());
				}
				// A metadata-only asset, one with content type "NONE", is reused. The check-in
				// asset takes the existing asset's id, version and latest flag instead of a new
				// id, and the entity version is copied so both point at the same stored record.
				ciAsset.setVersion(coAsset.getVersion());
				ciAsset.setAssetId(coAsset.getAssetId());	
				ciAsset.setLatestVersion(coAsset.isLatestVersion());
				// refreshEntityId is called only after setAssetId, so the entity sees the reused
				// id and not the id it was built with.
				ciAssetEntity.refreshEntityId();
				ciAssetEntity.setEntityVersion(coAssetEntity.getEntityVersion());
			}
			else
			{
				//Perform some more validation
				validateAssetIsCheckedOutByCurrentUser(jobWrapper, coAsset);
				
				//Generate a new id for the asset we are checking in.
				//Assume that we're creating a new asset so that we're not overwriting the original unless specifically told otherwise.
				ciAsset.setAssetId(AssetEntityUtil.generateAssetId(connection));
				
				if(log.isInfoEnabled())
				{
					// The new id comes from the same connection-based generator used for new
					// assets, so a check-in gets a separate id from the checked-out asset.
					log.info(new StringBuilder("Generated asset id "+ ciAsset.getAssetId() +  " as new version of asset " + coAsset.getAssetId()));
				}
				
				//The version is the version of the original asset incremented by one.
				if(coAsset.isLatestVersion())
				{
					// When the checked-out asset is the latest version, the next version is its
					// version plus one. For example, checking out version 3 produces version 4.
					ciAsset.setVersion(coAsset.getVersion()+1);
				}
				else
				{
					log.warn("Performing a check-in on an asset that is not the latest version of the asset. The checked out asset has an id of " + coAsset.getAssetId());
					//If the asset we're checking in is not already the latest version of the asset
					//then we need to grab the highest version number for the asset. This prevents
					//accidentally overwriting some other check-in asset.
					int version = AssetEntityStorageManager.getInstance().getHighestVersionNumberForAsset(new AssetIdentifier(coAsset.getOriginalAssetId().asString()), jobWrapper.getRequest().getStorageContext());
					// The highest stored version for the original asset id is used. For example,
					// checking out version 2 while version 5 exists produces version 6, not 3.
					ciAsset.setVersion(version+1);
				}
				//By default assets being brought in via CheckIn are the latest version.
				ciAsset.setLatestVersion(true);
			}
			// The checked-out entity is kept on the wrapper for later import steps.
			wrapper.setCheckedOutAssetEntity(coAssetEntity);
			// The original asset id, model id and legacy model id always come from the checked-out
			// asset. Any values supplied in the import are overwritten here.
			updateCoreAttributesForCheckin(ciAsset, coAsset);
			
			//Check security policy to see if we should use the old or new policies
			if(ciAsset.getSecurityPolicyList() != null && !ciAsset.getSecurityPolicyList().isEmpty())
			{
				// Policies supplied in the import win. A normal check-in with no policies inherits
				// the checked-out asset's list, and an attach-content check-in with none is left
				// as it is.
				log.debug("Using security policies from the input object");
			}
			else if(!wrapper.isAttachContentCheckin())
			{
                ciAsset.setSecurityPolicyList(coAsset.getSecurityPolicyList());
			}
            else
            {
                log.debug("Using existing policies assigned to metadata only asset");
            }
			
			//Make sure there is a name
			updateCheckinAssetName(ciAsset);
			
			//Merge metadata data
			mergeMetadataForCheckin(coAsset, ciAsset);
			
			//Take existing categories if not specified in import. 
			if(!wrapper.isAttachContentCheckin())
			{
			    // Categories are copied only for normal check-ins. Attach-content check-ins keep
			    // their own term list unchanged.
			    AssetUtil.copyVocabTerms(coAsset, ciAsset);
			}
			// Links are merged last, once the check-in asset has its final id, because link copies
			// take the check-in asset's id as their source.
			mergeLinks(jobWrapper, coAsset, ciAsset);
			idx++;
		}
		log.trace("<<initializeAndValidateCheckinAssets()");
	}

	private static void validateCheckedOutAssetPermissions(ImportJobWrapper jobWrapper, Asset coAsset)
			throws BaseTeamsException {
		// The permission is looked up by its resource key name in the checked-out asset's access
		// control descriptor.
		if(!coAsset.getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.ContentEditPermission"))
		{
			String msg = "User " + jobWrapper.getSession().getLoginName() + " does not have content edit permission to for asset " + coAsset.getAssetId() + " - checkin not allowed";
			log.error(msg);
			throw new BaseTeamsException("message.error.import.permission-denied-for-checkin", msg, coAsset.getAssetId());
		}
	}

	private static void updateCheckinAssetName(Asset ciAsset) {
		// The name falls back first to the master content's name and then to "NOT SPECIFIED". An
		// existing name, even an empty one, is never replaced.
		if(ciAsset.getName()==null)
		{
			if(ciAsset.getAssetContentInfo()!=null && ciAsset.getAssetContentInfo().getMasterContent()!=null)
			{
				ContentInfo master = ciAsset.getAssetContentInfo().getMasterContent();
				ciAsset.setName(master.getName());
			}
			else if(ciAsset.getName()==null)
			{
				ciAsset.setName("NOT SPECIFIED");
			}
		}
	}

	private static void validateAssetIsCheckedOutByCurrentUser(ImportJobWrapper jobWrapper, Asset coAsset)
			throws BaseTeamsException {
		// The two checks run in order: first that the asset is checked out at all, then that the
		// checked-out user id equals the session user's id. Each failure uses its own message key.
		if(!coAsset.isCheckedOut())
		{
			String msg = "Asset " + coAsset.getAssetId() + " is not checked out: check-in not allowed.";
			log.error(msg);
			throw new BaseTeamsException("message.error.import.asset-not-checked-out", msg, coAsset.getAssetId());
		}
		if(!coAsset.getContentStateUserId().equalsId(jobWrapper.getSession().getUserId()))
		{
			String msg = "Asset " + coAsset.getAssetId() +
				" is checked out by another user: check-in not allowed. " +
				"The asset is checked out by the user with id "
				+ coAsset.getContentStateUserId();
			log.error(msg);
			throw new BaseTeamsException("message.error.import.asset-checked-out-by-another-user", msg, coAsset.getAssetId());
		}
	}

    /**
     * Copies outgoing links from the checked-out asset onto the check-in asset, with the check-in
     * asset as source. Link types in the job's non-copyable set are dropped. Links whose type and
     * destination already match an existing link on the check-in asset are skipped.
     */
    private static void mergeLinks(ImportJobWrapper jobWrapper, Asset coAsset, Asset ciAsset) throws BaseTeamsException
    {
        log.trace(">>mergeLinks()");
        boolean debug = log.isDebugEnabled();
        if(debug)
        {
            log.debug("Merging links from " + coAsset.getAssetId() + " to " + ciAsset.getAssetId());
        }
        if(coAsset.getLinks()!=null)
        {
            LinkCollection coLinks = coAsset.getLinks();
            // Only links from the checked-out asset as source are read. Links pointing to it are
            // not merged here.
            Link[] links = coLinks.getAllLinksFromSource();
            if(links !=null && links.length>0)
            {
                //Drop links whose link types must not be copied on check-in.
                ArrayList<Link> linkList = new ArrayList<Link>(links.length);
                
                // The filter is the set of link type ids that the job wrapper says must not be
                // carried across a check-in.
                Set<TeamsIdentifier> doNotCopySet = jobWrapper.getNonCopyableCheckinLinkTypeIds();
                for (int i = 0; i < links.length; i++)
                {
                    if(!doNotCopySet.contains(links[i].getLinkTypeId()))
                    {
                        linkList.add(links[i]);
                    }
                    else if(debug)
                    {
                        log.debug("Filtered out a link " + links[i].toString());
                    }
                }
                
                //At this point linkList contains only valid links from the checked out asset to other assets
                if(!linkList.isEmpty())
                {
                    // A check-in asset with no link collection gets a new one, using its own id as
                    // the source id, so the copies below have a source.
                    LinkCollection ciLinkCol = ciAsset.getLinks();
                    if(ciLinkCol==null)
                    {
                        ciLinkCol = new LinkCollection(ciAsset.getAssetId());
                        ciAsset.setLinks(ciLinkCol);
                    }
                    Link[] ciLinks = ciLinkCol.getAllLinksFromSource();
                    // Duplicates are checked only against the links the check-in asset held before
                    // this merge. A link is a duplicate when both its type id and its destination
                    // id are equal.
                    if(ciLinks != null && ciLinks.length != 0)
                    {
                        for(Iterator<Link> linkIter = linkList.iterator(); linkIter.hasNext();)
                        {
                            Link l = linkIter.next();
                            boolean foundLink = false;
                            for(int i = 0; i < ciLinks.length; i++)
                            {
                                if(l.getLinkTypeId().equals(ciLinks[i].getLinkTypeId()) && (l.getLinkDestinationId().equals(ciLinks[i].getLinkDestinationId())))
                                {
                                    //Link already exists - just skip over it
                                    foundLink = true;
                                    if(debug)
                                    {
                                        log.debug("Found duplicate link: " + l.toString());    
                                    }
                                    break;
                                }
                            }
                            if(!foundLink)
                            {
                                //make a copy of the link using the new asset as the source
                                Link linkCopy = new Link(ciLinkCol.getSourceId(), l.getLinkDestinationId(), l.getLinkTypeId());
                                linkCopy.setFollowLatestVersionOfDestination(l.getFollowLatestVersionOfDestination());
                                linkCopy.setSequence(l.getSequence());
                                ciLinkCol.addLink(linkCopy);
                            }
                        }
                    }
                    else
                    {
                        // With no existing links there is nothing to compare against, so every
                        // filtered link is copied.
                        for(Iterator<Link> linkIter = linkList.iterator(); linkIter.hasNext();)
                        {
                            Link link = linkIter.next();
                            Link linkCopy = new Link(ciLinkCol.getSourceId(), link.getLinkDestinationId(), link.getLinkTypeId());
                            linkCopy.setFollowLatestVersionOfDestination(link.getFollowLatestVersionOfDestination());
                            linkCopy.setSequence(link.getSequence());
                            ciLinkCol.addLink(linkCopy);
                        }
                    }
                }
                
            }
        }
        log.trace("<<mergeLinks()");
    }

	/**
	 * Keeps the new version in the same version chain and model as the asset being checked out.
	 */
	private static void updateCoreAttributesForCheckin(Asset checkInAsset, Asset checkedOutAsset)
	{
		checkInAsset.setOriginalAssetId(checkedOutAsset.getOriginalAssetId());
		checkInAsset.setMetadataModelId(checkedOutAsset.getMetadataModelId());
		checkInAsset.setLegacyModelId(checkedOutAsset.getLegacyModelId());
	}

	private static void mergeMetadataForCheckin(Asset coAsset, Asset ciAsset)
	{
		// The checked-out asset's collection itself is the merge target, so the cleanup and merge
		// below change that object in place.
		MetadataCollection destMeta = coAsset.getMetadata();
		
		//Clean up the original asset metadata prior to merging the data.
		MetadataUtils.removeNonEditableFieldsFromCollection(destMeta);
		// Non-editable fields, fields with null values and core asset fields are stripped first,
		// so only carry-over user data remains before the merge.
		MetadataUtils.removeFieldsWithNullValuesFromCollection(destMeta);		
		AssetUtil.removeCoreAssetMetadataFields(destMeta);
		
		MetadataCollection srcMeta = ciAsset.getMetadata();
		if(srcMeta != null)
		{
			//Merge the two metadata collections.
			MetadataUtils.mergeMetadataCollections(destMeta, srcMeta, true);
		}
		// Afterwards the check-in asset and the checked-out asset hold the same collection object.
		ciAsset.setMetadata(destMeta);
	}
	
	/**
	 * 
	 * @param jobWrapper
	 * @throws BaseTeamsException
	 */
	private static void initializeAndValidateNewAssets(ImportJobWrapper jobWrapper) throws BaseTeamsException {
		// Each new asset gets a generated id and, when requested, profile data. It then gets a
		// checked model and name and its policies, and is always set to version 1.
		log.trace(">>initializeAndValidateNewAssets()");
		
		Connection connection = jobWrapper.getRequest().getStorageContext().getJDBCConnection();
		boolean debug = log.isDebugEnabled();
		//Generate an asset id for each new entry
		for(Iterator<ImportAssetWrapper> entities = jobWrapper.getNewAssetList().iterator(); entities.hasNext();)
		{
			ImportAssetWrapper wrapper = entities.next();
			AssetEntity entity = wrapper.getAssetEntity();
			Asset asset = entity.getAsset();
			// A fresh id is generated for every new asset, whatever id the import supplied.
			AssetIdentifier assetId = AssetEntityUtil.generateAssetId(connection);
			asset.setAssetId(assetId);
			if(debug)
			{
				log.debug("Generated asset id " + assetId + " for local reference " + wrapper.getImportAsset().getLocalReferenceId());
			}
			
			// Profile data is merged only when the asset names a profile and the job's merge flag
			// is on. The merge happens before model validation, so a model id from the profile is
			// validated too.
			if(wrapper.getImportAsset().getMetadataProfileId() != null && jobWrapper.getImportJob().getMergeImportTemplateData())
			{
				mergeProfileData(jobWrapper, wrapper, wrapper.getImportAsset().getMetadataProfileId());
			}
			
			validateModel(jobWrapper, wrapper, asset);
			
			if(asset.getSecurityPolicyList() == null || asset.getSecurityPolicyList().isEmpty())
			{
				//Set default asset policy
				log.debug("Set default security policy");
				// With no policies, the asset gets the system's DEFAULT_ASSET_POLICY parameter.
				// Long.valueOf throws NumberFormatException if that parameter is not numeric.
				String policyIdStr = SystemStorageManager.getInstance().querySystemParameters("SECURITY", "DEFAULT_ASSET_POLICY", jobWrapper.getRequest().getStorageContext(), jobWrapper.getSession());
				SecurityPolicy sp = new SecurityPolicy();
				sp.setId(new TeamsNumberIdentifier(Long.valueOf(policyIdStr)));
				asset.addSecurityPolicy(sp);
			}
			else
			{
				// Supplied policies must each be either assignable by this user or part of the
				// asset's profile.
				validatePolicyListForNewAsset(jobWrapper, asset.getSecurityPolicyList(), wrapper.getImportAsset().getMetadataProfileId());
			}
			
			asset.setVersion(1);
		}
		log.trace("<<initializeAndValidateNewAssets()");
	}


	/**
	 * Makes sure the asset has a model and a name. The model comes from the supplied id, from the
	 * legacy id map or from the default. The name comes from the name field, the master file name
	 * or "NOT SPECIFIED".
	 */
	private static void validateModel(ImportJobWrapper jobWrapper, ImportAssetWrapper wrapper, Asset asset)
			throws BaseTeamsException 
	{
		//Validate models
		if(asset.getMetadataModelId()==null)
		{
			//Check for legacy model id
			if(asset.getLegacyModelId() == 0)
			{
			  // A legacy model id of 0 means no legacy model, so the configured default model id
			  // is used.
			  log.debug("Setting default model id");
				//No model specified: use default
				asset.setMetadataModelId(DEFAULT_MODEL_ID);
			}
			else
			{
				// A nonzero legacy id must appear in the job's legacy map, or the asset fails with
				// its local reference and the legacy id in the message.
				TeamsIdentifier modelId = (TeamsIdentifier)jobWrapper.getLegacyModelIdMap().get(asset.getLegacyModelId());
				if(modelId==null)
				{
					throw new BaseTeamsException("message.error.import.invalid-request", "Asset with local reference " + wrapper.getImportAsset().getLocalReferenceId() + " has an invalid legacy model id set: " + asset.getLegacyModelId());
				}
				asset.setMetadataModelId(modelId);
			}
		}
		else
		{
			//Check correctness of the model id
			if(!jobWrapper.getModelIdSet().contains(asset.getMetadataModelId()))
			{
				// A supplied model id is accepted only if it is in the job's set of model ids. It
				// is not replaced by a default.
				throw new BaseTeamsException("message.error.import.invalid-request", "Asset with local reference " + wrapper.getImportAsset().getLocalReferenceId() + " has an model id set: " + asset.getMetadataModelId());
			}
		}
		
		//Populate asset name if necessary.
		//Check to see if asset name is already set, through either Asset Name element or as a metadata field ELDANEX.FIELD.ASSETNAME 
        if(asset.getAssetContentInfo() !=null && asset.getAssetContentInfo().getMasterContent()!=null)
        {
        	// With master content, the master file name becomes the fallback name. An asset that
        	// already has a name is left untouched.
        	ContentInfo master = asset.getAssetContentInfo().getMasterContent();
	        if(asset.getName()==null)
	        {	
	        	// The name field is looked up by its constant id. An asset with null metadata is
	        	// treated as having no such field.
	        	MetadataField assetName = asset.getMetadata()!=null ? (MetadataField)asset.getMetadata().findElementById(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME) : null;
				if(assetName==null) 
				{
                    log.debug("Metadata Field ELDANEX.FIELD.ASSET NAME was not specified,setting filename as asset name");
					asset.setName(master.getName());
				}	
				else if(assetName.getValue() != null && assetName.getValue().getStringValue() == null || assetName.getValue()==null)
			    {
                    // Reached when the field's value is null or its string value is null. The
                    // field and the asset name both get the master file name, so they agree.
                    log.debug("Metadata Field ELDANEX.FIELD.ASSET NAME value is empty,setting filename as asset name");
					assetName.setValue(master.getName());
					asset.setName(master.getName());
				}
				else
				{
                    log.debug("setting the asset name to the value specified for Metadata Field ELDANEX.FIELD.ASSET NAME");
					// Otherwise the field's underlying value, as text, becomes the asset name.
					asset.setName(assetName.getValue().getValue().toString());
				}
	        }
        }
        else if(asset.getName()==null)
        {
        	//The asset name has to be a default string 
        	MetadataField assetName = asset.getMetadata()!=null ? (MetadataField)asset.getMetadata().findElementById(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME) : null;
			// Without master content, the fallback is "NOT SPECIFIED". An empty string field value
			// counts as missing here, and the field is filled with the same default.
			if(assetName==null) 
			{
				asset.setName("NOT SPECIFIED");
			}	
			else if(assetName.getValue() == null || assetName.getValue().getValue() == null
					|| assetName.getValue().getValue().toString().isEmpty())
			{
				assetName.setValue("NOT SPECIFIED");
				asset.setName("NOT SPECIFIED");
			}
			else
			{
				asset.setName(assetName.getValue().getValue().toString());
			}
        }
	}


	private static void mergeProfileData(ImportJobWrapper jobWrapper,
			ImportAssetWrapper wrapper, TeamsIdentifier metadataProfileId) throws BaseTeamsException {
		// Copies the profile's data onto the asset, then fills the model id from the profile only
		// if the asset still has none.
		log.trace(">>mergeProfileData()");
		Asset profileAsset = jobWrapper.retrieveMetadataProfile(metadataProfileId);
		Asset asset = wrapper.getAssetEntity().getAsset();
		
		if(log.isDebugEnabled())
		{
			log.debug("Merge profile data from " + metadataProfileId + " into asset " + asset.getAssetId());
		}
		AssetUtil.copyAssetData(profileAsset, asset);
		if(asset.getMetadataModelId() == null)
		{
			asset.setMetadataModelId(profileAsset.getMetadataModelId());
		}
		log.trace("<<mergeProfileData()");
	}


	private static void validatePolicyListForNewAsset(ImportJobWrapper jobWrapper, List<SecurityPolicy> policyList, TeamsIdentifier metadataProfileId) throws BaseTeamsException {
		// Each policy passes if it is in the profile's policies or in the user's assignable set.
		// For example, with profile {10} and assignable {20}, policies 10 and 20 pass and 30
		// throws.
		Set<TeamsIdentifier> assignableSet = jobWrapper.getAssignableSecurityPolicyIdSet();
		Set<TeamsIdentifier> templatePolicySet = new HashSet<TeamsIdentifier>();
		
		//If there is an asset template associated with this asset, grab its security policy set
		//to see if this user can reuse the existing policy.
		if(metadataProfileId != null)
		{
			Asset profileAsset = jobWrapper.retrieveMetadataProfile(metadataProfileId);
			List<SecurityPolicy> profileSecurityPolicies = profileAsset.getSecurityPolicyList();
			if(profileSecurityPolicies != null && !profileSecurityPolicies.isEmpty())
			{
				for(SecurityPolicy profilePolicy : profileSecurityPolicies)
				{
					templatePolicySet.add(profilePolicy.getId());
				}
			}
		}
		
		for(Iterator<SecurityPolicy> userPolicies = policyList.iterator(); userPolicies.hasNext();)
		{
			SecurityPolicy sp = userPolicies.next();
			if(!templatePolicySet.contains(sp.getId()))
			{
				if(!assignableSet.contains(sp.getId()))
				{
					throw new BaseTeamsException("message.error.import.invalid-sec-policy-id", "User " + jobWrapper.getSession().getLoginName() + " does not have permission to assign security policy " + sp.getId() + " or the policy id is not valid");
				}
			}
			//If the policy was found in the template list - no need to validate it further - the user 
			//already had access via the asset template.
		}
	}


	/**
	 * Each supplied metadata field id must be a key of the job's field map. The first unknown id
	 * throws, and later fields are not checked.
	 */
	private static void validateUserMetadata(ImportJobWrapper jobWrapper, MetadataCollection metadata) throws BaseTeamsException
	{
		Map<TeamsIdentifier, MetadataField> idToFieldMap = jobWrapper.getIdToFieldMap();

		MetadataField[] fields = metadata.getAllMetadataFields();
		for(int i = 0; i < fields.length; i++)
		{
			if(!idToFieldMap.containsKey(fields[i].getId()))
			{
				throw new BaseTeamsException("message.error.import.invalid-meta-field-id", "Invalid metadata field id specified for import: " + fields[i].getId());
			}
		}
	}


	private static void initAssetEntity(ImportAsset impAsset, File rootDir, ImportJobWrapper jobWrapper) throws BaseTeamsException
	{
		// Content paths are resolved first, so a missing file fails the asset before an entity is
		// built or added to a list.
		log.trace(">>initAssetEntity()");
        
		//Retrieve all path names into the assets.
		initAssetContent(impAsset, rootDir, jobWrapper);
		
		Asset asset = impAsset.getAsset();
		
		AssetEntity entity = new AssetEntity(asset);
		
        // The text content file must exist, either as given or under the root directory, or
        // resolvePath throws. The absolute path is stored on the entity.
        if(impAsset.getTextContentFilePath() != null)
        {
        	File f = resolvePath(impAsset.getTextContentFilePath(),rootDir,impAsset.getLocalReferenceId());
        	if(log.isDebugEnabled())
			{
				log.debug("Found text content file: " + f.getAbsolutePath());
			}
        	entity.setImportTextContentPath(f.getAbsolutePath());
        }
		
		//Get proxy info
		if(impAsset.getProxyContentFilePath() != null)
		{
			// Proxy files are resolved the same way. The proxy mime type is then validated if
			// given, or derived from the file extension.
			File f = resolvePath(impAsset.getProxyContentFilePath(),rootDir,impAsset.getLocalReferenceId());
			if(log.isDebugEnabled())
			{
				log.debug("Found proxy content file: " + f.getAbsolutePath());
			}
			entity.setImportProxyContentPath(f.getAbsolutePath());
			
			//Try to determine the mime type of the proxy file
			if(impAsset.getProxyContentMimeType() != null && !"unspecified".equals(impAsset.getProxyContentMimeType()))
			{
				// A supplied proxy mime type must be known to the job's mime type list.
				// "unspecified" counts the same as none.
				validateMimeType(jobWrapper, impAsset.getProxyContentMimeType(), impAsset.getLocalReferenceId());
			}
			else
			{
			    // When no proxy mime type is given, the extension lookup must succeed, or the
			    // asset fails, because a proxy needs a known type.
			    String proxyMimeType = ContentUtils.getMimeTypeByFileExtension(f.getName(), jobWrapper.getRequest());
			    if (proxyMimeType == null)
			    {
					throw new BaseTeamsException("message.error.import.invalid-proxy-config", "The mime type of the proxy file could not be determined. A mime type should be specified when supplying a proxy content file. The asset with reference " + impAsset.getLocalReferenceId() + " failed proxy validation.");
				}
				// The derived type is written back to the import asset, so the entity setter below
				// reads the same value in both cases.
				impAsset.setProxyContentMimeType(proxyMimeType);
			}
			entity.setImportProxyContentMimeType(impAsset.getProxyContentMimeType());
		}
		
		//If we have user metadata, make sure they specified valid field ids
		if(asset.getMetadata() != null && !asset.getMetadata().isEmpty())
		{
			// Field ids are checked only when the metadata has content. Assets with no metadata
			// skip the check.
			validateUserMetadata(jobWrapper, asset.getMetadata());
		}
		
		//At this point, the asset is ready.
		if(impAsset.getProxyContentFilePath() != null)
		{
			// The proxy and text paths are resolved a second time and their absolute paths stored
			// again, after metadata validation.
			File proxyFile = resolvePath(impAsset.getProxyContentFilePath(),rootDir,impAsset.getLocalReferenceId());
			entity.setImportProxyContentPath(proxyFile.getAbsolutePath());
		}
        if(impAsset.getTextContentFilePath() != null)
        {
			File textFile = resolvePath(impAsset.getTextContentFilePath(),rootDir,impAsset.getLocalReferenceId());
			entity.setImportTextContentPath(textFile.getAbsolutePath());
        }
		
		// The asset's own content data request wins. Otherwise the job's default request is used,
		// which may also be null.
		if(impAsset.getContentDataRequest()!= null)
		{
			entity.setContentDataRequest(impAsset.getContentDataRequest());
		}
		else
		{
			entity.setContentDataRequest(jobWrapper.getImportJob().getDefaultContentDataRequest());
		}		
		
		entity.setImportLocalReferenceId(impAsset.getLocalReferenceId());
	    
		ImportAssetWrapper wrapper = new ImportAssetWrapper(impAsset,entity);
		// Assets flagged as new versions for check-in go on the check-in list, and all others go
		// on the new-asset list. initializeAssets checks the two lists separately.
		if(impAsset.isNewVersionForCheckin())
		{
			jobWrapper.addCheckinAsset(wrapper);
		}
		else
		{
			jobWrapper.addNewAsset(wrapper);
		}
		// Core attributes are set only after the wrapper is listed, but before any later step
		// reads them.
		initializeCoreAttributes(asset, jobWrapper);
		
		// Every term id named by this asset is added to the job's shared id collection for the
		// batch check in validateUserVocabTerms.
		if(asset.getVocabTermList() != null && !asset.getVocabTermList().isEmpty())
		{
			for(Iterator<Term> terms = asset.getVocabTermList().iterator(); terms.hasNext();)
			{
				jobWrapper.addUserVocabTermId(terms.next().getTermId());
			}
		}
		log.trace("<<initAssetEntity()");		
	}
	
	private static void initializeCoreAttributes(Asset asset, ImportJobWrapper jobWrapper)
	{
		// One Date is used, so the asset-state time and the import time are identical.
		Date now = new Date();
		// Both asset state and content state are LOCKED to the session user, and the creator is
		// set to the same user.
		asset.setAssetState("LOCKED");
		asset.setAssetStateUserId(jobWrapper.getSession().getUserId());
		asset.setAssetStateLastUpdateDate(now);
		//Content state is forced to LOCKED during import
		asset.setContentState("LOCKED");
		asset.setContentStateUserId(jobWrapper.getSession().getUserId());
		asset.setCreatorId(jobWrapper.getSession().getUserId());
		asset.setDateImported(now);
		
		// A missing content type becomes "NONE". The check-in step treats a checked-out asset with
		// that content type as metadata-only.
		if(asset.getContentType()==null)
			asset.setContentType("NONE");
	}
	

	/**
	 * Resolves every content part of the asset in turn: master, supporting files, then the four
	 * renditions. Each part gets a content kind after it is resolved, and a master is required
	 * before any supporting files.
	 */
	private static void initAssetContent(ImportAsset impAsset, File rootDir, ImportJobWrapper jobWrapper) throws BaseTeamsException {
		Asset asset = impAsset.getAsset();
		ContentDataRequest assetRequest = impAsset.getContentDataRequest();
		String assetReferenceId = impAsset.getLocalReferenceId();
		ContentDataRequest defaultContentRequest = jobWrapper.getImportJob().getDefaultContentDataRequest();
		AssetContentInfo assetContentInfo = asset.getAssetContentInfo(); 
		if(assetContentInfo != null)
		{
			ContentInfo master = assetContentInfo.getMasterContent();
			if(master != null)
			{
				initContentInfo(jobWrapper, rootDir, master, assetRequest, defaultContentRequest, assetReferenceId);
				// The kind is set after initContentInfo, so it applies only to content that
				// resolved and validated.
				master.setContentKind("MASTER");

				// When neither the supplied value nor the extension lookup gave the master a type,
				// or it is "unspecified", it falls back to "application/octet-stream".
				if(master.getMimeType()==null || "unspecified".equals(master.getMimeType()))
				{
					String mimeType = null;
					if(mimeType==null)
					{
						mimeType = "application/octet-stream";
					}					
					master.setMimeType(mimeType);
				}				
			}
			// Supporting files without a master make the whole asset fail, even if each supporting
			// file exists.
			if(assetContentInfo.getSupportingContentList()!=null && !assetContentInfo.getSupportingContentList().isEmpty())
			{
				if(master == null)
				{
					throw new BaseTeamsException("message.error.import.invalid-request", "Invalid request for asset with local reference " + assetReferenceId + ": cannot specify supporting/subfiles without specifying a master file");
				}
				for(Iterator<ContentInfo> subs = assetContentInfo.getSupportingContentList().iterator(); subs.hasNext();)
				{
					ContentInfo sub = subs.next();
					initContentInfo(jobWrapper, rootDir, sub, assetRequest, defaultContentRequest, assetReferenceId);
					sub.setContentKind("SUPPORTING");
				}
			}
			
		}

		// Thumbnail and preview get their own kinds, while the PDF preview and the mac resource
		// are both stored as "RENDITION".
		RenditionContentInfo rendInfo = asset.getRenditionContent();
		if(rendInfo != null)
		{
			if(rendInfo.getThumbnailContent() != null)
			{
				initContentInfo(jobWrapper, rootDir, rendInfo.getThumbnailContent(), assetRequest, defaultContentRequest, assetReferenceId);
				rendInfo.getThumbnailContent().setContentKind("THUMBNAIL");
			}
			if(rendInfo.getPreviewContent() != null)
			{
				initContentInfo(jobWrapper, rootDir, rendInfo.getPreviewContent(), assetRequest, defaultContentRequest, assetReferenceId);
				rendInfo.getPreviewContent().setContentKind("PREVIEW");
			}
			if(rendInfo.getPdfPreviewContent() != null)
			{
				initContentInfo(jobWrapper, rootDir, rendInfo.getPdfPreviewContent(), assetRequest, defaultContentRequest, assetReferenceId);
				rendInfo.getPdfPreviewContent().setContentKind("RENDITION");
			}
			if(rendInfo.getMacResourceContent() != null)
			{
				initContentInfo(jobWrapper, rootDir, rendInfo.getMacResourceContent(), assetRequest, defaultContentRequest, assetReferenceId);
				rendInfo.getMacResourceContent().setContentKind("RENDITION");
			}
		}
	}

	/**
	 * Makes sure a content part points at an existing file and has a mime type, a name, a content
	 * manager id and, when one is available, a storage attributes map.
	 */
	private static void initContentInfo(ImportJobWrapper jobWrapper, File rootDir, ContentInfo contentInfo, ContentDataRequest assetRequest, ContentDataRequest defaultRequest, String assetReferenceId) throws BaseTeamsException
	{
		File contentFile = contentInfo.getFile();
		// The File already on the content info is checked before any test of whether it exists.
		FilenameConflictUtils.verifyFilePathForDataTraversal(contentFile);
		
		// A file that is missing or absent can still be found through its content path. Only when
		// that path is also null does the asset fail, with a message naming the file or saying
		// none was given.
		if(contentFile==null || !contentFile.exists())
		{
			if(contentInfo.getContentPath()==null)
			{
                StringBuilder msg = new StringBuilder();
                msg.append("Invalid file reference for asset with reference ");
				msg.append(assetReferenceId);
				msg.append(" - file path ");
				if(contentFile != null)
				{
					msg.append(contentFile.getAbsolutePath());
				}
				else
				{
					msg.append(" is not specified.");
				}
                String message = msg.toString();
				log.warn(message);
                throw new BaseTeamsException("message.error.import.invalid-request", message);
			}
			//Try to resolve the content path against the root dir
			contentFile = resolvePath(contentInfo.getContentPath(),rootDir,assetReferenceId);
			contentInfo.setFile(contentFile);			
		}
		
		// A supplied mime type other than "unspecified" must be known to the job. Otherwise the
		// type comes from the file extension, and that lookup may return null.
		if(contentInfo.getMimeType() != null && !"unspecified".equals(contentInfo.getMimeType()))
		{
			//Validate the mime type supplied
			validateMimeType(jobWrapper, contentInfo.getMimeType(), assetReferenceId);
		}
		else
		{
			//Determine mime type from the file name
			contentInfo.setMimeType(ContentUtils.getMimeTypeByFileExtension(contentInfo.getFile().getName(), jobWrapper.getRequest()));
		}
		
		// A null or empty name becomes the file's own name.
		if(contentInfo.getName() == null || contentInfo.getName().length()==0)
		{
			//Use the filename as the name
			contentInfo.setName(contentFile.getName());
		}
		// Content manager precedence is: the content's own id, then the asset request, then the
		// job default, and finally DEFAULT_CONTENT_MANAGER_ID. So this field is never left null.
		if(contentInfo.getContentManagerId() == null)
		{
			if(assetRequest != null && assetRequest.getContentManagerId() != null)
			{
				contentInfo.setContentManagerId(assetRequest.getContentManagerId());
			}
			else if(defaultRequest != null && defaultRequest.getContentManagerId() != null)
			{
				contentInfo.setContentManagerId(defaultRequest.getContentManagerId());
			}
			else
			{
				contentInfo.setContentManagerId(DEFAULT_CONTENT_MANAGER_ID);
			}
		}
		// Storage attributes follow the same order but have no final default, so they can stay
		// null.
		if(contentInfo.getStorageAttributesMap() == null)
		{
			if(assetRequest != null && assetRequest.getStorageAttributesMap() != null)
			{
				contentInfo.setStorageAttributesMap(assetRequest.getStorageAttributesMap());
			}
			else if(defaultRequest != null && defaultRequest.getStorageAttributesMap() != null)
			{
				contentInfo.setStorageAttributesMap(defaultRequest.getStorageAttributesMap());
			}
		}
	}

    private static void validateMimeType(ImportJobWrapper jobWrapper, String mimeType, String assetReferenceId) throws BaseTeamsException
    {
        // The mime type name must be registered in the job's mime type list. There is no fallback
        // here.
        if (jobWrapper.getMimeTypes().getMimeTypeByName(mimeType) == null)
        {
            //Invalid mime type
            throw new BaseTeamsException("message.error.import.invalid.mime", "Invalid mime type specified: " + mimeType + " for local reference " + assetReferenceId + ". Mime type= " + mimeType);
        }
    }

	/*-----------------------------------------------------------------------
						Collect and populate links
    -----------------------------------------------------------------------*/	
	public static Collection<Link> collectAndPrepareLinksForSaving(ImportJobWrapper jobWrapper) {

		// Rewrites the ids of every link on every imported asset in place and returns those same
		// Link objects. Ids that match a local reference are replaced by the real asset id. For
		// example, a link to local reference "img-7" becomes a link to "A100" if img-7 was
		// imported as A100.
		log.trace(">>collectAndPrepareLinksForSaving()");
		//A map of local reference ids to real asset ids
		Map<String, AssetIdentifier> idMap = jobWrapper.getLocalReferenceIdToAssetIdMap();
		
		boolean debug = log.isDebugEnabled();
		List<ImportAssetWrapper> assets = jobWrapper.getAllAssetList();
		List<AssetEntity> assetList = new ArrayList<AssetEntity>();
		for(ImportAssetWrapper wrp : assets)
		{
			assetList.add(wrp.getAssetEntity());
		}
		
		//A list of all links
		ArrayList<Link> linkList = new ArrayList<Link>();
		
		//Collect links from each asset
		for(AssetEntity entity: assetList) {
			Asset asset = entity.getAsset();
			if(asset.getLinks() != null && !asset.getLinks().isEmpty())
			{
				if(debug)
				{
					log.debug("Collecting links for asset " + asset.getAssetId() + " with local ref " + entity.getImportLocalReferenceId());
				}
				//It is legal for a link to be defined with either the source or destination set as the local reference 
				//because whichever asset is created first will not know the actual id of the other asset.
				LinkCollection lc = asset.getLinks();
				//Ensure that the source id of the link is valid - this may not be set if an source ImportJobs XML document
				//was prepared manually.
				lc.setSourceId(asset.getAssetId());
				
				// For outgoing links, the source is forced to the current asset. A destination
				// with no match in the local reference map is kept as given.
				Link[] srcLinks = lc.getAllLinksFromSource();
				if(srcLinks != null)
				{
					for(int i = 0; i < srcLinks.length; i++)
					{
						LinkIdentifier linkId = srcLinks[i].getLinkId();
						//The source id must match the asset currently being processed
						linkId.setSourceId(asset.getAssetId());
						// Lookups use the identifier's string form, because local references are
						// held as strings in the map.
						AssetIdentifier destId = idMap.get(linkId.getDestinationId().asString());
						if(destId != null)
						{
							//There is a matching new asset being imported for this link
							if(debug)
							{
								log.debug("Found matching dest asset " + destId.asString() + " for local ref " + linkId.getDestinationId().asString());
							}
							linkId.setDestinationId(destId);
						}
						else
						{
							if(debug)
							{
								log.debug("No matching local dest asset found for id " + linkId.getDestinationId().asString());
							}
						}
						linkList.add(srcLinks[i]);
					}
				}
				// For incoming links, the destination is forced to the current asset and the
				// source is mapped from its local reference.
				Link[] destLinks = lc.getAllLinksToSource();
				if(destLinks != null)
				{
					//Process the destination links
					for(int i = 0; i < destLinks.length; i++)
					{
						LinkIdentifier linkId = destLinks[i].getLinkId();
						//The destination id must match the asset currently being processed
						linkId.setDestinationId(asset.getAssetId());
						AssetIdentifier srcId = idMap.get(linkId.getSourceId().asString());
						if(srcId != null)
						{
							//The source id for this link is one of the files being imported
							if(debug)
							{
								log.debug("Found matching src asset " + srcId.asString() + " for local ref " + linkId.getSourceId().asString());
							}
							linkId.setSourceId(srcId);
						}
						else
						{
							//The source asset must be an existing  asset in the system - there are only two choices: an existing asset or a new one in the import set.
							if(debug)
							{
								log.debug("No matching local source asset found for id " + linkId.getSourceId().asString());
							}
							// An incoming link whose source is not in this import is taken to be
							// an existing asset. Its id is recorded on the job wrapper.
							jobWrapper.addAdditionalSourceAssetIdOfLink(new AssetIdentifier(linkId.getSourceId().asString()));
						}
						linkList.add(destLinks[i]);
					}
				}
			}
		}
		log.trace("<<collectAndPrepareLinksForSaving()");
		// The list holds both outgoing and incoming links, and it is empty when no asset has
		// links.
		return linkList;
	}


	/*-----------------------------------------------------------------------
	                        Create directory for job (import, export, etc...)
	-----------------------------------------------------------------------*/
	public static File createImportWorkingDirectory(TaskRequest request, SecuritySession session, long jobId) throws BaseTeamsException
	{
		// The job id doubles as the managed directory id and as its name, so asking again for the
		// same job reuses the same directory.
		TeamsIdentifier teamsIdentifier = new TeamsIdentifier(String.valueOf(jobId));
		RetrieveManagedDirectoryTask task = new RetrieveManagedDirectoryTask(teamsIdentifier);
		ManagedDirectory workingDirectory = (ManagedDirectory)task.execute(request, session).getResultObject();

		if(workingDirectory==null)
		{ //Create temp working directory asset
			// A missing directory is created as an IMPORT_WORKING_AREA.
			CreateManagedDirectoryTask createWorkingDirectoryTask = new CreateManagedDirectoryTask("IMPORT_WORKING_AREA");
			createWorkingDirectoryTask.setManagedDirectoryId(teamsIdentifier);
			createWorkingDirectoryTask.setDirectoryName(String.valueOf(jobId));
			// Its expiry is the current time plus the cleanup threshold in minutes. With the
			// default of 120, a directory created at 10:00 expires at 12:00.
			int ageThreshold = Preferences.getIntPreference("APPLICATION", "CONTENT_SHARE", "CLEANUP_FILE_AGE_THRESHOLD", 120);
			Calendar expirationTime = Calendar.getInstance();
			expirationTime.add(Calendar.MINUTE, ageThreshold);
			createWorkingDirectoryTask.setExpiry(expirationTime);
			workingDirectory = (ManagedDirectory)createWorkingDirectoryTask.execute(request, session).getResultObject();
		}
		
		// The directory's full path goes through the same data-traversal check as the import root
		// before a File is built from it.
		File workingDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDirectory.getFullyQualifiedPath()));

		return workingDir;
	}
	
	public static void sendImportCompletedEvent(AssetImportResult importResult, int numSuccessfulAssets, int numFailedAssets, ImportJob importJob, SecuritySession session) throws BaseTeamsException
	{
			TeamsIdentifier jobId = importJob.getImportJobId();
			// The event carries six attributes: the success count, fail count, total count,
			// percent complete, process instance id and the serialized result.
			NameValue[] attrValues = new NameValue[6];
			
			// This assert runs only when assertions are enabled. Otherwise a negative count passes
			// through.
			assert numFailedAssets >= 0 : "Unexpected failure number: " + numFailedAssets;
			attrValues[0] = new NameValue("Success Count", numSuccessfulAssets);
			attrValues[1] = new NameValue("Fail Count", numFailedAssets);
			// The total is just success plus failure. For example, 8 succeeded and 2 failed gives
			// 10.
			attrValues[2] = new NameValue("Total Count", numSuccessfulAssets + numFailedAssets);
			
			// The percentage is fixed at 100, because this event is sent when the job finishes.
			attrValues[3] = new NameValue("Percentage Complete", 100);
			// A missing process instance id is sent as an empty string, not null.
			if ( importJob.getProcessInstanceId() != null ) 
				attrValues[4] = new NameValue("ProcessInstanceId", importJob.getProcessInstanceId().toString() );
			else
				attrValues[4] = new NameValue("ProcessInstanceId", "" );
			
			try {
				// The result object is serialized, Base64-encoded and stored as text under "Result
				// XML".
				byte[] resultBytes = ObjectSerializationUtils.serializeObject(importResult);
				byte[] b64 = Base64.encodeBase64(resultBytes);
				String resultXml = new String(b64);
				attrValues[5] = new NameValue("Result XML", resultXml);	
			} catch (IOException e) {
				// When serialization fails, only a warning is logged. Slot 5 stays null and the
				// event is still sent with the other attributes.
				log.warn("Unable to serialize the export result: " + e, e);
			}
			
			// The event is an INFO-context import-job-finished event, tied to the job through the
			// object type "JOB" and the job id.
			Event event = new Event(EventConstants.EventContextType.INFO, 5, EventConstants.IMPORT_JOB_FINISHED_EVENT_ID, attrValues);
			event.setObjectType("JOB");
			event.setObjectId(jobId.asString());
			event.setObjectName("Import " + jobId.asString());
			event.setMessage("Ending import job");
			
			EventPublisher.sendTeamsEvent(event, false, session);
	}
    
}

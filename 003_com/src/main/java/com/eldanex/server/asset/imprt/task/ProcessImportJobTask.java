package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.bpm.BPMConstants;
import com.eldanex.bpm.BPMMessagePublisher;
import com.eldanex.common.NameValue;
import com.eldanex.common.TeamsConstants;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LockException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.lock.LockDetails;
import com.eldanex.entity.lock.LockFailedData;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.links.Link;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.SaveAssetContentInfoTask;
import com.eldanex.server.asset.content.task.SaveRenditionContentInfoTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.imprt.AssetImportInterceptor;
import com.eldanex.server.asset.links.task.AddOrUpdateLinkAssignmentsTask;
import com.eldanex.server.asset.metadata.task.SaveIndividualAssetMetadataTask;
import com.eldanex.server.asset.security.task.AssignSecurityPolicesToNewAssetsTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.asset.task.SaveNewAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetContentTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.asset.task.UpdateCoreAssetAttributesTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.asset.vocabulary.task.AssignTermsToAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.AppendChildrenTask;
import com.eldanex.server.container.util.ContainerHelper;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.DeleteContentTask;
import com.eldanex.server.content.task.GetNamedContentAreasMapTask;
import com.eldanex.server.content.task.RetrieveContentInfoTask;
import com.eldanex.server.content.task.SetFullTextContentTask;
import com.eldanex.xml.asset.AssetXmlParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.FilenameSanitizer;
import evsara.common.common.WorkflowEvents;

/**
 * Processes an ImportJob. Note that the process is
 * synchronous and may take some time to complete, depending on the
 * size of the job.
 *
 */
public class ProcessImportJobTask extends TeamsTask{


    private static final Log log = LogFactory.getLog(ProcessImportJobTask.class);

    /**
     * Read once at class load, so a change to IMPORT/SERVER/REMOVE_WORKING_DIR takes effect only
     * after a restart. Absent preference defaults to "Y"; any value other than "Y" (any case)
     * turns it off.
     */
    private static final boolean CLEANUP_WORKING_AREA = "Y".equalsIgnoreCase(Preferences.getPreference("IMPORT",
                "SERVER",
                "REMOVE_WORKING_DIR",
                "Y"));

    private ImportJob _importJob;
    private File _importXmlFile;
    private ImportJobWrapper _importJobWrapper;
    private List<ContentInfoEntity> _savedContentList;
    private List<TeamsIdentifier> _savedRenditionIdList;
    private AssetImportResult _importResult = new AssetImportResult();
    private File _workingDir;
    private String _workingDirCanonicalPath;

    public ProcessImportJobTask(ImportJob job){
        _importJob = job;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        super.assertParameterNotNull("job", _importJob);

        // A job needs either an XML file path or a non-empty asset list; having both is allowed.
        super.assertParameter("job", (_importJob.getImportXmlFilePath() != null || (_importJob.getImportAssetList() != null && !_importJob.getImportAssetList().isEmpty())),
                    "No XML or source assets for import job");

        if(_importJob.getImportXmlFilePath() != null){
            if(log.isDebugEnabled()){
                log.debug("Looking for XML file " + _importJob.getImportXmlFilePath());
                log.debug("Root content area = " + _importJob.getRootContentDirectory());
            }
            File xml = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_importJob.getImportXmlFilePath()));
            int attempts = 0;
            // Retries at most five times. Each pass rebuilds the path from scratch, because the
            // file may appear while the job waits.
            while(!xml.exists() && attempts < 5){
                log.debug("XML file not found at path - assuming a relative path from the root location");
                xml = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_importJob.getImportXmlFilePath()));
                if (xml.exists()) {
                        log.debug("Located XML file: " +xml.getAbsolutePath());
                }
		else if(_importJob.getRootContentNamedArea() != null){
                    Map areaMap = (Map) new GetNamedContentAreasMapTask().execute(request, session).getResultObject();
                    String path = (String) areaMap.get(_importJob.getRootContentNamedArea());
                    // If the named area is not in the map, path is null and is passed on to
                    // verifyFilePathForDataTraversal as it stands.
                    xml = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(path),FilenameConflictUtils.validateFilenameForPathTraversal(_importJob.getImportXmlFilePath()));
                }else if(_importJob.getRootContentDirectory() != null){
                    //check of abs path
                    File parent = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_importJob.getRootContentDirectory()));
                    // The root directory is tried first as given; only when it does not exist is
                    // it taken as relative to TEAMS_HOME_DIR.
                    if(!parent.exists()){
                        //check for relative
                        parent = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(TeamsConstants.TEAMS_HOME_DIR), FilenameConflictUtils.validateFilenameForPathTraversal(_importJob.getRootContentDirectory()));
                    }
                    xml = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(parent),FilenameConflictUtils.validateFilenameForPathTraversal(_importJob.getImportXmlFilePath()));
                    // Last resort: the XML path is resolved against TEAMS_HOME_DIR itself.
                    if(!xml.exists()){
                        //try server root
                        xml = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(TeamsConstants.TEAMS_HOME_DIR),FilenameConflictUtils.validateFilenameForPathTraversal(_importJob.getImportXmlFilePath()));
                    }
                }
                if(!xml.exists()){
                    attempts++;
                    // The wait grows with the square of the attempt count: 500, 2000, 4500, 8000
                    // and 12500 ms for attempts 1 to 5, so up to 27.5 seconds in all before giving
                    // up.
                    int pause = 500 * attempts * attempts;
                    log.info("Could not locate XML file for import.  Will wait: " + pause + " milliseconds and try again.");
                    try {
                        Thread.sleep(pause);
                    }catch(InterruptedException e){
                        throw new BaseTeamsException(
                                        "ERROR_WAITING_ON_IMPORT_FILE",
                                        "Error waiting for import file.",
                                        e);
                    }
                }
            } // end while loop

            // Fails validation if the file still cannot be found after the retries. On success
            // _importXmlFile is set, and executeTask uses it to decide whether to parse XML.
            super.assertParameter("job.importXmlFilePath", xml.exists(), 
                    "Unable to find specified XML file at " + _importJob.getImportXmlFilePath());
            _importXmlFile = xml;
        }

        //Validate the destination containers
        ContainerHelper.validateContainers(request, _importJob.getContainerIds(), session);

    }

    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>executeTask()");
        if(log.isDebugEnabled()){
            log.debug("Processing job " + _importJob.toString());
        }

        TaskResult result = new TaskResult();

        try{            
            //create new import job if none exists yet
            if(_importJob.getImportJobId() == null){
                createImportJob(request, session);
            }

            if(log.isDebugEnabled()){
                log.debug("Import job id = " + _importJob.getImportJobId().asString());
            }

            sendJobStartedEvent(session);

            List<ImportAsset> importAssetList;
            if(_importXmlFile != null){
                log.debug("Parsing XML file...");
                List<ImportAsset> parsedAssets = AssetXmlParser.parseAssetXmlForImport(_importXmlFile, _importJob.isStripXmlProcessingInstructions(),session);
                if(_importJob.getImportAssetList() != null){
                    // Explicitly listed assets are appended after the parsed ones, so the combined
                    // list keeps XML order first.
                    parsedAssets.addAll(_importJob.getImportAssetList());
                }
                importAssetList = parsedAssets;

		//sanitize the filenames of the parsed assets
		if(null != importAssetList && importAssetList.size() > 0){
			for(ImportAsset importAsset : importAssetList){
				FilenameSanitizer.sanitizeFilename(importAsset);

			}
		}

            }else{
                // May be null or empty here, since validation only required the XML path in this
                // branch.
                importAssetList = _importJob.getImportAssetList();	        
            }


            //create working directory
            _workingDir = ImportTaskHelper.createImportWorkingDirectory(request, session, _importJob.getImportJobId().getTeamsNumberId());

            //updates the directory path
            initRootContentDir(request, session);

            _importJobWrapper = new ImportJobWrapper(_importJob, request, session);

            //initialize the metadata nodes and look for nested assets
            ImportTaskHelper.initializeMetadata(importAssetList, _importJob.getDefaultAssetTemplate());
            //initialize the assets - associates wrappers with the appropriate assets, including nested assets
            ImportTaskHelper.initializeAssets(importAssetList, _importJobWrapper);

            //Transforms the various types of content as per the XML file
            ImportTaskHelper.transformAssets(_importJobWrapper, _workingDir);

            //Saves the asset entity objects
            saveAssetEntities(_importJobWrapper);

            //Grant all permissions on the assets so the assignment of
            //security policies can work correctly.
            grantAllPermissions(_importJobWrapper.getAllAssetList());


            //load and run the external asset interceptor, if one is configured
            loadAndProcessExternalAssetInterceptor(
                _importJobWrapper.getAllAssetEntities(),
                request,
                session);

            // The result object is attached early, so later failures still carry _importResult
            // with its aggregate exception.
            result.setResultObject(_importResult);

            //save all the content for all assets - master and supporting content
            saveAssetContent(_importJobWrapper.getAllAssetEntities(), request, session);

            //save any rendition content for all assets
            saveAssetRenditions(_importJobWrapper.getAllAssetEntities(), request, session);

            //save any full-text content
            saveFullTextContent(_importJobWrapper.getAllAssetEntities(), request, session);

            //save all the metadata
            saveMetadata(_importJobWrapper.getAllAssetEntities(), request, session);

            //save all the vocabulary term assignments
            saveVocabTerms(_importJobWrapper.getAllAssetEntities(), request, session);

            //link up all the assigned security policies
            saveSecurityPolicies(_importJobWrapper);
            //save any links if link creation is allowed
            if(_importJob.getAllowLinkCreation()){
                Collection<Link> links = ImportTaskHelper.collectAndPrepareLinksForSaving(_importJobWrapper);
                if(links != null && !links.isEmpty()){
                    saveLinks(request, session, _importJobWrapper, links);
                }
            }

            //process checked-out assets: unlock their content and
            //clear the latest version flag
            if(!_importJobWrapper.getCheckinAssetList().isEmpty()){
                completeCheckin(_importJobWrapper, request, session);
            }

            //perform final update on each asset by setting various
            //states, etc.
            performFinalAssetUpdate(_importJobWrapper.getAllAssetEntities(), request, session);

            //place all the new assets into the appropriate containers
            insertAssetsIntoContainers(_importJobWrapper, request, session);

            // Filled only on full success. sendJobFinishedEvent counts successes from this map, so
            // a failed job reports zero successes.
            populateImportResults(_importJobWrapper.getAllAssetEntities());

            //send events for all the assets
            sendAssetImportedEvents(_importJobWrapper.getAllAssetEntities(), session);

        }catch(BaseTeamsException bte){            
            log.error("Import failed, cleaning up content");
            try{
                deleteSavedContent(request, session);
            }catch(Throwable t2){
                log.error("Unable to cleanly delete saved content: " + t2, t2);
            }
            _importResult.setAggregateException(bte);
            // Result code 2 marks a failed job in every failure branch.
            _importResult.setResultCode(2);
            throw bte;
        }catch(Throwable t){
            log.error("Import failed, cleaning up content");
            try{
                deleteSavedContent(request, session);
            }catch(Throwable t2){
                log.error("Unable to cleanly delete saved content: " + t2, t2);
            }
            // Always false here, because BaseTeamsException is caught by the clause above; other
            // errors are wrapped.
            if(t instanceof BaseTeamsException){
                _importResult.setAggregateException((BaseTeamsException) t);
                _importResult.setResultCode(2);
                throw (BaseTeamsException) t;
            }else{
                BaseTeamsException baseTeamsException = new BaseTeamsException(
                        "message.error.common.internal-processing-error",
                        "Import failed: " + t,
                        t);
                _importResult.setAggregateException(baseTeamsException);
                _importResult.setResultCode(2);
                throw baseTeamsException;
            }
        }finally{
            // Runs on success and failure alike. It must not depend on fields that may still be
            // null, such as _importJobWrapper.
            sendJobFinishedEvent(request, session);
        }

        log.trace("<<executeTask()");
        return result;
    }

    /**
     * Places all the assets into the appropriate containers.
     * Applies only the Import Job destination containers.
     *
     * @param importJobWrapper the import job being processed
     * @param request the request being performed
     * @param session the session the request is being performed for
     * @throws BaseTeamsException if an error occurs
     */
    private void insertAssetsIntoContainers(ImportJobWrapper importJobWrapper, TaskRequest request, SecuritySession session)
            throws BaseTeamsException{

        ImportJob importJob = importJobWrapper.getImportJob();
        List<AssetIdentifier> containerIds = importJob.getContainerIds();

        if(containerIds != null && containerIds.size() > 0){
            // One child list is shared by every destination container, so each container receives
            // all imported assets, nested ones included.
            NestedTreeUtils.UoiList childIds = new NestedTreeUtils.UoiList();

            //first, add all the asset ids to the child list
            List<AssetEntity> assetList = importJobWrapper.getAllAssetEntities();
            Iterator assets = assetList.iterator();
            while(assets.hasNext()){
                AssetEntity assetEntity = (AssetEntity) assets.next();
                childIds.add(assetEntity.getEntityId());
            }

            //now we have the child ids, insert them each container individually
            Iterator containers = containerIds.iterator();
            while(containers.hasNext()){
                TeamsIdentifier containerId = (TeamsIdentifier) containers.next();
                AppendChildrenTask appendChildrenTask =
                        new AppendChildrenTask(childIds, containerId, true);

                appendChildrenTask.execute(request, session);
            }
        }
    }

    /**
     * Saves the full-text content files, if any exist.
     *
     * @param allAssets all assets being imported
     * @param request the request being performed
     * @param session the session the request is being performed for
     * @throws BaseTeamsException if an error occurs
     */
    private void saveFullTextContent(List<AssetEntity> allAssets, TaskRequest request, SecuritySession session)
            throws BaseTeamsException{
        log.trace(">>saveFullTextContent()");

        //pull out the assets only with content
        ArrayList<AssetEntity> assetsWithContent = new ArrayList<AssetEntity>(allAssets);

        ListIterator<AssetEntity> assetIter = assetsWithContent.listIterator();
        while(assetIter.hasNext()){
            AssetEntity ae = (AssetEntity) assetIter.next();
            //check for proper content
            if(ae.getImportTextContentPath() == null){
                assetIter.remove();
                continue;
            }

            File textFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(ae.getImportTextContentPath()));
            if(!textFile.exists()){
                log.error("Unable to find text content file "
                        + textFile.getAbsolutePath()
                        + " for asset "
                        + ae.getAsset().getAssetId());
                assetIter.remove();
                continue;
            }

            if(textFile.length() == 0){
                log.warn("Text content file " + textFile.getAbsolutePath() + " for asset "
                            + ae.getAsset().getAssetId() + " has zero length");
                assetIter.remove();
                continue;
            }
        }

        if(!assetsWithContent.isEmpty()){
            // One task instance is reused, with its content id and file reset for each asset.
            SetFullTextContentTask ftTask = new SetFullTextContentTask();
            for(AssetEntity ae : assetsWithContent){
                ContentInfo masterContent = ae.getAsset().getMasterContentInfo();
                // Full text is attached to the master content object, so an asset without master
                // content is skipped with a warning rather than failing the job.
                if(masterContent == null){
                    log.warn("Asset " + ae.getAsset().getAssetId() + " has a full-text content file set but the asset has no master content."
                            + " Unable to save full-text content for this asset.");
                    continue;
                }
                ftTask.setContentObjectId(masterContent.getId());
                ftTask.setFullTextContentFile(new File(FilenameConflictUtils.verifyFilePathForDataTraversal(ae.getImportTextContentPath())));
                TaskResult ftResult = ftTask.execute(request, session);
                // Any single failure aborts the whole import through the outer Throwable handler.
                if(!ftResult.isResultSuccessful()){
                    throw new BaseTeamsException(
                        "message.error.import.save-fulltext-content-failed",
                        "Unable to save full-text content file "
                                + ae.getImportTextContentPath()
                                + " for asset "
                                + ae.getAsset().getAssetId(),
                        ae.getAsset().getAssetId());
                }
            }
        }

        log.trace("<<saveFullTextContent()");
    }

    /**
     * Grabs the content directory value, if necessary.
     * Looks in the server's file system.
     *
     * @throws BaseTeamsException if any error occurs
     */
    private void initRootContentDir(TaskRequest request, SecuritySession session) throws BaseTeamsException{
        // A named area overrides any explicit root content directory and is resolved through the
        // content area map; an unknown name sets null.
        if(_importJob.getRootContentNamedArea() != null){
            Map areaMap = (Map) new GetNamedContentAreasMapTask().execute(request, session).getResultObject();
            String path = (String) areaMap.get(_importJob.getRootContentNamedArea());
            _importJob.setRootContentDirectory(path);
            if(log.isDebugEnabled()){
                log.debug("Set root content directory = " + _importJob.getRootContentDirectory()
                        + " for named area " + _importJob.getRootContentNamedArea());
            }
        } else if(_importJob.getRootContentDirectory() == null){
            //set root as working dir
            _importJob.setRootContentDirectory(_workingDir.getAbsolutePath());
        }else{	    
            // Tried as given first, then relative to TEAMS_HOME_DIR. If neither exists, the
            // original value is kept and only a warning is logged.
            File dir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_importJob.getRootContentDirectory()));	    
            if(!dir.exists()){
                //look in relative directory
                dir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(TeamsConstants.TEAMS_HOME_DIR), FilenameConflictUtils.validateFilenameForPathTraversal(_importJob.getRootContentDirectory()));

                if(!dir.exists()){
                    log.warn("Server content directory not found " + _importJob.getRootContentDirectory());
                }else{
                   _importJob.setRootContentDirectory(dir.getAbsolutePath());
                }
            }else{
                  _importJob.setRootContentDirectory(dir.getAbsolutePath());
            }
        }
    }

    /**
     * Completes the check-in process.  This unlocks the content of the
     * checked out assets and updates their core attributes.
     *
     * @param importJobWrapper the job wrapper for the import
     * @param request the request being performed
     * @param session the session the request is being performed for
     */
    private void completeCheckin(ImportJobWrapper importJobWrapper, TaskRequest request, SecuritySession session){
        log.trace(">>completeCheckin()");
        Iterator wrappers = importJobWrapper.getCheckinAssetList().iterator();

        while(wrappers.hasNext()){

            // Fresh task instances for each checked-out asset, so settings from one asset do not
            // carry over to the next.
            LockAssetsTask lockTask = new LockAssetsTask((AssetEntity [])null);
            UpdateCoreAssetAttributesTask updateTask = new UpdateCoreAssetAttributesTask(null);
            UnlockAssetContentTask unlockContentTask = new UnlockAssetContentTask((AssetEntity[])null);
            UnlockAssetsTask unlockTask = new UnlockAssetsTask((AssetEntity[]) null);

            ImportAssetWrapper wrapper = (ImportAssetWrapper) wrappers.next();

            AssetEntity coEntity = wrapper.getCheckedOutAssetEntity();

            //only complete the checkin if attachContentCheckin is false
            if(!wrapper.isAttachContentCheckin()){
                boolean needsUnlock = false;

                //lock if necessary
                if(!AssetEntityUtil.isAssetLockedByUser(coEntity, session)){
                    if(log.isDebugEnabled()){
                        log.debug("Locking the checked out asset " + coEntity.getAsset().getAssetId());
                    }

                    lockTask.setAssets(coEntity.asArray());
                    try{
                        lockTask.execute(request, session);
                        needsUnlock = true;
                    }catch(BaseTeamsException bte){
                        log.warn("Unable to lock checked out asset " + coEntity.getAsset().getAssetId() + " for update: " + bte);
                        LogUtils.logException(bte, null, false);
                        // Skips this asset, and the finally below never runs because the try has
                        // not been entered.
                        continue;
                    }
                }

                try{
                    //check to see if we have the content locked.  If so, unlock and
                    //update the asset flags.  If not, fail with a lock exception.
                    if(coEntity.getAsset().getContentStateUserId().equals(session.getUserId())){
                        //unlock the content
                        unlockContentTask.setAssets(coEntity.asArray());
                        unlockContentTask.execute(request, session);
                        log.debug("Content unlocked.");
                        //Now, we update the asset flags
                        coEntity.getAsset().setLatestVersion(false);                        
                        updateTask.setAssets(coEntity.asArray());
                        updateTask.execute(request, session);
                    }else{
                        //TODO : decide what to do here - ignore the changes?
                        LockFailedData lockFailedData = new LockFailedData(LockFailedData.LockFailureEnum.LOCKED_BY_ANOTHER_USER,
                                new LockDetails(coEntity.getAsset().getAssetId(),
                                        coEntity.getAsset().getContentStateUserId(),
                                        coEntity.getAsset().getContentStateLastUpdateDate(), "CONTENT_LOCK"));
                        // Caught just below and only logged, so the check-in is silently left
                        // incomplete for this asset.
                        throw new LockException(lockFailedData);
                    }

                }catch(BaseTeamsException bte){
                    log.warn("An error occurred while updating the checked out asset " + coEntity.getAsset().getAssetId()
                            + ": " + bte);
                    LogUtils.logException(bte, null, false);
                }finally{
                    //unlock if necessary.
                    if(needsUnlock){
                        unlockTask.setAssets(coEntity.asArray());
                        try{
                            unlockTask.execute(request, session);
                        }catch(BaseTeamsException bte){
                            log.warn("Unable to unlock asset " + coEntity.getAsset().getAssetId() + ": " + bte);
                            LogUtils.logException(bte, null, false);
                        }
                    }
                }

            }
        }

        log.trace("<<completeCheckin()");
    }

    /**
     * Performs the actual save of the asset entity objects.
     *
     * @param jobWrapper wrapper for the current job
     * @throws BaseTeamsException if new assets cannot be created
     */
    private void saveAssetEntities(ImportJobWrapper jobWrapper) throws BaseTeamsException{
        log.trace(">>saveAssetEntities()");
        List<ImportAssetWrapper> wrapperList = jobWrapper.getAllAssetList();
        List<AssetEntity> assetEntityList = new ArrayList(wrapperList.size());
        Iterator wrappers = wrapperList.iterator();

        //grab all asset entities from the wrappers objects, except the checked
        //out content assets
        while(wrappers.hasNext()){
            ImportAssetWrapper wrapper = (ImportAssetWrapper) wrappers.next();
            // Wrappers attached to checked-out content are not saved as new assets here, but they
            // stay in the full wrapper list used elsewhere.
            if(!wrapper.isAttachContentCheckin()){
                assetEntityList.add(wrapper.getAssetEntity());
            }

        }

        if(!assetEntityList.isEmpty()){
            //store the main asset
            log.debug("Saving new assets...");
            TaskResult result = new SaveNewAssetsTask(assetEntityList).execute(jobWrapper.getRequest(), jobWrapper.getSession());
            if(!result.isResultSuccessful()){
                // The failure handler in executeTask deletes saved content only; assets already
                // created by this call are not removed there.
                throw new BaseTeamsException("message.error.import.unable-to-create-asset", "Unable to create assets");
            }
        }

        log.trace("<<saveAssetEntities()");

    }

    /**
     * Creates a new import job and takes over its id and working directory.
     * @param request request to send
     * @param session session requesting the import
     * @throws BaseTeamsException if any error occurs creating the job
     */
    private void createImportJob(TaskRequest request, SecuritySession session) throws BaseTeamsException{
        log.debug("Creating import job...");

        CreateImportJobTask createTask = new CreateImportJobTask();
        TaskResult res = createTask.execute(request, session);
        if(!res.isResultSuccessful()){
            throw new BaseTeamsException("message.error.import.create-job-failed",
                    "Could not create import job");
        }

        ImportJob createdJob = (ImportJob) res.getResultObject();
        //update existing ImportJob the returned ImportJob id
        _importJob.setImportJobId(createdJob.getImportJobId());

        _importResult.setImportJobId(createdJob.getImportJobId());

        //the job working directory is the root content directory of the created job
        _workingDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(createdJob.getRootContentDirectory()));
    }

    /**
     * Grants all permission on all imported assets for all users.
     * The saving of the security policies requires access to the
     * asset being updated.
     *
     * @param allAssets all imported assets
     */
    private void grantAllPermissions(List<ImportAssetWrapper> allAssets){
        Iterator assets = allAssets.iterator();
        while(assets.hasNext()){
            ImportAssetWrapper wrapper = (ImportAssetWrapper) assets.next();
            // Full access lets the policy assignment update the assets; the later policy save is
            // expected to replace this descriptor.
            wrapper.getAssetEntity().getAsset().setAccessControlDescriptor(
                                            new AccessControlDescriptor(true));
        }
    }

    /**
     * Saves all the renditions (thumbnail and preview) for the given assets.
     * This must be done AFTER the core asset itself is created.
     *
     * @param allAssets all the assets being imported
     * @param request the request being performed
     * @param session the session the request is being performed for
     * @throws BaseTeamsException if an error occurs saving the rendition content
     */
    private void saveAssetRenditions(List<AssetEntity> allAssets, TaskRequest request,
                                    SecuritySession session) throws BaseTeamsException{
        log.trace(">>saveAssetRenditions()");
        //pull out the assets only with rendition content
        ArrayList<AssetEntity> assetsWithRenditions = new ArrayList<AssetEntity>(allAssets);

        ListIterator<AssetEntity> assetIter = assetsWithRenditions.listIterator();
        while(assetIter.hasNext()){
            Asset asset = assetIter.next().getAsset();
            RenditionContentInfo rendInfo = asset.getRenditionContent();
            // Kept only if at least one of thumbnail, preview or Mac resource content is present.
            if(rendInfo == null || (
                            rendInfo.getThumbnailContent() == null
                            && rendInfo.getPreviewContent() == null
                            && rendInfo.getMacResourceContent() == null)){
                assetIter.remove();
            }
        }

        if(!assetsWithRenditions.isEmpty()){
            SaveRenditionContentInfoTask saveContentTask =
                new SaveRenditionContentInfoTask(assetsWithRenditions);
            saveContentTask.setUpdateAssetEntities(false);
            saveContentTask.setUpdateMetadataFlag(false);
            TaskResult saveRes = saveContentTask.execute(request, session);
            if(!saveRes.isResultSuccessful()){
                throw new BaseTeamsException("message.error.content.store-content-failed",
                        "Rendition save failed");
            }
            log.debug("Renditions saved successfully.");

            //add each content element to the saved list so we can easily
            //remove them if the import job fails
            if(_savedRenditionIdList == null){
                _savedRenditionIdList = new ArrayList<TeamsIdentifier>();
            }

            // Only thumbnail and preview ids are recorded for cleanup; Mac resource content saved
            // above is not deleted on failure.
            Iterator<AssetEntity> assets = assetsWithRenditions.iterator();
            while(assets.hasNext()){
                RenditionContentInfo rendInfo = assets.next().getAsset().getRenditionContent();
                if(rendInfo.getThumbnailContent()!= null){
                    _savedRenditionIdList.add(rendInfo.getThumbnailContent().getId());
                }
                if(rendInfo.getPreviewContent() != null){
                    _savedRenditionIdList.add(rendInfo.getPreviewContent().getId());
                }
            }

        }

        log.trace("<<saveAssetRenditions()");
    }

    private void sendAssetImportedEvents(List<AssetEntity> allAssets, SecuritySession session) throws BaseTeamsException{
        log.trace(">>sendAssetImportedEvents()");

        // The array is sized to the list and filled in order, so the list must not change during
        // the loop.
        Event[] events = new Event[allAssets.size()];
        int i = 0;
        Iterator<AssetEntity> assets = allAssets.iterator();
        while(assets.hasNext()){
            TeamsIdentifier eventId = null;
            Asset asset = assets.next().getAsset();
            AssetContentInfo contentInfo = asset.getAssetContentInfo();
            NameValue [] nv = null;
            if(contentInfo == null || contentInfo.getMasterContent() == null){
                nv = new NameValue[]{new NameValue("Metadata Only", "Y")};
            }else{
                nv = new NameValue[]{
                        new NameValue("Master Name", contentInfo.getMasterContent().getName()),
                        new NameValue("Master Mime", contentInfo.getMasterContent().getMimeType())
                };
            }

            // A version above 1 is sent as a check-in workflow event; otherwise it is an add-asset
            // event.
            if(asset.getVersion() > 1){
                eventId = WorkflowEvents.ASSET_CHECKIN_WF;
            }else{
                eventId = WorkflowEvents.ADD_ASSET_WF;
            }

            Event event = new Event(EventConstants.EventContextType.WORKFLOW,
                    4,
                    eventId,
                    nv);

            event.setObjectType("ASSET");
            event.setObjectName(asset.getName());
            event.setObjectId(asset.getAssetId().asString());

            events[i] = event;
            i++;
        }

        //send all as one
        EventPublisher.sendTeamsEvents(events, true, session);

        log.trace("<<sendAssetImportedEvents()");
    }

    private void populateImportResults(List<AssetEntity> allAssets){
        log.trace(">>populateImportResults()");
        // Load factor 1 with capacity equal to the asset count. Duplicate local reference ids
        // overwrite earlier entries, so the map can end up smaller than the asset list.
        Map<String, AssetIdentifier> successMap = new HashMap(allAssets.size(), 1);

        Iterator<AssetEntity> assets = allAssets.iterator();
        while(assets.hasNext()){
            AssetEntity asset = assets.next();
            AssetIdentifier assetId = asset.getAsset().getAssetId();

            //map the local reference id to the actual asset id
            if(asset.getImportLocalReferenceId() == null){
                //local id is the asset id
                successMap.put(assetId.asString(), assetId);
            }else{
                successMap.put(asset.getImportLocalReferenceId(), assetId);
            }
        }

        _importResult.setSuccessfulAssetIdMap(successMap);
        _importResult.setJobFailed(false);
        _importResult.setImportJobId(_importJob.getImportJobId());
        log.trace("<<populateImportResults()");
    }

    private void sendJobStartedEvent(SecuritySession session) throws BaseTeamsException{
        log.trace(">>sendJobStartedEvent()");

        Event event = new Event(EventConstants.EventContextType.INFO, 5,
                EventConstants.IMPORT_JOB_STARTED_EVENT_ID);
        event.setObjectType("JOB");
        event.setObjectId(_importJob.getImportJobId().asString());
        event.setObjectName("Import "+_importJob.getImportJobId().asString());
        event.setMessage("Starting import job");

        EventPublisher.sendTeamsEvent(event, false, session);

        log.trace("<<sendJobStartedEvent()");
    }

    private void sendJobFinishedEvent(TaskRequest request, SecuritySession session) throws BaseTeamsException{
        log.trace(">>sendJobFinishedEvent()");
        int numSuccessful = 0;
        if(_importResult.getSuccessfulAssetIdMap() != null){
            numSuccessful = _importResult.getSuccessfulAssetIdMap().size();
        }

        int numFailed = 0;
        if(_importJobWrapper !=  null && _importJobWrapper.getAllAssetList() != null){
            // Difference between all wrappers and mapped successes. Duplicate reference ids, or a
            // failure before populateImportResults, inflate this count; with 10 wrappers and 0
            // successes it reports 10 failed.
            numFailed = _importJobWrapper.getAllAssetList().size() - numSuccessful;
        }

        ImportTaskHelper.sendImportCompletedEvent(_importResult, numSuccessful, numFailed, _importJob, session);

        log.trace("<<sendJobFinishedEvent()");
    }

    /**
     * This method Loads and calls the External Asset Interceptor (if any)
     *
     * @param allAssets list of all the assets being imported.
     * @param request the request being performed.
     * @param session the session the request is being performed for.
     * @throws BaseTeamsException If anything goes wrong in the execution of this method.
     */
    private void loadAndProcessExternalAssetInterceptor(List<AssetEntity> allAssets,
                    TaskRequest request, SecuritySession session) throws BaseTeamsException{
        log.trace(">>>LoadAndProcessExternalAssetExamination");

        if(allAssets == null || allAssets.size() == 0){
            log.trace("<<<LoadAndProcessExternalAssetExamination. Nothing to do.");
            return;
        }

        //For import the preference is IMPORT/SERVER/ASSET_INTERCEPTOR_CLASS
        String component = "IMPORT";
        String key = "SERVER";
        String name = "ASSET_INTERCEPTOR_CLASS";

        //if Preference('IMPORT/SERVER/ASSET_INTERCEPTOR_CLASS') is not found, return immediately
        String interceptorClassName = Preferences.getPreference(component, key,name, true);

        if(interceptorClassName==null){
            log.debug("No asset interceptor class found for IMPORT/SERVER/ASSET_INTERCEPTOR_CLASS. Nothing to do.");
            log.trace("<<<LoadAndProcessExternalAssetExamination. Nothing to do.");
            return;
        }

        if(log.isDebugEnabled()){
            log.debug("Got asset interceptor class [" + interceptorClassName + "] from tresource.");
        }

        AssetImportInterceptor interceptor = null;
        try{
            // The class must have a public no-argument constructor and implement
            // AssetImportInterceptor; otherwise the import fails with the class name and
            // preference key attached.
            interceptor = (AssetImportInterceptor) Class.forName(interceptorClassName).newInstance();

        }catch (Exception e){
            Map<String, String> data = new HashMap<String, String>();
            data.put("Preference","IMPORT/SERVER/ASSET_INTERCEPTOR_CLASS");
            data.put("Class Name",interceptorClassName);
             throw new BaseTeamsException(
                                           "message.error.import.cannot-load-interceptor",
                                           "Error trying to load asset interceptor class.",
                                           data,
                                           e);
        }

        List<Asset> assetList = new ArrayList<Asset>(allAssets.size());
        for (int i=0;i<allAssets.size();i++){
            AssetEntity assetEntity = allAssets.get(i);
            assetList.add(assetEntity.getAsset());
        }

        //Call the asset interceptor.
        log.debug("Calling asset interceptor ...");
        // Receives the live Asset objects, so changes the interceptor makes are carried into the
        // content and metadata saves that follow.
        interceptor.examineAssets(assetList,request.getStorageContext(),session);
        log.debug("Call to asset interceptor is complete.");

        log.trace("<<<LoadAndProcessExternalAssetExamination");
    }

    /**
     * Saves all the master and supporting content files for the given assets.
     * This must be done AFTER the core asset itself is created.
     *
     * @param allAssets all the assets being imported
     * @param request the request being performed
     * @param session the session the request is being performed for
     * @throws BaseTeamsException if an error occurs saving the content
     */
    private void saveAssetContent(List<AssetEntity> allAssets, TaskRequest request, SecuritySession session)
            throws BaseTeamsException{
        log.trace(">>saveAssetContent()");
        //pull out the assets only with content
        ArrayList<AssetEntity> assetsWithContent = new ArrayList<AssetEntity>(allAssets);

        ListIterator<AssetEntity> assetIter = assetsWithContent.listIterator();
        while(assetIter.hasNext()){
            Asset asset = assetIter.next().getAsset();
            if(asset.getAssetContentInfo() == null
                    || asset.getAssetContentInfo().getMasterContent() == null){
                assetIter.remove();
            }else{
                // Assets with master content are flagged here before saving, while the content
                // still points at working-area files.
                updateMoveContentFlag(asset.getAssetContentInfo());
            }
        }

        if(!assetsWithContent.isEmpty()){
            SaveAssetContentInfoTask saveContentTask = new SaveAssetContentInfoTask(assetsWithContent);
            saveContentTask.setUpdateAssetEntities(false);
            saveContentTask.setUpdateMetadataFlag(false);
            TaskResult saveRes = saveContentTask.execute(request, session);
            if(!saveRes.isResultSuccessful()){
                throw new BaseTeamsException("message.error.content.store-content-failed",
                        "Content save failed");
            }
            log.debug("Content saved successfully.");
            // Stored so deleteSavedContent can remove this content if a later step throws.
            _savedContentList = (List<ContentInfoEntity>) saveRes.getResultObject();
        }
        log.trace("<<saveAssetContent()");

    }

    /**
     * Always returns false, so updateMoveContentFlag and cleanupWorkingArea never act, whatever
     * CLEANUP_WORKING_AREA holds.
     */
    private boolean shouldCleanupWorkingArea(){
        return false;
    }

    /**
     * Marks the master and supporting content files that lie in the
     * working area as temporary files.
     *
     */
    private void updateMoveContentFlag(AssetContentInfo assetContentInfo){
        if(shouldCleanupWorkingArea()){
            try {
                if(_workingDirCanonicalPath == null){
                    _workingDirCanonicalPath = _workingDir.getCanonicalPath();
                }
                ContentInfo master = assetContentInfo.getMasterContent();
                if(master != null && master.getFile() != null){
                    // Prefix match on canonical paths: only files inside the working directory are
                    // marked temporary.
                    if(master.getFile().getCanonicalPath().startsWith(_workingDirCanonicalPath)){
                        master.getContentData().setTempFile(true);
                    }
                }

                List<ContentInfo> supportingContentList = assetContentInfo.getSupportingContentList();
                if(supportingContentList != null && !supportingContentList.isEmpty()){
                    Iterator<ContentInfo> supportingIter = supportingContentList.iterator();
                    while(supportingIter.hasNext()){
                        ContentInfo sup = (ContentInfo)supportingIter.next();
                        if(sup.getFile() != null){
                            if(sup.getFile().getCanonicalPath().startsWith(_workingDirCanonicalPath)){
                                sup.getContentData().setTempFile(true);
                            }
                        }
                    }
                }
            } catch (IOException ie){
                log.warn("Unable to determine canonical path for a file: " + ie, ie);
            }
        }
    }

    /**
     * Performs a final update on each asset, after all the various content, metadata, etc
     * has been saved.  This sets the asset and content states, the import job id, and
     * performs one last save.
     *
     * @param allAssets all the assets being imported
     * @param request the request being performed
     * @param session the session the request is being performed for
     * @throws BaseTeamsException if an error occurs during the final update
     */
    private void performFinalAssetUpdate(List<AssetEntity> allAssets, TaskRequest request, SecuritySession session)
            throws BaseTeamsException{
        log.trace(">>performFinalAssetUpdate()");
        Iterator<AssetEntity> assets = allAssets.iterator();
        while(assets.hasNext()){
            Asset asset = assets.next().getAsset();

            //update the states, etc
            Date now = new Date();
            asset.setAssetState("NORMAL");
            asset.setAssetStateLastUpdateDate(now);
            asset.setAssetStateUserId(session.getUserId());
            asset.setContentState("NORMAL");
            asset.setContentStateLastUpdateDate(now);
            asset.setContentStateUserId(session.getUserId());

            //ensure the job id is properly set
            asset.setImportJobId(_importJob.getImportJobId().getTeamsNumberId());
        }

        UpdateCoreAssetAttributesTask updateTask = new UpdateCoreAssetAttributesTask(allAssets);
        // No lock is required, because the assets were created by this import.
        updateTask.setRequiresAssetLock(false);
        updateTask.setUpdateMetadataFlag(true);
        TaskResult updateRes = updateTask.execute(request, session);
        if(!updateRes.isResultSuccessful()){
            throw new BaseTeamsException("message.error.asset.cannot-update-asset",
                    "Asset update failed");
        }
        log.debug("Asset update completed.");
        log.trace("<<performFinalAssetUpdate()");
    }

    /**
     * Assigns the metadata to each asset.
     *
     * @param allAssets all assets being imported
     * @param request the request being performed
     * @param session the session the request is being performed for
     * @throws BaseTeamsException if an error occurs saving the metadata
     */
    private void saveMetadata(List<AssetEntity> allAssets, TaskRequest request, SecuritySession session)
            throws BaseTeamsException{
        log.trace(">>saveMetadata()");
        ArrayList<AssetEntity> assetsWithMeta = new ArrayList<AssetEntity>(allAssets);

        ListIterator<AssetEntity> assetIter = assetsWithMeta.listIterator();
        while(assetIter.hasNext()){
            Asset asset = assetIter.next().getAsset();
            if(asset.getMetadata() == null || !asset.getMetadata().containsFields()){
                assetIter.remove();
            }
        }

        if(!assetsWithMeta.isEmpty()){
            //disable event sending
            boolean origEventSuppressed = request.isEventSendingSuppressed();
            // A copy suppresses events for the metadata save without altering the caller's request
            // object.
            TaskRequest requestCopy = (TaskRequest) request.clone();
            requestCopy.setEventSendingSuppressed(true);
            SaveIndividualAssetMetadataTask metaTask = new SaveIndividualAssetMetadataTask(assetsWithMeta);
            metaTask.setUpdateMetadataFlag(false); //not necessary - handled by final update
            //Set Import flags
            metaTask.setApplyImportValidationRules(true);
            metaTask.setImportRequest(true);
            metaTask.setUpdateAssetEntities(false); //not necessary - handled by final update
            TaskResult saveRes = metaTask.execute(requestCopy, session);
            //reset event sending
            request.setEventSendingSuppressed(origEventSuppressed);
            if(!saveRes.isResultSuccessful()){
                throw new BaseTeamsException("message.error.asset.cannot-save-metadata",
                        "Metadata assignment failed");
            }
            log.debug("Metadata saved successfully.");
        }
        log.trace("<<saveMetadata()");
    }

    private void saveVocabTerms(List<AssetEntity> allAssets, TaskRequest request, SecuritySession session)
            throws BaseTeamsException{
        log.trace(">>saveVocabTerms()");
        ArrayList<AssetEntity> assetsWithTerms = new ArrayList<AssetEntity>(allAssets);

        ListIterator<AssetEntity> assetIter = assetsWithTerms.listIterator();
        while(assetIter.hasNext()){
            Asset asset = assetIter.next().getAsset();
            if(asset.getVocabTermList() == null || asset.getVocabTermList().isEmpty()){
                assetIter.remove();
            }
        }

        if(!assetsWithTerms.isEmpty()){
            AssignTermsToAssetsTask task = new AssignTermsToAssetsTask(assetsWithTerms);
            task.setUpdateMetadataFlag(false); //not necessary - handled by final update
            TaskResult saveRes = task.execute(request, session);
            if(!saveRes.isResultSuccessful()){
                throw new BaseTeamsException("message.error.vocabulary.unable-to-assign-terms",
                        "Term assignment failed");
            }
            log.debug("Vocab terms assigned successfully.");
        }
        log.trace("<<saveVocabTerms()");
    }

    /**
     * Saves all the security policies.
     * <br/>TODO : improve performance of this by bulk processing
     *
     * @param jobWrapper the import job wrapper
     * @throws BaseTeamsException if an error occurs trying to assign the security policies
     */
    private void saveSecurityPolicies(ImportJobWrapper jobWrapper)
            throws BaseTeamsException{
        log.trace(">>saveSecurityPolicies()");

        AssignSecurityPolicesToNewAssetsTask task = new AssignSecurityPolicesToNewAssetsTask(jobWrapper.getAllAssetEntities());
        task.setUpdateAssetEntities(false);
        task.setUpdateMetadataFlag(false);
        TaskResult polResult = task.execute(jobWrapper.getRequest(), jobWrapper.getSession());
        // A failed policy assignment fails the import.
        if(polResult.isResultSuccessful()){
            log.debug("All security policies successfully assigned");
        }else{
            throw new BaseTeamsException("message.error.assigning-security-policies",
                    "Security policy assignment failed");
        }

        log.trace("<<saveSecurityPolicies()");

    }

    /**
     * Saves all the links between the imported assets and any
     * additionally referenced source assets.
     *
     * @param request the request being performed
     * @param session the session the request is being performed for
     * @param jobWrapper the import job wrapper
     * @param links links to add
     * @throws BaseTeamsException if an error occurs trying to add the links
     */
    private void saveLinks(TaskRequest request, SecuritySession session,
                           ImportJobWrapper jobWrapper, Collection<Link> links)
            throws BaseTeamsException{
        //copy all imported assets
        List<AssetEntity> assetsToLink = new ArrayList(jobWrapper.getAllAssetEntities());

        //grab any additional referenced source assets
        Set<AssetIdentifier> additionalIds = jobWrapper.getAdditionalSourceAssetIdsOfLinks();
        if(additionalIds != null && !additionalIds.isEmpty()){
            //grab the asset entities for all the additional links
            List<AssetIdentifier> idList = new ArrayList(additionalIds);
            RetrieveAssetsTask retrieveAssetsTask = new RetrieveAssetsTask(idList);
            TaskResult<AssetEntity[]> retResult = retrieveAssetsTask.execute(request, session);
            if(!retResult.isResultSuccessful()){
                log.error("Unable to retrieve additional link source assets");
                BaseTeamsException bte = new BaseTeamsException(
                                        "message.error.asset.links.add-links-failed",
                        "Unable to retrieve assets for linking during import");
                bte.setFailedUnitIdCol(idList);
                throw bte;
            }
            AssetEntity [] additionalAssets = retResult.getResultObject();
            assetsToLink.addAll(Arrays.asList(additionalAssets));
        }


        //Call task to save the links
        AddOrUpdateLinkAssignmentsTask linksTask = new AddOrUpdateLinkAssignmentsTask(assetsToLink, links);
        // Locks are ignored so links can be added to additional referenced source assets.
        linksTask.setIgnoreLocks(true);
        TaskResult result = linksTask.execute(request, session);
        if(result.isResultSuccessful()){
            log.debug("All links successfully added.");
        }else{
            throw new BaseTeamsException("message.error.asset.links.add-links-failed",
                    "Unable to save links");
        }
    }

    /**
     * Performs an import job specific tasks on task failure.
     *
     * @param request the request being performed
     * @param session the session the request is being performed for
     */
    protected void taskFailed(TaskRequest request, SecuritySession session){
        super.taskFailed(request, session);
    }

    /**
     * Removes any content that was previously saved.
     *
     */
    private void deleteSavedContent(TaskRequest request, SecuritySession session) {
        if(_savedContentList != null){
            log.info("Cleaning up saved content...");
            // Changes the shared request's error handling so one failed delete does not stop
            // deletion of the rest.
            request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
            ContentInfoEntity [] infos = _savedContentList.toArray(new ContentInfoEntity[_savedContentList.size()]);
            try{
                DeleteContentTask dct = new DeleteContentTask(infos, null, true);
                // Shared thumbnail and preview checks are bypassed so content created by this job
                // can be removed.
                dct.setIgnoreSharedThumbnailAndPreviewCheck(true);
                dct.execute(request, session);
            }catch(BaseTeamsException bte){
                log.warn("Unable to delete content after unsuccesful import: " + bte);
            }
        }
        //remove renditions
        if(_savedRenditionIdList != null){
            try{
                // Renditions are tracked by id only, so their entities are fetched before
                // deletion.
                ContentInfoEntity [] rendEntities = (ContentInfoEntity []) new RetrieveContentInfoTask(_savedRenditionIdList)
                        .execute(request, session).getResultObject();                
                DeleteContentTask dct = new DeleteContentTask(rendEntities, null, true);
                dct.setIgnoreSharedThumbnailAndPreviewCheck(true);
                dct.execute(request, session);
            }catch(BaseTeamsException bte){
                log.warn("Unable to delete rendition content after unsuccesful import: " + bte);
            }
        }
    }

    /**
     * Performs any import job specific tasks on task success.
     * @param result task result
     * @param request task request
     * @param session requesting session
     */
    protected void taskSuccessful(TaskResult result, TaskRequest request, SecuritySession session){
        super.taskSuccessful(result, request, session);
    }

    private void cleanupWorkingArea(){
        log.trace(">>cleanupWorkingArea()");
        if(shouldCleanupWorkingArea()){
            if(_workingDir != null){
                if(log.isInfoEnabled()){
                    log.info("Cleaning import working directory " + _workingDir.getAbsolutePath());
                }
                try {
                    FileUtils.deleteDirectory(_workingDir);
                } catch (IOException ie){
                    log.warn("Unable to delete import working directory ("
                                + _workingDir.getAbsolutePath() + "): " + ie, ie);
                }
            }
        }else{
            log.debug("Job is not specified for cleanup. Leaving working directory intact.");
        }
        log.trace("<<cleanupWorkingArea()");
    }

    /**
     * If we have a BPM process associated with this import job, send the import status to BPM
     * @param status true for success
     * @throws BaseTeamsException
     */
    private void sendStatusMessageToBPM(boolean status) throws BaseTeamsException{
        //send the message to BPM that the job is done
        if (_importJob.getProcessInstanceId() != null) {
            //create the hashmap of the parameters for the selector
            Map<Object, String> messageSelector = new HashMap<Object, String>();
            messageSelector.put(BPMConstants.BPMSelectorProperty.EXTERNAL_ID, _importJob.getProcessInstanceId().toString());

            //create the hashmap to contain the message objects
            Map<String, Object> messageMap = new HashMap<String, Object>();
            messageMap.put("BPM_IMPORT_JOB_STATUS", status);

            BPMMessagePublisher.sendCompleteJobMessage(messageSelector, false, true, messageMap);
        }
    }

}

package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.content.EldanexContentManager;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;
import com.eldanex.server.content.util.ContentUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Description: Stores new binary content.
 * 
 * 
 */
public final class StoreNewContentTask extends
        TeamsTask<List<ContentInfoEntity>> {
    /**
     * Used when unit of size is not set in ContentInfo.
     */
    private static final String DEFAULT_UNIT_OF_SIZE = "BYTES"; //$NON-NLS-1$
    
    /** Temporary content directory */
    private static final File TEMP_CONTENT_DIR = new File(Preferences.getPreference(
            "CONTENT", //$NON-NLS-1$
            "STORAGE", //$NON-NLS-1$
            "TEMP_DIR", //$NON-NLS-1$
            System.getProperty("user.home") + "/temp")); //$NON-NLS-1$ //$NON-NLS-2$


    private static final Log log = LogFactory
            .getLog(StoreNewContentTask.class);

    private List<ContentInfo> _contentInfo;

    private ContentDataRequest _contentDataRequest;

    private List<ContentInfo> _savedContentInfo;
    
    /**
     * Constructs a new StoreNewContentTask object.
     */
    public StoreNewContentTask() {
    }

    /**
     * Constructs a new StoreNewContentTask object. Does not execute the
     * task.
     * 
     * @param contentInfo The ContentInfo[] array to store
     * @param dataRequest Optional data request - use this to pass extra
     *            information (e.g. input/output directory) to the content
     *            manager(s)
     */
    public StoreNewContentTask(ContentInfo[] contentInfo,
            ContentDataRequest dataRequest) {
        setContentInfo(contentInfo);
        setContentDataRequest(dataRequest);
    }
    
    /**
     * Constructs a new StoreNewContentTask object. Does not execute the
     * task.
     * 
     * @param contentInfo The ContentInfo list to store
     * @param dataRequest Optional data request - use this to pass extra
     *            information (e.g. input/output directory) to the content
     *            manager(s)
     */
    public StoreNewContentTask(List<ContentInfo> contentInfo,
            ContentDataRequest dataRequest) {
        setContentInfo(contentInfo);
        setContentDataRequest(dataRequest);
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    protected TaskResult<List<ContentInfoEntity>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        final boolean debug = log.isDebugEnabled();
        TeamsIdentifier lastContentManagerId = null;
        EldanexContentManager contentManager = null;
        // A single resources object is shared by every storeContent call in this run.
        final ServerPluginResources resources = new ServerPluginResources(request
                .getStorageContext(), session);

        try {

            // Maintain a list of successfully saved ContentInfo objects -
            // if any errors occur we will roll back (delete) them
            _savedContentInfo = new ArrayList<ContentInfo>(_contentInfo.size());
            
            Iterator<ContentInfo> infos = _contentInfo.iterator();
            while (infos.hasNext()) {
                ContentInfo info = infos.next();
                TeamsIdentifier cmId = info.getContentManagerId();
                if (cmId == null) {
                    // validateRequestAndParameters guarantees the request and its manager id exist
                    // whenever a ContentInfo has no manager id of its own.
                    assert _contentDataRequest != null : "ContentDataRequest failed null check - should have been checked in validate method"; //$NON-NLS-1$
                    cmId = _contentDataRequest.getContentManagerId();
                }
                // The content manager is reloaded only when the id changes, so grouping infos by
                // manager avoids repeated lookups. An input of A, A, B, A triggers three loads.
                if (!cmId.equalsId(lastContentManagerId)) {
                    // Retrieve content manager instance
                    log.debug("Loading content manager..."); //$NON-NLS-1$
                    contentManager = ContentManagerEntityStorageManager
                            .getInstance()
                            .retrieveContentManagerEntityWithId(cmId,
                                    request.getStorageContext())
                            .getEldanexContentManager();
                    lastContentManagerId = cmId;
                }
                
                if (debug) log.debug("Storing content: " + info); //$NON-NLS-1$

                // Ensure id is set
                if (info.getId() == null) {
                    // The id has to be set before storing because the fallback content path below
                    // is built from it.
                    info.setId(TeamsIdUtil.generateUniqueId());
                }
                
                // Ensure unit of size is set
                if (info.getUnitOfSize() == null) {
                    info.setUnitOfSize(DEFAULT_UNIT_OF_SIZE);
                }

                // Attempt to set mime type if not set by calling client
                if (info.getMimeType() == null) {
                    // The file name is preferred over the info name when guessing the mime type
                    // from the extension.
                    String name = null;
                    if (info.getFile() != null) {
                        name = info.getFile().getName();
                    } else {
                        name = info.getName();
                    }
                    if (name != null) {
                        info.setMimeType(ContentUtils.getMimeTypeByFileExtension(name, request));
                        if (info.getMimeType() == null) {
                            log.warn("No registered file extension found for file name "
                                    + name);
                        }
                    }
                    if (info.getMimeType() == null) {
                        log.warn("Unable to determine mime type - setting default mime type"); //$NON-NLS-1$
                        // Every stored info ends up with a mime type; when the extension is
                        // unknown this generic binary type is used.
                        info.setMimeType("application/octet-stream"); //$NON-NLS-1$
                    }
                }

                // If the size was not specified, and we are dealing with a file
                // then try to populate the size
                if (info.getContentSize() == null && info.getFile() != null) {
                    // The size is filled in only for file sources; byte-array and stream sources
                    // keep a null size unless the caller set one.
                    info.setContentSize(info.getFile().length());
                }

                // Store the content
                storeContent(contentManager, info, _contentDataRequest, resources);
                log.debug("Content stored."); //$NON-NLS-1$

                // Ensure the content path is set
                if (info.getContentPath() == null) {
                    // Use the id to create a unique content path
                    info.setContentPath(
                            "data" + File.separator + info.getId().asString());  //$NON-NLS-1$
                    if (log.isDebugEnabled()) log.debug("Content manager did not set a path - generated a path of " + info.getContentPath()); //$NON-NLS-1$
                }
                
                // Update the list of successfully saved ContentInfo objects
                _savedContentInfo.add(info);
            }
        } catch (IOException e) {
            // An IOException aborts the loop, and the content stored so far is rolled back through
            // taskFailed.
            throw new BaseTeamsException(
                    "message.error.content.store-content-failed",
                    "io error: " + e, e); //$NON-NLS-1$
        }

        // If we get here, we stored all content successfully - now create the
        // record
        log.debug("Creating entities..."); //$NON-NLS-1$
                                                           
        // Entities are created only after every content save succeeds, so a storage failure leaves
        // no records.
        List<ContentInfoEntity> entities = ContentInfoEntityStorageManager
                .getInstance().createContentInfoEntities(_contentInfo,
                        request.getStorageContext());

        TaskResult<List<ContentInfoEntity>> result = new TaskResult<List<ContentInfoEntity>>();
        result.setResultObject(entities);
        log.trace("<<executeTask()");
        
        // The locally built result is not what gets returned; the result comes from
        // ContainerUtils.
        return ContainerUtils.createTaskResult(entities);
    }

    /**
     * Stores the given ContentInfo instance using the specified
     * <code>contentManager</code> instance. On return, the ContentInfo will be
     * updated with the storage information. This method may use a temporary
     * file or input stream if the content manager does not support the current
     * data source.
     * 
     * @param contentManager The EldanexContentManager to call storeContent on.
     *            Must not be <code>null</code>.
     * @param info The ContentInfo to store
     * @param contentDataRequest Generic request object - set properties
     *            required by content manager for the type of data you are
     *            storing
     * @param resources server plugin resources object
     * @throws IOException if unable to create/write temp file
     * @throws BaseTeamsException if unable to store content
     */
    private void storeContent(EldanexContentManager contentManager,
            ContentInfo info, ContentDataRequest contentDataRequest, ServerPluginResources resources)
            throws IOException, BaseTeamsException {
        log.trace(">>storeContent()");
        File tempFile = null;
        InputStream tempStream = null;
        ContentData.ContentDataSource existingSource = info.getContentData().getDataSource();
        // The content manager picks the form it wants the data in. Only FILE and INPUTSTREAM
        // conversions are supported; a matching source is passed through as-is.
        ContentData.ContentDataSource cmSource = contentManager
                .getPreferredStorageDataSource(existingSource);
        ContentData cd;
        if (cmSource != existingSource) {
            // If the preferred storage source isn't equal to the current data
            // source then we need to create a new ContentData with the required source
            if (cmSource == ContentData.ContentDataSource.FILE) {
                // Get as file
                log.debug("Creating file source"); //$NON-NLS-1$
                // Byte-array or stream data is written to a temp file, which is deleted once the
                // manager call returns.
                tempFile = writeContentToTempFile(info);
                cd = new ContentData();
                cd.setFile(tempFile);
                cd.setTempFile(true);
            } else if (cmSource == ContentData.ContentDataSource.INPUTSTREAM) {
                log.debug("Creating inputstream source"); //$NON-NLS-1$
                cd = new ContentData();
                if (existingSource == ContentData.ContentDataSource.BYTE_ARRAY) {
                    tempStream = new ByteArrayInputStream(info.getContentBytes());
                    cd.setInputStream(tempStream);
                } else if (existingSource == ContentData.ContentDataSource.FILE){
                    // This stream is opened here and closed in the finally block below, even if
                    // the store call fails.
                    tempStream = new FileInputStream(info.getFile());
                    cd.setInputStream(tempStream);
                } else {
                    throw new BaseTeamsException(
                            "message.error.content.unsupported-storage-type",
                            "Unexpected storage source type: " + existingSource); //$NON-NLS-1$    
                }
            } else {
                throw new BaseTeamsException(
                        "message.error.content.unsupported-storage-type",
                        "Unsupported value returned from getPreferredStorageDataSource: " + cmSource + " - only FILE or INPUTSTREAM are currently supported"); //$NON-NLS-1$ //$NON-NLS-2$                
            }
        } else {
            log.debug("Existing source and CM source match"); //$NON-NLS-1$
            cd = info.getContentData();
        }
        // The info's data source is replaced, so later code sees the converted source rather than
        // the caller's original.
        info.setContentData(cd);
        
        try {
            // Call the content manager to store the content - 
            // it may set the content path
            contentManager.storeContent(info, contentDataRequest, resources);
        } finally {
            if (tempFile != null) {
                if (!tempFile.delete()) {
                    log.warn("Unable to delete temp file " + tempFile.getAbsolutePath());
                }
            }
            if (tempStream != null) {
                IOUtils.closeQuietly(tempStream);
            }
        }
        log.trace("<<storeContent()");
    }

    /**
     * Writes the content for the given ContentInfo to a temp file.
     * 
     * @param info The ContentInfo
     * @return The temp file
     * @throws IOException if unable to write to the temp file
     * @throws BaseTeamsException if unable to write content data
     */
    private File writeContentToTempFile(ContentInfo info)
            throws IOException, BaseTeamsException {
        log.trace(">>writeContentToTempFile()");
        // The directory is created lazily; an existing directory or a successful mkdirs both allow
        // the write to go ahead.
        if (!TEMP_CONTENT_DIR.exists() && !TEMP_CONTENT_DIR.mkdirs()) {
            throw new IOException("Unable to create directory " + TEMP_CONTENT_DIR.getAbsolutePath());       
        }
        String name = info.getName();
        if (name == null || name.length() < 3) {
            // createTempFile needs a prefix of at least three characters; a shorter name is
            // replaced here.
            name = "notspecified";
        }
        File f = File.createTempFile(name, ".dat", TEMP_CONTENT_DIR);
        if (log.isDebugEnabled()) {
            log.debug("Saving temp file " + f.getAbsolutePath());
        }
        FileOutputStream out = new FileOutputStream(f);
        try {
            ContentData.ContentDataSource src = info.getContentData().getDataSource();
            if (src == ContentData.ContentDataSource.BYTE_ARRAY) {
                // Data source is byte[] - convert to input stream and write
                IOUtils.copy(new ByteArrayInputStream(info.getContentBytes()), out);
            } else if (src == ContentData.ContentDataSource.INPUTSTREAM) {
                // Data source is inputstream - copy data from original inputstream
                // do not close the original inputstream, e.g. uploaded file stream
                IOUtils.copy(info.getContentData().getInputStream(), out);
            } else {
                throw new BaseTeamsException("message.error.content.unsupported-storage-type",
                        "Unexpected storage source type: " + src);
            }
            out.flush();
        } finally {
            // The output is closed even when an unsupported source throws, although the partly
            // created temp file is left on disk.
            out.close();
        }
        log.trace("<<writeContentToTempFile()");
        return f;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#taskFailed(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected void taskFailed(TaskRequest request, SecuritySession session) {
        log.info("Task failed. Rolling back content saves...");
        // Rollback is best effort: each delete failure is logged and the remaining items are still
        // attempted.
        if (_savedContentInfo != null && !_savedContentInfo.isEmpty()) {
            ServerPluginResources resources = new ServerPluginResources(request
                    .getStorageContext(), session);
            Iterator<ContentInfo> infos = _savedContentInfo.iterator();
            while (infos.hasNext()) {
                ContentInfo info = infos.next();
                try {
                    deleteContent(info, request, resources);
                } catch (Exception e) {
                    log.error("Unable to delete content " + info + ": " + e, e);
                }
            }
        }
        super.taskFailed(request, session);
    }
    
    /**
     * Deletes the content for the specified ContentInfo.
     * 
     * @param info The ContentInfo to delete content for
     * @param request The TaskRequest
     * @param resources Server plugin resources
     * @throws BaseTeamsException if unable to delete content
     * @throws IOException if an IO error occurs
     */
    private void deleteContent(ContentInfo info, TaskRequest request, ServerPluginResources resources) 
    throws BaseTeamsException, IOException {
        log.info("Deleting content " + info);
        // This uses the info's own manager id, or the data request's id when the info has none.
        TeamsIdentifier cmId = info.getContentManagerId();
        if (cmId == null) {
            cmId = _contentDataRequest.getContentManagerId();
        }
        EldanexContentManager contentManager = ContentManagerEntityStorageManager
                .getInstance()
                .retrieveContentManagerEntityWithId(cmId,
                        request.getStorageContext())
                .getEldanexContentManager();
        contentManager.deleteContent(info, _contentDataRequest, resources);
    }

    /**
     * Sets the ContentDataRequest.
     * 
     * @param contentDataRequest The contentDataRequest to set.
     */
    public void setContentDataRequest(ContentDataRequest contentDataRequest) {
        _contentDataRequest = contentDataRequest;
    }

    /**
     * Sets the contentInfo.
     * 
     * @param contentInfo The contentInfo to set.
     */
    public void setContentInfo(ContentInfo[] contentInfo) {
        // Arrays.asList is a fixed-size view backed by the caller's array.
        _contentInfo = Arrays.asList(contentInfo);
    }

    /**
     * Sets the contentInfo.
     * 
     * @param contentInfo The contentInfo to set.
     */
    public void setContentInfo(List<ContentInfo> contentInfo) {
        _contentInfo = contentInfo;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>validateRequestAndParameters()");
        // Ensure at least one ContentInfo was passed
        super.assertParameter("contentInfo", //$NON-NLS-1$
                _contentInfo != null && !_contentInfo.isEmpty(),
                "contentInfo cannot be null/empty"); //$NON-NLS-1$
        
        Iterator<ContentInfo> content = _contentInfo.iterator();
        while (content.hasNext()) {
            ContentInfo c = content.next();
            // Every item needs a manager id, either its own or the request's default.
            if (c.getContentManagerId() == null
                    && (_contentDataRequest == null || _contentDataRequest.getContentManagerId() == null)) {
                // A content manager must come from the ContentInfo or the ContentDataRequest
                throw new BaseTeamsException(
                        "message.error.common.request-parameter-not-valid",
                        "No ContentManagerId set. The ContentManagerId must be set for every ContentInfo object or set in the ContentDataRequest"); //$NON-NLS-1$                    
            }
            // A name is required on every item, although writeContentToTempFile still handles an
            // empty one.
            if (c.getName() == null || c.getName().length() == 0) {
                throw new BaseTeamsException(
                        "message.error.common.request-parameter-not-valid",
                        "No name set. The name must be set for every ContentInfo object"); //$NON-NLS-1$
            }
            if (c.getContentKind() == null || c.getContentKind().length() == 0) {
                throw new BaseTeamsException(
                        "message.error.common.request-parameter-not-valid",
                        "No contentKind set. The contentKind must be set for every ContentInfo object"); //$NON-NLS-1$
            }
        }

        log.trace("<<validateRequestAndParameters()");
    }
}

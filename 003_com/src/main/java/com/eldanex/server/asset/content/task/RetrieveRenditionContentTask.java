package com.eldanex.server.asset.content.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentData.ContentDataSource;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.RetrieveContentInfoTask;
import com.eldanex.server.content.task.RetrieveContentTask;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task object for retrieving
 * content (such as a thumbnail or a preview)
 * for an asset.  Loads the thumbnail, preview,
 * PDF preview and Mac resource content referenced
 * by the asset.
 * 
 * <p>Returns content in the format requested by the caller (File, InputStream, etc.)
 * The caller must specify the destination directory if the data is to be returned
 * as a file.</p>
 */
public class RetrieveRenditionContentTask extends AssetTask {
    /**
     * Shared by every call in this class; messages bracket executeTask and loadContent at trace
     * level.
     */
    private static final Log log = LogFactory.getLog(RetrieveRenditionContentTask.class);
    private RenditionLoadRequest _loadRequest;
    private ContentDataRequest _dataRequest;
    
    // ===== Constructors
    public RetrieveRenditionContentTask(AssetIdentifier assetId, RenditionLoadRequest loadRequest,
            ContentDataRequest dataRequest) {
        // Only the asset id is known here; the entity is loaded later by loadAssetsAndSetAssetIds
        // in executeTask.
        super(assetId);
        setLoadRequest(loadRequest);
        setDataRequest(dataRequest);
    }
    
    public RetrieveRenditionContentTask(AssetEntity assetEntity, RenditionLoadRequest loadRequest,
            ContentDataRequest dataRequest) {
        // Wraps the single entity in an array; executeTask only ever reads index 0 of the loaded
        // assets.
        super(new AssetEntity[] { assetEntity });
        setLoadRequest(loadRequest);
        setDataRequest(dataRequest);
    }
    
    // ===== Task Overrides
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Base validation runs first so the checks below apply only once the common request checks
        // have passed.
        super.validateRequestAndParameters(request, session);
        // Validate load request; it's required
        super.assertParameterNotNull("loadRequest", _loadRequest);
        // If requested format is file, then destination directory is required
        if (_loadRequest.getRequestedFormat() == ContentDataSource.FILE && _loadRequest.getDestinationDirectory() == null) {
            // A FILE request has nowhere to write without a directory, so it is rejected before
            // any work or directory creation starts.
            throw new BaseTeamsException("message.error.common.required-parameter-not-set","Destination directory is required for a requested format of file " +
                "content");
        }
        // Only file, input stream, byte array and URL formats are supported
        if (_loadRequest.getRequestedFormat() != ContentDataSource.FILE && 
                _loadRequest.getRequestedFormat() != ContentDataSource.INPUTSTREAM &&
                _loadRequest.getRequestedFormat() != ContentDataSource.BYTE_ARRAY &&
                _loadRequest.getRequestedFormat() != ContentDataSource.URL) {
            // Any other ContentDataSource value is rejected here, so executeTask and loadContent
            // only ever see FILE, INPUTSTREAM, BYTE_ARRAY or URL.
            throw new BaseTeamsException("message.error.common.unsupported.operation","This method of content retrieval only supports File, " +
                "InputStream, and byte array");
        }
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        // Directory handling happens before loading the asset so a bad destination fails the task
        // without any content being fetched.
        if (_loadRequest.getRequestedFormat() == ContentDataSource.FILE) {
            if (!_loadRequest.getDestinationDirectory().exists()) {
                // mkdirs also creates missing parents; a false result means nothing usable exists
                // at the path, so the task stops.
                if (!_loadRequest.getDestinationDirectory().mkdirs()) {
                    throw new BaseTeamsException("message.error.common.filesystem-error","Unable to create directory " + 
                        _loadRequest.getDestinationDirectory().getAbsolutePath());
                }
            } else if (!_loadRequest.getDestinationDirectory().isDirectory()) {
                // An existing plain file at the destination path cannot hold content files, so it
                // is treated as an invalid request.
                throw new BaseTeamsException("message.error.common.invalid-request","Given destination is not a directory: " + 
                    _loadRequest.getDestinationDirectory().getAbsolutePath());
            }
        }
        // Load the asset
        super.loadAssetsAndSetAssetIds(request, session);
        // Users must have view summary permission for thumbnails and
        // view preview permission for previews and PDF previews.
        if (!request.isPermissionsCheckingSuppressed()) {
            // The permission is checked only for the renditions actually requested; a caller that
            // suppresses checking skips all of them.
            if (_loadRequest.isLoadThumbnail() == true) {
                super.validateAssetsHavePermission("text.securityPolicy.permission.SummaryViewPermission");
            }
            if (_loadRequest.isLoadPreview() == true || _loadRequest.isLoadPdfPreview() == true) {
                // One check covers both preview and PDF preview, since both need the same
                // preview-view permission.
                super.validateAssetsHavePermission("text.securityPolicy.permission.PreviewViewPermission");
            }
            log.debug("Permissions check passed");
        }
        
        // Permissions are OK; continue
        AssetEntity assetEntity = super.getAssets()[0];
        // Renditions that are not requested or not present stay unset, so callers see null for
        // them rather than an error.
        RenditionContentInfo rendInfo = new RenditionContentInfo();
        if (_loadRequest.isLoadThumbnail()) {
            // Only when both ids are null is the thumbnail treated as absent; either one alone is
            // enough to load it.
            if (assetEntity.getThumbnailObjectId() == null && assetEntity.getThumbnailContentId() == null) {
                log.debug("Asset has no thumbnail");
                // Nothing to do
            } else {
                log.debug("Loading thumbnail content");
                // Item may have a thumbnail_content_id, or it might have a thumbnail_object_id --
                // try the 'sourced thumbnail' content first
                TeamsIdentifier thumbnailId = (assetEntity.getThumbnailContentId() != null) ? 
                                assetEntity.getThumbnailContentId() : assetEntity.getThumbnailObjectId();
                // The content id wins over the object id when both are set.
                ContentInfo thumbInfo = loadContent(thumbnailId, request, session);
                rendInfo.setThumbnailContent(thumbInfo);
            }
        }
        if (_loadRequest.isLoadPreview()) {
            if (assetEntity.getPreviewContentId() != null) {
                log.debug("Loading preview content");
                ContentInfo prevInfo = loadContent(assetEntity.getPreviewContentId(), request, session);
                rendInfo.setPreviewContent(prevInfo);
            } else {
                log.debug("Asset has no preview");
            }
        }
        // Only the PDF preview is renamed after the asset; other renditions keep the name from
        // their stored content info.
        if (_loadRequest.isLoadPdfPreview() == true) {
        	if (assetEntity.getPdfPreviewContentId() != null) {
        	log.debug("Loading PDF preview");
        	ContentInfo pdfInfo = loadContent(assetEntity.getPdfPreviewContentId(), request, session);
        	if (pdfInfo != null) {
        		rendInfo.setPdfPreviewContent(pdfInfo);
        		// The name is set after the content is loaded, so with FILE output the file on
        		// disk still carries the stored name while the returned info carries the asset
        		// name.
        		pdfInfo.setName(assetEntity.getName());
        	} else {
        		log.debug("Asset has no pdf preview");
        	}
        }
        }
        // Mac resource content needs no permission check above; it is loaded whenever requested
        // and present.
        if (_loadRequest.isLoadMacResource()) {
            if (assetEntity.getMacResourceContentId() != null) {
                log.debug("Loading mac resource");
                // Make sure that there is a macresource, then load it
                ContentInfo macInfo = loadContent(assetEntity.getMacResourceContentId(), request, session);
                if (macInfo != null)
                	rendInfo.setMacResourceContent(macInfo);
                else
                	log.debug("Asset has no mac resource");
            }
        }
        // Package it all up into a task result and return
        TaskResult result = new TaskResult<RenditionContentInfo>();
        // The result holds one RenditionContentInfo even when nothing was loaded; an empty object,
        // not a failure, signals no renditions.
        result.setResultObject(rendInfo);
        log.trace("<<executeTask()");
        return result;
    }

    // ===== Private Methods
    /*
     * Loads a content for a given content id, following the rules of this task's
     * RenditionLoadRequest object.
     * 
     * @param contentId Id of content to load
     * @param request Request context
     * @param session User session (authorization)
     * @return Content info with loaded content data
     * @throws BaseTeamsException An error occurred
     */
    private ContentInfo loadContent(TeamsIdentifier contentId, TaskRequest request, 
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>loadContent()");
        File destFile = null;
    	// RetrieveContentInfoTask takes a list, so the single id is wrapped in a one-element list
    	// and only element 0 of the result is read.
    	ArrayList<TeamsIdentifier> tmpList = new ArrayList<TeamsIdentifier>(1);
    	tmpList.add(contentId);
        // Content info is fetched first because its name is needed to build the destination file
        // before the data is copied.
        TaskResult infoResult = new RetrieveContentInfoTask(tmpList).execute(request, session);
        if (!infoResult.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.content.retrieval-failed","Unable to load content info for " +
                "content with id " + contentId, contentId);
        }
        // Assumes a successful result holds at least one entity for the single requested id.
        ContentInfo contentInfo = ((ContentInfoEntity[]) infoResult.getResultObject())[0].getContentInfo();
        // Only FILE output needs a destination file; for the other formats destFile stays null
        // when handed to RetrieveContentTask.
        if (_loadRequest.getRequestedFormat() == ContentDataSource.FILE) {
        	//verify for data traversal of the filepath and the filenames
        	try
        	{
        		// Both the directory and the stored file name pass the path-traversal checks, so a
        		// name such as one with parent-directory parts cannot place the file outside the
        		// destination.
        		destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_loadRequest.getDestinationDirectory()),
        			FilenameConflictUtils.validateFilenameForPathTraversal(contentInfo.getName()));
        	}
        	catch (BaseTeamsException ex)
        	{
        		log.error(" Provided path is invadlid ");
        		// The original exception is replaced by one carrying the combined path, so its
        		// cause is not passed on.
        		throw new BaseTeamsException("Invalid file path. It has data traversal issue.","The given file path (" 
        		+ _loadRequest.getDestinationDirectory() + contentInfo.getName() 
        		+ ") is invalid. Data traversal characters are in it.");
        	}
        	
            // An existing file is never overwritten; a new name is derived from the names already
            // in the directory.
            if (destFile.exists()) {
                log.warn("File already exists in desitnation directory: " + contentInfo.getName());
                // We don't want to overwrite the file at this point.
                // Generate a new unique name
                String newName = FilenameConflictUtils.generateUniqueFilename(contentInfo.getName(), 
                        FilenameConflictUtils.collectFilenames(_loadRequest.getDestinationDirectory()));
                try
        		{
	        		// The generated name goes through the same traversal checks as the stored
	        		// name.
	        		destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_loadRequest.getDestinationDirectory()),
							FilenameConflictUtils.validateFilenameForPathTraversal(newName));
        		}
	        	catch (BaseTeamsException ex)
        		{
	        		log.error(" Provided path is invadlid ");
	        		throw new BaseTeamsException("Invalid file path. It has data traversal issue.","The given file path (" 
	        		+ _loadRequest.getDestinationDirectory() + newName 
	        		+ ") is invalid. Data traversal characters are in it.");
                  }
                log.warn("Generated a new file name for copying the content to temp area. New file name is:" + newName);
                // A second clash means no free name was found; the task fails rather than
                // overwrite.
                if (destFile.exists()) {
                    // The generated name is already taken as well; give up rather than overwrite.
                    throw new BaseTeamsException("message.error.common.filesystem-error","A file with the same name and id was already found in the " +
                        "destination directory. Directory: " + _loadRequest.getDestinationDirectory().getAbsolutePath() +
                        "; ID=" + contentInfo.getId(), contentInfo.getId());
                }
            }
        }
        // destFile carries the unique name chosen above, so content may land under a name other
        // than contentInfo.getName().
        RetrieveContentTask contentTask = new RetrieveContentTask(contentId, _loadRequest.getRequestedFormat(), destFile, _dataRequest);
        // Delegate to the content task
        TaskResult result = contentTask.execute(request, session);
        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.content.retrieval-failed","Unable to retrieve content for content id " + 
                contentInfo.getId(), contentInfo.getId());
        }
        ContentData contentData = (ContentData) result.getResultObject();
        // The same ContentInfo from the info lookup is returned with its data attached, so name,
        // id and mime type come from that lookup.
        contentInfo.setContentData(contentData);
        log.trace("<<loadContent()");
        return contentInfo;
    }
    
    // ===== Properties
    public void setLoadRequest(RenditionLoadRequest loadRequest) {
        _loadRequest = loadRequest;
    }
    
    public void setDataRequest(ContentDataRequest dataRequest) {
        _dataRequest = dataRequest;
    }
}

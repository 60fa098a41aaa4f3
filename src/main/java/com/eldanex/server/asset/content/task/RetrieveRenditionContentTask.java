/*
 * Loads selected renditions of one asset (thumbnail, preview, PDF preview, Mac resource fork, FPO)
 * into a RenditionContentInfo that is returned as the task result. The load request and data
 * request fields are set by the constructors and read by validateRequestAndParameters, executeTask
 * and loadContent. executeTask relies on validation having rejected a null load request and a FILE
 * request without a destination directory. executeTask then prepares the destination directory,
 * loads the asset, checks view permissions, and calls loadContent once per requested rendition
 * that has an id. loadContent fetches the content info, picks a conflict-free destination file for
 * FILE requests, and runs a content retrieval task whose ContentData it attaches to the info.
 */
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

public class RetrieveRenditionContentTask extends AssetTask
{
    private static final Log log = LogFactory.getLog(RetrieveRenditionContentTask.class);

    private RenditionLoadRequest _loadRequest;
    private ContentDataRequest _dataRequest;


    /**
     * Constructor.
     * @param assetId The ID of the asset
     * @param loadRequest The request parameters
     * @param dataRequest The data request
     */
    public RetrieveRenditionContentTask(AssetIdentifier assetId, RenditionLoadRequest loadRequest, ContentDataRequest dataRequest)
    {
        super(assetId);

        setLoadRequest(loadRequest);
        setDataRequest(dataRequest);
    }


    /**
     * Constructor that takes an asset entity as a parameter.
     * @param assetEntity
     * @param loadRequest
     * @param dataRequest
     */
    public RetrieveRenditionContentTask(AssetEntity assetEntity, RenditionLoadRequest loadRequest, ContentDataRequest dataRequest)
    {
        // The entity is wrapped in a one-element array so that executeTask can take it back as
        // element zero.
        super(new AssetEntity[]{assetEntity});

        setLoadRequest(loadRequest);
        setDataRequest(dataRequest);
    }


    /**
     * Requires a non-null load request, requires a destination directory when FILE is requested,
     * and accepts only the FILE, INPUTSTREAM, BYTE_ARRAY and URL formats.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        super.validateRequestAndParameters(request, session);
        super.assertParameterNotNull("loadRequest", _loadRequest);

        // Check for missing destination directory
        if (_loadRequest.getRequestedFormat() == ContentDataSource.FILE && (_loadRequest.getDestinationDirectory() == null))
        {
            throw new BaseTeamsException("message.error.common.required-parameter-not-set",
                    "Destination directory is required for a requested format of file content");
        }

        // Check for unsupported content format (should only be FILE, INPUTSTREAM, BYTE_ARRAY or URL)
        if (_loadRequest.getRequestedFormat() != ContentDataSource.FILE &&
            _loadRequest.getRequestedFormat() != ContentDataSource.INPUTSTREAM &&
            _loadRequest.getRequestedFormat() != ContentDataSource.BYTE_ARRAY &&
            _loadRequest.getRequestedFormat() != ContentDataSource.URL)
        {
            throw new BaseTeamsException("message.error.common.unsupported.operation",
                    "This method of content retrieval only supports File, InputStream, and byte array");
        }
    }


    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // Check destination exists
        if (_loadRequest.getRequestedFormat() == ContentDataSource.FILE)
        {
            // A missing directory is created together with any missing parents, and a false result
            // from mkdirs becomes a filesystem error. A path that exists but is not a directory is
            // rejected.
            if (!_loadRequest.getDestinationDirectory().exists())
            {
                if (!_loadRequest.getDestinationDirectory().mkdirs())
                {
                    throw new BaseTeamsException("message.error.common.filesystem-error",
                            "Unable to create directory " + _loadRequest.getDestinationDirectory().getAbsolutePath());
                }
            }
            else if (!_loadRequest.getDestinationDirectory().isDirectory())
            {
                throw new BaseTeamsException("message.error.common.invalid-request",
                        "Given destination is not a directory: " + _loadRequest.getDestinationDirectory().getAbsolutePath());
            }
        }

        // Load and validate the asset
        super.loadAssetsAndSetAssetIds(request, session);
        // When the request suppresses permission checks, no check runs at all. Otherwise a
        // thumbnail needs the summary view permission, and a preview or PDF preview needs the
        // preview view permission. The Mac resource fork and FPO loads have no check here.
        if (!request.isPermissionsCheckingSuppressed())
        {
	        if (_loadRequest.isLoadThumbnail())
	        {
	            super.validateAssetsHavePermission("text.securityPolicy.permission.SummaryViewPermission");
	        }
	        if (_loadRequest.isLoadPreview() || _loadRequest.isLoadPdfPreview())
	        {
	            super.validateAssetsHavePermission("text.securityPolicy.permission.PreviewViewPermission");
	        }
	        log.debug("Permissions check passed");
        }

        // Initialize the result obj
        AssetEntity assetEntity = super.getAssets()[0];
        // Only the first loaded asset is used. Each rendition that is requested and has an id is
        // filled in; the others stay unset on the result.
        RenditionContentInfo rendInfo = new RenditionContentInfo();

        // Retrieve the thumbnail
        if (_loadRequest.isLoadThumbnail())
        {
            if (assetEntity.getThumbnailObjectId() == null && assetEntity.getThumbnailContentId() == null)
            {
                log.debug("Asset has no thumbnail");
            }
            else
            {
                log.debug("Loading thumbnail content");
                // The thumbnail content id is preferred over the thumbnail object id. If both are
                // set, the content id is loaded; if only the object id is set, that id is loaded
                // instead.
                TeamsIdentifier thumbnailId = (assetEntity.getThumbnailContentId() != null) ?
                        assetEntity.getThumbnailContentId() : assetEntity.getThumbnailObjectId();
                ContentInfo thumbInfo = loadContent(thumbnailId, request, session);
                rendInfo.setThumbnailContent(thumbInfo);
            }
        }

        // Retrieve the preview
        if (_loadRequest.isLoadPreview())
        {
            if (assetEntity.getPreviewContentId() != null)
            {
                log.debug("Loading preview content");
                ContentInfo prevInfo = loadContent(assetEntity.getPreviewContentId(), request, session);
                rendInfo.setPreviewContent(prevInfo);
            }
            else
            {
                log.debug("Asset has no preview");
            }
        }

        // Retrieve the PDF preview
        if (_loadRequest.isLoadPdfPreview())
        {
            if (assetEntity.getPdfPreviewContentId() != null)
            {
	            log.debug("Loading PDF preview");
	            ContentInfo pdfInfo = loadContent(assetEntity.getPdfPreviewContentId(), request, session);
	            if (pdfInfo != null)
	            {
	                rendInfo.setPdfPreviewContent(pdfInfo);
	
	                // The name is replaced after loading, so for a FILE request the file on disk
	                // keeps the content's own name. Only the returned info carries the asset name.
	                pdfInfo.setName(assetEntity.getName());
	            }
	            else
	            {
	                log.debug("Asset has no pdf preview");
	            }
            }
        }

        // Retrieve the mac resource fork
        if (_loadRequest.isLoadMacResource())
        {
            // A Mac resource fork is loaded only when it is requested and the asset has a Mac
            // resource content id; otherwise nothing is set and nothing is logged.
            if (assetEntity.getMacResourceContentId() != null)
            {
	            log.debug("Loading mac resource");
	            ContentInfo macInfo = loadContent(assetEntity.getMacResourceContentId(), request, session);
	            if (macInfo != null)
	            {
	                rendInfo.setMacResourceContent(macInfo);
	            }
	            else
	            {
	                log.debug("Asset has no mac resource");
	            }
            }
        }

        // Retrieve the FPO rendition
        if (_loadRequest.isLoadFPO() && assetEntity.getFpoContentId() != null)
        {
            // The FPO rendition is loaded only when it is requested and the asset has an FPO
            // content id, and a missing id is skipped without a log entry.
            rendInfo.setFPOContent(loadContent(assetEntity.getFpoContentId(), request, session));
        }

        // Always succeeds once it gets here. Any failed load has already thrown, so a partially
        // filled result is never returned.
        TaskResult result = new TaskResult();
        result.setResultObject(rendInfo);
        log.trace("<<executeTask()");
        return result;
    }

    /**
     * Load content for the given ID according to the current parameters.
     * @param contentId The ID of the content
     * @return The content info
     * @throws BaseTeamsException
     */
    private ContentInfo loadContent(TeamsIdentifier contentId, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>loadContent()");

        // First load the content info
        File destFile = null;
        // RetrieveContentInfoTask takes a list, so the single id is wrapped in a one-element list.
        // The first entry of the returned array is the info for that id.
        ArrayList<TeamsIdentifier> tmpList = new ArrayList<TeamsIdentifier>(1);
        tmpList.add(contentId);
        TaskResult infoResult = new RetrieveContentInfoTask(tmpList).execute(request, session);
        if (!infoResult.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.content.retrieval-failed",
                    "Unable to load content info for content with id " + contentId, contentId);
        }
        ContentInfoEntity contentInfoEntity = ((ContentInfoEntity[])infoResult.getResultObject())[0];
        ContentInfo contentInfo = contentInfoEntity.getContentInfo();

        // Set up destination
        if (_loadRequest.getRequestedFormat() == ContentDataSource.FILE)
        {
            try
            {
				// The destination is built from the checked destination directory and the checked
				// content name. Either check failing is rethrown as an invalid path error that
				// names the directory and file name.
				destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_loadRequest.getDestinationDirectory()), FilenameConflictUtils
						.validateFilenameForPathTraversal(contentInfo.getName()));
            }
            catch (BaseTeamsException e)
            {
	            // invalid filename or path
	            log.error(" Provided path is invadlid ");
	            throw new BaseTeamsException("Invalid file path. It has data traversal issue.", "The given file path ("
	                            + _loadRequest.getDestinationDirectory() + contentInfo.getName()
	                            + ") is invalid. Data traversal characters are in it.");
            }

            // Check for name conflicts in the destination directory
            if (destFile.exists())
            {
                // On a name clash, a unique name is generated against the names already in the
                // destination directory. For example, if the directory already holds a file with
                // the content's name, the generated name differs from every name collected there.
                log.warn("File already exists in desitnation directory: " + contentInfo.getName());

                // Get a list of existing files and generate a unique name
                String newName = FilenameConflictUtils.generateUniqueFilename(contentInfo.getName(),
                        FilenameConflictUtils.collectFilenames(_loadRequest.getDestinationDirectory()));
                try
                {
                	 destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_loadRequest
			                                    .getDestinationDirectory()), FilenameConflictUtils
			                                    .validateFilenameForPathTraversal(newName));
                }
                catch (BaseTeamsException e)
                {
    	            // invalid filename or path
    	            log.error(" Provided path is invadlid ");
    	            throw new BaseTeamsException("Invalid file path. It has data traversal issue.", "The given file path ("
    	                            + _loadRequest.getDestinationDirectory() + newName
    	                            + ") is invalid. Data traversal characters are in it.");
                }
               
                log.warn("Generated a new file name for copying the content to temp area. New file name is:"+newName);
                // If the generated name still points to an existing file, the content is not
                // written. A filesystem error naming the directory and content id is thrown
                // instead.
                if (destFile.exists())
                {
                    throw new BaseTeamsException("message.error.common.filesystem-error",
                            "A file with the same name and id was already found in the destination directory. Directory: " +
                            _loadRequest.getDestinationDirectory().getAbsolutePath() + "; ID=" + contentInfo.getId(), contentInfo.getId());
                }
            }
        }

        // Load the content
        RetrieveContentTask contentTask = new RetrieveContentTask(contentId, _loadRequest.getRequestedFormat(), destFile, _dataRequest);
        // The content info entity loaded above is passed to the retrieval task along with the id,
        // format, destination file (null unless FILE) and data request.
        contentTask.setContentInfoEntity(contentInfoEntity);
        TaskResult result = contentTask.execute(request, session);
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.content.retrieval-failed",
                    "Unable to retrieve content for content id " + contentInfo.getId(), contentInfo.getId());
        }

        ContentData cd = (ContentData)result.getResultObject();
        // The retrieved data is attached to the same ContentInfo returned by the info task, so
        // callers get name, id and data in one object.
        contentInfo.setContentData(cd);

        log.trace("<<loadContent()");
        return contentInfo;
    }


    /**
     * Replaces the rendition request read by validation, executeTask and loadContent; the
     * constructors set it through here.
     */
    public void setLoadRequest(RenditionLoadRequest loadRequest)
    {
        _loadRequest = loadRequest;
    }

    /**
     * Replaces the data request that loadContent passes to every RetrieveContentTask it creates.
     */
    public void setDataRequest(ContentDataRequest dataRequest)
    {
        _dataRequest = dataRequest;
    }
}

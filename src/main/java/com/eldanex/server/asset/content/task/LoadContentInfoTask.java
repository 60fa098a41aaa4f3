package com.eldanex.server.asset.content.task;

import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.RetrieveContentInfoTask;
import com.eldanex.server.content.task.RetrieveContentTask;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * LoadContentInfoTask does exactly that.  Content information is returned
 * or written as a file to the file system, depending on request parameters.
 * No permission checks are performed on the assets that own this content.
 */
public class LoadContentInfoTask extends TeamsTask<ContentInfo>
{
    private TeamsIdentifier _contentId;
    private RenditionLoadRequest _loadRequest;
    private ContentDataRequest _dataRequest;
    private static Log log = LogFactory.getLog(LoadContentInfoTask.class);

    /**
     * <p> Constructs an instance of the task using type-safe method parameters.
     * @param id the ID of the content to load
     * @param request the load request
     * @param dataRequest data request configuration to be used to populate
     *        returned content data
     */
    public LoadContentInfoTask(TeamsIdentifier id,
                               RenditionLoadRequest request,
                               ContentDataRequest dataRequest)
    {
        _contentId = id;
        _loadRequest = request;
        _dataRequest = dataRequest;
    }

    @Override
    protected TaskResult<ContentInfo> executeTask(TaskRequest request,
            SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>LoadContentInfoTask");
        // destFile stays null unless the requested format is FILE, and RetrieveContentTask
        // receives it as it is.
        File destFile = null;
        ArrayList<TeamsIdentifier> tmpList = new ArrayList<TeamsIdentifier>(1);
        tmpList.add(_contentId);
        TaskResult infoResult =
                new RetrieveContentInfoTask(tmpList).execute(request, session);

        if (!infoResult.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.content.retrieval-failed",
                    "Unable to load content info for content with id " +
                    _contentId, _contentId);
        }

        // Obtain the ContentInfoEntity, which is the middletier
        // representation of the ContentInfo.

        ContentInfo contentInfo =
        	 ((ContentInfoEntity[])infoResult.getResultObject())[0].getContentInfo();

        // If the load request specified a file target, pre-verify the content
        // does not exist in the destination folder prior to downloading.

        if (_loadRequest.getRequestedFormat() == ContentData.ContentDataSource.FILE)
        {
            // perform proactive check for an already-existing file before
            // proceeding

            try {
                // Both the destination directory and the content name go through the traversal
                // checks before a File is built. Any rejection is rethrown as a generic
                // invalid-path error, and the cause is not kept.
                destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_loadRequest.getDestinationDirectory()), FilenameConflictUtils.validateFilenameForPathTraversal(contentInfo.getName()));
            } catch (BaseTeamsException e) {
                log.error(" Provided path is invadlid ");
                throw new BaseTeamsException(
                    "Invalid file path. It has data traversal issue.",
                    "The given file path ("
                        + contentInfo.getName()
                        + ") is invalid. Data traversal characters are in it.");
            }

            // On a name collision there is one retry, using "base-contentId.ext". For example,
            // "photo.jpg" with id 42 becomes "photo-42.jpg", and a name with no extension just
            // gets "-42" appended.
            if (destFile.exists())
            {
                log.warn("File already exists in desitnation directory: " +
                        contentInfo.getName());

                // Try with the same name, but with the content Id appended to the end.
                // The filename is split into NAME (GETBASENAME), contentId, and EXTENSION

                String extension = FilenameUtils.getExtension(contentInfo.getName());
                String newName = FilenameUtils.getBaseName(contentInfo.getName())
                		+'-'
                		+ contentInfo.getId().asString()
                		+ (extension == null || extension.isEmpty() ? "" : "." + extension);


                try {
                    destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_loadRequest.getDestinationDirectory()), FilenameConflictUtils.validateFilenameForPathTraversal(newName));
                } catch (BaseTeamsException e) {
                    log.error(" Provided path is invadlid ");
                    throw new BaseTeamsException(
                        "Invalid file path. It has data traversal issue.",
                        "The given file path "
                            + "("
                            + _loadRequest.getDestinationDirectory()
                            + newName
                            + ")"
                            + " is invalid. Data traversal characters are in it.");
                }

                // If the fallback name is also taken, the request fails instead of overwriting the
                // existing file.
                if (destFile.exists())
                {
                    throw new BaseTeamsException(
                        "message.error.common.invalid-request",
                        "A file with the same name and id was already found in the destination directory. " +
                        "Directory: " + _loadRequest.getDestinationDirectory().getAbsolutePath() +
                        "; ID=" + contentInfo.getId(),
                        contentInfo.getId());
                }
            }
        }

        // Actual loading is represented by the full load of content data.
        // If the result is successful, then the returned ContentData object
        // is associated with the ContentInfo.

        RetrieveContentTask contentTask = new RetrieveContentTask(_contentId,
            _loadRequest.getRequestedFormat(), destFile, _dataRequest);

        TaskResult result = contentTask.execute(request, session);

        if (!result.isResultSuccessful())
        {
        	throw new BaseTeamsException(
                    "message.error.content.retrieval-failed",
                    "Unable to retrieve content for content id " + contentInfo.getId(),
                    contentInfo.getId());
        }

        // returned value from the RetrieveContentTask is a ContentData
        // object instance
        ContentData cd = (ContentData)result.getResultObject();
        // The retrieved ContentData is attached to the ContentInfo, and that ContentInfo replaces
        // it as the result object of the same TaskResult.
        contentInfo.setContentData(cd);

        result.setResultObject(contentInfo);

        log.trace("<<loadContent()");
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
    throws BaseTeamsException {
        // All three constructor arguments are required. _loadRequest is dereferenced without a
        // check in executeTask.
        super.assertParameterNotNull("Content Id", _contentId);
        super.assertParameterNotNull("Rendition Load Request", _loadRequest);
        super.assertParameterNotNull("Content Data Request", _dataRequest);
    }
}

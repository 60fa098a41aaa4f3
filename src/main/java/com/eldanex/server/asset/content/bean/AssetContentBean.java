/*
 * Serves asset content operations as a stateless session bean reachable through both local and
 * remote interfaces. Every method builds one task object from its arguments and runs it through
 * executeTask, inherited from TeamsSessionBean, with the caller's SecuritySession. All methods
 * except retrieveAssetsMoveJobStatus throw a BaseTeamsException with a message key when the
 * TaskResult is unsuccessful, and otherwise cast and return its result object. The bean holds no
 * per-call state. moveAssetContent is the per-asset call that MoveSingleAssetContentProcessor
 * makes through the remote interface.
 */
package com.eldanex.server.asset.content.bean;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.interfaces.AssetContentService;
import com.eldanex.asset.content.interfaces.AssetContentServiceLocal;
import com.eldanex.asset.content.services.AssetContentLoadRequest;
import com.eldanex.asset.content.services.AssetContentMoveJobStatus;
import com.eldanex.asset.content.services.AssetContentMoveRequest;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.MoveAssetsContentTask;
import com.eldanex.server.asset.content.task.MoveSingleAssetContentTask;
import com.eldanex.server.asset.content.task.ReplaceRenditionPreviewContentTask;
import com.eldanex.server.asset.content.task.RetrieveAssetContentInfoTask;
import com.eldanex.server.asset.content.task.RetrieveAssetContentTask;
import com.eldanex.server.asset.content.task.RetrieveAssetsContentMoveJobStatusTask;
import com.eldanex.server.asset.content.task.RetrieveRenditionContentTask;
import com.eldanex.server.asset.content.task.RotateRenditionContentTask;
import com.eldanex.server.asset.content.task.SaveRenditionContentInfoTask;
import com.eldanex.server.asset.content.task.TransformAndReplaceRenditionContentTask;
import com.eldanex.server.asset.content.task.UpdateAssetContentInfoTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.task.RetrieveContentInfoAndDataTask;

import java.io.File;
import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Being stateless, one pooled instance may serve any caller. The same class answers both local and
 * remote calls.
 */
@Stateless
@Local(AssetContentServiceLocal.class)
@Remote(AssetContentService.class)
@Resources({
 // These declarations bind the database, the XA JMS connection factory and the event destination
 // into the bean's environment under the given names, mapped to the listed global lookup names.
 @Resource(name = "jdbc/teamsdb", type=DataSource.class, lookup = "java:jboss/jdbc/teamsdb"),
 @Resource(name = "jms/eldanex/XAConnectionFactory", type=ConnectionFactory.class, lookup = "java:jboss/jms/JmsXA"),
 @Resource(name = "jms/eldanex/EventDest", type=Destination.class, lookup = "java:global/jms/TEAMS/events")
})

public class AssetContentBean extends TeamsSessionBean {

    private static final Log log = LogFactory.getLog(AssetContentBean.class);

    /**
     * Retrieves batch of asset content info of multiple assets.
     * @param assetIds The identifiers of the assets.
     * @return AssetIdMap of the assets' content info
     */
    public AssetIdMap retrieveAssetContentInfo(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveAssetContentInfo()");

        RetrieveAssetContentInfoTask task = new RetrieveAssetContentInfoTask(assetIds);

        // Only this method passes a read-only task request. The others use the two-argument
        // executeTask overload.
        TaskResult result = super.executeTask(task, super.buildReadOnlyTaskRequest(), session);
        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("messsage.error.asset.cant-load-content-info", "Unable to retrieve content for assets");
        }

        // The result object is cast straight to AssetIdMap holding the requested assets' content
        // info, and a different type would raise ClassCastException here.
        AssetIdMap map = (AssetIdMap)result.getResultObject();

        log.trace("<<retrieveAssetContentInfo()");
        

        return map;
    }

    public AssetIdMap updateAssetContentInfo(AssetIdMap idToAssetContentInfoMap, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>updateAssetContentInfo()");

        UpdateAssetContentInfoTask task = new UpdateAssetContentInfoTask(idToAssetContentInfoMap);

        // The update runs with the default request rather than a read-only one, because it writes
        // content info.
        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.default", "Unable to update content info for assets");
        }

        AssetIdMap map = (AssetIdMap)result.getResultObject();

        log.trace("<<updateAssetContentInfo()");

        return map;

    }

    public void replaceRenditionPreviewContent(AssetIdentifier assetId, ContentInfo thumbnailContent,
            ContentInfo previewContent, ContentDataRequest contentDataRequest, SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>replaceRenditionPreviewContent()");

        // Thumbnail and preview content are replaced by a single task. Only success is checked,
        // and nothing is returned.
        ReplaceRenditionPreviewContentTask task =
                new ReplaceRenditionPreviewContentTask(assetId, thumbnailContent, previewContent, contentDataRequest);

        if (!super.executeTask(task, session).isResultSuccessful()) {
            throw new BaseTeamsException("message.error.default", "Replace content failed.");
        }

        log.trace("<<replaceRenditionPreviewContent()");

    }

    public List<AssetIdentifier> rotateRenditionContent(List<AssetIdentifier> assetIds, int ccwDegrees,
                                                        boolean rotateThumbnail, boolean rotatePreview, 
                                                        SecuritySession session) throws BaseTeamsException {
        log.trace(">>rotateRenditionContent()");

        // The rotation angle and the two flags are passed unchanged, and the task decides which
        // renditions to rotate.
        RotateRenditionContentTask task = new RotateRenditionContentTask(assetIds, ccwDegrees, rotateThumbnail, rotatePreview);

        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.default", "Rotate rendition content failed.");
        }

        log.trace("<<rotateRenditionContent()");

        // This is an unchecked cast, so a result object of another type only fails when the caller
        // uses the list elements.
        return (List<AssetIdentifier>)result.getResultObject();
    }

    public void saveRenditionContentInfo(AssetIdentifier assetId, RenditionContentInfo renditionInfo,
            ContentDataRequest contentDataRequest, SecuritySession session) throws BaseTeamsException {

        log.trace(">>saveRenditionContentInfo()");

        // perform the save info task
        SaveRenditionContentInfoTask saveTask =
                new SaveRenditionContentInfoTask(assetId, renditionInfo, contentDataRequest);

        TaskResult result = super.executeTask(saveTask, session);

        if (!result.isResultSuccessful()) {
            // The asset id is passed to the exception as an extra argument besides the message key
            // and text.
            throw new BaseTeamsException("message.error.asset.content.save-rendition-failed", "Unable to save renditions for asset "
                    + assetId, assetId);
        }

        log.trace("<<saveRenditionContentInfo()");

    }

    public AssetContentInfo retrieveAssetContent(AssetIdentifier assetId, AssetContentLoadRequest loadRequest,
                                                 ContentDataRequest dataRequest, SecuritySession session) 
            throws BaseTeamsException {

        log.trace(">>retrieveAssetContent()");

        // perform the retrieval task
        RetrieveAssetContentTask task = new RetrieveAssetContentTask(assetId, loadRequest, dataRequest);

        // The load and data requests go to the task as given. The returned AssetContentInfo is
        // whatever the task produced.
        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.content.retrieval-failed", "Unable to retrieve content for asset " + assetId,
                                         assetId);
        }

        log.trace("<<retrieveAssetContent()");

        return (AssetContentInfo)result.getResultObject();

    }

    public ContentInfo retrieveContent(
        TeamsIdentifier contentId,
        ContentData.ContentDataSource contentDataSource,
        ContentDataRequest dataRequest,
        File file,
        SecuritySession session) throws BaseTeamsException {

        log.trace(">>retrieveAssetContent()");

        // perform the retrieval task
        RetrieveContentInfoAndDataTask task = new RetrieveContentInfoAndDataTask(contentId, contentDataSource, file, dataRequest);

        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.content.retrieval-failed", "Unable to retrieve content for ContentId " + contentId,
                                         contentId);
        }

        log.trace("<<retrieveAssetContent()");

        return (ContentInfo)result.getResultObject();

    }
    
    public ContentInfo retrieveVideoContentForTranscode(
            TeamsIdentifier contentId,
            ContentData.ContentDataSource contentDataSource,
            ContentDataRequest dataRequest,
            File file,
            SecuritySession session) throws BaseTeamsException {

            log.trace(">>retrieveAssetContent()");

            // perform the retrieval task
            RetrieveContentInfoAndDataTask task = new RetrieveContentInfoAndDataTask(contentId, contentDataSource, file, dataRequest, true);

            TaskResult result = super.executeTask(task, session);

            if (!result.isResultSuccessful()) {
                throw new BaseTeamsException("message.error.content.retrieval-failed", "Unable to retrieve content for ContentId " + contentId,
                                             contentId);
            }

            log.trace("<<retrieveAssetContent()");

            return (ContentInfo)result.getResultObject();

        }
    
    

    public RenditionContentInfo retrieveRenditionContent(AssetIdentifier assetId, RenditionLoadRequest loadRequest,
                                                         ContentDataRequest dataRequest, SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>retrieveRenditionContent()");

        // perform the retrieval task
        RetrieveRenditionContentTask task = new RetrieveRenditionContentTask(assetId, loadRequest, dataRequest);

        // The rendition load request chooses what the task retrieves, and the failure message
        // names the asset.
        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.content.retrieval-failed", "Unable to retrieve rendition content for asset "
                    + assetId, assetId);
        }

        log.trace("<<retrieveRenditionContent()");

        return (RenditionContentInfo)result.getResultObject();
    }


    public Boolean transformContentAndReplaceRenditions(String workingDir, AssetIdentifier assetId, String filename, Boolean replaceThumbnail, 
            Boolean replacePreview, Boolean replacePdfPreview, SecuritySession session)
                 throws BaseTeamsException {

        TransformAndReplaceRenditionContentTask task = new TransformAndReplaceRenditionContentTask(workingDir, assetId, filename,
                                                                                                    replaceThumbnail,
                                                                                                    replacePreview,
                                                                                                    replacePdfPreview);
        
        // The TaskResult is typed as Boolean, so the result object is returned without a cast.
        TaskResult<Boolean> result = super.executeTask(task, session);

        if(!result.isResultSuccessful()){
            throw new BaseTeamsException("message.error.default", "Unable to transform content ");
        }

        return result.getResultObject();
    }
    
    // Returns the task's string result; an unsuccessful task throws instead of returning.
    public String moveAssetsContent(List<AssetIdentifier> assetIds, AssetContentMoveRequest assetContentMoveRequest,
            SecuritySession session) throws BaseTeamsException {
        
        log.trace(">>moveAssetsContent");

        // The ids and the move request are handed to one task, whose String result becomes this
        // method's return value.
        MoveAssetsContentTask task = new MoveAssetsContentTask(assetIds, assetContentMoveRequest);
        TaskResult<String> taskResult = super.executeTask(task, session);

        if (!taskResult.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.default", "Unable to move content for assets");
        }
        
        log.trace("<<moveAssetsContent");
        
        return taskResult.getResultObject();
    }


    // Called remotely by each single-asset worker; it uses a different executeTask overload with
    // extra true and false arguments; an unsuccessful task result throws.
    public void moveAssetContent(AssetIdentifier assetId, AssetContentMoveRequest assetContentMoveRequest,
            SecuritySession session) throws BaseTeamsException {
        
        log.trace(">>moveAssetContent");

        MoveSingleAssetContentTask task = new MoveSingleAssetContentTask(assetId, assetContentMoveRequest);
        TaskResult result = super.executeTask(task, session, true, false);

        if (!result.isResultSuccessful()) {
            // The asset id travels with the exception. The worker's catch block records a
            // BaseTeamsException without wrapping it again.
            throw new BaseTeamsException("message.error.default", "Unable to move content for asset " + assetId, assetId);
        }
        
        log.trace("<<moveAssetContent");
    }


    public AssetContentMoveJobStatus retrieveAssetsMoveJobStatus(String jobId, SecuritySession session)
            throws BaseTeamsException {
        
        log.trace(">>retrieveAssetsMoveJobStatus()");

        RetrieveAssetsContentMoveJobStatusTask statusTask = new RetrieveAssetsContentMoveJobStatusTask(jobId);
        // The success flag is not checked here. Whatever getResultObject returns is passed
        // straight back to the caller.
        AssetContentMoveJobStatus status = super.executeTask(statusTask,session).getResultObject();

        log.trace("<<retrieveAssetsMoveJobStatus()");
        return status;

    }

}

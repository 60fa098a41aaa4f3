/*
 * Stateless session bean that serves asset and rendition content operations to local and remote
 * callers. Each method wraps its arguments in a task object and runs it through executeTask,
 * inherited from TeamsSessionBean, with the caller's session. An unsuccessful TaskResult becomes a
 * BaseTeamsException carrying a message key; otherwise the task's result object is cast and
 * returned. retrieveAssetContentInfo is the only method that passes an explicit read-only task
 * request; the others use the overload taking just the task and the session. The bean keeps no
 * state between calls.
 */
package com.eldanex.server.asset.content.bean;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.interfaces.AssetContentService;
import com.eldanex.asset.content.interfaces.AssetContentServiceLocal;
import com.eldanex.asset.content.services.AssetContentLoadRequest;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.ReplaceRenditionPreviewContentTask;
import com.eldanex.server.asset.content.task.RetrieveAssetContentInfoTask;
import com.eldanex.server.asset.content.task.RetrieveAssetContentTask;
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
import org.jboss.ejb3.annotation.Clustered;

/**
 * The Class AssetContentBean.
 */
@Stateless
@Local(AssetContentServiceLocal.class)
@Remote(AssetContentService.class)
@Resources(value = {
        @Resource(type = DataSource.class, mappedName = "java:/jdbc/teamsdb", name = "jdbc/teamsdb"),
        @Resource(type = ConnectionFactory.class, mappedName = "java:/JmsXA", name = "jms/eldanex/XAConnectionFactory"),
        @Resource(type = Destination.class, mappedName = "TEAMS/events", name = "jms/eldanex/EventDest") })
@Clustered
public class AssetContentBean extends TeamsSessionBean {

    /** The log. */
    private static final Log log = LogFactory.getLog(AssetContentBean.class);

    /*
      * (non-Javadoc)
      *
      * @see com.eldanex.asset.content.interfaces.AssetContentService#retrieveAssetContentInfo(com.eldanex.asset.AssetIdentifier[],
      * com.eldanex.security.SecuritySession)
      */
    public AssetIdMap retrieveAssetContentInfo(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException {
        // Returns content info for several assets in one call, under a read-only request.
        log.trace(">>retrieveAssetContentInfo()");

        RetrieveAssetContentInfoTask task = new RetrieveAssetContentInfoTask(assetIds);
        // Built by the base class as read-only, unlike the writes below, which use the plain
        // executeTask overload.
        TaskResult result = super.executeTask(task, super.buildReadOnlyTaskRequest(), session);

        // Failure always surfaces as an exception, so a returned map comes only from a successful
        // task.
        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("messsage.error.asset.cant-load-content-info", "Unable to retrieve content for assets");
        }

        AssetIdMap map = (AssetIdMap) result.getResultObject();

        log.trace("<<retrieveAssetContentInfo()");
        return map;
    }

    /*
      * (non-Javadoc)
      *
      * @see com.eldanex.asset.content.interfaces.AssetContentService#updateAssetContentInfo(com.eldanex.asset.AssetIdMap,
      * com.eldanex.security.SecuritySession)
      */
    public AssetIdMap updateAssetContentInfo(AssetIdMap idToAssetContentInfoMap, SecuritySession session) throws BaseTeamsException {
        // Runs the update with the default task request and returns the map the task produced.
        log.trace(">>updateAssetContentInfo()");

        UpdateAssetContentInfoTask task = new UpdateAssetContentInfoTask(idToAssetContentInfoMap);
        TaskResult result = super.executeTask(task, session);

        // A failed update raises the generic default message key, and the message names no asset.
        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.default", "Unable to update content info for assets");
        }

        AssetIdMap map = (AssetIdMap) result.getResultObject();

        log.trace("<<updateAssetContentInfo()");
        return map;
    }

    // Replaces thumbnail and preview content of one asset in a single task; nothing is returned,
    // and only failure is reported, as an exception.
    public void replaceRenditionPreviewContent(AssetIdentifier assetId, ContentInfo thumbnailContent,
                                               ContentInfo previewContent, ContentDataRequest contentDataRequest,
                                               SecuritySession session) throws BaseTeamsException {
        log.trace(">>replaceRenditionPreviewContent()");
        ReplaceRenditionPreviewContentTask task = new ReplaceRenditionPreviewContentTask(assetId, thumbnailContent, previewContent,
                                                                                         contentDataRequest);
        // execute the task
        if (!super.executeTask(task, session).isResultSuccessful()) {
            throw new BaseTeamsException("message.error.default", "Replace content failed.");
        }
        log.trace("<<replaceRenditionPreviewContent()");
    }

    // ccwDegrees and both flags are passed through unchecked, and the returned list comes from the
    // task result through an unchecked cast.
    public List<AssetIdentifier> rotateRenditionContent(List<AssetIdentifier> assetIds, int ccwDegrees,
                                                        boolean rotateThumbnail, boolean rotatePreview, SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>rotateRenditionContent()");
        RotateRenditionContentTask task = new RotateRenditionContentTask(assetIds, ccwDegrees, rotateThumbnail, rotatePreview);
        TaskResult result = super.executeTask(task, session);
        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.default", "Rotate rendition content failed.");
        }
        log.trace("<<rotateRenditionContent()");
        return (List<AssetIdentifier>) result.getResultObject();
    }

    // Saves one rendition's content info together with its data request; on failure the asset id
    // appears both in the message text and as the exception's extra argument.
    public void saveRenditionContentInfo(AssetIdentifier assetId,
                                         RenditionContentInfo renditionInfo, ContentDataRequest contentDataRequest,
                                         SecuritySession session) throws BaseTeamsException {
        log.trace(">>saveRenditionContentInfo()");

        // create the task
        SaveRenditionContentInfoTask saveTask = new SaveRenditionContentInfoTask(assetId, renditionInfo,
                                                                                 contentDataRequest);

        // execute the task
        if (!super.executeTask(saveTask, session).isResultSuccessful()) {
            throw new BaseTeamsException("message.error.asset.content.save-rendition-failed",
                                         "Unable to save renditions for asset " + assetId, assetId);
        }

        log.trace("<<saveRenditionContentInfo()");

    }

    /*
      * (non-Javadoc)
      *
      * @see
      * com.eldanex.asset.content.interfaces.AssetContentService#retrieveAssetContent(com.eldanex.asset
      * .AssetIdentifier, com.eldanex.asset.content.services.AssetContentLoadRequest,
      * com.eldanex.content.ContentDataRequest, com.eldanex.security.SecuritySession)
      */
    public AssetContentInfo retrieveAssetContent(AssetIdentifier assetId, AssetContentLoadRequest loadRequest,
                                                 ContentDataRequest dataRequest, SecuritySession session)
            throws BaseTeamsException {
        // Loads one asset's content as the load and data requests describe, and returns the task's
        // result cast to AssetContentInfo.
        log.trace(">>retrieveAssetContent()");

        // create the task
        RetrieveAssetContentTask task = new RetrieveAssetContentTask(assetId, loadRequest, dataRequest);

        // retrieve the content info
        TaskResult result = super.executeTask(task, session);

        // did we get everything back?
        if (!result.isResultSuccessful()) {
            // The exception carries the asset id so the caller can tell which asset failed.
            throw new BaseTeamsException("message.error.content.retrieval-failed", "Unable to retrieve content for asset "
                                                                                   + assetId, assetId);
        }

        log.trace("<<retrieveAssetContent()");
        return (AssetContentInfo) result.getResultObject();
    }

    // Looks up content by content id rather than by asset id; the task constructor takes the file
    // before the data request, unlike this method's parameter order.
    public ContentInfo retrieveContent(TeamsIdentifier contentId, ContentData.ContentDataSource contentDataSource,
                                       ContentDataRequest dataRequest,
                                       File file, SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveAssetContent()");

        // create the task
        RetrieveContentInfoAndDataTask task = new RetrieveContentInfoAndDataTask(contentId, contentDataSource, file,
                                                                                 dataRequest);

        // retrieve the content info
        TaskResult result = super.executeTask(task, session);

        // did we get everything back?
        if (!result.isResultSuccessful()) {
            // Reports the content id in both the message text and the extra argument, mirroring
            // the asset-based retrieval.
            throw new BaseTeamsException("message.error.content.retrieval-failed", "Unable to retrieve content for ContentId "
                                                                                   + contentId, contentId);
        }

        log.trace("<<retrieveAssetContent()");
        return (ContentInfo) result.getResultObject();
    }

    public RenditionContentInfo retrieveRenditionContent(AssetIdentifier assetId, RenditionLoadRequest loadRequest,
                                                         ContentDataRequest dataRequest, SecuritySession session)
            throws BaseTeamsException {
        // Loads one asset's rendition content, and a failure raises the same retrieval-failed key
        // used for whole-asset content.
        log.trace(">>retrieveRenditionContent()");

        // create the task
        RetrieveRenditionContentTask task = new RetrieveRenditionContentTask(assetId, loadRequest, dataRequest);

        // retrieve the content info
        TaskResult result = super.executeTask(task, session);

        // did we get everything back?
        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.content.retrieval-failed", "Unable to retrieve rendition content for asset "
                                                                                   + assetId, assetId);
        }

        log.trace("<<retrieveRenditionContent()");
        return (RenditionContentInfo) result.getResultObject();
    }

    // The Boolean flags choose whether the thumbnail and the preview are replaced, and the call
    // has no trace logging, unlike the other methods.
    public Boolean transformContentAndReplaceRenditions(String workingDir,
                                                        AssetIdentifier assetId,
                                                        String filename, Boolean replaceThumbnail,
                                                        Boolean replacePreview, SecuritySession session) throws BaseTeamsException {
        Boolean result = null;
        TransformAndReplaceRenditionContentTask task = new TransformAndReplaceRenditionContentTask(workingDir,
                                                                                                   assetId,
                                                                                                   filename,
                                                                                                   replaceThumbnail,
                                                                                                   replacePreview);
        // execute the task
        TaskResult<Boolean> taskResult = super.executeTask(task, session);
        if (taskResult.isResultSuccessful()) {
            result = taskResult.getResultObject();
        } else {
            // The exception replaces any result, so returning result is reached only on success.
            throw new BaseTeamsException("message.error.default", "Unable to transform content ");
        }

        return result;
    }

}

/*
 * Stages the content of a list of video assets into a managed directory's folder, then marks that
 * directory as having its content staged. It first loads the managed directory to get its fully
 * qualified path. Then, for each asset, it resolves either the proxy content (one lookup per
 * asset) or the master content (one batch lookup for the whole list). For each content it runs a
 * retrieval with a FILE source whose target is that path joined with the content's name. Only
 * after every asset succeeds does ContentStagedTask run and the task return TRUE; any failure is
 * rethrown as a BaseTeamsException and the directory is not marked.
 */
package com.eldanex.server.manageddirectory.task;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetContentInfoTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.task.RetrieveContentInfoAndDataTask;
import com.eldanex.server.video.task.GetProxyContentForVideoAssetTask;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to stage video content asynchronously. The request needs to contain 
 * assetidentifier list of content to be staged, managedDirectoryId where content
 * will be staged, The managed directory record needs to be updated with isContentStaged
 * as true.
 * 
 */
public class StageVideoContentTask extends TeamsTask<Boolean>
{

    private static final Log log = LogFactory.getLog(StageVideoContentTask.class);
    /**
     * Parameterized Ctor
     * @param assetIdList. List of the assets to be staged
     * @param managedDirectoryId. Managed directory id where content will be staged.
     * @param isProxy. whether to stage proxy content.
     */
    public StageVideoContentTask(List<AssetIdentifier> assetIdList, TeamsIdentifier managedDirectoryId, boolean isProxy)
    {
        // The list is stored by reference, not copied, so it is read as it stands when executeTask
        // runs.
        this.assetIdList = assetIdList;
        this.managedDirectoryId = managedDirectoryId;
        this.isProxy = isProxy;
    }

    private List<AssetIdentifier> assetIdList;
    private TeamsIdentifier managedDirectoryId;
    private boolean isProxy;

   /* 
    * Local Validation method, implemented to validate the assetIdList, managedDirectoryId
    */
    @Override
    protected void validateRequestAndParameters(TaskRequest roRequest, SecuritySession session)
            throws BaseTeamsException
    {
        // Only null checks are made; an empty asset list passes, and in proxy mode that means no
        // content is retrieved yet the directory is still marked staged.
        super.assertParameterNotNull("AssetIdentifer array", this.assetIdList);
        super.assertParameterNotNull("Managed Directory Id", this.managedDirectoryId);
        super.assertParameterNotNull("Is Proxy Content", this.isProxy);       
    }

   /*
    * local execute method
    */
    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest roRequest, SecuritySession session)
            throws BaseTeamsException
    {
        log.debug(">>StageVideoContentTask()");

        try
        {
            //1. retrieve the managed directory
            RetrieveManagedDirectoryTask retrieveManagedDirectoryTask = new RetrieveManagedDirectoryTask(
                    managedDirectoryId);
            // The directory is loaded first because its fully qualified path is the parent folder
            // for every staged file.
            TaskResult<ManagedDirectory> retrieveManagedDirectoryTaskResult = retrieveManagedDirectoryTask
                    .execute(roRequest, session);
            ManagedDirectory managedDirectory = retrieveManagedDirectoryTaskResult.getResultObject();
            log.debug("retrieved the managed directory for the specified managed directory.."
                    + managedDirectoryId);

            // One request object is shared by every retrieval in both branches.
            ContentDataRequest dataRequest = new ContentDataRequest();

            // Chooses which content is staged: each asset's proxy rendition, or each asset's
            // master content.
            if (isProxy == true)
            {
                //get proxy content info
                ContentInfo proxyContentInfo = null;
                // Proxy content is looked up one asset at a time; the loop stops at the first
                // asset without a proxy, after the earlier assets in the list have already been
                // retrieved, and the directory is then left unmarked.
                for (AssetIdentifier assetId : assetIdList)
                {
                    GetProxyContentForVideoAssetTask getProxyContentForVideoAssetTask = new GetProxyContentForVideoAssetTask(
                            assetId, true);
                    TaskResult<ContentInfo> proxyContentInfoResult = getProxyContentForVideoAssetTask
                            .execute(roRequest, session);
                    proxyContentInfo = proxyContentInfoResult.getResultObject();
                    log.debug("retrieved all proxy content for assetId " + assetId);

                    if (proxyContentInfo == null)
                    {
                        BaseTeamsException e = new BaseTeamsException(
                                "message.error.common.cannot.load.resource",
                                "No proxy content associated for the asset:[" + assetId.asString() + "]");
                        LogUtils.logException(e, "Error staging proxy content.", true);
                        throw e;
                    }
                    else
                    {
                        // The proxy id is rebuilt as a TeamsIdentifier from its string form, and
                        // the target file is the directory path joined with the proxy's name.
                        RetrieveContentInfoAndDataTask retrieveContentInfoAndDataTask = new RetrieveContentInfoAndDataTask(
                                new TeamsIdentifier(proxyContentInfo.getId().asString()),
                                ContentData.ContentDataSource.FILE, new File(
                                        managedDirectory.getFullyQualifiedPath(),
                                        proxyContentInfo.getName()), dataRequest);
                        retrieveContentInfoAndDataTask.execute(roRequest, session);
                        log.debug("staged the proxy content for assetId " + assetId);
                    }
                }
            }
            else
            {
                //retrieve video retrieve asset content info task
                RetrieveAssetContentInfoTask retrieveAssetContentInfoTask = new RetrieveAssetContentInfoTask(
                        assetIdList.toArray(new AssetIdentifier[0]));
                // All master content info comes from one batch lookup over the whole list and is
                // then read back per asset from the returned map.
                TaskResult<AssetIdMap> retrieveAssetContentInforesult = retrieveAssetContentInfoTask
                        .execute(roRequest, session);
                AssetIdMap assetIdMap = retrieveAssetContentInforesult.getResultObject();
                log.debug("retrieved video content info");

                for (AssetIdentifier assetId : assetIdList)
                {
                    // If the map holds nothing for an asset, the null leads to a
                    // NullPointerException on the next statement, which the catch below wraps as
                    // an internal processing error.
                    AssetContentInfo assetContentInfo = (AssetContentInfo) assetIdMap
                            .getAssociatedObjectForAssetId(assetId);

                    RetrieveContentInfoAndDataTask retrieveContentInfoAndDataTask = new RetrieveContentInfoAndDataTask(
                            assetContentInfo.getMasterContent().getId(), ContentData.ContentDataSource.FILE, new File(
                                    managedDirectory.getFullyQualifiedPath(), assetContentInfo
                                            .getMasterContent().getName()), dataRequest);
                    retrieveContentInfoAndDataTask.execute(roRequest, session);
                    log.debug("staged the video content for assetId " + assetId);
                }
            }

            // Reached only when every asset was retrieved without error, so the directory is
            // flagged as staged only after a complete run.
            ContentStagedTask contentStagedTask = new ContentStagedTask(managedDirectoryId);
            contentStagedTask.execute(roRequest, session);
            log.debug("updated content staged value successfully");
        }
        catch (Throwable e)
        {
            log.error("Unable to stage video transcode content to managed directory asynchronously" + e);
            BaseTeamsException bte;
            // A BaseTeamsException, such as the missing-proxy error, is rethrown unchanged with
            // its own message key; anything else, Errors included, is wrapped with the
            // internal-processing-error key and the original as cause.
            if (e instanceof BaseTeamsException)
            {
                bte = (BaseTeamsException) e;
            }
            else
            {
                bte = new BaseTeamsException("message.error.common.internal-processing-error",
                        "Async video Content staging failed", e);
            }
            throw bte;
        }
        log.debug("<<StageVideoContentTask()");

        // Only the success path gets here, so the result is always TRUE; failure is reported by
        // the exception, never by FALSE.
        TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
        // return true on successful execution
        taskResult.setResultObject(Boolean.TRUE);
        return taskResult;
    }

}

/*
 * Copies the master content of each given asset into a stage-area directory and reports, for each
 * asset, the staged file, its size and its MIME type. Permission checks are turned off on the
 * request, and content info for all assets is fetched in one call. Each asset's master content is
 * then retrieved to a file, one asset after another. File names are tracked case-insensitively,
 * and a repeated name goes into a new temporary subdirectory so earlier files are kept. A separate
 * parallel path runs the same retrieval on its own fork-join pool, staging each file directly
 * under the stage area by its plain name.
 */
package com.weldero.server.collaboration.task;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetContentInfoTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.task.RetrieveContentInfoAndDataTask;
import com.eldanex.transformer.AssetTransformationElement;
import com.weldero.collaboration.FileContent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 This task is responsible to get content to stage area location
 * returns content information of each asset
 *          
 */

public class GetContentToStageAreaTask extends TeamsTask<List<FileContent>>
{

    private static final Log log = LogFactory.getLog(GetContentToStageAreaTask.class);

    private String stageArea;

    private List<AssetIdentifier> assetIds;

    public GetContentToStageAreaTask(String stageArea, List<AssetIdentifier> assetIds) {
        this.stageArea = stageArea;
        this.assetIds = assetIds;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("stageArea", this.stageArea);
        super.assertParameterNotNull("assetIds", this.assetIds);
    }

    @Override
    protected TaskResult<List<FileContent>> executeTask(TaskRequest request, SecuritySession session)
                                                                    throws BaseTeamsException {
        log.trace(">>executeTask()");
        // Set on the shared request, so both nested tasks below run without permission checks, and
        // the setting stays on for anything that later uses this request.
        request.setPermissionsCheckingSuppressed(true);

        log.debug("Getting content to stage area. Area - " + stageArea);

        // One batch lookup for all assets. The loop walks the returned map's ids, not the input
        // list, so an asset missing from the map produces no entry.
        RetrieveAssetContentInfoTask task = new RetrieveAssetContentInfoTask(assetIds.toArray(new AssetIdentifier[0]));
        TaskResult<AssetIdMap<AssetContentInfo>> result = task.execute(request, session);

        AssetIdMap<AssetContentInfo> map = result.getResultObject();

        List<FileContent> fileContents = new ArrayList<>();
        // Holds names lower-cased with Locale.ROOT, so "Report.PDF" and "report.pdf" count as the
        // same name; this matters on case-insensitive file systems.
        Set<String> stagedNames = new HashSet<>();

        if(map != null) {
            for(AssetIdentifier aId : map.getAssetIds()) {

                log.debug("Staging content for the asset:" + aId.asString());

                AssetTransformationElement ate = new AssetTransformationElement();
                ate.setAssetId(aId);
                AssetContentInfo assetContentInfo = map.getAssociatedObjectForAssetId(aId);
                // The staged file is named after the master content; a repeated file name is staged
                // in its own new subdirectory of the stage area so no earlier file is overwritten.
                String stagedName = assetContentInfo.getMasterContent().getName();
                File stagedFile = new File(this.stageArea, stagedName);
                // add returns false for a name already seen. For example, a second "a.txt" is
                // written to a new directory under the stage area whose name starts with "stage",
                // instead of to stageArea/a.txt.
                if (!stagedNames.add(stagedName.toLowerCase(Locale.ROOT))) {
                    try {
                        stagedFile = new File(Files.createTempDirectory(Paths.get(this.stageArea), "stage").toFile(), stagedName);
                    } catch (IOException e) {
                        // Staging stops at the first directory that cannot be created; files
                        // already written stay in the stage area.
                        throw new BaseTeamsException("stage-content-failed", "Unable to create a staging directory for the file " + stagedName, e);
                    }
                }

                // Writes the master content to the chosen file; the result below reports the file
                // from the returned content info.
                RetrieveContentInfoAndDataTask retrieveContentInfoAndDataTask = new RetrieveContentInfoAndDataTask(assetContentInfo
                                                                .getMasterContent()
                                                                .getId(), ContentData.ContentDataSource.FILE, stagedFile, new ContentDataRequest());
                
                TaskResult<ContentInfo> taskResult = retrieveContentInfoAndDataTask.execute(request, session);

                ContentInfo contentInfo = taskResult.getResultObject();

                FileContent fileContent = new FileContent();
                fileContent.setAssetId(aId); 
                fileContent.setFileSize(contentInfo.getContentSize());
                fileContent.setMimeType(contentInfo.getMimeType());
                fileContent.setFile(contentInfo.getFile());
                // The name comes from the file actually written, so a file placed in a temporary
                // subdirectory still reports its plain name.
                fileContent.setFilename(contentInfo.getFile().getName());

                fileContents.add(fileContent);

            }
        }

        TaskResult<List<FileContent>> taskResult = new TaskResult<>();
        taskResult.setResultObject(fileContents);
        log.trace("<<executeTask()");
        return taskResult;

    }

    private List<FileContent> processGetContents(Set<Map.Entry<AssetIdentifier, AssetContentInfo>> entries,
                                                                                TaskRequest request,SecuritySession session)
    throws InterruptedException, ExecutionException {
        List<FileContent> result = null;

        // The pool size is twice the processor count, for example 8 processors give 16 threads;
        // the default of 16 applies only when the count is 0.
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        int parallelism = 16;

        if(availableProcessors != 0)
            parallelism = availableProcessors * 2;

        log.info("Creating fork join pool. No of parallelism -  " + parallelism);

        // Running the parallel stream inside this pool's submit makes the stream's work use this
        // pool's threads instead of the common pool, and get blocks until every entry is done.
        ForkJoinPool forkJoinPool = new ForkJoinPool(parallelism);

        result = forkJoinPool.submit(() -> entries.stream().parallel()
                        .map(entry -> processGetContent(entry,request,session))
                        .collect(Collectors.toList())).get();
        
        return result;

    }


    /**
     * Stages one entry's master content directly under the stage area by its plain name. A
     * BaseTeamsException is printed, and an empty FileContent is returned in its place, so the
     * parallel list still has one element per entry. Unlike the sequential loop, this method does
     * not set the filename field.
     */
    public FileContent processGetContent(Map.Entry<AssetIdentifier, AssetContentInfo> entry, TaskRequest request,
                                    SecuritySession session)
    {
        FileContent fileContent = new FileContent ();

        File stagedFile = new File(this.stageArea, entry.getValue().getMasterContent().getName());
        RetrieveContentInfoAndDataTask retrieveContentInfoAndDataTask = new RetrieveContentInfoAndDataTask(entry.getValue().getMasterContent().getId(), ContentData.ContentDataSource.FILE, stagedFile, new ContentDataRequest());
        try
        {
            TaskResult<ContentInfo> taskResult = retrieveContentInfoAndDataTask.execute(request, session);
            
            if (taskResult != null)
            {
                ContentInfo contentInfo = taskResult.getResultObject();       
                
                fileContent.setAssetId(entry.getKey());
                fileContent.setFileSize(contentInfo.getContentSize());
                fileContent.setMimeType(contentInfo.getMimeType());
                fileContent.setFile(contentInfo.getFile());
            }

        }
        catch(BaseTeamsException e)
        {
            e.printStackTrace();
        }
        return fileContent;
    }

}

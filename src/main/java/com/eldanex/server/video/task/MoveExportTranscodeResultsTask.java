/*
 * Moves a transcode job's output for an export into the working area and returns the last file
 * moved. When the export asset has a relative path, the files go under that path inside the area.
 * The class reuses moveTranscodedResults and the fields of MoveTranscodeResultsTask and adds the
 * export asset. The export asset must be non-null, on top of the parent's checks.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.ExportAsset;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoveExportTranscodeResultsTask extends MoveTranscodeResultsTask {

    private static Log log = LogFactory.getLog(MoveExportTranscodeResultsTask.class);

    private ExportAsset exportAsset;

    public MoveExportTranscodeResultsTask(AssetIdentifier assetId, File workingArea,
            String transcodeJobId, ExportAsset exportAsset) {
        // This constructor takes the asset id first, but the parent takes the working area first,
        // so the arguments are reordered in the super call.
        super(workingArea, assetId, transcodeJobId);
        this.exportAsset = exportAsset;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        super.validateRequestAndParameters(request, session);
        super.assertParameterNotNull("exportAsset", exportAsset);
    }

    @Override
    protected TaskResult<File> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>executeTask");
        TaskResult<File> taskResult = new TaskResult<File>();

        // A null or empty relative path keeps the original area; otherwise area /work with path
        // a/b gives /work/a/b. The field itself is replaced, so a second executeTask on the same
        // instance would nest a/b again.
        if (exportAsset.getRelativePath() != null && exportAsset.getRelativePath().length() > 0) {
            workingArea = new File(workingArea, exportAsset.getRelativePath());
        }

        File masterFile = moveTranscodedResults(transcodeJobId, workingArea, session);
        taskResult.setResultObject(masterFile);

        if (log.isDebugEnabled()) {
            log.debug("MoveVideoTranscodeResultsAction>>  workingArea " + workingArea.getAbsolutePath() + " jobId " + transcodeJobId + " AssetId " + assetId.asString());
        }

        log.trace("<<executeTask");

        return taskResult;
    }

}

/*
 * Turns an asset's stored speech-text entries into SubRip (SRT) subtitle text and returns it as a
 * UTF-8 stream, with the asset's name as the file name. The speech text comes from running
 * RetrieveMediaAnalysisVideoInsightsTask, so that task's field-group and asset checks apply here
 * too. Each entry becomes a numbered block made of the index, the time range and the text, with a
 * blank line between blocks. When no speech text is available, the result object is null.
 */
package com.weldero.server.mediaanalysis.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataFromCriteriaTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediaanalysis.video.SRTContentInfo;
import com.weldero.mediaanalysis.video.VideoInsightRequest;
import com.weldero.mediaanalysis.video.VideoInsights;
import com.weldero.mediaanalysis.video.VideoSpeechText;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *Get videoSpeechText data of an asset and write it into a SRT content format
 */
public class RetrieveVideoSpeechSRTContentTask extends TeamsTask<SRTContentInfo> {

    private static final Log log = LogFactory.getLog(RetrieveVideoSpeechSRTContentTask.class);
    private AssetIdentifier assetId = null;
    /**
     * Separator placed between the start and end time on an SRT timing line.
     */
    private static final String ARROW = " --> ";
    private static final String LINE_BR = "\n";

    /*
     * This task retrieves video speech text for given asset id and containt
     * generator write the SRT content in stream
     */
    public RetrieveVideoSpeechSRTContentTask(AssetIdentifier assetId) {
        this.assetId = assetId;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("assetId", this.assetId);
    }

    @Override
    protected TaskResult<SRTContentInfo> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>RetrieveMediaAnalysisSpeechSRTContentTask");
        InputStream inputStream = null;
        StringBuffer sb = null;
        SRTContentInfo srtInfo = null;
        String fileName = null;
        // SRT block index; it starts at 1 and grows by one per entry.
        int i = 1;
        log.debug("Retrieving videos insights of an video asset with asset id : " + this.assetId);
        VideoInsightRequest insightRequest = new VideoInsightRequest();
        insightRequest.setLoadSpeechText(true);
        // The request sets only the speech text flag, so the insights task loads the speech text
        // alone.
        RetrieveMediaAnalysisVideoInsightsTask task = new RetrieveMediaAnalysisVideoInsightsTask(assetId,
                insightRequest);

        // Exceptions from the insights task, such as a failed asset check, propagate unchanged.
        TaskResult result = task.execute(request, session);
        VideoInsights insights = (VideoInsights) result.getResultObject();
        // The insights task sets speech text to null when nothing is stored, so an asset with no
        // speech entries goes to the else branch and yields a null result object.
        if (insights != null && insights.getSpeechText() != null) {
            List<VideoSpeechText> speechText = insights.getSpeechText();
            sb = new StringBuffer(1024);
            for (VideoSpeechText text : speechText) {

                // A line break before every block except the first leaves one blank line between
                // blocks.
                if (i != 1) {
                    sb.append(LINE_BR);
                }
                sb.append(i + LINE_BR);
                sb.append(text.getStartTime() + ARROW + text.getEndTime() + LINE_BR);
                sb.append(text.getText() + LINE_BR);
                i++;
            }
            // Remove last line break
            if (sb.length() > 0) {
                // Guarded because an empty entry list leaves the buffer empty.
                sb.deleteCharAt(sb.length() - 1);
            }
            srtInfo = new SRTContentInfo();
            byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
            inputStream = new ByteArrayInputStream(bytes);
            log.debug("Retrieving asset name for asset Id " + this.assetId);
            // A second lookup fetches the asset only to name the SRT file; if no asset comes back,
            // the file name stays null.
            RetrieveAssetsAndDataFromCriteriaTask assetCriteriaTask = new RetrieveAssetsAndDataFromCriteriaTask(
                    new RetrieveAssetsCriteria(this.assetId), new AssetDataLoadRequest());
            TaskResult assetCriteriaResult = assetCriteriaTask.execute(request, session);
            Asset[] assets = (Asset[]) assetCriteriaResult.getResultObject();
            if (assets != null && assets.length > 0) {
                fileName = assets[0].getName();
            }
            srtInfo = new SRTContentInfo();
            srtInfo.setSrtFileName(fileName);
            srtInfo.setSrtContent(inputStream);
        } else {
            log.debug("Video insights are not available for an asset or some issue occured while rertrieving video insights of an asset with Asset Id : "
                    + this.assetId);
        }
        // srtInfo is still null here when speech text was missing.
        TaskResult<SRTContentInfo> srtResult = new TaskResult<SRTContentInfo>();
        srtResult.setResultObject(srtInfo);
        log.debug("<<RetrieveMediaAnalysisSpeechSRTContentTask");
        return srtResult;
    }
}

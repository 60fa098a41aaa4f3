/*
 * Queues assets for media analysis after two filters. Unless re-analysis is allowed, it keeps only
 * entries whose asset has no value in the media analysis date field. It then drops entries whose
 * asset already has a stored queue row in STARTED, QUEUED or INPROGRESS status. The remaining
 * entries are stored, each stamped with the activity id when one was given. Afterwards a JMS
 * broadcast on the media analysis job topic signals listeners to start processing. Validation
 * requires a non-empty input list.
 */
package com.weldero.server.mediaanalysis.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.MessageConstants;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediaanalysis.MediaAnalysisQueue;
import com.weldero.mediaanalysis.MediaAnalysisQueueStatus;
import com.weldero.server.mediaanalysis.entity.MediaAnalysisStorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddAssetstoMediaAnalysisQueueTask extends TeamsTask<Object> {

    private static final Log log = LogFactory.getLog(AddAssetstoMediaAnalysisQueueTask.class);

    /**
     * The input list itself is never changed by executeTask, though its entries may receive the
     * activity id.
     */
    private List<MediaAnalysisQueue> queueList;
    /**
     * Only this field's metadata is retrieved for the already-analysed check.
     */
    public TeamsIdentifier dateFieldId = new TeamsIdentifier("ELDANEX.FIELD.MEDIAANALYSIS.DATE");
    /**
     * When true the date check is skipped and every input entry is a candidate; false unless a
     * constructor sets it.
     */
    boolean allowReAnalysis = false;
    /**
     * Null unless passed to the constructor; when set, every stored entry is stamped with it.
     */
    private Long activityId;

    public AddAssetstoMediaAnalysisQueueTask(List<MediaAnalysisQueue> queueList) {
        this.queueList = queueList;
    }

    public AddAssetstoMediaAnalysisQueueTask(List<MediaAnalysisQueue> queueList, Long activityId) {
        this.queueList = queueList;
        this.activityId = activityId;
    }

    public AddAssetstoMediaAnalysisQueueTask(MediaAnalysisQueue queue, boolean allowReAnalysis) {
        // Arrays.asList gives a fixed-size one-element list; executeTask only reads it, so that is
        // enough.
        this.queueList = Arrays.asList(queue);
        this.allowReAnalysis = allowReAnalysis;
    }

    public AddAssetstoMediaAnalysisQueueTask(List<MediaAnalysisQueue> queueList, boolean allowReAnalysis) {
        this.queueList = queueList;
        this.allowReAnalysis = allowReAnalysis;
    }

    public AddAssetstoMediaAnalysisQueueTask(MediaAnalysisQueue queue) {
        this.queueList = Arrays.asList(queue);
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        super.assertListNotEmpty("queueList", this.queueList);
    }

    @Override
    protected TaskResult<?> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>AddAssetstoMediaAnalysisQueueTask");
        // Candidates to store, filled by exactly one of the two branches below.
        List<MediaAnalysisQueue> queueAssetList = new ArrayList<MediaAnalysisQueue>(this.queueList.size());
        if (!allowReAnalysis) {
            List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>(this.queueList.size());
            // Maps each entry to its asset id, keeping input order and duplicates.
            assetIdList = this.queueList.stream().map(MediaAnalysisQueue::getAssetId).collect(Collectors.toList());
            RetrieveMetadataTask retrieveMetadataTask = new RetrieveMetadataTask(assetIdList.toArray(new AssetIdentifier[0]),
                    dateFieldId.asTeamsIdArray());
            AssetIdMap<MetadataCollection> assetIdMap = retrieveMetadataTask.execute(request, session).getResultObject();
            // Iterates the assets returned by the metadata lookup, not the input, so an asset
            // absent from that result is never queued.
            for (AssetIdentifier assetId : assetIdMap.getAssetIds()) {
                MetadataField field = (MetadataField) assetIdMap.getAssociatedObjectForAssetId(assetId).findElementById(
                        new TeamsIdentifier("ELDANEX.FIELD.MEDIAANALYSIS.DATE"));
                // An empty date value marks an asset as never analysed; an asset with a stored
                // analysis date is dropped here.
                if (field.getValue().getValue() == null) {
                    // With several entries for one asset only the first is kept.
                    MediaAnalysisQueue queue = this.queueList.stream().filter(q -> q.getAssetId().equals(assetId))
                            .findFirst().orElse(null);
                    if (queue != null)
                        queueAssetList.add(queue);
                }
            }
        } else {
            // Every entry is a candidate; the removals below work on this copy, not on the input
            // list.
            queueAssetList.addAll(this.queueList);
        }
        List<AssetIdentifier> queueIdList = queueAssetList.stream().map(MediaAnalysisQueue::getAssetId).collect(Collectors.toList());
        // Loads stored queue rows for the candidate assets; the local name shadows the queueList
        // field from here on.
        List<MediaAnalysisQueue> queueList = MediaAnalysisStorageManager.getInstance().retrieveMediaAnalysisQueuebyAssetIds(queueIdList,
                request.getStorageContext());
        List<AssetIdentifier> ignoreIds = null;
        if (queueList != null && queueList.size() > 0) {
            ignoreIds = new ArrayList<AssetIdentifier>(queueList.size());
            for (MediaAnalysisQueue queue : queueList) {
                // Only active statuses block queueing, so an asset whose earlier row is COMPLETED
                // or ERROR is queued again.
                if (queue.getStatus() == MediaAnalysisQueueStatus.STARTED || queue.getStatus() == MediaAnalysisQueueStatus.QUEUED
                        || queue.getStatus() == MediaAnalysisQueueStatus.INPROGRESS) {
                    ignoreIds.add(queue.getAssetId());
                }
            }
        }
        if (queueIdList.size() > 0 && (ignoreIds != null && !ignoreIds.isEmpty())) {
            // The iterator's remove is used because removing from the list inside a for-each would
            // throw ConcurrentModificationException.
            Iterator<MediaAnalysisQueue> queueItr = queueAssetList.iterator();
            while (queueItr.hasNext()) {
                MediaAnalysisQueue q = queueItr.next();
                if (ignoreIds.contains(q.getAssetId()))
                    queueItr.remove();
            }
        }
        for (MediaAnalysisQueue queue : queueAssetList) {
            if (activityId != null)
                queue.setActivityId(activityId);
            // Each surviving entry is stored in the request's storage context under the caller's
            // session.
            MediaAnalysisStorageManager.getInstance().addAssetstoMediaAnalysisQueue(queue, request.getStorageContext(), session);
        }
        // The broadcast depends on the input list, not on what was stored, so it is sent even when
        // every entry was filtered out.
        if (this.queueList != null && !this.queueList.isEmpty()) {
            Map<String, Object> messageMap = new HashMap<String, Object>();
            messageMap.put("DESTINATION_NAME", MessageConstants.TOPIC_NAME__MEDIA_ANALYSIS_JOB);
            messageMap.put("MESSAGE_TYPE", "Start Processing Media Analysis jobs");
            // Goes to the local message-broadcast destination; the intended topic travels in the
            // map under DESTINATION_NAME.
            JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME,
                    JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/message-broadcast",
                    "MESSAGE_BROADCAST", JmsUtil.buildMessageListForOneMessageMap(messageMap), false, false);
        }
        log.debug("<<<AddAssetstoMediaAnalysisQueueTask");
        // The result is empty, so callers learn nothing about which entries were actually stored.
        return new TaskResult<Object>();
    }

}

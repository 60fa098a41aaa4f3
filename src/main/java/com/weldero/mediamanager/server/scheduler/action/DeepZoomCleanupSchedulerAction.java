/*
 * Removes stored deep zoom files and their database records once they are older than a configured
 * number of days. Assets still used by an in-progress job are skipped. Candidate records are
 * collected into a map keyed by asset id. That map is cross-checked against job-to-asset rows and
 * the current list of in-progress jobs to find the assets to spare. Files for the remaining assets
 * are deleted from the configured location. Only records whose file deletion succeeded are then
 * removed, in one batch, on the same storage context, which is closed at the end.
 */
package com.weldero.mediamanager.server.scheduler.action;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.JobInstance;
import com.weldero.job.JobInstanceCollection;
import com.weldero.job.JobListCriteria;
import com.weldero.job.JobPluginService;
import com.weldero.job.Status;
import com.weldero.server.deepzoom.DeepZoomUtils;
import com.weldero.server.deepzoom.entity.DeepZoomInfoEntity;
import com.weldero.server.deepzoom.entity.DeepZoomStorageManager;
import com.weldero.server.job.entity.JobStorageManager;
import com.weldero.server.job.factory.JobFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeepZoomCleanupSchedulerAction extends BaseSchedulerAction {

    /**
     * Commons logger.
     */
    private static final Log log = LogFactory.getLog(DeepZoomCleanupSchedulerAction.class);

    protected void execute(Map<String, Object> scheduleData, SecuritySession session)
        throws BaseTeamsException {

        log.info("Deep Zoom Cleanup scheduler execution has been started");

        TaskRequest taskRequest = null;

        // The retention period comes from DEEPZOOM/CONFIG/DEEP_ZOOM_CLEANUP_DAYS and falls back to
        // 30 days.
        int cleanupDays = SystemSettingTaskHelper.getIntSystemSetting("DEEPZOOM",
                "CONFIG", "DEEP_ZOOM_CLEANUP_DAYS", 30);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Subtracting the day count keeps the current time of day. With 30 days, the cutoff is
        // exactly 30 days before this moment.
        calendar.add(Calendar.DATE, -cleanupDays);
        Date cleanupDate = calendar.getTime();

        try {
            taskRequest = new TaskRequest();

            List<DeepZoomInfoEntity> deleteDeepZoomInfoEntities = new ArrayList<DeepZoomInfoEntity>();

            // This and every later storage call share the one task request's storage context, so
            // they run on the same connection context that the finally block closes.
            List<DeepZoomInfoEntity> deepZoomInfoEntities =
                DeepZoomStorageManager.getInstance().retrieveDeepZoomInfoEntitiesByDate(cleanupDate,
                        taskRequest.getStorageContext());

            // Keyed by asset id. If two records share an asset id, only the last one is kept and
            // cleaned, and the other is left in place.
            Map<AssetIdentifier, DeepZoomInfoEntity> assetIdToDeepZoomInfoMap = new HashMap<>();
            if(deepZoomInfoEntities != null && deepZoomInfoEntities.size() > 0) {

                for(DeepZoomInfoEntity deepZoomInfoEntity : deepZoomInfoEntities) {

                    assetIdToDeepZoomInfoMap.put(deepZoomInfoEntity.getAssetId(), deepZoomInfoEntity);
                }

                // Retrieve the job instances associated with the assets.
                List<Object[]> values = JobStorageManager.getInstance()
                        .getJobInstancesByJobAssets(new ArrayList<AssetIdentifier>(assetIdToDeepZoomInfoMap.keySet()),
                                taskRequest.getStorageContext());

                // Groups the rows by job instance id. For example, rows (5, A), (5, B), (9, A)
                // become 5 → [A, B] and 9 → [A].
                Map<Long, List<AssetIdentifier>> jobInstanceIdToAssetIdMap = new HashMap<Long, List<AssetIdentifier>>();

                if(values != null && values.size() > 0) {

                    for(Object[] value : values) {

                        List<AssetIdentifier> assetIds = jobInstanceIdToAssetIdMap.get((Long)value[0]);

                        if(assetIds == null ) {
                            assetIds = new ArrayList<AssetIdentifier>();
                            jobInstanceIdToAssetIdMap.put((Long)value[0], assetIds);
                        }

                        assetIds.add((AssetIdentifier)value[1]);
                    }
                }

                List<AssetIdentifier> inprogressJobAssets = new ArrayList<AssetIdentifier>();
                // The job service is queried only when at least one candidate asset belongs to
                // some job.
                if(jobInstanceIdToAssetIdMap.size() > 0) {

                    JobListCriteria jobListCriteria = new JobListCriteria();
                    List<Status> status = new ArrayList<Status>();
                    status.add(Status.INPROGRESS);
                    jobListCriteria.setStatus(status);
                    jobListCriteria.setPageNumber(1);
                    // One page sized Integer.MAX_VALUE fetches every in-progress job in a single
                    // call.
                    jobListCriteria.setPageSize(Integer.MAX_VALUE);

                    JobPluginService jobService = JobFactory.getInstance().getJobService();
                    JobInstanceCollection jobInstanceCollection = jobService.retrieveJobInstancesFilteredByCriteria(jobListCriteria);

                    log.debug("Retrieving all in-progress jobs to check deep zoom cleanup assets are present in them.");
                    if(jobInstanceCollection != null && jobInstanceCollection.getJobInstances() != null) {

                        for(JobInstance jobInstance : jobInstanceCollection.getJobInstances()) {

                            // An asset is protected only if a job that contains it is currently in
                            // progress. Assets tied only to finished jobs are still cleaned.
                            if(jobInstanceIdToAssetIdMap.containsKey(jobInstance.getJobInstanceId())) {

                                inprogressJobAssets.addAll(jobInstanceIdToAssetIdMap.get(jobInstance.getJobInstanceId()));
                            }
                        }
                    }

                }

                // Config variables in the base location setting are expanded before the path is
                // handed to the delete helper together with each record's relative file path.
                String deepZoomFilesLocation = ConfigurationUtil.expandConfigVariables(
                        SystemSettingTaskHelper.getSystemSetting("CONTENT", "CONFIG",
                                "DEEP_ZOOM_FILES_LOCATION"));


                for(AssetIdentifier assetId : assetIdToDeepZoomInfoMap.keySet()){


                    // The in-progress asset list may hold duplicates. contains only checks
                    // membership, so duplicates do not change the result.
                    if(!inprogressJobAssets.contains(assetId)) {

                        DeepZoomInfoEntity deepZoomInfoEntity = assetIdToDeepZoomInfoMap.get(assetId);

                        // A record without deep zoom info or without a file path is silently
                        // skipped, and its database entry stays.
                        if(deepZoomInfoEntity != null && deepZoomInfoEntity.getDeepZoomInfo() != null){
                            String filePath = deepZoomInfoEntity.getDeepZoomInfo().getFilePath();

                            if(filePath != null) {
                                Boolean status = DeepZoomUtils.deleteDeepZoomFiles(deepZoomFilesLocation, filePath);

                                //Remove the database entry only if the file deletion reported success
                                if(status) {
                                    deleteDeepZoomInfoEntities.add(deepZoomInfoEntity);
                                }
                            }
                        }

                    } else {
                        log.info("Asset is part of in-progress job. So, not cleaning the deep zoom files associated with the asset. Asset id - "
                                    + assetId.asString());
                    }
                }

                // The batch delete is skipped when nothing qualified, so the storage manager is
                // never called with an empty list.
                if(deleteDeepZoomInfoEntities.size() > 0) {

                    DeepZoomStorageManager.getInstance().deleteDeepZoomInfoEntities(deleteDeepZoomInfoEntities, taskRequest.getStorageContext());
                }

                log.info("Number of deep zoom objects are cleaned - " + deleteDeepZoomInfoEntities.size());
            } else {
                log.info("No Deep Zoom files found to cleanup");
            }

        } finally {

            if (taskRequest != null && taskRequest.getStorageContext() != null) {

                // This close is not guarded by a try. If it throws, the exception propagates and
                // the completion message below is not logged.
                taskRequest.getStorageContext().close();
            }
        }

        log.info("Deep Zoom Cleanup scheduler execution completed successfully.");
    }
}

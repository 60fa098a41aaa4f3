/*
 * Exports the assets of a stored selection context each time the scheduler fires. It uses the
 * selection context, content type transformer maps and export request held in the schedule data.
 * When the schedule is set to deliver modified assets only and a previous fire time exists, the
 * export is limited to changes since that time. Otherwise everything in the selection is exported.
 * The task request's storage context is closed afterwards, and close failures are logged rather
 * than thrown.
 */
package com.weldero.mediamanager.server.scheduler.action;

import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.export.ContentTypeTransformerMap;
import com.eldanex.export.ExportRequest;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.export.task.ExportSelectionContextTask;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Schedule action which exports the assets of a stored selection context.
 */

public class DeliverySchedulerAction extends BaseSchedulerAction {

    /**
     * Commons logger.
     */
    private static final Log log = LogFactory.getLog(DeliverySchedulerAction.class);

    /**
     * Executes the deploy selection context scheduler
     */
    protected void execute(Map<String, Object> scheduleData, SecuritySession session)
            throws BaseTeamsException {
        TaskRequest taskRequest = null;
        try {
            Date lastFireTime = null;
            taskRequest = new TaskRequest();
            SelectionContext context = (SelectionContext) scheduleData
                    .get("selection_context");
            List<ContentTypeTransformerMap> contentTypeTransformerMaps = (List<ContentTypeTransformerMap>) scheduleData
                    .get("content_type_transformer_maps");
            ExportRequest exportRequest = (ExportRequest) scheduleData.get("export_request");
            // Unboxing to a primitive boolean means a missing "deploy_modified_assets_only" key
            // throws a NullPointerException here, before any export starts.
            boolean isModifiedOnly = (Boolean) scheduleData.get("deploy_modified_assets_only");
            ExportSelectionContextTask contextTask = new ExportSelectionContextTask(context,
                    contentTypeTransformerMaps, exportRequest);

            // On the first run there is no last fire time, so even a modified-only schedule
            // exports the whole selection once. Later runs pass the previous fire time as the date
            // filter.
            if ((scheduleData.get("scheduler_last_fire_time") != null) && isModifiedOnly) {
                lastFireTime = (Date) scheduleData.get("scheduler_last_fire_time");
                contextTask.setDateFilter(lastFireTime);
            }
            // Exceptions from the export propagate to the caller; only the close in the finally
            // block is caught.
            contextTask.execute(taskRequest, session);
        } finally {
            // The null checks cover the case where the TaskRequest constructor failed inside the
            // try.
            if(taskRequest !=null && taskRequest.getStorageContext()!=null ){
                try {
                    taskRequest.getStorageContext().close();
                }catch(BaseTeamsException bte){
                    log.warn("An error occurred while closing connections");
                    LogUtils.logException(bte,null,false);
                }
            }
        }
    }

}

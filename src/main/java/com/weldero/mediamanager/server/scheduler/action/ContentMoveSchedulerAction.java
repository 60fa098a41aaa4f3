/*
 * Runs a saved search named in the schedule data and starts a MoveContent job over the asset ids
 * it returns, aimed at the destination content manager also named there. The saved search is
 * retrieved first and then run as a paged asset search. The resulting id list is wrapped and put
 * into the job context next to a move request, under the keys "assetIds" and
 * "assetContentMoveRequest". One TaskRequest is shared by all three tasks, and its storage context
 * is closed in the finally block whether or not a job gets created.
 */
package com.weldero.mediamanager.server.scheduler.action;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.AssetContentMoveRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchPagedResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.search.task.RetrieveSavedSearchTask;
import com.eldanex.server.search.task.RunPagedAssetSearchTask;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobRequest;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.task.CreateAndInitiateJobTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentMoveSchedulerAction extends BaseSchedulerAction {
    
    private static final Log log = LogFactory.getLog(ContentMoveSchedulerAction.class);

    @Override
    protected void execute(Map<String, Object> scheduleData, SecuritySession session) throws BaseTeamsException {
        
        // Declared outside the try so the finally block can reach it; it stays null only if the
        // constructor itself throws.
        TaskRequest taskRequest = null;
        
        try {
            taskRequest = new TaskRequest();
            
            // Both schedule values are cast to String, so a value of another type fails here with
            // ClassCastException.
            String destContentManager = (String)scheduleData.get("dest_content_manager");
            log.debug("Destination Content manager for the job:"+destContentManager);
            
            // The id must be a decimal number string because Long.valueOf parses it below; a
            // missing or non-numeric value throws NumberFormatException before any task runs.
            String savedSearchId = (String)scheduleData.get("saved_search_id");
            log.debug("Saved search to be used for moving the content:"+savedSearchId);
                        
            // The move request uses fixed flags, and only the destination content manager comes
            // from the schedule data.
            AssetContentMoveRequest contentMoveRequest = new AssetContentMoveRequest(true, false, false, false, 
                                                                                      false, false, false, false, 
                                                                                      false, false);
            contentMoveRequest.setDestinationContentManager(new TeamsIdentifier(destContentManager));
            
            
            log.trace("Retrieving saved search:"+savedSearchId);
            // The retrieved Search is passed straight into the paged search below, and both tasks
            // use the same taskRequest and session.
            Search search = new RetrieveSavedSearchTask(new TeamsNumberIdentifier(Long.valueOf(savedSearchId))).execute(taskRequest, session).getResultObject();
            
            log.trace("Performing saved search for the search id:"+savedSearchId);
            SearchPagedResult searchResult = new RunPagedAssetSearchTask(search, 0L, 0L, false).execute(taskRequest, session).getResultObject();
            
            List<AssetIdentifier> assetIds = searchResult.getAssetIdList();
            
            // With no matching assets the method returns without creating a job, and the finally
            // block still closes the storage context.
            if(assetIds == null || assetIds.isEmpty()) {
                log.info("No assets found for content move after executing the saved search with id:"+savedSearchId);
                return;
            }
            
            // The asset id list is wrapped so it can be stored as a job context value.
            ListContextWrapper<AssetIdentifier> listContextWrapper = new ListContextWrapper<AssetIdentifier>();
            listContextWrapper.setListData(assetIds);
            
            /*
             * Let's create and initiate the job for assets content move
             */
            JobRequest jobRequest = new JobRequest();
            jobRequest.setInitiatorLoginId(session.getLoginName());
            jobRequest.setJobType("MoveContent");
            jobRequest.setJobName("MoveContent");
            jobRequest.setJobClass(JobClass.MOVE_CONTENT);
            
            Map<String, Object> data = new HashMap<String, Object>();
            // These two keys are how the job reaches the asset ids and the move request.
            data.put("assetIds", listContextWrapper);        
            data.put("assetContentMoveRequest", contentMoveRequest);
            
            JobContext jobContext = new JobContext(); 
            jobContext.setData(data);
            jobRequest.setJobContext(jobContext);
            
            // The task returns the new job's id, which is only logged here.
            Long jobId = new CreateAndInitiateJobTask(jobRequest).execute(taskRequest, session).getResultObject();
            log.info("Scheduler initiated a job for moving the asset content with job id:"+jobId);
        }
        finally {
            // The storage context can be null if no task opened one. A close failure is logged and
            // not rethrown, so it cannot replace an exception thrown from the try block.
            if(taskRequest != null && taskRequest.getStorageContext() != null) {
                try {
                    taskRequest.getStorageContext().close();
                } 
                catch(BaseTeamsException bte) {
                    log.warn("An error occurred while closing connections");
                    LogUtils.logException(bte, null, false);                    
                }                    
            }
        }
    }
}

/*
 * Replaces the media analysis confidence thresholds in a single storage-manager call and returns
 * an empty result. The values come from a map of string keys to Float thresholds given to the
 * constructor.
 */
package com.weldero.server.mediaanalysis.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.mediaanalysis.entity.MediaAnalysisStorageManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*********************************************************************
 * Update all media analysis confidence thresholds with the specified values.
 */
public class UpdateAllMediaAnalysisConfidenceThresholds extends TeamsTask {
    private static final Log log = LogFactory.getLog( UpdateAllMediaAnalysisConfidenceThresholds.class);

    /**
     * The constructor overwrites this initial empty map with its argument, including a null
     * argument.
     */
    private Map<String, Float> thresholdMap = new HashMap<String, Float>();
    public UpdateAllMediaAnalysisConfidenceThresholds(Map<String, Float> thresholdMap) 
    {
       this.thresholdMap = thresholdMap;
    }

    /**
     * No parameters are checked, so the map goes to storage as given.
     */
    protected void  validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }
 
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
        log.debug( ">>>UpdateAllMediaAnalysisConfidenceThresholds" );
 
        MediaAnalysisStorageManager.getInstance().updateAllMediaAnalysisConfidenceThresholds(thresholdMap, request.getStorageContext());

        log.debug( "<<<UpdateAllMediaAnalysisConfidenceThresholds" );
        // Returns an empty TaskResult, so callers get no result object.
        return new TaskResult();
    }
}

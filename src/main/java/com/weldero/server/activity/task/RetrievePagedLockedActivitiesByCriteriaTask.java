/*
 * Fetches one page of locked activity definitions that match a criteria object and returns them as
 * plain ActivityDefinition values. The constructor captures the criteria and paging values, and
 * validation requires the criteria through the base class assertion. executeTask asks the
 * ActivityStorageManager singleton for the page within the request's storage context, then unwraps
 * each entity into its definition.
 */
package com.weldero.server.activity.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.activity.ActivityDefinition;
import com.weldero.activity.LockedActivitiesCriteria;
import com.weldero.server.activity.entity.ActivityDefinitionEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrievePagedLockedActivitiesByCriteriaTask extends TeamsTask<List<ActivityDefinition>> {

    private static final Log log = LogFactory.getLog(RetrieveLockedActivitiesCountByCriteriaTask.class);
    private LockedActivitiesCriteria lockedActivitiesCriteria;
    /**
     * The page index and size go to the storage manager exactly as given, and that call decides
     * how they select rows. No range check is made here, so zero or negative values reach it
     * unchanged.
     */
    private int pageIndex;
    private int pageSize;

    public RetrievePagedLockedActivitiesByCriteriaTask(LockedActivitiesCriteria lockedActivitiesCriteria, int pageIndex,
            int pageSize) {

        this.lockedActivitiesCriteria = lockedActivitiesCriteria;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        super.assertParameterNotNull("lockedActivitiesCriteria", lockedActivitiesCriteria);
    }

    @Override
    protected TaskResult<List<ActivityDefinition>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>RetrievePagedLockedActivitiesByCriteriaTask : executeTask()");

        List<ActivityDefinitionEntity> activityDefinitionEntityList = ActivityStorageManager.getInstance()
                .retrieveLockedPagedActivitiesByCriteria(lockedActivitiesCriteria, pageIndex, pageSize, session,
                        request.getStorageContext());

        // A null or empty entity list yields an empty, non-null result list, so the result object
        // is always a list. Its order follows the list returned by the storage manager.
        List<ActivityDefinition> activityDefinitions = new ArrayList<>();
        // iterate the collection and fill in the array
        if (activityDefinitionEntityList != null && !(activityDefinitionEntityList.isEmpty())) {
            for (ActivityDefinitionEntity activityDefinitionEntity : activityDefinitionEntityList) {
                activityDefinitions.add(activityDefinitionEntity.getActivityDefinition());
            }
        }

        // The logged count is the number of definitions on this one page, not the total number
        // that match the criteria.
        log.debug("Number of locked activities in page " + pageIndex + " are " + activityDefinitions.size());

        TaskResult<List<ActivityDefinition>> result = new TaskResult<>();
        result.setResultObject(activityDefinitions);

        log.trace("<<RetrievePagedLockedActivitiesByCriteriaTask : executeTask()");

        return result;
    }
}

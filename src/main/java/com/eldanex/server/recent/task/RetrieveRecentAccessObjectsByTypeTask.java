/*
 * Reads one page of the session user's recent-access records of a single object type and returns
 * them as plain RecentAccessObject values. The storage manager does the query, using the type, the
 * user id from the security session, the start index and count, and the optional asset and
 * container sort lists. Those sort lists are fed in through the setters, so they must be set
 * before the task runs to affect the query. Each returned entity is unwrapped into its
 * RecentAccessObject in the order the storage manager gives. When nothing matches, the result
 * object is null rather than an empty list.
 */
package com.eldanex.server.recent.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.recent.RecentAccessAssetSortCriteria;
import com.eldanex.recent.RecentAccessConstants;
import com.eldanex.recent.RecentAccessContainerSortCriteria;
import com.eldanex.recent.RecentAccessObject;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.recent.entity.RecentAccessObjectEntity;
import com.eldanex.server.recent.entity.RecentAccessObjectEntityStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves recently accessed objects by type in the given pagination range.
 */
public class RetrieveRecentAccessObjectsByTypeTask extends TeamsTask<List<RecentAccessObject>> {
    private static final Log log = LogFactory.getLog(RetrieveRecentAccessObjectsByTypeTask.class);

    /**
     * With the type-only constructor this and count stay at 0, the int default, and are passed to
     * the storage manager unchanged.
     */
    private int startIndex;
    private int count;
    private RecentAccessConstants.RecentAccessObjectType objectType;
    /**
     * Null unless the setter is called; this and the container list are passed through as-is, with
     * no defaulting here.
     */
    private List<RecentAccessAssetSortCriteria> recentAccessAssetSortCriterias;
    private List<RecentAccessContainerSortCriteria> recentAccessContainerSortCriterias;

    /**
     * Retrieves recently accessed objects by type in the given pagination range.
     * 
     * @param startIndex pagination start index
     * @param count objects to return
     * @param objectType object type
     */
    public RetrieveRecentAccessObjectsByTypeTask(int startIndex, int count,
        RecentAccessConstants.RecentAccessObjectType objectType) {
        this.objectType = objectType;
        this.startIndex = startIndex;
        this.count = count;
    }

    /**
     * Retrieves all recently accessed objects by type.
     * 
     * @param objectType object type
     */
    public RetrieveRecentAccessObjectsByTypeTask(RecentAccessConstants.RecentAccessObjectType objectType) {
        // startIndex and count are left at 0 here; what 0 means for the page is decided by the
        // storage manager.
        this.objectType = objectType;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest,
        SecuritySession securitySession) throws BaseTeamsException {
        // Only the type is checked; startIndex and count get no range check, so negative values
        // reach the storage manager as given.
        super.assertParameterNotNull("objectType", objectType);
    }

    @Override
    protected TaskResult<List<RecentAccessObject>> executeTask(TaskRequest taskRequest,
        SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>executeTask");

        List<RecentAccessObject> recentAccessObjects = null;
        RecentAccessObjectEntityStorageManager recentAccessObjectEntityStorageManager = RecentAccessObjectEntityStorageManager.getInstance();

        List<RecentAccessObjectEntity> recentAccessObjectEntities = null;
        // The user comes from the security session rather than from a task field, so the query is
        // scoped to the caller's id.
        recentAccessObjectEntities = recentAccessObjectEntityStorageManager
            .retrieveRecentAccessObjectsByType(objectType, securitySession.getUserId(),
                startIndex, count, recentAccessAssetSortCriterias,
                recentAccessContainerSortCriterias, taskRequest.getStorageContext());
        // A null list and an empty list both leave recentAccessObjects null. For example, three
        // entities returned give a three-element list in the same order.
        if (recentAccessObjectEntities != null && recentAccessObjectEntities.size() > 0) {
            recentAccessObjects = new ArrayList<RecentAccessObject>();
            for (RecentAccessObjectEntity recentAccessObjectEntity : recentAccessObjectEntities) {
                recentAccessObjects.add(recentAccessObjectEntity.getRecentAccessObject());
            }
        }

        TaskResult<List<RecentAccessObject>> taskResult = new TaskResult<List<RecentAccessObject>>();
        // Callers must be ready for a null result object when no records were found.
        taskResult.setResultObject(recentAccessObjects);

        log.trace("<<executeTask");
        return taskResult;
    }

    public List<RecentAccessAssetSortCriteria> getRecentAccessAssetSortCriterias() {
        return recentAccessAssetSortCriterias;
    }

    public void setRecentAccessAssetSortCriterias(
        List<RecentAccessAssetSortCriteria> recentAccessAssetSortCriterias) {
        // The caller's list is stored by reference, not copied.
        this.recentAccessAssetSortCriterias = recentAccessAssetSortCriterias;
    }

    public List<RecentAccessContainerSortCriteria> getRecentAccessContainerSortCriterias() {
        return recentAccessContainerSortCriterias;
    }

    public void setRecentAccessContainerSortCriterias(
        List<RecentAccessContainerSortCriteria> recentAccessContainerSortCriterias) {
        // The caller's list is stored by reference, not copied.
        this.recentAccessContainerSortCriterias = recentAccessContainerSortCriterias;
    }

}

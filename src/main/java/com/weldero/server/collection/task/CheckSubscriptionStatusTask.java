/*
 * Reports whether a user is subscribed to a collection by looking for at least one link of the
 * subscribed-collection type from the user's identifier to the collection. The source identifier
 * is optional; when it is absent the current logged-in user's identifier is looked up and kept in
 * the task.
 */
package com.weldero.server.collection.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.LinkTypeConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.links.entity.LinkEntity;
import com.eldanex.server.links.entity.LinkEntityStorageManager;
import com.weldero.server.collection.util.CollectionHelper;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckSubscriptionStatusTask extends TeamsTask<Boolean>
{
   private static final Log log = LogFactory.getLog(SubscribeCollectionTask.class);
   private TeamsIdentifier _sourceId;
   private TeamsIdentifier _collectionId;

    /**
     * With no source id, the subscription is checked for the user who is logged in when the task
     * runs.
     */
    public CheckSubscriptionStatusTask(TeamsIdentifier collectionId)
    {
        _collectionId = collectionId;
    }

    public CheckSubscriptionStatusTask(TeamsIdentifier sourceId, TeamsIdentifier collectionId)
    {
        _sourceId = sourceId;
        _collectionId = collectionId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Only the collection id is required; a missing source id is filled in during execution.
        super.assertParameterNotNull("Collection Id", _collectionId);

    }

    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        boolean isCollectionSubscribed = false;

        if (_sourceId == null)
        {
             // Stored in the field, so running the same task again reuses this identifier.
             _sourceId = CollectionHelper.getUoidForCurrentLoggedInUser(request, session);
        }

        // Links are looked up by source, destination and the subscribed link type, so links of
        // other types between the same ids do not count.
        List<LinkEntity> listEntity  = LinkEntityStorageManager.getInstance().retrieveAllLinksFromSourceAndDestinationByLinkType(_sourceId,  _collectionId, LinkTypeConstants.USER_COLLECTION_SUBSCRIBED_LINK_TYPE_ID, request.getStorageContext(), session);

        // A null or empty list means not subscribed; any number of matching links means
        // subscribed.
        if (listEntity != null && listEntity.size() > 0)
        {
            isCollectionSubscribed = true;
        }

        log.trace("<<executeTask()");
        TaskResult<Boolean> result = new TaskResult<Boolean>();
        result.setResultObject(isCollectionSubscribed);
        return result;
    }

}

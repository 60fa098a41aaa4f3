/*
 * Turns asset, comment and container workflow events into notifications. The inherited
 * isListeningToEvent checks each incoming event id against the fixed set built in the static
 * block. For a match, processEvent hands the event and the event configuration to a
 * LegacySendAssetNotificationTask, which it runs under the context's task request and internal
 * security session.
 */
package com.eldanex.server.event.listener;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;
import com.eldanex.server.workflow.legacy.task.LegacySendAssetNotificationTask;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public class AssetSubscriptionEventListener extends BaseEventListener implements EldanexEventListener
{
    private static final Log log = LogFactory.getLog( AssetSubscriptionEventListener.class );
    /**
     * Filled once when the class loads and shared by every instance; getEventsListenedTo returns
     * this same set, so any id added here widens what this listener accepts.
     */
    private static final Set<TeamsIdentifier> _eventIdSet;

    static {
        _eventIdSet = new HashSet<TeamsIdentifier>(5, 1.0f);
        _eventIdSet.add(WorkflowEvents.SAVE_METADATA_CHANGES_WF);
        _eventIdSet.add(WorkflowEvents.DELETE_ASSET_WF);
        _eventIdSet.add(WorkflowEvents.UNDELETE_ASSET_WF);
        _eventIdSet.add(WorkflowEvents.ASSET_CHECKIN_WF);
        _eventIdSet.add(WorkflowEvents.PROJECT_COMMENT_ADDED_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.COMMENT_ADDED_EVENT_ID);

        /* Container Events */
        _eventIdSet.add( WorkflowEvents.METADATA_UPDATE_CONTAINER_EVENT_ID );
        _eventIdSet.add( WorkflowEvents.DELETE_CONTAINER_EVENT_ID );
        _eventIdSet.add( WorkflowEvents.PARENTS_CHANGED_CONTAINER_EVENT_ID );
        _eventIdSet.add( WorkflowEvents.ADD_ASSETS_CONTAINER_EVENT_ID );
        _eventIdSet.add( WorkflowEvents.REMOVE_ASSETS_CONTAINER_EVENT_ID );

        // Container undelete and purge workflow ids are matched as well, next to the container
        // events above, so these also lead to a notification task.
        _eventIdSet.add( WorkflowEvents.UNDELETE_CONTAINER_WF );
        _eventIdSet.add( WorkflowEvents.PURGE_CONTAINER_WF );
    }

    public void processEvent(Event event, EventContext eventContext) throws BaseTeamsException 
    {
        // The guard skips building the message string, including the event's toString, when debug
        // logging is off.
        if( log.isDebugEnabled() )
        {
            log.debug( "Processing event "+ event );
        }

        LegacySendAssetNotificationTask task = new LegacySendAssetNotificationTask( event, eventContext.getEventConfiguration() );
        task.execute( eventContext.getTaskRequest(), eventContext.getInternalSecuritySession() );
    }

    @Override
    protected Set<TeamsIdentifier> getEventsListenedTo()
    {
        return _eventIdSet;
    }
}

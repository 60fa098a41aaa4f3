/*
 * Forwards selected events to a JMS destination for BPM routing. The id set starts with six fixed
 * job, transcode, staging and bulk-edit ids and is extended from a server preference when the
 * class loads. BaseEventListener matches incoming ids against it, and processEvent flattens each
 * match into a map and sends that map as a single message.
 */
package com.eldanex.server.event.listener;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import evsara.common.common.WorkflowEvents;

public class BPMRouteWorkItemEventListener extends BaseEventListener implements EldanexEventListener
{
    private static final Set<TeamsIdentifier> _eventIdSet;
    static {
        _eventIdSet = new HashSet<TeamsIdentifier>(5, 1.0f);
        _eventIdSet.add(WorkflowEvents.MANAGED_DIRECTORY_CONTENT_STAGED_WF);
        _eventIdSet.add(EventConstants.IMPORT_JOB_FINISHED_EVENT_ID);
        _eventIdSet.add(EventConstants.EXPORT_JOB_FINISHED_EVENT_ID);
        _eventIdSet.add(WorkflowEvents.ASSET_TRANSCODE_COMPLETED_WF);
        _eventIdSet.add(WorkflowEvents.ASSET_TRANSCODE_FAILED_WF);
        _eventIdSet.add(WorkflowEvents.BULK_EDIT_ASSETS_JOB_CREATION);

        // Adding additional route to BPM events
        String CUSTOM_EVENTS_IDS= Preferences.getPreference( "BPM", "SERVER", 
                "AUTO_ROUTE_EVENT_IDS", "" );
        // The preference is read only once, during class initialisation, so later changes to it do
        // not reach this set; a blank or missing value adds nothing beyond the fixed ids.
        if (CUSTOM_EVENTS_IDS != null && CUSTOM_EVENTS_IDS.trim().length() > 0)
        {
            // Pieces are used without trimming, so the value "A, B" yields the ids "A" and " B".
            String[] customEvents = CUSTOM_EVENTS_IDS.split(",");

            if (customEvents != null)
            {
                for (String customEvent : customEvents)
                {
                    _eventIdSet.add(new TeamsIdentifier(customEvent));
                }
            }
        }

    }

    public void processEvent(Event event, EventContext eventContext) throws BaseTeamsException
    {
        // event.getUserId() must be non-null, since asString is called on it directly to supply
        // the user for the map.
        Map<String, Object> eventMap = EventUtils.createEventMap(event, event.getUserId().asString());
        JmsUtil.sendMessages( JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, "jms/eldanex/bpm-route-activestep" , "", JmsUtil.buildMessageListForOneMessageMap(eventMap), true, true );
    }

    @Override
    protected Set<TeamsIdentifier> getEventsListenedTo()
    {
        return _eventIdSet;
    }
}

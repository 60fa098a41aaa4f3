/*
 * Records an access for an asset whose deep-zoom preview was viewed. The event is turned into a
 * map by EventUtils.createEventMap, the asset id is read from that map, and a
 * DeepZoomAccessTrackingTask for that asset runs with the context's task request and internal
 * security session. The listened-to set holds the single DEEP_ZOOM_PREVIEWED id.
 */
package com.eldanex.server.event.listener;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;
import com.weldero.server.deepzoom.task.DeepZoomAccessTrackingTask;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listens to following events:
 * <ol>
 * <li>DEEP_ZOOM_PREVIEWED</li>
 * </ol>
 */
public class DeepZoomAccessTrackingListener extends BaseEventListener implements EldanexEventListener {
    
    private final static Log log = LogFactory.getLog(DeepZoomAccessTrackingListener.class);
    private final static Set<TeamsIdentifier> eventIdSet = new HashSet<TeamsIdentifier>();
    static {
        eventIdSet.add(EventConstants.DEEP_ZOOM_PREVIEWED_EVENT_ID);
    }

    @Override
    public void processEvent(Event event, EventContext eventContext) throws BaseTeamsException {
        log.trace(">>>processEvent");
        // The event's user id is converted to a string and passed along with the event when
        // building the map.
        Map<String,Object> eventMap = EventUtils.createEventMap(event, event.getUserId().asString());
        // The asset id comes from the map's "_objectIdKey" entry, not from event.getObjectId(),
        // and is cast to String.
        String assetId = (String)eventMap.get("_objectIdKey");
        
        DeepZoomAccessTrackingTask deepZoomAccessTrackingTask = new DeepZoomAccessTrackingTask(new AssetIdentifier(assetId));
        deepZoomAccessTrackingTask.execute(eventContext.getTaskRequest(), eventContext.getInternalSecuritySession());
        
        log.trace("<<<processEvent");
    }

    @Override
    protected Set<TeamsIdentifier> getEventsListenedTo() {
        return eventIdSet;
    }

}

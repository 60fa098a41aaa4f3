/*
 * Publishes a workflow event for an asset's category changes. The event carries the asset id and
 * name as ASSET object data, then one NameValue per added category followed by one per removed
 * category. It is sent through EventPublisher with the caller's session.
 */
package com.eldanex.server.asset.vocabulary.util;

import com.eldanex.asset.Asset;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;

import java.util.ArrayList;
import java.util.List;

import evsara.common.common.WorkflowEvents;

public class ModifyAssetCategoryEventUtil {

    public static void sendAssetCategoryChangedEvent(Asset asset,
            List<? extends TeamsIdentifier> categoriesAdded,
            List<? extends TeamsIdentifier> categoriesRemoved, SecuritySession session) throws BaseTeamsException {        
    
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 
                8, WorkflowEvents.SAVE_ASSET_CATEGORY_CHANGES_WF);
        teamsEvent.setObjectData(asset.getAssetId().asString(),
                asset.getName(), "ASSET");
        List<NameValue> dataList = new ArrayList<NameValue>();

        // Null lists are skipped, so an event with no category entries is still sent. Entries from
        // one list share a name, so two added ids give two "Added category id" values.
        if (categoriesAdded != null) {
            for (TeamsIdentifier spID : categoriesAdded) {
                dataList.add(new NameValue("Added category id", spID.asString()));
            }
        }
        
        if (categoriesRemoved != null) {
            for (TeamsIdentifier spID : categoriesRemoved) {            
                dataList.add(new NameValue("Removed category id", spID.asString()));            
            }
        }

        teamsEvent.setData(dataList);
        teamsEvent.setMessage("Category for asset modified successfully");

        EventPublisher.sendTeamsEvent(teamsEvent, true, session);
       
        
    }
    
}

/*
 * Loads asset event notifiers, either every stored one or only those matching given ids, and can
 * also fill each notifier with the events it is mapped to. The two constructor flags drive both
 * hooks. retrieveAll decides whether the id list must be non-null and which storage query
 * executeTask runs. retrieveAssociatedEvents decides whether each entity's event mappings are
 * copied onto its notifier.
 */
package com.eldanex.server.asset.notifier.task;

import com.eldanex.asset.notifier.AssetEventNotifier;
import com.eldanex.asset.notifier.NotifierEvents;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.notifier.entity.AssetEventNotifierEntity;
import com.eldanex.server.asset.notifier.entity.AssetEventNotifierStorageManager;
import com.eldanex.server.asset.notifier.entity.NotifierEventMappingEntity;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveEventNotifiersTask extends TeamsTask<List<AssetEventNotifier>>{
    
    private static final Log log = LogFactory.getLog(RetrieveEventNotifiersTask.class);
        
    /**
     * When retrieveAll is true, notifierIds is neither checked nor used, so it may be null.
     */
    private boolean retrieveAll = false;
    private boolean retrieveAssociatedEvents = false;
    
    private List<? extends TeamsIdentifier> notifierIds;
    
    public RetrieveEventNotifiersTask(boolean retrieveAll, boolean retrieveAssociatedEvents,
            List<? extends TeamsIdentifier> notifierIds) {
        this.retrieveAll = retrieveAll;
        this.retrieveAssociatedEvents = retrieveAssociatedEvents;
        this.notifierIds = notifierIds;
    }
    

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>validateRequestAndParameters");
        
        // Example: new RetrieveEventNotifiersTask(false, true, null) fails this check, while
        // (true, true, null) passes and loads every notifier.
        if (! this.retrieveAll) {
            this.assertParameterNotNull("notifierIds", this.notifierIds);
        }
        
        log.debug("<<validateRequestAndParameters");
    }

    @Override
    protected TaskResult<List<AssetEventNotifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        List<AssetEventNotifier> notifiers = new ArrayList<AssetEventNotifier>();
        
        List<AssetEventNotifierEntity> astEvntNtfrs = null;
        
        //Retrieve all asset event notifiers
        if (this.retrieveAll) {
            
            astEvntNtfrs = AssetEventNotifierStorageManager.Instance.retrieveAllEventNotifiers(request.getStorageContext());
            
        }else{ //Retrieve only selected ones
            
            astEvntNtfrs = AssetEventNotifierStorageManager.Instance.retrieveEventNotifiersByID(this.notifierIds,
                    request.getStorageContext());
        } 
        
        // A null entity list from storage is treated as no matches, giving an empty notifier list
        // instead of a failure.
        if(astEvntNtfrs != null) {
            
            for(AssetEventNotifierEntity entity : astEvntNtfrs) {
                notifiers.add(entity.getAssetEventNotifier());
                
                //set notifier events
                if(this.retrieveAssociatedEvents && entity.getEvents() != null) {
                    // A fresh set replaces whatever events the notifier held, and as a HashSet it
                    // merges equal NotifierEvents coming from several mapping entities into one
                    // entry. When the flag is false or the entity's events collection is null, the
                    // notifier's events are left untouched.
                    Set<NotifierEvents> chnlEvents = new HashSet<NotifierEvents>();
                    entity.getAssetEventNotifier().setNotifierEvents(chnlEvents);
                    // The elements come back untyped and are cast to NotifierEventMappingEntity,
                    // so any other element type throws ClassCastException.
                    for(Object chnlMap :entity.getEvents()) {
                        chnlEvents.add(((NotifierEventMappingEntity) chnlMap).getNotifierEvents());
                    }
                }
            }
        }
        
        final TaskResult<List<AssetEventNotifier>> taskResult = new TaskResult<List<AssetEventNotifier>>();
        taskResult.setResultObject(notifiers);
        return taskResult;
    }

}

/*
 * Offers notifier-to-asset association creation and notifier lookups as a stateless session bean
 * with both local and remote views. Each method wraps its arguments in a task object and pairs it
 * with a new TaskRequest. It then runs the task through executeTask, inherited from
 * TeamsSessionBean, under the caller's SecuritySession. Both lookup methods run the same
 * RetrieveEventNotifiersTask with different arguments and return the task result's object as they
 * receive it.
 */
package com.eldanex.server.asset.notifier.bean;

import com.eldanex.asset.notifier.AssetEventNotifier;
import com.eldanex.asset.notifier.EventNotifierAssetMapping;
import com.eldanex.asset.notifier.interfaces.AssetEventNotifierService;
import com.eldanex.asset.notifier.interfaces.AssetEventNotifierServiceLocal;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.notifier.task.CreateNotifierAssetAssociationsTask;
import com.eldanex.server.asset.notifier.task.RetrieveEventNotifiersTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This SessionBean class is responsible for the event notifiers and their
 * asset associations. Since this class is an EJB, only the LOCAL and REMOTE interfaces
 * should be referenced directly in server-side code.
 */
@Stateless
@Local( AssetEventNotifierServiceLocal.class )
@Remote( AssetEventNotifierService.class )
@Resources( value =
        {
            @Resource( type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb" ),
            @Resource( type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA" ),
            @Resource( type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events" ),
        }

        )
public class AssetEventNotifierBean extends TeamsSessionBean
{

    private static final Log log = LogFactory.getLog(AssetEventNotifierBean.class);

    // The whole mapping list goes to a single task, so all associations are created in one
    // executeTask call. Nothing is returned to the caller.
    public void createNotifierAssetAssociation(List<EventNotifierAssetMapping> notifierAssetMapping, SecuritySession session)throws BaseTeamsException{
    	log.trace(">>createNotifierAssetAssociation");

    	CreateNotifierAssetAssociationsTask task = new CreateNotifierAssetAssociationsTask(notifierAssetMapping);
    	TaskRequest taskRequest = new TaskRequest();
        this.executeTask(task, taskRequest, session);
    	log.trace("<<createNotifierAssetAssociation");
    }


    public List<AssetEventNotifier> retrieveAllEventNotifiers(boolean loadAssociatedEventIds, SecuritySession session)throws BaseTeamsException{
        log.trace(">>retrieveAllEventNotifiers");

        TaskRequest request = new TaskRequest();
        // Passes true with a null id list, where the by-id lookup passes false with its ids. The
        // flag for loading associated event ids is forwarded as the second argument.
        RetrieveEventNotifiersTask task = new RetrieveEventNotifiersTask(true, loadAssociatedEventIds, null);
        TaskResult<List<AssetEventNotifier>> result = this.executeTask( task, request, session );

        log.trace("<<retrieveAllEventNotifiers");
        return result.getResultObject();
    }



    public List<AssetEventNotifier>retrieveEventNotifiersByID(List<TeamsIdentifier> notifierIds, boolean loadAssociatedEventEventIds, SecuritySession session)throws BaseTeamsException{
    	log.trace(">>retrieveEventNotifiersByID");

    	TaskRequest request = new TaskRequest();
    	// Uses the same task type as retrieveAllEventNotifiers, but with the first flag set to
    	// false and the caller's id list.
    	RetrieveEventNotifiersTask task = new RetrieveEventNotifiersTask(false, loadAssociatedEventEventIds, notifierIds);
    	TaskResult<List<AssetEventNotifier>> result = this.executeTask( task, request, session );

    	log.trace("<<retrieveEventNotifiersByID");

        return result.getResultObject();
    }
}

package com.eldanex.server.lightbox.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.lightbox.Lightbox;
import com.eldanex.lightbox.LightboxOperationResult;
import com.eldanex.lightbox.LightboxSortCriteria;
import com.eldanex.lightbox.interfaces.LightboxService;
import com.eldanex.lightbox.interfaces.LightboxServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.lightbox.task.AddAssetIdsLightboxTask;
import com.eldanex.server.lightbox.task.ClearLightboxTask;
import com.eldanex.server.lightbox.task.RemoveAssetIdsLightboxTask;
import com.eldanex.server.lightbox.task.RetrieveAssetIdsLightboxTask;
import com.eldanex.server.lightbox.task.RetrieveLightboxTask;
import com.eldanex.server.lightbox.task.RetrieveUserLightboxListTask;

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
import org.jboss.ejb3.annotation.Clustered;

/**
 * Stateless session EJB facade for Lightbox management service. 
 */
@Stateless
@Local( LightboxServiceLocal.class )
@Remote( LightboxService.class )

@Resources({
    // The bean's tasks run against these names, so renaming one means changing the container
    // mapping it points to as well.
    @Resource( type = DataSource.class, 
               name = "jdbc/teamsdb", 
               mappedName = "java:/jdbc/teamsdb" ),
    @Resource( type = ConnectionFactory.class, 
               name = "jms/eldanex/XAConnectionFactory", 
               mappedName = "java:/JmsXA" ),
    @Resource( type = Destination.class,
               name = "jms/eldanex/EventDest",
               mappedName = "TEAMS/events" )
})

@Clustered
public class LightboxBean extends TeamsSessionBean {

    // The trace lines below only mark entry and exit of each facade call, which lets nested task
    // logging be matched to the caller.
    private static final Log log = LogFactory.getLog( LightboxBean.class );
    
    // Returns every lightbox the session's user can see. The result object is cast unchecked, so a
    // task that returns anything other than a list of lightboxes fails only when an element is
    // read.
    public List<Lightbox> retrieveUserLightboxList( SecuritySession session ) throws
            BaseTeamsException {

        log.trace( ">>>RetrieveUserLightboxList" );

        // Create the task
        RetrieveUserLightboxListTask task = new RetrieveUserLightboxListTask();

        // Execute the task
        TaskResult result = super.executeTask( task, session );

        log.trace( "<<<RetrieveUserLightboxList" );

        // This is an unchecked generic cast, so the element type is not verified here.
        return ( List<Lightbox> ) result.getResultObject();
    }

    /**
     * Fetches Lightbox by ID
     * 
     * @param lightboxId lightbox ID to fetch
     * @param session security session
     * @return Lightbox instance
     * @throws BaseTeamsException on error
     */
    public Lightbox retrieveLightbox( TeamsNumberIdentifier lightboxId,
            SecuritySession session ) throws BaseTeamsException {
        
        log.trace( ">>>RetrieveLightbox" );
        
        RetrieveLightboxTask task = new RetrieveLightboxTask( lightboxId );

        // Execute the task
        TaskResult result = super.executeTask( task, session );

        log.trace( "<<<RetrieveLightbox" );

        // The result is cast directly, so a null result object is passed on to the caller as null.
        return ( Lightbox ) result.getResultObject();
    }

    /**
     * Fetches asset IDs contained in Lightbox
     * 
     * @param lightboxId lightbox ID
     * @param sortCriteria sort criteria
     * @param startPosition optional start position
     * @param count optional number of result assets
     * @param session security session
     * @return list of Asset IDs
     * @throws BaseTeamsException on error
     */
    public List<AssetIdentifier> retrieveAssetIdsFromLightbox( TeamsNumberIdentifier lightboxId,
            LightboxSortCriteria sortCriteria,
            int startPosition,
            int count,
            SecuritySession session )
            throws BaseTeamsException {

        // A start position or count of zero or less is forwarded unchanged. The storage layer then
        // treats it as "from the start" or "no limit".
        log.trace( ">>retrieveAssetIdsFromLightbox()" );

        // Create the task
        RetrieveAssetIdsLightboxTask task = new RetrieveAssetIdsLightboxTask( lightboxId,
                sortCriteria,
                startPosition,
                count );

        // Execute the task
        TaskResult result = super.executeTask( task, session );

        log.trace( "<<retrieveAssetIdsFromLightbox()" );

        // This is an unchecked cast; the list order is whatever sort the task applied from
        // sortCriteria.
        return ( List<AssetIdentifier> ) result.getResultObject();
    }

    /**
     * Adds assets to lightbox
     * 
     * @param lightboxId Lightbox to add to
     * @param assetSelectionContext asset selection context
     * @param session active security session
     * @return Lightbox operation result
     * @throws BaseTeamsException on error
     */
    public LightboxOperationResult addAssetsToLightbox( TeamsNumberIdentifier lightboxId,
            SelectionContext assetSelectionContext, SecuritySession session ) 
            throws BaseTeamsException {
        

        log.trace( ">>>addAssetsToLightbox" );

        // Create the task
        AddAssetIdsLightboxTask task = new AddAssetIdsLightboxTask( lightboxId,
                assetSelectionContext );

        // Execute the task
        TaskResult result = super.executeTask( task, session );

        log.trace( "<<<addAssetsToLightbox" );

        // The task decides which assets the selection context resolves to. This facade only passes
        // the operation result back.
        return ( LightboxOperationResult ) result.getResultObject();
    }

    /**
     * Removes assets from lightbox
     */
    public LightboxOperationResult removeAssetIdsFromLightbox( TeamsNumberIdentifier lightboxId,
            List<AssetIdentifier> assetIds, SecuritySession session ) throws BaseTeamsException {

        log.trace( ">>>removeAssetIdsFromLightbox" );

        // Create the task
        RemoveAssetIdsLightboxTask task = new RemoveAssetIdsLightboxTask( lightboxId, assetIds );

        // Execute the task
        TaskResult result = super.executeTask( task, session );

        log.trace( "<<<removeAssetIdsFromLightbox" );

        return ( LightboxOperationResult ) result.getResultObject();
    }

    /**
     * Removes all contents from lighbox
     */
    public Lightbox clearLightbox( TeamsNumberIdentifier lightboxId, SecuritySession session )
            throws BaseTeamsException {

        log.trace( ">>>clearLightbox" );

        // Create the task
        ClearLightboxTask task = new ClearLightboxTask( lightboxId );

        // Execute the task
        TaskResult result = super.executeTask( task, session );

        log.trace( "<<<clearLightbox" );

        // Returns the lightbox after it has been cleared, so the caller sees the new update date.
        return ( Lightbox ) result.getResultObject();
    }
}

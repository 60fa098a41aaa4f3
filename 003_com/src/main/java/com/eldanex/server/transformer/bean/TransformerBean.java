package com.eldanex.server.transformer.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.task.RetrieveDefaultTransformerForClipAssetsTask;
import com.eldanex.server.transformer.task.RetrieveLegacyTransformerIdMapTask;
import com.eldanex.server.transformer.task.RetrieveTransformerInfoByPropertyTask;
import com.eldanex.server.transformer.task.RetrieveTransformerInfoEntityTask;
import com.eldanex.server.transformer.task.RetrieveTransformerInstancesByPropertyTask;
import com.eldanex.transformer.TransformerArguments;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerProperties;
import com.eldanex.transformer.interfaces.TransformerService;
import com.eldanex.transformer.interfaces.TransformerServiceLocal;

import java.util.Collection;
import java.util.Map;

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
 * This class provides a EJB3 interface remotely into the TEAMS system. This
 * class implements Teams Business Level APIs for the functionality relevant to
 * this layer.
 * 
 * 
 */
@Stateless
@Local(TransformerServiceLocal.class)
@Remote(TransformerService.class)

@Resources({
		// datasource and connection factory
		@Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
		@Resource(type = Destination.class, name = "jms/eldanex/EventDest", mappedName = "TEAMS/events") })


@Clustered 
public class TransformerBean extends TeamsSessionBean {


	// Shared by every pooled instance of this stateless bean; only the trace markers around each
	// call use it.
	private static final Log log = LogFactory.getLog(TransformerBean.class);


	 /**
     * Retrieves a collection of TransformerInfos that have the same
     * properties as provided.
     * 
     * @param props
     *            Transformer Properties to limit the list on.
     * @param session
     *            security session
     * @return Collection of Transformer Infos
     * @throws BaseTeamsException
     */
    public Collection<TransformerInfo> retrieveTransformerInfoByProperty(
        TransformerProperties props, SecuritySession session)
        throws BaseTeamsException {

        // Unlike retrieveTransformerInfoById, this and retrieveTransformerInstancesByProperty
        // never check isResultSuccessful, so a failed task's result object is passed straight to
        // the caller.
        log.trace(">>>RetrieveTransformerInfoByProperty");

        // create the task to handle all the work
        TeamsTask task = new RetrieveTransformerInfoByPropertyTask(
            props);

        // execute the task
        TaskResult result = this.executeTask(task, session);

        log.trace("<<<RetrieveTransformerInfoByProperty");

        
        // Unchecked cast: the task's result object is returned as is, so its element type rests on
        // the task and is not checked here.
        return (Collection<TransformerInfo>) result.getResultObject();
    }


	
	
    /**
     * Retrieves a collection of TransformerInstances that have the same
     * properties as provided.
     * 
     * @param props
     *            Transformer Properties to limit the list on.
     * @param session
     *            security session
     * @return Collection of Transformer Instances
     * @throws BaseTeamsException
     */
    public Collection<TransformerInstance> retrieveTransformerInstancesByProperty(
        TransformerProperties props, SecuritySession session)
        throws BaseTeamsException {

        log.trace(">>>RetrieveTransformerInstancesByPropertyTask");

        // create the task to handle all the work
        TeamsTask task = new RetrieveTransformerInstancesByPropertyTask(
            props);

        // execute the task
        TaskResult result = this.executeTask(task, session);

        log.trace("<<<RetrieveTransformerInstancesByPropertyTask");

        
        return (Collection<TransformerInstance>) result.getResultObject();
    }

   // Looks up one transformer by identifier and returns its TransformerInfo, unwrapped from the
   // entity the task yields.
   public TransformerInfo retrieveTransformerInfoById(TeamsIdentifier transformerId, SecuritySession session)
       throws BaseTeamsException {
       
       log.trace(">>retrieveTransformerInfoById()");
       RetrieveTransformerInfoEntityTask task = new RetrieveTransformerInfoEntityTask();
       task.setTransformerId(transformerId);
       // Mode check is switched off so the lookup is made whatever mode the transformer is in;
       // dropping this line changes which ids resolve.
       task.setIgnoreModeCheck(true);
       TaskResult result = super.executeTask(task, session);
       // An unsuccessful result is turned into an exception carrying the id, so callers never get
       // null for a failed lookup.
       if(!result.isResultSuccessful()) {
           throw new BaseTeamsException("message.error.transformer.invalid-id", "Unable to load transformer with id "+transformerId, transformerId);
       }
       TransformerInfoEntity entity = (TransformerInfoEntity)result.getResultObject();
       log.trace("<<retrieveTransformerInfoById()");
       // If the task succeeds but yields no entity, this dereference throws NullPointerException
       // rather than BaseTeamsException.
       return entity.getTransformerInfo();
   }

    // Returns the map from Integer legacy ids to TeamsIdentifier; no success check is made, so the
    // task's result object is returned unchanged.
    public Map<Integer, TeamsIdentifier> retrieveLegacyTransformerIdMap(SecuritySession session) 
        throws BaseTeamsException {
        log.trace(">>retrieveLegacyTransformerIdMap()");
        RetrieveLegacyTransformerIdMapTask task = new RetrieveLegacyTransformerIdMapTask();
        Map<Integer, TeamsIdentifier> ret = (Map<Integer, TeamsIdentifier>)super.executeTask(task, session).getResultObject();
        log.trace("<<retrieveLegacyTransformerIdMap()");
        return ret;
    }

    // Maps each given clip asset id to its default TransformerArguments; the array goes to the
    // task unchanged, so null or empty input is the task's concern.
    public Map<AssetIdentifier, TransformerArguments> retrieveDefaultTransformerForClipAssets(
        AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException {
        log.trace(">> retrieveDefaultTransformerForClipAssets()");
        RetrieveDefaultTransformerForClipAssetsTask task = 
            new RetrieveDefaultTransformerForClipAssetsTask(assetIds);
        Map<AssetIdentifier, TransformerArguments> ret = 
            (Map<AssetIdentifier, TransformerArguments>)super.executeTask(task, session).getResultObject();
        log.trace("<< retrieveDefaultTransformerForClipAssets()");
        return ret;
    }
}

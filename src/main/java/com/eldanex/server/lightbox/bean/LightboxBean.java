/*
 * Stateless EJB that serves lightbox operations locally and remotely by handing each call to its
 * own task object. Every public method takes the same path: it builds the task from the call's
 * arguments, runs it through TeamsSessionBean.executeTask with the caller's SecuritySession, and
 * casts the task's untyped result object to the declared return type. The bean keeps no state
 * between calls, because request data lives only in the task instance. Trace messages mark the
 * entry and exit of each method.
 */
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

@Stateless
@Local(LightboxServiceLocal.class)
@Remote(LightboxService.class)
@Resources (
	{
		// The same three environment bindings as on LicenseBean: the shared data source, the XA
		// JMS connection factory and the event destination.
		@Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
		@Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events")
	}
)
public class LightboxBean extends TeamsSessionBean {

	private static final Log log = LogFactory.getLog(LightboxBean.class);

	/**
	 * retrieves all lightboxes in the system for this user.
	 */
	public List<Lightbox> retrieveUserLightboxList (SecuritySession session) throws BaseTeamsException {
		log.trace(">>>RetrieveUserLightboxList");

		// A new task instance for each call keeps per-request data out of the stateless bean.
		RetrieveUserLightboxListTask task = new RetrieveUserLightboxListTask();
		// The task gets no arguments, so the only thing here that can tell it which user's
		// lightboxes to list is the session passed in.
		TaskResult taskResult = super.executeTask(task, session);

		log.trace("<<<RetrieveUserLightboxList");		
		// This is an unchecked cast from the raw TaskResult's Object. A wrong element type would
		// show up only when the caller reads from the list.
		return (List<Lightbox>) taskResult.getResultObject();
	}

	/**
	 * retrieves the specified lightbox based on Id
	 */
	public Lightbox retrieveLightbox(TeamsNumberIdentifier lightboxId, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>RetrieveLightbox");

		RetrieveLightboxTask task = new RetrieveLightboxTask(lightboxId);
		TaskResult taskResult = super.executeTask(task, session);

		log.trace("<<<RetrieveLightbox");	
		return (Lightbox)taskResult.getResultObject();

	}

	/**
	 * returns the assetIdentifiers of all assets within a lightbox
	 * 
	 * @param lightboxId
	 * @param sortCriteria
	 * @param startPosition
	 * @param count
	 * @param session
	 * @return the asset identifiers in the lightbox
	 */
	public List<AssetIdentifier> retrieveAssetIdsFromLightbox (
			TeamsNumberIdentifier lightboxId, LightboxSortCriteria sortCriteria, int startPosition, 
			int count, SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveAssetIdsFromLightbox()");

		List<AssetIdentifier> assetIds;

		// Sorting and paging values go to the task exactly as received. How startPosition and
		// count are interpreted is up to the task.
		RetrieveAssetIdsLightboxTask task = new RetrieveAssetIdsLightboxTask(lightboxId, sortCriteria, startPosition, 
				count);		
		TaskResult taskResult = super.executeTask(task, session);

		assetIds = (List<AssetIdentifier>)taskResult.getResultObject();		

		log.trace("<<retrieveAssetIdsFromLightbox()");
		return assetIds;
		
	}

	/**
	 * Add assets to specified lightbox
	 * 
	 * @param lightboxId
	 * @param assetSelectionContext
	 * @param session
	 * 
	 */
	public LightboxOperationResult addAssetsToLightbox (TeamsNumberIdentifier lightboxId,
			SelectionContext assetSelectionContext, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>addAssetsToLightbox");  

		AddAssetIdsLightboxTask task = new AddAssetIdsLightboxTask(
				lightboxId, assetSelectionContext);
		TaskResult taskResult = super.executeTask(task, session);

		log.trace("<<<addAssetsToLightbox");  
		return (LightboxOperationResult)taskResult.getResultObject();

	}

	// Unlike addAssetsToLightbox, which takes a SelectionContext, removal takes an explicit list
	// of asset identifiers.
	public LightboxOperationResult removeAssetIdsFromLightbox(
			TeamsNumberIdentifier lightboxId, List<AssetIdentifier> assetIds,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>>removeAssetIdsFromLightbox"); 

		RemoveAssetIdsLightboxTask task = new RemoveAssetIdsLightboxTask(lightboxId, assetIds);		
		TaskResult taskResult = super.executeTask(task, session);  

		log.trace("<<<removeAssetIdsFromLightbox");     
		return (LightboxOperationResult) taskResult.getResultObject();
	}

	/**
	 * Removes all assets from the specified lightbox
	 */
	public Lightbox clearLightbox(TeamsNumberIdentifier lightboxId, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>clearLightbox");  
		ClearLightboxTask task = new ClearLightboxTask(lightboxId);

		// Clearing returns a Lightbox taken from the task's result, not a LightboxOperationResult
		// like the add and remove calls.
		TaskResult taskResult = super.executeTask(task, session);

		log.trace("<<<clearLightbox");	    
		return (Lightbox)taskResult.getResultObject();
		
	}

}

package com.eldanex.server.asset.links.bean;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.links.DeleteLinks;
import com.eldanex.asset.links.interfaces.AssetLinksService;
import com.eldanex.asset.links.interfaces.AssetLinksServiceLocal;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.links.task.AddOrUpdateLinkAssignmentsTask;
import com.eldanex.server.asset.links.task.DeleteLinksTask;
import com.eldanex.server.asset.links.task.RemoveLinkAssignmentsTask;
import com.eldanex.server.asset.links.task.RemoveLinksByLinkTypeTask;
import com.eldanex.server.asset.links.task.RetrieveLinkedAssetsTask;
import com.eldanex.server.asset.links.task.RetrieveLinksByTraversingLinkTypesTask;
import com.eldanex.server.asset.links.task.RetrieveLinksFromSourceAssetsTask;
import com.eldanex.server.asset.links.task.RetrieveLinksToDestinationAssetsTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.links.entity.LinkEntity;

import java.util.ArrayList;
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
 *
 *  Session bean that provides access to link services
 */
@Stateless
@Local(AssetLinksServiceLocal.class)
@Remote(AssetLinksService.class)
@Resources({
		// JNDI resources the task framework draws on: the database, plus a JMS factory and
		// destination for events.
		@Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
		@Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events") })
public class AssetLinksBean extends TeamsSessionBean {
	private static final Log log = LogFactory.getLog(AssetLinksBean.class);
	
	/**
	 * Retrieve links to the specified destination assets that have the
	 * specified link types.
	 * 
	 * @param destinationAssetIds
	 *            - the destination assets
	 * @param linkTypeIds
	 *            - the link types
	 * @param session
	 * @return the links that match the filter criteria
	 * @throws BaseTeamsException
	 */
	public Link[] retrieveLinksToDestinationAssetsForLinkTypes(
			AssetIdentifier[] destinationAssetIds, TeamsIdentifier[] linkTypeIds,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveLinksToDestinationAssetsForLinkTypes()");
		RetrieveLinksToDestinationAssetsTask task = new RetrieveLinksToDestinationAssetsTask(destinationAssetIds, linkTypeIds);

		// Read-only request because retrieval writes nothing; the write methods below call
		// executeTask without it.
		TaskResult result = executeTask(task, buildReadOnlyTaskRequest(), session);
		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException("messsage.error.asset.cant-load-links",
					"Unable to retrieve links");
		}
		log.trace("<<retrieveLinksToDestinationAssetsForLinkTypes()");
		// The task returns its result as a Link array; a change in the task's result type would
		// fail this cast at run time.
		return (Link[]) result.getResultObject();
	}

	/**
	 * Retrieve all links to the specified destination assets.
	 * 
	 * @param destinationAssetIds
	 *            - the destination assets
	 * @param session
	 * @return the links that match the filter criteria
	 * @throws BaseTeamsException
	 */
	public Link[] retrieveAllLinksToDestinationAssets(
			AssetIdentifier[] destinationAssetIds, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>retrieveAllLinksToDestinationAssets()");
		// A null link type filter asks the task for links of every type.
		RetrieveLinksToDestinationAssetsTask task = new RetrieveLinksToDestinationAssetsTask(
				destinationAssetIds, null);

		TaskResult result = executeTask(task, buildReadOnlyTaskRequest(), session);
		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException("messsage.error.asset.cant-load-links",
					"Unable to retrieve links");
		}
		log.trace("<<retrieveAllLinksToDestinationAssets()");
		return (Link[]) result.getResultObject();
	}

	/**
	 * Retrieve links from the specified source assets that have the specified
	 * link types.
	 * 
	 * @param sourceAssetIds
	 *            - the source assets
	 * @param linkTypeIds
	 *            - the link types
	 * @param session
	 * @return the links that match the filter criteria
	 * @throws BaseTeamsException
	 */
	public Link[] retrieveLinksFromSourceAssetsForLinkTypes(
			AssetIdentifier[] sourceAssetIds, TeamsIdentifier[] linkTypeIds,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveLinksFromSourceAssetsForLinkTypes()");
		RetrieveLinksFromSourceAssetsTask task = new RetrieveLinksFromSourceAssetsTask(
				sourceAssetIds, linkTypeIds);

		TaskResult result = executeTask(task, buildReadOnlyTaskRequest(), session);
		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException("messsage.error.asset.cant-load-links",
					"Unable to retrieve links");
		}
		log.trace("<<retrieveLinksFromSourceAssetsForLinkTypes()");
		return (Link[]) result.getResultObject();
	}

	/**
	 * Retrieve all links from the specified source assets.
	 * 
	 * @param sourceAssetIds
	 *            - the source assets
	 * @param session
	 * @return the links that match the filter criteria
	 * @throws BaseTeamsException
	 */
	public Link[] retrieveAllLinksFromSourceAssets(
			AssetIdentifier[] sourceAssetIds, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>retrieveAllLinksFromSourceAssets()");
		// A null link type filter asks the task for links of every type.
		RetrieveLinksFromSourceAssetsTask task = new RetrieveLinksFromSourceAssetsTask(
				sourceAssetIds, null);

		TaskResult result = executeTask(task, buildReadOnlyTaskRequest(), session);
		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException("messsage.error.asset.cant-load-links",
					"Unable to retrieve links");
		}
		log.trace("<<retrieveAllLinksFromSourceAssets()");
		return (Link[]) result.getResultObject();
	}

	/**
	 * Retrieve links from the specified source asset to destination assets that
	 * have one of the specified link types, traversing up to the given number
	 * of levels.
	 * 
	 * @param sourceAssetId
	 *            - the source assets
	 * @param linkTypeIds
	 *            - the link types
	 * @param maxNumberOfLevels
	 *            - the maximum number of levels that should be traversed
	 * @param session
	 * @return the links that match the filter criteria
	 * @throws BaseTeamsException
	 */
	public Link[] retrieveLinksByTraversingLinkTypes(
			AssetIdentifier sourceAssetId, TeamsIdentifier[] linkTypeIds,
			int maxNumberOfLevels, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>retrieveLinksByTraversingLinkTypes()");
		// The level limit is boxed for the task's constructor; how zero or negative values behave
		// is decided by the task.
		RetrieveLinksByTraversingLinkTypesTask task = new RetrieveLinksByTraversingLinkTypesTask(
				sourceAssetId, linkTypeIds, Integer.valueOf(maxNumberOfLevels));

		TaskResult result = executeTask(task, buildReadOnlyTaskRequest(), session);
		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException("messsage.error.asset.cant-load-links",
					"Unable to retrieve links");
		}
		log.trace("<<retrieveLinksByTraversingLinkTypes()");
		return (Link[]) result.getResultObject();

	}

	/**
	 * Create or update the assets with the provided links.
	 * 
	 * @param assetIds
	 *            - the assets to add or update
	 * @param links
	 *            - the links to apply
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void createOrUpdateLinksForAssets(AssetIdentifier[] assetIds,
			Link[] links, SecuritySession session) throws BaseTeamsException {
		log.trace(">>createOrUpdateLinksForAssets()");
		AddOrUpdateLinkAssignmentsTask task = new AddOrUpdateLinkAssignmentsTask(
				assetIds, links);

		// Runs with the default request, unlike the read-only retrievals, because this task writes
		// links.
		TaskResult result = executeTask(task, session);
		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException(
					"message.error.asset.links.add-links-failed",
					"Unable to save links");
		}
		log.trace("<<createOrUpdateLinksForAssets()");
	}

	/**
	 * Create or update the assets with the provided links and return the
	 * ids of the saved links.
	 * 
	 * @param assetIds
	 *            - the assets to add or update
	 * @param links
	 *            - the links to apply
	 * @param session
	 * @return the ids of the links that were saved
	 * @throws BaseTeamsException
	 */
	public List<LinkIdentifier> createOrUpdateAssetLinks(
			AssetIdentifier[] assetIds, Link[] links, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>createOrUpdateAssetLinks()");
		AddOrUpdateLinkAssignmentsTask task = new AddOrUpdateLinkAssignmentsTask(
				assetIds, links);

		TaskResult result = executeTask(task, session);
		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException(
					"message.error.asset.links.add-links-failed",
					"Unable to save links");
		}

		// On success the add task returns the saved link entities; their ids are read from the
		// entities rather than the input links, so new links carry their assigned ids.
		LinkEntity[] linkEntities = (LinkEntity[]) result.getResultObject();
		// Sized to the entity count; the returned ids follow the order of the task's result.
		List<LinkIdentifier> linkIdentifiers = new ArrayList<LinkIdentifier>(
				linkEntities.length);

		for (LinkEntity entity : linkEntities) {
			linkIdentifiers.add(entity.getLink().getLinkId());
		}
		log.trace("<<createOrUpdateAssetLinks()");
		return linkIdentifiers;
	}

	/**
	 * Removes the links from the assets
	 * 
	 * @param assetIds
	 *            - the assets
	 * @param linkIds
	 *            - the links to remove
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void removeLinksForAssets(AssetIdentifier[] assetIds,
			LinkIdentifier[] linkIds, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>removeLinksForAssets()");
		RemoveLinkAssignmentsTask task = new RemoveLinkAssignmentsTask(
				assetIds, linkIds);

		TaskResult result = executeTask(task, session);
		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException(
					"message.error.asset.links.delete-links-failed",
					"Unable to remove links");
		}
		log.trace("<<removeLinksForAssets()");
	}

	/**
	 * Removes assignments to link type
	 * 
	 * @param assetIds
	 *            - the assets
	 * @param linkTypeIds
	 *            - the link types to remove
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void removeLinksByLinkTypeForAssets(AssetIdentifier[] assetIds,
			TeamsIdentifier[] linkTypeIds, SecuritySession session)
			throws BaseTeamsException {
		// Trace text names removeLinksForAssets, not this method, so log searches for this
		// method's name find nothing.
		log.trace(">>removeLinksForAssets()");
		RemoveLinksByLinkTypeTask task = new RemoveLinksByLinkTypeTask(assetIds,
				linkTypeIds);

		TaskResult result = executeTask(task, session);
		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException(
					"message.error.asset.links.delete-links-failed",
					"Unable to remove links");
		}
		log.trace("<<removeLinksForAssets()");
	}

	/**
	 * Deletes the links described by the given settings.
	 * 
	 * @param deleteLinks
	 *            - the link settings
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void deleteLinksForAssets(DeleteLinks deleteLinks,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>deleteLinksForAssets()");
		DeleteLinksTask task = new DeleteLinksTask(deleteLinks);

		// Default request because deletion writes; failure maps to the same message key as the
		// remove methods.
		TaskResult result = executeTask(task, session);
		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException(
					"message.error.asset.links.delete-links-failed",
					"Unable to remove links");
		}
		log.trace("<<deleteLinksForAssets()");
	}

	/**
	 * Retrieve assets linked to the specified asset that have the specified
	 * link types.
	 *
	 * @param sourceAssetId
	 *            the asset whose linked assets should be retrieved
	 * @param linkTypeIds
	 *            the link types
	 * @param assetRequest
	 *            data load request
	 * @param session
	 * @throws BaseTeamsException
	 */
	public Asset[] retrieveLinkedAssets(AssetIdentifier sourceAssetId, TeamsIdentifier[] linkTypeIds, AssetDataLoadRequest assetRequest, SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveLinkedAssets()");
		RetrieveLinkedAssetsTask task = new RetrieveLinkedAssetsTask(sourceAssetId, linkTypeIds, assetRequest);

		// Unlike the other retrievals this runs without a read-only request.
		TaskResult result = executeTask(task, session);
		if (!result.isResultSuccessful()) {
			// The message includes the source id, through its string form, so the failing asset
			// shows in the error.
			throw new BaseTeamsException("ComponentMsg131116", "Unable to retrieve assets linked to " + sourceAssetId);
		}
		AssetEntity[] assetEntities = (AssetEntity[]) result.getResultObject();

		log.trace("<<retrieveLinkedAssets()");
		// Entities are turned into Asset objects before returning, so callers get no entity
		// instances.
		return AssetEntityUtil.getAssetsFromEntities(assetEntities);
	}

}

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
import org.jboss.ejb3.annotation.Clustered;

/**
 * This class provides the actual implementation of all abstract method
 * declared in {@link com.eldanex.asset.links.interfaces.AssetLinksService}.
 *
 */
@Stateless
@Local(AssetLinksServiceLocal.class)
@Remote(AssetLinksService.class)

@Resources(
    {
      @Resource(name="jdbc/teamsdb", type=DataSource.class, mappedName="java:/jdbc/teamsdb"),
      @Resource(name="jms/eldanex/XAConnectionFactory", type=ConnectionFactory.class, mappedName="java:/JmsXA"),
      @Resource(name="jms/eldanex/EventDest", type=Destination.class, mappedName="TEAMS/events")
    }
)
@Clustered
public class AssetLinksBean extends TeamsSessionBean
{
  private static final Log log = LogFactory.getLog(AssetLinksBean.class);

  
  /**
   * This methods retrieves all links giving a list of destination asset and link types.
   * @param destinationAssetIds The IDs of the destination assets whose links
   *	are requested.
   * @param linkTypeIds A list of IDs of link types for which the
   *	links will be returned.  If this argument is given as <CODE>null</CODE>,
   *	links for all link types will be returned. 
   * @param sess A {@link SecuritySession} object that represents the session for which this operation is performed.
   * @return A list of links to the specified destination assets.  The list
   *	of links will be returned in no particular order.
   * @throws BaseTeamsException
   * 
   * @see com.eldanex.asset.links.interfaces.AssetLinksService#retrieveLinksToDestinationAssetsForLinkTypes(AssetIdentifier[], TeamsIdentifier[], SecuritySession)
   */
  public Link[] retrieveLinksToDestinationAssetsForLinkTypes(AssetIdentifier[] destinationAssetIds,
                                                             TeamsIdentifier[] linkTypeIds, SecuritySession sess)
      throws BaseTeamsException
  {
    log.trace(">>retrieveLinksToDestinationAssetsForLinkTypes()");
    RetrieveLinksToDestinationAssetsTask assetLinkTask = new RetrieveLinksToDestinationAssetsTask (destinationAssetIds ,linkTypeIds);  
    // Lookups run under a read-only task request, unlike the create and remove methods, which pass
    // only the session to executeTask.
    TaskResult taskResult =  super.executeTask(assetLinkTask, super.buildReadOnlyTaskRequest(), sess);
    if (!taskResult.isResultSuccessful())
    {
      // A failed task result always becomes a BaseTeamsException here, so callers never receive a
      // null or partial array from a failed lookup.
      throw new BaseTeamsException("messsage.error.asset.cant-load-links", "Unable to retrieve links");
    }
    log.trace("<<retrieveLinksToDestinationAssetsForLinkTypes()");
    // The result object is cast straight to Link[], so the task must put a Link[] (or null) in its
    // result or this line throws ClassCastException.
    return (Link[])taskResult.getResultObject();
  }

  /**
   * This method retrieves all links for a given list of destination assets.
   * @param destinationAssetIds The IDs of the destination assets whose links
   *	are requested.
   * @param sess A {@link SecuritySession} object that represents the session for which this operation is performed.
   * @return A list of links to the specified destination assets.  The list
   *	of links will be returned in no particular order.
   * @throws BaseTeamsException
   * 
   * @see com.eldanex.asset.links.interfaces.AssetLinksService#retrieveAllLinksToDestinationAssets(AssetIdentifier[], SecuritySession)
   */
  public Link[] retrieveAllLinksToDestinationAssets(AssetIdentifier[] destinationAssetIds, SecuritySession sess)
      throws BaseTeamsException
  {
    log.trace(">>retrieveAllLinksToDestinationAssets()");
    // invoke the task 
    RetrieveLinksToDestinationAssetsTask assetLinkTask = new RetrieveLinksToDestinationAssetsTask (destinationAssetIds , null);
    // A null link type list is passed to the task, which the matching typed method documents as
    // meaning links of every link type.
    TaskResult taskResult = super.executeTask(assetLinkTask, super.buildReadOnlyTaskRequest(), sess);
    
    if (!taskResult.isResultSuccessful())
    {
      throw new BaseTeamsException("messsage.error.asset.cant-load-links", "Unable to retrieve links");
    }
    log.trace("<<retrieveAllLinksToDestinationAssets()");
    // The result is returned unchanged from the task; ordering and null-on-empty behaviour come
    // from RetrieveLinksToDestinationAssetsTask.
    return (Link[])taskResult.getResultObject();
  }

  /**
   * This method retrieves all links from a given list of source assets.
   * @param sourceAssetIds The identifiers of the source assets whose links
   *	are requested.  
   * @param linkTypeIds The list of IDs of link types for which the
   *	links will be returned.  If this argument is given as <CODE>null</CODE>,
   *	links for all link types will be returned. 
   * @param sess A {@link SecuritySession} object that represents the session for which this operation is performed.
   * @return A list of links from the specified source assets.  The list
   *	of links will be returned in no particular order.
   * @throws BaseTeamsException
   * 
   * 	@see com.eldanex.asset.links.interfaces.AssetLinksService#retrieveLinksFromSourceAssetsForLinkTypes(AssetIdentifier[], TeamsIdentifier[], SecuritySession)
   */
  public Link[] retrieveLinksFromSourceAssetsForLinkTypes(AssetIdentifier[] sourceAssetIds, TeamsIdentifier[] linkTypeIds,
                                                          SecuritySession sess) throws BaseTeamsException
  {
    log.trace(">>retrieveLinksFromSourceAssetsForLinkTypes()");
    // invoke the tasks 
    RetrieveLinksFromSourceAssetsTask assetLinkTask = new RetrieveLinksFromSourceAssetsTask(sourceAssetIds, linkTypeIds);
    // Same read-only request as the destination lookups; only the task class and the direction of
    // the link differ.
    TaskResult taskResult = super.executeTask(assetLinkTask, super.buildReadOnlyTaskRequest(), sess);
    if (!taskResult.isResultSuccessful())
    {
      throw new BaseTeamsException("messsage.error.asset.cant-load-links", "Unable to retrieve links");
    }
    log.trace("<<retrieveLinksFromSourceAssetsForLinkTypes()");
    // The cast relies on RetrieveLinksFromSourceAssetsTask storing a Link[] as its result object.
    return (Link[])taskResult.getResultObject();
  }

  /**
   * This method retrieves all links for a given list of source assets.
   * @param sourceAssetIds The identifiers of the source assets whose links
   *	are requested.  
   * @param sess A {@link SecuritySession} object that represents the session for which this operation is performed.
   * @return A list of links from the specified source assets.  The list
   *	of links will be returned in no particular order.
   * @throws BaseTeamsException
   * 
   * @see com.eldanex.asset.links.interfaces.AssetLinksService#retrieveAllLinksFromSourceAssets(AssetIdentifier[], SecuritySession)
   */
  public Link[] retrieveAllLinksFromSourceAssets(AssetIdentifier[] sourceAssetIds, SecuritySession sess)
      throws BaseTeamsException
  {
    log.trace(">>retrieveAllLinksFromSourceAssets()");

    // invoke the task 
    RetrieveLinksFromSourceAssetsTask assetLinkTask = new RetrieveLinksFromSourceAssetsTask (sourceAssetIds , null);
    // Passing null for the link types asks for links of all types, as in
    // retrieveLinksFromSourceAssetsForLinkTypes.
    TaskResult taskResult = super.executeTask(assetLinkTask, super.buildReadOnlyTaskRequest(), sess);
    if (!taskResult.isResultSuccessful())
    {
      throw new BaseTeamsException("messsage.error.asset.cant-load-links", "Unable to retrieve links");
    }
    log.trace("<<retrieveAllLinksFromSourceAssets()");
    return (Link[])taskResult.getResultObject();
  }

  /**
   * This methods builds a list of links that originate from the given source
   * asset, going only down a set of link types.  Only the specified link
   * types will be followed.
   * @param sourceAssetId The source asset to start from.
   * @param linkTypeIds The link types to follow.
   * @param levels The number of levels down the link tree to traverse.  A value
   *	of 1 will retrieve only those links directly attached to the source
	*	asset.
   * @param sess A {@link SecuritySession} object that represents the session for which this operation is performed.
   * @return A list of Link objects forming a tree of links based on the
   *	input source asset and link types.
   * @throws BaseTeamsException
   * 
   * @see com.eldanex.asset.links.interfaces.AssetLinksService#retrieveLinksByTraversingLinkTypes(AssetIdentifier, TeamsIdentifier[], int, SecuritySession)
   */
  public Link[] retrieveLinksByTraversingLinkTypes(AssetIdentifier sourceAssetId, TeamsIdentifier[] linkTypeIds, int levels,
                                                   SecuritySession sess) throws BaseTeamsException
  {
    log.trace(">>retrieveLinksByTraversingLinkTypes()");
    // invoke the task 
    RetrieveLinksByTraversingLinkTypesTask assetLinkTask = 
      new RetrieveLinksByTraversingLinkTypesTask (sourceAssetId , linkTypeIds , Integer.valueOf(levels));
    // The levels value is boxed before being handed to the task; per the method contract, 1 means
    // only links directly attached to the source asset.
    TaskResult taskResult = super.executeTask(assetLinkTask, super.buildReadOnlyTaskRequest(), sess);
    if (!taskResult.isResultSuccessful())
    {
      throw new BaseTeamsException("messsage.error.asset.cant-load-links", "Unable to retrieve links");
    }
    log.trace("<<retrieveLinksByTraversingLinkTypes()");
    // The returned links form a tree rooted at the source asset, flattened into one array.
    return (Link[])taskResult.getResultObject();
  }

  /**
   * This method adds links to a set of assets.
   * @param assetIds Optional set of assets to which to add the links.
   * @param links The links that will be added to the assets.
   */
  public void createOrUpdateLinksForAssets(AssetIdentifier[] assetIds, Link[] links, SecuritySession sess) throws BaseTeamsException
  {
    
      log.trace(">>createOrUpdateLinksForAssets()");

      AddOrUpdateLinkAssignmentsTask assetTask = new AddOrUpdateLinkAssignmentsTask (assetIds,links);
      // This write runs through executeTask without the read-only request the lookups use.
      TaskResult taskResult = super.executeTask(assetTask, sess);
      
      if (!taskResult.isResultSuccessful())
      {
        // Unlike the retrieve failures, this message key is spelled "message", so it resolves to
        // its own bundle entry.
        throw new BaseTeamsException("message.error.asset.links.add-links-failed", "Unable to save links");
      }
      log.trace("<<createOrUpdateLinksForAssets()");
  }
  
  
  /**
   * This method adds links to a set of assets.  Records corresponding to the newly created 
   * links will be returned.
   * @param assetIds Optional set of assets to which to add the links.
   * @param links The links that will be added to the assets.
   */
  public List<LinkIdentifier> createOrUpdateAssetLinks(AssetIdentifier[] assetIds, Link[] links, SecuritySession sess) throws BaseTeamsException
  {  
      log.trace(">>createOrUpdateAssetLinks()");
      
      // invoke the task 
      AddOrUpdateLinkAssignmentsTask addTask = new AddOrUpdateLinkAssignmentsTask(assetIds, links);
      // The same task as createOrUpdateLinksForAssets; this variant also reads back the saved
      // entities.
      TaskResult taskResult = super.executeTask(addTask, sess);
      
      if (!taskResult.isResultSuccessful())
      {
        throw new BaseTeamsException("message.error.asset.links.add-links-failed", "Unable to save links");
      }
      // This cast requires AddOrUpdateLinkAssignmentsTask to return a LinkEntity[]; a null result
      // would make the length read on the next line throw NullPointerException.
      LinkEntity[] linkEntities = (LinkEntity[])taskResult.getResultObject();
      
      // The list is presized to the entity count, since exactly one identifier is added per saved
      // entity and in the same order.
      List<LinkIdentifier> linkIds = new ArrayList<LinkIdentifier>(linkEntities.length);
      for (LinkEntity linkEntity : linkEntities)
      {
        // Each identifier is taken from the link held by the saved entity, so it reflects the
        // identifier assigned by the save.
        linkIds.add(linkEntity.getLink().getLinkId());
      }
      
      log.trace("<<createOrUpdateAssetLinks()");
      return linkIds;
  }  

  /**
   * This method removes links that have the given assets as the destination.
   * @param assetIds The assets whose links will be removed.
   * @param linkIds The links that will be removed to the assets.
   */
  public void removeLinksForAssets(AssetIdentifier[] assetIds, LinkIdentifier[] linkIds, SecuritySession sess) throws BaseTeamsException
  {
    log.trace(">>removeLinksForAssets()");

    RemoveLinkAssignmentsTask deleteTask = new RemoveLinkAssignmentsTask (assetIds,linkIds);
    // Assets and link identifiers are handed to the task as given; which combinations get removed
    // is decided by RemoveLinkAssignmentsTask.
    TaskResult taskResult = super.executeTask(deleteTask, sess);
    
    if (!taskResult.isResultSuccessful())
    {
      throw new BaseTeamsException("message.error.asset.links.delete-links-failed", "Unable to remove links");
    }
    log.trace("<<removeLinksForAssets()");
  }
  
  
  /**
   * This method removes links by link type, that have the given assets as the source or destination.
   * @param assetIds The assets whose links will be removed.
   * @param linkTypeIds The link types of the links that will be removed.
   */
  public void removeLinksByLinkTypeForAssets(AssetIdentifier[] assetIds, TeamsIdentifier[] linkTypeIds, SecuritySession sess) throws BaseTeamsException
  {
    // The trace text names removeLinksForAssets, so log lines from this method and that one look
    // identical.
    log.trace(">>removeLinksForAssets()");

    RemoveLinksByLinkTypeTask deleteTask = new RemoveLinksByLinkTypeTask (assetIds,linkTypeIds);
    TaskResult taskResult = super.executeTask(deleteTask, sess);
    
    if (!taskResult.isResultSuccessful())
    {
      throw new BaseTeamsException("message.error.asset.links.delete-links-failed", "Unable to remove links");
    }
    log.trace("<<removeLinksForAssets()");
  }

  /**
   * Deletes the specified links for the specified assets .
   * 
   */
  public void deleteLinksForAssets(DeleteLinks deleteLinks, SecuritySession sess)
      throws BaseTeamsException
  {
    log.trace(">>deleteLinksForAssets()");

    DeleteLinksTask deleteTask = new DeleteLinksTask (deleteLinks);
    // All selection rules come from the DeleteLinks object; this method only runs the task and
    // turns a failure into an exception.
    TaskResult taskResult = super.executeTask(deleteTask, sess);
    
    if (!taskResult.isResultSuccessful())
    {
      throw new BaseTeamsException("message.error.asset.links.delete-links-failed", "Unable to remove links");
    }
    log.trace("<<deleteLinksForAssets()");
  }

  
  // Returns full Asset objects rather than links, loaded as the AssetDataLoadRequest specifies.
  public Asset[] retrieveLinkedAssets(AssetIdentifier sourceAssetId,
      TeamsIdentifier[] linkTypeIds, AssetDataLoadRequest assetRequest, SecuritySession sess) throws BaseTeamsException
  {
    log.trace(">>retrieveLinkedAssets()");
    RetrieveLinkedAssetsTask assetLinksTask = new RetrieveLinkedAssetsTask(sourceAssetId, linkTypeIds, assetRequest);
    TaskResult taskResult = super.executeTask(assetLinksTask, sess);
    if (!taskResult.isResultSuccessful())
    {
      // The failure message embeds the source asset identifier through string concatenation.
      throw new BaseTeamsException("ComponentMsg131116", "Unable to retrieve assets linked to " + sourceAssetId);
    }
    AssetEntity[] assetEntities = (AssetEntity[])taskResult.getResultObject();
    log.trace("<<retrieveLinkedAssets()");
    // Entities from the task are converted to client-side Asset objects before leaving the bean.
    return AssetEntityUtil.getAssetsFromEntities(assetEntities);
  }
  
}

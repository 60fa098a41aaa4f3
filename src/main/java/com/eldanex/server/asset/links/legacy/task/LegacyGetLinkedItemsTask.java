/*
 * Answers a legacy linked-items request with the distinct endpoints reached from one source asset.
 * The request's source value becomes an asset identifier, and its link type strings become
 * TeamsIdentifiers. RetrieveLinksByTraversingLinkTypesTask then runs for the requested number of
 * levels, under this task's request and session. The links that come back are collapsed into one
 * LinkEndpt for the root plus one for each distinct destination ID. A traversal failure throws,
 * and a null link array gives a null endpoint array.
 */
package com.eldanex.server.asset.links.legacy.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.links.task.RetrieveLinksByTraversingLinkTypesTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.link.LinkEndpt;
import evsara.uoi.engine.link.LinkedItemsRequest;

public final class LegacyGetLinkedItemsTask 
extends TeamsTask<LinkEndpt[]>
{

  private static final Log log = LogFactory.getLog(LegacyGetLinkedItemsTask.class);
  
  private LinkedItemsRequest _linkedItemsRequest;
  
  public LegacyGetLinkedItemsTask(LinkedItemsRequest linkedItemsRequest)
  {
    _linkedItemsRequest = linkedItemsRequest;
  }

  @Override
  protected TaskResult<LinkEndpt[]> executeTask(TaskRequest request, SecuritySession session)
      throws BaseTeamsException
  {
    log.trace(">>executeTask()");
    if (log.isDebugEnabled())
    {
      log.debug("Processing request " + _linkedItemsRequest);
    }
    
    //Set asset ID
    AssetIdentifier assetId = new AssetIdentifier(_linkedItemsRequest.getSrcValue());
                                   
    //Set link type IDs
    TeamsIdentifier[] linkTypeIds = null;
    // A null or zero-length type list leaves linkTypeIds null, so both cases reach the traversal
    // task the same way.
    if ((_linkedItemsRequest.getLinkTypes() != null) && (_linkedItemsRequest.getLinkTypes().length > 0))
    {
      String[] types = _linkedItemsRequest.getLinkTypes();
      linkTypeIds = new TeamsIdentifier[types.length];
      for (int i = 0;i < linkTypeIds.length;++i)
        linkTypeIds[i] = new TeamsIdentifier(types[i]);
    }
    
    //Retrieve links
    RetrieveLinksByTraversingLinkTypesTask linksTask = 
      new RetrieveLinksByTraversingLinkTypesTask(assetId, linkTypeIds, 
                                                 Integer.valueOf(_linkedItemsRequest.getNumLevels()));
    log.debug("Retrieving links...");
    // The number of levels is passed through unchanged; the traversal task decides how many link
    // levels it walks.
    TaskResult linksResult = linksTask.execute(request, session);
    if (!linksResult.isResultSuccessful())
    {
      throw new BaseTeamsException("ComponentMsg131116", "Unable to retrieve links for asset " + assetId);
    }
    log.debug("Links retrieved.");
        
    //Return 1 LinkEndpt for the root asset and 1 for each distinct linked asset
    Link[] links = (Link[])linksResult.getResultObject();
    LinkEndpt[] linkEnds;
    // Only a null array takes this branch and gives no endpoints at all, not even the root. An
    // empty array goes to the else branch and yields just the root endpoint.
    if (links == null)
    { //No results, just return null
      log.debug("No links returned.");
      linkEnds = null;
    }
    else
    {
      boolean debug = log.isDebugEnabled();
      //Initial capacity of twice the number of links returned
      //Use a load factor of 1.0 so the set will only grow when actually necessary
      int maxSize = links.length << 1;
      // The set holds at most links.length + 1 entries. With 5 links the capacity is 10 and the
      // load factor is 1.0, so the 6 possible IDs never force a resize.
      HashSet idSet = new HashSet(maxSize, 1.0F);
      
      //Add the root asset first
      idSet.add(assetId.asString());
      
      //Add the destination of each link
      for (int i = 0;i < links.length;++i)
      {
        // IDs are compared as strings, so repeated destinations collapse, and so does a
        // destination equal to the root. For root A with links A→B, B→C and A→C, the set is {A, B,
        // C}, which gives 3 endpoints.
        idSet.add(links[i].getLinkDestinationId().asString());
        if (debug)
          log.debug("Added end point " + links[i].getLinkDestinationId());
      }      
      
      //Build the array 
      linkEnds = new LinkEndpt[idSet.size()];
      // HashSet iteration order is undefined, so the order of the endpoints, including where the
      // root appears, is unspecified.
      Iterator ids = idSet.iterator();
      int idx = 0;
      while (ids.hasNext())
      {
        String id = (String)ids.next();
        // Every endpoint carries the same fixed type string, together with the ID taken from the
        // set.
        linkEnds[idx++] = new LinkEndpt("UOI", id);
      }     
    }
    
    TaskResult<LinkEndpt[]> result = new TaskResult<LinkEndpt[]>();
    // The result object may be null, when the traversal returned no link array.
    result.setResultObject(linkEnds);
    log.trace("<<executeTask()");
    return result;    
  }

  @Override
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
  {
  }

}

/*
 * Converts one legacy source relation into links on a single asset and saves them. The relation's
 * source value becomes the asset identifier, and LegacyLinksTaskHelper turns its relation info
 * into Link objects. An AddOrUpdateLinkAssignmentsTask then runs with this task's own request and
 * session. A failed save becomes an exception built from the bulk result details; success returns
 * an empty result.
 */
package com.eldanex.server.asset.links.legacy.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.util.TeamsExceptionUtils;
import com.eldanex.links.Link;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.links.task.AddOrUpdateLinkAssignmentsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.link.SrcRelation;

public final class LegacyAddLinkInfoTask 
extends TeamsTask
{
  private static final Log log = LogFactory.getLog(LegacyAddLinkInfoTask.class);
  
  private SrcRelation _linkInfo;
  
  public LegacyAddLinkInfoTask(SrcRelation linkInfo)
  {
    _linkInfo = linkInfo;
  }

  @Override
  protected TaskResult executeTask(TaskRequest request, SecuritySession session) 
  throws BaseTeamsException
  {
    log.trace(">>executeTask()");
    
    // The same identifier is given to the helper and becomes the one-element asset array for the
    // nested task.
    AssetIdentifier assetId = new AssetIdentifier(_linkInfo.getSrcValue());
    Link[] links = LegacyLinksTaskHelper.buildLinksFromRelInfo(assetId, _linkInfo.getRelInfo());
    
    // Add the links
    log.debug("Adding links...");
    AddOrUpdateLinkAssignmentsTask addTask = new AddOrUpdateLinkAssignmentsTask(assetId.asAssetIdArray(), links);
    // Calling execute directly runs the nested task under this task's request and session, not
    // through a separate bean call.
    TaskResult addResult = addTask.execute(request, session);
    if (! addResult.isResultSuccessful())
    {
      // The per-item details of the bulk result go into the exception, so the caller can see which
      // links failed.
      throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131123", 
          "Unable to save links for asset " + assetId, addResult.getResultDetails());
    }
    log.trace("<<executeTask()");
    // No result object is set; callers only learn that the task succeeded.
    return new TaskResult();
  }

  @Override
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
  {
  }

}

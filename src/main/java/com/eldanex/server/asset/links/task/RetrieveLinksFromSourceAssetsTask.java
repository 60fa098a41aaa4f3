package com.eldanex.server.asset.links.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.links.entity.LinkEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to retrieve the links to destination for the
 * specified asset ids
 *
 */
public final  class
  RetrieveLinksFromSourceAssetsTask extends TeamsTask<Link[]>
{
  private static final Log  log = LogFactory.getLog(RetrieveLinksFromSourceAssetsTask.class);

  private AssetIdentifier[]  _sourceAssetIds = null;
  private TeamsIdentifier[]  _linkTypeIds    = null;


  /**
   * Constructs a task that retrieves the selected Links for the selected assets.
   * @param sourceAssetIds Assets to retrieve the links from.
   * @param linkTypeIds Link types to retrieve (optional)
   */
  public RetrieveLinksFromSourceAssetsTask (AssetIdentifier[] sourceAssetIds,
                                            TeamsIdentifier[] linkTypeIds)
  {
    _sourceAssetIds   = sourceAssetIds;
    _linkTypeIds      = linkTypeIds;
  }

  /**
   * Retrieves Links of all LinkTypes for the selected Assets.
   */
  public RetrieveLinksFromSourceAssetsTask (AssetIdentifier[] sourceAssetIds)
  {
    _sourceAssetIds   = sourceAssetIds;
    // Null link types means every link type is retrieved.
    _linkTypeIds      = null;
  }


  /**
   * Retrieves the links from the DB.
   *
   * @param req The task request, containing the DB Connection.
   * @param session The current session.
   * @return A result with the link array in the result object.
   * @throws BaseTeamsException On DB access error.
   */
  protected TaskResult<Link[]> executeTask(TaskRequest req, SecuritySession session)
    throws BaseTeamsException
  {
    // Delegates to RetrieveLinksTask in destination mode, so links are looked up with these assets
    // as their sources.
    log.trace(">>executeTask()");

    TaskResult linkResult =
      new RetrieveLinksTask(_sourceAssetIds, _linkTypeIds,
                            RetrieveLinksTask.RETRIEVE_LINK_DESTINATIONS).
                              execute(req, session);

    // A failed inner result is handed back unchanged, cast to the typed result, so the caller sees
    // the same failure state.
    if (!linkResult.isResultSuccessful())
    {
      log.warn("Link retrieval failed.");
      return (TaskResult<Link[]>)linkResult;
    }

    LinkEntity[] linkEntities = (LinkEntity[])linkResult.getResultObject();
    Link[] links = null;

    // A null entity array becomes an empty Link array, so callers never get null on success.
    if (linkEntities == null)
    {
      links = new Link[0];
    }
    else
    {
      // Output keeps the order of the entities; each one is unwrapped to its Link.
      links = new Link[linkEntities.length];

      for(int ii=0;ii<linkEntities.length;ii++)
        links[ii] = linkEntities[ii].getLink();
    }

    TaskResult<Link[]> result = new TaskResult<Link[]>();
    result.setResultObject(links);

    log.trace("<<executeTask()");
    return result;
  }

  protected void validateRequestAndParameters( final  TaskRequest  req, SecuritySession session )
  {
    // No checks are made here; validation is left to the RetrieveLinksTask that does the lookup.
    return;
  }
}

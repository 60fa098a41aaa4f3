package com.eldanex.server.asset.links.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.links.entity.LinkEntity;
import com.eldanex.server.links.entity.LinkEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to retrieve the links of the specified assets,
 * either to their destinations or from their sources.
 *
 */
public final  class
  RetrieveLinksTask extends AssetTask
{
  private static final Log  log = LogFactory.getLog(RetrieveLinksTask.class);

  /**
   * Any value other than RETRIEVE_LINK_DESTINATIONS takes the sources branch, so an unknown mode
   * acts like RETRIEVE_LINK_SOURCES.
   */
  public static final int RETRIEVE_LINK_DESTINATIONS = 0;
  public static final int RETRIEVE_LINK_SOURCES      = 1;


  private TeamsIdentifier[]  _linkTypeIds;
  private int                _linkRetrievalMode;


  /**
   * Constructs a task that retrieves the selected Links for the selected assets.
   * @param selectedAssets Assets to retrieve the links for.
   * @param linkTypeIds Link types to retrieve (optional)
   * @param linkRetrievalMode RETRIEVE_LINK_DESTINATIONS or RETRIEVE_LINK_SOURCES
   */
  public RetrieveLinksTask (AssetIdentifier[] selectedAssets,
                            TeamsIdentifier[] linkTypeIds,
                            int linkRetrievalMode)
  {
    super( selectedAssets );

    setLinkTypeIds(linkTypeIds);
    setLinkRetrievalMode(linkRetrievalMode);
  }

  /**
   * Constructs a task that retrieves the selected Links for the selected assets.
   * @param selectedAssets Assets to retrieve the links for.
   * @param linkTypeIds Link types to retrieve (optional)
   * @param linkRetrievalMode RETRIEVE_LINK_DESTINATIONS or RETRIEVE_LINK_SOURCES
   */
  public RetrieveLinksTask (AssetEntity[] selectedAssets,
                            TeamsIdentifier[] linkTypeIds,
                            int linkRetrievalMode)
  {
     super( selectedAssets );

    setLinkTypeIds(linkTypeIds);
    setLinkRetrievalMode(linkRetrievalMode);
  }


  /**
   * Retrieves the links from the DB.
   *
   * @param req The task request, containing the DB Connection.
   * @param session The current session.
   * @return A result with the linkentity array in the result object.
   * @throws BaseTeamsException On DB access error.
   */
  protected TaskResult executeTask(TaskRequest req, SecuritySession session)
    throws BaseTeamsException
  {
    log.debug(">>executeTask()");

    StorageContext    context        = req.getStorageContext();
    LinkEntity[]      links          = null;


    // Must run before getAssetIds(), which the storage calls below depend on, for both identifier
    // and entity inputs.
    loadAssetsAndSetAssetIds(req, session);

    // Destination mode reads links whose sources are the given assets, so it calls the
    // "FromSources" storage methods.
    if(_linkRetrievalMode == RETRIEVE_LINK_DESTINATIONS)
    {
      log.debug("Retrieving destinations...");

      // A null link type array selects the all-types query; an empty array is not null and goes to
      // the filtered query.
      if (_linkTypeIds == null)
      {
        log.debug("Retrieving all link types...");

        links =
          LinkEntityStorageManager.getInstance().
            retrieveLinksFromSourcesForAllLinkTypes(getAssetIds(), context, session );
      }
      else
      {
        links =
          LinkEntityStorageManager.getInstance().
            retrieveLinksFromSources(getAssetIds(), _linkTypeIds, context, session);
      }
    }
    else
    {
      // This branch retrieves sources, calling the "ToDestinations" methods, though the log text
      // says destinations.
      log.debug("Retrieving destinations...");

      if(_linkTypeIds == null)
      {
        log.debug("Retrieving all link types...");

        links =
          LinkEntityStorageManager.getInstance().
            retrieveLinksToDestinationsForAllLinkTypes(getAssetIds(), context, session );
      }
      else
      {
         links =
           LinkEntityStorageManager.getInstance().
            retrieveLinksToDestinations(getAssetIds(), _linkTypeIds, context, session );
      }
    }

    // The result holds the raw LinkEntity array as returned by storage; callers cast it and handle
    // a null array.
    TaskResult result = new TaskResult();
    result.setResultObject(links);

    log.debug("<<executeTask()");

    return result;
  }


  // - setters

  public void setLinkTypeIds( TeamsIdentifier[] linkTypeIds )
  {
    _linkTypeIds = linkTypeIds;
  }

  /**
   * Expected to be RETRIEVE_LINK_DESTINATIONS or RETRIEVE_LINK_SOURCES; the value is not checked.
   */
  public void setLinkRetrievalMode( int linkRetrievalMode )
  {
    _linkRetrievalMode = linkRetrievalMode;
  }
}

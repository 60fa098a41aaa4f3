package com.eldanex.server.asset.links.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.links.entity.LinkEntityStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to retrieve a Set of AssetIdentifiers, based on a list of
 * AssetEntities, that the active user subscribes to.
 */
public final  class RetrievedSubscribedAssetIdsSetTask
  extends AssetTask<Set<AssetIdentifier>>
{
  private static final Log  log = LogFactory.getLog(RetrievedSubscribedAssetIdsSetTask.class);

  public RetrievedSubscribedAssetIdsSetTask (AssetEntity[] assetEntities)
  {
    super( assetEntities );
  }

  /**
   * Retrieves the subscription from the DB.
   *
   * @param req The task request, containing the DB Connection.
   * @param session The current session.
   * @return A result with the set of subscribed asset ids in the result object.
   * @throws BaseTeamsException On DB access error or if the user cannot be retrieved.
   */
  protected TaskResult<Set<AssetIdentifier>> executeTask(TaskRequest req, SecuritySession session)
    throws BaseTeamsException
  {
    log.debug(">>executeTask()");

    // Loads the asset entities so getAssetIdList() below is filled in.
    loadAssetsAndSetAssetIds(req, session);

    // The lookup is keyed by the session user's participant UOI id, so the current user is first
    // fetched as a TeamsUser.
    UserIdentifier[]  userIdentifiers = new UserIdentifier[1];
                      userIdentifiers[0] = session.getUserId();

    if (log.isDebugEnabled()) log.debug("Retrieving user object. User Id: "+session.getUserId().asString());

    RetrieveTeamsUsersTask  retrieveTeamsUsersTask
                                            = new RetrieveTeamsUsersTask(userIdentifiers);
    TaskResult<TeamsUser[]> userResult      = retrieveTeamsUsersTask.execute(req, session);
    TeamsUser[]             teamsUsers      = userResult.getResultObject();

    // No user found is a hard error, not an empty set, since the subscription query needs the
    // participant id.
    if ((teamsUsers == null) || (teamsUsers.length == 0))
        throw new BaseTeamsException(
                       "message.error.user.unable-to-retrieve-user",
                       "Unable to retrieve User");

    // Only the first returned user is used; one id was requested.
    String userUoiId = teamsUsers[0].getParticipant().getUoiId();

    StorageContext  context = req.getStorageContext();
    Set<AssetIdentifier> subscribedSet =
                              LinkEntityStorageManager.getInstance().
                                  retrieveSubscribedAssetIdsSet(userUoiId, super.getAssetIdList(),
                                                                context, session );

    TaskResult<Set<AssetIdentifier>> result = new TaskResult<Set<AssetIdentifier>>();
    result.setResultObject(subscribedSet);

    log.debug("<<executeTask()");
    return result;
  }
}

/*
 * Promotes a stored collection to a given set of user groups and reports the resulting access
 * changes. executeTask loads the collection, turns a PRIVATE one into SHARED, reads the groups
 * promoted so far, then replaces every stored promotion row with one row per requested group.
 * Requested groups that do not yet have a USERGROUP share entry get a new one.
 * prepareUsersPermissionList fills three instance fields that later decide whether a microsite is
 * published and which permission events go out, so it must run before those steps. The returned
 * result holds the collection as re-read after all changes.
 */
package com.weldero.server.collection.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.task.RetrieveUserGroupUsersTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.weldero.collection.Collection;
import com.weldero.collection.CollectionType;
import com.weldero.collection.security.CollectionAccessLevel;
import com.weldero.collection.security.CollectionShareAccessInfo;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionPromotionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.entity.security.CollectionAccessStorageManager;
import com.weldero.server.collection.entity.security.CollectionShareAccessInfoEntity;
import com.weldero.server.collection.util.CollectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PromoteCollectionTask extends TeamsTask {

	private static final Log log = LogFactory
			.getLog(PromoteCollectionTask.class);

	/**
	 * Inputs fixed at construction; _brandId is only passed on to PublishCollectionTask and stays
	 * null when the two-argument constructor is used.
	 */
	TeamsIdentifier _collectionId;
	List<TeamsNumberIdentifier> _userGroupIdList;
	String _brandId;

	/**
	 * Users who already had a share permission lower than the one a newly shared group grants,
	 * mapped to the raised value; filled by prepareUsersPermissionList and read by
	 * sendCollectionPermissionsChangeEvent.
	 */
	private Map<String, Integer> modifiedUserIdtoPermMap = new HashMap<String, Integer>();
	/**
	 * Users with no existing share permission who gain access through a newly shared group, mapped
	 * to the granted value.
	 */
	private Map<String, Integer> newUserIdtoPermMap = new HashMap<String, Integer>();
	/**
	 * String ids of registered consumer users found among existing sharers, members of newly
	 * shared groups and the owner; it is not deduplicated except for the owner, and a non-empty
	 * list is what allows microsite publishing.
	 */
	private List<String> registeredConsumerUsersList = new ArrayList<String>();

	/**
	 * Leaves _brandId null, so any microsite publish started by this task receives a null brand
	 * id.
	 */
	public PromoteCollectionTask(TeamsIdentifier collectionId,
			List<TeamsNumberIdentifier> userGroupIdList) {
		this._collectionId = collectionId;
		this._userGroupIdList = userGroupIdList;
	}

	public PromoteCollectionTask(TeamsIdentifier collectionId,
			List<TeamsNumberIdentifier> userGroupIdList, String brandId) {
		this._collectionId = collectionId;
		this._userGroupIdList = userGroupIdList;
		this._brandId = brandId;
	}

	/**
	 * Only the collection id and the group list are required; the brand id is not checked.
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Collection Id", _collectionId);
		super.assertParameterNotNull("User group Ids", _userGroupIdList);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		// Full detail is requested because later steps read type, share access info, microsite and
		// owner from this one entity.
		String _levelOfDetail = CollectionHelper.LevelOfDetail.FULL.getPrompt();

		if (log.isTraceEnabled())
			log.trace(">>executeTask()");

		log.debug("Promote collection with Id - " + _collectionId);
		CollectionEntity collectionEntity = CollectionStorageManager
				.getInstance().retrieveCollectionById(_collectionId,
						_levelOfDetail, session, request.getStorageContext());

		// A missing entity or one without a Collection falls through to the else branch, which
		// logs and throws.
		if ((collectionEntity != null)
				&& (collectionEntity.getCollection() != null)) {

			// Only a PRIVATE collection is changed and persisted here; any other type is left as
			// it is.
			if (collectionEntity.getCollection().getCollectionType() == CollectionType.PRIVATE) {
				collectionEntity.getCollection().setCollectionType(
						CollectionType.SHARED);
				CollectionStorageManager.getInstance().updateCollection(
						collectionEntity, request.getStorageContext());
			}
			// Collects the groups that already have a USERGROUP share entry, so that promoting
			// them again does not add a second share entry.
			List<TeamsNumberIdentifier> collSharedUGs = new ArrayList<TeamsNumberIdentifier>();
			if (collectionEntity.getCollection()
					.getCollectionShareAccessInfo() != null
					&& !collectionEntity.getCollection()
							.getCollectionShareAccessInfo().isEmpty()) {
				List<CollectionShareAccessInfo> collShareAcessInfoList = collectionEntity
						.getCollection().getCollectionShareAccessInfo();
				for (CollectionShareAccessInfo collShareAccessInfo : collShareAcessInfoList) {
					if (collShareAccessInfo.getAccessLevel().equals(
							CollectionAccessLevel.USERGROUP)) {
						collSharedUGs.add(collShareAccessInfo.getUserGroupId());
					}

				}
			}
			// The current promotions are read here, before deleteCollectionPromotions runs, so
			// this list holds the groups promoted before this call and is later compared with the
			// new set to find demoted users.
			GetCollectionPromotionsDetailsTask task = new GetCollectionPromotionsDetailsTask(
					collectionEntity.getCollection().getId());
			TaskResult<List<UserGroup>> promResult = task.execute(request,
					session);
			List<UserGroup> userGroupsList = promResult.getResultObject();
			List<TeamsNumberIdentifier> xstngPromotedUserGroupsList = new ArrayList<TeamsNumberIdentifier>();
			for (UserGroup userGrp : userGroupsList) {
				xstngPromotedUserGroupsList.add(userGrp.getId());
			}
			List<TeamsNumberIdentifier> promotedUGToAdd = new ArrayList<TeamsNumberIdentifier>();

			// persist promotion information
			CollectionStorageManager.getInstance().deleteCollectionPromotions(
					_collectionId, request.getStorageContext());

			List<CollectionPromotionEntity> promotionEntityList = new ArrayList<CollectionPromotionEntity>();
			// Every requested group gets a promotion row, but only groups without an existing
			// share entry go into promotedUGToAdd. For example, with requested groups A and B
			// where B is already shared, rows are written for A and B and a share entry is built
			// only for A. With an empty list every old row is deleted and none is written.
			for (TeamsNumberIdentifier userGroupId : _userGroupIdList) {
				CollectionPromotionEntity promotionEntity = new CollectionPromotionEntity();
				promotionEntity.setCollectionId(_collectionId);
				promotionEntity.setUserGroupId(userGroupId);
				promotionEntityList.add(promotionEntity);

				if (!collSharedUGs.contains(userGroupId)) {
					promotedUGToAdd.add(userGroupId);
				}
			}
			CollectionStorageManager.getInstance().promoteCollection(
					promotionEntityList, request.getStorageContext());
			// build share access info for promoted user groups that are not
			// yet in the collection's share info
			List<CollectionShareAccessInfoEntity> updatedCollectionShareAccessInfoEntity = new ArrayList<CollectionShareAccessInfoEntity>();
			// Each new share entry uses access id 2, is recorded as shared by the session user and
			// is saved only later, after the optional publish.
			for (TeamsNumberIdentifier userGroupId : promotedUGToAdd) {
				CollectionShareAccessInfo shareAcessInfo = new CollectionShareAccessInfo();
				shareAcessInfo.setAccessId(new TeamsNumberIdentifier(
						Long.valueOf(2L)));
				shareAcessInfo.setCollectionId(_collectionId);
				shareAcessInfo.setUserGroupId(userGroupId);
				shareAcessInfo.setSharedBy(session.getUserId());
				shareAcessInfo.setAccessLevel(CollectionAccessLevel.USERGROUP);
				CollectionShareAccessInfoEntity entity = new CollectionShareAccessInfoEntity();

				entity.setCollectionShareAccessInfo(shareAcessInfo);
				updatedCollectionShareAccessInfoEntity.add(entity);
			}

			// Uses the entity as loaded, before the new share entries are saved, so the existing
			// permission map reflects only shares that were present before this call.
			prepareUsersPermissionList(collectionEntity.getCollection(),
					promotedUGToAdd, request, session);

			// True when at least one registered consumer user was found among existing sharers,
			// the owner or members of the newly shared groups.
			Boolean isCreateMicrosite = false;
			if (registeredConsumerUsersList.size() > 0) {
				isCreateMicrosite = true;
			}
			// create microsite only if the digital hub is enabled and if
			// hostname is not blank
			String isDHEnabled = SystemSettingTaskHelper.getSystemSetting(
					"DIGITALHUB", "CONFIG", "DIGITALHUB_ENABLED", "false");
			// The internal server URL setting takes the public DIGITALHUB_SERVER_URL setting as
			// its default, so either one being set gives a host name.
			String digitalHubHostName = SystemSettingTaskHelper
					.getSystemSetting(
							"DIGITALHUB",
							"CONFIG",
							"INTERNAL_DIGITALHUB_SERVER_URL",
							SystemSettingTaskHelper.getSystemSetting(
									"DIGITALHUB", "CONFIG",
									"DIGITALHUB_SERVER_URL"));
			// Publishing happens only when all four hold: no microsite yet, the DIGITALHUB_ENABLED
			// setting equals "true" ignoring case, a non-blank host name, and at least one
			// registered consumer user.
			if (collectionEntity.getCollection().getMicrosite() == null
					&& isDHEnabled.equalsIgnoreCase("true")
					&& StringUtils.isNotBlank(digitalHubHostName)
					&& isCreateMicrosite) {
				// The publish runs as an internal task with its own events suppressed, so the only
				// events come from the two send methods below.
				PublishCollectionTask publishTask = new PublishCollectionTask(
						_collectionId, _brandId, Boolean.TRUE);
				publishTask.setInternal(Boolean.TRUE);
				publishTask.setEventGenerationSuppressed(Boolean.TRUE);
				publishTask.execute(request, session);
			}

			// The new USERGROUP share entries are persisted here; the events that follow are built
			// from the in-memory maps rather than from this saved state.
			CollectionAccessStorageManager.getInstance()
					.saveSharedAccessInfoCollection(
							updatedCollectionShareAccessInfoEntity,
							request.getStorageContext());

			// Send permission change events
			sendCollectionPermissionsChangeEvent(collectionEntity
					.getCollection().getId().asString(), collectionEntity
					.getCollection().getName(), request, session);

			// Compares members of the groups read before the promotion rows were replaced with
			// members of the requested groups.
			sendCollectionPromotionsChangeEvent(
					xstngPromotedUserGroupsList,
					_userGroupIdList, collectionEntity.getCollection().getId()
							.asString(), collectionEntity.getCollection()
							.getName(), request, session);

			// The re-read takes no level-of-detail argument; if nothing comes back, the result
			// object is left unset rather than raising an error.
			CollectionEntity modifiedCollectionEntity = CollectionStorageManager
					.getInstance().retrieveCollectionById(_collectionId,
							session, request.getStorageContext());

			log.debug("Promoted collection with Id - " + _collectionId);

			TaskResult<Collection> taskResult = new TaskResult<Collection>();
			if ((modifiedCollectionEntity != null)
					&& (modifiedCollectionEntity.getCollection() != null)) {
				taskResult.setResultObject(modifiedCollectionEntity
						.getCollection());
			}
			if (log.isTraceEnabled())
				log.trace("<<executeTask()");
			return taskResult;
		} else {
			log.error("Collection details could not be retrieved for a collection with id :  "
					+ _collectionId);
			// Raised with a message key when the collection or its Collection object cannot be
			// loaded; no changes have been made at that point.
			throw new BaseTeamsException(
					"message.error.collection.collection-does-not-exists",
					"Collection details could not be retrieved for a collection with id :  "
							+ _collectionId);
		}
	}

	/**
	 * Splits users into promoted and demoted by set difference over group membership. Example: old
	 * groups contain u1 and u2, new groups contain u2 and u3; u2 is dropped from the new list, u1
	 * goes to the demoted list and only u3 is reported as promoted. Membership is resolved even
	 * when events are suppressed, and an event is sent only for a non-empty list.
	 */
	private void sendCollectionPromotionsChangeEvent(
			List<TeamsNumberIdentifier> xstngPromotedUserGroupsList,
			List<TeamsNumberIdentifier> newPromotedUserGroupIdList,
			String collId, String collName, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		List<UserIdentifier> newPromotedUsersList = retrieveAllUserIdsfromUserGroups(
				newPromotedUserGroupIdList, request, session);
		List<UserIdentifier> demotedUserList = new ArrayList<UserIdentifier>();
		// Compare existing and new list of promoted users:
		// if an existing promoted user exists in the new promoted user list,
		// remove it from the new promoted users list;
		// otherwise put it in the demoted user list
		if (!xstngPromotedUserGroupsList.isEmpty()) {
			// Only runs when something was promoted before; otherwise nobody can be demoted and
			// every member of the new groups counts as promoted.
			List<UserIdentifier> xstngPromotedUsersList = retrieveAllUserIdsfromUserGroups(
					xstngPromotedUserGroupsList, request, session);
			for (UserIdentifier userId : xstngPromotedUsersList) {
				// The new list holds distinct ids, so removing one occurrence fully removes the
				// user.
				if (newPromotedUsersList.contains(userId)) {
					newPromotedUsersList.remove(userId);
				} else {
					demotedUserList.add(userId);
				}
			}
		}

		if (!isEventGenerationSuppressed()) {
			if (!newPromotedUsersList.isEmpty()) {
				CollectionHelper.sendCollectionPromotionChangedEvent(
						newPromotedUsersList,
						collId,
						collName,
						CollectionHelper.PromotionType.PROMOTED.getPrompt(),
						request, session);
			}
			if ((demotedUserList != null) && (!demotedUserList.isEmpty())) {
				CollectionHelper.sendCollectionPromotionChangedEvent(
						demotedUserList,
						collId,
						collName,
						CollectionHelper.PromotionType.DEMOTED.getPrompt(),
						request, session);
			}
		}
	}

	/**
	 * Gives every member of each newly shared group permission 2 and compares it with the user's
	 * highest existing share permission. Example: an existing 1 puts the user in
	 * modifiedUserIdtoPermMap with 2, an existing 3 leaves the user out of both maps, and no
	 * existing entry puts the user in newUserIdtoPermMap with 2. Members who are registered
	 * consumers are also appended to registeredConsumerUsersList.
	 */
	private void prepareUsersPermissionList(Collection existngCollection,
			List<TeamsNumberIdentifier> promotedUGListtoAdd,
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		List<String> allRegisteredConsumerUsersList = new ArrayList<String>();
		// get all registered consumer users
		allRegisteredConsumerUsersList = CollectionHelper
				.getRegisteredConsumerUserIds(request, session);

		// Builds the existing map first; that call also appends registered consumer users among
		// existing sharers and the owner to registeredConsumerUsersList.
		Map<String, Integer> xstngUserToPermMap = retrieveUsertoSharePermMap(
				existngCollection, allRegisteredConsumerUsersList, request,
				session);

		// Add first time promoted users to Modified or new perm users list
		for (TeamsNumberIdentifier ugId : promotedUGListtoAdd) {
			RetrieveUserGroupUsersTask usersTask = new RetrieveUserGroupUsersTask(
					ugId);
			TaskResult<List<TeamsUser>> usersResult = usersTask.execute(
					request, session);
			List<TeamsUser> usersList = usersResult.getResultObject();
			List<TeamsIdentifier> userIdList = getUserIdList(usersList);
			int userPermfromPromotedGrp = 2;
			for (TeamsIdentifier userId : userIdList) {
				String strUserId = userId.toString();
				if (allRegisteredConsumerUsersList.contains(strUserId))
					registeredConsumerUsersList.add(strUserId);
				// Only shares present before this call are compared; a user who belongs to two new
				// groups is simply put into the new map again with the same value.
				if (xstngUserToPermMap.containsKey(strUserId)) {
					int userPerminMap = xstngUserToPermMap.get(strUserId)
							.intValue();
					if (userPermfromPromotedGrp > userPerminMap)
						modifiedUserIdtoPermMap.put(strUserId,
								userPermfromPromotedGrp);
				} else {
					newUserIdtoPermMap.put(strUserId, userPermfromPromotedGrp);
				}
			}
		}
	}

	/**
	 * Sends a GRANTED event for newUserIdtoPermMap and a CHANGED event for
	 * modifiedUserIdtoPermMap, each only when that map is non-empty, then always sends one
	 * consolidated event. Its granted and modified sets stay null when the matching map was empty.
	 * Nothing is sent when event generation is suppressed.
	 */
	private void sendCollectionPermissionsChangeEvent(String collId,
			String collName, TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		if (!isEventGenerationSuppressed()) {
			Set<String> grantedUsers = null;
			Set<String> modifiedUsers = null;
			if (!newUserIdtoPermMap.isEmpty()) {
				CollectionHelper.sendCollectionPermissionChangedEvent(
						newUserIdtoPermMap, registeredConsumerUsersList, null,
						collId, collName,
						CollectionHelper.PermissionType.GRANTED.getPrompt(),
						request, session);
				// keySet is a live view of the field map, passed on directly without copying.
				grantedUsers = newUserIdtoPermMap.keySet();
			}

			if (modifiedUserIdtoPermMap != null
					&& !modifiedUserIdtoPermMap.isEmpty()) {
				CollectionHelper.sendCollectionPermissionChangedEvent(
						modifiedUserIdtoPermMap, registeredConsumerUsersList,
						null, collId, collName,
						CollectionHelper.PermissionType.CHANGED.getPrompt(),
						request, session);
				modifiedUsers = modifiedUserIdtoPermMap.keySet();
			}
			CollectionHelper.sendConsolidatedPermissonUpdatedEvent(null,
					grantedUsers, modifiedUsers, null,
					registeredConsumerUsersList, null, collId, collName,
					request, session);
		}
	}

	/**
	 * Builds the highest existing numeric access id per user string id, taken from both direct
	 * USER entries and the members of USERGROUP entries. Example: a direct share with id 1 and
	 * membership in a group shared with id 3 gives 3. Entries at other access levels are ignored,
	 * and an access id that is not a decimal integer makes Integer.parseInt throw
	 * NumberFormatException. As a side effect, it appends registered consumer users to
	 * registeredConsumerUsersList.
	 */
	private Map<String, Integer> retrieveUsertoSharePermMap(
			Collection existingCollection,
			List<String> allRegisteredConsumerUsersList, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		Map<String, Integer> usertoPermListMap = new HashMap<String, Integer>();
		List<CollectionShareAccessInfo> collectionShareAccessInfoList = existingCollection
				.getCollectionShareAccessInfo();
		// get all users associated to UG
		if (collectionShareAccessInfoList != null) {
			for (CollectionShareAccessInfo collectionShareAccessInfo : collectionShareAccessInfoList) {
				String shareAccessId = collectionShareAccessInfo.getAccessId()
						.asString();
				// if access level is user, retrieve user id and access id from
				// share access info and prepare map
				if (collectionShareAccessInfo.getAccessLevel().equals(
						CollectionAccessLevel.USER)) {
					String userId = collectionShareAccessInfo.getUserId()
							.asString();
					if (allRegisteredConsumerUsersList.contains(userId))
						registeredConsumerUsersList.add(userId);
					// The access id string is treated as an ordered number; a larger value
					// replaces a smaller one in the map.
					int currUserPerm = Integer.parseInt(shareAccessId);
					if (usertoPermListMap.containsKey(userId)) {
						// get perm from user perm map
						int userPerminMap = usertoPermListMap.get(userId)
								.intValue();
						// keep the higher of the two permissions in the map
						if (currUserPerm > userPerminMap)
							usertoPermListMap.put(userId, currUserPerm);
					} else {
						// put user id and perm to usertoPermListMap
						usertoPermListMap.put(collectionShareAccessInfo
								.getUserId().asString(), currUserPerm);
					}
				}
				// if access level is user grp, get all users belonging to
				// that grp and get the user id and access id from share
				// access info and prepare the map
				else if (collectionShareAccessInfo.getAccessLevel().equals(
						CollectionAccessLevel.USERGROUP)) {
					RetrieveUserGroupUsersTask usersTask = new RetrieveUserGroupUsersTask(
							collectionShareAccessInfo.getUserGroupId());
					TaskResult<List<TeamsUser>> usersResult = usersTask
							.execute(request, session);
					List<TeamsUser> usersList = usersResult.getResultObject();
					List<TeamsIdentifier> userIdList = getUserIdList(usersList);
					// Every member inherits the group entry's access id and keeps the larger value
					// if a direct or other group entry was seen earlier.
					int userPermfromGrp = Integer.parseInt(shareAccessId);
					for (TeamsIdentifier userId : userIdList) {
						String strUserId = userId.toString();
						if (allRegisteredConsumerUsersList.contains(strUserId))
							registeredConsumerUsersList.add(strUserId);

						if (usertoPermListMap.containsKey(strUserId)) {
							// get perm from user perm map
							int userPerminMap = usertoPermListMap
									.get(strUserId).intValue();
							// keep the higher of the two permissions in the
							// map
							if (userPermfromGrp > userPerminMap)
								usertoPermListMap.put(strUserId,
										userPermfromGrp);
						} else {
							usertoPermListMap.put(strUserId, userPermfromGrp);
						}
					}
				}

			} // for loop of collection share access info list ends here
		}

		// The owner is added at most once and only if a registered consumer user; the owner gets
		// no entry in the returned permission map.
		if (allRegisteredConsumerUsersList.contains(existingCollection
				.getOwnerUserId().asString()))
			if (!registeredConsumerUsersList.contains(existingCollection
					.getOwnerUserId().asString()))
				registeredConsumerUsersList.add(existingCollection
						.getOwnerUserId().asString());
		return usertoPermListMap;
	}

	@SuppressWarnings("unchecked")
	private static List<TeamsIdentifier> getUserIdList(List userList) {

		List<TeamsIdentifier> userIdList = new ArrayList<TeamsIdentifier>();
		Iterator userIterator = userList.iterator();
		while (userIterator.hasNext()) {
			Object listObj = userIterator.next();
			if (listObj instanceof String) {
				userIdList.add((TeamsIdentifier) listObj);
			} else if (listObj instanceof TeamsUser) {
				TeamsUser user = (TeamsUser) listObj;
				userIdList.add(user.getUserId());
			}
		}
		return userIdList;
	}

	/**
	 * Retrieve all User IDs's from UserGroup IDs's
	 * 
	 * @param userGrpList
	 * @return distinct user ids of all users in the given user groups
	 * @throws BaseTeamsException
	 */
	private static List<UserIdentifier> retrieveAllUserIdsfromUserGroups(
			List<TeamsNumberIdentifier> userGrpList, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		// Deduplicates with a linear contains check, so the cost grows with the square of the
		// total number of members.
		List<UserIdentifier> userIdList = new ArrayList<UserIdentifier>();
		// get all users associated to UG
		for (TeamsNumberIdentifier ugId : userGrpList) {
			RetrieveUserGroupUsersTask usersTask = new RetrieveUserGroupUsersTask(
					ugId);
			TaskResult<List<TeamsUser>> usersResult = usersTask.execute(
					request, session);
			List<TeamsUser> usersList = usersResult.getResultObject();
			for (TeamsUser user : usersList) {
				UserIdentifier userId = user.getUserId();
				if (!userIdList.contains(userId))
					userIdList.add(userId);
			}
		}
		return userIdList;
	}

}

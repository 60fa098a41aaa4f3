/*
 * Records that a user accessed an asset or container, keyed by the object's id and user id. If no
 * record exists, a new entity is built, the user's records of that object type are trimmed by one
 * when they have reached the configured limit, and the entity is saved. If a record exists, its
 * access note and date are refreshed and it is updated. Any exception along this path is logged as
 * a warning and swallowed, so the task reports true whether or not tracking succeeded.
 */
package com.eldanex.server.recent.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.recent.RecentAccessObject;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.recent.entity.RecentAccessObjectEntity;
import com.eldanex.server.recent.entity.RecentAccessObjectEntityStorageManager;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.UserIdentifier;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Saves recently accessed object (of either asset or container)
 */
public class SaveRecentAccessObjectTask extends TeamsTask<Boolean> {
	private static final Log log = LogFactory.getLog(SaveRecentAccessObjectTask.class);

	private RecentAccessObject recentAccessObject;

	/**
	 * Saves recently accessed object (of either asset or container)
	 * 
	 * @param recentAccessObject recent access object information
	 */
	public SaveRecentAccessObjectTask(RecentAccessObject recentAccessObject) {
		this.recentAccessObject = recentAccessObject;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession)
			throws BaseTeamsException {

		assertParameterNotNull("recentAccessObject", recentAccessObject);
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest taskRequest, SecuritySession securitySession)
			throws BaseTeamsException {

		log.trace(">>executeTask()");

		// The user id is taken from the supplied object, not from the security session.
		UserIdentifier userId = recentAccessObject.getUserId();
		String objectType = recentAccessObject.getObjectType();
		AssetIdentifier id = recentAccessObject.getId();

		RecentAccessObjectEntityStorageManager recentAccessObjectEntityStorageManager = RecentAccessObjectEntityStorageManager.getInstance();

		RecentAccessObjectEntity recentAccessObjectEntity = null;
		try {
			recentAccessObjectEntity = recentAccessObjectEntityStorageManager.getRecentAccessObjectEntity(id, userId,
					taskRequest.getStorageContext());
			if (recentAccessObjectEntity == null)
			{
				recentAccessObjectEntity = new RecentAccessObjectEntity(recentAccessObject);
				// The limit is read from system settings, with 25 used when the setting is not
				// available.
				int recentAccessObjectLimit = SystemSettingTaskHelper.getIntSystemSetting("ASSET", "CONFIG",
						"RECENT_ACCESS_LIMIT", 25);

				int recentAccessObjectsLength = recentAccessObjectEntityStorageManager.getRecentAccessObjectsLength(
						userId, objectType, taskRequest.getStorageContext());
				// Example: with a limit of 25 and 25 stored records, the oldest one is deleted,
				// then the save brings the count back to 25. If 30 are stored because the limit
				// was lowered, only one is deleted, so the count stays at 30.
				if (recentAccessObjectsLength >= recentAccessObjectLimit) {
					recentAccessObjectEntityStorageManager.deleteOldestRecentAccessObject(objectType, userId,
							taskRequest.getStorageContext());
				}
				recentAccessObjectEntityStorageManager.saveRecentAccessObject(recentAccessObjectEntity,
						taskRequest.getStorageContext());

			}
			else // Object with Asset id, User id combination exists in database so update the object.
			{
				// Only the note is copied from the incoming object; the stored record's other
				// fields are kept.
				recentAccessObjectEntity.getRecentAccessObject().setAccessNote(recentAccessObject.getAccessNote());
				// The access date is the server's current time, not a date carried by the incoming
				// object.
				recentAccessObjectEntity.getRecentAccessObject().setAccessDate(new Date());
				recentAccessObjectEntityStorageManager.updateRecentAccessObject(recentAccessObjectEntity,
						taskRequest.getStorageContext());
			}
		} catch (Exception e) {
			// Only the ids are logged; the exception itself is not passed to the logger.
			log.warn("An error occurred while tracking recent access object. " + "Object Id - " + id + " and User id - " + userId);
		}

		// True is returned even when the catch above was taken.
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
		taskResult.setResultObject(true);

		log.trace("<<executeTask()");
		return taskResult;
	}
}

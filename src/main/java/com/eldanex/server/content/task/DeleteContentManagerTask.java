/*
 * Deletes one content manager by id. It refuses the one named by the IMPORT/SERVER
 * DEFAULT_CONTENT_MANAGER_ID system setting. After the delete it broadcasts on the server cache
 * topic to clear the CONTENT_INFO category on remote caches. The id comes from the constructor,
 * and the no-argument constructor leaves it null, which validation rejects.
 */
package com.eldanex.server.content.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteContentManagerTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(CreateOrUpdateContentManagerTask.class);

    private TeamsIdentifier _contentManagerId = null;

    public DeleteContentManagerTask()
    {
    }
    
    public DeleteContentManagerTask(TeamsIdentifier contentManagerId) 
    {
    	_contentManagerId = contentManagerId;
    }

	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {
		// Only a null id is rejected here; a blank id passes this check.
		if(_contentManagerId == null) {
			throw new BaseTeamsException("message.error.content.missing.content.manager.id", "No content manager id specified for content manager.");
		}
	}

	@Override
	protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {

		log.debug(">>>DeleteContentManagerTask");

		// The default is read on every call, so a change to the setting takes effect on the next
		// delete.
		String defaultContentManagerId = SystemSettingTaskHelper.getSystemSetting("IMPORT",
	                "SERVER",
	                "DEFAULT_CONTENT_MANAGER_ID");

	    // The comparison ignores case, so with a default of FileSystem an id of filesystem is also
	    // refused. When the setting is null, the check is skipped and any id may be deleted.
	    if (defaultContentManagerId != null && defaultContentManagerId.equalsIgnoreCase(_contentManagerId.asString())) {
	        throw new BaseTeamsException("message.error.deleting.default.content.manager", "Default content manager can't be deleted.");
	    }

		// Reached only after the default check has passed. If the delete throws, the cache
		// broadcast is skipped.
		ContentManagerEntityStorageManager.getInstance().deleteContentManager(_contentManagerId, taskRequest.getStorageContext());
		
		// Broadcast message to clear cached content manager info
        String serverTopic = CacheConstants.CACHE_TOPIC_SERVER;

        CacheManagerBroadcastHelper cacheBroadcastHelper = new CacheManagerBroadcastHelper(serverTopic, 
                new String[] {"CONTENT_INFO"});
        cacheBroadcastHelper.clearRemoteCacheCategories();
		
		TaskResult taskResult = new TaskResult();
		taskResult.getResultDetails().setResultCode(0);
		
		log.debug("<<<DeleteContentManagerTask");
		return taskResult;
	}

}

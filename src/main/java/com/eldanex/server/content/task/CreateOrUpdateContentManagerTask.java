/*
 * Checks a list of content manager descriptions, then creates or updates all of them in one call
 * to the storage manager, picking create or update from the flag given to the constructor. Once
 * storage succeeds, it broadcasts on the server cache topic to clear the CONTENT_INFO category on
 * remote caches, so cached content manager info is dropped there. Validation stops at the first
 * invalid entry.
 */
package com.eldanex.server.content.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentManagerInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateOrUpdateContentManagerTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(CreateOrUpdateContentManagerTask.class);

    /**
     * Stays null when the no-argument constructor is used, and validation then rejects the task.
     */
    private List<ContentManagerInfo> _contentManagerInfoList = null;
    
    /**
     * Passed through to the storage manager to choose update instead of create for the whole list.
     */
    private boolean isUpdate = false;

    public CreateOrUpdateContentManagerTask()
    {
    }
    
    public CreateOrUpdateContentManagerTask(List<ContentManagerInfo> contentManagerInfoList, boolean isUpdate) {
    	_contentManagerInfoList = contentManagerInfoList;
    	this.isUpdate = isUpdate;
    }

    /**
     * An id must be 1 to 32 characters, each a letter, digit, dot, underscore or hyphen. For
     * example my.manager_01 matches, while an id containing a space, or one of 33 characters, does
     * not.
     */
    private static String CONTENT_MANAGER_ID_PATTERN = "^[a-zA-Z\\.0-9_-]{1,32}$";
    
	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {
		// A null or empty list is refused before any entry is looked at.
		if(_contentManagerInfoList == null || _contentManagerInfoList.isEmpty()) {
			throw new BaseTeamsException("message.error.content.managers.empty.list", "No content manager info specified.");
		} else {
			for(ContentManagerInfo contentManagerInfo : _contentManagerInfoList) {
				// Each entry is checked in the order id, name, class name, storage provider, then
				// provider id. The first missing or blank value throws, so only one problem is
				// reported per call.
				if(contentManagerInfo.getId() == null || StringUtils.isBlank(contentManagerInfo.getId().asString())) {
					throw new BaseTeamsException("message.error.content.missing.content.manager.id", "No id specified for content manager.");
				} else if(contentManagerInfo.getName() == null || StringUtils.isBlank(contentManagerInfo.getName())) {
					throw new BaseTeamsException("message.error.content.missing.content.manager.name", "No name specified for content manager.");
				} else if(contentManagerInfo.getClassName() == null || StringUtils.isBlank(contentManagerInfo.getClassName())) {
					throw new BaseTeamsException("message.error.content.missing.content.manager.classname", "No classname specified for content manager.");
				} else if(contentManagerInfo.getStorageProvider() == null) {
                    throw new BaseTeamsException("message.error.content.missing.content.manager.storage-provider", "No storage provider specified for content manager.");				    
				} else if(contentManagerInfo.getStorageProvider().getEntityId() == null) {
                    throw new BaseTeamsException("message.error.content.missing.content.manager.storage-provider", "No storage provider id specified for content manager.");				                    
				} else {
                    try {
                        // Class.forName loads and initializes the named class in this server. A
                        // name that cannot be found is reported with the missing class name
                        // message.
                        Class.forName(contentManagerInfo.getClassName());
                    } catch (ClassNotFoundException e){
                        throw new BaseTeamsException("message.error.content.missing.content.manager.classname","Implementation class for the content manager doesnot exist.");
                    }

                    // The id pattern is tested only after all required fields and the class have
                    // passed. It is compiled again for each entry.
                    Pattern pattern = Pattern.compile(CONTENT_MANAGER_ID_PATTERN);
                    Matcher matcher = pattern.matcher(contentManagerInfo.getId().asString());
                    boolean flag = matcher.matches();
                    if(!flag) {
                        throw new BaseTeamsException("message.error.content.invalid-content-manager-id","Invalid id specified for content manager.");
                    }
				}
			}
		}
	}

	@Override
	protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {

		log.debug(">>>CreateOrUpdateContentManagerTask");
		
		// All entries go to the storage manager in a single call. If that call throws, no cache
		// broadcast is sent.
		ContentManagerEntityStorageManager.getInstance().createOrUpdateContentManager(_contentManagerInfoList, isUpdate, taskRequest.getStorageContext());
		
		// Broadcast message to clear cached content manager info
		String serverTopic = CacheConstants.CACHE_TOPIC_SERVER;
		
		// CONTENT_INFO is the same category under which GetNamedContentAreasMapTask caches its
		// named area map, so clearing it on remote caches affects that entry too.
		CacheManagerBroadcastHelper cacheBroadcastHelper = new CacheManagerBroadcastHelper(serverTopic, 
                new String[] {"CONTENT_INFO"});
        cacheBroadcastHelper.clearRemoteCacheCategories();
		
		TaskResult taskResult = new TaskResult();
		taskResult.getResultDetails().setResultCode(0);
		
		log.debug("<<<CreateOrUpdateContentManagerTask");
		return taskResult;
	}

}

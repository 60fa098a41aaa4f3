/*
 * Deletes the session user's stored OAuth tokens for one collaboration tool, with extra cleanup
 * for one specific tool. The tool entity is read before the tokens are deleted. If its
 * implementation class is the imported service class and its name matches the fixed literal, the
 * in-memory token cache entry for this session is removed. If the helper still finds cached tokens
 * after that, the tool-specific token-deletion task runs and other servers are told to clear the
 * same cache category. DeleteExternalCollaborationToolTask also runs this task as a nested step.
 */
package com.weldero.server.collaboration.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.server.hightail.utils.HightailUtils;
import com.weldero.server.collaboration.entity.CollaborationStorageManager;
import com.weldero.server.collaboration.entity.ExternalCollaborationToolEntity;
import com.weldero.server.collaboration.impl.HightailCollaborationService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Task is responsible to delete oauth tokens of the logged in user for the specific external collaboration tool.
 * 
 */

public class DeleteOauthTokensTask extends TeamsTask<Void> {

	private static final Log log = LogFactory.getLog(DeleteOauthTokensTask.class);

	private Long toolId;

	/**
	 * Constructor
	 * 
	 * @param toolId
	 */
	public DeleteOauthTokensTask(Long toolId) {
		this.toolId = toolId;

	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		super.assertParameterNotNull("toolId", this.toolId);

	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		log.debug("Deleting oauth tokens of the logged in user. User id - " + session.getUserId() + " Tool id - " + this.toolId);
		// Loaded only to decide on the extra cleanup below; a null entity skips that cleanup,
		// while the token row is still deleted.
		ExternalCollaborationToolEntity collabTool =  CollaborationStorageManager.getInstance().retrieveExternalCollaborationToolById(this.toolId,
				request.getStorageContext());
		
        
		// Scoped by tool id and session user id, so other users' tokens for the same tool are not
		// touched here.
		CollaborationStorageManager.getInstance().deleteOauthTokens(this.toolId, session.getUserId(), request.getStorageContext());
	
		
		
		if(collabTool !=null &&collabTool.getExternalCollaborationTool() !=null &&collabTool.getExternalCollaborationTool().getServiceImplClass().equals(HightailCollaborationService.class.getName())
				&& collabTool.getExternalCollaborationTool().getName().equals("Hightail"))
		
		   {
			
			   // remove the tokens cached in memory for this session
			   CacheManager.getInstance().removeCachedObject("HIGHTAIL_OAUTH_TOKENS", String.valueOf(session.getId()));  
			   // Checked after this session's cache entry is removed; only a non-null result
			   // triggers the tool-specific deletion and the remote cache clear.
			   HightailOauthTokens oldTokens = HightailUtils.retrieveCachedTokens(request, session);
			   if(oldTokens !=null)
			   {
				   // Fully qualified because it shares its simple name with this class; it is
				   // constructed with the user id only.
				   com.eldanex.server.hightail.tasks.DeleteOauthTokensTask deleteTask = new com.eldanex.server.hightail.tasks.DeleteOauthTokensTask(session.getUserId());
	                deleteTask.execute(request, session);
	                // Clears the whole token category on other servers, not just this session's
	                // key.
	                CacheManagerBroadcastHelper cachemanagerbroadcasthelper = new CacheManagerBroadcastHelper(
	        				CacheConstants.CACHE_TOPIC_SERVER, new String[] { "HIGHTAIL_OAUTH_TOKENS" });
	        		cachemanagerbroadcasthelper.clearRemoteCacheCategories();
			   }
			 
			   
			   
		   }
		log.trace("<<executeTask()");
		return new TaskResult<>();	

	}

	

}

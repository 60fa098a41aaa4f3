/*
 * Removes a configured external collaboration tool, but only when no in-progress job is tied to
 * it. The guard counts in-progress job instances whose job id is among the job ids stored for this
 * tool, and any nonzero count throws before anything is deleted. Otherwise the tool entity is read
 * first, because its credential data is needed after the tool row is gone. Then the session user's
 * tokens are removed through DeleteOauthTokensTask and the tool row is deleted. Its credentials
 * are deleted unless the tool has the one excluded name, and finally two remote cache categories
 * are cleared.
 */
package com.weldero.server.collaboration.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.weldero.job.JobInstanceCollection;
import com.weldero.job.JobListCriteria;
import com.weldero.job.JobPluginService;
import com.weldero.job.Status;
import com.weldero.server.collaboration.entity.CollaborationCredentialsManager;
import com.weldero.server.collaboration.entity.CollaborationStorageManager;
import com.weldero.server.collaboration.entity.ExternalCollaborationToolEntity;
import com.weldero.server.job.factory.JobFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Task Is responsible to delete a configured external collaboration service
 */

public class DeleteExternalCollaborationToolTask extends TeamsTask<Void> {

	private static final Log log = LogFactory.getLog(DeleteExternalCollaborationToolTask.class);

	private Long id;

    private final String INPROGRESSSTATUS = "inprogress";
	/**
	 * Constructor
	 * 
	 * @param id
	 */
	public DeleteExternalCollaborationToolTask(Long id) {
		this.id = id;

	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		super.assertParameterNotNull("id", this.id);

	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		TaskResult<Void> taskResult = new TaskResult<>();

		log.debug("Deleting external collaboration tool. Id - " + this.id);


        // A count of zero is the only path to deletion; any other count, for example 2, goes to
        // the else branch and throws.
        if((isInprogressJobsExists(session, request.getStorageContext())) == 0)
                {
        // Read before any deletion because the credential id and tool name are needed after the
        // tool row is removed.
        ExternalCollaborationToolEntity collabtool =  CollaborationStorageManager.getInstance().retrieveExternalCollaborationToolById(id,
                    request.getStorageContext());
                    
		// Runs as a nested task with the same request and session, so it removes the current
		// user's stored tokens for this tool along with any extra cleanup that task performs.
		DeleteOauthTokensTask deleteOauthTask = new DeleteOauthTokensTask(this.id);
		deleteOauthTask.execute(request, session);
        
		CollaborationStorageManager.getInstance().deleteExternalCollaborationTool(this.id, request.getStorageContext());
		

        if(collabtool.getExternalCollaborationTool() !=null && collabtool.getExternalCollaborationTool().getCredId()!= null)
        {
            // A tool with this exact name keeps its credentials; any other tool that has a
            // credential id has its credentials deleted.
            if(!collabtool.getExternalCollaborationTool().getName().equals("Hightail"))
            {
                CollaborationCredentialsManager.getInstance().deleteCollaborationCredentials(collabtool.getExternalCollaborationTool().getCredId(),request.getStorageContext());
            }
        }

        // Tells other servers to drop their collaboration and activity caches, so their cached
        // entries for the deleted tool are not reused.
        CacheManagerBroadcastHelper cachemanagerbroadcasthelper = new CacheManagerBroadcastHelper(CacheConstants.CACHE_TOPIC_SERVER,
				new String[] { "COLLABORATION_INFO","ACTIVITY_INFO" });
		cachemanagerbroadcasthelper.clearRemoteCacheCategories(); 
		log.trace("<<executeTask()");
		return taskResult; }
            else
            throw  new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_WORKSPACE_INPROGRESS_JOB_DELETE_ERROR);

	}

    /**
     * Returns a count rather than a yes/no. It lists the job ids stored for the tool and fetches
     * in-progress job instances in one page of Integer.MAX_VALUE size with details loaded. It then
     * counts the instances whose getOtmmJobId value is in that list. For example, stored ids [5,
     * 9] and in-progress instances with ids 9 and 12 give 1. A BaseTeamsException from either
     * lookup is replaced by a single database-error code.
     */
    private  Long isInprogressJobsExists(SecuritySession session,StorageContext storageContext) throws BaseTeamsException {
    	long totaljobs = 0L;
        try {
            List<Long> jobIdList = CollaborationStorageManager.getInstance().getJobIdsByToolId(this.id.toString(),storageContext).stream().collect(Collectors.toList());
            JobPluginService jobService = JobFactory.getInstance().getJobService();
            JobListCriteria jobListCriteria = new JobListCriteria();
            List<Status> status = new ArrayList<>();
            status.add(Status.INPROGRESS);
            jobListCriteria.setStatus(status);
            jobListCriteria.setPageSize(Integer.MAX_VALUE);
            jobListCriteria.setLoadJobDetails(true);
            JobInstanceCollection jobinstances = jobService.retrieveJobInstances(null,jobListCriteria);
                totaljobs = (jobinstances.getJobInstances().stream().filter(jobinstance -> jobIdList.contains(jobinstance.getOtmmJobId()))
                    .collect(Collectors.toList())).size();
        }
        catch (BaseTeamsException e)
        {
            throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_WORKSPACE_INPROGRESS_JOB_DATABASE_ERROR);
         }
         return  totaljobs;
         }

}

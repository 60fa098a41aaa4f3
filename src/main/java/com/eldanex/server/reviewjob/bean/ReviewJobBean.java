/*
 * Exposes the review-job operations (jobs, their tasks, participants, assets, approval states,
 * comments and review-session launches) as a stateless EJB reachable through both a local and a
 * remote business interface. Most public methods follow one pattern: log entry at trace level,
 * wrap the arguments in a dedicated task object from the task package, pass that task and the
 * caller's SecuritySession to the inherited executeTask, and return the TaskResult's result
 * object, or nothing for void operations. The bean holds no per-call state, so the container may
 * serve any caller from any pooled instance. Anything executeTask throws propagates uncaught, and
 * the exit trace line is then never written.
 */
package com.eldanex.server.reviewjob.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.CreativeReviewLaunchObject;
import com.eldanex.creativereview.ProofFile;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobAssetApprovalState;
import com.eldanex.reviewjob.ReviewJobAssetReviewComment;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobEditData;
import com.eldanex.reviewjob.ReviewJobList;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobPriority;
import com.eldanex.reviewjob.ReviewJobRequestCriteria;
import com.eldanex.reviewjob.ReviewJobResult;
import com.eldanex.reviewjob.ReviewJobRole;
import com.eldanex.reviewjob.ReviewJobSortCriteria;
import com.eldanex.reviewjob.ReviewJobStateChangeResult;
import com.eldanex.reviewjob.ReviewJobStatus;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskEditData;
import com.eldanex.reviewjob.ReviewJobTaskList;
import com.eldanex.reviewjob.ReviewJobTaskRequestCriteria;
import com.eldanex.reviewjob.ReviewJobTaskStatus;
import com.eldanex.reviewjob.ReviewJobTaskType;
import com.eldanex.reviewjob.ReviewJobType;
import com.eldanex.reviewjob.interfaces.ReviewJobService;
import com.eldanex.reviewjob.interfaces.ReviewJobServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.task.AddAssetApprovalStatusTask;
import com.eldanex.server.reviewjob.task.AddAssetReviewCommentTask;
import com.eldanex.server.reviewjob.task.AddAssetReviewTaskCommentTask;
import com.eldanex.server.reviewjob.task.AddAssetsToReviewJobTask;
import com.eldanex.server.reviewjob.task.AddAssetsToTaskTask;
import com.eldanex.server.reviewjob.task.AddParticipantsToReviewJobTask;
import com.eldanex.server.reviewjob.task.AddQuickListUsersToReviewJobTask;
import com.eldanex.server.reviewjob.task.AddVikiAssetApprovalStatusTask;
import com.eldanex.server.reviewjob.task.CompleteReviewJobListTask;
import com.eldanex.server.reviewjob.task.CompleteReviewJobTask;
import com.eldanex.server.reviewjob.task.CreateReviewJobTask;
import com.eldanex.server.reviewjob.task.CreateReviewJobTaskTask;
import com.eldanex.server.reviewjob.task.CreateReviewJobTasksForUserListTask;
import com.eldanex.server.reviewjob.task.DeleteReviewJobListTask;
import com.eldanex.server.reviewjob.task.DeleteReviewJobTask;
import com.eldanex.server.reviewjob.task.DeleteReviewJobTasksTask;
import com.eldanex.server.reviewjob.task.GetAllAssetApprovalStatesTask;
import com.eldanex.server.reviewjob.task.GetAllReviewJobPrioritiesTask;
import com.eldanex.server.reviewjob.task.GetAllReviewJobStatusesTask;
import com.eldanex.server.reviewjob.task.GetAllReviewJobTypesTask;
import com.eldanex.server.reviewjob.task.GetAllTaskStatusesTask;
import com.eldanex.server.reviewjob.task.GetAllTaskTypesTask;
import com.eldanex.server.reviewjob.task.GetAllUserRolesTask;
import com.eldanex.server.reviewjob.task.GetAssetReviewJobHistoryTask;
import com.eldanex.server.reviewjob.task.GetProxySecuritySessionTask;
import com.eldanex.server.reviewjob.task.LaunchAssetReviewSessionTask;
import com.eldanex.server.reviewjob.task.LaunchVersionComparisonSessionTask;
import com.eldanex.server.reviewjob.task.RemoveAssetsFromReviewJobTask;
import com.eldanex.server.reviewjob.task.RemoveAssetsFromTaskTask;
import com.eldanex.server.reviewjob.task.RemoveParticipantFromReviewJobTask;
import com.eldanex.server.reviewjob.task.RemoveParticipantListFromReviewJobTask;
import com.eldanex.server.reviewjob.task.ReopenReviewJobListTask;
import com.eldanex.server.reviewjob.task.ReopenReviewJobTask;
import com.eldanex.server.reviewjob.task.RetrieveAssetIdListBySelectionContext;
import com.eldanex.server.reviewjob.task.RetrieveAssetListByJobIdTask;
import com.eldanex.server.reviewjob.task.RetrieveAssetListByTaskIdTask;
import com.eldanex.server.reviewjob.task.RetrieveAssetReviewCommentListTask;
import com.eldanex.server.reviewjob.task.RetrieveParticipantByIdTask;
import com.eldanex.server.reviewjob.task.RetrieveParticipantListTask;
import com.eldanex.server.reviewjob.task.RetrieveReviewJobByIdTask;
import com.eldanex.server.reviewjob.task.RetrieveReviewJobsByCriteriaTask;
import com.eldanex.server.reviewjob.task.RetrieveTaskByTaskIdTask;
import com.eldanex.server.reviewjob.task.RetrieveTaskListTask;
import com.eldanex.server.reviewjob.task.SendReviewJobTaskNotificationTask;
import com.eldanex.server.reviewjob.task.SetReviewJobTaskStatusTask;
import com.eldanex.server.reviewjob.task.SetReviewJobTaskThumbnailTask;
import com.eldanex.server.reviewjob.task.SetReviewJobThumbnailTask;
import com.eldanex.server.reviewjob.task.StartReviewJobListTask;
import com.eldanex.server.reviewjob.task.StartReviewJobTask;
import com.eldanex.server.reviewjob.task.UpdateParticipantTask;
import com.eldanex.server.reviewjob.task.UpdateReviewJobTask;
import com.eldanex.server.reviewjob.task.UpdateReviewJobTaskTask;
import com.eldanex.user.UserIdentifier;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Session Facade of Review Job Sub-System
 * 
 */
@Stateless
@Local(ReviewJobServiceLocal.class)
@Remote(ReviewJobService.class)
@Resources({
        // Three container resources are declared under component-local names and mapped through
        // lookup to global JNDI names: a JDBC data source, a JMS connection factory and a JMS
        // destination. Declaring them at class level binds them in this bean's java:comp/env
        // namespace, so any lookup by the short name must match the name string exactly, while
        // changing a lookup value only retargets the binding.
        @Resource(name = "jdbc/teamsdb", type = DataSource.class, lookup="java:jboss/jdbc/teamsdb"), 
		@Resource(name = "jms/eldanex/XAConnectionFactory", type=ConnectionFactory.class, lookup = "java:jboss/jms/JmsXA"),
		@Resource(name = "jms/eldanex/EventDest", type=Destination.class, lookup = "java:global/jms/TEAMS/events") 
        })
public class ReviewJobBean extends TeamsSessionBean
{

    // The only field declared in this class, static and final, so it is shared by every pooled
    // instance and carries no caller data; it is used only for the entry and exit markers.
    private static final Log log = LogFactory.getLog(ReviewJobBean.class);

    /**
     * Create a new review job
     * 
     * @param reviewJob
     * @return Job ID
     * @throws BaseTeamsException
     */
    public TeamsIdentifier createReviewJob(ReviewJob reviewJob, SecuritySession session) throws BaseTeamsException
    {
        // Entry and exit traces bracket the task call. Because nothing here is caught, a failing
        // task skips the exit trace, so a lone '>>>' line in the log marks a call that failed or
        // is still running.
        log.trace(">>>createReviewJob");

        // The bean neither inspects nor validates the ReviewJob; the task receives the same object
        // reference, and whatever identifier comes back is decided by the task.
        CreateReviewJobTask task = new CreateReviewJobTask(reviewJob);
        // The TaskResult's type argument fixes what getResultObject returns, so it has to agree
        // with this method's return type; here it is the identifier of the newly created job.
        TaskResult<TeamsIdentifier> result = super.executeTask(task, session);
        log.trace("<<<createReviewJob");
        // The result object is returned directly, so whatever the task left in the result, null
        // included, reaches the caller unchanged.
        return result.getResultObject();

    }

    /**
     * Update a review job
     * 
     * @param reviewJobId
     * @param editData
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public TeamsIdentifier updateReviewJob(TeamsIdentifier reviewJobId, ReviewJobEditData editData,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>updateReviewJob");

        // Only the job ID and the edit data travel to the task. The identifier returned is read
        // from the task result and is not copied from reviewJobId.
        UpdateReviewJobTask task = new UpdateReviewJobTask(reviewJobId, editData);
        TaskResult<TeamsIdentifier> result = super.executeTask(task, session);
        log.trace("<<<updateReviewJob");
        return result.getResultObject();

    }

    /**
     * Retrieve Review Job by ID
     * 
     * @param reviewJobId
     * @param participantRetrievalFlag
     * @param retrieveTaskSummary
     * @param retrieveParticipantTaskSummaries
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJob retrieveReviewJobById(TeamsIdentifier reviewJobId,
            ReviewJobConstants.PARTICIPANT_RETRIEVAL participantRetrievalFlag, boolean retrieveTaskSummary,
            boolean retrieveParticipantTaskSummaries, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>retrieveReviewJobById");

        // The retrieval flag and the two booleans are forwarded positionally in the same order as
        // this method's parameters, so the two adjacent booleans must stay aligned if either
        // signature changes; a swap would still compile.
        RetrieveReviewJobByIdTask task = new RetrieveReviewJobByIdTask(reviewJobId, participantRetrievalFlag,
                retrieveTaskSummary, retrieveParticipantTaskSummaries);
        TaskResult<ReviewJob> result = super.executeTask(task, session);

        log.trace("<<<retrieveReviewJobById");
        return result.getResultObject();

    }

    /**
     * Retrieve Review Job by Criteria
     * 
     * @param criteria
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobList retrieveReviewJobsByCriteria(ReviewJobRequestCriteria criteria, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>retrieveReviewJobsByCriteria");

        // The criteria object is forwarded without being read, so every selection rule for the
        // returned list is whatever the task applies to it.
        RetrieveReviewJobsByCriteriaTask task = new RetrieveReviewJobsByCriteriaTask(criteria);
        TaskResult<ReviewJobList> result = super.executeTask(task, session);

        log.trace("<<<retrieveReviewJobsByCriteria");
        return result.getResultObject();

    }

    /**
     * Retrieve a participant for a review job
     * 
     * @param reviewJobId
     * @param participantId
     * @param retrieveTaskSummary
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobParticipant retrieveParticipantById(TeamsIdentifier reviewJobId, UserIdentifier participantId,
            boolean retrieveTaskSummary, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>retrieveParticipantById");

        // The job ID, user ID and summary flag go to the task in parameter order. Nothing here
        // checks for a user who is not in the job, so that outcome is whatever the task puts in
        // its result or throws.
        RetrieveParticipantByIdTask task = new RetrieveParticipantByIdTask(reviewJobId, participantId,
                retrieveTaskSummary);
        TaskResult<ReviewJobParticipant> result = super.executeTask(task, session);

        log.trace("<<<retrieveParticipantById");
        return result.getResultObject();

    }

    /**
     * Retrieve the list of participants for the specified job
     * 
     * @param reviewJobId
     * @param taskId
     * @param sortField
     * @param sortAscending
     * @param retrieveTaskSummaries
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public List<ReviewJobParticipant> retrieveParticipantList(TeamsIdentifier reviewJobId, Integer taskId,
            ReviewJobConstants.PARTICIPANT_SORT_FIELD sortField, boolean sortAscending, boolean retrieveTaskSummaries,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>retrieveParticipantList");

        // taskId is a boxed Integer here, unlike the TeamsIdentifier task IDs taken by the other
        // methods, and is forwarded as is, null included, since nothing in this method checks it.
        // The five arguments keep their parameter order.
        RetrieveParticipantListTask task = new RetrieveParticipantListTask(reviewJobId, taskId, sortField, sortAscending,
                retrieveTaskSummaries);
        // The result is typed as java.util.List, so the caller receives whichever List
        // implementation the task built.
        TaskResult<List<ReviewJobParticipant>> result = super.executeTask(
                task, session);

        log.trace("<<<retrieveParticipantList");
        return result.getResultObject();

    }

    /**
     * Retrieve all available user roles
     * 
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public List<ReviewJobRole> getAllUserRoles(SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>getAllUserRoles");

        // The task takes no arguments, so the returned roles depend only on the task itself and
        // the session it runs under.
        GetAllUserRolesTask task = new GetAllUserRolesTask();
        TaskResult<List<ReviewJobRole>> result = super.executeTask(task, session);

        log.trace("<<<getAllUserRoles");
        return result.getResultObject();

    }

    /**
     * Get all priorities
     * 
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public List<ReviewJobPriority> getAllReviewJobPriorities(SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>getAllReviewPriorities");

        // As with the other getAll lookups, the session is the only input; the task result is
        // returned as is.
        GetAllReviewJobPrioritiesTask task = new GetAllReviewJobPrioritiesTask();
        TaskResult<List<ReviewJobPriority>> result = super.executeTask(task,
                session);

        log.trace("<<<getAllReviewPriorities");
        return result.getResultObject();

    }

    /**
     * Retrieve list of all job statuses
     * 
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public List<ReviewJobStatus> getAllReviewJobStatuses(SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>getAllReviewStatuses");

        // No filter is passed to the task, so the list covers every job status the task returns.
        GetAllReviewJobStatusesTask task = new GetAllReviewJobStatusesTask();
        TaskResult<List<ReviewJobStatus>> result = super
                .executeTask(task, session);

        log.trace("<<<getAllReviewStatuses");
        return result.getResultObject();

    }
    
    // Returns the task statuses by running GetAllTaskStatusesTask with no arguments. The element
    // type is the same ReviewJobTaskStatus that setReviewJobTaskStatus takes as its taskStatus
    // parameter.
    public List<ReviewJobTaskStatus> getAllTaskStatuses(SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>getAllTaskStatuses");

        // Like the other reference-data lookups, this builds an argument-free task and relies on
        // executeTask for everything else.
        GetAllTaskStatusesTask task = new GetAllTaskStatusesTask();
        TaskResult<List<ReviewJobTaskStatus>> result = super
                .executeTask(task, session);

        log.trace("<<<getAllReviewStatuses");
        return result.getResultObject();

    }
    

    /**
     * Retrieve all review types
     * 
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public List<ReviewJobType> getAllReviewJobTypes(SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>getAllReviewTypes");

        // The review job types are produced entirely by the task; this bean only forwards the
        // session.
        GetAllReviewJobTypesTask task = new GetAllReviewJobTypesTask();
        TaskResult<List<ReviewJobType>> result = super.executeTask(task, session);

        log.trace("<<<getAllReviewTypes");
        return result.getResultObject();

    }
    
    /**
     * Retrieve all task types
     * 
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public List<ReviewJobTaskType> getAllTaskTypes(SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>getAllTaskTypes");

        // Task types come back as ReviewJobTaskType elements; the bean adds no filtering or
        // sorting of its own.
        GetAllTaskTypesTask task = new GetAllTaskTypesTask();
        TaskResult<List<ReviewJobTaskType>> result = super.executeTask(task, session);

        log.trace("<<<getAllTaskTypes");
        return result.getResultObject();

    }

    /**
     * Get all Approval States
     * 
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public List<ReviewJobAssetApprovalState> getAllAssetApprovalStates(SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>getAllAssetApprovalStates");

        // ReviewJobAssetApprovalState is the same type addAssetApprovalStatus accepts, whereas
        // addVikiAssetApprovalStatus takes a plain int state ID.
        GetAllAssetApprovalStatesTask task = new GetAllAssetApprovalStatesTask();
        TaskResult<List<ReviewJobAssetApprovalState>> result = super
                .executeTask(task, session);

        log.trace("<<<getAllAssetApprovalStates");
        return result.getResultObject();

    }

    /**
     * Add the selected assets to a review job
     * 
     * @param reviewJobId
     * @param selection
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobResult addAssetsToReviewJob(TeamsIdentifier reviewJobId, SelectionContext selection,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>addAssetsToReviewJob");

        // Starts as null but is always overwritten from the task result whenever executeTask
        // returns normally.
        ReviewJobResult rvResult = null;
        // The selection context is passed through without inspection, so which assets get added is
        // worked out by the task, and the ReviewJobResult it produces reports the outcome.
        AddAssetsToReviewJobTask task = new AddAssetsToReviewJobTask(reviewJobId, selection);
        TaskResult<ReviewJobResult> result = super.executeTask(task, session);
        rvResult = result.getResultObject();

        log.trace("<<<addAssetsToReviewJob");
        return rvResult;

    }

    /**
     * Remove a list of assets from a review job
     * 
     * @param reviewJobId
     * @param assetIdList
     * @param selection
     * @param session
     * @return ReviewJobResult result
     * @throws BaseTeamsException
     */
    public ReviewJobResult removeAssetsFromReviewJob(TeamsIdentifier reviewJobId, List<AssetIdentifier> assetIdList,
            SelectionContext selection, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>removeAssetsFromReviewJob");

        ReviewJobResult rvResult = null;
        // Both an explicit asset ID list and a selection context are forwarded. This bean does not
        // combine them or choose between them; how the two inputs interact is left to the task.
        RemoveAssetsFromReviewJobTask task = new RemoveAssetsFromReviewJobTask(reviewJobId, assetIdList,
                selection);
        TaskResult<ReviewJobResult> result = super.executeTask(task, session);
        rvResult = result.getResultObject();

        log.trace("<<<removeAssetsFromReviewJob");
        return rvResult;

    }

    /**
     * Add a set of users to the participant list
     * 
     * @param reviewJobId
     * @param participantList
     * @param session
     * @return ReviewJobResult result
     * @throws BaseTeamsException
     */
    public ReviewJobResult addParticipantsToReviewJob(TeamsIdentifier reviewJobId,
            List<ReviewJobParticipant> participantList, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>addParticipantsToReviewJob");

        ReviewJobResult rvResult = null;
        // The participant objects are forwarded as a single list to one task execution, so one
        // ReviewJobResult covers the whole batch instead of one result per participant.
        AddParticipantsToReviewJobTask task = new AddParticipantsToReviewJobTask(reviewJobId, participantList);
        TaskResult<ReviewJobResult> result = super.executeTask(task, session);
        rvResult = result.getResultObject();

        log.trace("<<<addParticipantsToReviewJob");
        return rvResult;
    }

    /**
     * Add the list of users for the provided quick list to the review job participant list
     * 
     * @param reviewJobId
     * @param quickListId
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobResult addQuickListUsersToReviewJob(TeamsIdentifier reviewJobId, TeamsIdentifier quickListId,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>addQuickListUsersToReviewJob");

        ReviewJobResult rvResult = null;
        // Only the two identifiers reach the task; no participant objects are built here, in
        // contrast to addParticipantsToReviewJob, which receives them ready-made.
        AddQuickListUsersToReviewJobTask task = new AddQuickListUsersToReviewJobTask(reviewJobId, quickListId);
        TaskResult<ReviewJobResult> result = super.executeTask(task, session);
        rvResult = result.getResultObject();

        log.trace("<<<addQuickListUsersToReviewJob");
        return rvResult;

    }

    // Returns the job's asset IDs by running RetrieveAssetIdListBySelectionContext. sortField is a
    // free-form String passed through without validation, so an unknown field name is handled, or
    // rejected, by the task.
    public List<AssetIdentifier> retrieveReviewJobAssetIdList(TeamsIdentifier reviewJobId, String sortField,
            boolean isAscending, boolean includeAllVersions, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>retrieveReviewJobAssetIdList");

        // The two booleans reach the constructor as includeAllVersions and then isAscending, the
        // reverse of this method's parameter order, so changing either signature means keeping
        // that mapping intact.
        RetrieveAssetIdListBySelectionContext task = new RetrieveAssetIdListBySelectionContext(reviewJobId,
                sortField, includeAllVersions, isAscending);
        TaskResult<List<AssetIdentifier>> result = super.executeTask(task,
                session);
        List<AssetIdentifier> assetIdList = result.getResultObject();

        log.trace("<<<retrieveReviewJobAssetIdList");
        return assetIdList;

    }

    // Loads assets of a job. selection and dataRequest go to the task constructor, while
    // startIndex and count are attached separately as paging details. Both are boxed Longs and are
    // handed on without any null or range check.
    public AssetList retrieveReviewJobAssetList(TeamsIdentifier reviewJobId, SelectionContext selection,
            AssetDataLoadRequest dataRequest, Long startIndex, Long count, SecuritySession session)
            throws BaseTeamsException
    {
        AssetList rvJobAssetList = null;

        log.trace(">>>retrieveReviewJobAssetList");

        RetrieveAssetListByJobIdTask task = new RetrieveAssetListByJobIdTask(reviewJobId, selection, dataRequest);
        // Paging has to be set before executeTask, because the task runs inside that call; a
        // setPagingDetails call made afterwards could not affect the list returned.
        task.setPagingDetails(startIndex, count);
        TaskResult<AssetList> assetListResult = super.executeTask(task, session);
        rvJobAssetList = assetListResult.getResultObject();

        log.trace("<<<retrieveReviewJobAssetList");
        return rvJobAssetList;
    }

    /**
     * Return a proxy security session for the job
     * 
     * @param reviewJobId
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public SecuritySession getProxySecuritySession(TeamsIdentifier reviewJobId, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>getProxySecuritySession");

        // The session returned to the caller is the task's result object. The session argument is
        // only the one the task is executed under.
        GetProxySecuritySessionTask task = new GetProxySecuritySessionTask(reviewJobId);
        TaskResult<SecuritySession> result = super.executeTask(task, session);

        log.trace(">>>getProxySecuritySession");
        return result.getResultObject();

    }

    /**
     * Update a participant of a review job
     * 
     * @param reviewJobId
     * @param participant
     * @param session
     * @throws BaseTeamsException
     */
    public void updateParticipant(TeamsIdentifier reviewJobId, ReviewJobParticipant participant,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>updateParticipant");

        // The TaskResult from executeTask is discarded, so the caller learns of a failure only
        // through an exception.
        UpdateParticipantTask task = new UpdateParticipantTask(reviewJobId, participant);
        super.executeTask(task, session);

        // The trailing return has no effect; the method would end here anyway.
        log.trace("<<<updateParticipant");
        return;

    }

    /**
     * Remove a participant from a review job
     * 
     * @param reviewJobId
     * @param userId
     * @param session
     * @throws BaseTeamsException
     */
    public void removeParticipant(TeamsIdentifier reviewJobId, UserIdentifier userId, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>removeParticipant");

        // Removes one user and reports nothing back, whereas removeParticipantList handles several
        // users in one task and returns a ReviewJobResult.
        RemoveParticipantFromReviewJobTask task = new RemoveParticipantFromReviewJobTask(reviewJobId, userId);
        super.executeTask(task, session);

        log.trace("<<<removeParticipant");
        return;
    }

    /**
     * Remove a list of participants from a review job
     * 
     * @param reviewJobId
     * @param userIdList
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobResult removeParticipantList(TeamsIdentifier reviewJobId, List<UserIdentifier> userIdList,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>removeParticipantList");

        ReviewJobResult rvResult = null;
        // The whole user ID list goes to a single task execution, so the removal is handled as one
        // batch rather than by calling removeParticipant for each ID.
        RemoveParticipantListFromReviewJobTask task = new RemoveParticipantListFromReviewJobTask(reviewJobId,
                userIdList);
        TaskResult<ReviewJobResult> result = super.executeTask(task, session);
        rvResult = result.getResultObject();

        log.trace("<<<removeParticipantList");
        return rvResult;

    }

    /**
     * Create a review job task
     * 
     * @param newTask
     * @param selection
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobResult createReviewJobTask(ReviewJobTask newTask, SelectionContext selection,
            SecuritySession session) throws BaseTeamsException
    {
        ReviewJobResult rvResult = null;

        log.trace(">>>createReviewJobTask");

        // Unlike most job-level methods here, no job ID is passed: the task receives only the
        // ReviewJobTask object and the selection, so the job the task belongs to is not named
        // separately by this bean.
        CreateReviewJobTaskTask task = new CreateReviewJobTaskTask(newTask, selection);
        TaskResult<ReviewJobResult> result = super.executeTask(task, session);
        rvResult = result.getResultObject();

        log.trace("<<<createReviewJobTask");
        return rvResult;

    }

    /**
     * Create a task and assign it to each individual user in the user list
     * as opposed to creating a task and adding all of the users in the list as
     * participants for that task
     * 
     * @param newTask
     * @param participantIdList
     * @param selection
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobResult createReviewJobTasksForUserList(ReviewJobTask newTask,
            List<UserIdentifier> participantIdList, SelectionContext selection, SecuritySession session)
            throws BaseTeamsException
    {

        log.trace(">>>createReviewJobTasksForUserList");

        // The entire participant list goes to one task execution, so creating a separate task for
        // each user happens inside that task, and the caller receives one combined
        // ReviewJobResult. No exit trace is logged for this method.
        CreateReviewJobTasksForUserListTask task = new CreateReviewJobTasksForUserListTask(newTask,
                participantIdList, selection);
        TaskResult<ReviewJobResult> result = super.executeTask(task, session);
        ReviewJobResult jobResult = result.getResultObject();

        return jobResult;
    }

    /**
     * Update a Review Job Task
     * 
     * @param reviewTaskId
     * @param editData
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public TeamsIdentifier updateReviewJobTask(TeamsIdentifier reviewTaskId, ReviewJobTaskEditData editData,
            SecuritySession session) throws BaseTeamsException
    {
        TeamsIdentifier returnTaskId = null;

        log.trace(">>>updateReviewJobTask");

        // The identifier returned is the one in the task result, not the reviewTaskId that was
        // passed in, matching the way updateReviewJob reports its job.
        UpdateReviewJobTaskTask task = new UpdateReviewJobTaskTask(reviewTaskId, editData);
        TaskResult<TeamsIdentifier> result = super.executeTask(task, session);
        returnTaskId = result.getResultObject();

        log.trace("<<<updateReviewJobTask");
        return returnTaskId;

    }

    /**
     * Retrieve the task list for the specified request criteria
     * 
     * @param criteria
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobTaskList retrieveTaskListByCriteria(ReviewJobTaskRequestCriteria criteria, SecuritySession session)
            throws BaseTeamsException
    {
        ReviewJobTaskList taskList = null;

        log.trace(">>>retrieveReviewJobTaskList");

        // The criteria are forwarded unread, and the ReviewJobTaskList that comes back is whatever
        // the task assembled for them.
        RetrieveTaskListTask task = new RetrieveTaskListTask(criteria);
        TaskResult<ReviewJobTaskList> result = super.executeTask(task, session);
        taskList = result.getResultObject();

        log.trace("<<<retrieveReviewJobTaskList");
        return taskList;

    }

    /**
     * Delete the review job tasks for the given list of task IDs
     * 
     * @param reviewJobId
     * @param taskIdList
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobResult deleteReviewJobTasks(TeamsIdentifier reviewJobId, List<TeamsIdentifier> taskIdList,
            SecuritySession session) throws BaseTeamsException
    {
        ReviewJobResult result = null;
        log.trace(">>>deleteReviewJobTasks");

        // The owning job ID travels alongside the task IDs. This bean does not check that each
        // listed task belongs to that job or that the list holds no duplicates.
        DeleteReviewJobTasksTask task = new DeleteReviewJobTasksTask(reviewJobId, taskIdList);
        TaskResult<ReviewJobResult> taskResult = super.executeTask(task, session);
        result = taskResult.getResultObject();

        log.trace("<<<deleteReviewJobTasks");
        return result;
    }

    /**
     * Retrieve all jobs for the given Asset Id
     * 
     * @param assetId
     * @param sortCriteria
     * @param startIndex
     * @param count
     * @param participantFilter
     * @param retrieveTaskSummaries
     * @param retrieveParticipantTaskSummaries
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobList getAssetReviewJobHistory(AssetIdentifier assetId, ReviewJobSortCriteria sortCriteria,
            int startIndex, int count, ReviewJobConstants.PARTICIPANT_RETRIEVAL participantFilter,
            boolean retrieveTaskSummaries, boolean retrieveParticipantTaskSummaries, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>getAssetReviewJobHistory");

        // All seven arguments go to the constructor in parameter order. Here startIndex and count
        // are primitive ints passed to the constructor, whereas the asset-list methods take boxed
        // Longs and set paging through setPagingDetails.
        GetAssetReviewJobHistoryTask task = new GetAssetReviewJobHistoryTask(assetId, sortCriteria, startIndex,
                count, participantFilter, retrieveTaskSummaries, retrieveParticipantTaskSummaries);
        TaskResult<ReviewJobList> result = super.executeTask(task, session);

        log.trace("<<<getAssetReviewJobHistory");
        return result.getResultObject();
    }

    /**
     * Set the thumbnail for the given review job
     * 
     * @param reviewJobId
     * @param assetId
     * @param session
     * @throws BaseTeamsException
     */
    public void setReviewJobThumbnail(TeamsIdentifier reviewJobId, AssetIdentifier assetId,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>setReviewJobThumbnail");

        // Both identifiers are forwarded and the task result is discarded; the only feedback to
        // the caller is an exception.
        SetReviewJobThumbnailTask task = new SetReviewJobThumbnailTask(reviewJobId, assetId);
        super.executeTask(task, session);

        log.trace("<<<setReviewJobThumbnail");
        return;
    }

    /**
     * Send a notification for the provided task ID
     * 
     * @param taskId
     * @param session
     * @throws BaseTeamsException
     */
    public void sendTaskNotification(TeamsIdentifier taskId, SecuritySession session) throws BaseTeamsException
    {

        log.trace(">>>sendTaskNotification");

        // Only the task ID is needed to send the notification; the recipients and content are not
        // chosen here.
        SendReviewJobTaskNotificationTask task = new SendReviewJobTaskNotificationTask(taskId);
        super.executeTask(task, session);

        log.trace("<<<sendTaskNotification");
        return;

    }

    /**
     * Add assets to the given task
     * 
     * @param taskId
     * @param selection
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobResult addAssetsToTask(TeamsIdentifier taskId, SelectionContext selection, SecuritySession session)
            throws BaseTeamsException
    {
        ReviewJobResult result = null;
        log.trace(">>>addAssetsToTask");

        // Mirrors addAssetsToReviewJob but keyed by a task ID, so the selection is applied to a
        // task rather than to the whole job.
        AddAssetsToTaskTask task = new AddAssetsToTaskTask(taskId, selection);
        TaskResult<ReviewJobResult> taskResult = super.executeTask(task, session);
        result = taskResult.getResultObject();

        log.trace("<<<addAssetsToTask");
        return result;
    }

    /**
     * Start review job
     * 
     * @param reviewJobId
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobStateChangeResult startReviewJob(TeamsIdentifier reviewJobId, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>startReviewJob");

        // State changes return ReviewJobStateChangeResult, the same type used by the complete,
        // reopen and delete operations, by setReviewJobTaskStatus and by the approval and comment
        // methods.
        StartReviewJobTask task = new StartReviewJobTask(reviewJobId);
        TaskResult<ReviewJobStateChangeResult> result = super.executeTask(task, session);

        log.trace("<<<startReviewJob");
        return result.getResultObject();

    }

    /**
     * Start list of review jobs
     * 
     * @param reviewJobIdList
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public List<ReviewJobStateChangeResult> startReviewJobList(List<TeamsIdentifier> reviewJobIdList, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>startReviewJobList");

        // The whole ID list goes to one task, which yields one list of state-change results; the
        // bean does not loop over startReviewJob.
        StartReviewJobListTask task = new StartReviewJobListTask(reviewJobIdList);
        TaskResult<List<ReviewJobStateChangeResult>> result = super.executeTask(task, session);

        log.trace("<<<startReviewJobList");
        return result.getResultObject();

    }

    // Removes assets from a task, forwarding both an explicit ID list and a selection context,
    // just as removeAssetsFromReviewJob does for a job, and returns the task's ReviewJobResult.
    public ReviewJobResult removeAssetsFromTask(TeamsIdentifier taskId, List<AssetIdentifier> assetIdList,
            SelectionContext selection, SecuritySession session)
            throws BaseTeamsException
    {
        ReviewJobResult result = null;
        log.trace(">>>removeAssetsFromTask");

        RemoveAssetsFromTaskTask task = new RemoveAssetsFromTaskTask(taskId, assetIdList, selection);
        TaskResult<ReviewJobResult> taskResult = super.executeTask(task, session);
        result = taskResult.getResultObject();

        log.trace("<<<removeAssetsFromTask");
        return result;

    }

    /**
     * Retrieve the asset IDs for the given task; currently always returns null
     * 
     * @param taskId
     * @param sortField
     * @param isAscending
     * @param includeAllVersions
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public List<AssetIdentifier> retrieveTaskAssetIdList(TeamsIdentifier taskId, String sortField, boolean isAscending,
            boolean includeAllVersions, SecuritySession session) throws BaseTeamsException
    {
        List<AssetIdentifier> assetIdList = null;

        log.trace(">>>retrieveTaskAssetIdList");

        // TODO: Implement

        log.trace("<<<retrieveTaskAssetIdList");
        return assetIdList;
    }

    public AssetList retrieveTaskAssetList(TeamsIdentifier taskId, SelectionContext context, AssetDataLoadRequest dataRequest,
    		Long startIndex, Long count, SecuritySession session) throws BaseTeamsException
            
    {
        AssetList rvJobAssetList = null;

        log.trace(">>>retrieveTaskAssetList");

        // The task ID, selection context and data request go to the constructor; paging is
        // attached on the next line, just as in retrieveReviewJobAssetList.
        RetrieveAssetListByTaskIdTask task = new RetrieveAssetListByTaskIdTask(taskId, context, dataRequest);
        // Must precede executeTask for the same reason as in retrieveReviewJobAssetList: the task
        // runs inside that call, so paging set later would be ignored.
        task.setPagingDetails(startIndex, count);
        TaskResult<AssetList> taskResult = super.executeTask(task, session);
        rvJobAssetList = taskResult.getResultObject();

        log.trace("<<<retrieveTaskAssetList");
        return rvJobAssetList;
    }

    /**
     * Retrieve the given task by task id
     * 
     * @param taskId
     * @param autoStart
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobTask retrieveTaskByTaskId(TeamsIdentifier taskId, boolean autoStart, SecuritySession session)
            throws BaseTeamsException
    {
        ReviewJobTask rvTask = null;
        log.trace(">>>retrieveTaskByTaskId");

        // autoStart is forwarded with the task ID; any state change it triggers happens inside the
        // task, and the task object returned is its result.
        RetrieveTaskByTaskIdTask task = new RetrieveTaskByTaskIdTask(taskId, autoStart);
        TaskResult<ReviewJobTask> taskResult = super.executeTask(task, session);
        rvTask = taskResult.getResultObject();

        log.trace("<<<retrieveTaskByTaskId");
        return rvTask;
    }

    /**
     * Set the task status for the given task
     * 
     * @param taskId
     * @param taskStatus
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobStateChangeResult setReviewJobTaskStatus(TeamsIdentifier taskId, ReviewJobTaskStatus taskStatus,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>setReviewJobTaskStatus");
        ReviewJobStateChangeResult rvResult = null;
        
        // The new status is passed as a ReviewJobTaskStatus object. Whether the transition is
        // allowed is not checked here; the state-change result comes from the task.
        SetReviewJobTaskStatusTask task = new SetReviewJobTaskStatusTask(taskId, taskStatus);
        TaskResult<ReviewJobStateChangeResult> taskResult = super.executeTask(task, session);
        rvResult = taskResult.getResultObject();
        
        log.trace("<<<setReviewJobTaskStatus");
        return rvResult;
    }

    /**
     * Completes a review job
     * 
     * @param reviewJobId
     * @param closingComments
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobStateChangeResult completeReviewJob(TeamsIdentifier reviewJobId, String closingComments, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>completeReviewJob");

        // closingComments is forwarded unchanged, null or empty included, since nothing here
        // checks it.
        CompleteReviewJobTask task = new CompleteReviewJobTask(reviewJobId, closingComments);
        TaskResult<ReviewJobStateChangeResult> result = super.executeTask(task, session);

        log.trace("<<<completeReviewJob");
        return result.getResultObject();
    }

    /**
     * Completes a list of review jobs
     * 
     * @param reviewJobIdList
     * @param closingComments
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public List<ReviewJobStateChangeResult> completeReviewJobList(List<TeamsIdentifier> reviewJobIdList, String closingComments, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>completeReviewJobList");

        // One closingComments string is shared by every job in the list, and the whole list is
        // handled by a single task execution.
        CompleteReviewJobListTask task = new CompleteReviewJobListTask(reviewJobIdList, closingComments);
        TaskResult<List<ReviewJobStateChangeResult>> result = super.executeTask(task, session);

        log.trace("<<<completeReviewJobList");
        return result.getResultObject();
    }

    /**
     * Reopen review job
     * 
     * @param reviewJobId
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobStateChangeResult reopenReviewJob(TeamsIdentifier reviewJobId, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>reopenReviewJob");

        // Reopening takes only the job ID; the ReviewJobStateChangeResult is the task's and is
        // returned unchanged.
        ReopenReviewJobTask task = new ReopenReviewJobTask(reviewJobId);
        TaskResult<ReviewJobStateChangeResult> result = super.executeTask(task, session);

        log.trace("<<<reopenReviewJob");
        return result.getResultObject();
    }

    /**
     * Reopen list of review jobs
     * 
     * @param reviewJobIdList
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public List<ReviewJobStateChangeResult> reopenReviewJobList(List<TeamsIdentifier> reviewJobIdList, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>reopenReviewJobList");

        // A single task handles the entire list, returning one state-change result list rather
        // than one call per job.
        ReopenReviewJobListTask task = new ReopenReviewJobListTask(reviewJobIdList);
        TaskResult<List<ReviewJobStateChangeResult>> result = super.executeTask(task, session);

        log.trace("<<<reopenReviewJobList");
        return result.getResultObject();
    }

    /**
     * Function to delete a review job
     * 
     * @param reviewJobId
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobStateChangeResult deleteReviewJob(TeamsIdentifier reviewJobId, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>deleteReviewJob");

        // Deletion also reports through ReviewJobStateChangeResult instead of returning nothing,
        // so the caller receives the task's outcome object.
        DeleteReviewJobTask task = new DeleteReviewJobTask(reviewJobId);
        TaskResult<ReviewJobStateChangeResult> result = super.executeTask(task, session);

        log.trace("<<<deleteReviewJob");
        return result.getResultObject();
    }

    /**
     * Function to delete list of review jobs
     * 
     * @param reviewJobIdList
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public List<ReviewJobStateChangeResult> deleteReviewJobList(List<TeamsIdentifier> reviewJobIdList, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>deleteReviewJobList");

        // The ID list goes to one DeleteReviewJobListTask execution; the bean does not call
        // deleteReviewJob per ID.
        DeleteReviewJobListTask task = new DeleteReviewJobListTask(reviewJobIdList);
        TaskResult<List<ReviewJobStateChangeResult>> result = super.executeTask(task, session);

        log.trace("<<<deleteReviewJobList");
        return result.getResultObject();
    }

    /**
     * Launch a version comparison session for the specified assets
     * 
     * @param assetIds
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public CreativeReviewLaunchObject launchVersionComparisonSession(List<AssetIdentifier> assetIds,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>launchVersionComparisonSession");

        // Built with the asset list alone. launchQuickReviewSession uses the same task class with
        // an extra true argument, so changes to this task class affect both launches.
        LaunchVersionComparisonSessionTask task = new LaunchVersionComparisonSessionTask(assetIds);
        TaskResult<CreativeReviewLaunchObject> result = super.executeTask(task,
                session);

        log.trace("<<<launchVersionComparisonSession");
        return result.getResultObject();

    }

    /**
     * Launch a quick review session for the specified assets
     * 
     * @param assetIds
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public CreativeReviewLaunchObject launchQuickReviewSession(List<AssetIdentifier> assetIds,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>launchQuickReviewSession");

        // Quick review reuses LaunchVersionComparisonSessionTask; the second argument, true, is
        // the only thing that distinguishes this call from the plain version comparison.
        LaunchVersionComparisonSessionTask task = new LaunchVersionComparisonSessionTask(assetIds, true );
        TaskResult<CreativeReviewLaunchObject> result = super.executeTask(task,
                session);

        log.trace("<<<launchQuickReviewSession");
        return result.getResultObject();

    }
    
    
    /**
     * Launch an asset review session for the given task id
     * 
     * @param taskId
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public CreativeReviewLaunchObject launchAssetReviewSession(TeamsIdentifier taskId, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>launchAssetReviewSession");

        // This launch is keyed by a task ID, whereas the two launches above take an explicit asset
        // list.
        LaunchAssetReviewSessionTask task = new LaunchAssetReviewSessionTask(taskId);
        TaskResult<CreativeReviewLaunchObject> result = super.executeTask(task,
                session);

        log.trace("<<<launchAssetReviewSession");
        return result.getResultObject();

    }

    /**
     * @param taskId
     * @param assetId
     * @param userId
     * @param approvalState
     * @param comment
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobStateChangeResult addAssetApprovalStatus(TeamsIdentifier taskId,
            AssetIdentifier assetId, UserIdentifier userId, ReviewJobAssetApprovalState approvalState,
            String comment, SecuritySession session) throws BaseTeamsException
    {
        ReviewJobStateChangeResult result = null;
        log.trace(">>>addAssetApprovalStatus");

        // userId is passed before assetId, which differs from this method's parameter order. Both
        // are distinct types, so a swap would not compile, but the order still has to follow the
        // constructor.
        AddAssetApprovalStatusTask task = new AddAssetApprovalStatusTask(taskId, userId, assetId,
                approvalState, comment);
        TaskResult<ReviewJobStateChangeResult> taskResult = super
                .executeTask(task, session);
        result = taskResult.getResultObject();

        log.trace("<<<addAssetApprovalStatus");
        return result;
    }

    /**
     * Add an asset's VIKI approval status to the selected task
     * 
     * @param taskId
     * @param userId
     * @param proofFile
     * @param approvalStateId
     * @param comment
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobStateChangeResult addVikiAssetApprovalStatus(TeamsIdentifier taskId, UserIdentifier userId,
            ProofFile proofFile, int approvalStateId, String comment, SecuritySession session) throws BaseTeamsException
    {
        ReviewJobStateChangeResult result = null;
        log.trace(">>>addVikiAssetApprovalStatus");

        // Takes a ProofFile in place of an AssetIdentifier and a raw int state ID in place of a
        // ReviewJobAssetApprovalState; the bean forwards both unchanged, without checking that the
        // ID is valid.
        AddVikiAssetApprovalStatusTask task = new AddVikiAssetApprovalStatusTask(taskId, userId, proofFile, approvalStateId, comment);
        TaskResult<ReviewJobStateChangeResult> taskResult = super
                .executeTask(task, session);
        result = taskResult.getResultObject();

        log.trace("<<<addVikiAssetApprovalStatus");
        return result;
    }

    // Adds a comment on an asset within a job, keyed by the job ID; addAssetReviewTaskComment does
    // the same keyed by a task ID. Both return the task's ReviewJobStateChangeResult.
    public ReviewJobStateChangeResult addAssetReviewComment(TeamsIdentifier reviewJobId,
            AssetIdentifier assetId, String comment, SecuritySession session) throws BaseTeamsException
    {
        ReviewJobStateChangeResult result = null;
        log.trace(">>>addAssetReviewComment");

        AddAssetReviewCommentTask task = new AddAssetReviewCommentTask(reviewJobId, assetId, comment);
        TaskResult<ReviewJobStateChangeResult> taskResult = super
                .executeTask(task, session);
        result = taskResult.getResultObject();

        log.trace("<<<addAssetReviewComment");
        return result;
    }

    /**
     * Add an asset's review comment for the selected task
     * 
     * @param taskId
     * @param assetId
     * @param comment
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReviewJobStateChangeResult addAssetReviewTaskComment(TeamsIdentifier taskId,
            AssetIdentifier assetId, String comment, SecuritySession session) throws BaseTeamsException
    {
        ReviewJobStateChangeResult result = null;
        log.trace(">>>addAssetReviewTaskComment");

        // The task-level counterpart of addAssetReviewComment: the comment is attached through the
        // task ID rather than the job ID.
        AddAssetReviewTaskCommentTask task = new AddAssetReviewTaskCommentTask(taskId, assetId, comment);
        TaskResult<ReviewJobStateChangeResult> taskResult = super
                .executeTask(task, session);
        result = taskResult.getResultObject();

        log.trace("<<<addAssetReviewTaskComment");
        return result;
    }

    /**
     * Retrieve the list of Asset Review Comments for the provided Asset ID and
     * (Optional) User Id.
     * 
     * @param reviewJobId
     * @param assetId
     * @param userIdFilter
     * @param taskIdFilter
     * @param sortField
     * @param isAscending
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public List<ReviewJobAssetReviewComment> retrieveAssetReviewCommentList(TeamsIdentifier reviewJobId,
            AssetIdentifier assetId, UserIdentifier userIdFilter, TeamsIdentifier taskIdFilter, String sortField,
            Boolean isAscending, SecuritySession session) throws BaseTeamsException
    {
        List<ReviewJobAssetReviewComment> commentList = null;
        log.trace(">>>getAssetReviewCommentList");
        
        // Retrieve the review comment list
        RetrieveAssetReviewCommentListTask task = new RetrieveAssetReviewCommentListTask(reviewJobId, assetId,
                userIdFilter, taskIdFilter, sortField, isAscending);
        // userIdFilter and taskIdFilter are optional filters, and isAscending is a boxed Boolean,
        // so null can reach the task; the bean forwards all six values without checks.
        TaskResult<List<ReviewJobAssetReviewComment>> taskResult = super
                .executeTask(task, session);
        commentList = taskResult.getResultObject();

        log.trace("<<<getAssetReviewCommentList");
        return commentList;
    }

    /**
     * Set the thumbnail for the provided review task
     * 
     * @param taskId
     * @param assetId
     * @param session
     * @throws BaseTeamsException
     */
    public void setReviewTaskThumbnail(TeamsIdentifier taskId,
            AssetIdentifier assetId, SecuritySession session) throws BaseTeamsException
    {
        // Entry and exit are logged at debug level, unlike the trace level used elsewhere, so
        // these lines show up under a less verbose log setting.
        log.debug(">>>setReviewTaskThumbnail");
        
        SetReviewJobTaskThumbnailTask task = new SetReviewJobTaskThumbnailTask(taskId, assetId);
        // The task result is discarded; as with setReviewJobThumbnail, only an exception signals
        // failure.
        super.executeTask(task, session);
        
        log.debug("<<<setReviewTaskThumbnail");
    }
    
}

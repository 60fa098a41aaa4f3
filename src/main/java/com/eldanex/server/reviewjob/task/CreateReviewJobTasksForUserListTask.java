/*
 * Creates one review job task per listed user from a shared task template and reports per-user and
 * per-asset outcomes in one ReviewJobResult. executeTask requires the session user to be an admin
 * of the job, checks each user's role for the task type, writes the passing users in a single
 * storage call, attaches the selected assets to every created task, and then raises one creation
 * event per created task. User and asset failures are appended to the result instead of thrown;
 * only the admin check aborts the whole call.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobError;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobResult;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public class CreateReviewJobTasksForUserListTask extends ReviewJobBaseTask<ReviewJobResult> {
    /*************
     * Logger instance
     *************/
    private static final Log log = LogFactory.getLog(CreateReviewJobTasksForUserListTask.class);
    
    /*************
    * The ReviewJobTask to be created.
    *************/
	private ReviewJobTask _reviewJobTask;
	
	/*************
    * The userIdList for users of the job.
    *************/
	private List<UserIdentifier> _userIdList;
	
	/*************
	 * SelectionContext for asset container
	 **************/
	private SelectionContext _selectionContext;
	
	/*************
    * Constructor that sets the task template, the users to create tasks for and the selection of assets to add
    *************/
	public CreateReviewJobTasksForUserListTask( ReviewJobTask reviewJobTask, 
										        List<UserIdentifier> userIdList, 
										        SelectionContext selection) {
		// The template's review job id, task type and due date are reused for every task created
		// from it.
		this._reviewJobTask = reviewJobTask;
		this._userIdList = userIdList;
		this._selectionContext = selection;
	}

	@Override
	protected TaskResult<ReviewJobResult> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
        log.trace( ">>executeTask()" );
		
    	TeamsIdentifier reviewJobId = _reviewJobTask.getReviewJobId();
    	boolean validUserForTask = false;
    	UserIdentifier reviewUser=null;
    	int taskTypeId = _reviewJobTask.getTaskType().getId();
    	ReviewJobResult rvResult = null;
    	List<ReviewJobParticipant> validUserList = new ArrayList<ReviewJobParticipant>();
    	List<ReviewJobTask> returnedTaskList = null;
    	
    	TaskResult<ReviewJobResult> result = new TaskResult<ReviewJobResult>();
    	rvResult = new ReviewJobResult();
    	result.setResultObject( rvResult );
    	
    	//verify user is admin
    	if (!ReviewJobUtils.isValidAdmin( request, _reviewJobTask.getReviewJobId(), session.getUserId()))
    	{
    		// Thrown before any storage call, so no task is created when the session user is not
    		// an admin of this job.
    		throw new BaseTeamsException( "message.error.reviewjob.not-authorized", null);
    	}
    	
    	//get the participants to verify are valid in the job
    	Map<UserIdentifier, ReviewJobParticipant> userMap = ReviewJobStorageManager.getInstance().retrieveReviewJobParticipantMap( _reviewJobTask.getReviewJobId(), request.getStorageContext() );
    	// Each user is checked separately. With users A, B and C where only B lacks the role for
    	// taskTypeId, B gets USER_INVALID_ROLE and only A and C go on to storage.
    	for ( UserIdentifier userId: _userIdList )
    	{
    		reviewUser=userId;

        	//check to See if the user has correct get role
        	validUserForTask = ReviewJobUtils.isValidForTask( reviewJobId, reviewUser, taskTypeId, request, session );
    		if ( !validUserForTask )
        	{
        		rvResult.appendError( reviewUser, ReviewJobConstants.ERROR.USER_INVALID_ROLE );
        	}
        	else
        	{
        		// Storage takes participant records, so the job's participant map supplies the
        		// record for each user who passed the role check.
        		validUserList.add( userMap.get(reviewUser) );
        	}
    	}
		
		//add the valid user tasks to the DB
		try
		{
			// All valid users are written in one call that returns the created tasks. Their ids
			// are recorded as valid before any assets are added.
			returnedTaskList = ReviewJobStorageManager.getInstance().createReviewJobTasksForUserList( _reviewJobTask, validUserList, session, request.getStorageContext() ); 
			
			//add to result summary
			for ( ReviewJobTask task:returnedTaskList )
			{
				rvResult.addValidId( task.getId() );
			}			
	
			//add any assets sent in
			prv_addAssetsToTasks( returnedTaskList, rvResult, request, session );

			

		}
		catch (Exception e)
		{
			//unknown database error
			for ( ReviewJobParticipant user:validUserList )
			{
				// Any exception in the try block lands here, including one from asset addition,
				// and marks every valid user with DATABASE_ERROR. Ids already recorded by
				// addValidId stay in the result.
				rvResult.appendError( user.getUserId(), ReviewJobConstants.ERROR.DATABASE_ERROR );		
			}
		}
		
		
		//raise created task events
        if ( !request.isEventSendingSuppressed() && returnedTaskList != null )
        {
        	// returnedTaskList stays null only when the storage call fails, so events are still
        	// raised for created tasks even if asset addition failed afterwards.
        	for ( ReviewJobTask task: returnedTaskList )
        	{
        		List<NameValue> dataList = new ArrayList<NameValue>();
		        
	            String  message = "A new task for a review job has been created.";
	            dataList.add( new NameValue("_userIdKey", session.getUserId().asString() ) );
	            // The due date comes from the shared template, while the participant below comes
	            // from each returned task.
	            dataList.add( new NameValue("Review Job Task Due", formatDueDate( _reviewJobTask.getDueDate() )) );
	            // Every event names the participant of the task being reported.
	            dataList.add( new NameValue("Review Job Task Participant", task.getParticipant().getUserId().asString() ) );
	            raiseReviewJobTaskEvent( session, WorkflowEvents.CREATE_REVIEWJOBTASK_EVENT_ID, task,
										22,
										dataList, message );
        	}
        }
		
		
		log.trace( "<<executeTask()" );
		
		return result;

	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull( "reviewJobTask", _reviewJobTask );		
		super.assertParameterNotNull( "reviewJobId", _reviewJobTask.getReviewJobId() );
		super.assertParameterNotNull( "dueDate", _reviewJobTask.getDueDate() );
		super.assertParameterNotNull( "type", _reviewJobTask.getTaskType() );		
		// No participant is required on the template because each task's participant comes from
		// this list, which must be non-null and non-empty.
		super.assertParameterNotNull( "user Id List", _userIdList );
		super.assertListNotEmpty( "user ID list", _userIdList );
	}
	
	/*************
	 * Function to add assets to Tasks and add results to rvResult summary
	 **************/
	private void prv_addAssetsToTasks( List<ReviewJobTask> taskList, ReviewJobResult resultSummary, TaskRequest request, SecuritySession session ) 
    throws BaseTeamsException
	{
		List<TeamsIdentifier> assetIds=null;
		ReviewJobResult assetResult= null;
		
		if( _selectionContext==null)
		{
			return;
		}
		
		//get the asset list
		SelectionContextTask selConTask = new SelectionContextTask( _selectionContext );
		// The selection is resolved here only to test whether it yields any assets.
		// AddAssetsToTaskTask is still given the selection context, not these ids.
		assetIds = (List) selConTask.execute( request, session ).getResultObject();
		
		if (assetIds==null || assetIds.isEmpty() )
		{
			return;
		}
		else
		{

			// Each task gets its own AddAssetsToTaskTask run over the same selection, so three
			// tasks mean three asset additions.
			for (ReviewJobTask entity: taskList )
			{	
				//add the assets to the task
				AddAssetsToTaskTask assetTask = new AddAssetsToTaskTask(entity.getId(), _selectionContext );
				TaskResult<ReviewJobResult> result = assetTask.executeTask(request, session);
				assetResult = result.getResultObject();

				//parse the asset results into summary
				List<TeamsIdentifier> errorIdList= assetResult.getErrorIdList();
				List<TeamsIdentifier> taskErrorIdList= resultSummary.getErrorIdList();
				for ( TeamsIdentifier errorId: errorIdList )
				{
					//if taskErrorIdList already contains the id, do not add error
					if (taskErrorIdList.contains(errorId))
					{
						// An asset id already listed as an error in the summary is skipped, so its
						// reasons are not appended a second time.
						continue;
					}
					
					ReviewJobError jobError = assetResult.getError( errorId );
					List<ReviewJobConstants.ERROR> reasons = jobError.getReasons();
					for ( ReviewJobConstants.ERROR reason: reasons)
					{
						resultSummary.appendError( errorId, reason);
					}		
				}
			}
		}		
	}

}

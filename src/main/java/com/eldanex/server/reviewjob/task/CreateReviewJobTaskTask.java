package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobError;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobPriority;
import com.eldanex.reviewjob.ReviewJobResult;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/********************
 * Task CreateReviewJobTaskTask "Task to Create ReviewJob Tasks and Report Results of Asset additions to a Task"
 ********************/
public class CreateReviewJobTaskTask extends ReviewJobBaseTask<ReviewJobResult>

{
	/*************
     * Logger instance
     *************/
    private static final Log log = LogFactory.getLog(CreateReviewJobTaskTask.class);
    
    /*************
    * The ReviewJobTask to be created.
    *************/
	private ReviewJobTask _reviewJobTask;
	
	/*************
	 * SelectionContext for asset container
	 **************/
	private SelectionContext _selectionContext = null;

	/*************
    * Constructor that sets the review job task and the selection of assets to add
    *************/
	public CreateReviewJobTaskTask( ReviewJobTask reviewJobTask, SelectionContext selection )
	{
		// The selection may be null, in which case the task is created with no assets.
		this._reviewJobTask = reviewJobTask;
		this._selectionContext = selection;		
	}
	
	
	/*************
    * Implementation of base class method.
    * @see com.eldanex.server.common.task.TeamsTask#executeTask(TaskRequest, SecuritySession)
    *************/
	@Override
	protected TaskResult<ReviewJobResult> executeTask( TaskRequest request, SecuritySession session )
	throws BaseTeamsException 
	{
        log.trace( ">>executeTask()" );
        
    	TeamsIdentifier reviewJobId = _reviewJobTask.getReviewJobId();
    	boolean validUserForTask = false;
    	ReviewJobParticipant reviewUser = _reviewJobTask.getParticipant();
    	int taskTypeId = _reviewJobTask.getTaskType().getId();
    	ReviewJobResult rvResult = null;
    	
    	TaskResult<ReviewJobResult> result = new TaskResult<ReviewJobResult>();
    	rvResult = new ReviewJobResult();
    	result.setResultObject( rvResult );
    	
    	
    	//verify user is admin
    	if (!ReviewJobUtils.isValidAdmin( request, _reviewJobTask.getReviewJobId(), session.getUserId()))
    	{
    		// Only a job admin may add tasks, and this check runs before any defaulting or
    		// storage.
    		throw new BaseTeamsException( "message.error.reviewjob.not-authorized", null);
    	}
    	
    	//If no priority set, use the default priority
        if ( _reviewJobTask.getPriority()==null )
        {
        	ReviewJobPriority defaultTaskPriority = new ReviewJobPriority();
        	// The priority is defaulted on the passed-in task object itself, so the stored task
        	// and the event both see it.
        	defaultTaskPriority.setId( 2 );
        	_reviewJobTask.setPriority(defaultTaskPriority);
        }
    	
    	//check to See if the user has correct get role
    	validUserForTask = ReviewJobUtils.isValidForTask( reviewJobId, reviewUser.getUserId(), taskTypeId, request, session );
    	
    	// An unsuitable role for this task type fails the whole request; nothing is stored in that
    	// case.
    	if ( validUserForTask )
    	{
    		//add the task
    		TeamsIdentifier taskId = ReviewJobStorageManager.getInstance().createReviewJobTask( _reviewJobTask, request.getStorageContext() ); 
    		// Storage of the task comes before assets are added, since AddAssetsToTaskTask needs
    		// the new task id.
    		rvResult.addValidId(taskId);
    		
    		//add any assets sent in
    		prv_addAssetsToTask( _reviewJobTask, rvResult, request, session );
    	}
    	else
    	{
    		//not a valid user for the task
    		throw new BaseTeamsException( "message.error.reviewjob.task.invalid-role", null);
    	}
		
    	//raise created task event
        if ( !request.isEventSendingSuppressed() )
        {
        	List<NameValue> dataList = new ArrayList<NameValue>();
	        
            String  message = "A new task for a review job task has been created.";
            dataList.add( new NameValue("_userIdKey", session.getUserId().asString() ) );
            dataList.add( new NameValue("Review Job Task Due", formatDueDate( _reviewJobTask.getDueDate() )) );
            dataList.add( new NameValue("Review Job Task Participant", _reviewJobTask.getParticipant().getUserId().asString() ) );
            raiseReviewJobTaskEvent( session, WorkflowEvents.CREATE_REVIEWJOBTASK_EVENT_ID, _reviewJobTask,
									22,
									dataList, message );
        }
    	
		log.trace( "<<executeTask()" );
		
		return result;
	}


	/***********************
     * Implementation of base class method.
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(TaskRequest, SecuritySession)
    ***********************/
	@Override
	protected void validateRequestAndParameters( TaskRequest request, SecuritySession session ) 
    throws BaseTeamsException
    {
		super.assertParameterNotNull( "reviewJobTask", _reviewJobTask );		
		super.assertParameterNotNull( "reviewJobId", _reviewJobTask.getReviewJobId() );
		super.assertParameterNotNull( "dueDate", _reviewJobTask.getDueDate() );
		super.assertParameterNotNull( "type", _reviewJobTask.getTaskType() );
		super.assertParameterNotNull( "participant", _reviewJobTask.getParticipant() );
		super.assertParameterNotNull( "review task name", _reviewJobTask.getName() );
		
    }
	
	
	/*************
	 * Function to add assets to task and add results to rvResult summary
	 **************/
	private void prv_addAssetsToTask( ReviewJobTask rvTask, ReviewJobResult resultSummary, TaskRequest request, SecuritySession session ) 
    throws BaseTeamsException
	{
		List<TeamsIdentifier> assetIds=null;
		ReviewJobResult assetResult= null;
		
		// The selection is resolved once just to see whether it is empty; AddAssetsToTaskTask is
		// then given the same selection, not the resolved id list.
		if( _selectionContext==null)
		{
			return;
		}
		
		//get the asset list
		SelectionContextTask selConTask = new SelectionContextTask( _selectionContext );
		assetIds = (List) selConTask.execute( request, session ).getResultObject();
		
		if (assetIds==null || assetIds.isEmpty() )
		{
			return;
		}
		else
		{
			//add the assets to the task
			AddAssetsToTaskTask assetTask = new AddAssetsToTaskTask(rvTask.getId(), _selectionContext );
			// executeTask is called directly rather than through execute, so that task's own
			// validation step is not run here.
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

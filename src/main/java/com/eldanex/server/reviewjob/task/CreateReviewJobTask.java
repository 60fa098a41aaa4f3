package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobRole;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.util.ContainerHelper;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Creates a review job with its participant list and returns the new job's identifier. When the
 * job has a folder, that folder must exist and must not be marked for delete; a folder outside the
 * public tree is dropped and the job becomes ad-hoc.
 */
public class CreateReviewJobTask extends ReviewJobBaseTask<TeamsIdentifier>
{

	/*************
     * Logger instance
     *************/
    private static final Log log = LogFactory.getLog(CreateReviewJobTask.class);
    
    /*************
    * The ReviewJob to be created.
    *************/
	private ReviewJob _reviewJob;
	
	/*************
    * Constructor that sets the review job to be created
    *************/
	public CreateReviewJobTask( ReviewJob reviewJob )
	{
		this._reviewJob = reviewJob;
	}
	
	/*************
    * Implementation of base class method.
    * @see com.eldanex.server.common.task.TeamsTask#executeTask(TaskRequest, SecuritySession)
    *************/
	@Override
	protected TaskResult<TeamsIdentifier> executeTask( TaskRequest request, SecuritySession session )
	throws BaseTeamsException 
	{
        log.trace( ">>executeTask()" );
        
        TeamsIdentifier reviewJobId = null;
        boolean startReview=false;
        if ( _reviewJob.getFolderId() != null ) 
        {
	        //Container has to be a valid existing container 
	        AssetIdentifier folderAssetId = new AssetIdentifier (_reviewJob.getFolderId().asString());
			// These two validations run before validatePublicFolder, which may clear the folder
			// id, so a missing or deleted folder always fails the request rather than turning it
			// into an ad-hoc job.
			ContainerHelper.validateContainer( request, folderAssetId, session );
			
			//Container should not be marked for delete
			ContainerHelper.validateContainersNotDeleted( request, folderAssetId, session );
			
			//Reviews are only associated with public folders; otherwise the review becomes ad-hoc
			validatePublicFolder( _reviewJob.getFolderId(), request );
        }
		
        //If the review is started on creation, set the flag so that the start event is raised as well
        if( _reviewJob.getStatus()!=null && ReviewJobConstants.STATUS_IN_PROGRESS.equals(_reviewJob.getStatus().getId()) )
		{
			startReview=true;
		}
        
		// The job row must exist before participants are added, because addParticipantsToReviewJob
		// keys them by the identifier returned here.
		reviewJobId = ReviewJobStorageManager.getInstance().createReviewJob( _reviewJob, session.getUserId(), request.getStorageContext() ); 

		//Make sure the participant list has a job manager, the initiator by default
		List<ReviewJobParticipant> participantList = createParticipantList( _reviewJob.getParticipantList(),
				                                                            _reviewJob.getInitiatorUserId() );
		
		// createParticipantList may change the caller's participant list in place, adding the
		// initiator or a job manager role to them.
		ReviewJobStorageManager.getInstance().addParticipantsToReviewJob( reviewJobId, participantList, request.getStorageContext() );
		
		//Create result
		TaskResult<TeamsIdentifier> result = new TaskResult<TeamsIdentifier> ();
        result.setResultObject( reviewJobId );
        
        //Raise review job event
        if ( !request.isEventSendingSuppressed() )
        {
        	//map the TEAMS name value pair
        	List<NameValue> dataList = new ArrayList<NameValue>();
        	
        	// The create event is raised before the start event, so listeners see creation first
        	// when a job is created already in progress.
        	String message = "New Review Job has been created.";
            
            //Set userId and Review Job data
            dataList.add( new NameValue("_userIdKey", session.getUserId().asString() ) );
            dataList.add( new NameValue("Review Job Due", formatDueDate( _reviewJob.getDueDate() )) );
            
            //create the workflow event for create Review Job
            raiseReviewJobEvent( session, WorkflowEvents.CREATE_REVIEWJOB_EVENT_ID, _reviewJob,
                                 22,
                                 dataList, message );
            
            //Also raise Start Review job event if created as start
            if (startReview)
			{
            	List<NameValue> startDataList = new ArrayList<NameValue>();
            	String startMessage = "A review job has been Started.";
            	startDataList.add( new NameValue("_userIdKey", session.getUserId().asString() ) );
            	startDataList.add( new NameValue("Review Job Due", formatDueDate( _reviewJob.getDueDate() )) );
            	//create the workflow event for start Review Job
            	raiseReviewJobEvent( session, WorkflowEvents.START_REVIEWJOB_EVENT_ID, _reviewJob,
                                22,
                                startDataList, startMessage );
			}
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
		// Participants are optional, but any participant given must carry a user id and at least
		// one role; createParticipantList iterates each role list without a null check.
		super.assertParameterNotNull( "reviewJob", _reviewJob );
		
		//validate for Required Fields
		super.assertParameterNotNull( "name", _reviewJob.getName() );
		super.assertParameterNotNull( "dueDate", _reviewJob.getDueDate() );
		super.assertParameterNotNull( "type", _reviewJob.getType() );
		super.assertParameterNotNull( "priority", _reviewJob.getPriority() );
		
		if ( _reviewJob.getParticipantList()!=null && !_reviewJob.getParticipantList().isEmpty() )
		{
			for (ReviewJobParticipant participant : _reviewJob.getParticipantList() )
			{
				super.assertParameterNotNull("participant.userId", participant.getUserId());
				super.assertListNotEmpty("participant.roleList", participant.getRoleList());		
			}
		}
    }
	
	/***********************
	 * Function returns the participant list. If no participant has the job manager role,
	 * the initiator is given that role (and added to the list if missing)
	 ***********************/
	private List<ReviewJobParticipant> createParticipantList( List<ReviewJobParticipant> passedInList, 
			                                                  UserIdentifier initiatorId )
	{
		// When the caller passes a list, that same list is returned and modified rather than
		// copied.
		List<ReviewJobParticipant> returnList = passedInList;
		
		
		ReviewJobParticipant initiator = null;
		boolean haveJobManager = false;
		
		if ( passedInList != null )
		{
			for ( ReviewJobParticipant participant : passedInList )
			{
				//check to see if the participant is the original initiator
				if ( initiatorId.equals( participant.getUserId() ))
				{
					initiator=participant;
				}
				
				//check to see if the participant contains ROLE_JOB_MANAGER
				for ( ReviewJobRole role : participant.getRoleList() )
				{
					//if the role is job manager, set to true and break out of that loop
					if ( ReviewJobConstants.JOB_MANAGER_ROLE_ID.equals(role.getId()) )
					{
						// The break leaves only the role loop; the participant loop keeps running
						// so the initiator can still be found later in the list.
						haveJobManager=true;
						break;
					}
				}				
			}
		}
		else
		{
			//list is null, create
			returnList = new ArrayList<ReviewJobParticipant>();			
		}
		
		//if there is no job manager, the initiator must be given ROLE_JOB_MANAGER
		if ( !haveJobManager )
		{	
			// Example: with participants A(reviewer) and B(reviewer) and initiator C, C is
			// appended with only the job manager role; if C were already A, A would gain job
			// manager alongside reviewer.
			if ( initiator == null  )
			{
				initiator = new ReviewJobParticipant();
				initiator.setUserId( initiatorId );
				initiator.setRoleList( new ArrayList<ReviewJobRole>() );
				
				//add them to the list
				returnList.add( initiator );
			}
			
			List<ReviewJobRole> roleList = initiator.getRoleList();
			ReviewJobRole initiatorRole = new ReviewJobRole();
			initiatorRole.setId( ReviewJobConstants.JOB_MANAGER_ROLE_ID );
			roleList.add( initiatorRole );
			initiator.setRoleList( roleList );
		}
		
		return returnList;
	}
	
	
	/**********************
	* Function to get info on the parent container to determine if it is in the public tree.  If not,
	* a message to that effect is logged and the folder_id is set to null
	* to make it an ad-hoc review 
	**********************/
	private void validatePublicFolder(TeamsIdentifier folderId, TaskRequest request) throws BaseTeamsException
	{
		// Only the first parent link is checked; the folder counts as public when that parent's
		// tree is the public tree. A folder with no parent links is treated as private.
		boolean publicFolder=false;
		
		//Use the link matrix containers of the folder, check the parent tree to determine placement
		List<LinkMatrixEntity> parentMatrixEntities = LinkMatrixStorageManager.getInstance().getContainersByChildId(folderId, request.getStorageContext()); 
		if ( parentMatrixEntities!=null && parentMatrixEntities.size() > 0   )
		{
			TeamsIdentifier treeId = parentMatrixEntities.get(0).getNode().getTreeDescriptor().getTreeId();
			if ( NestedTreeUtils.PUBLIC_TREE_ID.equals(treeId) )
			{
				publicFolder=true;
			}
		}
		
		//if not public, set folder_id to null (ad-hoc)
		if ( !publicFolder )
		{
			log.info("Review jobs cannot be associated with a private folder, converting to ad-hoc review");
			// Clears the folder on the job held by this task, so the stored job and the events
			// raised afterwards carry no folder.
			_reviewJob.setFolderId(null);
		}
	}	
}

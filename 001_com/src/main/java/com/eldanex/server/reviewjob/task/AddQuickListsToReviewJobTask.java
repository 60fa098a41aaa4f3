package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobError;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobParticipantSourceIdentifier;
import com.eldanex.reviewjob.ReviewJobResult;
import com.eldanex.reviewjob.ReviewJobRole;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.user.quicklist.UserQuickList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddQuickListsToReviewJobTask extends AddQuickListBaseTask {
  
  // Log object
  private static final Log log = LogFactory.getLog(AddQuickListsToReviewJobTask.class);
  
  // Data Members
  private List<TeamsIdentifier> _quickListIdList;
  
  /**
   * The quicklist id list is checked only in validateRequestAndParameters; the constructor accepts
   * null.
   */
  public AddQuickListsToReviewJobTask(TeamsIdentifier reviewJobId, List<TeamsIdentifier> quickListIdList) {
    super(reviewJobId);
    _quickListIdList = quickListIdList;
  }
  
  /**
   * Check the validity of the parameters (the list of quicklist ids
   * must not be empty)
   */
  @Override
  protected void validateRequestAndParameters(TaskRequest request , SecuritySession session) throws BaseTeamsException {
    super.validateRequestAndParameters(request, session);
    super.assertListNotEmpty("quickListIdList", _quickListIdList);
  }
  
  /**
   * Add the participants of each quicklist to the review job
   */
  @Override
  protected TaskResult<ReviewJobResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    log.trace(">>>executeTask");
    
    // First retrieve the review job to get things validated
    ReviewJob reviewJob = super.retrieveValidateReviewJob(request);
    // Confirm valid admin
    boolean isAdmin = ReviewJobUtils.isValidAdmin(request, reviewJob, session.getUserId());
    // The admin check comes after loading the job because it needs the job, and it fails the whole
    // task instead of recording a per-quicklist error.
    if ( !isAdmin ) {
      throw new BaseTeamsException("message.error.reviewjob.not-authorized", null);
    }
    
    // Retrieve the set of quicklists already added to the job
    Set<TeamsIdentifier> existingQuickListSet = super.retrieveExistingQuickListsInJob(reviewJob, request);
    // Retrieve the set of possible roles
    Map<Integer,ReviewJobRole> roleMap = super.retrieveRoleMap(request);
    
    // Eliminate potential duplicate ids before looping
    Set<TeamsIdentifier> quickListIdSet = new HashSet<TeamsIdentifier>();
    // A HashSet also drops duplicates, but the loop order no longer follows the caller's list.
    for ( TeamsIdentifier quickListId : _quickListIdList ) {
      quickListIdSet.add(quickListId);
    }
    
    // Now add all of the quicklists, if possible
    ReviewJobResult rjResult = new ReviewJobResult();
    for ( TeamsIdentifier quickListId : quickListIdSet ) {
    
      // First retrieve the quicklist itself and make sure it is valid
      UserQuickList quickList;
      try {
        quickList = super.retrieveValidateQuickList(quickListId, request);
      } catch (AddQuickListException e) {
        // Record the error and continue on with whatever is left in the list of incoming quicklists
        if ( e.getMessageId().equals("message.error.reviewjob.quicklist.not-found") ) {
          rjResult.appendError(quickListId, ReviewJobConstants.ERROR.QUICKLIST_NOT_FOUND);
        } else {
          rjResult.appendError(quickListId, ReviewJobConstants.ERROR.QUICKLIST_INVALID);
        }
        log.error("Unable to add quicklist [" + quickListId + "] to review job [" + _reviewJobId + "]", e);
        continue;
      } catch (BaseTeamsException bte) {        
        rjResult.appendError(quickListId, ReviewJobConstants.ERROR.DATABASE_ERROR);
        log.error("Unable to add quicklist [" + quickListId + "] to review job [" + _reviewJobId + "]", bte);
        continue;
      }
      
      // Confirm that this team list isn't currently in the job
      try {
        // Checks the id stored on the quicklist, but errors are recorded under the id the caller
        // passed.
        super.validateQuickListNotInJob(quickList.getListId(), existingQuickListSet);
      } catch (AddQuickListException e) {
        rjResult.appendError(quickListId, ReviewJobConstants.ERROR.QUICKLIST_DUPLICATE);
        log.error("Quicklist [" + quickListId + "] already added to review job [" + _reviewJobId + "]");
        continue;
      }
      
      // Generate the participants for this quicklist
      List<ReviewJobParticipant> participantList = new ArrayList<ReviewJobParticipant>();
      try {
        participantList = super.generateParticipantList(reviewJob, quickList, roleMap, request); 
      } catch (BaseTeamsException bte) {        
        rjResult.appendError(quickListId, ReviewJobConstants.ERROR.DATABASE_ERROR);
        log.error("Unable to add quicklist [" + quickListId + "] to review job [" + _reviewJobId + "]", bte);
        continue;
      }
      
      // At this point the quicklist is validated, and may potentially have some participants
      rjResult.addValidId(quickListId);
      
      // If we didn't generate any participants, we don't have to do any of the AddParticipantsToReviewJobTask stuff
      if ( !participantList.isEmpty() ) {
        // Call a subtask to add the participants
        AddParticipantsToReviewJobTask task = new AddParticipantsToReviewJobTask(_reviewJobId, participantList);
        // Runs in the same request and session; an exception from the subtask is not caught here
        // and aborts the rest of the loop.
        TaskResult<ReviewJobResult> addParticipantsTaskResult = task.execute(request, session);
        // Merge the lists of errors and successful adds
        ReviewJobResult addParticipantsResult = addParticipantsTaskResult.getResultObject();
        List<ReviewJobError> errorList = addParticipantsResult.getErrorList();
        if ( errorList != null ) {
          for ( ReviewJobError error : errorList ) {
            for ( ReviewJobConstants.ERROR reason : error.getReasons() ) {
              // Record each error against the participant and the quicklist it came from
              ReviewJobParticipantSourceIdentifier sourceId = new ReviewJobParticipantSourceIdentifier(error.getId().asString(), quickListId.asString());
              rjResult.appendParticipantError(sourceId, reason);
            }
          }
        }
        // Adds into the list returned by the getter, which relies on that getter returning a live,
        // non-null list.
        rjResult.getParticipantSourceIdList().addAll(addParticipantsResult.getParticipantSourceIdList());
      }        
    }
        
    TaskResult<ReviewJobResult> taskResult = new TaskResult<ReviewJobResult>();
    taskResult.setResultObject(rjResult);
    log.trace(">>>executeTask");
    return taskResult;
  }
  
}

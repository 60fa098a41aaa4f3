package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobResult;
import com.eldanex.reviewjob.ReviewJobRole;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobParticipantEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.server.user.quicklist.entity.UserQuickListEntity;
import com.eldanex.server.user.quicklist.entity.UserQuickListStorageManager;
import com.eldanex.user.quicklist.UserQuickList;
import com.eldanex.user.quicklist.UserQuickListUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Abstract base task shared by the tasks that add quick lists to a review job.
public abstract class AddQuickListBaseTask extends TeamsTask<ReviewJobResult> {
  
  // Log object
  private static final Log log = LogFactory.getLog(AddQuickListBaseTask.class);
  
  // Data Members
  protected TeamsIdentifier _reviewJobId;
  
  // We only need the reviewJob id at construction... any other data we need, such
  // as the list of valid roleIds, gets retrieved in the executeTask method
  protected AddQuickListBaseTask(TeamsIdentifier reviewJobId) {
    _reviewJobId = reviewJobId;
  }
  
  /**
   * Check the validity of the parameters (the review job id must be present)
   */
  @Override
  protected void validateRequestAndParameters(TaskRequest request , SecuritySession session) throws BaseTeamsException {
    super.assertParameterNotNull("reviewJobId", _reviewJobId);
  }
  
  /**
   * Shared method used by the add quicklist tasks to retrieve and validate the job
   * @param request
   * @return
   * @throws BaseTeamsException
   */
  protected ReviewJob retrieveValidateReviewJob(TaskRequest request) throws BaseTeamsException {
    // First retrieve the review job to get things validated
    ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(_reviewJobId, request.getStorageContext());
    // Reads the job first so every later check and the quicklist loop works on a job that exists;
    // a missing job fails the whole task, not a single quicklist.
    if ( reviewJob == null ) throw new BaseTeamsException("message.error.reviewjob.not-found", "No Review Job found with id [" + _reviewJobId.asString() + "]");
    // If it's a hightail review make sure it's in draft status
    if ( reviewJob.getHightailReviews() && !ReviewJobConstants.STATUS_DRAFT.equals(reviewJob.getStatus().getId()) ) {
      throw new BaseTeamsException("message.error.reviewjob.invalid-for-ht", "Quick Lists cannot be added to Hightail Review Jobs unless in DRAFT status");
    }
    return reviewJob;
  }
  
  /**
   * Shared method used by the add quicklist tasks to test for a valid quicklist to add;
   * the quicklist must belong to module "1000" or "1001"
   * @param quickListId
   * @param request
   * @return
   * @throws BaseTeamsException
   */
  protected UserQuickList retrieveValidateQuickList(TeamsIdentifier quickListId, TaskRequest request) throws AddQuickListException, BaseTeamsException {
    UserQuickListEntity quickList = UserQuickListStorageManager.getInstance().retrieveQuickListById(quickListId, request.getStorageContext());
    // Both a missing entity and an entity with no quick list inside are reported as not-found, so
    // callers can map this message id to one error code.
    if ( quickList == null || quickList.getUserQuickList() == null ) {
      throw new AddQuickListException("message.error.reviewjob.quicklist.not-found", "No Quick List found with id [" + quickListId.asString() + "]");
    }
    String moduleId = quickList.getUserQuickList().getModuleId();
    // Only module ids "1000" and "1001" pass; a null module id also fails here, because the
    // literal is the receiver of equals.
    if ( !"1000".equals(moduleId) && !"1001".equals(moduleId) ) {
      throw new AddQuickListException("message.error.reviewjob.quicklist.invalid", "Invalid quicklist module id for this operation, quicklist module id is [" + moduleId + "]");
    }
    return quickList.getUserQuickList();
  }
  
  /**
   * Shared method used by the add quicklist tasks to return a set of those quicklists
   * already added to the job
   * @param reviewJob
   * @param request
   * @return
   * @throws BaseTeamsException
   */
  protected Set<TeamsIdentifier> retrieveExistingQuickListsInJob(ReviewJob reviewJob, TaskRequest request) throws BaseTeamsException {
    // Collect the user source ids of the job's current participants
    Set<TeamsIdentifier> existingQuickListSet = new HashSet<TeamsIdentifier>();
    // The set holds participant user source ids, which generateParticipantList fills with the
    // quicklist id, so a quicklist counts as present once any of its participants is in the job.
    List<ReviewJobParticipantEntity> participantEntityList = ReviewJobStorageManager.getInstance().retrieveReviewJobParticipantEntityList(reviewJob.getId(), null, true, request.getStorageContext());
    for ( ReviewJobParticipantEntity entity : participantEntityList) {
      existingQuickListSet.add(entity.getUserSourceId());
    }
    return existingQuickListSet;
  }
  
  /**
   * Shared method used by the add quicklist tasks to test if the quicklist is already in the job
   * @param quickListId
   * @param existingQuickListSet
   * @throws AddQuickListException
   */
  protected void validateQuickListNotInJob(TeamsIdentifier quickListId, Set<TeamsIdentifier> existingQuickListSet) throws AddQuickListException {
    // Compares against source ids gathered before the loop, so two quicklists added in the same
    // call are not checked against each other.
    if ( existingQuickListSet.contains(quickListId) ) {
      // Report the quicklist as already added rather than silently skipping it
      throw new AddQuickListException("message.error.reviewjob.quicklist.already-added", "Team List with id [" + quickListId.asString() + "] already assigned to Job with id [" + _reviewJobId.asString() + "]");
    }
  }

  /**
   * Shared method to return a roleMap from raw role list
   * @param request
   * @return
   * @throws BaseTeamsException
   */
  protected Map<Integer,ReviewJobRole> retrieveRoleMap(TaskRequest request) throws BaseTeamsException {
    // Keys are role ids; if two roles share an id, the later one in the list wins.
    Map<Integer,ReviewJobRole> roleMap = new HashMap<Integer,ReviewJobRole>();
    List<ReviewJobRole> roleList = ReviewJobStorageManager.getInstance().getUserRoleList(request.getStorageContext());
    for ( ReviewJobRole role : roleList ) {
      roleMap.put(role.getId(), role);
    }
    return roleMap;
  }
  
  /**
   * Generate the list of participants which result from this quicklist
   * @param reviewJob
   * @param quickList
   * @param roleMap
   * @param request
   * @return
   * @throws BaseTeamsException
   */
  protected List<ReviewJobParticipant> generateParticipantList(ReviewJob reviewJob, UserQuickList quickList, Map<Integer,ReviewJobRole> roleMap, TaskRequest request) throws BaseTeamsException {
    List<ReviewJobParticipant> participantList = new ArrayList<ReviewJobParticipant>();
    // The job style picks the source field: simplified jobs read data2 (one role id), classic jobs
    // read data1 (a comma separated list).
    boolean isSimplifiedJob = ReviewJobUtils.isSimplifiedJob(reviewJob.getStyle());
    
    // Now we generate a participant for each user in the quicklist, and place them in the
    // participantList
    List<UserQuickListUser> users = UserQuickListStorageManager.getInstance().retrieveQuickLstUsers(quickList.getListId(), request.getStorageContext());
    // A null or empty user list yields an empty participant list, not an error.
    if ( users != null && users.size() > 0) {
      for ( UserQuickListUser user : users ) {
        ReviewJobParticipant participant = new ReviewJobParticipant();
        participant.setUserId(user.getUserId());
        // The user source id is the quicklist id
        participant.setUserSourceId(user.getQuicklistId());
        // Take the correct data field based on classic or simple job and use it to populate the role list
        if (isSimplifiedJob) {
          participant.setRoleList(populateRoleListFromData2(user.getData2(), roleMap));
        } else {
          participant.setRoleList(populateRoleListFromData1(user.getData1(), roleMap));
        }
        participantList.add(participant);
      }
    }
    
    return participantList;
  }
  
  /**
   * Utility to populate role list from the contents of the data1 field
   * @param dataField -- the comma separated list of roleIds to extract
   * @param roleMap -- a Map of basic Role data by roleId for quick lookups
   * @return
   */
  private List<ReviewJobRole> populateRoleListFromData1(String dataField, Map<Integer,ReviewJobRole> roleMap) {
    List<ReviewJobRole> roleList = new ArrayList<ReviewJobRole>();
    if (dataField != null) {
      // Example: " 10, x,,30 " gives "10" and "30" after trimming; "x" logs a warning and the
      // empty entry is skipped.
      String[] idStringList = dataField.split(",");
      if (idStringList != null) {
        for (String idString : idStringList) {
          idString = idString.trim();
          if (!idString.isEmpty()) {
            try {
              int id = Integer.parseInt(idString);
              ReviewJobRole role = roleMap.get(id);
              // Only old-style roles are kept for classic jobs; unknown ids and simple-style roles
              // are logged and dropped.
              if (role != null && role.isOldStyleRole()) {
                roleList.add(role);
              } else {
                log.warn("Invalid roleId in quicklist data1 field");
              }
            } catch (NumberFormatException nfe) {
              log.warn("Invalid roleId in quicklist data1 field");
            }
          }
        }
      }
    }
    // If we didn't find a role in the data1 field, we default to role 20
    if ( roleList.isEmpty() ) {
      // The default role is built with only its id and a null second field, not taken from
      // roleMap.
      ReviewJobRole defaultRole = new ReviewJobRole(Integer.valueOf(20), null);
      roleList.add(defaultRole);
    }    
    return roleList;
  }
  
  /**
   * Utility to populate role list from content of the data2 field
   * @param dataField -- the single roleId to extract
   * @param roleMap -- a Map of basic Role data by roleId for quick lookups
   * @return
   */
  private List<ReviewJobRole> populateRoleListFromData2(String dataField, Map<Integer,ReviewJobRole> roleMap) {    
    List<ReviewJobRole> roleList = new ArrayList<ReviewJobRole>();
    if (dataField != null) {
      dataField = dataField.trim();
      if (!dataField.isEmpty()) {
        try {
          // The whole trimmed field must be one integer, so a comma list such as "60,70" fails to
          // parse and falls back to the default.
          int id = Integer.parseInt(dataField);
          ReviewJobRole role = roleMap.get(id);
          if (role != null && role.isSimpleStyleRole()) {
            roleList.add(role);
          } else {
            log.warn("Invalid roleId in quicklist data2 field");
          }
        } catch (NumberFormatException nfe) {
          log.warn("Invalid roleId in quicklist data2 field");
        }
      }
    }
    // If we didn't find a role in the data2 field, we default to role 60
    if ( roleList.isEmpty() ) {
      // Simplified jobs default to role 60 when data2 gives no valid simple-style role.
      ReviewJobRole defaultRole = new ReviewJobRole(Integer.valueOf(60), null);
      roleList.add(defaultRole);
    }   
    return roleList;
  }
  
  
  /**
   * Exception used by tasks extending this to report a problem with the current quicklist,
   * so that they can record it in their task result and continue
   */
  protected class AddQuickListException extends Exception {
    private String _messageId = null;
    private String _debugMessage = null;
    
    public AddQuickListException(String messageId, String debugMessage) {
      // The debug message is also the exception message, so logging the exception shows it.
      super(debugMessage);
      this.setMessageId(messageId);
      this.setDebugMessage(debugMessage);
    }
    
    public String getMessageId() {
      return _messageId;
    }

    public void setMessageId(String messageId) {
      this._messageId = messageId;
    }
    
    public String getDebugMessage() {
      return _debugMessage;
    }

    public void setDebugMessage(String debugMessage) {
      this._debugMessage = debugMessage;
    }
  } 
  
}

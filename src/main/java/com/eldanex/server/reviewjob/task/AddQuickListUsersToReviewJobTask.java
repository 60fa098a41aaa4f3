/*
 * Adds every user of a stored quick list to a review job by turning each user into a participant
 * and delegating to AddParticipantsToReviewJobTask, which performs the authorization, duplicate
 * and validation checks. The quick list must exist and carry module id 1000 or 1001. Each user's
 * data1 field is read as comma-separated role ids, which are looked up in the role table loaded
 * from storage. An empty quick list yields an empty result without loading roles or touching the
 * review job.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobResult;
import com.eldanex.reviewjob.ReviewJobRole;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.user.quicklist.entity.UserQuickListEntity;
import com.eldanex.server.user.quicklist.entity.UserQuickListStorageManager;
import com.eldanex.user.quicklist.UserQuickListUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddQuickListUsersToReviewJobTask extends TeamsTask<ReviewJobResult>
{
    private static final Log log = LogFactory.getLog(AddQuickListUsersToReviewJobTask.class);
    private TeamsIdentifier _reviewJobId;
    private TeamsIdentifier _quickListId;

    public AddQuickListUsersToReviewJobTask(TeamsIdentifier reviewJobId, TeamsIdentifier quickListId)
    {
        super();
        this._reviewJobId = reviewJobId;
        this._quickListId = quickListId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("reviewJobId", this._reviewJobId);
        super.assertParameterNotNull("quickListId", this._quickListId);
    }

    @Override
    protected TaskResult<ReviewJobResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>executeTask");
        UserQuickListEntity quickList = UserQuickListStorageManager.getInstance().retrieveQuickListById(_quickListId, request.getStorageContext());
        // A list record without an inner quick list is treated the same as a missing one.
        if (quickList==null || quickList.getUserQuickList()==null)
        {
            throw new BaseTeamsException("message.error.reviewjob.quicklist.not-found", "No Quick LIst found with id [" + _quickListId.asString() + "]");
        }
        
        String moduleId = quickList.getUserQuickList().getModuleId();
        if(!"1000".equals(moduleId) && !"1001".equals(moduleId))
        {
            throw new  BaseTeamsException("message.error.reviewjob.quicklist.invalid", 
                    "Invalid quicklist module id for this operation, quicklist module id is [" + moduleId + "]");
        }
        
        //gets UserQuickListUser records by quicklist id.
        List<UserQuickListUser> users = UserQuickListStorageManager.getInstance().retrieveQuickLstUsers(_quickListId, request.getStorageContext());
        
        // Holds either the delegated task's result or, for an empty list, a fresh result with no
        // ids or errors.
        TaskResult<ReviewJobResult> taskResult = null;
        
        if(users != null && users.size() > 0){
            Map<Integer, ReviewJobRole> roleMap = new HashMap<Integer, ReviewJobRole>();
            // retrieves all roles ids and names, for data1 parsing.
            List<ReviewJobRole> roleList = ReviewJobStorageManager.getInstance().getUserRoleList(request.getStorageContext());
            
            // Role ids are mapped to role objects once, so parsing each user's data1 is a map
            // lookup; a repeated role id keeps the last role put.
            for(ReviewJobRole role:roleList){
                roleMap.put(role.getId(), role);
            }
            
            List<ReviewJobParticipant> participantList = new ArrayList<ReviewJobParticipant>();
            for(UserQuickListUser user:users){
                ReviewJobParticipant participant = new ReviewJobParticipant();
                participant.setUserId(user.getUserId());
                participant.setRoleList(populateRoleListFromData(user.getData1(),roleMap));
                participantList.add(participant);
            }
            
            AddParticipantsToReviewJobTask addParticipantsTask = new AddParticipantsToReviewJobTask(_reviewJobId, participantList);
            // Delegation runs with the same request and session, so the caller must administer the
            // review job, and users already on it come back as errors in the returned result.
            taskResult = addParticipantsTask.execute(request, session);
        }
        else{
            taskResult = new TaskResult<ReviewJobResult>();
            ReviewJobResult rjResult = new ReviewJobResult();
            taskResult.setResultObject(rjResult);
        }
        log.trace(">>>executeTask");
        return taskResult;
    }
    
    
    /**
     * Parses a comma-separated list of role ids into roles and always returns at least one role.
     * For example, data1 " 20, x, 7" with only 20 in roleMap gives the role for 20 and logs a
     * warning for x (not a number) and another for 7 (unknown). Blank segments are skipped
     * silently and duplicates are added twice. A null, blank or wholly invalid field falls back to
     * a new role built with id 20 and a null name, not one taken from roleMap.
     */
    private List<ReviewJobRole> populateRoleListFromData(String dataField, Map<Integer, ReviewJobRole> roleMap){
        List<ReviewJobRole> roleList = new ArrayList<ReviewJobRole>();
        if(dataField != null){
            String[] idStringList = dataField.split(",");
            if(idStringList != null){
                for(String idString:idStringList){
                    //data1 contains a list of ids (String) separated by comma.
                    idString = idString.trim();
                    if(!idString.isEmpty()){
                        try{
                            int id = Integer.parseInt(idString);
                            ReviewJobRole role = roleMap.get(id);
                            if(role != null){
                                roleList.add(role);
                            }else{
                                log.warn("Invalid roleId in quicklist data1 field");
                            }
                        }catch (NumberFormatException nfe){
                            log.warn("Invalid roleId in quicklist data1 field");
                        }
                        
                    }
                }
            }
        }
        if(roleList.isEmpty()){
            ReviewJobRole defaultRole = new ReviewJobRole(Integer.valueOf(20), null);//default role.
            roleList.add(defaultRole);
        }
        
        return roleList;
    }
}

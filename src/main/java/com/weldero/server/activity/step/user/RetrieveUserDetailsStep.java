/*
 * Builds a UserDetails record for the user who owns the security session and stores it in the job
 * context. The user's account is loaded with RetrieveTeamsUsersTask and their user groups with
 * RetrieveUsersUserGroupsTask, both run against this step's task request and session. Selected
 * account fields, plus the group array, are copied into the new record. The record is saved under
 * the context variable named by the userDetails output property.
 */
package com.weldero.server.activity.step.user;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.server.user.task.RetrieveUsersUserGroupsTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserDetails;
import com.eldanex.user.UserIdentifier;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This step retrieves the current user details
 */
public class RetrieveUserDetailsStep extends AbstractBaseStep {

    private final static Log log = LogFactory.getLog("com.weldero.server.activity.step.user.RetrieveUserDetailsStep");

    //Property names
    private static final String USER_DETAILS ="userDetails";

    /*
    (non-Javadoc)
    @see com.weldero.server.job.step.AbstractBaseStep#initializeProperties(java.util.Set)
     */
    protected void initializeProperties(Set<ActionProperty> actionProperties)
    {
        //Define user details
        actionProperties.add(new ActionProperty(USER_DETAILS, "The job context variable that stores the user details that are retrieved.",
                "User details",true, PropertyDataType.STRING, "{userDetails}", PropertyType.OUTPUT));
    }

    /*
     * (non-Javadoc)
     * @see com.weldero.server.job.step.AbstractBaseStep#executeBaseStep(com.weldero.server.job.step.JobData, com.weldero.job.JobContext, com.eldanex.security.SecuritySession)
     */
    @Override
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
            throws BaseTeamsException {
        log.trace(">>executeBaseStep RetrieveUserDetailsStep");

        //Get user id and user details variable
        UserIdentifier userId = securitySession.getUserId();
        String userDetailStr = getBeanProperties().get(USER_DETAILS);
        log.debug("Retrieving the user details for userId " + userId);

        //Retrieve users.
        UserIdentifier[] ids = {userId};
        RetrieveTeamsUsersTask retrieveTeamsUsersTask = new RetrieveTeamsUsersTask(ids);
        TeamsUser[] user = retrieveTeamsUsersTask.execute(getTaskRequest(), securitySession).getResultObject();

        //Retrieve Usergroups
        RetrieveUsersUserGroupsTask retrieveUsersUserGroupsTask = new RetrieveUsersUserGroupsTask(userId, null, "PUBLIC");
        UserGroup[] userGroupArray = (UserGroup[]) retrieveUsersUserGroupsTask.execute(getTaskRequest(), securitySession).getResultObject();

        //Create UserDetails object
        UserDetails userDetails = new UserDetails();
        userDetails.setUserId(userId);
        // The role ID is converted from its identifier form to a long with asLong; the remaining
        // fields are copied unchanged from the first returned user.
        userDetails.setRoleId(user[0].getRoleId().asLong());
        userDetails.setEmailAddress(user[0].getEmailAddress());
        userDetails.setFirstName(user[0].getFirstName());
        userDetails.setLastName(user[0].getLastName());
        userDetails.setLoginName(user[0].getLoginName());
        userDetails.setName(user[0].getName());
        userDetails.setUserGroupArray(userGroupArray);

        //Save in job context.
        log.debug("Saving the userDetails in the jobcontext for user id " + userId);
        // Saving the whole UserDetails object lets later steps read name, email, role and groups
        // from one context variable.
        setDataToContext(userDetailStr, userDetails, jobContext);

        log.trace("<<executeBaseStep RetrieveUserDetailsStep");
        return StepStatus.COMPLETED;

    }

}

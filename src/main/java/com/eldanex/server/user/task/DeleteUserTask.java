package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.IllegalDeleteException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.links.entity.LinkEntityStorageManager;
import com.eldanex.server.lock.entity.ObjectLockEntity;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * Service task to delete an user and associated user object.
 */
public class DeleteUserTask extends UserTask
{
	private static final Log log = LogFactory.getLog(DeleteUserTask.class);
	
	private UserIdentifier _userId;
	
	/**
	 * Constructs a new delete user task.
	 * @param userId Represents the unique entity identifier of the user to be deleted. 
	 */
	public DeleteUserTask(UserIdentifier userId)
	{		
		_userId = userId;
	}

	/**
	 * Executes the task of deleting an user.
	 * 
	 */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
	    
        log.debug(">>>DeleteUserTask");
		super.assertParameterNotNull("UserId", _userId);
        // The edit-access check runs before the self-delete check, so a caller without access gets
        // the access error first.
        super.assertUserHasUserEditAccess(_userId,request.getStorageContext(), session,"DeleteUserTask");

		// Users are compared by teams id, so the session user can never delete their own account.
		if(session.getUserId().getTeamsId().equals(_userId.getTeamsId()))
		{
			throw new IllegalDeleteException(
					"message.error.user.self.delete.notallowed",
					"Self delete of an user is not allowed");
		}
		// The user is fetched before deletion, because the rename fallback and the audit event
		// both need its data.
		TeamsUser[] user = UserStorageManager.getInstance()
                      .retrieveTeamsUsers(new UserIdentifier[] {_userId}, request.getStorageContext(), session);
        
        try
        {
		    UserStorageManager.getInstance().deleteUser(_userId, 
					                request.getStorageContext(), session);
		    log.info("Deleted user " + _userId);
	    }
	    catch (BaseTeamsException bte)
        {         
            // Only the relational-constraint error switches to a soft delete. Every other error is
            // rethrown unchanged.
            if ("message.error.user.delete.constraints".equalsIgnoreCase(bte.getMessageId()))
            {
                log.info("Error deleting user [" + _userId
                    + "] due to relational integrity contraints.So, renaming and disabling user in OTMM");

    	        // We cannot hard delete the user as there are constraints(subscription tables etc).
                //So, we are removing the user subscription entries and renaming the user so that any subsequent user 
                //with same name can be created and we disable the user so that it always fails
                user[0].setLoginName(user[0].getLoginName() + "_" + _userId + "_deleted");
                user[0].setDescription("Deleted in OTDS");
                user[0].setDisabled(true);
               	// The renamed user is saved as disabled, so that account cannot be used again.
               	UserStorageManager.getInstance().updateUser(user[0], null, false, false, null, 
               	        request.getStorageContext(), false, session);
               	log.info("Updated user " + _userId);
                // Subscription entries are removed through the participant's uoi id, which
                // CreateUserTask set to the participant asset id.
                LinkEntityStorageManager.getInstance().removeSubscriptionEntries(user[0].getParticipant().getUoiId(),request.getStorageContext());
            }
            else
            {
                throw bte;
            }
        }
		

		// Delete workflow and orphan access control
		Session hibSession = request.getStorageContext().getHibernateSession();	    
		// The lock rows are looked up by the user id plus "N" and plus "Y", the same keys
		// CreateUserTask creates. This runs after both a hard delete and a soft delete.
		ObjectLockEntity privateOrphanEntity = hibSession.get(ObjectLockEntity.class,_userId.asString()+"N");
		ObjectLockEntity privateFolderEntity = hibSession.get(ObjectLockEntity.class,_userId.asString()+"Y");
		if (privateFolderEntity != null)
			hibSession.delete(privateFolderEntity);
		if (privateOrphanEntity != null)
			hibSession.delete(privateOrphanEntity);
		hibSession.flush();
		
		TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);
		
		// The deletion event 30007 is logged only if the earlier lookup returned the user.
		if(taskResult.isResultSuccessful() && user.length > 0) {
        	super.logUserEvent(request, session, 
            		new TeamsIdentifier(String.valueOf(30007)),
            		3,
            		user[0].getLoginName(),
            		user[0].getEmailAddress(),
            		user[0].getUserId());
	    }
		
        log.debug("<<<DeleteUserTask");
		return taskResult;
	}
}

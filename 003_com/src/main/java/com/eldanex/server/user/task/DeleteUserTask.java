package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.IllegalDeleteException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.lock.entity.ObjectLockEntity;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * Deletes a user from the Teams database.
 */
public class DeleteUserTask extends UserTask
{
    /**
     * Deletes the user locally; when integrity constraints block deletion the user is renamed and
     * disabled instead.
     */
    private final static Log log = LogFactory.getLog(DeleteUserTask.class);

    private UserIdentifier _userId;

    public DeleteUserTask(UserIdentifier userId)
    {
        this._userId = userId;
    }

    /**
     * Runs the <code>DeleteUserTask</code> task.
     * 
     * @param request
     *            task request object.
     * @param session
     *            the current user session.
     * @return a result object with a success result code
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.debug(">>>DeleteUserTask");

        super.assertParameterNotNull("UserId", _userId);

        // make sure user has access to delete the user
        super.assertUserHasUserEditAccess(_userId, request.getStorageContext(), session,
                "DeleteUserTask");

        // first make sure the current user isn't the user being deleted
        if (session.getUserId().getTeamsId().equals(_userId.getTeamsId()))
        {
            IllegalDeleteException illegalDeleteException = new IllegalDeleteException(
                    "message.error.user.self.delete.notallowed",
                    "Self delete of an user is not allowed");
            throw illegalDeleteException;
        }

        // get user details prior to deleting the user
        TeamsUser[] user = UserStorageManager.getInstance().retrieveTeamsUsers(
                new UserIdentifier[] { _userId }, request.getStorageContext(), session);

        try
        {
            // call user storage manager to delete the user from the database
            UserStorageManager.getInstance().deleteUser(_userId, request.getStorageContext(),
                    session);
            log.info("Deleted user " + _userId);
        }
        catch (BaseTeamsException bte)
        {
            if ("message.error.user.delete.constraints"
                    .equalsIgnoreCase(bte.getMessageId())) {
                log.info("Error deleting user ["
                        + _userId
                        + "] due to relational integrity contraints.So, renaming and disabling user in OTMM");
                // The suffix frees the original login name; for user 42 with login jsmith it
                // becomes jsmith_42_deleted.
                user[0].setLoginName(user[0].getLoginName() + "_" + _userId + "_deleted");
                user[0].setDescription("Deleted in OTDS");
                user[0].setDisabled(true);
                UserStorageManager.getInstance().updateUser(user[0], null, false, false, null,
                        request.getStorageContext(), session);
                log.info("Updated user " + _userId);
            } else {
                throw bte;
            }
        }

        // Remove lock records for the user's two "virtual" private folders, whose ids
        // are the user's id plus the letter "N" and the user's id plus the letter "Y".

        Session hibSession = request.getStorageContext().getHibernateSession();
        // Ids use the same "N" and "Y" suffixes as CreateUserTask; they are also removed when the
        // user was only disabled.
        ObjectLockEntity privateOrphanEntity = (ObjectLockEntity) hibSession.get(ObjectLockEntity.class, _userId.asString() + "N");
        ObjectLockEntity privateFolderEntity = (ObjectLockEntity) hibSession.get(ObjectLockEntity.class, _userId.asString() + "Y");
        if (privateFolderEntity != null)
        {
            hibSession.delete(privateFolderEntity);
        }
        if (privateOrphanEntity != null)
        {
            hibSession.delete(privateOrphanEntity);
        }
        hibSession.flush();

        TaskResult taskResult = new TaskResult<TeamsUser>();
        taskResult.getResultDetails().setResultCode(0);

        // The result code was just set to 0, so the event depends only on the user having been
        // found.
        if (taskResult.isResultSuccessful() && user.length > 0)
        {

            super.logUserEvent(request, session, new TeamsIdentifier(String
                    .valueOf(30007)),
                    3, user[0].getLoginName(), user[0]
                            .getEmailAddress());
        }

        log.debug("<<<DeleteUserTask");

        return (taskResult);
    }
}

/*
 * Logs in a pre-authorized user without a password after mapping the supplied id to a local one.
 * executeTask calls translateUserId, which loads the class named by the
 * PREAUTHORIZED_USER_TRANSLATOR_CLASS setting and replaces the login id with its output. It then
 * sets the skip-password flag and runs LoginUserTask.executeTask. The overridden hooks reduce the
 * credentials check to a test that the user exists, and they refuse any login unless the
 * ALLOW_PREAUTHORIZED_USER_LOGIN setting is Y, after which the base checks run.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.UserTranslator;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.TeamsUser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoginPreAuthorizedUserTask extends LoginUserTask
{
    private static final Log log = LogFactory.getLog(LoginPreAuthorizedUserTask.class);

    /**
     * Login as a pre-authorized user.
     * 
     * @param userId
     * @param clientHost
     */
    public LoginPreAuthorizedUserTask(String userId,String clientHost)
    {
        // The password is null; the login relies on the skip-password flag and the reduced
        // credentials check instead.
        super(userId, null, clientHost);
    }

    /**
     * Translates the user id and logs in with password check skipped.
     * 
     * @param request
     * @param session
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>LoginPreAuthorizedUserTask");
        
        // Translation must happen before the base flow, which retrieves the user by the current
        // login id.
        translateUserId();
        // Set before the base flow starts, so the inherited password check is bypassed for this
        // login.
        setSkipPasswordCheck(true);
        TaskResult taskResult =  super.executeTask(request, session);
        
        log.trace(">>LoginPreAuthorizedUserTask");
        return taskResult;
    }
 
    /**
     * @throws BaseTeamsException
     */
    private void translateUserId() throws BaseTeamsException
    {
        String translatorClassName = SystemSettingTaskHelper.getSystemSetting(
                "SECURITY", "SERVER", "PREAUTHORIZED_USER_TRANSLATOR_CLASS");

        // A missing setting ends the login with a missing-entry error, before any class is loaded.
        if (translatorClassName == null)
        {
            throw new BaseTeamsException(
                    "message.error.security.missing.tresource.entry",
                        "Failed to locate preference: " +
                        "PREAUTHORIZED_USER_TRANSLATOR_CLASS");
        }
        
        log.debug("Instantiating UserTranslator class " +
            translatorClassName);
        
        UserTranslator translator = null;
        try
        {
            // Reflection lets the translator be chosen by configuration; the class must implement
            // UserTranslator and have an accessible no-argument constructor.
            translator = 
                (UserTranslator) Class.forName(translatorClassName).
                    newInstance();
        }
        catch (Exception e)
        {
            String debug = new StringBuffer().
                append("Unable to instantiate UserTranslator class ").
                append(translatorClassName).
                toString();
        
            BaseTeamsException bte = new BaseTeamsException(
                    "message.error.security.internal.error", debug);
            // The underlying cause, such as ClassNotFoundException or ClassCastException, is kept
            // on the thrown exception.
            bte.initCause(e);
            
            throw bte;
        }
                
        log.debug(new StringBuffer().
            append("Translating user " + getLoginId()));
        
        String newUserId = translator.translateUserId(getLoginId());
        // A null result is refused with its own message key, so a translation failure is reported
        // separately from an unknown user.
        if (newUserId == null || newUserId == "")
        {
            throw new BaseTeamsException(
                    "message.error.security.login.bad.translated.userid",
                        "User translation error: translated user ID " +
                        "may not be null or empty");
        }
        
        log.debug(new StringBuffer().
            append("User ").
            append(getLoginId()).
            append(" was translated to ").
            append(newUserId));
        
        // Replaces the login id for every later step, including the error text in
        // validateUserCredentials.
        setLoginId(newUserId);
    }
    
    /* (non-Javadoc)
     * @see com.eldanex.server.security.session.task.LoginUserTask#validateUserCredentials(com.eldanex.user.TeamsUser, com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected void validateUserCredentials(TeamsUser teamsUser,	TaskRequest request,
                SecuritySession session) throws BaseTeamsException
    {
        // The only credential rule for this path: the translated id must resolve to an existing
        // user.
        if (teamsUser == null)
        {
            BaseTeamsException bte = new BaseTeamsException(
                    "message.error.security.invalid.user",
                    "LoginPreAuthorizedUserTask: User " + getLoginId() + 
                    " is not a valid TEAMS user");
            // Callers receive INVALID_USER as the error code together with the message key.
            bte.setErrorCode(ErrorCode.SECURITY.INVALID_USER);
            throw bte;
        }

    }   
    
    /**
     * This impemntation checks to make sure the pre-autherized system login is
     * enabled.
     * 
     * @param teamsUser
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    protected void validateUserCanLogin(TeamsUser teamsUser,
        TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        String externalAuthEnabled = SystemSettingTaskHelper.getSystemSetting(
            "SECURITY", "SERVER", "ALLOW_PREAUTHORIZED_USER_LOGIN");
        
        // Only 'Y' in any case enables this path; null or any other value throws before the base
        // checks run.
        if (!"Y".equalsIgnoreCase(externalAuthEnabled))
        {
            throw new BaseTeamsException(
                "message.error.security.login.preautherized.login.disabled",
                    "Preauthorized login is not enabled.");
        }
        
        // The base validation still applies once the setting allows pre-authorized login.
        super.validateUserCanLogin(teamsUser, request, session);
    }
}

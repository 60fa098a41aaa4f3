package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.ExternalValidator;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.user.TeamsUser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Login user task that validates using an external 
 * authentication class implementing the ExternalValidator.
 * This task extends the LoginUserTask, externally validating
 * the user and checking that the user exists before
 * creating a session.
 */
@Deprecated
public class LoginUsingExternalAuthenticationTask extends LoginUserTask
{
    // logging variables
    private static final Log log = LogFactory.getLog(LoginUsingExternalAuthenticationTask.class);

    /**
     * Constructor.
     *
     * @param userId            User ID for login
     * @param password          Password for login
     * @param clientHost        The hostname from which the client communicates with TEAMS
     */
    public LoginUsingExternalAuthenticationTask(String userId, String password, String clientHost)
    {
        // Only the three-argument constructor exists, so no incoming digest is set; createDigest
        // sets one during login.
        super(userId, password, clientHost);
    }

    /* (non-Javadoc)
     * @see com.eldanex.server.security.session.task.LoginUserTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        // The preference is checked before the parent runs, so nothing is looked up or stored when
        // external authentication is off.
        log.trace(">>LoginUsingExternalAuthenticationTask");
        
        // check for a valid external authentication preference
        validateExternalAuthenticationEnabled();
            
        // perform login functionality
        TaskResult taskResult = super.executeTask(request, session);
        
        log.trace(">>LoginUsingExternalAuthenticationTask");
        return taskResult;
    }

    private void validateExternalAuthenticationEnabled()
        throws BaseTeamsException
    {
        // get preference from SECURITY module
        String allowExternalAuth = Preferences.getPreference("SECURITY",
                                                      "SERVER",
                                                      "ALLOW_EXTERNAL_AUTHENTICATION");
        // A missing preference is an error distinct from a disabled one.
        if (allowExternalAuth == null)
        {
            throw new BaseTeamsException("message.error.security.missing.tresource.entry",
                    "Failed to locate preference for ALLOW_EXTERNAL_AUTHENTICATION");
        }

        // Only exactly "Y" enables it; "y", "yes" or any other value is treated as disabled.
        if ("Y".equals(allowExternalAuth))
        {
            log.debug("External authentication is enabled" + getLoginId());
            // nothing to do, external authentication is enabled
            return;
        }
        else
        {
            throw new BaseTeamsException("message.error.security.login.external.validation.disabled",
                "External Authentication is not enabled");
        }
    }

    /**
     * @see LoginUserTask#validateUserCredentials(TeamsUser, TaskRequest, SecuritySession)
     */
    protected void validateUserCredentials(TeamsUser teamsUser,
                                           TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        // invoke external authentication class 
        // if invalid user, an exception is thrown
        externalValidation(getLoginId(), getPassword());
        
        // validate that user is a valid TEAMS user
        if (teamsUser == null)
        {
            BaseTeamsException bte = new BaseTeamsException(
                "message.error.security.invalid.user",
                "LoginPreAuthorizedUserTask: User " + getLoginId() + " is not a valid TEAMS user");
            bte.setErrorCode(ErrorCode.SECURITY.INVALID_USER);
            throw bte;
        }
    }

    /**
     * Invoke external authentication class to validate
     * login.
     * 
     * @param userId    User ID for login
     * @param password  Password for login
     * @throws BaseTeamsException if the user is rejected or the class cannot be used
     */
    private void externalValidation(String userId, String password)
        throws BaseTeamsException
    {
        // get name of external validation class
        String translatorClassName = Preferences.getPreference("SECURITY",
                                                             "SERVER",
                                                             "EXTERNAL_AUTHENTICATION_CLASS");
        // The class name comes from preferences and is loaded by reflection, so it needs a public
        // no-argument constructor and must implement ExternalValidator.
        if (translatorClassName == null)
        {
            throw new BaseTeamsException("message.error.security.missing.tresource.entry",
                    "Failed to locate preference for EXTERNAL_AUTHENTICATION_CLASS");
        }
        
        log.debug("Instantiating External Authentication class " + translatorClassName);        
        // instantiate external validation class
        ExternalValidator externalValidator = null;
        try
        {
            // A missing class, a failed constructor or a wrong type all end up in the catch below
            // as an internal error.
            externalValidator = (ExternalValidator)Class.forName(translatorClassName).newInstance();
        }
        catch (Exception e)
        {
            String debug = "Unable to instantiate external authentication class: " + translatorClassName;
            BaseTeamsException bte = new BaseTeamsException(
                "message.error.security.internal.error", debug);
            bte.initCause(e);
            throw bte;
        }
        
        // invoke external validation class
        log.debug("Invoking external authentication class.");
        // A new validator instance is created for each login; a false result rejects the login.
        boolean isValid = externalValidator.validateUser(userId,password);

        // exception thrown if user is invalid
        if (isValid)
        {
            log.debug("External authentication class validated login for user " + getLoginId());
            return;
        }
        else
        {
            // The rejection is logged here before being thrown, so callers need not log it again.
            throw LogUtils.logException(new BaseTeamsException(
                "message.error.security.login.external.validation.failed",
                new StringBuffer("External Validation rejected user ").append(userId).toString()));
        }
    }
}

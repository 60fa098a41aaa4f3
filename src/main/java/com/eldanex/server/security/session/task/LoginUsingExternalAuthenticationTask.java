/*
 * Adds an external password check in front of the normal login sequence. The SECURITY/SERVER
 * setting ALLOW_EXTERNAL_AUTHENTICATION must equal "Y". Then the parent sequence runs with
 * validateUserCredentials replaced. The replacement loads the class named by
 * EXTERNAL_AUTHENTICATION_CLASS, instantiates it as an ExternalValidator, and has it accept the
 * login id and password before the stored user is required to exist. The parent's disabled and
 * license checks and its token request still follow.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.ExternalValidator;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.TeamsUser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class LoginUsingExternalAuthenticationTask extends LoginUserTask
{
    private static final Log log = LogFactory.getLog(LoginUsingExternalAuthenticationTask.class);

    public LoginUsingExternalAuthenticationTask(String userId, String password, String clientHost)
    {
        super(userId, password, clientHost);
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>LoginUsingExternalAuthenticationTask");

        // The setting is checked before any parent step, so with the feature off even the
        // password-presence check is not reached.
        validateExternalAuthenticationEnabled();

        TaskResult taskResult = super.executeTask(request, session);

        log.trace(">>LoginUsingExternalAuthenticationTask");

        return taskResult;
    }

    private void validateExternalAuthenticationEnabled() throws BaseTeamsException
    {
        String allowExternalAuth =
                SystemSettingTaskHelper.getSystemSetting("SECURITY",
                    "SERVER",
                    "ALLOW_EXTERNAL_AUTHENTICATION");

        // A missing setting and any value other than exactly "Y" both fail, with different
        // messages; "y" or "yes" count as disabled.
        if (allowExternalAuth == null)
            throw new BaseTeamsException("message.error.security.missing.tresource.entry",
                    "Failed to locate preference for ALLOW_EXTERNAL_AUTHENTICATION");

        if ("Y".equals(allowExternalAuth))
            log.debug("External authentication is enabled" + getLoginId());
        else
            throw new BaseTeamsException(
                    "message.error.security.login.external.validation.disabled",
                    "External Authentication is not enabled");
    }

    @Override
    protected void validateUserCredentials(TeamsUser teamsUser, TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // The external validator runs before the null-user check, so it also sees login ids that
        // have no stored user.
        externalValidation(getLoginId(), getPassword());

        // Validate user retrieved from storage (if there was one)
        if (teamsUser == null)
        {
            BaseTeamsException bte =
                    new BaseTeamsException("message.error.security.invalid.user",
                        "LoginPreAuthorizedUserTask: User " + getLoginId()
                                + " is not a valid TEAMS user");
            bte.setErrorCode(ErrorCode.SECURITY.INVALID_USER);
            throw bte;
        }
    }

    /**
     * The class is looked up and instantiated on every call. Loading, construction and the cast to
     * ExternalValidator all happen inside the try, so a failure in any of them becomes an
     * internal-error exception with the cause attached.
     */
    private void externalValidation(String userId, String password) throws BaseTeamsException
    {
        String translatorClassName =
                SystemSettingTaskHelper.getSystemSetting("SECURITY",
                    "SERVER",
                    "EXTERNAL_AUTHENTICATION_CLASS");
        if (translatorClassName == null)
        {
            throw new BaseTeamsException("message.error.security.missing.tresource.entry",
                    "Failed to locate preference for EXTERNAL_AUTHENTICATION_CLASS");
        }
        log.debug("Instantiating External Authentication class " + translatorClassName);

        // get an instance of the pwd translator object
        ExternalValidator externalValidator = null;
        try
        {
            externalValidator = (ExternalValidator)Class.forName(translatorClassName).newInstance();
        }
        catch (Exception e)
        {
            String debug =
                    "Unable to instantiate external authentication class: " + translatorClassName;
            BaseTeamsException bte =
                    new BaseTeamsException("message.error.security.internal.error", debug);
            bte.initCause(e);
            throw bte;
        }

        // invoke the impl class
        log.debug("Invoking external authentication class.");
        // A false result rejects the login; that exception is logged and then thrown.
        boolean isValid = externalValidator.validateUser(userId, password);

        // this is the impl boolean telling a successful validation
        if (isValid)
            log.debug("External authentication class validated login for user " + getLoginId());
        else
            throw LogUtils.logException(new BaseTeamsException(
                    "message.error.security.login.external.validation.failed",
                    new StringBuffer().append("External Validation rejected user ").append(userId)
                            .toString()));

    }

}

/*
 * Supplies a session for the built-in server user TSERVER, so server services can run before any
 * client logs in. executeTask looks for a session cached under a key in the SECURITY_INFO cache,
 * with the optional cacheKey from the constructor appended to it. It reuses that session only if a
 * stored client session entity still exists for its id. Otherwise it runs the inherited login with
 * the password check skipped, gives the session role identifier 1, sets a validation key and
 * caches the result. Login event logging and the can-login check are overridden to do nothing.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.net.HostnameUtils;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;
import com.eldanex.server.security.util.SecuritySessionValidationUtil;
import com.eldanex.server.user.entity.ClientSessionEntity;
import com.eldanex.user.TeamsUser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to allow server services to be called that require security/metadata
 * access from within the server before a client has logged on.
 * 
 *
 */
public class LoginServerUserTask extends LoginUserTask
{
    private static final Log log = LogFactory.getLog(LoginServerUserTask.class);

    /**
     * Base cache key; a cacheKey of 'login.user.cache' gives
     * 'LoginServerUserTask.SERVER_SESSION_KEY.login.user.cache', so each distinct cacheKey keeps
     * its own cached session.
     */
    private static final String SERVER_SESSION_KEY = 
            "LoginServerUserTask.SERVER_SESSION_KEY";
   
    /**
     * Null when the no-argument constructor is used; such instances share the plain base key.
     */
    private String cacheKey = null;
    /**
     * Authorize as local magic id.
     */
    public LoginServerUserTask()
    {
        // Uses the four-argument form: user id, null password, a fixed digest string and this
        // host's name.
        super(
                "TSERVER",
                null,
                "PASSWORD_DIGEST_PLACEHOLDER",
                HostnameUtils.getHostname());
    }
    
    public LoginServerUserTask(String cacheKey)
    {
        super(
                "TSERVER",
                null,
                "PASSWORD_DIGEST_PLACEHOLDER",
                HostnameUtils.getHostname());
        this.cacheKey=cacheKey;
    }

    /**
     * Server internal logins are not logged.
     * @param session
     */
    protected void logUserLoginEvent(SecuritySession session)
    {
    }
     
    /**
     * Always allow since this is a server level administrator authorizing.
     */
    protected void validateUserCanLogin(TeamsUser teamsUser,
        TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }
    
    /**
     * 
     * @param request
     * @param session
     * @return TaskResult<SecuritySession>
     * @throws BaseTeamsException
     */
    protected TaskResult executeTask(TaskRequest request, 
        SecuritySession session) throws BaseTeamsException
    {
        TaskResult result = new TaskResult();
        
        SecuritySession serverSession = null;
        String serverSessionKey = SERVER_SESSION_KEY;
        if (cacheKey != null )
        {
            serverSessionKey = serverSessionKey+"."+this.cacheKey;
        }
        serverSession = (SecuritySession) CacheManager.getInstance()
            .getCachedObject("SECURITY_INFO",
                    serverSessionKey);
        ClientSessionEntity sessionEntity = null;
        if (serverSession != null)
        {
            try {
                // A cached session is reused only if its id still resolves to a stored client
                // session entity.
                sessionEntity = SecuritySessionStorageManager.getInstance().retrieveClientSessionEntity(request.getStorageContext(),
                        new Long(serverSession.getId()));
            } catch (Exception e) {
                // Lookup failures are only logged at debug level; sessionEntity stays null, so a
                // fresh login follows.
                log.debug("Error while retrieveClientSessionEntity : "+serverSession.getId());
            }
               
        }
        if (serverSession == null || sessionEntity== null)
        {
            log.info("Eldanex internal user not in cache - logging in...");
            // The internal user logs in without a password check.
            setSkipPasswordCheck(true);
            result =  super.executeTask(request, session);
            // An unsuccessful base result is turned into an exception, so only the session from a
            // successful login is cached.
            if (!result.isResultSuccessful())
            {
                throw new BaseTeamsException(
                    "message.error.security.internal.error",
                        "Unable to login internal eldanex server user");
            }
            
            serverSession = (SecuritySession)result.getResultObject();
            // set user role to admin
            serverSession.setUserRoleId(new RoleIdentifier(1L));
            // The validation key is set before caching, so every later cache hit returns a session
            // that already carries it.
            SecuritySessionValidationUtil.setValidationKey(serverSession);
            CacheManager.getInstance().setCachedObject(
                    "SECURITY_INFO",
                    serverSessionKey, serverSession);
            log.info("Eldanex internal user logged in and cached...");
        }
        
        // On a cache hit, result is the new TaskResult created at the top, so the returned result
        // carries only the session.
        result.setResultObject(serverSession);
        return result;
    }
}
